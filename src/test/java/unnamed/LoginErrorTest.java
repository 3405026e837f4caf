/*
 * Signs in with password "three", which the test server rejects, and checks that the alert shows
 * the mapped error code in decimal and that the account stays disconnected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** A wrong password is shown as the error PacketHandler maps the server's code 5 to (0x6F). */
public class LoginErrorTest {
    @Test
    public void wrongPasswordIsShown() throws Exception {
        Oscar.start();
        MIDlet midlet = Emulator.start("unnamed.App");
        List list = Oscar.enterAccount(midlet, "1001", "three");
        Emulator.command(list, "connect");
        Alert alert = (Alert) Emulator.await(midlet, Alert.class);
        // String.valueOf gives the code's decimal text, not its hex form.
        assertEquals(String.valueOf(0x6F), alert.getString());
        assertFalse(App.getInstance().getAccounts()[0].isConnected());
    }
}
