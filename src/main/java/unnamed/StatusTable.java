package unnamed;

/**
 * The extended statuses (xStatus): for each index its ICQ mood id (sent as "0icqmood<id>"), its
 * capability GUID (announced beside the client's own), and its icon and name.
 */
public final class StatusTable {
  private static final int COUNT = 32;

  public final short [] moodIds = new short [COUNT];
  public final byte [][] moodCapabilities = new byte [COUNT][];
  /** Icons from "/icq-xstatus.png", names under the keys "xstatus_<index>". */
  public final NameTable moodIcons;

  public StatusTable () {
    String [] names = new String [COUNT];
    for (int i = 0; i < COUNT; i++) {
      this.moodIds[i] = (short)i;
      byte [] guid = new byte [16];
      System.arraycopy(StringUtil.toBytes("unnamed-xstatus"), 0, guid, 0, 15);
      guid[15] = (byte)i;
      this.moodCapabilities[i] = guid;
      names[i] = Text.get("xstatus_" + i);
    }
    this.moodIcons = new NameTable(ImageStrip.load("/icq-xstatus.png"), names);
  }
}
