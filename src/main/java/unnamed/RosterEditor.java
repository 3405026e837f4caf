package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The contact-list edits the user makes: from a buddy's contact menu (authorisation asked, rename,
 * delete, move to another group, the pending item put on the server's list) and from the list's
 * "contacts" menu (a contact added by UIN, groups added, renamed and deleted, search by UIN, own
 * details, the event log). Also tells the user what contacts did to the list (ContactEvent):
 * shown and logged, an authorisation request with grant / refuse.
 */
final class RosterEditor implements Listener, RequestListener, FormListener {
    /** Contact-menu commands. */
    static final int REQUEST_AUTH = 1004;
    static final int DELETE = 1007;
    static final int RENAME = 1009;
    static final int MOVE = 1015;
    static final int ADD_PENDING = 1018;
    /** The contact list's "contacts" menu. */
    static final int ADD_CONTACT = 1;
    static final int ADD_GROUP = 2;
    static final int RENAME_GROUP = 3;
    static final int DELETE_GROUP = 4;
    static final int SEARCH = 5;
    static final int DETAILS = 6;
    static final int EVENTS = 7;
    /** Text keys of the ContactEvent types. */
    private static final String[] EVENT_KEYS = {null, "added_you", "auth_refused", "auth_request", null, null, null,
        "auth_granted", null, "removed"};
    private static final String[] DETAIL_KEYS = {"nick", "first_name", "last_name", "email"};

    private final IcqAccount account;
    private final ListItem item;
    private final Contact group;
    private int command;
    private Request request;
    private ContactEvent event;

    RosterEditor(Account account, ListItem item, Contact group) {
        this.account = (IcqAccount) account;
        this.item = item;
        this.group = group;
    }

    /** Runs a contact-menu command of an ICQ account's item; false when it is not one of these. */
    static boolean run(Account account, ListItem item, int command) {
        return account instanceof IcqAccount && new RosterEditor(account, item, null).run(command);
    }

    private boolean run(int command) {
        this.command = command;
        switch (command) {
        case REQUEST_AUTH:
            ask("P2", 255, "");
            return true;
        case RENAME:
            ask("M2", 64, item.getName());
            return true;
        case DELETE:
            if (!item.isPending()) account.removeItem(item);
            account.items.removeElement(item);
            changed();
            return true;
        case MOVE:
            Menu menu = new Menu();
            for (int i = 0; i < account.contacts.size(); i++) {
                Contact contact = (Contact) account.contacts.elementAt(i);
                if (contact.id != item.getGroupId()) menu.add(contact.name, i);
            }
            menu.listener = this;
            menu.show(null);
            return true;
        case ADD_PENDING:
            if (account.findContact(item) == null) item.setGroupId(((Contact) account.contacts.firstElement()).id);
            item.setDetached(false);
            account.addItem(item);
            changed();
            return true;
        default:
            return false;
        }
    }

    /** The "contacts" menu; group entries when a group is selected. */
    final void showMenu() {
        Menu menu = new Menu();
        menu.add("add_contact", ADD_CONTACT);
        menu.add("add_group", ADD_GROUP);
        if (group != null) {
            menu.add("rename_group", RENAME_GROUP);
            menu.add("delete_group", DELETE_GROUP);
        }
        menu.add("search", SEARCH);
        menu.add("own_details", DETAILS);
        menu.add("events", EVENTS);
        menu.listener = this;
        menu.show(null);
    }

    public final void onCommand(Event source, Menu menu, int id) {
        if (command == MOVE) {
            Contact next = (Contact) account.contacts.elementAt(id);
            account.moveItem(item, next);
            item.setGroupId(next.id);
            changed();
            return;
        }
        command = id;
        switch (id) {
        case ADD_CONTACT:
            ask("add_contact", 16, "");
            break;
        case ADD_GROUP:
            ask("add_group", 32, "");
            break;
        case RENAME_GROUP:
            ask("rename_group", 32, group.name);
            break;
        case DELETE_GROUP:
            account.removeContact(group);
            account.contacts.removeElement(group);
            changed();
            break;
        case SEARCH:
            ask("search", 16, "");
            break;
        case DETAILS:
            Form form = new Form("own_details", "ok", "cancel", this);
            for (int i = 0; i < DETAIL_KEYS.length; i++) form.addTextField(i + 1, DETAIL_KEYS[i], null == account.details ? "" : account.details.fields[i + 1], 64, TextField.ANY);
            form.show();
            break;
        case EVENTS:
            Screen screen = new Screen(Text.get("events"));
            StringBuffer lines = new StringBuffer();
            for (int i = 0; i < EventLog.lines.size(); i++) lines.append(EventLog.lines.elementAt(i)).append('\n');
            screen.showContent(lines.toString());
            break;
        default:
            break;
        }
    }

    private void ask(String titleKey, int maxLength, String text) {
        request = new Request().configure(titleKey, maxLength);
        request.setText(text);
        request.setListener(this);
        request.show();
    }

    public final void onRequestDone(Request request, boolean success) {
        if (!success) return;
        App.getInstance().back();
        String text = request.getText().trim();
        switch (command) {
        case REQUEST_AUTH:
            account.enqueue(new RequestTask(new GroupRequest(account, 3, item.getAddress(), text, true)));
            return;
        case SEARCH:
            account.queueSearchQuery(text);
            return;
        default:
            break;
        }
        if (StringUtil.isEmpty(text)) return;
        switch (command) {
        case RENAME:
            account.renameItem(item, text);
            break;
        case ADD_CONTACT:
            ListItem added = account.createItem(text, text);
            Contact contact = group != null || account.contacts.isEmpty() ? group : (Contact) account.contacts.firstElement();
            if (contact != null) added.setGroupId(contact.id);
            added.setDetached(!account.isConnected());
            account.addToList(added);
            account.addItem(added);
            break;
        case ADD_GROUP:
            Contact created = account.newContact(text);
            account.contacts.addElement(created);
            account.addContact(created);
            break;
        case RENAME_GROUP:
            account.renameContact(group, text);
            break;
        default:
            break;
        }
        changed();
    }

    /** Own details: nick, first name, last name, e-mail (fields 1..4). */
    public final void onFormSubmit(Form form, boolean save) {
        form.close();
        if (event != null) {
            if (save) {
                account.grantAuthorization(event.uin);
            } else {
                account.refuseAuthorization(event.uin);
            }
            return;
        }
        if (!save) return;
        BuddyIcon details = new BuddyIcon(account);
        details.uin = account.uin;
        details.fields = new String[] {account.uin, form.getValue(1), form.getValue(2), form.getValue(3), form.getValue(4)};
        details.name = details.fields[1];
        account.queueDetailsUpdate(details);
    }

    /** The list is stored and shown again. */
    private void changed() {
        account.placeItems();
        account.save();
        App.getInstance().refresh();
    }

    /**
     * Shows what a contact did and keeps it in the event log (a removal by the server is logged
     * where it is read); an authorisation request asks the user to grant or refuse it.
     */
    static void show(ContactEvent event) {
        String key = event.type < EVENT_KEYS.length ? EVENT_KEYS[event.type] : null;
        if (key == null) return;
        if (event.type != 9) EventLog.add(event.account, event.uin, key);
        if (event.type != 3) {
            new MessageBox(key, event.message == null ? event.uin : event.uin + ": " + event.message).show();
            return;
        }
        RosterEditor editor = new RosterEditor(event.account, null, null);
        editor.event = event;
        Form form = new Form(key, "grant", "refuse", editor);
        form.addInfo("UIN", event.uin);
        form.addInfo("reason", StringUtil.emptyIfNull(event.message));
        form.show();
    }
}
