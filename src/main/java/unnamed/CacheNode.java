package unnamed;

/**
 * The browser's general node: a field of a service tree (id, mode, type, value, next), a stored
 * service entry (name, label, interval, source, type, value), a menu item (label, code, the
 * parent/child/sibling links and its box), a link or history record, and a collapsible section
 * of a page (state, endIndex).
 */
public final class CacheNode {
    /** Tree field: id, mode 1 optional / 2 required / 3 repeated, type 1 int / 12 text / 13 bytes / 14 struct. */
    public int id;
    public byte mode;
    public byte type;
    public Object value;
    public CacheNode next;
    /** Statistics head: whether its count was reported. */
    public boolean filled;

    /** Stored entry: its name, label, query interval (s), source {url, Long last query}. */
    public String name;
    public String label;
    public int interval;
    public Object[] source;
    public boolean pinned;
    public byte priority;

    /** Menu item. */
    public byte code;
    public CacheNode parent, firstChild, prev;
    public short x, y, width, height;
    public boolean enabled = true;
    public byte flags;
    public int index;
    public String data;

    /** Link, history record or collapsible section. */
    public String title;
    public String url;
    public byte state;
    public short endIndex;
}
