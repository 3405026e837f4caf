package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;
import org.junit.Test;

/**
 * What one client does to the list reaches the other as events, shown and logged: "you were
 * added", authorisation asked, refused and granted, and the removal by the server when the other
 * asks to be taken off the list.
 */
public class AuthorisationTest {
    @Test
    public void eachSeesWhatTheOtherDid() throws Exception {
        OscarServer server = Oscar.startBuddies();
        server.lists.requireAuthorisation("1001");
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount[] both = Oscar.signOnBoth(midlet);
        IcqAccount ann = both[0];
        IcqAccount bob = both[1];
        List list = (List) Emulator.current(midlet);

        // Bob takes Ann off his list and adds her again: now she wants to be asked first
        Menus.contact(midlet, list, "Ann", "K2");
        Menus.contacts(midlet, list, "1002", "add_contact");
        Menus.answer(midlet, "1001");
        shown(midlet, "added_you", "1001 1002: added_you");
        ListItem annAtBob = Oscar.await(bob, "1001", item -> !item.isAuthorized(), "awaiting authorisation");

        Menus.contact(midlet, list, "1001", "P2");
        Menus.answer(midlet, "please");
        Emulator.command(asked(midlet), "refuse");
        shown(midlet, "auth_refused", "1002 1001: auth_refused");
        Menus.contact(midlet, list, "1001", "P2");
        Menus.answer(midlet, "please");
        Emulator.command(asked(midlet), "grant");
        shown(midlet, "auth_granted", "1002 1001: auth_granted");
        assertTrue(annAtBob.isAuthorized());

        Menus.contact(midlet, list, "1001", "L2");
        shown(midlet, "removed", "1001 1002: o0");
        assertTrue(ann.findItem("1002").isRemoved());
    }

    /** The event's note over the screens, and its line in the event log. */
    private static void shown(MIDlet midlet, String title, String logged) throws Exception {
        assertEquals(title, ((Alert) Emulator.await(midlet, Alert.class)).getTitle());
        Menus.until(() -> EventLog.lines.contains(logged), logged);
    }

    /** Ann's side: the authorisation request with its reason, to grant or refuse. */
    private static Form asked(MIDlet midlet) throws Exception {
        Form form = (Form) Emulator.await(midlet, Form.class);
        Menus.await(form, "please");
        return form;
    }
}
