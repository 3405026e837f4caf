package unnamed;

/**
 * Sends a query's packet in its turn among the session's tasks.
 */
public final class QueryTask extends Task {
  private final Query query;

  public QueryTask (Query query) {
    this.query = query;
  }

  public final void execute () throws ConnectionException {
    ProtocolPacket packet = this.query.toPacket();
    if (null != packet) this.queue.send(packet);
    finish();
  }
}
