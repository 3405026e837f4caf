package unnamed;

import javax.microedition.lcdui.Image;

/** One smiley picture and the room it takes in a line. */
public final class SmileyImage {
    public final Image image;
    public final int width;
    public final int height;

    SmileyImage(Image image) {
        this.image = image;
        width = image.getWidth() + 1;
        height = image.getHeight();
    }
}
