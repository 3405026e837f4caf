package unnamed;

/** A part of the messenger's display; while active its view follows its content. */
public abstract class Component implements Event {
    public boolean active;
}
