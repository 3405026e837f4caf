package unnamed;

import javax.microedition.lcdui.Image;

/** The smiley pictures, cut from one picture of equal frames, a given number to a row. */
public final class SmileyImageSet {
    private SmileyImage[] images = new SmileyImage[0];

    /** A picture that cannot be read leaves the set empty. */
    public final void load(String path, int columns, int count) {
        try {
            Image picture = Image.createImage(path);
            int rows = (count + columns - 1) / columns;
            int width = picture.getWidth() / columns;
            int height = picture.getHeight() / rows;
            SmileyImage[] frames = new SmileyImage[count];
            for (int i = 0; i < count; i++) {
                frames[i] = new SmileyImage(Image.createImage(picture, i % columns * width, i / columns * height,
                        width, height, 0));
            }
            images = frames;
        } catch (Exception e) {
            images = new SmileyImage[0];
        }
    }

    public final int getSize() {
        return images.length;
    }

    public final SmileyImage getImage(int index) {
        return images[index];
    }
}
