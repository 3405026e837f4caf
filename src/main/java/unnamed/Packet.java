/*
 * Holds one SNAC as a fixed value: parse splits a frame payload into its 10-byte big-endian header
 * (family, subtype and flags words, then a request id double word) and the data after it, and
 * toBytes writes that same header back in front of the data, so the two undo each other.
 */
package unnamed;

/**
 * A SNAC: family, subtype, flags and request id, then its data, on FLAP channel 2.
 */
public class Packet extends ProtocolPacket {
  private final int family;
  private final int subtype;
  private final int flags;
  private final long requestId;
  private final byte [] data;

  public Packet (int family, int subtype, int flags, long requestId, byte [] data) {
    this.family = family;
    this.subtype = subtype;
    this.flags = flags;
    this.requestId = requestId;
    this.data = data;
  }

  public Packet (int family, int subtype, long requestId, byte [] data) {
    this(family, subtype, 0, requestId, data);
  }

  /**
   * Flags and request id both default to 0 here.
   */
  public Packet (int family, int subtype, byte [] data) {
    this(family, subtype, 0, 0L, data);
  }

  /** The SNAC read from a frame's payload. */
  public static Packet parse (byte [] payload) {
    // A payload shorter than 10 bytes makes this length negative, and the allocation throws.
    byte [] data = new byte [payload.length - 10];
    System.arraycopy(payload, 10, data, 0, data.length);
    return new Packet(PacketBuilder.readWord(payload, 0), PacketBuilder.readWord(payload, 2),
      PacketBuilder.readWord(payload, 4), PacketBuilder.readDWord(payload, 6), data);
  }

  public final int getFamily () {
    return this.family;
  }

  public final int getSubtype () {
    return this.subtype;
  }

  public final int getFlags () {
    return this.flags;
  }

  public final long getRequestId () {
    return this.requestId;
  }

  public final byte [] getData () {
    return this.data;
  }

  /**
   * Always channel 2, whatever the family.
   */
  public final int getChannel () {
    return DATA;
  }

  public byte [] toBytes () {
    PacketBuilder builder = new PacketBuilder();
    builder.writeShort(this.family);
    builder.writeShort(this.subtype);
    builder.writeShort(this.flags);
    builder.writeDWord(this.requestId);
    builder.write(this.data);
    return builder.toByteArray();
  }
}
