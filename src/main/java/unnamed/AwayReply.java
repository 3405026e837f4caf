package unnamed;

/**
 * The answer to a buddy's extended-status (xtraz) request: the reply XML and the cookie of the
 * request it answers. The packet that carries it back comes with the status issue (away texts
 * and xStatus requests); until then send() sends nothing.
 */
final class AwayReply {
  /** The xtraz script plugin. */
  static final Capability capability = new Capability(new byte [] {0x3B, 0x60, (byte)0xB3, (byte)0xEF,
      (byte)0xD8, 0x2A, 0x6C, 0x45, (byte)0xA4, (byte)0xE0, (byte)0x9C, 0x5A, 0x5E, 0x67, (byte)0xE8, 0x65});
  final BuddyItem buddy;
  final String xml;
  long cookieHigh;
  long cookieLow;

  AwayReply (BuddyItem buddy, String xml) {
    this.buddy = buddy;
    this.xml = xml;
  }

  final void setCookie (long high, long low) {
    this.cookieHigh = high;
    this.cookieLow = low;
  }

  final void send (IcqAccount account) {
  }
}
