package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** The settings screen (a switch saved and read back at start) and the hotkeys screen (a key swap kept over a restart, reset). */
public class SettingsHotkeysTest {
    @Test
    public void settingAndKeySwapSurviveARestart() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.WebClient");
        AppContext c = (AppContext) Emulator.current(midlet);
        c.runCommand((byte) -100);
        Settings settings = (Settings) c.view.content;
        Message page = c.view.getMessage();
        // Nothing focused: save (1) is disabled. The images switch (option 26) toggled, then saved.
        c.keyPressed(-6);
        c.keyPressed('1');
        assertEquals(1, c.view.popupMenu.showState);
        c.keyPressed(-7);
        page.selectedIndex = 26;
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertTrue(settings.canApply(null));
        c.keyPressed(-6);
        c.keyPressed('1');
        assertFalse(CacheUtil.imagesEnabled);
        assertFalse(settings.canApply(null));

        // Hotkeys (3): the first row (home, '0') takes '9', whose row (forward) gets '0'; Cancel stores and returns.
        c.keyPressed(-6);
        c.keyPressed('3');
        for (int i = 0; i < 40 && !(c.display.getCurrent() instanceof HotkeyMenu); i++) Thread.sleep(50);
        HotkeyMenu keys = (HotkeyMenu) c.display.getCurrent();
        keys.keyPressed('9');
        keys.commandAction(new Command("", Command.CANCEL, 1), keys);
        assertEquals('9', HotkeyMenu.charsForCode((short) 1)[0]);

        // A restart reads both back from the settings record.
        HotkeyMenu.initItems();
        CacheUtil.imagesEnabled = true;
        WebClient.mainController = null;
        ((WebClient) midlet).startApp();
        c = WebClient.mainController;
        assertFalse(CacheUtil.imagesEnabled);
        assertEquals('9', HotkeyMenu.charsForCode((short) 1)[0]);
        assertEquals('0', HotkeyMenu.charsForCode((short) 11)[0]);
        // Reset (HELP) restores the defaults, also in the record.
        keys = new HotkeyMenu(c.display, c);
        keys.commandAction(new Command("", Command.HELP, 1), keys);
        HotkeyMenu.initItems();
        CacheUtil.loadSettings();
        assertEquals('0', HotkeyMenu.charsForCode((short) 1)[0]);
    }
}
