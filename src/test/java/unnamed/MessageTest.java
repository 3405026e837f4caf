package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import oscar.Client;
import oscar.OscarServer;
import org.junit.Test;

/**
 * M6: Ann writes to Bob from the chat the contact menu opens (Bob sees her typing, then the
 * message, and Ann marked in his list); Bob answers in UCS-2; another client writes to Ann on
 * channels 2 (UTF-8) and 4 and is added to her list as pending.
 */
public class MessageTest {
    @Test
    public void messagesAndTypingBetweenClients() throws Exception {
        OscarServer server = Oscar.start();
        server.roster("1001").addBuddy("Friends", "1002", "Bob");
        server.roster("1002").addBuddy("Friends", "1001", "Ann");
        MIDlet midlet = Emulator.start("unnamed.App");
        SmileyTest.setOption(88, 1);
        List list = Oscar.enterAccount(midlet, "1001", "one");
        IcqAccount ann = (IcqAccount) App.getInstance().getAccounts()[0];
        IcqAccount bob = new IcqAccount();
        bob.setUin("1002");
        bob.password = "two";
        App.getInstance().addAccount(bob);
        ann.connect();
        bob.connect();
        ListItem bobAtAnn = Oscar.await(ann, "1002", item -> item.isOnline(), "online");
        ListItem annAtBob = Oscar.await(bob, "1001", item -> item.isOnline(), "online");

        until(() -> row(list, "Bob") >= 0, "Bob listed");
        Emulator.select(list, row(list, "Bob"));
        List menu = (List) Emulator.await(midlet, List.class);
        Emulator.select(menu, 0);
        Emulator.command(Emulator.await(midlet, Form.class), "write");
        TextBox box = (TextBox) Emulator.await(midlet, TextBox.class);
        box.setString("Hello Bob");
        Oscar.await(bob, "1001", item -> item.hasFlag(ListItem.TYPING), "typing");
        Emulator.command(box, "send");
        Oscar.await(bob, "1001", item -> !item.hasFlag(ListItem.TYPING), "typing over");
        await(annAtBob, "Hello Bob");
        assertTrue(ChatScreen.get(bobAtAnn).getContent().endsWith("Hello Bob"));
        until(() -> row(list, "Ann (1)") >= 0, "Ann marked");

        ChatScreen.get(annAtBob).send("Привет, Ann");
        await(bobAtAnn, "Привет, Ann");
        assertEquals("read in the open chat", 0, ChatScreen.getUnread(bobAtAnn));

        Client other = new Client(server, 5190, "1003");
        other.sendRendezvous("1001", "Grüße ✓");
        other.sendOld("1001", "old style");
        ListItem stranger = Oscar.await(ann, "1003", item -> item.isPending(), "pending");
        await(stranger, "Grüße ✓");
        await(stranger, "old style");
        other.close();
    }

    /** Waits until the chat with the item shows the text. */
    private static void await(ListItem item, String text) throws InterruptedException {
        until(() -> ChatScreen.get(item).getContent().indexOf(text) >= 0, text);
    }

    /** Waits for what the other threads do; the contact list is rebuilt on each change. */
    private static void until(BooleanSupplier done, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !test(done); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("not seen: " + what);
    }

    private static boolean test(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** The row of that text; -1 while the list has none. */
    private static int row(List list, String text) {
        for (int i = 0; i < list.size(); i++) if (text.equals(list.getString(i))) return i;
        return -1;
    }
}
