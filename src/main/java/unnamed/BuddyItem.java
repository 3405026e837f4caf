package unnamed;

import multime.MultiME;

/**
 * Roster entry whose id is stored as a 16-bit short.
 */
public final class BuddyItem
extends ListItem {
private short shortId;
public Icon icon;
private FlagState state = FlagState.instance;
   static {
      MultiME.classLoaded("cc");
   }

   public final int getId() {
      // Masking makes the id unsigned: setId(-1) reads back 65535.
      return this.shortId & '\uffff';
   }

   public final void setId(int id) {
      this.shortId = (short)id;
   }

   public final void collectIcons(Item[] icons) {
      Icon current;
      if ((current = this.icon) != null) {
         // Needs an array of at least 3 slots. Slot 2 is filled before the superclass collects the
         // rest.
         icons[2] = current.getItem();
      }
      super.collectIcons(icons);
   }

   public final FlagState getKind() {
      return this.state;
   }

   public final void setKind(FlagState kind) {
      this.state = kind;
   }

   /**
    * Clears list flags 64, 16 and 32, so list levels must be reapplied afterwards.
    */
   public final void configure(int id, int flag, String nick, boolean ignore) {
      this.shortId = (short)id;
      this.kind = flag;
      this.setName(nick);
      this.setFlag((byte)2, ignore);
      this.setFlag((byte)8, false);
      this.reset();
      this.setFlag((byte)64, false);
      this.setFlag((byte)16, false);
      this.setFlag((byte)32, false);
   }

   public BuddyItem(String address) {
      this.address = address;
      this.reset();
   }

   public final void reset() {
      super.reset();
      this.state.reset();
      // Dropping the icon makes collectIcons leave slot 2 alone.
      this.icon = null;
   }

   public final void setNick(String value) {
      this.updateText(this.nick, value);
   }

   public final void setNote(String value) {
      this.updateText(this.note, value);
   }

   protected final void buildMenu(Account model, Menu menu) {
      boolean connected = model.isConnected();
      boolean pending = this.isPending();
      boolean editable = model.canModify(this);
      if (connected) {
         this.addDefaultItems(menu);
         if (pending) {
            menu.add("T", 1018);
         } else {
            if (model.contacts.size() > 1) {
               menu.add("62", 1015);
            }

            if (!this.isAuthorized()) {
               menu.add("P2", 1004);
            }

            if (editable) {
               menu.add("M2", 1009);
            }
         }
      }

      // Offline, the separator section appears only for a pending, editable item.
      if (connected || pending && editable) {
         menu.addSeparator();
         if (connected) {
            menu.add("L2", 8);
         }

         if (editable) {
            menu.add("K2", 1007);
         }
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cc");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
