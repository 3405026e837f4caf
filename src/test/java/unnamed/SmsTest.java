/*
 * Starts the messenger and cancels the start form to reach the contact list. It then sends three
 * SMS through the list's "sms" command and form. Each is checked against what the emulator's SMS
 * connection recorded in Connection.SENT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** An SMS from the contact list's menu; a number shorter than six digits is dropped; a failed send is shown. */
public class SmsTest {
    @Test
    public void smsGoesToTheNumberTyped() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.App");
        Emulator.command(Emulator.await(midlet, Form.class), "cancel");
        // Five digits: nothing is recorded, which the size check of 1 after the next send
        // confirms.
        send(midlet, "12345", "not sent");
        send(midlet, "5551234", "hello");
        assertEquals(1, Connection.SENT.size());
        String[] sms = (String[]) Connection.SENT.elementAt(0);
        assertEquals("5551234", sms[0]);
        assertEquals("hello", sms[1]);

        // Once failing is set, a send shows an Alert titled "error" and SENT stays at one entry.
        Connection.failing = true;
        send(midlet, "5551234", "not sent either");
        assertEquals("error", ((Alert) Emulator.await(midlet, Alert.class)).getTitle());
        assertEquals(1, Connection.SENT.size());
    }

    /**
     * Field 0 takes the number and field 2 the text; field 1 is left as it is, and the form's "Q2"
     * command sends.
     */
    private static void send(MIDlet midlet, String number, String text) throws Exception {
        Emulator.command(Emulator.await(midlet, List.class), "sms");
        Form form = (Form) Emulator.await(midlet, Form.class);
        ((TextField) form.get(0)).setString(number);
        ((TextField) form.get(2)).setString(text);
        Emulator.command(form, "Q2");
    }
}
