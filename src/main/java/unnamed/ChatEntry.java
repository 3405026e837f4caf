package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Writing a message in a chat: a text box with send, smiley and back. While it is open its text is
 * looked at each second: a change tells the contact that the user is typing; a pause of a few
 * seconds, sending or leaving tell that it is over (typing notifications, when option 88 is on).
 */
final class ChatEntry extends TimerTask implements CommandListener, Listener, Event, SmileyCallback {
    private static final int SEND = 1;
    private static final int SMILEY = 2;
    private static final int MAX_LENGTH = 1024;
    /** Seconds without a change after which typing is over. */
    private static final int PAUSE = 5;

    private final ChatScreen chat;
    private final TextBox box;
    private final Menu menu = new Menu();
    private final Timer timer = new Timer();
    private String last = "";
    private int idle;
    private boolean typing;
    private boolean closed;

    ChatEntry(ChatScreen chat) {
        this.chat = chat;
        box = new TextBox(chat.item.getName(), "", MAX_LENGTH, TextField.ANY);
        menu.add("send", SEND);
        menu.add("smiley", SMILEY);
        menu.add("back", Screen.BACK);
        menu.listener = this;
        menu.attach(box);
        box.setCommandListener(this);
    }

    final void show() {
        App.getInstance().show(box);
        timer.schedule(this, 1000, 1000);
    }

    public final void run() {
        String text = box.getString();
        if (!text.equals(last)) {
            last = text;
            idle = 0;
            tell(true);
        } else if (++idle == PAUSE) {
            tell(false);
        }
    }

    /** Tells the contact that the user begins or stops typing, once each time. */
    private synchronized void tell(boolean on) {
        if (on == typing || on && closed || FlagSettings.getInt(88) <= 0) return;
        typing = on;
        ((IcqAccount) chat.item.account).sendTyping(chat.item, on);
    }

    public final void commandAction(Command command, Displayable displayable) {
        menu.dispatch(command, this);
    }

    public final void onCommand(Event source, Menu menu, int command) {
        switch (command) {
        case SEND:
            String text = box.getString().trim();
            if (text.length() == 0) return;
            chat.send(text);
            close();
            break;
        case SMILEY:
            SmileyRegistry.showSmileyPicker(this);
            break;
        default:
            close();
        }
    }

    private void close() {
        synchronized (this) {
            closed = true;
        }
        timer.cancel();
        tell(false);
        App.getInstance().close(box);
    }

    /** The picker has closed, so the box shows again. */
    public final void insertSmiley(String text) {
        box.insert(text, box.getCaretPosition());
    }
}
