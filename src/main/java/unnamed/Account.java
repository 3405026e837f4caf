/*
 * Holds one protocol account: the owner's status, its groups in contacts (as Contact), its buddies
 * in items (as ListItem) and the events it received, while the protocol subclass supplies
 * connection, storage and screen hooks. setStatus either goes offline, tells the server of the
 * change or connects. The session then calls loggedIn, which regroups the buddies, runs the login
 * hook, sends privacy and saves. save and loadList keep the contact list in a record store named
 * after uin. write and read keep the account's own fields in a stream that the caller owns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An account of one protocol: its owner's status, its contact list (groups in contacts, buddies
 * in items) and what the screens ask of it. The protocol's class supplies the hooks.
 */
public abstract class Account {
    /** Record tags of the stored contact list; a buddy's record begins with writeItem's 0. */
    private static final byte GROUP = 1;

    /**
     * Both default to empty, and isValid needs both non-empty; uin also names the contact list
     * store, so changing it points save and loadList at another store.
     */
    public String uin = "";
    public String password = "";
    public String name;
    /** The privacy mode. */
    public int privacy;
    /**
     * A presence of 0 means offline, both for setStatus and for getStatusIcon.
     */
    public final OwnStatus owner = new OwnStatus();
    public Vector contacts = new Vector();
    public Vector items = new Vector();
    public ColumnMap statusIcons;
    public NameTable moodIcons;
    public final Vector events = new Vector();

    protected Account() {
        // initIcons runs inside this constructor, before the subclass's own field initializers, so
        // it must not rely on them.
        initIcons();
    }

    protected abstract void initIcons();

    public abstract String getIdLabel();

    public abstract void setUin(String uin);

    protected abstract void connect();

    protected abstract void disconnect();

    public abstract boolean isConnected();

    protected abstract void onLogin();

    protected abstract void onStatusChanged();

    protected abstract void sendPrivacy();

    protected abstract ListItem createItem(String address, String name);

    protected abstract void readState(byte[] data) throws IOException;

    protected abstract byte[] writeState() throws IOException;

    protected abstract ListItem readItem(DataInputStream input) throws IOException;

    protected abstract void writeItem(DataOutputStream output, ListItem item) throws IOException;

    protected abstract void handleCommand(ListItem item, int command);

    public abstract void showStatusView(ListItem item);

    public abstract void refreshIfCurrent(ListItem item);

    public abstract void showInfo(ListItem item);

    public boolean isValid() {
        return !StringUtil.isEmpty(uin) && !StringUtil.isEmpty(password);
    }

    public final boolean isEnabled() {
        return isValid();
    }

    /** Special entries are not the user's to edit. */
    public final boolean canModify(ListItem item) {
        return !(item instanceof SpecialNode);
    }

    /** The owner's status icon. */
    public final Item getStatusIcon() {
        // While disconnected the icon at index 0 is shown whatever presence is stored.
        return statusIcons.getItem(isConnected() ? owner.presence : 0);
    }

    /** The group of that name. */
    public final Contact findContact(String groupName) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            // The first group whose name matches wins; a null groupName throws here.
            if (groupName.equals(contact.name)) return contact;
        }
        return null;
    }

    /** The item's group. */
    public final Contact findContact(ListItem item) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            // Groups are matched by numeric id against the item's group id, taking the first
            // match.
            if (contact.id == item.getGroupId()) return contact;
        }
        return null;
    }

    /** The buddy with that address. */
    public final ListItem findItem(String address) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (address.equals(item.getAddress())) return item;
        }
        return null;
    }

    /** Adds a buddy to the list and to its group. */
    public final void addToList(ListItem item) {
        // The account is set on every call, even for an item already listed.
        item.account = this;
        // The contains check keeps items free of duplicates when placeItems adds each listed item
        // again.
        if (!items.contains(item)) items.addElement(item);
        Contact contact = findContact(item);
        if (contact != null) contact.addItem(item);
    }

    /** Runs a command of an item's contact menu. */
    public final void runCommand(ListItem item, int command) {
        switch (command) {
        case ListItem.STATUS_VIEW:
            showStatusView(item);
            break;
        case ListItem.INFO:
            showInfo(item);
            break;
        case ListItem.CHAT:
            ChatScreen.open(item);
            break;
        default:
            // RosterEditor gets the first try; only commands it reports as not handled reach the
            // protocol's handleCommand.
            if (!RosterEditor.run(this, item, command)) handleCommand(item, command);
        }
    }

    /** Presence 0 goes offline; another connects, or tells the server when already connected. */
    public final void setStatus(int presence, String message) {
        // The presence is stored before any branch, so connect and onStatusChanged see the new
        // value; a null message keeps the old one.
        owner.presence = (byte) presence;
        if (message != null) owner.message = message;
        if (presence == 0) {
            // This path returns before save, so going offline does not store the presence here;
            // goOffline refreshes the screen itself.
            goOffline();
            return;
        }
        if (isConnected()) {
            onStatusChanged();
            // ICQ accounts also queue their info packet after the status change.
            if (this instanceof IcqAccount) ((IcqAccount) this).enqueue(new SendPacketTask(((IcqAccount) this).buildInfoPacket()));
            sendPrivacy();
        } else {
            connect();
        }
        save();
        App.getInstance().refresh();
    }

    /** Sets the xStatus with its title and text. */
    public final void setStatus(int mood, String title, String text) {
        // The mood is narrowed to a byte, so 300 becomes 44; unlike the other setStatus, a null
        // title or text replaces the stored one.
        owner.mood = (byte) mood;
        owner.title = title;
        owner.message = text;
        if (isConnected()) onStatusChanged();
        save();
    }

    /** Sets the privacy mode. */
    public final void setPrivacy(byte mode) {
        privacy = mode;
        // The mode is only stored while offline; loggedIn sends it once connected.
        if (isConnected()) sendPrivacy();
    }

    /** Puts each buddy into its group again. */
    final void placeItems() {
        // Each group's list is emptied first, so the loop below rebuilds groups from items alone
        // without doubling entries.
        for (int i = 0; i < contacts.size(); i++) ((Contact) contacts.elementAt(i)).items.removeAllElements();
        for (int i = 0; i < items.size(); i++) addToList((ListItem) items.elementAt(i));
    }

    /** Called by the session when the login and the contact list are done. */
    public final void loggedIn() {
        // Buddies are placed before onLogin and sendPrivacy run, then the new state is saved and
        // the screen refreshed.
        placeItems();
        onLogin();
        sendPrivacy();
        save();
        App.getInstance().refresh();
    }

    public final void handleError(ConnectionException e) {
        // The error is shown by its numeric code, then the account goes offline.
        new MessageBox("error", String.valueOf(e.getCode())).show();
        goOffline();
    }

    /** Disconnects; every buddy goes offline. */
    public final void goOffline() {
        disconnect();
        // Every buddy is reset, then each group is marked for sorting again.
        for (int i = 0; i < items.size(); i++) ((ListItem) items.elementAt(i)).reset();
        sortGroups();
        App.getInstance().refresh();
    }

    public final void updateStatus(ListItem item, int presence, String text) {
        item.setPresence((byte) presence);
        item.updateText(item.statusText, text);
    }

    public final void contactUpdated(ListItem item) {
        Contact contact = findContact(item);
        // A changed buddy may need to move within its group, so the group is marked for sorting.
        if (contact != null) contact.setAutoSort(true);
        refreshIfCurrent(item);
        App.getInstance().refresh();
    }

    public final void awayMessageUpdated(ListItem item) {
        refreshIfCurrent(item);
        App.getInstance().refresh();
    }

    public final void setTyping(String address, boolean typing) {
        ListItem item = findItem(address);
        // An unknown address is ignored.
        if (item == null) return;
        item.setFlag(ListItem.TYPING, typing);
        ChatScreen.update(item);
        App.getInstance().refresh();
    }

    public final void setAuthorized(String address, boolean authorized) {
        ListItem item = findItem(address);
        if (item == null) return;
        // The flag is the inverse: not authorized sets UNAUTHORIZED.
        item.setFlag(ListItem.UNAUTHORIZED, !authorized);
        App.getInstance().refresh();
    }

    public final void postEvent(AccountEvent event) {
        // Each event is kept in events and in the history; message events also reach the chat
        // screen.
        events.addElement(event);
        if (event instanceof MessageEvent) ChatScreen.receive((MessageEvent) event);
        EntryStore.getHistory().add(event);
        App.getInstance().refresh();
    }

    public final void postContactEvent(ContactEvent event) {
        postEvent(event);
        RosterEditor.show(event);
    }

    private void sortGroups() {
        for (int i = 0; i < contacts.size(); i++) ((Contact) contacts.elementAt(i)).setAutoSort(true);
    }

    /** Stores the accounts and this account's contact list. */
    public final synchronized void save() {
        // The accounts are stored first, so they are saved even when the contact list fails.
        App.getInstance().saveAccounts();
        RecordStore store = new RecordStore("list-" + uin);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Each group record is the GROUP tag, the int id, the int type and the UTF name;
            // groups come before buddies so loadList can place each buddy into a group that
            // already exists.
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                output.writeByte(GROUP);
                output.writeInt(contact.id);
                output.writeInt(contact.type);
                output.writeUTF(contact.name);
            }
            // writeItem must begin each buddy with a tag other than GROUP, since loadList reads
            // any other tag as a buddy.
            for (int i = 0; i < items.size(); i++) writeItem(output, (ListItem) items.elementAt(i));
            // The store is opened only after all bytes are built; any failure leaves it unwritten
            // without notice, and close runs either way.
            store.open(true);
            store.write(bytes.toByteArray());
        } catch (Exception e) {
        }
        store.close();
    }

    /** Reads the stored contact list; groups come before the buddies in it. */
    final void loadList() {
        RecordStore store = new RecordStore("list-" + uin);
        try {
            store.open(false);
            byte[] data = store.read();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            while (input.available() > 0) {
                // The tag byte is consumed here, so readItem starts just after it.
                if (input.readByte() == GROUP) {
                    int id = input.readInt();
                    int type = input.readInt();
                    Contact contact = new Contact(null);
                    contact.setId(id);
                    contact.type = type;
                    contact.name = input.readUTF();
                    contacts.addElement(contact);
                } else {
                    // Each buddy goes through addToList, which joins it to the group loaded above.
                    addToList(readItem(input));
                }
            }
        } catch (Exception e) {
        }
        store.close();
    }

    /** The account's record in the store of accounts. */
    final void write(DataOutputStream output) throws IOException {
        // The field order here must match read exactly.
        output.writeUTF(uin);
        output.writeUTF(password);
        // A null name is written as empty, so after read it is "" rather than null.
        output.writeUTF(StringUtil.emptyIfNull(name));
        output.writeInt(privacy);
        output.writeByte(owner.presence);
        output.writeByte(owner.mood);
        output.writeUTF(StringUtil.emptyIfNull(owner.title));
        output.writeUTF(StringUtil.emptyIfNull(owner.message));
        byte[] state = writeState();
        // The protocol state's length goes out as a short, and read takes it back unsigned, so
        // states of up to 65535 bytes round-trip.
        output.writeShort(state.length);
        output.write(state);
    }

    final void read(DataInputStream input) throws IOException {
        uin = input.readUTF();
        password = input.readUTF();
        name = input.readUTF();
        privacy = input.readInt();
        // The stored presence comes back, but no connection starts here.
        owner.presence = input.readByte();
        owner.mood = input.readByte();
        owner.title = input.readUTF();
        owner.message = input.readUTF();
        byte[] state = new byte[input.readUnsignedShort()];
        input.readFully(state);
        readState(state);
    }
}
