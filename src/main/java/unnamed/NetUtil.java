package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The browser's static helpers: fonts by id, flags, text and byte codecs, small parsers, resource
 * loading and the device's network details.
 */
public final class NetUtil {
    /** Network details sent to the service; null where the device does not tell them. */
    public static String operator, operatorName, cellId, areaCode, deviceId;
    /** The font id of the small font, the typesetter's alternative base font. */
    public static int altFont = fontId(Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final Hashtable fonts = new Hashtable();

    private NetUtil() {
    }

    /** A font id packs the MIDP style in the low byte and the MIDP size in the next one. */
    public static int fontId(int style, int size) {
        return (style & 0xFF) | ((size & 0xFF) << 8);
    }

    public static int styleFont(int style, int size) {
        return fontId(style, size);
    }

    /** The pages' font in the chosen text size (CacheUtil.fontSize 0 small, 2 large, else medium). */
    public static int defaultFont() {
        return fontId(Font.STYLE_PLAIN, CacheUtil.fontSize == 0 ? Font.SIZE_SMALL : CacheUtil.fontSize == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    public static int fontId(Font font) {
        return fontId(font.getStyle(), font.getSize());
    }

    public static Font getFont(int id) {
        Integer key = new Integer(id);
        Font font = (Font) fonts.get(key);
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, id & 0xFF, (id >> 8) & 0xFF);
            fonts.put(key, font);
        }
        return font;
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int charWidth(int id, char c) {
        return getFont(id).charWidth(c);
    }

    public static int charsWidth(int id, char[] chars) {
        return getFont(id).charsWidth(chars, 0, chars.length);
    }

    public static int substringWidth(int id, char[] chars, int offset, int length) {
        return getFont(id).charsWidth(chars, offset, length);
    }

    /** Letters, digits and signs belong to words; blanks and CJK characters break anywhere. */
    public static boolean isWordChar(char c) {
        return c > ' ' && c != '\u00a0' && c < '\u2e80';
    }

    /** Cuts s to fit width in the font, ending it with tail when cut. */
    public static String ellipsize(String s, int width, int font, String tail) {
        if (s == null || stringWidth(font, s) <= width) return s;
        int room = width - stringWidth(font, tail);
        int end = s.length();
        while (end > 0 && stringWidth(font, s.substring(0, end)) > room) end--;
        return s.substring(0, end) + tail;
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int setFlag(int value, int flag) {
        return value | flag;
    }

    /** Plain text is op 0 (its sub-type preset to -1) or a link over text (op 4, sub-type 0). */
    public static boolean isText(byte op, byte sub) {
        return op == 0 || op == 4 && sub == 0;
    }

    public static boolean isImage(byte op, byte sub) {
        return op == 6 || op == 4 && sub == 6;
    }

    public static boolean isLinkElement(byte op, byte sub) {
        return op == 4;
    }

    public static boolean isFormElement(byte op, byte sub) {
        return op == 12;
    }

    public static boolean hasContent(Object data) {
        if (data instanceof byte[]) return ((byte[]) data).length > 0;
        if (data instanceof String) return ((String) data).length() > 0;
        return data != null;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String[] split(String s, String separator) {
        if (s == null) return null;
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String joinPath(String head, String tail) {
        return new StringBuffer().append(head).append(tail).toString();
    }

    public static String concat(String head, String tail) {
        return joinPath(head, tail);
    }

    public static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = new byte[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** "512B", "1.5K", "2.0M". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        long unit = bytes < 1048576 ? 1024 : 1048576;
        long tenths = bytes * 10 / unit;
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10)
                .append(unit == 1024 ? 'K' : 'M').toString();
    }

    // Text travels as UTF-8 bytes.

    public static byte[] encode(String s) {
        if (s == null) return null;
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String decode(byte[] data) {
        if (data == null) return null;
        StringBuffer sb = new StringBuffer(data.length);
        decodeInto(data, 0, data.length, sb);
        return sb.toString();
    }

    public static char[] decodeChars(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        decodeInto(data, 0, data.length, sb);
        return toChars(sb);
    }

    public static void decodeInto(byte[] data, int offset, int length, StringBuffer out) {
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int b = data[i] & 0xFF;
            if (b < 0x80) {
                out.append((char) b);
            } else if (b >= 0xE0 && i + 2 < end) {
                out.append((char) (((b & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F)));
                i += 2;
            } else if (b >= 0xC0 && i + 1 < end) {
                out.append((char) (((b & 0x1F) << 6) | (data[i + 1] & 0x3F)));
                i++;
            } else {
                out.append('?');
            }
        }
    }

    public static char[] toChars(StringBuffer sb) {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    /** 20003 is UTF-8, the one encoding this client writes; 0 means none chosen. */
    public static boolean isValidEncoding(int encoding) {
        return encoding == 20003;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /** A length-prefixed byte field: int length (0 for null), then the bytes. */
    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(data.length);
        out.write(data);
    }

    /** Reads a field written by writeBytes at offset; null when empty. */
    public static byte[] readBytes(byte[] buf, int offset) {
        int length = readInt(buf, offset);
        if (length <= 0) return null;
        byte[] data = new byte[length];
        System.arraycopy(buf, offset + 4, data, 0, length);
        return data;
    }

    public static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
                | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    public static short readIndex(byte[] buf, int offset) {
        return (short) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    public static int readUnsignedShort(byte[] buf, int offset) {
        return readIndex(buf, offset) & 0xFFFF;
    }

    public static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    /** A modified-UTF-8 string as DataOutputStream.writeUTF writes it, at offset. */
    private static String readUTF(byte[] buf, int offset) {
        int length = readUnsignedShort(buf, offset);
        StringBuffer sb = new StringBuffer(length);
        decodeInto(buf, offset + 2, length, sb);
        return sb.toString();
    }

    /** A theme's name: the first string after its three header ints. */
    public static String decodeString(byte[] data) {
        return readUTF(data, 12);
    }

    /** The leading string fields of a stored entry record: key, title, url and type. */
    public static Object[] readRecordFields(byte[] data, int offset) {
        Object[] fields = new Object[4];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = readUTF(data, offset);
            offset += 2 + readUnsignedShort(data, offset);
        }
        return fields;
    }

    /** Width and height from a PNG, GIF or JPEG header; {0, 0} when unknown. */
    public static int[] imageSize(byte[] img) {
        try {
            if (img.length > 24 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G') {
                return new int[] {readInt(img, 16), readInt(img, 20)};
            }
            if (img.length > 10 && img[0] == 'G' && img[1] == 'I' && img[2] == 'F') {
                return new int[] {(img[6] & 0xFF) | (img[7] & 0xFF) << 8, (img[8] & 0xFF) | (img[9] & 0xFF) << 8};
            }
            int i = 2;
            while (i + 9 < img.length && (img[0] & 0xFF) == 0xFF && (img[1] & 0xFF) == 0xD8) {
                int marker = img[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xC3) {
                    return new int[] {readUnsignedShort(img, i + 7), readUnsignedShort(img, i + 5)};
                }
                i += 2 + readUnsignedShort(img, i + 2);
            }
        } catch (Exception e) {
        }
        return new int[] {0, 0};
    }

    /** A page's resource table starts empty for each layout. */
    public static void prepare(Hashtable resources) {
        if (resources != null) resources.clear();
    }

    /** Unlinks a node tree so its parts can be collected. */
    public static void release(Object node) {
        CacheNode n = (CacheNode) node;
        while (n != null) {
            if (n.value instanceof Object[]) {
                Object[] children = (Object[]) n.value;
                for (int i = 0; i < children.length; i++) {
                    if (children[i] instanceof CacheNode) release(children[i]);
                }
            }
            n.value = null;
            CacheNode next = n.next;
            n.next = null;
            n = next;
        }
    }

    /** Drops a stored entry's payload from memory; the store keeps it. */
    public static void reset(CacheNode entry) {
        if (entry != null) entry.value = null;
    }

    /** Forgets the network details, which the device gives again when it knows them. */
    public static void resetNet() {
        operator = null;
        operatorName = null;
        cellId = null;
        areaCode = null;
    }

    public static byte[] readResource(String path, Class owner) {
        InputStream in = null;
        try {
            // Any class reads the suite's resources on a device; a host class that cannot falls
            // back to this one.
            if (owner != null) in = owner.getResourceAsStream(path);
            if (in == null) in = NetUtil.class.getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    /** A bundled picture: the resource "/" + name + ".png". */
    public static Image loadImage(String name) {
        byte[] data = readResource(joinPath("/", name + ".png"), NetUtil.class);
        if (data == null) return null;
        return Image.createImage(data, 0, data.length);
    }

    // --- files ---

    /** The device's platform: 0 a JSR-75 phone (the file manager reads the fileconn.dir properties). */
    public static int platformType, platformVariant;

    public static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** A form page's values by field name (the named controls' texts). */
    public static Hashtable parseForm(Message page) {
        Hashtable values = new Hashtable();
        for (int i = 0; i < page.controls.size(); i++) {
            Control c = (Control) page.controls.elementAt(i);
            // Check boxes and radio buttons count when checked, a (single) select by its chosen option.
            if ((c.sub == NodeCodec.CHECK_BOX || c.sub == NodeCodec.RADIO) && !c.checked) continue;
            if (c.name != null && c.sub == NodeCodec.SELECT_LIST && c.params[0] == 0 && c.selection.length > 0) values.put(decode(c.name), decode((byte[]) ((Object[]) c.options.elementAt(c.selection[0]))[1]));
            else if (c.name != null && c.text != null) values.put(decode(c.name), c.text);

        }
        return values;
    }

    /** Date and time in the device's zone as "dd.mm.yyyy hh:mm", the form the file manager asks for (-1, 0). */
    public static String formatDate(int zone, int style, long time) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(new java.util.Date(time));
        StringBuffer sb = new StringBuffer(16);
        two(sb, c.get(java.util.Calendar.DAY_OF_MONTH)).append('.');
        two(sb, c.get(java.util.Calendar.MONTH) + 1).append('.').append(c.get(java.util.Calendar.YEAR)).append(' ');
        two(sb, c.get(java.util.Calendar.HOUR_OF_DAY)).append(':');
        return two(sb, c.get(java.util.Calendar.MINUTE)).toString();
    }

    private static StringBuffer two(StringBuffer sb, int n) {
        if (n < 10) sb.append('0');
        return sb.append(n);
    }

    /** A file's bytes went out: the shared progress starts over. */
    public static void endTransfer() {
        ProgressListener.progressValue = 0;
    }

    // --- compression of the service requests ---
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DISTANCE_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

    /**
     * A zlib stream (RFC 1950) of one deflate block with the fixed codes (RFC 1951); repeats are
     * found through a hash of their first three bytes within the 32 KB window.
     */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        out.write(0x78);
        out.write(0x01);
        int[] acc = new int[2];
        putBits(out, acc, 1, 1);
        putBits(out, acc, 1, 2);
        int[] head = new int[4096];
        for (int i = 0; i < head.length; ++i) {
            head[i] = -1;
        }
        int[] prev = new int[data.length];
        for (int i = 0; i < data.length;) {
            int bestLength = 0;
            int bestDistance = 0;
            if (i + 2 < data.length) {
                int h = hash3(data, i);
                int max = Math.min(258, data.length - i);
                for (int candidate = head[h], chain = 32; candidate >= 0 && i - candidate <= 32768 && chain > 0; candidate = prev[candidate], --chain) {
                    int length = 0;
                    while (length < max && data[candidate + length] == data[i + length]) {
                        ++length;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = i - candidate;
                        if (length == max) {
                            break;
                        }
                    }
                }
                prev[i] = head[h];
                head[h] = i;
            }
            if (bestLength < 3) {
                putLiteral(out, acc, data[i++] & 0xFF);
                continue;
            }
            int code = LENGTH_BASE.length - 1;
            while (LENGTH_BASE[code] > bestLength) {
                --code;
            }
            putLiteral(out, acc, 257 + code);
            putBits(out, acc, bestLength - LENGTH_BASE[code], LENGTH_EXTRA[code]);
            code = DISTANCE_BASE.length - 1;
            while (DISTANCE_BASE[code] > bestDistance) {
                --code;
            }
            putCode(out, acc, code, 5);
            putBits(out, acc, bestDistance - DISTANCE_BASE[code], DISTANCE_EXTRA[code]);
            for (int k = i + 1; k < i + bestLength && k + 2 < data.length; ++k) {
                int h = hash3(data, k);
                prev[k] = head[h];
                head[h] = k;
            }
            i += bestLength;
        }
        putLiteral(out, acc, 256);
        if (acc[1] > 0) {
            out.write(acc[0] & 0xFF);
        }
        int a = 1;
        int b = 0;
        for (int i = 0; i < data.length; ++i) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        int adler = b << 16 | a;
        out.write(adler >>> 24);
        out.write(adler >>> 16 & 0xFF);
        out.write(adler >>> 8 & 0xFF);
        out.write(adler & 0xFF);
        return out.toByteArray();
    }

    private static int hash3(byte[] data, int i) {
        return ((data[i] & 0xFF) << 8 ^ (data[i + 1] & 0xFF) << 4 ^ data[i + 2] & 0xFF) & 4095;
    }

    /** Extra bits and the block header go least significant bit first. */
    private static void putBits(ByteArrayOutputStream out, int[] acc, int value, int count) {
        acc[0] |= value << acc[1];
        acc[1] += count;
        while (acc[1] >= 8) {
            out.write(acc[0] & 0xFF);
            acc[0] >>>= 8;
            acc[1] -= 8;
        }
    }

    /** Huffman codes go most significant bit first. */
    private static void putCode(ByteArrayOutputStream out, int[] acc, int code, int length) {
        int reversed = 0;
        for (int i = 0; i < length; ++i) {
            reversed = reversed << 1 | code & 1;
            code >>= 1;
        }
        putBits(out, acc, reversed, length);
    }

    private static void putLiteral(ByteArrayOutputStream out, int[] acc, int value) {
        if (value < 144) {
            putCode(out, acc, 0x30 + value, 8);
        } else if (value < 256) {
            putCode(out, acc, 0x190 + value - 144, 9);
        } else if (value < 280) {
            putCode(out, acc, value - 256, 7);
        } else {
            putCode(out, acc, 0xC0 + value - 280, 8);
        }
    }
}
