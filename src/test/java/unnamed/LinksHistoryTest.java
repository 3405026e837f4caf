/*
 * Loads pages from a test site through the browser's AppContext, held in a Stand, which waits for
 * each page's Message by URL. Following a link, back, forward, refresh, an anchor, and home are
 * tried in turn. Back and forward must return the very same Message objects, while refresh must
 * produce a new one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A link opens its page (at its anchor); back, forward, refresh and home; the history block lists the visits. */
public class LinksHistoryTest {
    @Test
    public void followsLinksAndMovesThroughTheHistory() throws Exception {
        Stand stand = new Stand(null);
        AppContext browser = stand.browser;
        browser.openUrl(stand.site("index.html"), null, -1);
        Message home = stand.await(stand.site("index.html"));
        stand.fire("page2.html");
        Message second = stand.await(stand.site("page2.html"));
        assertTrue(Stand.text(second).indexOf("Reached by a link.") >= 0);

        browser.goBack();
        // Back reuses the page already loaded instead of loading it again.
        assertEquals(home, stand.await(stand.site("index.html")));
        browser.goForward();
        assertEquals(second, stand.await(stand.site("page2.html")));
        browser.refresh();
        // Gives the reload time to replace the page before it is compared.
        Thread.sleep(300);
        assertNotSame(second, stand.await(stand.site("page2.html")));

        browser.openUrl(stand.site("index.html#quote"), null, -1);
        // The fragment scrolls the page down to the anchor, so scrollY ends above 0.
        assertTrue(stand.await(stand.site("index.html#quote")).scrollY > 0);

        browser.goHome();
        // Home is an internal page whose text lists the titles of the pages visited.
        Message start = stand.await("ext:lp:lp_navi");
        String text = Stand.text(start);
        assertTrue(text, text.indexOf("Second page") >= 0 && text.indexOf("Sample home") >= 0);
        browser.goBack();
        stand.await(stand.site("index.html#quote"));
    }
}
