package unnamed;

/**
 * Fetches a buddy picture over HTTP in its own thread. Reading and showing the picture comes with
 * the roster issue (buddy icons); until then the thread ends at once.
 */
public final class HttpRequest extends Thread {
  public final BuddyIcon icon;
  public final String url;

  public HttpRequest (BuddyIcon icon, String url) {
    this.icon = icon;
    this.url = url;
  }

  public final void run () {
  }
}
