package unnamed;

/**
 * Completes a directory answer that named no user, in its turn among the session's tasks: the
 * user is told nothing was found.
 */
public final class DirectoryReplyTask extends Task {
  public final DirectoryReply response;

  public DirectoryReplyTask (DirectoryReply response) {
    this.response = response;
  }

  public final void execute () throws ConnectionException {
    this.response.complete();
    finish();
  }
}
