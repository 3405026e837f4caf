package unnamed;

/**
 * A client capability: a 16-byte GUID that clients announce (SNAC 2/4, TLV 5) and find in each
 * other's user info (TLV 0x0D).
 */
public final class Capability {
  /** ICQ interoperability. */
  public static final Capability BASE = new Capability("0946134D4C7F11D18222444553540000");
  /** Messages relayed by the server (ICBM channel 2). */
  public static final Capability MESSAGING = new Capability("094613494C7F11D18222444553540000");
  /** UTF-8 messages. */
  public static final Capability UNICODE = new Capability("0946134E4C7F11D18222444553540000");
  /** Extended status scripts (xtraz). */
  public static final Capability XTRAZ = new Capability("1A093C6CD7FD4EC59D51A6474E34F5A0");
  /** Rich text messages. */
  public static final Capability RICH_TEXT = new Capability("97B12751243C4334AD22D6ABF73F1492");
  /** Typing notifications. */
  public static final Capability TYPING = new Capability("563FC8090B6F41BD9F79422609DFA2F3");
  /** This client; its last byte carries ClientFlags.forStatus. */
  public static final Capability CLIENT_ID = new Capability("756E6E616D65642D696D000000000000");

  /** FlagState: relayed messages, used only with a direct-connection version above 8. */
  public static final Capability relayedMessages = MESSAGING;
  /** FlagState: typing notifications. */
  public static final Capability typingNotices = TYPING;
  /** A client on a mobile device, shown with a marked client icon. */
  public static final Capability mobileCapability = new Capability("756E6E616D65642D6D6F62696C650000");
  /** A short capability 0xXXYY stands for this GUID with XXYY in its bytes 2 and 3. */
  public static final Capability shortCapabilityTemplate = new Capability("094600004C7F11D18222444553540000");

  private final byte [] bytes;

  public Capability (byte [] bytes) {
    this.bytes = bytes;
  }

  private Capability (String hex) {
    this.bytes = new byte [16];
    for (int i = 0; i < 16; i++)
      this.bytes[i] = (byte)Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
  }

  public final byte [] getBytes () {
    return this.bytes;
  }

  /** True when the list of capabilities (16 bytes each) holds this one. */
  public final boolean matches (byte [] caps) {
    if (null != caps)
      for (int offset = 0; offset + 16 <= caps.length; offset += 16)
        if (matches(caps, offset, 16)) return true;
    return false;
  }

  /** True when the bytes at the offset are this capability's first length bytes. */
  public final boolean matches (byte [] data, int offset, int length) {
    if (offset < 0 || offset + length > data.length || length > 16) return false;
    for (int i = 0; i < length; i++)
      if (data[offset + i] != this.bytes[i]) return false;
    return true;
  }
}
