package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** The main menu's rules, digits, levels and closing, and the hotkeys. */
public class MainMenuTest {
    @Test
    public void menuItemsFollowTheirRulesAndHotkeysRunActions() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.WebClient");
        AppContext c = (AppContext) Emulator.current(midlet);
        c.keyPressed(-6);
        PopupMenu menu = c.view.popupMenu;
        assertEquals(1, menu.showState);
        assertEquals(c.closeCommand, c.view.getSecondCommand());

        // Go (1), Back (3): no page to go back to, so the digit does nothing.
        c.keyPressed('1');
        c.keyPressed('3');
        assertEquals(1, menu.showState);
        // Left goes up a level; View (7), images off (3) runs and closes the menu.
        c.keyPressed(c.getKeyCode(Canvas.LEFT));
        c.keyPressed('7');
        c.keyPressed('3');
        assertEquals(0, menu.showState);
        assertFalse(CacheUtil.imagesEnabled);
        // Now images off is disabled and down passes over it: full screen, images on, text size,
        // whose first item (large) lays the page out in the large font.
        c.keyPressed(-6);
        c.keyPressed('7');
        c.keyPressed('3');
        assertEquals(1, menu.showState);
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertEquals(2, CacheUtil.fontSize);
        assertEquals(NetUtil.fontId(0, javax.microedition.lcdui.Font.SIZE_LARGE), c.view.getMessage().baseFont);
        // The right soft key closes the menu.
        c.keyPressed(-6);
        c.keyPressed(-7);
        assertEquals(0, menu.showState);

        // Hotkeys: '#' then '0' is the address box; '1' is the menu, which a tap outside closes.
        c.keyPressed('#');
        c.keyPressed('0');
        for (int i = 0; i < 40 && !(c.display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
        assertTrue(c.display.getCurrent() instanceof TextBox);
        c.show();
        c.keyPressed('1');
        assertEquals(1, menu.showState);
        c.pointerPressed(AppContext.screenWidth - 1, 0);
        assertEquals(0, menu.showState);
    }
}
