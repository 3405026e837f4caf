/*
 * Keeps one value per store name in a single record: write adds a record when the store is empty
 * and overwrites the first one afterwards, and read returns it. The title and text form packs a
 * count, then, for each slot, a present flag and a UTF string for the title and then for the text.
 * open must run before any read or write, and close ends use of the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A named record store that keeps its whole content in its first record: raw bytes, or a list of
 * title and text pairs.
 */
public final class RecordStore {
    private final String name;
    private javax.microedition.rms.RecordStore store;

    public RecordStore(String name) {
        this.name = name;
    }

    public final void open(boolean create) throws RecordStoreException {
        // With create false, a store that does not exist yet makes openRecordStore throw.
        store = javax.microedition.rms.RecordStore.openRecordStore(name, create);
    }

    /** The stored bytes; null when nothing is stored. */
    public final byte[] read() throws RecordStoreException {
        return store.getNumRecords() == 0 ? null : store.getRecord(firstId());
    }

    public final void write(byte[] data) throws RecordStoreException {
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(firstId(), data, 0, data.length);
        }
    }

    /** Fills the arrays slot by slot; slots the record does not hold are left as they are. */
    public final void read(String[] titles, String[] texts) throws RecordStoreException, IOException {
        byte[] data = read();
        if (data == null) return;
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        // Stored pairs beyond the array length are ignored; texts must be at least as long as
        // titles.
        int count = Math.min(input.readInt(), titles.length);
        for (int i = 0; i < count; i++) {
            titles[i] = readString(input);
            texts[i] = readString(input);
        }
    }

    public final void write(String[] titles, String[] texts) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Every slot is written, a null as an absent flag, so texts needs at least titles.length
        // entries.
        output.writeInt(titles.length);
        for (int i = 0; i < titles.length; i++) {
            writeString(output, titles[i]);
            writeString(output, texts[i]);
        }
        write(bytes.toByteArray());
    }

    public final void close() {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // A second close returns at once, since store is now null.
        store = null;
    }

    private int firstId() throws RecordStoreException {
        // Enumerates with no filter or comparator; write adds a record only when none exists, so
        // this is the record it stores.
        return store.enumerateRecords(null, null, false).nextRecordId();
    }

    private static String readString(DataInputStream input) throws IOException {
        return input.readBoolean() ? input.readUTF() : null;
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        output.writeBoolean(value != null);
        if (value != null) output.writeUTF(value);
    }
}
