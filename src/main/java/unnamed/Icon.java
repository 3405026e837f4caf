package unnamed;

/** A contact's client icon, and whether the contact carries the marker. */
public final class Icon {
    public boolean marked;
    public Item item;

    public final Item getItem() {
        return item;
    }
}
