package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text of styled pieces, laid out in lines that fit the screen (with smileys when the option is
 * on) and scrolled a line at a time. Pieces are added at the caret; commit lays them out. For
 * editing, editText opens the device's own text box.
 */
public final class TextEditor extends ListScreen implements TextRenderer, CommandListener {
    private static final int MARGIN = 2;
    /** The pieces as {text, style}. */
    private final Vector pieces = new Vector();
    private int caret;
    /** The laid out lines: each a Vector of {String or SmileyImage, style, x} and its height. */
    private final Vector lines = new Vector();
    private final Vector heights = new Vector();
    private Vector line;
    private int lineX;
    private int lineHeight;
    private TextBox box;
    private Command ok;

    public TextEditor(String title) {
        super(title);
        selectable = false;
    }

    public final void clear() {
        pieces.removeAllElements();
        lines.removeAllElements();
        heights.removeAllElements();
        caret = 0;
    }

    /** Back to the first line, the caret before the first piece. */
    public final void reset() {
        caret = 0;
        setCurrentIndex(0);
    }

    /** The text with breaks line breaks after it, at the caret (position -1) or before that piece. */
    public final void addText(String text, byte style, int breaks, int position) {
        StringBuffer buffer = new StringBuffer(text);
        for (int i = 0; i < breaks; i++) buffer.append('\n');
        int at = position < 0 ? caret : Math.min(position, pieces.size());
        pieces.insertElementAt(new Object[] {buffer.toString(), new Byte(style)}, at);
        caret = at + 1;
    }

    public final void addText(String text, byte style, int position) {
        addText(text, style, 0, position);
    }

    /** To just before that piece; -1 after the last. */
    public final void moveCaret(int position) {
        caret = position < 0 ? pieces.size() : Math.min(position, pieces.size());
    }

    /** Lays the pieces out in lines. */
    public final void commit() {
        lines.removeAllElements();
        heights.removeAllElements();
        newLine();
        for (int i = 0; i < pieces.size(); i++) {
            Object[] piece = (Object[]) pieces.elementAt(i);
            SmileyRegistry.paintWithSmileys(this, this, (String) piece[0], ((Byte) piece[1]).byteValue(), 0, i);
        }
        endLine();
        setCurrentIndex(getCurrentIndex());
    }

    /** Opens the text in the device's text box; OK puts the edited text here in its place. */
    public final void editText(String text) {
        box = new TextBox(getTitle(), text, Math.max(text.length(), 1000), TextField.ANY);
        ok = new Command(Text.get("ok"), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Text.get("back"), Command.BACK, 2));
        box.setCommandListener(this);
        App.getInstance().show(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        App.getInstance().close(box);
        if (command != ok) return;
        clear();
        addText(box.getString(), ScreenBase.MESSAGE, -1);
        commit();
    }

    /** Words go on while they fit; a word wider than the line is broken where it must. */
    public final void drawText(ListScreen screen, String text, byte style, int flags, int offset) {
        Font font = getFont(Font.STYLE_PLAIN);
        int width = getWidth() - 2 * MARGIN;
        int start = 0;
        while (start < text.length()) {
            char c = text.charAt(start);
            if (c == '\n') {
                endLine();
                newLine();
                start++;
                continue;
            }
            int end = start + 1;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
            if (end < text.length() && text.charAt(end) == ' ') end++;
            String word = text.substring(start, end);
            int wordWidth = font.stringWidth(word);
            if (lineX + wordWidth > width && lineX > 0) {
                endLine();
                newLine();
                if (c == ' ') {
                    start++;
                    continue;
                }
            }
            while (wordWidth > width && word.length() > 1) {
                word = word.substring(0, word.length() - 1);
                wordWidth = font.stringWidth(word);
            }
            add(word, style, wordWidth, font.getHeight());
            start += word.length();
        }
    }

    public final void drawSmiley(ListScreen screen, SmileyImage image, String text, int width, int height, int offset) {
        if (lineX + width > getWidth() - 2 * MARGIN && lineX > 0) {
            endLine();
            newLine();
        }
        add(image, ScreenBase.TEXT, width, height);
    }

    private void add(Object content, byte style, int width, int height) {
        line.addElement(new Object[] {content, new Byte(style), new Integer(MARGIN + lineX)});
        lineX += width;
        lineHeight = Math.max(lineHeight, height);
    }

    private void newLine() {
        line = new Vector();
        lineX = 0;
        lineHeight = getFont(Font.STYLE_PLAIN).getHeight();
    }

    private void endLine() {
        lines.addElement(line);
        heights.addElement(new Integer(lineHeight));
    }

    protected final int getItemCount() {
        return lines.size();
    }

    protected final int getItemHeight(int index) {
        return ((Integer) heights.elementAt(index)).intValue();
    }

    protected final void drawItem(Graphics graphics, int index, int x, int y, int width, int bottom) {
        Vector row = (Vector) lines.elementAt(index);
        graphics.setFont(getFont(Font.STYLE_PLAIN));
        for (int i = 0; i < row.size(); i++) {
            Object[] piece = (Object[]) row.elementAt(i);
            int left = x + ((Integer) piece[2]).intValue();
            if (piece[0] instanceof SmileyImage) {
                graphics.drawImage(((SmileyImage) piece[0]).image, left, bottom, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                ScreenBase.applyStyle(graphics, ((Byte) piece[1]).byteValue());
                graphics.drawString((String) piece[0], left, bottom, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
}
