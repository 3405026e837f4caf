package unnamed;

/**
 * The answer to a buddy's extended-status (xtraz) request: the reply XML, sent back as a client
 * auto-response (SNAC 4/0B) with the cookie of the request it answers.
 */
final class AwayReply {
  /** The xtraz script plugin. */
  static final Capability capability = new Capability(new byte [] {0x3B, 0x60, (byte)0xB3, (byte)0xEF,
      (byte)0xD8, 0x2A, 0x6C, 0x45, (byte)0xA4, (byte)0xE0, (byte)0x9C, 0x5A, 0x5E, 0x67, (byte)0xE8, 0x65});
  /** The plugin's function name, which both the request and the reply carry. */
  private static final String FUNCTION = "Script Plug-in: Remote Notification Arrive";
  final BuddyItem buddy;
  final String xml;
  long cookieHigh;
  long cookieLow;

  AwayReply (BuddyItem buddy, String xml) {
    this.buddy = buddy;
    this.xml = xml;
  }

  final void setCookie (long high, long low) {
    this.cookieHigh = high;
    this.cookieLow = low;
  }

  final void send (IcqAccount account) {
    PacketBuilder builder = new PacketBuilder();
    builder.writeDWord(this.cookieHigh);
    builder.writeDWord(this.cookieLow);
    builder.writeShort(2);
    builder.writeString(this.buddy.getAddress());
    builder.writeShort(3);
    writeMessage(builder, this.xml);
    account.enqueue(new SendPacketTask(new Packet(4, 11, builder.toByteArray())));
  }

  /**
   * The channel-2 message of type 0x1A (plugin message) with the xtraz XML: the two headers, the
   * type, an empty text, the plugin block and the XML. The layout PacketHandler reads on receipt.
   */
  static void writeMessage (PacketBuilder builder, String xml) {
    builder.writeWordLE(0x1B);
    builder.writeWordLE(8);
    builder.write(new byte [16]);
    builder.writeShort(0);
    builder.writeDWordLE(3);
    builder.writeByte(0);
    builder.writeWordLE(0xFFFF);
    builder.writeWordLE(0x0E);
    builder.writeWordLE(0xFFFF);
    builder.write(new byte [12]);
    builder.writeByte(0x1A);
    builder.writeByte(0);
    builder.writeWordLE(0);
    builder.writeWordLE(1);
    builder.writeWordLE(1);
    builder.writeByte(0);
    byte [] name = StringUtil.toBytes(FUNCTION);
    builder.writeWordLE(16 + 2 + 4 + name.length + 15);
    builder.write(capability.getBytes());
    builder.writeWordLE(8);
    builder.writeDWordLE(name.length);
    builder.write(name);
    builder.write(new byte [] {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    byte [] text = StringUtil.toUtf8(xml);
    builder.writeDWordLE(4 + text.length);
    builder.writeDWordLE(text.length);
    builder.write(text);
  }
}
