package unnamed;

import java.util.function.Predicate;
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
}
