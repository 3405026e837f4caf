package unnamed;

import javax.microedition.lcdui.Image;

/** Icons cut from one picture of square frames side by side, each as high as the picture. */
public final class ImageStrip extends ItemStore {
    private ImageStrip() {
    }

    /** A picture that cannot be read gives an empty strip. */
    public static ImageStrip load(String path) {
        ImageStrip strip = new ImageStrip();
        try {
            Image picture = Image.createImage(path);
            int size = picture.getHeight();
            int count = picture.getWidth() / size;
            strip.items = new Item[count];
            for (int i = 0; i < count; i++) {
                strip.items[i] = new Item(Image.createImage(picture, i * size, 0, size, size, 0));
            }
        } catch (Exception e) {
        }
        return strip;
    }
}
