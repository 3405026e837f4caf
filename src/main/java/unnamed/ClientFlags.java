package unnamed;

/**
 * The status word a presence index (see StatusCodes) is sent as, and the byte this client adds to
 * its CLIENT_ID capability for the statuses that older clients read from the word as plain away.
 */
public final class ClientFlags {
  /** Status words by presence index 0..14. */
  static final int [] WORDS = {
    0x0000, 0x0020, 0x0001, 0x0000, 0x5000, 0x6000, 0x3000, 0x4000, 0x2001,
    0x0005, 0x0011, 0x0013, 0x0100, 0x0100, 0x0000
  };

  private ClientFlags () {}

  public static int forStatus (int presence) {
    return presence >= 0 && presence < WORDS.length ? WORDS[presence] : 0;
  }

  /** The presence itself for at home, at work, evil, depression and lunch; 0 for the rest. */
  public static byte forStatus (byte presence) {
    return presence >= 4 && presence <= 8 ? presence : 0;
  }
}
