package unnamed;

/** Something a SortedItemGroup keeps in order: by priority, then by name. */
public abstract class SortableItem {
    public abstract int getPriority();

    public abstract String getName();
}
