package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A link opens its page in a new window; next, previous and close move between the windows. */
public class WindowsTest {
    @Test
    public void opensAndSwitchesAndClosesWindows() throws Exception {
        Stand stand = new Stand(null);
        AppContext browser = stand.browser;
        browser.openUrl(stand.site("index.html"), null, -1);
        Message first = stand.await(stand.site("index.html"));
        stand.fire("page2.html Second page in a new window");
        Message second = stand.await(stand.site("page2.html"));
        assertEquals(2, browser.pages.size());
        // Each window steps back and forward over its own pages.
        browser.openUrl(stand.site("form.html"), null, -1);
        stand.await(stand.site("form.html"));
        browser.goBack();
        assertEquals(second, browser.view.getMessage());
        browser.previousWindow();
        assertEquals(first, browser.view.getMessage());
        browser.goBack();
        assertEquals("ext:lp:lp_navi", browser.view.getMessage().url);
        browser.goForward();
        assertEquals(first, browser.view.getMessage());
        browser.nextWindow();
        assertEquals(second, browser.view.getMessage());
        browser.closeWindow();
        assertEquals(1, browser.pages.size());
        assertEquals(first, browser.view.getMessage());
    }
}
