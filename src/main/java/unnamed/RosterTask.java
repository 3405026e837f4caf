package unnamed;

/**
 * An edit of the server's contact list: a group added, deleted or renamed (op 1, 2, 3), a buddy
 * added, deleted or renamed (op 1, 2, 3), or a buddy moved to another group. The edits go in one
 * transaction (SNAC 0x13/0x11 .. 0x13/0x12); the task ends when the server has acknowledged each
 * edit (SNAC 0x13/0x0E). A buddy add the server refuses for want of authorisation (result 0x0E)
 * is made again as awaiting authorisation.
 */
public final class RosterTask extends Task {
  /** Edit subtypes by op: 1 add, 2 delete, 3 rename. */
  private static final int [] EDITS = {0, 0x08, 0x0A, 0x09};
  private static final int MOVE = 4;
  private static final int NEEDS_AUTHORISATION = 0x0E;

  private final Contact group;
  private final ListItem item;
  private final Contact from;
  private final Contact to;
  private final int op;
  private int unanswered = 0;

  public RosterTask (Contact group, int op) {
    this(group, null, null, null, op);
  }

  public RosterTask (IcqAccount account, ListItem item, int op) {
    this(null, item, null, null, op);
  }

  public RosterTask (BuddyItem item, Contact from, Contact to) {
    this(null, item, from, to, MOVE);
  }

  private RosterTask (Contact group, ListItem item, Contact from, Contact to, int op) {
    this.group = group;
    this.item = item;
    this.from = from;
    this.to = to;
    this.op = op;
  }

  public final void execute () throws ConnectionException {
    this.queue.send(new Packet(0x13, 0x11, new byte [0]));
    if (null != this.group) {
      edit(EDITS[this.op], this.group.name, this.group.id, 0, 0x0001, null, false);
    } else {
      BuddyItem buddy = (BuddyItem)this.item;
      if (MOVE == this.op) {
        edit(0x0A, buddy, this.from.id);
        buddy.setGroupId(this.to.id);
        edit(0x08, buddy, this.to.id);
      } else {
        if (1 == this.op && 0xFFFF == buddy.getId())
          buddy.setId(this.queue.getAccount().nextFreeId());
        edit(EDITS[this.op], buddy, buddy.getGroupId());
      }
    }
    this.queue.send(new Packet(0x13, 0x12, new byte [0]));
  }

  private void edit (int subtype, BuddyItem buddy, int groupId) {
    edit(subtype, buddy.getAddress(), groupId, buddy.getId(), 0x0000, buddy.getName(), !buddy.isAuthorized());
  }

  private void edit (int subtype, String name, int groupId, int itemId, int type, String nick, boolean awaiting) {
    PacketBuilder builder = new PacketBuilder();
    writeItem(builder, name, groupId, itemId, type, nick, awaiting);
    this.queue.send(new Packet(0x13, subtype, builder.toByteArray()));
    this.unanswered++;
  }

  /**
   * One list item: name, group id, item id, type, then its TLVs (the nick, TLV 0x131, when given;
   * the empty TLV 0x66 while awaiting authorisation).
   */
  static void writeItem (PacketBuilder builder, String name, int groupId, int itemId, int type, String nick, boolean awaiting) {
    byte [] bytes = StringUtil.toUtf8(name);
    builder.writeShort(bytes.length);
    builder.write(bytes);
    builder.writeShort(groupId);
    builder.writeShort(itemId);
    builder.writeShort(type);
    byte [] value = null == nick ? null : StringUtil.toUtf8(nick);
    builder.writeShort((null == value ? 0 : 4 + value.length) + (awaiting ? 4 : 0));
    if (null != value) builder.writeTlv(0x0131, value);
    if (awaiting) builder.writeTlv(0x0066, new byte [0]);
  }

  public final boolean handle (ProtocolPacket packet) {
    if (!(packet instanceof Packet)
    ||  0x13 != ((Packet)packet).getFamily() || 0x0E != ((Packet)packet).getSubtype())
      return false;
    byte [] data = ((Packet)packet).getData();
    if (1 == this.op && null != this.item && data.length >= 2 && NEEDS_AUTHORISATION == PacketBuilder.readWord(data, 0)) {
      BuddyItem buddy = (BuddyItem)this.item;
      buddy.setFlag(ListItem.UNAUTHORIZED, true);
      edit(0x08, buddy, buddy.getGroupId());
      this.queue.getAccount().save();
      App.getInstance().refresh();
    }
    if (0 == --this.unanswered) finish();
    return true;
  }
}
