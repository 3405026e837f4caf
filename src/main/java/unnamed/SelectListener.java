package unnamed;

/** Receives the entry chosen in a menu of choices (its id), shown over a screen. */
public interface SelectListener {
    void onMenuSelect(Screen source, Menu menu, int index);
}
