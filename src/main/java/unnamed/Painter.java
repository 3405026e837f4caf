/*
 * Wraps one lcdui Graphics so the browser's drawing code can save and restore clip and colour in
 * nested calls, and adds gradient fills, text placed in a box, and box outlines. Each saveClip or
 * pushColor must be matched by restoreClip or popColor in reverse order; both stacks are plain
 * arrays with a top index. drawString itself takes one clip level and gives it back before
 * returning.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The browser's drawing surface: lcdui Graphics with a clip stack, a colour stack and boxes. */
public final class Painter {
    public Graphics graphics;
    /**
     * Four ints per saved clip (x, y, width, height), so 32 entries hold eight nested saves; the
     * colour stack holds sixteen, and going deeper throws an index exception.
     */
    private final int[] clips = new int[32];
    private int clipDepth;
    private final int[] colours = new int[16];
    private int colourDepth;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setColor(int colour) {
        graphics.setColor(colour);
    }

    public void pushColor() {
        colours[colourDepth++] = graphics.getColor();
    }

    public void popColor() {
        graphics.setColor(colours[--colourDepth]);
    }

    public void saveClip() {
        clips[clipDepth++] = graphics.getClipX();
        clips[clipDepth++] = graphics.getClipY();
        clips[clipDepth++] = graphics.getClipWidth();
        clips[clipDepth++] = graphics.getClipHeight();
    }

    public void restoreClip() {
        clipDepth -= 4;
        graphics.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Fills the box with a gradient through count colours from index from, top to bottom, or left
     * to right when horizontal.
     */
    public void fillGradient(int[] stops, int x, int y, int w, int h, boolean horizontal, int from, int count) {
        int length = horizontal ? w : h;
        if (length <= 0) return;
        int spans = Math.max(1, count - 1);
        // Each line's position is scaled by the span count so the stop index k and remainder t
        // come from integer maths: with count 3 and length 4, the lines get stop 0, halfway 0 to
        // 1, stop 1, halfway 1 to 2, so the last stop is approached but never drawn pure.
        for (int i = 0; i < length; i++) {
            int pos = i * spans;
            int k = Math.min(pos / length, spans - 1);
            int a = stops[from + k];
            // With count 1 this index stays at from, so the whole box is one colour.
            int b = stops[from + Math.min(k + 1, count - 1)];
            int t = pos - k * length;
            graphics.setColor(mix(a, b, t, length));
            if (horizontal) graphics.fillRect(x + i, y, 1, h);
            else graphics.fillRect(x, y + i, w, 1);
        }
    }

    private static int mix(int a, int b, int t, int of) {
        int c = 0;
        // Blends blue, green and red separately and drops bits above 24, so alpha is lost;
        // mix(0x000000, 0x0000FF, 2, 4) gives 0x00007F.
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            c |= (ca + (cb - ca) * t / of) << shift;
        }
        return c;
    }

    /**
     * Draws text in the box, clipped to it, aligned 1 left / 2 centre / 3 right and 1 top /
     * 2 middle / 3 bottom; underlined when asked.
     */
    public void drawString(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean underline) {
        if (text == null) return;
        Font font = graphics.getFont();
        int tw = font.stringWidth(text);
        // Any other alignment value falls back to left or top; centred text wider than the box
        // starts left of x and the clip cuts off both ends.
        int tx = hAlign == 2 ? x + (w - tw) / 2 : hAlign == 3 ? x + w - tw : x;
        int ty = vAlign == 2 ? y + (h - font.getHeight()) / 2 : vAlign == 3 ? y + h - font.getHeight() : y;
        saveClip();
        graphics.clipRect(x, y, w, h);
        graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
        // One pixel below the baseline, across the text's width.
        if (underline) graphics.drawLine(tx, ty + font.getBaselinePosition() + 1, tx + tw, ty + font.getBaselinePosition() + 1);
        restoreClip();
    }

    /** A box outline in the current colour, raised (lighter top left) when bevel is set. */
    public void drawBox(int x, int y, int w, int h, int radius, boolean bevel) {
        // lcdui outlines cover width + 1 by height + 1 pixels, hence the - 1 so the outline fits
        // inside w by h.
        if (radius > 0) graphics.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
        else graphics.drawRect(x, y, w - 1, h - 1);
        if (bevel) {
            int colour = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(x + 1, y + 1, x + w - 3, y + 1);
            graphics.drawLine(x + 1, y + 1, x + 1, y + h - 3);
            graphics.setColor(colour);
        }
    }
}
