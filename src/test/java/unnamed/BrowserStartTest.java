package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** Job B1: the browser starts on its start page, whose local blocks are laid out, and the focus moves. */
public class BrowserStartTest {
    @Test
    public void showsTheStartPageAndMovesTheFocus() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.WebClient");
        AppContext controller = (AppContext) Emulator.current(midlet);
        Message page = controller.view.getMessage();
        assertEquals("ext:lp:lp_navi", page.url);
        // The theme was read from /0.uct and the hotkey table is ready.
        assertTrue(CacheUtil.colorTable[30] != 0);
        assertNotNull(HotkeyMenu.menuItems);

        // Blocks: the logo picture, the search and URL boxes (fields with their button), the
        // traffic line and the version text.
        assertTrue(page.images.size() > 0);
        assertEquals(2, page.elementCount);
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
    }

    private static String text(Message page) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < page.texts.size(); i++) all.append((char[]) page.texts.elementAt(i)).append('\n');
        return all.toString();
    }
}
