package unnamed;

/**
 * An ICQ meta request, SNAC 0x15/0x02: TLV 1 holds (little-endian) the length, the owner's UIN,
 * the request type and a sequence number, then the head and the body.
 */
public final class ReplyPacket extends Packet {
  public ReplyPacket (String uin, int type, byte [] head, byte [] body) {
    super(0x15, 0x02, build(uin, type, head, body));
  }

  /** TLV 1 with the meta header, as requests and replies carry it. */
  static byte [] build (String uin, int type, byte [] head, byte [] body) {
    PacketBuilder block = new PacketBuilder();
    block.writeWordLE(8 + head.length + body.length);
    block.writeDWordLE(PacketBuilder.parseInt(uin, 0));
    block.writeWordLE(type);
    block.writeWordLE(PacketBuilder.random() & 0x7FFF);
    block.write(head);
    block.write(body);
    PacketBuilder builder = new PacketBuilder();
    builder.writeTlv(0x0001, block.toByteArray());
    return builder.toByteArray();
  }
}
