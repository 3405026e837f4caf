package unnamed;

import java.util.Vector;

import multime.MultiME;

final class TaskRunner {
  
  final Vector finished = new Vector();
  final Vector pending = new Vector();
  
  PacketHandler handler;
  TaskQueue session;

  static {
    MultiME.classLoaded("ce");
  }

  public TaskRunner () {}
  
  /**
   * Take one command from the queue.
   */
	private Task pollTask () {
    Task command = null;
    synchronized (this.pending) {
      if (0 < this.pending.size()) {
        command = (Task)this.pending.elementAt(0);
        this.pending.removeElementAt(0);
      }
    }
    return command;
	}
	
  /**
   * Run next command from pending queue if any.
   */
  public final boolean runNext () {
    Task command = null;
    if (null == (command = this.pollTask()))
      return false;
    try {
      if (false) {
        throw (ConnectionException) null;
      }
      command.execute();
    } catch (ConnectionException exception) {
      this.session.getAccount().handleError(exception);
    } catch (Exception exc) {
    }
    if (!command.isFinished()
    &&  !command.isCancelled())
      this.finished.addElement(command);
    return true;
  }

  public static void staticClinitSuperClone () {
    MultiME.classLoaded("ce");
  }

  public static void staticSuperCleaningRoutine () {}
}
