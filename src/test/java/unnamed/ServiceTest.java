package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import org.junit.Test;
import pageserver.ServiceServer;

/**
 * The scheduled query at the start brings the service's entries, which are applied and
 * stored; the search command uses the service's search link; the manual query sends the statistics
 * (page hosts, search words) and, after a version change, opens the help page: once at the first
 * start, not after a restart.
 */
public class ServiceTest {
    @Test
    public void appliesAndStoresTheEntriesAndSendsTheStatistics() throws Exception {
        Stand stand = new Stand(new File("stubs/entries"));
        AppContext browser = stand.browser;
        // Storing the entries in store G (for the next start) is the last step of applying them.
        Hashtable stored = new Hashtable();
        for (long end = System.currentTimeMillis() + 15000; !stored.containsKey("sl_side_bar") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            CacheUtil.loadAllEntries(stored);
        }
        assertTrue(stored.containsKey("lp_navi"));
        // The first start opens the help page, found among the entries just received.
        assertNotNull(browser.findPage("lp_help"));
        // The next start reads them back (AdCache.init), ready to apply without a query.
        AdCache next = new AdCache(browser);
        next.init(true);
        assertTrue(((CacheNode) next.entries.get("sl_side_bar")).value instanceof byte[]);
        assertEquals(2, browser.sideBarItems.size());
        assertNotNull(browser.sideMenu);
        assertEquals("Search", ((Object[]) browser.searchLinks.elementAt(0))[0]);
        assertEquals("Share", ((Object[]) browser.shareLinks.elementAt(0))[0]);
        assertEquals("Game", ((Object[]) browser.downloadAds.elementAt(0))[0]);
        assertEquals("sample", AdCache.csiPrefix);
        assertEquals(30000, browser.downloadAdInterval);
        assertNotNull(browser.findPage("lp_dialog"));
        // The portal page became the start page.
        assertTrue(Stand.text((Message) browser.pages.elementAt(0)).indexOf("Portal") >= 0);
        // A tap on the first tab shows the portal page.
        browser.pointerPressed(2, 2);
        assertTrue(Stand.text(browser.view.getMessage()).indexOf("Portal") >= 0);

        // The search command asks the service's search link for the words typed.
        browser.runCommand((byte) 5);
        stand.type("cats");
        assertTrue(Stand.text(stand.await(stand.site("answer.html?q=cats"))).indexOf("Query: q=cats") >= 0);
        // The answer took the dialog's window, where the tab was tapped; the start window keeps the portal.
        assertTrue(Stand.text((Message) browser.pages.elementAt(0)).indexOf("Portal") >= 0);
        // A manual query after a version change also opens the service's help page.
        AdCache.lastVersion = "0.9";
        browser.goHome();
        browser.refresh();
        for (long end = System.currentTimeMillis() + 10000; stand.server.service.received.size() < 3 && System.currentTimeMillis() < end;) Thread.sleep(50);
        ServiceServer.Received stats = stand.server.service.received.get(2);
        assertEquals(0x5D, stats.kind);
        assertEquals("127.0.0.1:" + stand.server.port(), NodeCodec.child(field(stats.inner, 5), 0).value);
        assertEquals("cats", NodeCodec.child(field(stats.inner, 6), 0).value);
        for (long end = System.currentTimeMillis() + 15000; browser.findPage("lp_help") == null && System.currentTimeMillis() < end;) Thread.sleep(50);
        assertTrue(Stand.text(browser.findPage("lp_help")).indexOf("What is new") >= 0);

        // A restart with the same version (kept in the settings) opens no help page.
        AdCache.lastVersion = "";
        WebClient.mainController = null;
        Emulator.restart();
        assertNull(WebClient.mainController.findPage("lp_help"));
    }

    /** The stand-in reads trees without a template: a field is found by its id. */
    private static CacheNode field(CacheNode tree, int id) {
        for (Object o : (Object[]) tree.value) {
            if (((CacheNode) o).id == id) return (CacheNode) o;
        }
        return null;
    }
}
