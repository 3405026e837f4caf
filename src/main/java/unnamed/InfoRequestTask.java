package unnamed;

/**
 * Asks the directory for a buddy's details (meta request 0x07D0/0x04BA with the UIN) and, on the
 * answer (0x07DA/0x0104), shows them on the details holder's screen and fetches the buddy's
 * picture. A user the directory does not know keeps the name on the list.
 */
public final class InfoRequestTask extends Task {
  public final BuddyIcon details;
  public final BuddyItem buddy;

  public InfoRequestTask (BuddyIcon details, BuddyItem buddy) {
    this.details = details;
    this.buddy = buddy;
  }

  public final void execute () throws ConnectionException {
    PacketBuilder builder = new PacketBuilder();
    builder.writeDWordLE(PacketBuilder.parseInt(this.buddy.getAddress(), 0));
    this.queue.send(IconResponse.request(this.details.account, 0x04BA, builder));
  }

  public final boolean handle (ProtocolPacket packet) {
    byte [] data = IconResponse.reply(packet, 0x0104);
    if (null == data) return false;
    this.details.uin = this.buddy.getAddress();
    this.details.name = this.buddy.getName();
    if (IconResponse.SUCCESS == data[2]) {
      this.details.fields = IconResponse.read(data, 3, this.details.uin);
      if (!StringUtil.isEmpty(this.details.fields[1])) this.details.name = this.details.fields[1];
    }
    this.details.showDetails();
    this.details.account.fetchBuddyIcon(this.details);
    finish();
    return true;
  }
}
