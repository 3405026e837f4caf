package unnamed;

/**
 * One piece of a session's work. The TaskRunner executes it once; a task that has not finished
 * then waits, and the session offers it each packet that arrives until it finishes.
 */
public abstract class Task {
  /** The session the task was added to. */
  protected TaskQueue queue;
  private boolean finished = false;
  private boolean cancelled = false;

  /** Called before the session starts, for a task added ahead of the start. */
  public void begin () {}

  public abstract void execute () throws ConnectionException;

  /** A packet received while the task waits: true when it was the task's reply. */
  public boolean handle (ProtocolPacket packet) throws ConnectionException {
    return false;
  }

  protected final void finish () {
    this.finished = true;
  }

  public final void cancel () {
    this.cancelled = true;
  }

  public final boolean isFinished () {
    return this.finished;
  }

  public final boolean isCancelled () {
    return this.cancelled;
  }
}
