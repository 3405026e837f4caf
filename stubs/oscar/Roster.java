/*
 * Part of the stand-in for the ICQ (OSCAR) server: one UIN's server-side contact list (SSI):
 * groups (type 1), buddies (0), visible (2), invisible (3) and ignore (0x0E) entries and the
 * privacy item (4), with the time of its last change.
 */
package oscar;

import java.util.ArrayList;
import java.util.List;

public final class Roster {
    public static final int BUDDY = 0, GROUP = 1, VISIBLE = 2, INVISIBLE = 3, PRIVACY = 4, IGNORE = 0x0E;

    public static final class Item {
        public final String name;
        public final int group;
        public final int id;
        public final int type;
        public final byte[] tlvs;

        public Item(String name, int group, int id, int type, byte[] tlvs) {
            this.name = name;
            this.group = group;
            this.id = id;
            this.type = type;
            this.tlvs = tlvs;
        }
    }

    private final List<Item> items = new ArrayList<Item>();
    private long stamp = System.currentTimeMillis() / 1000;
    private int nextId = 1;

    public synchronized List<Item> items() {
        return new ArrayList<Item>(items);
    }

    /** The id of the group with that name, made when missing. */
    public synchronized int group(String name) {
        for (Item item : items) if (item.type == GROUP && item.name.equals(name)) return item.group;
        int id = nextId++;
        put(new Item(name, id, 0, GROUP, new byte[0]));
        return id;
    }

    public synchronized void addBuddy(String group, String uin, String nick) {
        int groupId = group(group);
        byte[] tlvs = nick == null ? new byte[0] : new Bytes().tlv(0x0131, Bytes.utf8(nick)).bytes();
        put(new Item(uin, groupId, nextId++, BUDDY, tlvs));
    }

    public synchronized boolean has(int type, String name) {
        for (Item item : items) if (item.type == type && item.name.equals(name)) return true;
        return false;
    }

    /** The privacy mode of item type 4 (TLV 0xCA): 1 all, 2 none, 3 visible list, 4 all but invisible list, 5 buddies. */
    public synchronized int privacy() {
        for (Item item : items) {
            byte[] mode = item.type == PRIVACY ? Bytes.tlv(item.tlvs, 0, item.tlvs.length, 0xCA) : null;
            if (mode != null && mode.length > 0) return mode[0];
        }
        return 1;
    }

    /** Adds or replaces the item with its group and item id. */
    public synchronized void put(Item item) {
        remove(item.group, item.id);
        items.add(item);
        nextId = Math.max(nextId, Math.max(item.group, item.id) + 1);
        stamp = Math.max(stamp + 1, System.currentTimeMillis() / 1000);
    }

    public synchronized boolean remove(int group, int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).group == group && items.get(i).id == id) {
                items.remove(i);
                stamp = Math.max(stamp + 1, System.currentTimeMillis() / 1000);
                return true;
            }
        }
        return false;
    }

    /** True when the client's copy (last change time and item count, SNAC 13/5) is this list. */
    public synchronized boolean matches(long time, int count) {
        return time == stamp && count == items.size();
    }

    /** SNAC 13/6: version, count, the items, the time of the last change. */
    public synchronized byte[] encode() {
        Bytes out = new Bytes().u8(0).u16(items.size());
        for (Item item : items) write(out, item);
        return out.u32(stamp).bytes();
    }

    public static void write(Bytes out, Item item) {
        byte[] name = Bytes.utf8(item.name);
        out.u16(name.length).raw(name).u16(item.group).u16(item.id).u16(item.type).u16(item.tlvs.length).raw(item.tlvs);
    }

    /** The items of an edit (SNAC 13/8, 13/9, 13/A), one after another. */
    public static List<Item> read(byte[] data) {
        List<Item> list = new ArrayList<Item>();
        int index = 0;
        while (index + 10 <= data.length) {
            int length = Bytes.u16(data, index);
            String name = Bytes.utf8(data, index + 2, length);
            index += 2 + length;
            int tlvLength = Bytes.u16(data, index + 6);
            list.add(new Item(name, Bytes.u16(data, index), Bytes.u16(data, index + 2), Bytes.u16(data, index + 4),
                    Bytes.slice(data, index + 8, tlvLength)));
            index += 8 + tlvLength;
        }
        return list;
    }
}
