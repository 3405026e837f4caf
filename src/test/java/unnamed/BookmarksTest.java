package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import pageserver.PageServer;

/** Job B8: the bookmarks screen (BookmarkScreen) over its record store "B". */
public class BookmarksTest {
    private static AppContext controller;

    @BeforeClass
    public static void start() throws Exception {
        controller = (AppContext) Emulator.current(Emulator.start("unnamed.WebClient"));
    }

    /** Each test starts on the start page with the store holding the lines given to seed(). */
    @Before
    public void clear() {
        controller.closeScreen();
        BookmarkScreen.saveToStore(new Vector(), 0);
    }

    /** Import: "name|parent catalog|address" lines, catalogs first whatever their order. */
    private static void seed(String[] lines) {
        for (int i = 0; i < lines.length; i++) BookmarkScreen.queueSeedEntry(lines[i]);
        assertTrue(BookmarkScreen.loadSeeds());
    }

    private static final String[] TREE = {"Site|News|http://127.0.0.1/a", "News||", "Mail||http://127.0.0.1/m"};

    @Test
    public void opensFromTheMainMenuAndFromItsHotkeys() {
        // Main menu: the bookmarks submenu (above View, '7') holds bookmarks (4) and add bookmark (13).
        press(-6);
        press('7');
        press(controller.getKeyCode(Canvas.LEFT));
        press(controller.getKeyCode(Canvas.UP));
        press(controller.getKeyCode(Canvas.RIGHT));
        press(controller.getKeyCode(Canvas.FIRE));
        assertTrue(controller.view.content instanceof BookmarkScreen);
        assertEquals("ext:bmk", page().pageId);
        press(-7);
        assertNull(controller.view.content);
        // Hotkeys '#' '2' (bookmarks) and '#' '4' (add bookmark).
        press('#');
        press('2');
        assertEquals("ext:bmk", page().pageId);
        press(-7);
        press('#');
        press('4');
        assertEquals("ext:bmk-add-bookmark", page().pageId);
        press(-7);
        assertNull(controller.view.content);
    }

    @Test
    public void catalogsOpenInPlaceAndBackLeavesAtTheRoot() {
        seed(TREE);
        controller.openBookmarks();
        assertEquals("ext:bmk", page().pageId);
        assertEquals("News|Mail", rows());
        focus("News");
        press('5');
        assertEquals(" .. |Site", rows());
        assertEquals("bookmarkLabels[0] /News/", page().title);
        press(-7);
        assertEquals("News|Mail", rows());
        press(-7);
        assertNull(controller.view.content);
        assertEquals("ext:lp:lp_navi", page().url);
    }

    @Test
    public void aBookmarkOpensItsPage() throws Exception {
        PageServer server = new PageServer(0, new File("stubs/site"), null);
        AppContext.pageServer = "http://127.0.0.1:" + server.port() + "/page";
        String address = "http://127.0.0.1:" + server.port() + "/site/page2.html";
        seed(new String[] {"Second||" + address});
        controller.openBookmarks();
        focus("Second");
        press('5');
        assertNull(controller.view.content);
        for (int i = 0; i < 100 && !address.equals(page().url); i++) Thread.sleep(50);
        assertEquals(address, page().url);
        server.stop();
    }

    @Test
    public void theStartPageListsThemAndOpensACatalogInPlace() {
        seed(TREE);
        controller.runCommand((byte) 1);
        Message home = page();
        assertEquals("News|Mail", rows());
        focus("News");
        press(controller.getKeyCode(Canvas.FIRE));
        assertTrue(home == page());
        assertEquals(" .. |Site", rows());
        controller.runCommand((byte) 1);
        assertEquals("ext:lp:lp_navi", page().url);
        assertEquals("News|Mail", rows());
    }

    @Test
    public void addsTheShownPageFromItsForm() {
        controller.addBookmark();
        assertEquals("ext:bmk-add-bookmark", page().pageId);
        assertEquals("ext:lp:lp_navi", field("v").text);
        field("n").setText("Home");
        press(-6);
        assertNull(controller.view.content);
        assertEquals("Home", node(stored(), "Home").title);
        // The start page's favourites block lists it.
        assertEquals("Home", rows());
    }

    @Test
    public void addsACatalogAndABookmarkIntoIt() {
        controller.openBookmarks();
        act(22);
        field("n").setText("Docs");
        press(-6);
        assertEquals("Docs", rows());
        act(21);
        field("n").setText("Spec");
        field("v").setText("http://127.0.0.1/spec");
        Control catalogs = field("cl");
        assertEquals("bookmarkLabels[27]", catalogs.text);
        catalogs.selection[0] = 1;
        press(-6);
        Vector all = stored();
        assertEquals(node(all, "Docs").endIndex, node(all, "Spec").index);
        assertEquals("http://127.0.0.1/spec", node(all, "Spec").url);
        // An empty name is refused with the code's message.
        act(21);
        press(-6);
        assertEquals("ext:bmk-add-bookmark", page().pageId);
    }

    @Test
    public void editsABookmark() {
        seed(TREE);
        controller.openBookmarks();
        focus("Mail");
        act(11);
        assertEquals("ext:bmk-mod-bookmark", page().pageId);
        assertEquals("http://127.0.0.1/m", field("v").text);
        field("n").setText("Post");
        press(-6);
        assertEquals("News|Post", rows());
        assertEquals("http://127.0.0.1/m", node(stored(), "Post").url);
    }

    @Test
    public void deletesACatalogWithItsEntriesOnlyAfterConfirmation() {
        seed(TREE);
        controller.openBookmarks();
        focus("News");
        act(12);
        press(-7);
        assertEquals(3, stored().size());
        act(12);
        press(-6);
        assertEquals("Mail", rows());
        assertEquals(1, stored().size());
    }

    @Test
    public void deletesAllAfterConfirmation() {
        seed(TREE);
        controller.openBookmarks();
        act(4);
        press(-6);
        assertEquals("", rows());
        assertEquals(0, stored().size());
    }

    @Test
    public void movesUpAndDownAmongItsSiblings() {
        seed(new String[] {"A||http://a/", "B||http://b/", "C||http://c/"});
        controller.openBookmarks();
        focus("B");
        act(13);
        assertEquals("B|A|C", rows());
        focus("A");
        act(14);
        assertEquals("B|C|A", rows());
        assertEquals("B", ((CacheNode) stored().elementAt(0)).title);
    }

    @Test
    public void movesToACatalogButNotIntoItsOwnSubtree() {
        seed(new String[] {"Outer||", "Inner|Outer|", "Deep|Inner|", "Page||http://p/"});
        controller.openBookmarks();
        focus("Outer");
        act(15);
        assertEquals("ext:bmk-list-catalog", page().pageId);
        // Only the root is offered: Outer itself and the catalogs under it are not.
        assertEquals("-1", choices());
        press(-7);
        focus("Page");
        act(15);
        assertEquals("-1|1|2|3", choices());
        radio("2").checked = true;
        radio("-1").checked = false;
        press(-6);
        assertEquals(2, node(stored(), "Page").index);
        assertEquals(" .. |Deep|Page", rows());
    }

    @Test
    public void theListIsThereAfterARestart() {
        seed(TREE);
        AppContext again = new AppContext((WebClient) controller.midlet);
        again.start();
        Message home = again.view.getMessage();
        assertTrue(home.view instanceof BookmarkScreen);
        assertEquals(3, ((BookmarkScreen) home.view).entries.size());
        controller.show();
    }

    @Test
    public void exportsVisibleEntriesAsImportLines() {
        seed(new String[] {"News||", "A|News|http://x/?q=1|2"});
        assertEquals("Site Name | higher level directory | URL `News||`A|News|http://x/?q=1%7C2`",
                BookmarkScreen.exportBookmarks());
    }

    @Test
    public void theMenuEnablesByTheFocusedRow() throws Exception {
        seed(new String[] {"News||", "A|News|http://a/", "B|News|http://b/", "C|News|http://c/"});
        controller.openBookmarks();
        focus("News");
        press('5');
        // A middle row: edit, delete, up, down, the "add" submenu and item 5; back (7) needs a history.
        focus("B");
        press(-6);
        assertEquals("11 12 13 14 0 5", enabled());
        press(-7);
        focus("C");
        press(-6);
        assertEquals("11 12 13 0 5", enabled());
        press(-7);
        // The ".." row is no entry.
        focus(" .. ");
        press(-6);
        assertEquals("0 5", enabled());
        press(-7);
    }

    // Driving the browser.

    private static Message page() {
        return controller.view.getMessage();
    }

    private static void press(int key) {
        controller.keyPressed(key);
    }

    /** A menu item of the bookmarks screen (menu type -120 reaches the screen with its code). */
    private static void act(int code) {
        controller.view.content.onAction((byte) code);
    }

    private static Vector stored() {
        BookmarkScreen reader = new BookmarkScreen(controller, null, 4);
        reader.load();
        return reader.entries;
    }

    private static CacheNode node(Vector entries, String title) {
        for (int i = 0; i < entries.size(); i++) {
            CacheNode n = (CacheNode) entries.elementAt(i);
            if (title.equals(n.title)) return n;
        }
        throw new AssertionError(title);
    }

    private static Control control(Message m, int element) {
        return (Control) m.controls.elementAt(m.itemLinks[m.elementItems[element]]);
    }

    /** The bookmark rows' names, joined by '|'. */
    private static String rows() {
        Message m = page();
        StringBuilder all = new StringBuilder();
        for (int e = 0; e < m.elementCount; e++) {
            if (m.elementTypes[e] != -120) continue;
            if (all.length() > 0) all.append('|');
            all.append(control(m, e).text);
        }
        return all.toString();
    }

    private static void focus(String text) {
        Message m = page();
        for (int e = 0; e < m.elementCount; e++) {
            if (m.elementTypes[e] == -120 && text.equals(control(m, e).text)) {
                m.selectedIndex = (short) e;
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows());
    }

    private static Control field(String name) {
        Vector controls = page().controls;
        for (int i = 0; i < controls.size(); i++) {
            Control c = (Control) controls.elementAt(i);
            if (c.name != null && name.equals(NetUtil.decode(c.name))) return c;
        }
        throw new AssertionError(name);
    }

    /** The move form's catalog choices (radio values), joined by '|'. */
    private static String choices() {
        StringBuilder all = new StringBuilder();
        Vector controls = page().controls;
        for (int i = 0; i < controls.size(); i++) {
            Control c = (Control) controls.elementAt(i);
            if (c.sub != 3) continue;
            if (all.length() > 0) all.append('|');
            all.append(c.text);
        }
        return all.toString();
    }

    private static Control radio(String value) {
        Vector controls = page().controls;
        for (int i = 0; i < controls.size(); i++) {
            Control c = (Control) controls.elementAt(i);
            if (c.sub == 3 && value.equals(c.text)) return c;
        }
        throw new AssertionError(value);
    }

    /** The codes of the shown menu's enabled items on its first level. */
    private static String enabled() throws Exception {
        PopupMenu menu = controller.view.popupMenu;
        Field root = PopupMenu.class.getDeclaredField("rootItem");
        root.setAccessible(true);
        CacheNode first = ((CacheNode) root.get(menu)).firstChild, n = first;
        StringBuilder codes = new StringBuilder();
        do {
            if (n.enabled) codes.append(codes.length() > 0 ? " " : "").append(n.code);
            n = n.next;
        } while (n != first);
        return codes.toString();
    }
}
