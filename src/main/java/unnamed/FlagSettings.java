package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The messenger's numbered options, read once from the record store "im-settings": a count, then
 * pairs of an int option number and an int value. An option that is not stored takes its default
 * from the resource "/im-settings.txt" (lines "option=value"), else 0.
 */
public final class FlagSettings {
    private static Hashtable values;

    private FlagSettings() {
    }

    public static int get(int option) {
        Integer value = (Integer) table().get(new Integer(option));
        return value == null ? 0 : value.intValue();
    }

    public static int getInt(int option) {
        return get(option);
    }

    public static boolean getBoolean(int option) {
        return get(option) != 0;
    }

    public static boolean getFlag(int option) {
        return get(option) != 0;
    }

    public static boolean isEnabled(int option) {
        return get(option) != 0;
    }

    private static synchronized Hashtable table() {
        if (values == null) {
            values = new Hashtable();
            try {
                InputStream in = FlagSettings.class.getResourceAsStream("/im-settings.txt");
                StringBuffer buffer = new StringBuffer();
                for (int c = in.read(); c != -1; c = in.read()) buffer.append((char) c);
                in.close();
                String text = buffer.append('\n').toString();
                for (int from = 0, end; (end = text.indexOf('\n', from)) >= 0; from = end + 1) {
                    String line = text.substring(from, end).trim();
                    int equals = line.indexOf('=');
                    if (equals > 0) values.put(Integer.valueOf(line.substring(0, equals)), Integer.valueOf(line.substring(equals + 1)));
                }
            } catch (Exception e) {
                // No defaults shipped: every option is 0.
            }
            RecordStore store = new RecordStore("im-settings");
            try {
                store.open(false);
                byte[] record = store.read();
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                for (int n = input.readInt(); n > 0; n--) {
                    int option = input.readInt();
                    values.put(new Integer(option), new Integer(input.readInt()));
                }
            } catch (Exception e) {
                // No store yet: every option keeps its default.
            }
            store.close();
        }
        return values;
    }
}
