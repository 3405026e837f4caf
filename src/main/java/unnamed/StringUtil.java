/*
 * Converts between Java strings and the byte forms the messenger meets (one byte per char, UTF-8,
 * big-endian UCS-2 and the device's own encoding) and tidies texts for showing. decodeText checks
 * the bytes with isUtf8 and picks UTF-8 or the device encoding from that answer. toUtf8 and
 * decodeUtf8 fall back to the one-byte conversions when the platform throws
 * UnsupportedEncodingException. Every method is static and keeps no state, so calls need no order.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** String and byte conversions of the messenger. */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    /** One byte per char: the low 8 bits. */
    public static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
        return bytes;
    }

    public static byte[] toUtf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return toBytes(text);
        }
    }

    /** The device's own encoding, as other clients send plain texts. */
    public static byte[] encode(String text) {
        return text.getBytes();
    }

    public static String decodeDefault(byte[] data) {
        return new String(data);
    }

    public static String decodeAscii(byte[] data, int offset, int length) {
        char[] chars = new char[length];
        // Masking with 0xFF turns byte -1 into char 255 rather than a negative value.
        for (int i = 0; i < length; i++) chars[i] = (char) (data[offset + i] & 0xFF);
        return new String(chars);
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return decodeAscii(data, offset, length);
        }
    }

    /** Big-endian UCS-2; an odd last byte is dropped. */
    public static String decodeUtf16(byte[] data, int offset, int length) {
        char[] chars = new char[length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((data[offset + 2 * i] & 0xFF) << 8) | (data[offset + 2 * i + 1] & 0xFF));
        }
        return new String(chars);
    }

    /**
     * A text of unknown encoding, often ended by zero bytes (dropped): UTF-8 when the bytes are
     * valid UTF-8, else the device's own encoding.
     */
    public static String decodeText(byte[] data, int offset, int length) {
        while (length > 0 && data[offset + length - 1] == 0) length--;
        // Pure ASCII passes the check and decodes the same either way.
        if (isUtf8(data, offset, length)) return decodeUtf8(data, offset, length);
        return new String(data, offset, length);
    }

    private static boolean isUtf8(byte[] data, int offset, int length) {
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int b = data[i] & 0xFF;
            // A lead byte below 0x80 needs no continuation byte, 0xC2 to 0xDF one and 0xE0 to 0xEF
            // two. Bytes 0x80 to 0xC1 and from 0xF0 up are refused, so stray continuation bytes,
            // overlong two-byte forms and four-byte sequences all count as not UTF-8.
            int follow = b < 0x80 ? 0 : b >= 0xC2 && b < 0xE0 ? 1 : b >= 0xE0 && b < 0xF0 ? 2 : -1;
            // A sequence cut off by the end fails: a last byte of 0xC3 has no room for its
            // follower.
            if (follow < 0 || i + follow >= end && follow > 0) return false;
            for (; follow > 0; follow--) {
                // The pre-increment steps i over each continuation byte, so the outer loop resumes
                // after the sequence: C3 A9 passes and i ends on A9.
                if ((data[++i] & 0xC0) != 0x80) return false;
            }
        }
        return true;
    }

    /** Drops control characters other than line breaks and tabs. */
    public static String stripControlChars(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Everything from the space upward is kept, including chars above 0x7F.
            if (c >= ' ' || c == '\n' || c == '\r' || c == '\t') buffer.append(c);
        }
        return buffer.toString();
    }

    /** Line breaks become '\n', tabs spaces; the ends are trimmed. */
    public static String cleanUp(String text) {
        if (text == null) return null;
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                // For "\r\n" the '\r' is skipped and the '\n' is added on the next pass; a lone
                // '\r' becomes '\n'.
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') continue;
                c = '\n';
            } else if (c == '\t') {
                c = ' ';
            }
            buffer.append(c);
        }
        // The trim also removes line breaks at either end.
        return buffer.toString().trim();
    }

    /** Resolves the XML entities &lt; &gt; &amp; &quot; &apos; and numeric ones. */
    public static String unescape(String text) {
        if (text == null || text.indexOf('&') < 0) return text;
        StringBuffer buffer = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // Requires at least one char between '&' and the first ';' after it. In "a & b; c" the
            // name " b" is unknown, so the '&' is copied as it stands.
            if (end > i + 1) {
                String entity = text.substring(i + 1, end);
                int value = -1;
                if (entity.equals("lt")) value = '<';
                else if (entity.equals("gt")) value = '>';
                else if (entity.equals("amp")) value = '&';
                else if (entity.equals("quot")) value = '"';
                else if (entity.equals("apos")) value = '\'';
                else if (entity.charAt(0) == '#') {
                    try {
                        // "&#x41;" parses "41" in base 16 and "&#65;" parses "65", both giving
                        // 'A'. A bare "&#" entity throws on the empty number and ends as -1.
                        value = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                                ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                    } catch (NumberFormatException e) {
                        value = -1;
                    }
                }
                if (value >= 0) {
                    buffer.append((char) value);
                    // Resumes just after the ';'.
                    i = end + 1;
                    continue;
                }
            }
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }

    /** Lower case of Latin, Latin-1 and Cyrillic letters (CLDC's String.toLowerCase leaves Cyrillic). */
    public static String toLowerCase(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '\u0410' && c <= '\u042F') chars[i] = (char) (c + 32);
            else if (c >= '\u0400' && c <= '\u040F') chars[i] = (char) (c + 80);
            else chars[i] = Character.toLowerCase(c);
        }
        return new String(chars);
    }

    /** Orders names without regard to case; null sorts first. */
    public static int compareNames(String a, String b) {
        // A null a against a non-null b gives 0 - 1 = -1; two nulls give 0.
        if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        // Uses String.toLowerCase, not this class's own, so Cyrillic case is handled only as far
        // as the platform's method does.
        return a.toLowerCase().compareTo(b.toLowerCase());
    }
}
