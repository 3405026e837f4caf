package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A theme file from the service's theme page installed into store t0, used, and deleted; a bad file refused. */
public class ThemesTest {
    @Test
    public void themeIsInstalledUsedAndDeleted() throws Exception {
        Stand stand = new Stand(new File("stubs/entries"));
        AppContext c = stand.browser;
        // The service's entries (applied once the help page opens) give the themes' address.
        for (int i = 0; i < 300 && c.findPage("lp_help") == null; i++) Thread.sleep(50);
        int themes = CacheUtil.getThemeCount();
        // A file that is no theme is refused (the header check), nothing is stored.
        assertEquals(-2, CacheUtil.addTheme(new byte[] {0, 0, 1, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0}));
        assertEquals(themes, CacheUtil.getThemeCount());

        // The theme page's button leads to the service's list, whose link installs the theme.
        c.runCommand(AppContext.THEMES);
        press(c, stand.site("themes.html"));
        stand.await(stand.site("themes.html"));
        stand.fire("blue.uct");
        for (int i = 0; i < 100 && !"ext_manager_page".equals(c.view.getMessage().pageId); i++) Thread.sleep(50);
        assertEquals(themes + 1, CacheUtil.getThemeCount());
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("al.t0"));
        press(c, "ext:use_theme:2");
        assertEquals(0xC8DCF8, CacheUtil.colorTable[30]);
        assertEquals(2, CacheUtil.currentTheme);
        // Theme 0 again, then the downloaded one is deleted.
        press(c, "ext:use_theme:0");
        press(c, "ext:delete_theme:2");
        assertEquals(themes, CacheUtil.getThemeCount());
        assertTrue(CacheUtil.colorTable[30] != 0xC8DCF8);
    }

    /** Focuses the theme page's button to address and fires it. */
    private static void press(AppContext c, String address) {
        Message page = c.view.getMessage();
        for (short e = 0; e < page.elementCount; e++) {
            page.selectedIndex = e;
            Object[] link = Display.linkInfo(page);
            if (link != null && address.equals(link[0])) {
                c.keyPressed(c.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        throw new AssertionError(address + " not on the page");
    }
}
