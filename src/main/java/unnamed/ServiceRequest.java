package unnamed;

/**
 * An extended-status (xtraz) request to a buddy: the XML the account built for it. The message
 * that carries it comes with the status issue (away texts and xStatus requests).
 */
public final class ServiceRequest {
  public final BuddyItem buddy;
  public final String xml;

  public ServiceRequest (BuddyItem buddy, String xml) {
    this.buddy = buddy;
    this.xml = xml;
  }
}
