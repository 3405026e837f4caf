package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The messenger's MIDlet: its accounts (kept in the record store "accounts"), the stack of
 * screens with the contact list at the bottom, and the shared contact status screen.
 */
public final class App extends MIDlet implements FormListener {
    /** Protocol tags of the stored accounts. */
    private static final byte ICQ = 0;
    private static App instance;
    private final Vector accounts = new Vector();
    private final Vector screens = new Vector();
    private ContactList contactList;
    private MessageScreen messageScreen;
    private Account editing;

    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    protected void startApp() {
        if (contactList == null) {
            loadAccounts();
            SmileyRegistry.instance.loadSmileys();
            contactList = new ContactList();
            screens.addElement(contactList.view);
            contactList.update();
            if (accounts.size() == 0) {
                editAccount(null);
                return;
            }
        }
        Display.getDisplay(this).setCurrent(top());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < accounts.size(); i++) ((Account) accounts.elementAt(i)).disconnect();
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final Account[] getAccounts() {
        Account[] result = new Account[accounts.size()];
        accounts.copyInto(result);
        return result;
    }

    /** Adds and stores an account; it is named by its id. */
    public final void addAccount(Account account) {
        account.name = account.uin;
        accounts.addElement(account);
        account.save();
        refresh();
    }

    /** Puts a screen on top of the stack. */
    public final void show(Displayable screen) {
        screens.removeElement(screen);
        screens.addElement(screen);
        Display.getDisplay(this).setCurrent(screen);
    }

    /** Leaves the top screen; the contact list stays. */
    public final void back() {
        if (screens.size() > 1) screens.removeElementAt(screens.size() - 1);
        Display.getDisplay(this).setCurrent(top());
    }

    /** Takes the screen off the stack wherever it is. */
    public final void close(Displayable screen) {
        if (screen == top()) {
            back();
        } else {
            screens.removeElement(screen);
        }
    }

    /** Drops the screens above this one, so that it shows again; nothing when it is not shown. */
    public final void backTo(Displayable screen) {
        if (!screens.contains(screen)) return;
        while (top() != screen) screens.removeElementAt(screens.size() - 1);
        Display.getDisplay(this).setCurrent(screen);
    }

    /** Shown after the screen changes asked for before it, which lcdui makes on its own thread. */
    final void alert(final Alert alert) {
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                Display.getDisplay(App.this).setCurrent(alert, top());
            }
        });
    }

    private Displayable top() {
        return (Displayable) screens.lastElement();
    }

    /** The contact list shows the accounts' lists as they are now (rebuilt on the display's thread). */
    public final void refresh() {
        if (contactList != null) Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                contactList.update();
            }
        });
    }

    /** Shows the contact status screen for the item, which the contact list then keeps selected. */
    public final void setCurrent(ListItem item) {
        contactList.current = item;
        getMessageScreen().show();
    }

    /** The one contact status screen. */
    public final MessageScreen getMessageScreen() {
        if (messageScreen == null) messageScreen = new MessageScreen();
        return messageScreen;
    }

    /** The account form: the id (UIN) and the password. A new account is an ICQ one. */
    final void editAccount(Account account) {
        editing = account == null ? new IcqAccount() : account;
        Form form = new Form("account", "ok", "cancel", this);
        form.addTextField(1, editing.getIdLabel(), editing.uin, 64, TextField.ANY);
        form.addTextField(2, "password", editing.password, 32, TextField.PASSWORD);
        form.show();
    }

    /** An account the account refuses keeps its former id and password, and the form stays. */
    public final void onFormSubmit(Form form, boolean save) {
        if (save) {
            String uin = editing.uin;
            String password = editing.password;
            editing.setUin(form.getValue(1).trim());
            editing.password = form.getValue(2);
            if (!editing.isValid()) {
                editing.uin = uin;
                editing.password = password;
                new MessageBox("error", Text.get("invalid_account")).show();
                return;
            }
            if (accounts.contains(editing)) {
                editing.save();
            } else {
                addAccount(editing);
            }
        }
        form.close();
        refresh();
    }

    final synchronized void saveAccounts() {
        RecordStore store = new RecordStore("accounts");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeShort(accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                output.writeByte(ICQ);
                ((Account) accounts.elementAt(i)).write(output);
            }
            store.open(true);
            store.write(bytes.toByteArray());
        } catch (Exception e) {
        }
        store.close();
    }

    private void loadAccounts() {
        RecordStore store = new RecordStore("accounts");
        try {
            store.open(false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.read()));
            for (int n = input.readUnsignedShort(); n > 0; n--) {
                if (input.readByte() != ICQ) break;
                Account account = new IcqAccount();
                account.read(input);
                account.loadList();
                accounts.addElement(account);
            }
        } catch (Exception e) {
        }
        store.close();
    }
}
