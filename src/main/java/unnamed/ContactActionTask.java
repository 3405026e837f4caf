package unnamed;

/**
 * Puts a buddy on, or takes it off, one of the server's lists: visible (type 2), invisible (3) or
 * ignore (14). The list entry's item id is kept as the buddy's level on that list.
 */
public final class ContactActionTask extends Task {
  private final int type;
  private final BuddyItem buddy;

  public ContactActionTask (int type, BuddyItem buddy) {
    this.type = type;
    this.buddy = buddy;
  }

  public final void execute () throws ConnectionException {
    IcqAccount account = this.queue.getAccount();
    int level = 2 == this.type ? account.getVisibleLevel(this.buddy)
              : 3 == this.type ? account.getInvisibleLevel(this.buddy)
              : account.getIgnoredLevel(this.buddy);
    int subtype = 0 == level ? 0x08 : 0x0A;
    int itemId = 0 == level ? account.nextFreeId() : level;
    PacketBuilder builder = new PacketBuilder();
    RosterTask.writeItem(builder, this.buddy.getAddress(), 0, itemId, this.type, null, false);
    this.queue.send(new Packet(0x13, subtype, builder.toByteArray()));
    level = 0 == level ? itemId : 0;
    if (2 == this.type) account.setVisibleLevel(this.buddy, level);
    else if (3 == this.type) account.setInvisibleLevel(this.buddy, level);
    else account.setIgnoredLevel(this.buddy, level);
  }

  public final boolean handle (ProtocolPacket packet) {
    if (!(packet instanceof Packet)
    ||  0x13 != ((Packet)packet).getFamily() || 0x0E != ((Packet)packet).getSubtype())
      return false;
    finish();
    return true;
  }
}
