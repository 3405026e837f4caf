package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The history: the messages and events of the accounts as they arrive, one record each in the
 * record store "history" (kind, time, contact address, sender, text) and read back as Notes
 * (subject = the contact's address, sender, body, kind). The entries shown are those of the filter
 * (a contact's address; null: all), in time order.
 */
public final class EntryStore implements RecordFilter, RecordComparator {
    public static final byte RECEIVED = 0;
    public static final byte SENT = 1;
    public static final byte EVENT = 2;
    private static EntryStore history;

    public RecordStore recordStore;
    /** The filter the store was opened with: the contact the history is asked for, or null. */
    public String defaultFilter;
    private String filter;
    /** While on, an entry added goes to its place by time (an offline message comes late with an early time); else last. */
    private boolean autoSort = true;
    /** The record ids of the entries shown, and their times. */
    private final Vector ids = new Vector();
    private final Vector times = new Vector();

    private EntryStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
        load();
    }

    /** The history with all entries. */
    public static synchronized EntryStore getHistory() {
        if (history == null) history = new EntryStore("history");
        return history;
    }

    /** The history showing the contact's entries, the default filter (null: all). */
    public static EntryStore getHistory(String address) {
        EntryStore store = getHistory();
        store.defaultFilter = address;
        store.setFilter(address);
        return store;
    }

    /** Keeps a message received or an event of a contact; other events are not kept. */
    public final void add(AccountEvent event) {
        String text;
        byte kind = EVENT;
        long time = System.currentTimeMillis();
        if (event instanceof MessageEvent) {
            MessageEvent message = (MessageEvent) event;
            kind = RECEIVED;
            text = message.text;
            if (message.time != 0) time = message.time * 1000;
        } else if (event instanceof ContactEvent) {
            ContactEvent change = (ContactEvent) event;
            text = Text.get("event" + change.type);
            if (!StringUtil.isEmpty(change.message)) text += "\n" + change.message;
        } else {
            return;
        }
        ListItem item = event.account.findItem(event.uin);
        add(kind, time, event.uin, item == null ? event.uin : item.getName(), text);
    }

    /** Keeps a message the user sent to the contact. */
    public final void addSent(Account account, String address, String text) {
        add(SENT, System.currentTimeMillis(), address, account.uin, text);
    }

    private synchronized void add(byte kind, long time, String subject, String sender, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeByte(kind);
            output.writeLong(time);
            output.writeUTF(subject);
            output.writeUTF(StringUtil.emptyIfNull(sender));
            output.writeUTF(StringUtil.emptyIfNull(text));
            byte[] record = bytes.toByteArray();
            int id = recordStore.addRecord(record, 0, record.length);
            if (!matches(record)) return;
            int at = ids.size();
            while (autoSort && at > 0 && ((Long) times.elementAt(at - 1)).longValue() > time) at--;
            ids.insertElementAt(new Integer(id), at);
            times.insertElementAt(new Long(time), at);
        } catch (Exception e) {
            // Not kept: the store is full or gone.
        }
    }

    public final void setAutoSort(boolean on) {
        autoSort = on;
    }

    public final synchronized int getCount() {
        return ids.size();
    }

    /** Null when the entry cannot be read. */
    public final synchronized Note getItem(int index) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                    recordStore.getRecord(((Integer) ids.elementAt(index)).intValue())));
            Note note = new Note();
            note.kind = input.readByte();
            input.readLong();
            note.subject = input.readUTF();
            note.sender = input.readUTF();
            note.body = input.readUTF();
            return note;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the entries anew in time order; entries added go to their place again. */
    public final void reload() {
        autoSort = true;
        load();
    }

    public final synchronized void removeAll() {
        try {
            String name = recordStore.getName();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
        load();
    }

    public final void setFilter(String address) {
        filter = address;
        load();
    }

    private synchronized void load() {
        ids.removeAllElements();
        times.removeAllElements();
        try {
            RecordEnumeration records = recordStore.enumerateRecords(this, this, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                ids.addElement(new Integer(id));
                times.addElement(new Long(timeOf(recordStore.getRecord(id))));
            }
            records.destroy();
        } catch (Exception e) {
        }
    }

    /** An entry of the filter's contact. */
    public final boolean matches(byte[] record) {
        if (filter == null) return true;
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            input.skip(9);
            return filter.equals(input.readUTF());
        } catch (IOException e) {
            return false;
        }
    }

    /** By time. */
    public final int compare(byte[] first, byte[] second) {
        long a = timeOf(first);
        long b = timeOf(second);
        return a < b ? PRECEDES : a > b ? FOLLOWS : EQUIVALENT;
    }

    private static long timeOf(byte[] record) {
        long time = 0;
        for (int i = 1; i < 9; i++) time = time << 8 | (record[i] & 0xFF);
        return time;
    }
}
