package unnamed;

import javax.microedition.lcdui.Image;

/** One smiley picture and the room it takes in a line. */
public final class SmileyImage {
    public final Image image;
    public final int padX;
    public final int padY;

    SmileyImage(Image image) {
        this.image = image;
        padX = image.getWidth() + 1;
        padY = image.getHeight();
    }
}
