package unnamed;

/**
 * Stores the account's own details in the directory (meta request 0x07D0/0x0C3A: TLVs nick 0x0154,
 * first name 0x0140, last name 0x014A, e-mail 0x015E, little-endian, each a string with its
 * length and closing 0) and waits for the directory's acknowledgement (0x07DA/0x0C3F).
 */
public final class IconUpdateTask extends Task {
  private static final int [] TLVS = {0x0154, 0x0140, 0x014A, 0x015E};

  public final BuddyIcon details;

  public IconUpdateTask (BuddyIcon details) {
    this.details = details;
  }

  public final void execute () throws ConnectionException {
    PacketBuilder builder = new PacketBuilder();
    for (int i = 0; i < TLVS.length; i++) {
      byte [] value = StringUtil.toUtf8(StringUtil.emptyIfNull(this.details.fields[i + 1]));
      builder.writeWordLE(TLVS[i]);
      builder.writeWordLE(3 + value.length);
      builder.writeWordLE(1 + value.length);
      builder.write(value);
      builder.writeByte(0);
    }
    this.queue.send(IconResponse.request(this.details.account, 0x0C3A, builder));
  }

  public final boolean handle (ProtocolPacket packet) {
    if (null == IconResponse.reply(packet, 0x0C3F)) return false;
    this.details.account.details = this.details;
    finish();
    return true;
  }
}
