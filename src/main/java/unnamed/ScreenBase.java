/*
 * Maps a style number to a drawing colour: applyStyle sets the Graphics colour from the COLORS
 * table, so each style constant is an index into it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The styles the messenger's own drawn screens use: a colour by style number. */
public final class ScreenBase {
    public static final byte TEXT = 0;
    public static final byte MESSAGE = 1;
    public static final byte BACKGROUND = 2;
    public static final byte SELECTION = 3;
    public static final byte HINT = 4;
    public static final byte RECEIVED = 5;
    public static final byte OTHER = 6;
    private static final int[] COLORS = {0x000000, 0x000000, 0xFFFFFF, 0xC8DCFF, 0x606060, 0x000090, 0x505050};

    private ScreenBase() {
    }

    public static void applyStyle(Graphics graphics, byte style) {
        // A style outside 0..6 throws ArrayIndexOutOfBoundsException; HINT (4), for example, gives
        // 0x606060.
        graphics.setColor(COLORS[style]);
    }
}
