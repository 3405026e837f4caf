/*
 * Grows a byte array as values are appended and returns a trimmed copy; words and double words go
 * out big-endian unless the method is named LE. Every instance write goes through writeByte or
 * writeBytes, which call ensure before storing. The static helpers read the same encodings back
 * out of arrays, write into arrays of fixed size, turn calendar fields into seconds since 1970,
 * and split, replace, escape and unescape text.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Byte buffer for the packets the messenger sends (big-endian words unless named LE), and the static
 * readers and text helpers that the packet code shares.
 */
public final class PacketBuilder {
  private static Random generator = new Random();

  private byte [] buffer = new byte [64];
  private int size = 0;

  public PacketBuilder () {}

  //###########################################################################
  //###  Writing
  //###########################################################################

  private void ensure (int extra) {
    // Grows to double the capacity, or to exactly what is needed when that is more: with 64 bytes,
    // 60 used and 10 more asked, the new array holds max(128, 70) = 128.
    if (this.size + extra > this.buffer.length) {
      byte [] grown = new byte [Math.max(this.buffer.length << 1, this.size + extra)];
      System.arraycopy(this.buffer, 0, grown, 0, this.size);
      this.buffer = grown;
    }
  }

  public final void writeByte (int value) {
    ensure(1);
    // The cast keeps the low eight bits, so writeShort and the other writers can pass wider
    // values.
    this.buffer[this.size++] = (byte)value;
  }

  public final void writeShort (int value) {
    writeByte(value >> 8);
    writeByte(value);
  }

  public final void writeDWord (long value) {
    writeShort((int)(value >> 16));
    writeShort((int)value);
  }

  public final void writeWordLE (int value) {
    writeByte(value);
    writeByte(value >> 8);
  }

  public final void writeDWordLE (long value) {
    // Low word first, each word low byte first, so 0x11223344 goes out as 44 33 22 11.
    writeWordLE((int)value);
    writeWordLE((int)(value >> 16));
  }

  public final void write (byte [] data) {
    writeBytes(data, 0, data.length);
  }

  public final void writeBytes (byte [] data, int offset, int length) {
    ensure(length);
    System.arraycopy(data, offset, this.buffer, this.size, length);
    this.size += length;
  }

  /** ASCII text after a one-byte length. */
  public final void writeString (String text) {
    byte [] bytes = StringUtil.toBytes(text);
    writeByte(bytes.length);
    write(bytes);
  }

  public final void writeTlv (int type, byte [] value) {
    writeShort(type);
    // Type word, length word, then the value; the length comes from the array, so an empty value
    // writes a length of 0 and no bytes.
    writeShort(value.length);
    write(value);
  }

  public final void writeTlvInt (int type, long value) {
    writeShort(type);
    // The length is fixed at 4 to match the double word that follows; writeTlvShort and
    // writeTlvByte do the same with 2 and 1.
    writeShort(4);
    writeDWord(value);
  }

  public final void writeTlvShort (int type, int value) {
    writeShort(type);
    writeShort(2);
    writeShort(value);
  }

  public final void writeTlvByte (int type, byte value) {
    writeShort(type);
    writeShort(1);
    writeByte(value);
  }

  public final int size () {
    return this.size;
  }

  public final byte [] toByteArray () {
    byte [] data = new byte [this.size];
    System.arraycopy(this.buffer, 0, data, 0, this.size);
    return data;
  }

  //###########################################################################
  //###  Writing into arrays
  //###########################################################################

  /** Four bytes, big-endian. */
  public static void put (byte [] data, int offset, long value) {
    // Java picks this overload only for a long argument; an int such as 5 goes to the one-byte put
    // below, so pass 5L to write four bytes.
    putShort(data, offset, (int)(value >> 16));
    putShort(data, offset + 2, (int)value);
  }

  /** One byte. */
  public static void put (byte [] data, int offset, int value) {
    data[offset] = (byte)value;
  }

  /** One byte. */
  public static void put (byte [] data, int offset, byte value) {
    data[offset] = value;
  }

  public static void putShort (byte [] data, int offset, int value) {
    data[offset] = (byte)(value >> 8);
    data[offset + 1] = (byte)value;
  }

  //###########################################################################
  //###  Reading
  //###########################################################################

  public static int readByte (byte [] data, int offset) {
    // Masking gives 0 to 255 instead of Java's signed -128 to 127.
    return data[offset] & 0xFF;
  }

  public static int readWord (byte [] data, int offset) {
    return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
  }

  public static int readWordLE (byte [] data, int offset) {
    // The byte at offset is the low one: bytes 34 12 read as 0x1234.
    return (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
  }

  public static long readDWord (byte [] data, int offset) {
    // Returned as a long so values with the top bit set stay positive.
    return (long)readWord(data, offset) << 16 | readWord(data, offset + 2);
  }

  public static long readDWordLE (byte [] data, int offset) {
    return (long)readWordLE(data, offset + 2) << 16 | readWordLE(data, offset);
  }

  /** The value of the TLV whose type word starts at the offset. */
  public static byte [] readTlvValue (byte [] data, int offset) {
    int length = readWord(data, offset + 2);
    byte [] value = new byte [length];
    System.arraycopy(data, offset + 4, value, 0, length);
    return value;
  }

  /** The bytes as one big-endian number. */
  public static long toLong (byte [] data) {
    long value = 0;
    for (int i = 0; i < data.length; i++)
      value = value << 8 | data[i] & 0xFF;
    return value;
  }

  //###########################################################################
  //###  Time, in seconds since 1970
  //###########################################################################

  public static long toTimestamp (int year, int month, int day, int hour, int minute) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.set(Calendar.YEAR, year);
    // Takes a 1-based month and converts it to Calendar's 0-based one; the fields are read in GMT,
    // so toTimestamp(1970, 1, 1, 0, 0) is 0.
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime().getTime() / 1000;
  }

  /** A time in UTC shifted to the device's zone. */
  public static long toLocalTime (long time) {
    // Uses the raw offset only, so daylight saving time is not added.
    return time + TimeZone.getDefault().getRawOffset() / 1000;
  }

  public static long currentTime (boolean local) {
    long now = new Date().getTime() / 1000;
    return local ? toLocalTime(now) : now;
  }

  //###########################################################################
  //###  Numbers and text
  //###########################################################################

  public static int parseInt (String text, int fallback) {
    try {
      // A null text throws inside the try and, like bad digits, returns the fallback; surrounding
      // spaces are trimmed first.
      return Integer.parseInt(text.trim());
    } catch (Exception e) {
      return fallback;
    }
  }

  /** A random number, never negative. */
  public static int random () {
    // The unsigned shift clears the sign bit, giving 0 to 2^31 - 1.
    return generator.nextInt() >>> 1;
  }

  public static String [] split (String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    // Empty parts are kept: "a,,b" gives "a", "", "b", a trailing separator adds a final empty
    // string, and text without the separator comes back as one element.
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String [] result = new String [parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static String replaceAll (String text, String from, String to) {
    StringBuffer buffer = new StringBuffer();
    int start = 0;
    int end;
    while ((end = text.indexOf(from, start)) >= 0) {
      buffer.append(text.substring(start, end)).append(to);
      // Searching resumes after the replaced text, so text produced by a replacement is not
      // searched again: replacing "a" with "aa" in "a" gives "aa".
      start = end + from.length();
    }
    return buffer.append(text.substring(start)).toString();
  }

  public static String escapeXml (String text) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': buffer.append("&amp;"); break;
        case '<': buffer.append("&lt;"); break;
        case '>': buffer.append("&gt;"); break;
        case '"': buffer.append("&quot;"); break;
        case '\'': buffer.append("&apos;"); break;
        default: buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /** The named entities escapeXml writes and numeric ones become their characters. */
  public static String decodeEntities (String text) {
    StringBuffer buffer = new StringBuffer();
    int index = 0;
    while (index < text.length()) {
      char c = text.charAt(index++);
      int end;
      // An ampersand is copied as it is unless a semicolon closes a name of at most eight
      // characters after it.
      if ('&' != c || (end = text.indexOf(';', index)) < 0 || end - index > 8) {
        buffer.append(c);
        continue;
      }
      String name = text.substring(index, end);
      char decoded = 0;
      if ("amp".equals(name)) decoded = '&';
      else if ("lt".equals(name)) decoded = '<';
      else if ("gt".equals(name)) decoded = '>';
      else if ("quot".equals(name)) decoded = '"';
      else if ("apos".equals(name)) decoded = '\'';
      else if (name.startsWith("#x")) decoded = (char)parseHex(name.substring(2));
      else if (name.startsWith("#")) decoded = (char)parseInt(name.substring(1), 0);
      // An unknown name, or a number that parses to 0, copies only the '&'; the loop then goes on
      // from the next character, so "&foo;" comes out unchanged.
      if (0 == decoded) {
        buffer.append(c);
      } else {
        buffer.append(decoded);
        index = end + 1;
      }
    }
    return buffer.toString();
  }

  private static int parseHex (String text) {
    try {
      return Integer.parseInt(text, 16);
    } catch (Exception e) {
      return 0;
    }
  }

  /** True when the text holds something besides white space. */
  public static boolean isValidContent (String text) {
    return null != text && text.trim().length() > 0;
  }
}
