/*
 * Stand-in for the MultiME runtime, the tool that merged the suite's MIDlets into one jar.
 * It holds only the members the suite's files call, written from those calls: the class-load
 * hook, record stores and resources kept apart per prefix, and the global key and command hooks.
 */
package multime;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import multime.misc.PublicKeys;

public final class MultiME {
    private static final char SEPARATOR = '.';

    private MultiME() {
    }

    /** Each merged class reports its id when it is loaded; nothing else depends on it. */
    public static void classLoaded(String id) {
    }

    public static RecordStore openRecordStore(String name, boolean create, int authMode,
            boolean writable, String prefix) throws RecordStoreException {
        return RecordStore.openRecordStore(prefix + SEPARATOR + name, create, authMode, writable);
    }

    public static void deleteRecordStore(String name, String prefix) throws RecordStoreException {
        RecordStore.deleteRecordStore(prefix + SEPARATOR + name);
    }

    /** The names of the stores under the prefix, without it; null when there are none. */
    public static String[] listRecordStores(String prefix) {
        String[] all = RecordStore.listRecordStores();
        if (all == null) return null;
        Vector names = new Vector();
        String head = prefix + SEPARATOR;
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(head)) names.addElement(all[i].substring(head.length()));
        }
        if (names.size() == 0) return null;
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public static InputStream getResourceAsStream(Class owner, String path, String prefix) {
        return owner.getResourceAsStream(path);
    }

    /** Commands go to the MIDlet's own listener: none is taken here. */
    public static boolean previewCommandAction(Object listener, Command command, Displayable source) {
        return false;
    }

    public static void globalKeyPressed(Object target, int keyCode) {
        if (target instanceof PublicKeys) ((PublicKeys) target).__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(Object target, int keyCode) {
        if (target instanceof PublicKeys) ((PublicKeys) target).__keyRepeated(keyCode);
    }

    public static void globalKeyReleased(Object target, int keyCode) {
        if (target instanceof PublicKeys) ((PublicKeys) target).__keyReleased(keyCode);
    }
}
