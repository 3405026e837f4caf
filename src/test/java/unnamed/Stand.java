package unnamed;

import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import pageserver.PageServer;

/** The browser started against the page server and service stand-ins on loopback. */
final class Stand {
    final PageServer server;
    final MIDlet midlet;
    final AppContext browser;

    /** entries: the service's entry folder, or null for none; options: more launcher options. */
    Stand(File entries, String... options) throws Exception {
        server = new PageServer(0, new File("stubs/site"), entries);
        String jad = new String(Files.readAllBytes(new File("suite.jad").toPath()), "UTF-8")
                .replace("127.0.0.1:8086", "127.0.0.1:" + server.port());
        File copy = File.createTempFile("suite", ".jad");
        Files.write(copy.toPath(), jad.getBytes("UTF-8"));
        Emulator.jad = copy.getPath();
        midlet = Emulator.start("unnamed.WebClient", options);
        browser = (AppContext) Emulator.current(midlet);
    }

    String site(String page) {
        return "http://127.0.0.1:" + server.port() + "/site/" + page;
    }

    /** Types text into the TextBox shown and presses its OK. */
    void type(String text) throws Exception {
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString(text);
        ok(box);
    }

    private Displayable answered;

    /** Waits for a new screen of that class (setCurrent takes effect on the emulator's event thread). */
    Displayable shown(Class<?> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Displayable d = Emulator.current(midlet);
            if (type.isInstance(d) && d != answered) return answered = d;
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Presses the OK command of the screen shown (a TextBox or a List). */
    void ok(Displayable screen) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(find(screen), screen);
    }

    private static Command find(Displayable screen) {
        try {
            java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (java.util.Vector<?>) commands.invoke(screen)) {
                if (((Command) c).getCommandType() == Command.OK) return (Command) c;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no OK command");
    }

    /** Waits until the page shown is url's and loaded; returns it. */
    Message await(String url) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Message m = browser.view.getMessage();
            if (m != null && url.equals(m.url) && browser.view.loadState == 0) return m;
            if (browser.failure != null) throw new AssertionError(browser.failure);
        }
        throw new AssertionError("no page " + url + ", shown " + browser.view.getMessage().url);
    }

    /**
     * Focuses the first element whose label contains part and presses fire: a link's label is its
     * address and first text, a control's "[name=value]".
     */
    void fire(String part) {
        Message m = browser.view.getMessage();
        m.flush();
        for (int e = 0; e < m.elementCount; e++) {
            m.selectedIndex = (short) e;
            int item = m.elementItems[e];
            String label = "";
            if (m.itemTypes[item] == 4) {
                label = Display.linkInfo(m)[0] + " " + (m.itemSubtypes[item] == 0
                        ? new String((char[]) m.texts.elementAt(NetUtil.readInt(m.layoutBytes, m.itemOffsets[item] + 16))) : "");
            } else if (m.itemTypes[item] == 12) {
                Control c = (Control) m.controls.elementAt(m.itemLinks[item]);
                label = "[" + NetUtil.decode(c.name) + "=" + c.text + "]";
            }
            if (label.indexOf(part) >= 0) {
                browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        throw new AssertionError("no element " + part);
    }

    /** Picks option i on the List shown and presses its OK. */
    void choose(int i) throws InterruptedException {
        List list = (List) shown(List.class);
        list.setSelectedIndex(i, true);
        ok(list);
    }

    /** All the page's text runs, one a line. */
    static String text(Message page) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < page.texts.size(); i++) all.append((char[]) page.texts.elementAt(i)).append('\n');
        return all.toString();
    }
}
