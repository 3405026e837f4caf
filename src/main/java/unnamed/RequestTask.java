package unnamed;

/**
 * Sends a white-pages request (search, add, remove). Its exchange comes with the roster issue (info and search); until then the task
 * ends without sending.
 */
public final class RequestTask extends Task {
  public final GroupRequest request;

  public RequestTask (GroupRequest request) {
    this.request = request;
  }

  public final void execute () throws ConnectionException {
    finish();
  }
}
