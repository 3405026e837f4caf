package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * A screen of lines (messages), each with an optional icon, shown on an lcdui form; its menu is
 * on the soft keys.
 */
public class Screen extends Component implements Listener, CommandListener {
    public static final int BACK = -1;

    /** The number the next line gets. */
    public int messageCount;
    /** 1: each line starts on a line of its own; 0: lines run on. */
    public int mode;
    /** The answer given to the screen by applyChoice. */
    public boolean accepted;
    private final javax.microedition.lcdui.Form view;
    private final Vector messages = new Vector();
    private Menu menu;

    /** One line of a screen. */
    public static class Message {
        public final int id;
        private Item item;
        private String text;
        private byte style;
        private byte align;

        public Message(int id) {
            this.id = id;
        }

        public final void setItem(Item item) {
            this.item = item;
        }

        /** Style bits: 1 bold, 2 italic, 4 small. Align: 0 left, 1 centre. */
        public final void setText(String text, byte style, byte align) {
            this.text = text;
            this.style = style;
            this.align = align;
        }
    }

    public Screen(String title) {
        view = new javax.microedition.lcdui.Form(title);
        view.setCommandListener(this);
    }

    public final void setTitle(String title) {
        view.setTitle(title);
    }

    /** Shows the view as the last finish() built it. */
    public final void show() {
        active = true;
        App.getInstance().show(view);
    }

    public final Message createMessage(int id) {
        return new Message(id);
    }

    public final void appendMessage(Message message) {
        messages.addElement(message);
    }

    public final int getItemCount() {
        return messages.size();
    }

    /** Line numbers start again from 0. */
    public final void resetView() {
        messageCount = 0;
    }

    /** The text of all lines, one line each. */
    public final String getContent() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < messages.size(); i++) {
            String text = ((Message) messages.elementAt(i)).text;
            if (text == null) continue;
            buffer.append(text);
            if (!text.endsWith("\n")) buffer.append('\n');
        }
        return buffer.toString().trim();
    }

    /** Shows the text alone on this screen. */
    public final void showContent(String text) {
        resetView();
        refresh();
        Message message = createMessage(messageCount++);
        message.setText(text, (byte) 0, (byte) 0);
        appendMessage(message);
        show();
        finish();
    }

    /** Drops the lines, so that the screen's owner writes them anew. */
    public final void refresh() {
        messages.removeAllElements();
    }

    /** Ends a series of changes: while the screen is active its view and menu show the lines. */
    public final void finish() {
        if (!active) return;
        view.deleteAll();
        for (int i = 0; i < messages.size(); i++) append((Message) messages.elementAt(i));
        if (menu != null) menu.detach(view);
        menu = buildMenu();
        menu.attach(view);
    }

    private void append(Message message) {
        int layout = message.align == 1 ? ImageItem.LAYOUT_CENTER : ImageItem.LAYOUT_LEFT;
        if (mode == 1) layout |= ImageItem.LAYOUT_NEWLINE_BEFORE;
        if (message.item != null) {
            Image image = message.item.image;
            view.append(new ImageItem(null, image, layout, null));
            layout &= ~ImageItem.LAYOUT_NEWLINE_BEFORE;
        }
        if (message.text == null) return;
        StringItem line = new StringItem(null, message.text);
        line.setLayout(layout);
        line.setFont(Font.getFont(Font.FACE_SYSTEM, message.style & 3,
                (message.style & 4) != 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
        view.append(line);
    }

    /** The first line on the view; the lines are rebuilt, so the view starts from the top again. */
    public final int saveCursor() {
        return 0;
    }

    public final void restoreCursor(int cursor) {
    }

    /** Ends the screen as a question with the user's answer; it no longer follows changes. */
    public final void applyChoice(boolean accept) {
        accepted = accept;
        active = false;
    }

    public final void goBack() {
        App.getInstance().back();
    }

    /** The screen no longer follows changes. */
    public final void close() {
        active = false;
    }

    /** Lets go of the lines' icons; the view keeps what it shows. */
    public void dispose() {
        for (int i = 0; i < messages.size(); i++) ((Message) messages.elementAt(i)).item = null;
    }

    protected Menu buildMenu() {
        Menu back = new Menu();
        back.add("back", BACK);
        back.listener = this;
        return back;
    }

    public void onCommand(Event source, Menu menu, int command) {
        if (command == BACK) goBack();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (menu != null) menu.dispatch(command, this);
    }
}
