package unnamed;

import java.util.Vector;

/**
 * Signs the account on: the login server checks the UIN and password and hands out the session
 * server's address and a cookie; the session server is then set up (families, rates), the contact
 * list is checked against the stored one (SNAC 0x13/0x05) and, when the server's differs, merged
 * with it, and the account is told it is online.
 */
public final class LoginTask extends Task {
  private static final byte [] ROAST = {
    (byte)0xF3, 0x26, (byte)0x81, (byte)0xC4, 0x39, (byte)0x86, (byte)0xDB, (byte)0x92,
    0x71, (byte)0xA3, (byte)0xB9, (byte)0xE6, 0x53, 0x7A, (byte)0x95, 0x7C
  };
  /** The families this client uses, each with its version. */
  private static final int [] FAMILIES = {0x01, 4, 0x02, 1, 0x03, 1, 0x04, 1, 0x13, 4, 0x15, 1};

  private final IcqAccount account;
  private String server;
  private byte [] cookie = null;

  public LoginTask (IcqAccount account) {
    this.account = account;
  }

  public final void begin () {
    this.server = App.getInstance().getAppProperty("icq-server");
  }

  public final void execute () throws ConnectionException {
    this.queue.open(this.server);
  }

  public final boolean handle (ProtocolPacket packet) throws ConnectionException {
    if (packet instanceof FlapPacket) {
      FlapPacket frame = (FlapPacket)packet;
      PacketBuilder builder = new PacketBuilder();
      if (ProtocolPacket.LOGIN == frame.getChannel()) {
        //~  The server's hello: the credentials, or the cookie on the session server
        builder.writeDWord(1);
        if (null == this.cookie) {
          builder.writeTlv(0x0001, StringUtil.toBytes(this.account.uin));
          builder.writeTlv(0x0002, roast(StringUtil.toBytes(this.account.password)));
          builder.writeTlv(0x0003, StringUtil.toBytes("unnamed"));
        } else {
          builder.writeTlv(0x0006, this.cookie);
        }
        this.queue.send(new FlapPacket(ProtocolPacket.LOGIN, builder.toByteArray()));
        return true;
      }
      byte [] address = frame.getTlv(0, 0x0005);
      this.cookie = frame.getTlv(0, 0x0006);
      if (null == address || null == this.cookie)
        throw new ConnectionException(0x0064, 0);
      this.queue.open(StringUtil.decodeAscii(address, 0, address.length));
      return true;
    }
    if (!(packet instanceof Packet)) return false;
    Packet snac = (Packet)packet;
    int kind = snac.getFamily() << 16 | snac.getSubtype();
    PacketBuilder builder = new PacketBuilder();
    switch (kind) {
      case 0x00010003:
        //~  The server's families: ask for their versions
        for (int i = 0; i < FAMILIES.length; i++)
          builder.writeShort(FAMILIES[i]);
        send(0x01, 0x17, builder);
        return true;
      case 0x00010018:
        send(0x01, 0x06, builder);
        return true;
      case 0x00010007:
        //~  Rate classes: acknowledged, then the contact list is checked
        int classes = PacketBuilder.readWord(snac.getData(), 0);
        for (int i = 1; i <= classes; i++)
          builder.writeShort(i);
        send(0x01, 0x08, builder);
        builder = new PacketBuilder();
        builder.writeDWord(this.account.getListTime());
        builder.writeShort(this.account.getListSize());
        send(0x13, 0x05, builder);
        return true;
      case 0x00130006:
        applyList(snac.getData());
        // fall through
      case 0x0013000F:
        send(0x13, 0x07, builder);
        ready();
        return true;
    }
    return false;
  }

  private void send (int family, int subtype, PacketBuilder builder) {
    this.queue.send(new Packet(family, subtype, builder.toByteArray()));
  }

  private static byte [] roast (byte [] password) {
    byte [] roasted = new byte [password.length];
    for (int i = 0; i < password.length; i++)
      roasted[i] = (byte)(password[i] ^ ROAST[i % ROAST.length]);
    return roasted;
  }

  /**
   * The account goes online; the server hears the client is ready after the account's own packets,
   * then the client asks for its offline messages.
   */
  private void ready () {
    this.account.loggedIn();
    PacketBuilder builder = new PacketBuilder();
    for (int i = 0; i < FAMILIES.length; i += 2) {
      builder.writeShort(FAMILIES[i]);
      builder.writeShort(FAMILIES[i + 1]);
      builder.writeDWord(0x01100001L);
    }
    this.queue.add(new SendPacketTask(new Packet(0x01, 0x02, builder.toByteArray())));
    //~  The messages kept while the account was offline
    this.queue.add(new SendPacketTask(new ReplyPacket(this.account.uin, 0x003C, new byte [0], new byte [0])));
    finish();
  }

  /**
   * The server's contact list (SNAC 0x13/0x06) replaces the groups and buddies: stored buddies are
   * kept where the server has them (EntryResolver), buddies only the server has are added, and the
   * visible, invisible and ignore lists and the privacy item are read.
   */
  private void applyList (byte [] data) {
    EntryResolver resolver = new EntryResolver(this.account);
    Vector groups = new Vector();
    Vector buddies = new Vector();
    Vector visible = new Vector();
    Vector invisible = new Vector();
    Vector ignored = new Vector();
    int count = PacketBuilder.readWord(data, 1);
    int index = 3;
    for (int i = 0; i < count; i++) {
      int length = PacketBuilder.readWord(data, index);
      String name = StringUtil.decodeUtf8(data, index + 2, length);
      index += 2 + length;
      int groupId = PacketBuilder.readWord(data, index);
      int itemId = PacketBuilder.readWord(data, index + 2);
      int type = PacketBuilder.readWord(data, index + 4);
      int end = index + 8 + PacketBuilder.readWord(data, index + 6);
      index += 8;
      String nick = null;
      boolean awaiting = false;
      while (index < end) {
        int tlvType = PacketBuilder.readWord(data, index);
        byte [] value = PacketBuilder.readTlvValue(data, index);
        if (0x0131 == tlvType) nick = StringUtil.decodeUtf8(value, 0, value.length);
        else if (0x0066 == tlvType) awaiting = true;
        index += 4 + value.length;
      }
      switch (type) {
        case 0x0000:
          BuddyItem buddy = (BuddyItem)resolver.findEntry(name);
          buddy.configure(itemId, groupId, null == nick ? name : nick, awaiting);
          buddy.setGroupId(groupId);
          buddies.addElement(buddy);
          break;
        case 0x0001:
          if (0 == groupId) break;
          Contact group = resolver.findByName(name);
          if (null == group) group = new Contact(name);
          group.setId(groupId);
          groups.addElement(group);
          break;
        case 0x0002:
          visible.addElement(new ListEntry(name, itemId));
          break;
        case 0x0003:
          invisible.addElement(new ListEntry(name, itemId));
          break;
        case 0x000E:
          ignored.addElement(new ListEntry(name, itemId));
          break;
        case 0x0004:
          this.account.privacyItemId = itemId;
          break;
      }
    }
    for (int i = 0; i < buddies.size(); i++)
      resolver.addPending((ListItem)buddies.elementAt(i));
    this.account.contacts = groups;
    //~  A buddy added here that the server does not hold yet (no item id) goes on its list
    for (int i = 0; i < resolver.unclaimed.length; i++) {
      BuddyItem added = (BuddyItem)resolver.unclaimed[i];
      if (null == added || 0xFFFF != added.getId() || FlagSettings.isEnabled(147)) continue;
      if (null == this.account.findContact(added) && !groups.isEmpty()) added.setGroupId(((Contact)groups.firstElement()).id);
      resolver.addPending(added);
      this.account.addItem(added);
    }
    this.account.items = resolver.collectPending();
    this.account.setLists(invisible, ignored, visible);
    for (int i = 0; i < buddies.size(); i++) {
      BuddyItem buddy = (BuddyItem)buddies.elementAt(i);
      this.account.setVisibleLevel(buddy, this.account.getVisibleLevel(buddy));
      this.account.setInvisibleLevel(buddy, this.account.getInvisibleLevel(buddy));
      this.account.setIgnoredLevel(buddy, this.account.getIgnoredLevel(buddy));
    }
    this.account.setListInfo((int)PacketBuilder.readDWord(data, index), count);
  }
}
