package unnamed;

/** An address with a number beside it. */
public final class ListEntry {
    public String uin;
    public int id;

    public ListEntry(String uin, int id) {
        this.uin = uin;
        this.id = id;
    }
}
