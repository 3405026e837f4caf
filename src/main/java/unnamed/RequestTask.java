package unnamed;

/**
 * Sends a GroupRequest: authorisation asked (SNAC 0x13/0x18: UIN, reason, 0), granted (0x13/0x14:
 * UIN, reason, 0) or refused (0x13/0x1A: UIN, 0, reason), or a search by UIN (meta request
 * 0x07D0/0x051F), whose answer (0x07DA/0x01AE) goes to the account as an IconResponse: the
 * user's fields when found, none when not.
 */
public final class RequestTask extends Task {
  public final GroupRequest request;

  public RequestTask (GroupRequest request) {
    this.request = request;
  }

  public final void execute () throws ConnectionException {
    GroupRequest request = this.request;
    PacketBuilder builder = new PacketBuilder();
    if (5 == request.type) {
      builder.writeDWordLE(PacketBuilder.parseInt(request.address, 0));
      this.queue.send(IconResponse.request(request.account, 0x051F, builder));
      return;
    }
    builder.writeString(request.address);
    if (4 == request.type && !request.granted) builder.writeByte(0);
    byte [] reason = StringUtil.toUtf8(StringUtil.emptyIfNull(request.text));
    builder.writeShort(reason.length);
    builder.write(reason);
    if (4 != request.type || request.granted) builder.writeShort(0);
    this.queue.send(new Packet(0x13, 3 == request.type ? 0x18 : request.granted ? 0x14 : 0x1A, builder.toByteArray()));
    finish();
  }

  public final boolean handle (ProtocolPacket packet) {
    byte [] data = IconResponse.reply(packet, 0x01AE);
    if (null == data) return false;
    String [] fields = new String [0];
    if (IconResponse.SUCCESS == data[2])
      fields = IconResponse.read(data, 9, String.valueOf(PacketBuilder.readDWordLE(data, 5)));
    this.request.account.handleDirectoryReply(new IconResponse(fields));
    finish();
    return true;
  }
}
