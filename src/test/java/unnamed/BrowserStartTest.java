package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The browser starts on its start page, whose local blocks are laid out, and the focus moves. */
public class BrowserStartTest {
    @Test
    public void showsTheStartPageAndMovesTheFocus() throws Exception {
        // Twelve visited pages, the last two visited and kept (store D) over a restart: the history
        // block lists the ten newest and a link to the rest.
        for (int i = 0; i < 10; i++) {
            CacheNode visit = new CacheNode();
            visit.title = "page " + i;
            visit.url = "http://127.0.0.1/" + i;
            AppContext.history.addElement(visit);
        }
        Stand stand = new Stand(null);
        stand.browser.openUrl(stand.site("index.html"), null, -1);
        stand.await(stand.site("index.html"));
        stand.browser.openUrl(stand.site("page2.html"), null, -1);
        stand.await(stand.site("page2.html"));
        AppContext.history.removeAllElements();
        WebClient.mainController = null;
        Emulator.restart();
        AppContext controller = WebClient.mainController;
        Message page = controller.view.getMessage();
        assertEquals("ext:lp:lp_navi", page.url);
        // The theme was read from /0.uct and the hotkey table is ready.
        assertTrue(CacheUtil.colorTable[30] != 0);
        assertNotNull(HotkeyMenu.menuItems);

        // Blocks: the logo picture, the search and URL boxes (fields with their button), the
        // history links, the traffic line and the version text.
        assertTrue(page.images.size() > 0);
        assertEquals(2 + 11, page.elementCount);
        page.selectedIndex = 2;
        assertEquals(stand.site("page2.html"), Display.linkInfo(page)[0]);
        page.selectedIndex = 3;
        assertEquals(stand.site("index.html"), Display.linkInfo(page)[0]);
        page.selectedIndex = -1;
        Control search = (Control) page.controls.elementAt(page.itemLinks[page.elementItems[0]]);
        Control url = (Control) page.controls.elementAt(page.itemLinks[page.elementItems[1]]);
        assertEquals("keyword", NetUtil.decode(search.name));
        assertEquals("ext:uip", NetUtil.decode(url.name));
        assertTrue(text(page).indexOf("strings[21]") != -1);
        assertTrue(text(page).indexOf("V" + AppContext.version) != -1);

        int down = controller.getKeyCode(Canvas.DOWN);
        controller.keyPressed(down);
        assertEquals(0, page.selectedIndex);
        controller.keyPressed(down);
        assertEquals(1, page.selectedIndex);
        controller.keyPressed(controller.getKeyCode(Canvas.UP));
        assertEquals(0, page.selectedIndex);
        // Down through the history links scrolls the page so the focus stays in view.
        for (int i = 0; i < 12; i++) controller.keyPressed(down);
        assertEquals(12, page.selectedIndex);
        assertTrue(page.scrollY > 0);
        // The link after the tenth lists all twelve; each opens its page.
        controller.keyPressed(controller.getKeyCode(Canvas.FIRE));
        page = controller.view.getMessage();
        assertEquals("ext:lp:lp_history", page.url);
        assertEquals(12, page.elementCount);
        page.selectedIndex = 0;
        controller.keyPressed(controller.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 200 && !stand.site("page2.html").equals(controller.view.getMessage().url); i++) Thread.sleep(50);
        assertEquals(stand.site("page2.html"), controller.view.getMessage().url);
    }

    private static String text(Message page) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < page.texts.size(); i++) all.append((char[]) page.texts.elementAt(i)).append('\n');
        return all.toString();
    }
}
