package unnamed;

/**
 * Sends an update of the account's own details. Its exchange comes with the roster issue (info and search); until then the task
 * ends without sending.
 */
public final class IconUpdateTask extends Task {
  public final BuddyIcon icon;

  public IconUpdateTask (BuddyIcon icon) {
    this.icon = icon;
  }

  public final void execute () throws ConnectionException {
    finish();
  }
}
