package unnamed;

/** Lays out a text piece by piece, as SmileyRegistry.paintWithSmileys hands it over. */
public interface TextRenderer {
    void drawText(ListScreen screen, String text, byte style, int flags, int offset);

    /** The smiley takes width by height pixels; text is what it stands for. */
    void drawSmiley(ListScreen screen, SmileyImage image, String text, int width, int height, int offset);
}
