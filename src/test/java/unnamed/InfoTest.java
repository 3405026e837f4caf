/*
 * Runs a buddy server and an icon server on port 5191, signs on two accounts, and goes through the
 * contact list's menus. Bob's account edits its own details and the test polls the server's
 * directory until they land; Ann then opens Bob's info, which shows those details and later his
 * picture, searches by UIN for a known and an unknown number, and finally asks for info while
 * offline. Menus.await and Menus.until poll every 50 ms for up to 10 seconds, since each answer
 * arrives from the servers asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import oscar.IconServer;
import oscar.OscarServer;
import org.junit.Test;

/**
 * Bob's own details reach the directory; Ann sees them in Bob's info with his picture over
 * HTTP, finds him by UIN (and not a UIN nobody has), and offline sees only the name and UIN kept.
 */
public class InfoTest {
    @Test
    public void detailsSearchAndPicture() throws Exception {
        OscarServer server = Oscar.startBuddies();
        // The icon server hands out the 12 by 12 PNG below under Bob's UIN, which is what Bob's
        // info then fetches.
        IconServer icons = new IconServer(5191);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB), "png", png);
        icons.put("1002", png.toByteArray());
        MIDlet midlet = Emulator.start("unnamed.App");
        IcqAccount ann = Oscar.signOnBoth(midlet)[0];
        List list = (List) Emulator.current(midlet);

        Menus.contacts(midlet, list, "1002", "own_details");
        Form details = (Form) Emulator.await(midlet, Form.class);
        ((TextField) details.get(0)).setString("Robert");
        ((TextField) details.get(3)).setString("bob@example.org");
        Emulator.command(details, "ok");
        Menus.until(() -> "Robert".equals(server.directory.user("1002")[0]), "Bob's details stored");

        Menus.contact(midlet, list, "Bob", "info");
        Form info = (Form) Emulator.await(midlet, Form.class);
        // Menus.await joins the form's text lines with '|', so this pattern matches three lines in
        // a row.
        Menus.await(info, "Robert|UIN: 1002|email: bob@example.org");
        // The picture arrives after the text and is inserted as the form's first item.
        Menus.until(() -> info.get(0) instanceof ImageItem, "Bob's picture");
        Emulator.command(info, "back");

        Menus.contacts(midlet, list, "1001", "search");
        Menus.answer(midlet, "1002");
        Menus.await((Form) Emulator.await(midlet, Form.class), "Robert|UIN: 1002");
        Menus.contacts(midlet, list, "1001", "search");
        Menus.answer(midlet, "4242");
        Alert none = (Alert) Emulator.await(midlet, Alert.class);
        // A UIN nobody has gives an alert rather than a form.
        assertTrue(none.getString(), none.getString().equals("not_found"));

        ann.goOffline();
        ann.runCommand(ann.findItem("1002"), ListItem.INFO);
        // Offline, the info shows the list name Bob, not the directory's Robert, followed by the
        // UIN.
        Menus.await((Form) Emulator.await(midlet, Form.class), "Bob|UIN: 1002|");
    }
}
