/*
 * Starts the messenger in an emulator and types accounts into the first-start form. It saves an
 * account with one group and one buddy, restarts, and checks that the account, its password and
 * its contact list are read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The account form (typed into at the first start), the stored account and its contacts after a restart. */
public class AccountTest {
    @Test
    public void accountAndContactsAreThereAfterRestart() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.App");
        Form form = (Form) Emulator.current(midlet);
        // a key on the form of the first start: the display's thread runs on
        Emulator.onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('1'));
        Emulator.onDisplay(() -> { });
        enter(form, "jack", "secret");
        // A UIN that is not a number is answered with an alert, and no account is stored.
        assertTrue(Emulator.await(midlet, Alert.class) instanceof Alert);
        assertEquals(0, App.getInstance().getAccounts().length);

        enter(form, "123456", "secret");
        // The numeric UIN is accepted and becomes the only stored account.
        Account account = App.getInstance().getAccounts()[0];
        Contact group = ((IcqAccount) account).newContact("Friends");
        account.contacts.addElement(group);
        ListItem buddy = account.createItem("654321", "Jill");
        // The buddy takes the group's id before it is added, so it is listed under "Friends".
        buddy.setGroupId(group.id);
        account.addToList(buddy);
        // Only what is saved here can be found again after the restart.
        account.save();

        midlet = Emulator.restart();
        account = App.getInstance().getAccounts()[0];
        assertEquals("123456", account.uin);
        assertEquals("secret", account.password);
        List list = (List) Emulator.await(midlet, List.class);
        // After the restart the group heads row 0 and Jill is listed beneath it in row 1.
        assertEquals(1, Oscar.row(list, "Jill"));
        assertEquals("Friends", list.getString(0));
        assertEquals("654321", account.findItem("654321").getAddress());
    }

    /**
     * The first field of the form takes the UIN and the second the password; "ok" submits both.
     */
    private static void enter(Form form, String uin, String password) throws Exception {
        ((TextField) form.get(0)).setString(uin);
        ((TextField) form.get(1)).setString(password);
        Emulator.command(form, "ok");
    }
}
