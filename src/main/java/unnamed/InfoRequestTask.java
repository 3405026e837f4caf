package unnamed;

/**
 * Sends a request for a buddy's details. Its exchange comes with the roster issue (info and search); until then the task
 * ends without sending.
 */
public final class InfoRequestTask extends Task {
  public final BuddyIcon icon;
  public final BuddyItem buddy;

  public InfoRequestTask (BuddyIcon icon, BuddyItem buddy) {
    this.icon = icon;
    this.buddy = buddy;
  }

  public final void execute () throws ConnectionException {
    finish();
  }
}
