/*
 * A roster entry for one address, built on ListItem. It stores a 16-bit id in a short and reads it
 * back unsigned, and it keeps an optional icon that it adds to the icon slots. Its FlagState is
 * reset whenever the item is reset. configure reinitialises the entry's identity and clears its
 * list flags. buildMenu chooses menu entries from the account's connection state, the pending
 * state and whether the account may modify the item.
 */
package unnamed;

import multime.MultiME;

public final class BuddyItem
extends ListItem {
private short shortId;
public Icon icon;
/**
 * Each new item starts on FlagState.instance until setFlagState replaces it, so reset() resets
 * whichever object is held here.
 */
private FlagState state = FlagState.instance;
   static {
      MultiME.classLoaded("cc");
   }

   public final int getId() {
      // The mask undoes sign extension of the short. For example, 40000 is stored as -25536 and
      // returns 40000, and the -1 that IcqAccount.createItem passes to configure returns 65535.
      return this.shortId & '\uffff';
   }

   public final void setId(int id) {
      this.shortId = (short)id;
   }

   /**
    * Slot 2 gets the icon's item before the superclass fills the array, so the array needs at
    * least three entries when an icon is set.
    */
   public final void collectIcons(Item[] icons) {
      Icon current;
      if ((current = this.icon) != null) {
         icons[2] = current.getItem();
      }
      super.collectIcons(icons);
   }

   public final FlagState getFlagState() {
      return this.state;
   }

   public final void setFlagState(FlagState state) {
      this.state = state;
   }

   /**
    * Clears the INVISIBLE, VISIBLE and IGNORED list flags, so list levels must be reapplied afterwards.
    */
   public final void configure(int id, int groupId, String nick, boolean unauthorized) {
      this.shortId = (short)id;
      this.groupId = groupId;
      this.setName(nick);
      this.setFlag(UNAUTHORIZED, unauthorized);
      this.setFlag(PENDING, false);
      // reset runs after the name and flags are set and clears the icon and the state, and the
      // three list flags are cleared after it.
      this.reset();
      this.setFlag(INVISIBLE, false);
      this.setFlag(VISIBLE, false);
      this.setFlag(IGNORED, false);
   }

   public BuddyItem(String address) {
      this.address = address;
      this.reset();
   }

   public final void reset() {
      super.reset();
      this.state.reset();
      this.icon = null;
   }

   public final void setAwayMessage(String value) {
      this.updateText(this.awayText, value);
   }

   public final void setStatusText(String value) {
      this.updateText(this.statusText, value);
   }

   /**
    * Command 8 is the entry IcqAccount.handleCommand turns into a packet. The separator block also
    * appears offline for a pending item that the account may edit, and then it holds only the
    * delete entry.
    */
   protected final void buildMenu(Account model, Menu menu) {
      boolean connected = model.isConnected();
      boolean pending = this.isPending();
      boolean editable = model.canModify(this);
      if (connected) {
         this.addDefaultItems(menu);
         if (pending) {
            menu.add("T", RosterEditor.ADD_PENDING);
         } else {
            // Moving needs somewhere to go, so it is offered only when the account has more than
            // one contact.
            if (model.contacts.size() > 1) {
               menu.add("62", RosterEditor.MOVE);
            }

            if (!this.isAuthorized()) {
               menu.add("P2", RosterEditor.REQUEST_AUTH);
            }

            if (editable) {
               menu.add("M2", RosterEditor.RENAME);
            }
         }
      }

      if (connected || pending && editable) {
         menu.addSeparator();
         if (connected) {
            menu.add("L2", 8);
         }

         if (editable) {
            menu.add("K2", RosterEditor.DELETE);
         }
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cc");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
