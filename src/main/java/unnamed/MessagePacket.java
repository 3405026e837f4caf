package unnamed;

/**
 * A message to a contact, SNAC 0x04/0x06 on channel 1: a random cookie, the channel, the contact's
 * UIN, TLV 2 (TLV 0x0501 features, TLV 0x0101 = charset word (0 ASCII, 2 UCS-2BE), subset word,
 * text), and TLV 6 so that the server keeps it while the contact is offline. PacketHandler reads the
 * same layout from SNAC 0x04/0x07.
 */
public final class MessagePacket extends Packet {
  public MessagePacket (String uin, String text) {
    super(0x04, 0x06, build(uin, text));
  }

  private static byte [] build (String uin, String text) {
    boolean ascii = true;
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) > 0x7F) ascii = false;
    PacketBuilder message = new PacketBuilder();
    message.writeShort(ascii ? 0x0000 : 0x0002);
    message.writeShort(0x0000);
    for (int i = 0; i < text.length(); i++) {
      if (ascii) message.writeByte(text.charAt(i));
      else message.writeShort(text.charAt(i));
    }
    PacketBuilder body = new PacketBuilder();
    body.writeTlv(0x0501, new byte [] {0x01});
    body.writeTlv(0x0101, message.toByteArray());
    PacketBuilder builder = new PacketBuilder();
    builder.writeDWord(PacketBuilder.random());
    builder.writeDWord(PacketBuilder.random());
    builder.writeShort(0x0001);
    builder.writeString(uin);
    builder.writeTlv(0x0002, body.toByteArray());
    builder.writeTlv(0x0006, new byte [0]);
    return builder.toByteArray();
  }
}
