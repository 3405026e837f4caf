/*
 * Opens an address where nothing answers and checks the failure is recorded while the shown page
 * stays, then points the service query at that same dead address and checks the browser counts the
 * failed query and still loads a real page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A page that cannot be fetched is reported and the page shown stays; a dead service is survived. */
public class BadAddressTest {
    @Test
    public void reportsTheFailureAndKeepsThePage() throws Exception {
        Stand stand = new Stand(null);
        AppContext browser = stand.browser;
        Message start = browser.view.getMessage();
        browser.openUrl("http://127.0.0.1:1/nothing.html", null, -1);
        // Polls every 50 ms for up to ten seconds, because the fetch runs on another thread and
        // sets failure on its own.
        for (long end = System.currentTimeMillis() + 10000; browser.failure == null && System.currentTimeMillis() < end;) Thread.sleep(50);
        assertNotNull(browser.failure);
        assertEquals(0, browser.view.loadState);
        // The very same Message object must still be shown, not a reloaded copy.
        assertEquals(start, browser.view.getMessage());

        // The counter at index 6 is read before the query so that only a rise caused by this query
        // passes.
        int failed = ProgressListener.timings[6];
        browser.adCache.setDefaultUrl("127.0.0.1:1/usquery.php");
        // Both the cache's own default and the static one are pointed at the dead address, so
        // neither can reach a live service.
        AdCache.defaultUrl = "127.0.0.1:1/usquery.php";
        browser.queryService();
        for (long end = System.currentTimeMillis() + 10000; ProgressListener.timings[6] == failed && System.currentTimeMillis() < end;) Thread.sleep(50);
        assertTrue(ProgressListener.timings[6] > failed);
        // Loading a real page after both failures proves the browser still works.
        browser.openUrl(stand.site("page2.html"), null, -1);
        stand.await(stand.site("page2.html"));
    }
}
