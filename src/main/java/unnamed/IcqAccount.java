/*
 * An ICQ account that runs all network work as Task objects on a TaskQueue. connect creates that
 * queue, disconnect drops it, and enqueue silently discards tasks while no queue exists. It builds
 * the login, capability, status-message, privacy and typing packets sent through that queue. Three
 * vectors of ListEntry hold per-address levels for the invisible, visible and ignored lists, and
 * updateList mirrors these as flags on each item. nextFreeId also treats those stored levels as
 * taken ids. listTime and listSize persist through readState/writeState, and items persist through
 * readItem/writeItem.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class IcqAccount
extends Account {
 private static int[] statusIconIndexes;
 private static ImageStrip statusImages;
 /**
  * A null queue means disconnected. isConnected and enqueue both depend on it.
  */
 private TaskQueue taskQueue = null;
 public static StatusTable statusTable;
 /**
  * Zero means no privacy item id has been allocated yet, and buildPrivacyPacket allocates one on
  * first use.
  */
 public int privacyItemId = 0;
 /** The own details the directory last acknowledged (IconUpdateTask), which the own-details form starts on. */
 public BuddyIcon details = null;
 /**
  * Stays -1 until setListInfo or readState supplies a value.
  */
 private int listTime = -1;
 private int listSize = 0;
 private static byte[] statusOrder;
 private static byte[] headerTemplate;
 /**
  * Each entry keeps its level in its id field, which is why nextFreeId checks these lists.
  */
 private Vector invisibleList = new Vector();
 private Vector ignoredList = new Vector();
 private Vector visibleList = new Vector();

   static {
      MultiME.classLoaded("cb");
      statusIconIndexes = new int[]{1, 0, 4, 3, 10, 11, 8, 9, 12, 5, 6, 7, 2, 2, 1};
      statusImages = ImageStrip.load("/icq-status.png");
      statusTable = new StatusTable();
      statusOrder = new byte[]{3, 1, 2, 9, 10, 11, 6, 7, 8, 4, 5, 12, 13};
      headerTemplate = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
   }

   protected final void initIcons() {
      this.statusIcons = new ColumnMap(statusImages, statusIconIndexes);
      this.moodIcons = statusTable.moodIcons;
   }

   public final boolean isValid() {
      // Returns false when the superclass rejects the account or the UIN neither parses to a
      // nonzero number nor has '@' after its first character.
      if (!super.isValid() || (0 == PacketBuilder.parseInt(this.uin, 0) && this.uin.indexOf('@') <= 0)) {
         return false;
      }
      return true;
   }

   public final String getIdLabel() {
      return "UIN";
   }

   /**
    * An empty value is ignored and the previous UIN is kept.
    */
   public final void setUin(String uin) {
      if (!StringUtil.isEmpty(uin)) {
         this.uin = uin;
      }
   }

   /**
    * Tasks are not buffered while disconnected; they are dropped.
    */
   public final void enqueue(Task task) {
      if (this.taskQueue != null) {
         this.taskQueue.add(task);
      }
   }

   private void send(Packet packet) {
      this.enqueue(new SendPacketTask(packet));
   }

   protected final void sendQuery(Query query) {
      this.enqueue(new QueryTask(query));
   }

   protected final void addContact(Contact contact) {
      this.enqueue(new RosterTask(contact, 1));
   }

   protected final void addItem(ListItem item) {
      this.enqueue(new RosterTask(this, item, 1));
   }

   /**
    * A fresh queue is attached to this account, and the login task is its first task. begin() is
    * called on that task before the queue is started.
    */
   protected final void connect() {
      this.taskQueue = new TaskQueue();
      this.taskQueue.attach(this);
      LoginTask loginTask = new LoginTask(this);
      this.taskQueue.add(loginTask);
      loginTask.begin();
      this.taskQueue.start();
   }

   protected final void disconnect() {
      TaskQueue queue = this.taskQueue;
      // The field is cleared before stop(), so any enqueue made while the queue stops sees null
      // and drops its task.
      this.taskQueue = null;
      if (queue != null) {
         queue.stop();
      }
   }

   public final boolean isConnected() {
      // A queue that exists but is not running counts as disconnected.
      if (this.taskQueue != null && this.taskQueue.isRunning()) {
         return true;
      }
      return false;
   }

   protected final void removeItem(ListItem item) {
      this.enqueue(new RosterTask(this, item, 2));
   }

   protected final void handleCommand(ListItem item, int command) {
      switch (command) {
      // Command 8 is the menu entry BuddyItem.buildMenu adds whenever the account is connected.
      case 8:
         byte[] addressBytes = StringUtil.toBytes(item.getAddress());
         // length-prefixed address
         byte[] data = new byte[1 + addressBytes.length];
         PacketBuilder.put(data, 0, addressBytes.length);
         System.arraycopy(addressBytes, 0, data, 1, addressBytes.length);
         this.send(new Packet(19, 22, 3L, data));
         App.getInstance().refresh();
         return;
      // The visible, invisible and ignore list commands map to list types 2, 3 and 14.
      case ListItem.VISIBLE_LIST:
      case ListItem.INVISIBLE_LIST:
      case ListItem.IGNORE_LIST:
         // The inner default can't be reached, because the outer cases admit only the three list
         // commands.
         int type = 14;
         switch (command) {
         case ListItem.VISIBLE_LIST:
            type = 2;
            break;
         case ListItem.INVISIBLE_LIST:
            type = 3;
            break;
         case ListItem.IGNORE_LIST:
            type = 14;
            break;
         default:
            break;
         }
         this.enqueue(new ContactActionTask(type, (BuddyItem)item));
         App.getInstance().refresh();
         break;
      default:
         break;
      }
   }

   public final void requestAwayStatus(ListItem item) {
      // The inner query and notify XML are escaped and nested inside the outer N element. The away
      // message is set to empty and the view redrawn before the query is queued.
      StringBuffer buffer = new StringBuffer();
      buffer.append("<N><QUERY>");
      buffer.append(PacketBuilder.escapeXml("<Q><PluginID>srvMng</PluginID></Q>"));
      buffer.append("</QUERY><NOTIFY>");
      buffer.append(PacketBuilder.escapeXml("<srv><id>cAwaySrv</id><req><id>AwayStat</id><trans>1</trans><senderId>" + this.uin + "</senderId></req></srv>"));
      buffer.append("</NOTIFY></N>");
      ServiceQuery query = new ServiceQuery(this, new ServiceRequest((BuddyItem)item, buffer.toString()));
      ((BuddyItem)item).setAwayMessage("");
      this.refreshIfCurrent(item);
      this.enqueue(new QueryTask(query));
   }

   /**
    * Privacy mode 1 notifies only allowed items, 2 all but blocked, 3 all but pending, and 4 none;
    * any other mode notifies everyone.
    */
   public final boolean shouldNotify(ListItem item) {
      // For example, with privacy 2 a blocked item returns false, while with privacy 7 every item
      // returns true.
      switch (this.privacy) {
      case 1:
         return item.isAllowed();
      case 2:
         if (!item.isBlocked()) {
            return true;
         }

         return false;
      case 3:
         if (!item.isPending()) {
            return true;
         }

         return false;
      case 4:
         return false;
      default:
         return true;
      }
   }

   protected final void onLogin() {
      // The forced code is read first, and capabilities and the status message go out before the
      // status-flags packet. Any forced privacy is applied last.
      byte forcedCode = this.forcedPrivacyCode();
      this.sendCapabilities();
      this.sendStatusMessage();
      // These are the same flags that buildInfoPacket writes at offset 4.
      long flags = 0x10000000 | ClientFlags.forStatus((int) this.owner.presence);
      PacketBuilder builder = new PacketBuilder();
      builder.writeTlvInt(6, flags);
      this.send(new Packet(1, 30, builder.toByteArray()));
      // A forced code of 2 switches to privacy mode 4; a forced code of 3 switches to mode 1.
      if (-1 != forcedCode) {
         this.setPrivacy(2 == forcedCode ? (byte) 4 : (byte) 1);
      }
   }

   protected final void onStatusChanged() {
      this.sendCapabilities();
      this.sendStatusMessage();
   }

   protected final void sendPrivacy() {
      this.send(this.buildPrivacyPacket(this.getPrivacyCode()));
   }

   /**
    * Presence 13 forces code 2 and presence 12 forces code 3. The return value -1 means nothing is
    * forced.
    */
   private byte forcedPrivacyCode() {
      switch (this.owner.presence) {
      case 13:
         return 2;
      case 12:
         return 3;
      default:
         return -1;
      }
   }

   /**
    * A forced code wins. Otherwise privacy mode 0..4 map to 1, 3, 4, 5, 2, and any other mode gives 4.
    */
   public final byte getPrivacyCode() {
      // For example, with privacy 1 and presence 5 the result is 3, and with presence 13 the
      // result is 2 whatever the privacy.
      byte forcedCode = this.forcedPrivacyCode();
      if (-1 != forcedCode) {
         return forcedCode;
      }

      switch (this.privacy) {
      case 0:
         return 1;
      case 1:
         return 3;
      case 2:
         return 4;
      case 3:
         return 5;
      case 4:
         return 2;
      default:
         return 4;
      }
   }

   public final int getListTime() {
      return this.listTime;
   }

   public final int getListSize() {
      return this.listSize;
   }

   public final void setListInfo(int listTime, int listSize) {
      this.listTime = listTime;
      this.listSize = listSize;
   }

   /**
    * New contacts get type 15 and an id that no contact, item or list entry already uses.
    */
   public final Contact newContact(String name) {
      Contact contact = new Contact(name);
      contact.type = 15;
      contact.setId(this.nextFreeId());
      return contact;
   }

   protected final ListItem createItem(String address, String name) {
      String displayName;
      // A null name falls back to the address.
      if (name == null) {
         displayName = address;
      } else {
         displayName = name;
      }

      try {
         BuddyItem item = new BuddyItem(address);
         item.configure(-1, -1, displayName, false);
         return item;
      } catch (Exception e) {
         return null;
      }
   }

   private static boolean containsId(Vector list, int id) {
      // Scans from the end and compares the level stored in each entry's id field.
      int i = list.size() - 1;
      while (true) {
         if (i < 0) {
            return false;
         }

         if (((ListEntry)list.elementAt(i)).id == id) {
            return true;
         }

         i--;
      }
   }

   // picks a random id that no contact, item or list entry uses yet
   public final int nextFreeId() {
      int id;
      int taken;
      do {
         // For a non-negative random value this yields 4096..32766. The loop redraws until the id
         // differs from privacyItemId, every contact, every item and every list entry, with no attempt
         // limit.
         id = 4096 + PacketBuilder.random() % 28671;
         if (id != this.privacyItemId) {
            // Contacts are checked first. Only when none matches are items, then the three lists,
            // checked.
            int i = this.contacts.size() - 1;
            while (true) {
               if (i < 0) {
                  taken = 0;
                  for (int j = this.items.size() - 1; j >= 0; j--) {
                     // Items compare through the unsigned getId. All drawn ids fit in 16 bits, so
                     // they compare directly.
                     if (((BuddyItem)this.items.elementAt(j)).getId() == id) {
                        taken = 1;
                        break;
                     }
                  }

                  if (taken == 0 && (containsId(this.ignoredList, id) || containsId(this.visibleList, id) || containsId(this.invisibleList, id))) {
                     taken = 1;
                  }

                  break;
               }

               if (((Contact)this.contacts.elementAt(i)).id == id) {
                  taken = 1;
                  break;
               }

               i--;
            }
         } else {
            taken = 1;
         }
      } while (taken != 0);

      return id;
   }

   /**
    * Layout is a 4-byte listTime, then a 2-byte listSize: 6 bytes, in the same order writeState
    * uses. listSize reads back as 0..65535.
    */
   protected final void readState(byte[] data) throws IOException {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      this.listTime = input.readInt();
      this.listSize = input.readUnsignedShort();
   }

   protected final byte[] writeState() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(this.listTime);
      // Only the low 16 bits of listSize are kept.
      output.writeShort(this.listSize);
      return bytes.toByteArray();
   }

   /**
    * Reads the same fields that writeItem writes after its leading zero byte, in the same order.
    */
   protected final ListItem readItem(DataInputStream input) throws IOException {
      int id = input.readInt();
      int groupId = input.readInt();
      byte mode = input.readByte();
      String address = input.readUTF();
      String name = input.readUTF();
      int visibleLevel = input.readInt();
      int ignoredLevel = input.readInt();
      int invisibleLevel = input.readInt();
      BuddyItem item = (BuddyItem)this.createItem(address, name);
      item.setId(id);
      item.setGroupId(groupId);
      item.setMode(mode);
      item.setName(name);
      // Each level goes through updateList, which adds or updates the entry and sets the matching
      // flag. A level of 0 leaves the item off that list.
      this.setVisibleLevel(item, visibleLevel);
      this.setIgnoredLevel(item, ignoredLevel);
      this.setInvisibleLevel(item, invisibleLevel);
      // reset runs last so the restored item starts with no icon and a reset FlagState.
      item.reset();
      return item;
   }

   protected final void writeItem(DataOutputStream output, ListItem listItem) throws IOException {
      BuddyItem item = (BuddyItem)listItem;
      output.writeByte(0);
      output.writeInt(item.getId());
      output.writeInt(item.getGroupId());
      output.writeByte(item.getMode());
      output.writeUTF(item.getAddress());
      output.writeUTF(item.getName());
      output.writeInt(this.getVisibleLevel(item));
      output.writeInt(this.getIgnoredLevel(item));
      output.writeInt(this.getInvisibleLevel(item));
   }

   public final void fetchBuddyIcon(BuddyIcon info) {
      // The icon URL is the "icq-icons" application property with the UIN appended.
      String url = App.getInstance().getAppProperty("icq-icons") + info.uin;
      new HttpRequest(info, url).start();
   }

   protected final void handleDirectoryReply(IconResponse reply) {
      String id;
      // When field 0 is present, the reply is completed at once with details carrying that UIN.
      // Otherwise an IconResponseTask handles it on the queue.
      if ((id = reply.getField(0)) != null) {
         BuddyIcon info = new BuddyIcon(this);
         info.uin = id;
         reply.setDetails(info);
         reply.complete();
         return;
      } else {
         this.enqueue(new IconResponseTask(reply));
         return;
      }
   }

   protected final void removeContact(Contact contact) {
      this.enqueue(new RosterTask(contact, 2));
   }

   protected final void renameContact(Contact contact, String value) {
      // The local name changes before the task is queued, so it is in place even when the task is
      // dropped offline.
      contact.name = value;
      this.enqueue(new RosterTask(contact, 3));
   }

   protected final void renameItem(ListItem item, String name) {
      item.setName(name);
      this.enqueue(new RosterTask(this, item, 3));
   }

   protected final void moveItem(ListItem item, Contact next) {
      // The current contact is looked up before queuing, so the task receives both the old and the
      // new contact.
      Contact prev = this.findContact(item);
      this.enqueue(new RosterTask((BuddyItem)item, prev, next));
   }

   public final void queueDetailsUpdate(BuddyIcon info) {
      this.enqueue(new IconUpdateTask(info));
   }

   public final byte[] getStatusOrder() {
      return statusOrder;
   }

   protected final void sendTyping(ListItem item, boolean typing) {
      PacketBuilder builder = new PacketBuilder();
      // The packet body is the fixed 10-byte header, then the address, then the typing state.
      builder.write(headerTemplate);
      builder.writeString(item.getAddress());
      // 2 when typing begins, 0 when it stops.
      builder.writeShort(typing ? 2 : 0);
      this.send(new Packet(4, 20, builder.toByteArray()));
   }

   // fixed-layout 49-byte info block
   public final Packet buildInfoPacket() {
      long flags = 0x10000000 | ClientFlags.forStatus((int) this.owner.presence);
      // The array starts zero-filled. Only offsets 0, 4, 8, 23, 35, 39 and 43 and the short at 21
      // are set, and every other byte stays 0.
      byte[] data = new byte[49];
      PacketBuilder.put(data, 0, 393220L);
      PacketBuilder.put(data, 4, flags);
      PacketBuilder.put(data, 8, 786469L);
      PacketBuilder.put(data, 23, -479422807L);
      PacketBuilder.putShort(data, 21, 9);
      PacketBuilder.put(data, 35, -2L);
      PacketBuilder.put(data, 39, 1048576L);
      PacketBuilder.put(data, 43, -2L);
      return new Packet(1, 30, data);
   }

   // capability TLV, 16 bytes per capability
   public final Packet buildCapabilities() {
      int offset;
      Vector caps = new Vector();
      caps.addElement(Capability.BASE);
      caps.addElement(Capability.MESSAGING);
      caps.addElement(Capability.UNICODE);
      caps.addElement(Capability.XTRAZ);
      // The four base capabilities are always present. Rich text is left out when setting 133 is
      // true.
      if (!FlagSettings.getBoolean(133)) {
         caps.addElement(Capability.RICH_TEXT);
      }

      StatusTable table = statusTable;
      byte mood = this.owner.mood;
      Capability moodCap;
      // A mood outside 0..moodIds.length-1 adds no mood capability.
      if (mood >= 0 && mood < table.moodIds.length) {
         moodCap = new Capability(table.moodCapabilities[mood]);
      } else {
         moodCap = null;
      }

      if (moodCap != null) {
         caps.addElement(moodCap);
      }

      if (FlagSettings.getInt(88) > 0) {
         caps.addElement(Capability.TYPING);
      }

      byte clientFlags = ClientFlags.forStatus(this.owner.presence);
      int capCount;
      // Nonzero client flags reserve slot 0 for CLIENT_ID and shift the others by one. For
      // example, 7 capabilities plus client flags give 8 slots, a 132-byte array, and length bytes
      // 0 and 128.
      if (clientFlags == 0) {
         offset = 0;
         capCount = caps.size() + 0;
      } else {
         offset = 1;
         capCount = caps.size() + 1;
      }

      byte[] data = new byte[(capCount << 4) + 4];
      // Bytes 0 and 1 hold the TLV type, and bytes 2 and 3 hold the big-endian payload length.
      data[0] = 0;
      data[1] = 5;
      data[2] = (byte)((capCount << 4) / 256);
      data[3] = (byte)((capCount << 4) % 256);
      if (clientFlags != 0) {
         System.arraycopy(Capability.CLIENT_ID.getBytes(), 0, data, 4, 16);
         // The flags are written at offset 19, which is the end of the CLIENT_ID slot.
         PacketBuilder.put(data, 19, clientFlags);
      }

      for (int i = offset; i < capCount; ++i) {
         // Slot i starts at i*16+4, after the 4-byte header.
         System.arraycopy(((Capability)caps.elementAt(i - offset)).getBytes(), 0, data, (i << 4) + 4, 16);
      }

      return new Packet(2, 4, data);
   }

   public final Packet buildPrivacyPacket(byte privacy) {
      // The first call allocates privacyItemId with subtype 8. Later calls reuse that id with subtype
      // 9. The stored privacyItemId keeps nextFreeId from handing it out again.
      int subtype = 9;
      int itemId = this.privacyItemId;
      if (itemId == 0) {
         itemId = this.nextFreeId();
         subtype = 8;
         this.privacyItemId = itemId;
      }

      PacketBuilder builder = new PacketBuilder();
      // The body is two zero shorts, the item id, the shorts 4 and 5, and then a one-byte TLV 202
      // carrying the privacy code.
      builder.writeShort(0);
      builder.writeShort(0);
      builder.writeShort(itemId);
      builder.writeShort(4);
      builder.writeShort(5);
      builder.writeTlvByte(202, privacy);
      return new Packet(19, subtype, builder.toByteArray());
   }

   private void sendCapabilities() {
      this.send(this.buildCapabilities());
   }

   public static Packet buildStatusMessage(int mood, String text) {
      PacketBuilder builder = new PacketBuilder();
      String trimmed = text.trim();
      StatusTable table = statusTable;
      // A mood outside the table, or a negative id from it, gives an empty mood name.
      short moodId = mood >= 0 && mood < table.moodIds.length ? table.moodIds[mood] : -1;
      String moodName;
      if (moodId < 0) {
         moodName = "";
      } else {
         moodName = "0icqmood" + moodId;
      }

      // Text of 250 or more characters is cut to 247 characters plus "...", for example 300
      // characters become 250.
      if (trimmed.length() >= 250) {
         trimmed = trimmed.substring(0, 247) + "...";
      }

      byte[] moodBytes = StringUtil.toUtf8(moodName);
      byte[] textBytes = StringUtil.toUtf8(trimmed);
      int textLength = 0;
      // Empty text gives textLength 0 and omits the text block. Otherwise the block is the byte
      // count plus 4, covering the 2-byte length and the trailing zero short.
      if (0 != textBytes.length) {
         textLength = 2 + textBytes.length + 2;
      }

      builder.writeShort(29);
      // The length counts everything after itself. For "hi" with no mood, textLength is 6 and this
      // writes 4+4+0+6=14.
      builder.writeShort(4 + (4 + moodBytes.length) + textLength);
      builder.writeShort(14);
      builder.writeShort(moodBytes.length);
      builder.write(moodBytes);
      builder.writeShort(2);
      builder.writeByte(4);
      builder.writeByte(textLength);
      if (textLength > 0) {
         builder.writeShort(textBytes.length);
         builder.write(textBytes);
         builder.writeShort(0);
      }

      return new Packet(1, 30, builder.toByteArray());
   }

   private void sendStatusMessage() {
      byte mood = this.owner.mood;
      String title = this.owner.title;
      String message = this.owner.message;
      title = StringUtil.emptyIfNull(title);
      message = StringUtil.emptyIfNull(message);
      // The joined text is trimmed, so a missing title or message leaves no stray space. When both
      // are empty, no text block is sent.
      String text = title + " " + message;
      this.send(buildStatusMessage(mood, text.trim()));
   }

   public final void setLists(Vector invisible, Vector ignored, Vector visible) {
      // The vectors are stored by reference, not copied.
      this.invisibleList = invisible;
      this.ignoredList = ignored;
      this.visibleList = visible;
   }

   public final void setInvisibleLevel(BuddyItem buddy, int value) {
      this.updateList(this.invisibleList, buddy, ListItem.INVISIBLE, value);
   }

   public final void setVisibleLevel(BuddyItem buddy, int value) {
      this.updateList(this.visibleList, buddy, ListItem.VISIBLE, value);
   }

   public final void setIgnoredLevel(BuddyItem buddy, int value) {
      this.updateList(this.ignoredList, buddy, ListItem.IGNORED, value);
   }

   private void updateList(Vector list, ListItem item, byte flag, int value) {
      // A value of 0 removes the entry, and a nonzero value adds a new entry or overwrites the
      // stored level. The flag follows the value. For example, a visible level of 5 adds an entry
      // with id 5 and sets VISIBLE, and a later 0 removes the entry and clears VISIBLE.
      ListEntry entry = findListEntry(list, item);
      if (value == 0) {
         list.removeElement(entry);
      } else if (entry == null) {
         list.addElement(new ListEntry(item.getAddress(), value));
      } else {
         entry.id = value;
      }

      item.setFlag(flag, value != 0);
   }

   private static ListEntry findListEntry(Vector list, ListItem item) {
      // Matches by address equality and then stores the item's own string instance in the entry.
      // The item's address must not be null.
      String address = item.getAddress();
      int i = list.size() - 1;
      while (true) {
         if (i < 0) {
            return null;
         }

         ListEntry entry = (ListEntry)list.elementAt(i);
         if (address.equals(entry.uin)) {
            entry.uin = address;
            return entry;
         }

         --i;
      }
   }

   /**
    * A missing entry reads as 0, the same value updateList treats as removal.
    */
   public final int getInvisibleLevel(ListItem item) {
      ListEntry entry = findListEntry(this.invisibleList, item);
      if (entry == null) {
         return 0;
      }
      return entry.id;
   }

   public final int getVisibleLevel(ListItem item) {
      ListEntry entry = findListEntry(this.visibleList, item);
      if (entry == null) {
         return 0;
      }
      return entry.id;
   }

   public final int getIgnoredLevel(ListItem item) {
      ListEntry entry = findListEntry(this.ignoredList, item);
      if (entry == null) {
         return 0;
      }
      return entry.id;
   }

   private void sendRequest(String address, int type, boolean granted) {
      // The search uses type 5. Granting and refusing authorisation both use type 4 and differ only
      // by the flag.
      this.enqueue(new RequestTask(new GroupRequest(this, type, address, "", granted)));
   }

   protected final void queueSearchQuery(String uin) {
      this.sendRequest(uin, 5, false);
   }

   protected final void grantAuthorization(String address) {
      this.sendRequest(address, 4, true);
   }

   protected final void refuseAuthorization(String address) {
      this.sendRequest(address, 4, false);
   }

   public final void showInfo(ListItem item) {
      // When connected, the details are fetched by a queued task and the screen shows loading
      // meanwhile. Offline, only the name and UIN already known are shown.
      BuddyIcon info;
      if (this.isConnected()) {
         info = new BuddyIcon(this);
         this.enqueue(new InfoRequestTask(info, (BuddyItem)item));
         info.screen = new InfoScreen(item.getName());
         info.showLoading();
      } else {
         info = new BuddyIcon(this);
         info.name = item.getName();
         info.uin = item.getAddress();
         info.screen = new InfoScreen(item.getName());
         info.showDetails();
      }

      info.screen.show();
   }

   public final void showStatusView(ListItem item) {
      MessageScreen screen = App.getInstance().getMessageScreen();
      App.getInstance().setCurrent(item);
      this.applyToView(screen, item);
      screen.release();
      // The away status is requested only for an item with a mood, no away message yet, and
      // shouldNotify true.
      if (-1 != item.getMood() && null == item.getAwayMessage() && this.shouldNotify(item)) {
         this.requestAwayStatus(item);
      }
   }

   public final void refreshIfCurrent(ListItem item) {
      MessageScreen screen = App.getInstance().getMessageScreen();
      // Redraws only when the screen shows this item.
      if (item == screen.getItem()) {
         this.applyToView(screen, item);
         screen.release();
         return;
      }
   }

   private void applyToView(MessageScreen screen, ListItem item) {
      // The cursor is saved before the redraw and restored after it, so redrawing does not move
      // the user's position.
      int cursor = screen.saveCursor();
      screen.attach(this, item);
      screen.printHeader();
      Icon icon = ((BuddyItem)item).icon;
      // Only online items get the icon image, status text, current-status line and away message.
      // The away message appears only when a mood is set.
      if (item.isOnline()) {
         Item image;
         if ((image = icon.getItem()) != null) {
            screen.addMessage(image, Text.get("w3"));
         }

         String text;
         if (!StringUtil.isEmpty(text = item.getStatusText())) {
            screen.addNote(text);
         }

         if (-1 != item.getMood()) {
            screen.printCurrent();
            if (!StringUtil.isEmpty(text = item.getAwayMessage())) {
               screen.addNote(text);
            }
         }
      }

      screen.restoreCursor(cursor);
      screen.finish();
   }

   /**
    * Repeats the static initialiser, reloading the image strip and recreating the static tables.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cb");
      statusIconIndexes = new int[]{1, 0, 4, 3, 10, 11, 8, 9, 12, 5, 6, 7, 2, 2, 1};
      statusImages = ImageStrip.load("/icq-status.png");
      statusTable = new StatusTable();
      statusOrder = new byte[]{3, 1, 2, 9, 10, 11, 6, 7, 8, 4, 5, 12, 13};
      headerTemplate = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
   }

   public static void staticSuperCleaningRoutine() {
   }
}
