package unnamed;

/**
 * A user's details as the directory answers them (fields: 0 UIN, 1 nick, 2 first name, 3 last
 * name, 4 e-mail; none when no user was found), handed to the account (handleDirectoryReply),
 * which gives it the details holder to complete. Also reads and writes the ICQ meta packets the
 * directory is asked and answers with (type 0x07D0, answered as 0x07DA).
 */
public final class IconResponse {
  static final int SUCCESS = 0x0A;

  private final String [] fields;
  private BuddyIcon details;

  public IconResponse (String [] fields) {
    this.fields = fields;
  }

  public final String getField (int index) {
    return index < this.fields.length ? this.fields[index] : null;
  }

  public final void setDetails (BuddyIcon details) {
    this.details = details;
  }

  /** Fills the details holder and shows it with its picture; without one, tells that none was found. */
  public final void complete () {
    if (null == this.details) {
      new MessageBox("search", Text.get("not_found")).show();
      return;
    }
    this.details.fields = this.fields;
    this.details.name = getField(1);
    this.details.screen = new InfoScreen(this.details.name);
    this.details.showDetails();
    this.details.screen.show();
    this.details.account.fetchBuddyIcon(this.details);
  }

  /** A directory request of that subtype with its data. */
  static Packet request (IcqAccount account, int subtype, PacketBuilder data) {
    PacketBuilder head = new PacketBuilder();
    head.writeWordLE(subtype);
    return new ReplyPacket(account.uin, 0x07D0, head.toByteArray(), data.toByteArray());
  }

  /** The data of a directory answer of that subtype (subtype word, result byte, ...), else null. */
  static byte [] reply (ProtocolPacket packet, int subtype) {
    if (!(packet instanceof RelayPacket) || 0x07DA != ((RelayPacket)packet).getType()) return null;
    byte [] data = ((RelayPacket)packet).getData();
    return data.length >= 3 && subtype == PacketBuilder.readWordLE(data, 0) ? data : null;
  }

  /** The UIN and the four strings (little-endian length with the closing 0) that follow at the offset. */
  static String [] read (byte [] data, int offset, String uin) {
    String [] fields = new String [5];
    fields[0] = uin;
    for (int i = 1; i < fields.length && offset + 2 <= data.length; i++) {
      int length = PacketBuilder.readWordLE(data, offset);
      fields[i] = StringUtil.decodeText(data, offset + 2, length);
      offset += 2 + length;
    }
    return fields;
  }
}
