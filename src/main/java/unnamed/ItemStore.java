package unnamed;

/** Icons by index. */
public class ItemStore {
    protected Item[] items = new Item[0];

    /** Null when the index is outside the store. */
    public final Item get(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }
}
