package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** A contact's status view, and its away-text request answered by the other client through the stand-in. */
public class StatusViewTest {
    @Test
    public void viewShowsTheStatusAndTheAnsweredAwayText() throws Exception {
        Oscar.startBuddies();
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount[] both = Oscar.signOnBoth(midlet);
        IcqAccount ann = both[0];
        IcqAccount bob = both[1];
        bob.setStatus(5, "Out", "for lunch");
        Oscar.await(ann, "1002", item -> "Out for lunch".equals(item.getAwayMessage()), "the xStatus text");

        List list = (List) Emulator.current(midlet);
        Emulator.select(list, Oscar.row(list, "Bob"));
        List menu = Oscar.popup(midlet, list);
        Emulator.select(menu, Oscar.row(menu, "status_view"));
        Form view = (Form) Emulator.await(midlet, Form.class);
        shows(view, "g3|j3|");
        shows(view, "xstatus_5|Out for lunch|");
        Emulator.command(view, "g1");
        Form content = (Form) Emulator.await(midlet, Form.class);
        shows(content, "Out for lunch");
        Emulator.command(content, "back");

        // Bob's text changes without a new presence: only the request (f4) and his answer bring it.
        bob.owner.message = "back at two";
        Emulator.command(view, "f4");
        shows(view, "xstatus_5|Out back at two|");
    }

    /** Waits until the view shows these lines one after another. */
    private static void shows(Form view, String lines) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!text(view).contains(lines) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(text(view), text(view).contains(lines));
    }

    private static String text(Form view) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < view.size(); i++) {
            if (view.get(i) instanceof StringItem) text.append(((StringItem) view.get(i)).getText().trim()).append('|');
        }
        return text.toString();
    }
}
