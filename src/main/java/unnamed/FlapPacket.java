package unnamed;

/**
 * A frame on the sign-on or sign-off channel: its payload as it came or goes.
 */
public final class FlapPacket extends ProtocolPacket {
  private final int channel;
  private final byte [] payload;

  public FlapPacket (int channel, byte [] payload) {
    this.channel = channel;
    this.payload = payload;
  }

  public final int getChannel () {
    return this.channel;
  }

  public final byte [] toBytes () {
    return this.payload;
  }

  /** The value of the first TLV of that type after the offset, or null. */
  public final byte [] getTlv (int offset, int type) {
    while (offset + 4 <= this.payload.length) {
      byte [] value = PacketBuilder.readTlvValue(this.payload, offset);
      if (type == PacketBuilder.readWord(this.payload, offset)) return value;
      offset += 4 + value.length;
    }
    return null;
  }
}
