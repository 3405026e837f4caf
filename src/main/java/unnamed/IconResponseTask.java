package unnamed;

/**
 * Sends the follow-up of a search or info answer. Its exchange comes with the roster issue (info and search); until then the task
 * ends without sending.
 */
public final class IconResponseTask extends Task {
  public final IconResponse response;

  public IconResponseTask (IconResponse response) {
    this.response = response;
  }

  public final void execute () throws ConnectionException {
    finish();
  }
}
