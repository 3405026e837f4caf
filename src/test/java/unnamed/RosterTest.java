package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import oscar.Bytes;
import oscar.OscarServer;
import oscar.Roster;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Edits from the contact and "contacts" menus reach the stand-in's list, are acknowledged and
 * come back at the next login; the add the server refuses (the UIN wants authorisation) is made
 * again as awaiting it, while the account is saved from both threads (record stores in files: no
 * error reading them); a contact added offline goes on the server's list at the next login.
 */
public class RosterTest {
    @Test
    public void editsAreKeptOnTheServerAndComeBack() throws Exception {
        OscarServer server = Oscar.startBuddies();
        server.lists.requireAuthorisation("1003");
        Emulator.fileRoot();
        Vector<String> errors = new Vector<String>();
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR) errors.add(event.getMessage());
        });
        MIDlet midlet = Emulator.start("unnamed.App", "--rms", "file");
        IcqAccount ann = Oscar.signOnBoth(midlet)[0];
        List list = (List) Emulator.current(midlet);
        Roster roster = server.roster("1001");

        Menus.contacts(midlet, list, "1001", "add_group");
        Menus.answer(midlet, "Home");
        Menus.contact(midlet, list, "Bob", "M2");
        Menus.answer(midlet, "Robert");
        Menus.contact(midlet, list, "Robert", "62");
        Menus.choose(midlet, list, "Home");
        Menus.contact(midlet, list, "Robert", "visible_list");
        Menus.contacts(midlet, list, "Home", "add_contact");
        Menus.answer(midlet, "1003");
        Menus.until(() -> item(roster, "1003", 0) != null && Bytes.tlv(item(roster, "1003", 0).tlvs, 0, 12, 0x66) != null
                && item(roster, "1002", 2) != null, "the edits on the server");
        int home = item(roster, "Home", 1).group;
        assertEquals(home, item(roster, "1002", 0).group);
        assertTrue(new String(item(roster, "1002", 0).tlvs, "UTF-8").contains("Robert"));
        assertFalse(ann.findItem("1003").isAuthorized());
        assertEquals("[]", errors.toString());

        Menus.contact(midlet, list, "1003", "K2");
        Menus.until(() -> item(roster, "1003", 0) == null, "the delete on the server");

        ann.goOffline();
        ann.items.removeAllElements();
        ann.contacts.removeAllElements();
        Menus.contacts(midlet, list, "1001", "add_contact");
        Menus.answer(midlet, "1004");
        ann.connect();
        Menus.until(() -> item(roster, "1004", 0) != null && ann.findItem("1004") != null, "the contact added offline on the server");
        ListItem bob = Oscar.await(ann, "1002", item -> item.getPresence() == 3, "online again");
        assertEquals("Robert", bob.getName());
        assertEquals("Home", ann.findContact(bob).name);
        assertTrue(bob.isAllowed());
        assertEquals(null, ann.findItem("1003"));
    }

    /** The item of that name and type on the server's list, or null. */
    private static Roster.Item item(Roster roster, String name, int type) {
        for (Roster.Item item : roster.items()) if (item.name.equals(name) && item.type == type) return item;
        return null;
    }
}
