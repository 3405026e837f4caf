package unnamed;

/**
 * A request the account sends through its session (IcqAccount.sendQuery), as one packet.
 */
public abstract class Query {
  /** The packet to send; null when there is nothing to send. */
  public abstract ProtocolPacket toPacket ();
}
