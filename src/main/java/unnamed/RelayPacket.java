package unnamed;

/**
 * The reply to an ICQ meta request, SNAC 0x15/0x03: TLV 1 holds (little-endian) the length, the
 * owner's UIN, the reply type and a sequence number, then the reply's data.
 */
public final class RelayPacket extends ProtocolPacket {
  private final int type;
  private final byte [] data;

  public RelayPacket (int type, byte [] data) {
    this.type = type;
    this.data = data;
  }

  /** The reply inside a SNAC 0x15/0x03. */
  public static RelayPacket parse (Packet snac) {
    byte [] block = PacketBuilder.readTlvValue(snac.getData(), 0);
    byte [] data = new byte [block.length - 10];
    System.arraycopy(block, 10, data, 0, data.length);
    return new RelayPacket(PacketBuilder.readWordLE(block, 6), data);
  }

  public final int getType () {
    return this.type;
  }

  public final byte [] getData () {
    return this.data;
  }

  public final int getChannel () {
    return DATA;
  }

  public final byte [] toBytes () {
    return new Packet(0x15, 0x03, ReplyPacket.build("0", this.type, this.data, new byte [0])).toBytes();
  }
}
