package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An address typed in the URL entry is fetched through the page server, decoded and shown. */
public class PageLoadTest {
    private static Stand stand;

    /** One browser for the class's cases: MicroEmulator keeps one MIDlet per JVM. */
    private static Stand stand() throws Exception {
        if (stand == null) stand = new Stand(null);
        return stand;
    }

    @Test
    public void showsTheTypedPageWithItsStylesImagesAndTable() throws Exception {
        Stand stand = stand();
        stand.browser.enterUrl();
        stand.type(stand.site("index.html"));
        Message page = stand.await(stand.site("index.html"));
        assertEquals("Sample home", page.title);
        String text = Stand.text(page);
        assertTrue(text, text.indexOf("a green note") >= 0 && text.indexOf("A quoted block.") >= 0);
        int divider = 0, image = 0, table = 0, links = 0, red = 0, block = 0, named = 0;
        page.flush();
        for (int i = 0; i < page.itemCount; i++) {
            byte op = page.itemTypes[i];
            if (op == 27) divider++;
            if (op == 6) image++;
            if (op == -110) table++;
            if (op == -125) block++;
            if (op == 4) links++;
            // The h1 rule of the page's stylesheet: red text; the colour names maroon, olive and purple.
            int colour = op == 0 ? NetUtil.readInt(page.layoutBytes, page.itemOffsets[i]) : -1;
            if (colour == 0xCC0000) red++;
            if (colour == 0x800000 || colour == 0x808000 || colour == 0x800080) named++;
        }
        assertTrue(divider >= 3 && image == 1 && table == 1 && block == 1 && links >= 3 && red == 1 && named == 3);
        assertEquals(1, page.imageData.size());
        // Painting the page has the WorkerThread decode the picture into the cache.
        String key = "img:" + stand.site("logo.png");
        for (long end = System.currentTimeMillis() + 15000; AppContext.getCachedImage(key) == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            stand.browser.requestRepaint();
        }
        assertEquals(40, AppContext.getCachedImage(key).getWidth());
        // With images off (the menu's images command) a page keeps the picture's frame only.
        stand.browser.runCommand(AppContext.IMAGES);
        stand.browser.refresh();
        for (long end = System.currentTimeMillis() + 15000; stand.browser.view.getMessage() == page && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        assertEquals(0, stand.await(stand.site("index.html")).imageData.size());
    }

    @Test
    public void appliesTheRuleAfterAnAtRuleBlockAFractionalBorderAndTheOuterBackgroundAfterNestedOnes() throws Exception {
        Stand stand = stand();
        stand.browser.enterUrl();
        stand.type(stand.site("styles.html"));
        Message page = stand.await(stand.site("styles.html"));
        page.flush();
        int blue = 0, green = 0, after = -1;
        for (int i = 0; i < page.itemCount; i++) {
            int at = page.itemOffsets[i];
            // The h2 rule that follows the @media block.
            if (page.itemTypes[i] == 0 && NetUtil.readInt(page.layoutBytes, at) == 0x0000CC) blue++;
            // The frame's border of 1.5px: a green line above and below the paragraph.
            if (page.itemTypes[i] == 27 && NetUtil.readInt(page.layoutBytes, at + 8) == 0x008000) green++;
            // The text after two nested backgrounds close lies on the outer one, also after the table's relayout.
            if (page.itemTypes[i] == 0 && new String((char[]) page.texts.elementAt(NetUtil.readInt(page.layoutBytes, at + 12))).indexOf("lilac again") >= 0) {
                after = page.lineColor[page.itemLines[i]];
            }
        }
        assertEquals(1, blue);
        assertEquals(2, green);
        assertEquals(0xCCCCFF, after);
    }
}
