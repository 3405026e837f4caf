package unnamed;

import java.util.Vector;

/** The latest events of the accounts, one line each, newest last. */
public final class EventLog {
    public static final int LIMIT = 50;
    public static final Vector lines = new Vector();

    private EventLog() {
    }

    /** The text is a text key or a text of its own. */
    public static void add(Account account, String id, String text) {
        synchronized (lines) {
            if (lines.size() == LIMIT) lines.removeElementAt(0);
            lines.addElement(account.uin + " " + id + ": " + Text.get(text));
        }
    }
}
