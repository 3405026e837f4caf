package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import pageserver.PageServer;

/** The file manager on MicroEmulator's file system, rooted in a temporary folder. */
public class FileManagerTest {
    private static File root;
    private static Stand stand;
    private static AppContext controller;

    @BeforeClass
    public static void start() throws Exception {
        root = Emulator.fileRoot();
        // A media folder of the phone, as JSR-75 names it.
        System.setProperty("fileconn.dir.photos", "file:///e/photos/");
        new File(root, "e/photos").mkdirs();
        stand = new Stand(null, Emulator.FILES);
        controller = stand.browser;
    }

    @Test
    public void listsRootsAndMediaEntersGoesUpAndClosesAtTheRoot() throws Exception {
        file("e/walk/a.txt", "a");
        Message under = page();
        FileManager.lastPath = "/";
        controller.openFiles(0, 0);
        assertEquals("/", files().currentPath);
        assertEquals("fileMenuLabels[44]|c|e", rows());
        focus("e");
        press('5');
        assertEquals("/e/", files().currentPath);
        assertTrue(rows(), rows().startsWith("..|") && rows().indexOf("|walk") != -1);
        focus("walk");
        press('5');
        assertEquals("..|a.txt", rows());
        press(-7);
        assertEquals("/e/", files().currentPath);
        focus("..");
        press('5');
        assertEquals("/", files().currentPath);
        // Back at the root leaves the file manager: the page under it is back.
        press(-7);
        assertNull(controller.view.content);
        assertEquals(under, page());
    }

    @Test
    public void theCurrentPathIsDrawnOverTheList() throws Exception {
        file("e/path/a.txt", "a");
        open("path");
        // The path line, in the page's text colour, fills the top line of the view.
        Image shot = Image.createImage(AppContext.screenWidth, AppContext.screenHeight);
        controller.paint(shot.getGraphics());
        int[] line = new int[AppContext.screenWidth * NetUtil.fontHeight(page().baseFont)];
        shot.getRGB(line, 0, AppContext.screenWidth, 0, 0, AppContext.screenWidth, line.length / AppContext.screenWidth);
        int ink = 0;
        for (int i = 0; i < line.length; i++) if ((line[i] & 0xFFFFFF) == 0) ink++;
        assertTrue(ink > 0);
        close();
    }

    @Test
    public void deletesOnlyAfterConfirmation() throws Exception {
        File doomed = onFile("e/del/x.txt", DELETE);
        // Cancel keeps the file.
        press(-7);
        assertTrue(doomed.exists());
        menu(DELETE);
        press(-6);
        succeeded();
        assertFalse(doomed.exists());
        close();
    }

    @Test
    public void copiesThenPastesIntoAnotherFolder() throws Exception {
        new File(root, "e/to").mkdirs();
        onFile("e/from/c.txt", COPY);
        focus("..");
        press('5');
        focus("to");
        press('5');
        menu(PASTE);
        File pasted = new File(root, "e/to/c.txt");
        succeeded();
        assertEquals("e/from/c.txt", new String(Files.readAllBytes(pasted.toPath()), "UTF-8"));
        close();
    }

    @Test
    public void pasteWithNothingCopiedIsRefused() throws Exception {
        new File(root, "e/empty").mkdirs();
        open("empty");
        // The menu keeps paste disabled (PopupMenu asks hasPendingName), and the action itself
        // answers with the code's error.
        assertFalse(files().hasPendingName());
        files().onAction((byte) 3);
        assertEquals(WebClient.fileMenuLabels[18], hint());
        close();
    }

    @Test
    public void renamesThroughItsForm() throws Exception {
        File old = onFile("e/ren/old.txt", RENAME);
        assertEquals("ext:fls-rename", page().pageId);
        Control name = control(page(), "n");
        assertEquals("old.txt", name.text);
        name.setText("new.txt");
        press(-6);
        succeeded();
        assertTrue(new File(root, "e/ren/new.txt").exists());
        assertFalse(old.exists());
        close();
    }

    @Test
    public void showsPropertiesOfAFile() throws Exception {
        File f = onFile("e/prop/p.txt", PROPERTIES);
        assertEquals("ext:fls-attribute", page().pageId);
        String text = Stand.text(page());
        assertTrue(text, text.indexOf("p.txt") != -1);
        assertTrue(text, text.indexOf("/e/prop/") != -1);
        assertTrue(text, text.indexOf(NetUtil.formatSize(f.length())) != -1);
        assertTrue(text, text.indexOf(NetUtil.formatDate(-1, 0, f.lastModified())) != -1);
        assertTrue(text, text.indexOf("\u0414\u0430") != -1);
        // Cancel goes back to the listing.
        press(-7);
        assertEquals("ext:fls", page().pageId);
        close();
    }

    @Test
    public void opensASavedPageInTheBrowser() throws Exception {
        String site = savePage(new File("stubs/site"), "page2.html", "e/saved/p2.uhtml");
        file("e/saved/notes.txt", "not a page");
        Settings.savedNandPath = "/e/saved/";
        // The downloads action (45) shows storage 1: folders and saved pages only; fire on a page
        // opens it (action 20).
        controller.runCommand((byte) 45);
        assertEquals("..|p2.uhtml", rows());
        focus("p2.uhtml");
        press('5');
        assertNull(controller.view.content);
        assertEquals(site, page().url);
        assertTrue(Stand.text(page()).indexOf("Reached by a link.") != -1);
    }

    @Test
    public void savesTheFocusedImageIntoAPickedFolder() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        Files.copy(new File("stubs/site/logo.png").toPath(), new File(site, "logo.png").toPath());
        Files.write(new File(site, "pic.html").toPath(), "<html><body><a href=\"pic.html\"><img src=\"logo.png\"></a></body></html>".getBytes("UTF-8"));
        savePage(site, "pic.html", "e/pic.uhtml");
        new File(root, "e/pics").mkdirs();
        controller.open("/e/pic.uhtml");
        press(controller.getKeyCode(Canvas.DOWN));
        byte[] image = (byte[]) page().imageData.elementAt(0);

        Settings.savedPath = "/e/";
        controller.runCommand(AppContext.SAVE_IMAGE);
        focus("pics");
        press('5');
        // Mode 1's menu: choose this folder, close.
        press(-6);
        press('5');
        assertNull(controller.view.content);
        assertArrayEquals(image, Files.readAllBytes(new File(root, "e/pics/logo.png").toPath()));
        assertEquals("/e/pics/", Settings.savedPath);
    }

    @Test
    public void picksAFileForAFormFieldAndUploadsIt() throws Exception {
        file("e/up/u.txt", "uploaded bytes");
        controller.openUrl(stand.site("upload.html"), null, -1);
        stand.await(stand.site("upload.html"));
        Settings.savedPath = "/e/";
        stand.fire("upload");
        // Mode 2 starts at the last folder picked from; fire on a file picks it.
        assertEquals("/e/", files().currentPath);
        focus("up");
        press('5');
        focus("u.txt");
        press('5');
        assertNull(controller.view.content);
        assertEquals("/e/up/", Settings.savedPath);
        stand.fire("Send file");
        // The page server forwarded the multipart body; the answer page shows what was posted.
        String answer = Stand.text(stand.await(stand.site("answer.html")));
        assertTrue(answer, answer.indexOf("uploaded bytes") != -1);
    }

    // Driving the browser.

    /** Saves the page server's answer for a page of the site folder as a file of the phone; returns the page's address. */
    private static String savePage(File site, String name, String path) throws IOException {
        PageServer web = new PageServer(0, site, null);
        String address = "http://127.0.0.1:" + web.port() + "/site/" + name;
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.copy(new URL("http://127.0.0.1:" + web.port() + "/page?u=" + address).openStream(), f.toPath());
        web.stop();
        return address;
    }

    private static FileManager files() {
        return (FileManager) controller.view.content;
    }

    private static Message page() {
        return controller.view.getMessage();
    }

    private static void press(int key) {
        controller.keyPressed(key);
    }

    /** The file manager's menu items, as steps down from the first (paste: when enabled). */
    private static final int DELETE = 0, COPY = 1, RENAME = 2, PROPERTIES = 3, PASTE = 4;

    /** Opens the left soft key's menu and picks the item steps down from the first. */
    private static void menu(int steps) {
        press(-6);
        for (int i = 0; i < steps; i++) press(controller.getKeyCode(Canvas.DOWN));
        press('5');
    }

    /** Opens the file manager at /e/name/. */
    private static void open(String name) {
        FileManager.lastPath = "/";
        controller.openFiles(0, 0);
        focus("e");
        press('5');
        focus(name);
        press('5');
        assertEquals("/e/" + name + "/", files().currentPath);
    }

    /** Makes the file at path (its path as content), shows its folder and runs the menu item on it. */
    private static File onFile(String path, int item) throws IOException {
        File f = file(path, path);
        open(f.getParentFile().getName());
        focus(f.getName());
        menu(item);
        return f;
    }

    /** Close, the menu's last item (up from the first). */
    private static void close() {
        press(-6);
        press(controller.getKeyCode(Canvas.UP));
        press('5');
        assertNull(controller.view.content);
    }

    /** The listed rows' texts, joined by '|'. */
    private static String rows() {
        Message m = page();
        StringBuilder all = new StringBuilder();
        for (int e = 0; e < m.elementCount; e++) {
            if (all.length() > 0) all.append('|');
            all.append(NetUtil.decode(row(m, e).name));
        }
        return all.toString();
    }

    private static Control row(Message m, int element) {
        return (Control) m.controls.elementAt(m.itemLinks[m.elementItems[element]]);
    }

    /** Moves the focus down to the row, from the top. */
    private static void focus(String text) {
        Message m = page();
        m.selectedIndex = -1;
        int down = controller.getKeyCode(Canvas.DOWN);
        for (int i = 0; i <= 3 * m.elementCount; i++) {
            press(down);
            if (m.selectedIndex >= 0 && text.equals(NetUtil.decode(row(m, m.selectedIndex).name))) return;
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private static Control control(Message m, String name) {
        for (int i = 0; i < m.controls.size(); i++) {
            Control c = (Control) m.controls.elementAt(i);
            if (c.name != null && name.equals(NetUtil.decode(c.name))) return c;
        }
        throw new AssertionError("no field " + name);
    }


    private static String hint() throws Exception {
        java.lang.reflect.Field hint = AppContext.class.getDeclaredField("hint");
        hint.setAccessible(true);
        return (String) hint.get(controller);
    }

    private static File file(String path, String content) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** The background file task ends by reloading the folder and showing its result: success. */
    private static void succeeded() throws Exception {
        for (int i = 0; i < 100 && hint() == null; i++) Thread.sleep(50);
        assertEquals(WebClient.resultLabels[0], hint());
    }
}
