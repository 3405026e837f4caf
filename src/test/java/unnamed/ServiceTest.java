package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import org.junit.Test;
import pageserver.ServiceServer;

/**
 * Job B11: the scheduled query at the start brings the service's entries, which are applied and
 * stored; the search command uses the service's search link; the manual query sends the statistics
 * (page hosts, search words) and, after a version change, opens the help page; a report and an upload
 * reach the service.
 */
public class ServiceTest {
    @Test
    public void appliesAndStoresTheEntriesAndSendsTheReports() throws Exception {
        Stand stand = new Stand(new File("stubs/entries"));
        AppContext browser = stand.browser;
        // Storing the entries in store G (for the next start) is the last step of applying them.
        Hashtable stored = new Hashtable();
        for (long end = System.currentTimeMillis() + 15000; !stored.containsKey("sl_side_bar") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            CacheUtil.loadAllEntries(stored);
        }
        assertTrue(stored.containsKey("lp_navi"));
        // The next start reads them back (ad.init), ready to apply without a query.
        ad next = new ad(browser);
        next.init(true);
        assertTrue(((CacheNode) next.entries.get("sl_side_bar")).value instanceof byte[]);
        assertEquals(2, browser.sideBarItems.size());
        assertNotNull(browser.sideMenu);
        assertEquals("Search", ((Object[]) browser.searchLinks.elementAt(0))[0]);
        assertEquals("Share", ((Object[]) browser.shareLinks.elementAt(0))[0]);
        assertEquals("Game", ((Object[]) browser.downloadAds.elementAt(0))[0]);
        assertEquals("sample", ad.csiPrefix);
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
        ad.lastVersion = "0.9";
        browser.goHome();
        browser.refresh();
        browser.sendReport((byte) 3);
        browser.upload("note.txt", "hello".getBytes("UTF-8"));
        for (long end = System.currentTimeMillis() + 10000; stand.server.service.received.size() < 5 && System.currentTimeMillis() < end;) Thread.sleep(50);
        int kinds = 0;
        for (ServiceServer.Received r : stand.server.service.received) {
            if (r.kind == 0x5D) {
                assertEquals("127.0.0.1:" + stand.server.port(), NodeCodec.child(field(r.inner, 5), 0).value);
                assertEquals("cats", NodeCodec.child(field(r.inner, 6), 0).value);
                kinds |= 1;
            } else if (r.kind == 0x5F) {
                assertEquals(3, field(r.tree, 3).value);
                kinds |= 2;
            } else if (r.kind == 0x61) {
                assertEquals("hello", new String((byte[]) field(field(r.tree, 3), 3).value, "UTF-8"));
                kinds |= 4;
            }
        }
        assertEquals(7, kinds);
        for (long end = System.currentTimeMillis() + 15000; browser.findPage("lp_help") == null && System.currentTimeMillis() < end;) Thread.sleep(50);
        assertTrue(Stand.text(browser.findPage("lp_help")).indexOf("What is new") >= 0);
    }

    /** The stand-in reads trees without a template: a field is found by its id. */
    private static CacheNode field(CacheNode tree, int id) {
        for (Object o : (Object[]) tree.value) {
            if (((CacheNode) o).id == id) return (CacheNode) o;
        }
        return null;
    }
}
