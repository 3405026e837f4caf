package unnamed;

/**
 * Completes a directory answer that named no user, in its turn among the session's tasks: the
 * user is told nothing was found.
 */
public final class IconResponseTask extends Task {
  public final IconResponse response;

  public IconResponseTask (IconResponse response) {
    this.response = response;
  }

  public final void execute () throws ConnectionException {
    this.response.complete();
    finish();
  }
}
