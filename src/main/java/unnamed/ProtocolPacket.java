package unnamed;

/**
 * What goes over the session's connection: the payload of one FLAP frame on its channel.
 */
public abstract class ProtocolPacket {
  /** FLAP channels: 1 sign-on, 2 SNAC data, 4 sign-off. */
  public static final int LOGIN = 1;
  public static final int DATA = 2;
  public static final int LOGOUT = 4;

  public abstract int getChannel ();

  /** The frame's payload. */
  public abstract byte [] toBytes ();
}
