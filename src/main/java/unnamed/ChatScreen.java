package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The chat with one contact: the messages both ways since the program started, each after a line
 * with its sender and time (drawn by a TextEditor, so with smileys when option 141 is on), and the
 * command to write the next one (ChatEntry). A chat that got
 * messages while it was not shown has them unread, which the contact list counts; its title tells
 * when the contact is typing.
 */
public final class ChatScreen extends Screen implements ListListener {
    static final int WRITE = 1;
    /** The chats by contact. */
    private static final Hashtable chats = new Hashtable();

    final ListItem item;
    /** The lines as shown. */
    final TextEditor view;
    private int unread;

    private ChatScreen(ListItem item) {
        super(item.getName());
        this.item = item;
        view = new TextEditor(item.getName());
        view.setListener(this);
    }

    /** The chat with the contact, made on first use. */
    static synchronized ChatScreen get(ListItem item) {
        ChatScreen chat = (ChatScreen) chats.get(item);
        if (chat == null) chats.put(item, chat = new ChatScreen(item));
        return chat;
    }

    /** The number of messages that came while the chat was not shown. */
    static int getUnread(ListItem item) {
        ChatScreen chat = (ChatScreen) chats.get(item);
        return chat == null ? 0 : chat.unread;
    }

    /** Shows the chat; its messages are read then. */
    static void open(ListItem item) {
        ChatScreen chat = get(item);
        chat.unread = 0;
        chat.active = true;
        Hints.set("menu", "", "back");
        chat.view.show();
        App.getInstance().refresh();
    }

    /** The title follows the contact's name and typing. */
    static void update(ListItem item) {
        ChatScreen chat = (ChatScreen) chats.get(item);
        if (chat == null) return;
        String title = item.getName();
        if (item.hasFlag(ListItem.TYPING)) title += " " + Text.get("typing");
        chat.view.setTitle(title);
        chat.view.repaint();
    }

    /**
     * A message received goes to the chat with its sender; a sender not in the list is added to it
     * as pending (not on the server's list).
     */
    static void receive(MessageEvent event) {
        Account account = event.account;
        ListItem item = account.findItem(event.uin);
        if (item == null) {
            item = account.createItem(event.uin, event.uin);
            item.setDetached(true);
            account.addToList(item);
        }
        ChatScreen chat = get(item);
        chat.add(item.getName(), event.time, event.offline, event.text);
        if (!chat.active) chat.unread++;
    }

    /** A message the user sent: to the server, into the chat and the history. */
    final void send(String text) {
        ((IcqAccount) item.account).enqueue(new SendPacketTask(new MessagePacket(item.getAddress(), text)));
        add(item.account.uin, PacketBuilder.currentTime(false), false, text);
        EntryStore.getHistory().addSent(item.account, item.getAddress(), text);
    }

    /** A grey line with the sender and the time, then the text. */
    private synchronized void add(String sender, long time, boolean local, String text) {
        String title = sender + " " + formatTime(time, local);
        Message head = createMessage(messageCount++);
        head.setText(title, (byte) 5, (byte) 0);
        appendMessage(head);
        Message line = createMessage(messageCount++);
        line.setText(text, (byte) 0, (byte) 0);
        appendMessage(line);
        view.addText(title, ScreenBase.HINT, 1, -1);
        view.addText(text, ScreenBase.MESSAGE, 1, -1);
        view.commit();
    }

    /**
     * "hh:mm" of a time in seconds, with the date before it for a time in the device's zone (an
     * offline message's, which PacketHandler shifts there); other times are UTC.
     */
    static String formatTime(long time, boolean local) {
        Calendar calendar = Calendar.getInstance(local ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        calendar.setTime(new Date(time * 1000));
        StringBuffer buffer = new StringBuffer();
        if (local) {
            append(buffer, calendar.get(Calendar.DAY_OF_MONTH)).append('.');
            append(buffer, calendar.get(Calendar.MONTH) + 1).append('.');
            buffer.append(calendar.get(Calendar.YEAR)).append(' ');
        }
        append(buffer, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        return append(buffer, calendar.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer append(StringBuffer buffer, int value) {
        if (value < 10) buffer.append('0');
        return buffer.append(value);
    }

    protected Menu buildMenu() {
        Menu menu = new Menu();
        if (item.account.isConnected()) menu.add("write", WRITE);
        menu.add("back", BACK);
        menu.listener = this;
        return menu;
    }

    public void onCommand(Event source, Menu menu, int command) {
        if (command == WRITE) {
            new ChatEntry(this).show();
        } else if (command == BACK) {
            close();
            goBack();
        }
    }

    /** Select and the left soft key show the menu; the right soft key and clear go back. */
    public boolean onKeyCommand(ListScreen source, int keyCode, int gameCode, int type) {
        if (type != ListScreen.PRESSED) return false;
        if (keyCode == ListScreen.KEY_MENU || keyCode == ListScreen.KEY_SELECT) buildMenu().show(this);
        else if (keyCode == ListScreen.KEY_BACK || keyCode == ListScreen.KEY_CLEAR) onCommand(this, null, BACK);
        else return false;
        return true;
    }

    public void updateTitle(ListScreen source) {
    }

    public void onEntryChanged(ListScreen source) {
    }
}
