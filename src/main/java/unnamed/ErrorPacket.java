package unnamed;

/**
 * A sign-off frame carrying an error: the login server's refusal (TLV 8) or the server's reason
 * for dropping the session (TLV 9).
 */
public final class ErrorPacket extends ProtocolPacket {
  private final int code;

  public ErrorPacket (int code) {
    this.code = code;
  }

  public final int getCode () {
    return this.code;
  }

  public final int getChannel () {
    return LOGOUT;
  }

  public final byte [] toBytes () {
    PacketBuilder builder = new PacketBuilder();
    builder.writeTlvShort(0x0009, this.code);
    return builder.toByteArray();
  }
}
