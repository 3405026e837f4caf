package unnamed;

/**
 * An extended-status (xtraz) request to a buddy: the XML the account built for it, sent by a
 * ServiceQuery.
 */
public final class ServiceRequest {
  public final BuddyItem buddy;
  public final String xml;

  public ServiceRequest (BuddyItem buddy, String xml) {
    this.buddy = buddy;
    this.xml = xml;
  }
}
