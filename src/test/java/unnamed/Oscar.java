package unnamed;

import java.util.function.Predicate;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;

/** The tests' OSCAR stand-in, on the port suite.jad names, with the accounts the tests sign on with. */
final class Oscar {
    private Oscar() {
    }

    static OscarServer start() throws Exception {
        OscarServer server = new OscarServer(5190);
        server.addAccount("1001", "one");
        server.addAccount("1002", "two");
        server.start();
        return server;
    }

    /** Enters the first account in the form the messenger starts with; its contact list follows. */
    static List enterAccount(MIDlet midlet, String uin, String password) throws Exception {
        Form form = (Form) Emulator.current(midlet);
        ((TextField) form.get(0)).setString(uin);
        ((TextField) form.get(1)).setString(password);
        Emulator.command(form, "ok");
        return (List) Emulator.await(midlet, List.class);
    }

    /** Waits until the account's buddy shows what is asked. */
    static ListItem await(IcqAccount account, String uin, Predicate<ListItem> shown, String what)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ListItem item = account.findItem(uin);
            if (item != null && shown.test(item)) return item;
            Thread.sleep(50);
        }
        throw new AssertionError(account.uin + " did not see " + uin + " with " + what);
    }

    /** The stand-in with Ann (1001) and Bob (1002) on each other's lists. */
    static OscarServer startBuddies() throws Exception {
        OscarServer server = start();
        server.roster("1001").addBuddy("Friends", "1002", "Bob");
        server.roster("1002").addBuddy("Work", "1001", "Ann");
        return server;
    }

    /** Ann (1001, entered in the start form) and Bob (1002, added) sign on from the contact list. */
    static IcqAccount[] signOnBoth(MIDlet midlet) throws Exception {
        List list = enterAccount(midlet, "1001", "one");
        IcqAccount bob = new IcqAccount();
        bob.setUin("1002");
        bob.password = "two";
        App.getInstance().addAccount(bob);
        IcqAccount ann = (IcqAccount) App.getInstance().getAccounts()[0];
        command(list, "1001", "connect");
        command(list, "1002", "connect");
        await(ann, "1002", item -> item.getPresence() == 3, "online");
        await(bob, "1001", item -> item.getPresence() == 3, "online");
        return new IcqAccount[] {ann, bob};
    }

    /** Runs the list's command with the row of that text selected. */
    static void command(List list, String row, String command) throws Exception {
        final boolean[] selected = new boolean[1];
        while (!selected[0]) {
            int index = row(list, row);
            Emulator.onDisplay(() -> {
                if (index < list.size() && list.getString(index).equals(row)) {
                    list.setSelectedIndex(index, true);
                    selected[0] = true;
                }
            });
        }
        Emulator.command(list, command);
    }

    /** The list of choices shown over the contact list next (Emulator.await may give the contact list back). */
    static List popup(MIDlet midlet, List contacts) throws Exception {
        Displayable shown;
        do shown = Emulator.await(midlet, List.class); while (shown == contacts);
        return (List) shown;
    }

    /** The row of that text; the list is rebuilt as news comes, so it is read again until it shows it. */
    static int row(List list, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(text)) return i;
            } catch (IndexOutOfBoundsException e) {
                // rebuilt while read
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + text);
    }
}
