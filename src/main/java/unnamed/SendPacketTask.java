package unnamed;

/**
 * Sends one packet in its turn among the session's tasks.
 */
public final class SendPacketTask extends Task {
  private final ProtocolPacket packet;

  public SendPacketTask (ProtocolPacket packet) {
    this.packet = packet;
  }

  public final void execute () throws ConnectionException {
    this.queue.send(this.packet);
    finish();
  }
}
