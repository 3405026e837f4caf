package unnamed;

/**
 * The account's query carrying a ServiceRequest: a channel-2 message (SNAC 4/06) to the buddy
 * with the request's xtraz XML; the buddy's client answers with an AwayReply.
 */
public final class ServiceQuery extends Query {
  public final IcqAccount account;
  public final ServiceRequest request;

  public ServiceQuery (IcqAccount account, ServiceRequest request) {
    this.account = account;
    this.request = request;
  }

  public final ProtocolPacket toPacket () {
    long cookieHigh = PacketBuilder.random();
    long cookieLow = PacketBuilder.random();
    PacketBuilder body = new PacketBuilder();
    AwayReply.writeMessage(body, this.request.xml);
    PacketBuilder rendezvous = new PacketBuilder();
    rendezvous.writeShort(0);
    rendezvous.writeDWord(cookieHigh);
    rendezvous.writeDWord(cookieLow);
    rendezvous.write(Capability.MESSAGING.getBytes());
    rendezvous.writeTlvShort(0x0A, 1);
    rendezvous.writeTlv(0x0F, new byte [0]);
    rendezvous.writeTlv(0x2711, body.toByteArray());
    PacketBuilder builder = new PacketBuilder();
    builder.writeDWord(cookieHigh);
    builder.writeDWord(cookieLow);
    builder.writeShort(2);
    builder.writeString(this.request.buddy.getAddress());
    builder.writeTlv(5, rendezvous.toByteArray());
    return new Packet(4, 6, builder.toByteArray());
  }
}
