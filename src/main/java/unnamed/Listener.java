package unnamed;

/** Receives the commands chosen in a menu. */
public interface Listener {
    void onCommand(Event source, Menu menu, int command);
}
