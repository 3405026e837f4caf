/*
 * Shows every account's groups and buddies in a List and keeps a parallel vector of rows, so a
 * selected index maps back to the Account, Contact or ListItem it shows. update rebuilds both from
 * the accounts each time and restores the selection by object. Choosing an account row hands it to
 * App's editAccount. Choosing a buddy builds that buddy's own menu and remembers the buddy, so
 * onCommand can pass the choice to the buddy's account. Commands of the soft-key menu act on the
 * selected row's account, or the first account.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The contact list: each account (when there are several), its groups and their buddies with
 * their icons. Choosing a buddy opens its contact menu; the soft-key menu holds the list's own
 * commands.
 */
final class ContactList implements CommandListener, Listener, Event {
    /**
     * Ids of the soft-key menu's commands; onCommand reads them this way only when the menu is
     * this list's own.
     */
    static final int CONNECT = 1;
    static final int DISCONNECT = 2;
    static final int ACCOUNT = 3;
    static final int EXIT = 4;
    static final int SMS = 20;
    static final int HISTORY = 21;
    static final int CONTACTS = 25;
    static final int STATUS = 22;
    static final int XSTATUS = 23;
    static final int XSTATUS_TEXT = 24;
    static final int PRIVACY = 26;

    final List view = new List(Text.get("contacts"), Choice.IMPLICIT);
    /** The item kept selected across updates. */
    ListItem current;
    /** What each row shows: an Account, a Contact or a ListItem. */
    private final Vector rows = new Vector();
    /**
     * Built while the fields are set up, before the constructor body attaches it to the view.
     */
    private final Menu menu = buildMenu();
    private ListItem menuItem;
    /** The xStatus editor of the account it was last opened for. */
    private StatusEditor editor;

    ContactList() {
        menu.attach(view);
        view.setCommandListener(this);
    }

    private Menu buildMenu() {
        Menu menu = new Menu();
        menu.add("connect", CONNECT);
        menu.add("disconnect", DISCONNECT);
        menu.add("account", ACCOUNT);
        menu.add("sms", SMS);
        menu.add("history", HISTORY);
        menu.add("contacts", CONTACTS);
        menu.add("status", STATUS);
        menu.add("xstatus", XSTATUS);
        menu.add("xstatus_text", XSTATUS_TEXT);
        menu.add("privacy", PRIVACY);
        menu.add("exit", EXIT);
        menu.listener = this;
        return menu;
    }

    /**
     * Synchronized with commandAction, so a choice never reads rows while they are being rebuilt.
     */
    final synchronized void update() {
        Object selected = selected();
        // Nothing is selected when the list is empty, so the kept item is used to find the place
        // again.
        if (selected == null) selected = current;
        view.deleteAll();
        rows.removeAllElements();
        Account[] accounts = App.getInstance().getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            Account account = accounts[i];
            // Header rows appear only with two or more accounts; with one account the rows begin
            // with its first group.
            if (accounts.length > 1) add(account, account.uin, account.getStatusIcon().image);
            for (int j = 0; j < account.contacts.size(); j++) {
                Contact contact = (Contact) account.contacts.elementAt(j);
                add(contact, contact.name, null);
                for (int k = 0; k < contact.items.size(); k++) add((ListItem) contact.getItem(k));
            }
            // Buddies that are in none of the account's groups come after all of its groups.
            for (int j = 0; j < account.items.size(); j++) {
                ListItem item = (ListItem) account.items.elementAt(j);
                if (account.findContact(item) == null) add(item);
            }
        }
        // The selection is found by object, not index, because rows shift when items come or go; a
        // row that is gone leaves the List's default selection.
        int index = rows.indexOf(selected);
        if (index >= 0) view.setSelectedIndex(index, true);
    }

    private void add(ListItem item) {
        Item[] icons = new Item[3];
        item.collectIcons(icons);
        int unread = ChatScreen.getUnread(item);
        // An unread count is added to the name, e.g. "Ann (2)" for two messages not yet read.
        add(item, unread == 0 ? item.getName() : item.getName() + " (" + unread + ")", join(icons));
    }

    private void add(Object row, String text, Image image) {
        rows.addElement(row);
        view.append(text, image);
    }

    /** The icons side by side in one picture; null when there are none. */
    private static Image join(Item[] icons) {
        // Example: icons 16 by 16 and 12 by 12 give a 28 by 16 picture, drawn left to right in
        // slot order.
        int width = 0;
        int height = 0;
        Item only = null;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] == null) continue;
            only = only == null ? icons[i] : only;
            width += icons[i].image.getWidth();
            height = Math.max(height, icons[i].image.getHeight());
        }
        // When the first icon's width is the whole width, the others add nothing, so that icon's
        // own image is returned and no picture is made.
        if (only == null || width == only.image.getWidth()) return only == null ? null : only.image;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        for (int i = 0, x = 0; i < icons.length; i++) {
            if (icons[i] == null) continue;
            g.drawImage(icons[i].image, x, 0, Graphics.TOP | Graphics.LEFT);
            x += icons[i].image.getWidth();
        }
        return image;
    }

    private Object selected() {
        int index = view.getSelectedIndex();
        // Index -1 means no selection; the size check also covers a List and a row vector that are
        // out of step.
        return index < 0 || index >= rows.size() ? null : rows.elementAt(index);
    }

    /** The account of the selected row, else the first. */
    private Account selectedAccount() {
        // A row that no account holds falls back to the first account; the result is null only
        // when there are no accounts.
        Account[] accounts = App.getInstance().getAccounts();
        Object row = selected();
        for (int i = 0; i < accounts.length; i++) {
            if (row == accounts[i] || accounts[i].contacts.contains(row) || accounts[i].items.contains(row)) {
                return accounts[i];
            }
        }
        return accounts.length == 0 ? null : accounts[0];
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        // SELECT_COMMAND is the List's implicit choice of a row; any other command belongs to the
        // soft-key menu.
        if (command != List.SELECT_COMMAND) {
            menu.dispatch(command, this);
            return;
        }
        Object row = selected();
        if (row instanceof Account) {
            App.getInstance().editAccount((Account) row);
        } else if (row instanceof ListItem) {
            ListItem item = (ListItem) row;
            Menu itemMenu = new Menu();
            item.buildMenu(item.account, itemMenu);
            // A buddy with no commands shows nothing and leaves menuItem as it was.
            if (itemMenu.size() == 0) return;
            menuItem = item;
            itemMenu.listener = this;
            itemMenu.show(this);
        }
    }

    public final void onCommand(Event source, Menu menu, int command) {
        // Any menu other than the list's own is taken to be the buddy menu opened in
        // commandAction, so its command goes to menuItem's account.
        if (menu != this.menu) {
            menuItem.account.runCommand(menuItem, command);
            return;
        }
        Account account = selectedAccount();
        switch (command) {
        case CONNECT:
            if (account != null && !account.isConnected()) account.connect();
            break;
        case DISCONNECT:
            if (account != null) account.goOffline();
            break;
        case ACCOUNT:
            App.getInstance().editAccount(account);
            break;
        case SMS:
            new SendForm(null, null).show();
            break;
        case HISTORY:
            Object row = selected();
            // Without a selected buddy, null is passed as the address.
            new EntryBrowser(EntryStore.getHistory(row instanceof ListItem ? ((ListItem) row).getAddress() : null)).show();
            break;
        case CONTACTS:
            Object group = selected();
            // The selected row is passed as the group only when it is a Contact, else null.
            if (account instanceof IcqAccount) new RosterEditor(account, null, group instanceof Contact ? (Contact) group : null).showMenu();
            break;
        case STATUS:
            if (account instanceof IcqAccount) statusMenu((IcqAccount) account).show(this);
            break;
        case XSTATUS:
            if (account != null) editor(account).menu.show(this);
            break;
        case XSTATUS_TEXT:
            if (account != null) textForm(account).show();
            break;
        case PRIVACY:
            if (account != null) privacyMenu(account).show(this);
            break;
        case EXIT:
            App.getInstance().exit();
            break;
        default:
            break;
        }
    }

    /** The statuses in the account's order, each with its icon and name; a choice sets it. */
    private static Menu statusMenu(IcqAccount account) {
        Menu menu = new Menu();
        // Each item's code is the status byte itself, and ButtonAction, made with the account,
        // handles the choice.
        byte[] order = account.getStatusOrder();
        for (int i = 0; i < order.length; i++) {
            menu.add(ColumnMap.getName(order[i]), order[i], account.statusIcons.getItem(order[i]));
        }
        menu.select = new ButtonAction(account);
        return menu;
    }

    /** The privacy modes 0..4 (IcqAccount.getPrivacyCode's order); a choice sets and sends it. */
    private static Menu privacyMenu(final Account account) {
        Menu menu = new Menu();
        // Items use the text keys "privacy_0" to "privacy_4"; the chosen index becomes the privacy
        // byte, which is then saved with the account.
        for (int i = 0; i < 5; i++) menu.add("privacy_" + i, i);
        menu.select = new SelectListener() {
            public void onMenuSelect(Screen source, Menu menu, int index) {
                account.setPrivacy((byte) index);
                account.save();
            }
        };
        return menu;
    }

    /** The account's xStatus editor; its menu offers "none" (-1) and each xStatus with its icon. */
    private StatusEditor editor(Account account) {
        // One editor is cached; asking for another account replaces it, so the earlier account's
        // editor is made again next time.
        if (editor != null && editor.owner == account) return editor;
        editor = new StatusEditor(account);
        // The loop starts at -1 so that "none" comes first, before the account's named xStatuses.
        for (int i = -1; i < account.moodIcons.names.length; i++) {
            editor.menu.add(account.moodIcons.getName(i), i, account.moodIcons.getIcon(i));
        }
        editor.menu.select = editor;
        return editor;
    }

    /** The title and text (fields 10 and 11) of the xStatus last chosen in the editor's menu. */
    private Form textForm(Account account) {
        // The editor is the form's listener; the fields start with the owner's title and message,
        // limited to 128 and 250 characters.
        Form form = new Form("xstatus", "ok", "cancel", editor(account));
        form.addTextField(10, "l3", account.owner.title, 128, TextField.ANY);
        form.addTextField(11, "xstatus_text", account.owner.message, 250, TextField.ANY);
        return form;
    }
}
