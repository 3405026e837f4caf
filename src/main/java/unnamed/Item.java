package unnamed;

import javax.microedition.lcdui.Image;

/** An icon of the messenger: one picture cut from a strip. */
public final class Item {
    public final Image image;

    public Item(Image image) {
        this.image = image;
    }
}
