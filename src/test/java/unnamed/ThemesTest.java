package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import pageserver.PageServer;

/** Job B10: a theme file from the server installed into store t0, used, and deleted; a bad file refused. */
public class ThemesTest {
    @Test
    public void themeIsInstalledUsedAndDeleted() throws Exception {
        File site = Files.createTempDirectory("themes").toFile();
        Files.write(new File(site, "blue.uct").toPath(), theme(0x2040A0));
        PageServer server = new PageServer(0, site, null);
        MIDlet midlet = Emulator.start("unnamed.WebClient");
        AppContext c = (AppContext) Emulator.current(midlet);
        int themes = CacheUtil.getThemeCount();
        // A file that is no theme is refused (the header check), nothing is stored.
        assertEquals(-2, CacheUtil.addTheme(new byte[] {0, 0, 1, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0}));
        assertEquals(themes, CacheUtil.getThemeCount());

        c.openUrl("http://127.0.0.1:" + server.port() + "/site/blue.uct", null, -1);
        for (int i = 0; i < 100 && !"ext_manager_page".equals(c.view.getMessage().pageId); i++) Thread.sleep(50);
        assertEquals(themes + 1, CacheUtil.getThemeCount());
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("al.t0"));
        press(c, "ext:use_theme:2");
        assertEquals(0x2040A0, CacheUtil.colorTable[30]);
        assertEquals(2, CacheUtil.startPage);
        // Theme 0 again, then the downloaded one is deleted.
        press(c, "ext:use_theme:0");
        press(c, "ext:delete_theme:2");
        assertEquals(themes, CacheUtil.getThemeCount());
        assertTrue(CacheUtil.colorTable[30] != 0x2040A0);
        server.stop();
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

    /** A theme file in the layout CacheUtil reads: header, names, no preview, 302 colours, no images. */
    private static byte[] theme(int colour) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(64700);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("blue");
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(302);
        for (int i = 0; i < 302; i++) out.writeInt(colour);
        out.writeByte(0);
        return bytes.toByteArray();
    }
}
