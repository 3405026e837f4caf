package unnamed;

/**
 * An entry of the contact list: address, name, group, presence (status index 0..14, 0 offline),
 * xStatus index (-1 none), two texts and flags.
 */
public abstract class ListItem extends SortableItem {
    public static final byte TYPING = 1;
    public static final byte UNAUTHORIZED = 2;
    public static final byte REMOVED = 4;
    public static final byte PENDING = 8;
    public static final byte VISIBLE = 16;
    public static final byte IGNORED = 32;
    public static final byte INVISIBLE = 64;

    /** Contact-menu commands of every item. */
    public static final int STATUS_VIEW = 1001;
    public static final int INFO = 1002;
    /** The visible, invisible and ignore lists: each entry puts the item on its list or takes it off. */
    public static final int VISIBLE_LIST = 1034;
    public static final int INVISIBLE_LIST = 1035;
    public static final int IGNORE_LIST = 1036;
    public static final int CHAT = 1003;

    /** The group id. */
    public int groupId = -1;
    protected String address;
    /** Text slots for updateText: the away (xStatus) text and the status text. */
    protected final int awayText = 0;
    protected final int statusText = 1;
    /** The account whose list holds the item; null until it is added. */
    public Account account;
    private final String[] texts = new String[2];
    private String name;
    private byte presence;
    private byte mood = -1;
    private byte mode;
    private int flags;
    private Contact contact;

    public final String getAddress() {
        return address;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final void setGroupId(int id) {
        groupId = id;
    }

    public final byte getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final boolean hasNotification() {
        return mode == 0;
    }

    public final byte getPresence() {
        return presence;
    }

    public final void setPresence(byte presence) {
        this.presence = presence;
    }

    public final boolean isOnline() {
        return presence != 0;
    }

    public final boolean isOffline() {
        return presence == 0;
    }

    /** The xStatus index, -1 for none. */
    public final byte getMood() {
        return mood;
    }

    public final void setMood(byte mood, String title) {
        this.mood = mood;
        if (title != null) updateText(awayText, title);
    }

    public final String getAwayMessage() {
        return texts[awayText];
    }

    public final String getStatusText() {
        return texts[statusText];
    }

    protected final void updateText(int slot, String value) {
        texts[slot] = value;
    }

    public final void setFlag(byte flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public final boolean hasFlag(byte flag) {
        return (flags & flag) != 0;
    }

    public final boolean isAuthorized() {
        return !hasFlag(UNAUTHORIZED);
    }

    public final boolean isPending() {
        return hasFlag(PENDING);
    }

    public final boolean isAllowed() {
        return hasFlag(VISIBLE);
    }

    public final boolean isBlocked() {
        return hasFlag(INVISIBLE);
    }

    public final boolean isRemoved() {
        return hasFlag(REMOVED);
    }

    public final void setRemoved(boolean removed) {
        setFlag(REMOVED, removed);
    }

    public final void setDetached(boolean detached) {
        setFlag(PENDING, detached);
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
        groupId = contact == null ? -1 : contact.id;
    }

    public final String getContactName() {
        return contact == null ? null : contact.name;
    }

    /** Sort key: online statuses first, offline last. */
    public final int getPriority() {
        return ColumnMap.getPriority(presence);
    }

    /** Back to offline: no presence, xStatus or texts. */
    public void reset() {
        presence = 0;
        mood = -1;
        texts[awayText] = null;
        texts[statusText] = null;
        setFlag(TYPING, false);
    }

    /** Slot 0 the status icon, slot 1 the xStatus icon, from the item's account. */
    public void collectIcons(Item[] icons) {
        if (account == null) return;
        icons[0] = account.statusIcons.getItem(presence);
        icons[1] = mood < 0 ? null : account.moodIcons.getIcon(mood);
    }

    protected final void addDefaultItems(Menu menu) {
        menu.add("chat", CHAT);
        menu.add("status_view", STATUS_VIEW);
        menu.add("info", INFO);
        menu.add(isAllowed() ? "visible_list_on" : "visible_list", VISIBLE_LIST);
        menu.add(isBlocked() ? "invisible_list_on" : "invisible_list", INVISIBLE_LIST);
        menu.add(hasFlag(IGNORED) ? "ignore_list_on" : "ignore_list", IGNORE_LIST);
    }

    protected void buildMenu(Account model, Menu menu) {
        addDefaultItems(menu);
    }
}
