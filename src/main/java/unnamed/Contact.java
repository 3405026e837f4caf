package unnamed;

/** A group of the contact list; its items are its buddies, online ones first, then by name. */
public final class Contact extends SortedItemGroup {
    public String name;
    public int id;
    public int type;

    public Contact(String name) {
        this.name = name;
        setAutoSort(true);
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getPriority() {
        return 0;
    }

    public final String getName() {
        return name;
    }
}
