/*
 * Part of the stand-in for the ICQ (OSCAR) server: a growable big-endian byte buffer and readers
 * for the server's packets.
 */
package oscar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Bytes u8(int value) {
        out.write(value);
        return this;
    }

    public Bytes u16(int value) {
        return u8(value >> 8).u8(value);
    }

    public Bytes u32(long value) {
        return u16((int) (value >> 16)).u16((int) value);
    }

    /** Little-endian, as ICQ's meta requests carry their numbers. */
    public Bytes le16(int value) {
        return u8(value).u8(value >> 8);
    }

    public Bytes le32(long value) {
        return le16((int) value).le16((int) (value >> 16));
    }

    public Bytes raw(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    /** A string after its one-byte length (screen names). */
    public Bytes name(String uin) {
        byte[] bytes = ascii(uin);
        return u8(bytes.length).raw(bytes);
    }

    public Bytes tlv(int type, byte[] value) {
        return u16(type).u16(value.length).raw(value);
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    public static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String ascii(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static String utf8(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static int u8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int u16(byte[] data, int offset) {
        return u8(data, offset) << 8 | u8(data, offset + 1);
    }

    public static long u32(byte[] data, int offset) {
        return (long) u16(data, offset) << 16 | u16(data, offset + 2);
    }

    public static int le16(byte[] data, int offset) {
        return u8(data, offset) | u8(data, offset + 1) << 8;
    }

    public static long le32(byte[] data, int offset) {
        return le16(data, offset) | (long) le16(data, offset + 2) << 16;
    }

    /** The value of the first TLV of that type in data[offset..end), or null. */
    public static byte[] tlv(byte[] data, int offset, int end, int type) {
        while (offset + 4 <= end) {
            int length = u16(data, offset + 2);
            if (u16(data, offset) == type) return slice(data, offset + 4, length);
            offset += 4 + length;
        }
        return null;
    }

    public static byte[] slice(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }
}
