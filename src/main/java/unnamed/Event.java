package unnamed;

/** What a menu command comes from: a screen of the messenger. */
public interface Event {
}
