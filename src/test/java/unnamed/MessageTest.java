package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import oscar.Client;
import oscar.OscarServer;
import org.junit.Test;

/**
 * Ann writes to Bob from the chat the contact menu opens (Bob sees her typing, then the
 * message, and Ann marked in his list); Bob answers in UCS-2; another client writes to Ann on
 * channels 2 (UTF-8) and 4 and is added to her list as pending.
 */
public class MessageTest {
    @Test
    public void messagesAndTypingBetweenClients() throws Exception {
        OscarServer server = Oscar.startBuddies();
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount[] both = Oscar.signOnBoth(midlet);
        IcqAccount ann = both[0];
        IcqAccount bob = both[1];
        ListItem bobAtAnn = ann.findItem("1002");
        ListItem annAtBob = bob.findItem("1001");
        List list = (List) Emulator.current(midlet);

        Emulator.select(list, Oscar.row(list, "Bob"));
        Emulator.select(Oscar.popup(midlet, list), 0);
        Emulator.command(Emulator.await(midlet, TextEditor.class), "menu");
        Emulator.select(Oscar.popup(midlet, list), 0);
        TextBox box = (TextBox) Emulator.await(midlet, TextBox.class);
        box.setString("Hello Bob");
        Oscar.await(bob, "1001", item -> item.hasFlag(ListItem.TYPING), "typing");
        Emulator.command(box, "send");
        Oscar.await(bob, "1001", item -> !item.hasFlag(ListItem.TYPING), "typing over");
        await(annAtBob, "Hello Bob");
        assertTrue(ChatScreen.get(bobAtAnn).getContent().endsWith("Hello Bob"));
        Oscar.row(list, "Ann (1)");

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
        for (long end = System.currentTimeMillis() + 15000; ChatScreen.get(item).getContent().indexOf(text) < 0; Thread.sleep(50))
            assertTrue("not in the chat: " + text, System.currentTimeMillis() < end);
    }
}
