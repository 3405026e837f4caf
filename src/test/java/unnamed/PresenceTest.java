package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;
import org.junit.Test;

/** Two accounts sign on through the OSCAR stand-in; each sees the other come, change and go. */
public class PresenceTest {
    @Test
    public void eachSeesTheOtherComeChangeAndGo() throws Exception {
        OscarServer server = Oscar.start();
        server.roster("1001").addBuddy("Friends", "1002", "Bob");
        server.roster("1002").addBuddy("Work", "1001", "Ann");
        MIDlet midlet = Emulator.start("unnamed.App");
        List list = Oscar.enterAccount(midlet, "1001", "one");
        IcqAccount bob = new IcqAccount();
        bob.setUin("1002");
        bob.password = "two";
        App.getInstance().addAccount(bob);
        // Ann is the account entered in the start form, so she is first in the account list.
        IcqAccount ann = (IcqAccount) App.getInstance().getAccounts()[0];

        Oscar.command(list, "1001", "connect");
        Oscar.command(list, "1002", "connect");
        // Both sides must see each other online (presence 3) before the list rows are checked.
        Oscar.await(ann, "1002", item -> item.getPresence() == 3, "online");
        Oscar.await(bob, "1001", item -> item.getPresence() == 3, "online");
        // The group row "Friends" comes at row 1, just above its buddy "Bob" at row 2.
        assertEquals(2, Oscar.row(list, "Bob"));
        assertEquals("Friends", list.getString(1));
        assertNotNull(list.getImage(2));

        bob.setStatus(2, null);
        Oscar.await(ann, "1002", item -> item.getPresence() == 2, "away");
        // The two texts reach Ann joined by one space, "Out for lunch", as Bob's away message.
        bob.setStatus(5, "Out", "for lunch");
        Oscar.await(ann, "1002", item -> item.getMood() == 5 && "Out for lunch".equals(item.getAwayMessage()),
                "mood 5 and its text");

        Oscar.command(list, "1002", "disconnect");
        Oscar.await(ann, "1002", item -> !item.isOnline(), "offline");
    }

}
