package unnamed;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;
import org.junit.Test;

/**
 * The pending item: a contact added while offline is kept only here across the login (option
 * 147), and its contact menu's "T" puts it on the server's list.
 */
public class PendingTest {
    @Test
    public void contactAddedOfflineGoesToTheServerFromItsMenu() throws Exception {
        OscarServer server = Oscar.start();
        server.roster("1001").group("Friends");
        MIDlet midlet = Emulator.start("unnamed.App");
        SmileyTest.setOption(147, 1);
        List list = Oscar.enterAccount(midlet, "1001", "one");
        IcqAccount ann = (IcqAccount) App.getInstance().getAccounts()[0];
        Emulator.command(list, "contacts");
        Menus.choose(midlet, list, "add_contact");
        Menus.answer(midlet, "1002");

        Emulator.command(list, "connect");
        Menus.until(() -> ann.findContact("Friends") != null, "the server's list");
        Oscar.await(ann, "1002", ListItem::isPending, "kept as pending");
        Menus.contact(midlet, list, "1002", "T");
        Menus.until(() -> server.roster("1001").has(0, "1002"), "the buddy on the server's list");
        assertFalse(ann.findItem("1002").isPending());
    }
}
