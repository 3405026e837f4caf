/*
 * Drives the bookmarks screen through the running browser: each test writes a known set of entries
 * into the record store, opens the screen or the start page, moves the focus and presses keys or
 * runs menu codes, then checks the listed rows and what was stored. The helpers reach into the
 * shown Message: elements of type -120 are bookmark rows, controls are found by decoded name or
 * radio value, and the popup menu's items are read by reflection. A second BookmarkScreen that
 * loads from the same store is used to read back what was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import pageserver.PageServer;

/** The bookmarks screen (BookmarkScreen) over its record store "B". */
public class BookmarksTest {
    /**
     * Shared by all tests; the emulator and browser are started once per class, and each test
     * resets them in clear().
     */
    private static AppContext controller;

    @BeforeClass
    public static void start() throws Exception {
        // The screen the MIDlet shows is the browser's AppContext canvas, so the displayed object
        // doubles as the controller.
        controller = (AppContext) Emulator.current(Emulator.start("unnamed.WebClient"));
    }

    /** Each test starts on the start page with the store holding the entries given to store(). */
    @Before
    public void clear() {
        controller.closeScreen();
        // Writes an empty list with count 0, so no entries are left over from an earlier test.
        BookmarkScreen.saveToStore(new Vector(), 0);
    }

    /** Stores the entries as the screen does: ids 1, 2, ... in order; title, parent id, address (null: a catalog). */
    private static void store(Object... rows) {
        Vector entries = new Vector();
        for (int i = 0; i < rows.length; i += 3) {
            CacheNode n = new CacheNode();
            // endIndex is the entry's id, counted from 1 in argument order; index is the parent's
            // id, with -1 meaning the root.
            n.endIndex = (short) (i / 3 + 1);
            n.title = (String) rows[i];
            n.index = (Integer) rows[i + 1];
            n.url = rows[i + 2] == null ? "" : (String) rows[i + 2];
            // Flag 5 is written for catalogs (no address) and 4 for bookmarks, with the address
            // stored as an empty string for a catalog.
            n.flags = (byte) (rows[i + 2] == null ? 5 : 4);
            entries.addElement(n);
        }
        BookmarkScreen.saveToStore(entries, entries.size());
    }

    /**
     * Triples of title, parent id and address: News (id 1) is a root catalog, Site (id 2) lies
     * inside News, and Mail (id 3) is a root bookmark, so the root lists News|Mail.
     */
    private static final Object[] TREE = {"News", -1, null, "Site", 1, "http://127.0.0.1/a", "Mail", -1, "http://127.0.0.1/m"};

    @Test
    public void catalogsOpenInPlaceAndBackLeavesAtTheRoot() {
        store(TREE);
        controller.openBookmarks();
        assertEquals("ext:bmk", page().pageId);
        assertEquals("News|Mail", rows());
        focus("News");
        press('5');
        assertEquals(" .. |Site", rows());
        assertEquals("bookmarkLabels[0] /News/", page().title);
        // The first back key returns from the catalog to the root list; the second leaves the
        // bookmarks for the start page.
        press(-7);
        assertEquals("News|Mail", rows());
        press(-7);
        assertNull(controller.view.content);
        assertEquals("ext:lp:lp_navi", page().url);
    }

    @Test
    public void aBookmarkOpensItsPage() throws Exception {
        PageServer server = new PageServer(0, new File("stubs/site"), null);
        // Pages are fetched through the server's /page address, so the bookmark's address is
        // served from the stubs/site folder.
        AppContext.pageServer = "http://127.0.0.1:" + server.port() + "/page";
        String address = "http://127.0.0.1:" + server.port() + "/site/page2.html";
        store("Second", -1, address);
        controller.openBookmarks();
        focus("Second");
        press('5');
        assertNull(controller.view.content);
        // Loading is asynchronous: waits up to 100 × 50 ms for the shown page to carry the
        // bookmark's address.
        for (int i = 0; i < 100 && !address.equals(page().url); i++) Thread.sleep(50);
        assertEquals(address, page().url);
        server.stop();
    }

    @Test
    public void theStartPageListsThemAndOpensACatalogInPlace() {
        store(TREE);
        // Command 1 shows the start page, whose favourites block lists the same root entries.
        controller.runCommand((byte) 1);
        Message home = page();
        assertEquals("News|Mail", rows());
        focus("News");
        press(controller.getKeyCode(Canvas.FIRE));
        // The catalog opens inside the start page itself: the shown Message is still the same
        // object.
        assertTrue(home == page());
        assertEquals(" .. |Site", rows());
        // Running command 1 again returns the start page to the root of the list.
        controller.runCommand((byte) 1);
        assertEquals("ext:lp:lp_navi", page().url);
        assertEquals("News|Mail", rows());
    }

    @Test
    public void addsTheShownPageFromItsForm() {
        controller.addBookmark();
        assertEquals("ext:bmk-add-bookmark", page().pageId);
        // The address field starts with the shown page's address, here the start page.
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
        // Code 22 opens the form for a new catalog; code 21 further down opens the form for a new
        // bookmark.
        act(22);
        field("n").setText("Docs");
        press(-6);
        assertEquals("Docs", rows());
        act(21);
        field("n").setText("Spec");
        field("v").setText("http://127.0.0.1/spec");
        Control catalogs = field("cl");
        assertEquals("bookmarkLabels[27]", catalogs.text);
        // Choosing the second entry of the catalog list places the bookmark in Docs instead of the
        // root.
        catalogs.selection[0] = 1;
        press(-6);
        Vector all = stored();
        // The link holds when Spec's parent id equals Docs' own id.
        assertEquals(node(all, "Docs").endIndex, node(all, "Spec").index);
        assertEquals("http://127.0.0.1/spec", node(all, "Spec").url);
        // An empty name is refused with the code's message.
        act(21);
        // The name field is left empty, so submitting keeps the form shown instead of saving.
        press(-6);
        assertEquals("ext:bmk-add-bookmark", page().pageId);
    }

    @Test
    public void editsABookmark() {
        store(TREE);
        controller.openBookmarks();
        focus("Mail");
        // Code 11 opens the edit form for the focused entry, with its address already filled in.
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
        store(TREE);
        controller.openBookmarks();
        focus("News");
        act(12);
        // The first request is cancelled, so all three entries are still stored; the second is
        // confirmed and removes News together with Site, which lies inside it.
        press(-7);
        assertEquals(3, stored().size());
        act(12);
        press(-6);
        assertEquals("Mail", rows());
        assertEquals(1, stored().size());
    }

    @Test
    public void deletesAllAfterConfirmation() {
        store(TREE);
        controller.openBookmarks();
        // Code 4 asks to delete every entry; the key after it confirms.
        act(4);
        press(-6);
        assertEquals("", rows());
        assertEquals(0, stored().size());
    }

    @Test
    public void movesUpAndDownAmongItsSiblings() {
        store("A", -1, "http://a/", "B", -1, "http://b/", "C", -1, "http://c/");
        controller.openBookmarks();
        focus("B");
        // Code 13 moves the focused entry up and code 14 moves it down; the new order is written
        // to the store, so B becomes its first entry.
        act(13);
        assertEquals("B|A|C", rows());
        focus("A");
        act(14);
        assertEquals("B|C|A", rows());
        assertEquals("B", ((CacheNode) stored().elementAt(0)).title);
    }

    @Test
    public void movesToACatalogButNotIntoItsOwnSubtree() {
        // Outer (id 1) holds Inner (id 2), which holds Deep (id 3); Page (id 4) is a root
        // bookmark.
        store("Outer", -1, null, "Inner", 1, null, "Deep", 2, null, "Page", -1, "http://p/");
        controller.openBookmarks();
        focus("Outer");
        // Code 15 opens the move form, with one radio per catalog the entry may go to, valued by
        // that catalog's id.
        act(15);
        assertEquals("ext:bmk-list-catalog", page().pageId);
        // Only the root is offered: Outer itself and the catalogs under it are not.
        assertEquals("-1", choices());
        press(-7);
        focus("Page");
        act(15);
        assertEquals("-1|1|2|3", choices());
        // The radios are switched by hand: Inner (id 2) is chosen and the root is cleared, so the
        // screen then shows Inner's contents, Deep and the moved Page.
        radio("2").checked = true;
        radio("-1").checked = false;
        press(-6);
        assertEquals(2, node(stored(), "Page").index);
        assertEquals(" .. |Deep|Page", rows());
    }

    @Test
    public void theListIsThereAfterARestart() {
        store(TREE);
        // A second controller on the same MIDlet reads the record store afresh, as it would after
        // a restart.
        AppContext again = new AppContext((WebClient) controller.midlet);
        again.start();
        Message home = again.view.getMessage();
        assertTrue(home.view instanceof BookmarkScreen);
        assertEquals(3, ((BookmarkScreen) home.view).entries.size());
        // Shows the class's own controller again, so the tests after this one drive the screen
        // they expect.
        controller.show();
    }

    @Test
    public void theMenuEnablesByTheFocusedRow() throws Exception {
        // The catalog News holds A, B and C, so B has siblings on both sides and C is the last.
        store("News", -1, null, "A", 1, "http://a/", "B", 1, "http://b/", "C", 1, "http://c/");
        controller.openBookmarks();
        focus("News");
        press('5');
        // A middle row: edit, delete, up, down, the "add" submenu and item 5; back (7) needs a history.
        focus("B");
        // Opens the menu so enabled() can read it; the back key after each check closes it again.
        press(-6);
        assertEquals("11 12 13 14 0 5", enabled());
        press(-7);
        focus("C");
        press(-6);
        // C is the last row, so code 14 (down) is not offered.
        assertEquals("11 12 13 0 5", enabled());
        press(-7);
        // The ".." row is no entry.
        focus(" .. ");
        press(-6);
        assertEquals("0 5", enabled());
        press(-7);
    }

    @Test
    public void theMenusBackEntryLeavesTheBookmarksAndKeysStillWork() {
        // A page to go back to enables the entry (7).
        controller.runCommand((byte) 1);
        controller.openBookmarks();
        press(-6);
        press('7');
        assertNull(controller.view.content);
        press(-6);
        // After leaving, the menu still opens, which proves keys reach the browser again.
        assertEquals(1, controller.view.popupMenu.showState);
        press(-7);
    }

    @Test
    public void theEditAddressEntryOpensTheUrlBoxWithTheBookmarksAddress() throws Exception {
        store("Mail", -1, "http://127.0.0.1/m");
        controller.runCommand((byte) 1);
        focus("Mail");
        press('1'); // the focused favourite's context menu
        press('1'); // its first entry, edit address
        // The text box is shown on the display's own thread, so this waits up to 40 × 50 ms for it
        // to appear.
        for (int i = 0; i < 40 && !(controller.display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
        assertEquals("http://127.0.0.1/m", ((TextBox) controller.display.getCurrent()).getString());
        controller.show();
    }

    @Test
    public void theFavouritesTabListsABookmarkAddedLater() throws Exception {
        // A service whose side bar has the favourites tab and no portal page.
        File entries = Files.createTempDirectory("entries").toFile();
        Files.copy(new File("stubs/entries/icon.png").toPath(), new File(entries, "icon.png").toPath());
        // One entries line sets up a side bar with a favourites tab that opens ext:lp:lp_favor.
        Files.write(new File(entries, "entries.txt").toPath(), "sl_side_bar sl_side_bar links Favourites|ext:lp:lp_favor|icon.png\n".getBytes("UTF-8"));
        PageServer server = new PageServer(0, null, entries);
        controller.getAdCache().setDefaultUrl("127.0.0.1:" + server.port() + "/usquery.php");
        controller.queryService();
        // The service answers in the background; waits up to ten seconds for the favourites page
        // to exist.
        for (int i = 0; i < 200 && controller.findPage("lp_favor") == null; i++) Thread.sleep(50);
        controller.addBookmark();
        field("n").setText("Home");
        press(-6);
        // The tab's page, not the shown one, must list the bookmark added after the tab was made.
        assertEquals("Home", rows(controller.findPage("lp_favor")));
        // Removes the side bar so it does not stay for later tests.
        controller.clearSideBar();
        server.stop();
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
        // A second screen over the same store, used only to read back the saved entries after
        // load().
        BookmarkScreen reader = new BookmarkScreen(controller, null, 4);
        reader.load();
        return reader.entries;
    }

    private static CacheNode node(Vector entries, String title) {
        for (int i = 0; i < entries.size(); i++) {
            CacheNode n = (CacheNode) entries.elementAt(i);
            if (title.equals(n.title)) return n;
        }
        // Fails the test with the missing title, so a wrong name shows up in the report.
        throw new AssertionError(title);
    }

    private static Control control(Message m, int element) {
        // Maps an element to its item through elementItems, then to its control through itemLinks.
        return (Control) m.controls.elementAt(m.itemLinks[m.elementItems[element]]);
    }

    /** The bookmark rows' names, joined by '|'. */
    private static String rows() {
        return rows(page());
    }

    private static String rows(Message m) {
        StringBuilder all = new StringBuilder();
        for (int e = 0; e < m.elementCount; e++) {
            // Only elements of type -120 are bookmark rows; other blocks of the page are skipped.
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
                // Sets the focus directly on the row without any key presses, so no scrolling or
                // key handling takes part.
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
            // Control names are stored encoded, so they are decoded with NetUtil.decode before
            // comparing.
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
            // Only radio controls (sub 3) are kept; their text holds the target catalog's id.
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
        // rootItem is private, so it is read by reflection.
        Field root = PopupMenu.class.getDeclaredField("rootItem");
        root.setAccessible(true);
        CacheNode first = ((CacheNode) root.get(menu)).firstChild, n = first;
        StringBuilder codes = new StringBuilder();
        // The first level is a circular list linked by next, walked until it returns to the first
        // item; the do-while reads firstChild before any check, so the menu must have at least one
        // item.
        do {
            if (n.enabled) codes.append(codes.length() > 0 ? " " : "").append(n.code);
            n = n.next;
        } while (n != first);
        return codes.toString();
    }
}
