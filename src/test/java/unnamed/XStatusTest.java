/*
 * Drives the app in the emulator with two accounts signed on, and checks from Ann's side, through
 * her entry for UIN 1002, what the app's account sends: an xStatus title, then its text, then the
 * clearing, each step waiting for the state the step before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** An xStatus picked with its title, then its text, then cleared; the titles are there after a restart. */
public class XStatusTest {
    @Test
    public void xStatusIsSentClearedAndKept() throws Exception {
        Oscar.startBuddies();
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount ann = Oscar.signOnBoth(midlet)[0];
        List list = (List) Emulator.current(midlet);

        TextBox title = pick(midlet, list, "xstatus_5");
        assertEquals(128, title.getMaxSize());
        title.setString("Out");
        Emulator.command(title, "ok");
        // Ann's entry must show mood 5 with the title alone as its away message before the text is
        // added.
        Oscar.await(ann, "1002", item -> item.getMood() == 5 && "Out".equals(item.getAwayMessage()), "mood 5, Out");

        Oscar.command(list, "1002", "xstatus_text");
        Form form = (Form) Emulator.await(midlet, Form.class);
        ((TextField) form.get(1)).setString("for lunch");
        Emulator.command(form, "ok");
        // Title and text arrive joined by one space: "Out" and "for lunch" give "Out for lunch".
        Oscar.await(ann, "1002", item -> "Out for lunch".equals(item.getAwayMessage()), "its text");

        Oscar.command(list, "1002", "xstatus");
        List menu = Oscar.popup(midlet, list);
        // Row c4 clears the xStatus, which Ann sees as mood -1.
        Emulator.select(menu, Oscar.row(menu, "c4"));
        Oscar.await(ann, "1002", item -> item.getMood() == -1, "no mood");

        midlet = Emulator.restart();
        // The cleared xStatus still offers its stored title after the restart.
        assertEquals("Out", pick(midlet, (List) Emulator.current(midlet), "xstatus_5").getString());
    }

    /** Bob's xStatus menu, that xStatus chosen, and the request of its title that follows. */
    private static TextBox pick(MIDlet midlet, List list, String name) throws Exception {
        Oscar.command(list, "1002", "xstatus");
        List menu = Oscar.popup(midlet, list);
        Emulator.select(menu, Oscar.row(menu, name));
        return (TextBox) Emulator.await(midlet, TextBox.class);
    }
}
