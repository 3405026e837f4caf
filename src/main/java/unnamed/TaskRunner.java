/*
 * Runs queued tasks one at a time. runNext takes the oldest task from pending under a lock on that
 * vector, executes it, and moves it to waiting unless it is finished or cancelled.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

final class TaskRunner {
  
  final Vector waiting = new Vector();
  final Vector pending = new Vector();
  
  PacketHandler handler;
  TaskQueue session;

  static {
    MultiME.classLoaded("ce");
  }

  public TaskRunner () {}
  
  /**
   * Take one task from the queue.
   */
	private Task pollTask () {
    Task task = null;
    synchronized (this.pending) {
      if (0 < this.pending.size()) {
        task = (Task)this.pending.elementAt(0);
        this.pending.removeElementAt(0);
      }
    }
    return task;
	}
	
  /**
   * Run next task from pending queue if any.
   */
  public final boolean runNext () {
    Task task = null;
    if (null == (task = this.pollTask()))
      return false;
    try {
      task.execute();
    } catch (ConnectionException exception) {
      // ConnectionException goes to the account, so session must be set first; other exceptions
      // are dropped.
      this.session.getAccount().handleError(exception);
    } catch (Exception exc) {
    }
    if (!task.isFinished()
    &&  !task.isCancelled())
      this.waiting.addElement(task);
    return true;
  }

  public static void staticClinitSuperClone () {
    MultiME.classLoaded("ce");
  }

  public static void staticSuperCleaningRoutine () {}
}
