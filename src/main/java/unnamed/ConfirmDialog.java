package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The view's question before an action that cannot be undone (the file manager's delete): it
 * names the focused entry; OK runs the action through the screen once more, Cancel drops it.
 */
public final class ConfirmDialog {
    /** 1 while the question is shown. */
    public byte state;
    /** Set by OK: the screen's next tryAction for this action goes ahead. */
    boolean confirmed;
    private final Display display;
    private final byte action;
    private final String text;
    private final SoftKey savedFirst, savedSecond;

    ConfirmDialog(Display display, byte action, String text) {
        this.display = display;
        this.action = action;
        this.text = text;
        savedFirst = display.getFirstCommand();
        savedSecond = display.getSecondCommand();
        display.setCommands(new SoftKey(WebClient.DIALOG_BUTTONS[2], (short) -1), new SoftKey(WebClient.DIALOG_BUTTONS[7], (short) -1));
        state = 1;
    }

    /** OK is the left soft key or fire ('5'), Cancel the right soft key. */
    public void onKey(int keyCode) {
        if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
            close();
            confirmed = true;
            if (display.content != null) display.content.onAction(action);
        } else if (keyCode == -7) {
            close();
        }
        display.repaint();
    }

    void close() {
        state = 0;
        display.setCommands(savedFirst, savedSecond);
    }

    public void paint(Painter p) {
        if (state != 1) return;
        Graphics g = p.graphics;
        g.setFont(NetUtil.getFont(NetUtil.defaultFont()));
        int h = g.getFont().getHeight() * 2 + 8;
        int y = display.top + display.height - h;
        g.setColor(Display.FIELD);
        g.fillRect(0, y, AppContext.screenWidth, h);
        g.setColor(Display.FRAME);
        g.drawRect(0, y, AppContext.screenWidth - 1, h - 1);
        g.setColor(Display.TEXT);
        p.drawString(text, 4, y, AppContext.screenWidth - 8, h, 2, 2, false);
    }
}
