package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A messenger screen that draws its rows itself, one of them current. Its keys go to the listener
 * first as logical codes: keyCode KEY_MENU / KEY_BACK (the soft keys, labelled by Hints),
 * KEY_SELECT, KEY_CLEAR or the device's code; gameCode MENU (left soft key), NEXT (right),
 * PREVIOUS (left) or the lcdui game action. What the listener leaves, the screen does itself:
 * up and down move, select shows the attached menu or reports the entry, the back key runs the
 * attached menu's back command or leaves the screen.
 */
public abstract class ListScreen extends Canvas implements Event {
    public static final int KEY_MENU = 0x100000;
    public static final int KEY_BACK = 0x100001;
    public static final int KEY_SELECT = 0x100002;
    public static final int KEY_CLEAR = 0x100003;
    public static final int NEXT = 0x100009;
    public static final int PREVIOUS = 0x10000A;
    public static final int MENU = 0x10000D;
    public static final int PRESSED = 1;
    public static final int REPEATED = 2;

    /** False where the current row is the top one shown (a text view) rather than a marked row. */
    protected boolean selectable = true;
    private ListListener listener;
    private int current;
    private int top;
    private Menu menu;
    private int backId;
    private int selectId;
    private Command menuCommand;
    private Command backCommand;

    public ListScreen(String title) {
        setTitle(title);
        setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command == menuCommand) onKey(KEY_MENU, MENU, PRESSED);
                else onKey(KEY_BACK, 0, PRESSED);
            }
        });
    }

    /** Before each showing, e.g. to set the Hints. */
    protected void initialize() {
    }

    protected abstract int getItemCount();

    protected abstract int getItemHeight(int index);

    /** Draws a row between the tops y and bottom. */
    protected abstract void drawItem(Graphics graphics, int index, int x, int y, int width, int bottom);

    public final void setListener(ListListener listener) {
        this.listener = listener;
    }

    /** The back id goes to the menu's listener on the back key; select shows the menu, or runs selectId when it is not -1. */
    public final void attachMenu(Menu menu, int backId, int selectId) {
        this.menu = menu;
        this.backId = backId;
        this.selectId = selectId;
    }

    /** -1 while there are no rows. */
    public final int getCurrentIndex() {
        return getItemCount() == 0 ? -1 : Math.min(current, getItemCount() - 1);
    }

    public final void setCurrentIndex(int index) {
        current = Math.max(0, Math.min(index, getItemCount() - 1));
        if (listener != null) listener.updateTitle(this);
        repaint();
    }

    public final void moveBy(int rows) {
        setCurrentIndex(getCurrentIndex() + rows);
    }

    public final Font getFont(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    public final void show() {
        initialize();
        if (menuCommand != null) {
            removeCommand(menuCommand);
            removeCommand(backCommand);
        }
        menuCommand = new Command(Text.get(Hints.left), Command.SCREEN, 1);
        backCommand = new Command(Text.get(Hints.right), Command.BACK, 1);
        addCommand(menuCommand);
        addCommand(backCommand);
        App.getInstance().show(this);
        repaint();
    }

    /** Shows this screen again, closing what was opened over it. */
    public final void close() {
        App.getInstance().backTo(this);
    }

    /** Leaves the screen. */
    public final void detach() {
        App.getInstance().close(this);
    }

    protected final void keyPressed(int keyCode) {
        onDeviceKey(keyCode, PRESSED);
    }

    protected final void keyRepeated(int keyCode) {
        onDeviceKey(keyCode, REPEATED);
    }

    private void onDeviceKey(int keyCode, int type) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        int code = keyCode == -6 ? KEY_MENU : keyCode == -7 ? KEY_BACK : keyCode == -8 ? KEY_CLEAR
                : action == FIRE ? KEY_SELECT : keyCode;
        int game = code == KEY_MENU ? MENU : action == RIGHT ? NEXT : action == LEFT ? PREVIOUS : action;
        onKey(code, game, type);
    }

    /** A key as the listener is given it; what it leaves is done here. */
    public final void onKey(int keyCode, int gameCode, int type) {
        if (listener != null && listener.onKeyCommand(this, keyCode, gameCode, type)) return;
        if (gameCode == UP || gameCode == DOWN) {
            moveBy(gameCode == UP ? -1 : 1);
        } else if (type != PRESSED) {
            return;
        } else if (keyCode == KEY_SELECT) {
            if (menu == null) {
                if (listener != null) listener.onEntryChanged(this);
            } else if (selectId == -1) {
                menu.show(this);
            } else {
                menu.listener.onCommand(this, menu, selectId);
            }
        } else if (keyCode == KEY_BACK || keyCode == KEY_CLEAR) {
            if (menu == null) detach();
            else menu.listener.onCommand(this, menu, backId);
        }
    }

    protected final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        ScreenBase.applyStyle(graphics, ScreenBase.BACKGROUND);
        graphics.fillRect(0, 0, width, height);
        Font font = getFont(Font.STYLE_PLAIN);
        String hint = Text.get(Hints.select);
        int bottom = hint.length() == 0 ? height : height - font.getHeight();
        // The host draws no title over a Canvas: the title takes the first line.
        int first = getTitle() == null ? 0 : font.getHeight();
        if (first > 0) {
            graphics.setFont(font);
            ScreenBase.applyStyle(graphics, ScreenBase.HINT);
            graphics.drawString(getTitle(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int count = getItemCount();
        int index = getCurrentIndex();
        if (!selectable) top = Math.max(index, 0);
        else if (index < top) top = Math.max(index, 0);
        else while (top < index && rowsHeight(top, index) > bottom - first) top++;
        for (int i = top, y = first; i < count && y < bottom; i++) {
            int rowHeight = getItemHeight(i);
            if (selectable && i == index) {
                ScreenBase.applyStyle(graphics, ScreenBase.SELECTION);
                graphics.fillRect(0, y, width, rowHeight);
            }
            drawItem(graphics, i, 0, y, width, y + rowHeight);
            y += rowHeight;
        }
        if (bottom < height) {
            graphics.setFont(font);
            ScreenBase.applyStyle(graphics, ScreenBase.HINT);
            graphics.drawString(hint, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private int rowsHeight(int from, int to) {
        int height = 0;
        for (int i = from; i <= to; i++) height += getItemHeight(i);
        return height;
    }
}
