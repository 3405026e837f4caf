package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;
import oscar.Roster;
import org.junit.Test;

/** A status chosen in the status menu reaches the other client; the invisible ones send their privacy mode. */
public class OwnStatusTest {
    @Test
    public void chosenStatusIsSeenWithItsPrivacy() throws Exception {
        OscarServer server = Oscar.startBuddies();
        server.roster("1002").put(new Roster.Item("1001", 0, 77, Roster.VISIBLE, new byte[0]));
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount ann = Oscar.signOnBoth(midlet)[0];
        List list = (List) Emulator.current(midlet);

        assertEquals(13, choose(midlet, list, "k3").size());
        Oscar.await(ann, "1002", item -> item.getPresence() == 11, "do not disturb");
        // invisible: privacy mode 3, so Ann, on Bob's visible list, still sees him
        choose(midlet, list, "l3");
        Oscar.await(ann, "1002", item -> item.getPresence() == 12, "invisible");
        // invisible for all: privacy mode 2, nobody sees him
        choose(midlet, list, "m3");
        Oscar.await(ann, "1002", item -> item.getPresence() == 0, "gone");
        // back online, then privacy mode 4 (code 2) chosen in the privacy menu hides him again
        choose(midlet, list, "j3");
        Oscar.await(ann, "1002", item -> item.getPresence() == 3, "online");
        Oscar.command(list, "1002", "privacy");
        List modes = Oscar.popup(midlet, list);
        Emulator.select(modes, Oscar.row(modes, "privacy_4"));
        Oscar.await(ann, "1002", item -> item.getPresence() == 0, "hidden");
    }

    /** Bob's status menu, and the status of that name chosen in it. */
    private static List choose(MIDlet midlet, List list, String status) throws Exception {
        Oscar.command(list, "1002", "status");
        List menu = Oscar.popup(midlet, list);
        Emulator.select(menu, Oscar.row(menu, status));
        return menu;
    }
}
