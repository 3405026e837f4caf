package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Commands by text key and id, shown as a screen's soft-key commands or as a list of choices over
 * the current screen. A chosen command goes to the listener.
 */
public final class Menu implements CommandListener {
    public Listener listener;
    /** When set, a choice from the list goes to it instead (its source as a Screen, else null). */
    public SelectListener select;
    private final Vector keys = new Vector();
    private final Vector ids = new Vector();
    private final Vector icons = new Vector();
    private Command[] commands;
    private List popup;
    private Event source;
    private final Command back = new Command(Text.get("back"), Command.BACK, 0);

    public final void add(String key, int id) {
        keys.addElement(key);
        ids.addElement(new Integer(id));
        icons.addElement(null);
    }

    /** An entry with its icon, which the list of choices shows. */
    public final void add(String key, int id, Item icon) {
        add(key, id);
        icons.setElementAt(icon, icons.size() - 1);
    }

    public final void clear() {
        keys.removeAllElements();
        ids.removeAllElements();
        icons.removeAllElements();
    }

    /** Separators start a new group; lcdui keeps the order of the commands but draws no line. */
    public final void addSeparator() {
    }

    public final int size() {
        return keys.size();
    }

    public final int getId(int index) {
        return ((Integer) ids.elementAt(index)).intValue();
    }

    /** Adds the commands to a view; the view's listener passes them to dispatch. */
    public final void attach(Displayable view) {
        commands = new Command[keys.size()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new Command(Text.get((String) keys.elementAt(i)), Command.SCREEN, i + 1);
            view.addCommand(commands[i]);
        }
    }

    public final void detach(Displayable view) {
        // The view may be rebuilt by the session's thread and the display's at once.
        Command[] shown = commands;
        commands = null;
        for (int i = 0; shown != null && i < shown.length; i++) view.removeCommand(shown[i]);
    }

    /** True when the command is one of this menu's; the listener has then received it. */
    public final boolean dispatch(Command command, Event source) {
        if (commands == null) return false;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == command) {
                if (listener != null) listener.onCommand(source, this, getId(i));
                return true;
            }
        }
        return false;
    }

    /** Shows the entries as a list over the current screen; a choice closes it first. */
    public final void show(Event source) {
        this.source = source;
        popup = new List(null, Choice.IMPLICIT);
        for (int i = 0; i < keys.size(); i++) {
            Item icon = (Item) icons.elementAt(i);
            popup.append(Text.get((String) keys.elementAt(i)), icon == null ? null : icon.image);
        }
        popup.addCommand(back);
        popup.setCommandListener(this);
        App.getInstance().show(popup);
    }

    /** As show, with the entry of that id chosen. */
    public final void showAt(Event source, int id) {
        show(source);
        for (int i = 0; i < ids.size(); i++) {
            if (getId(i) == id) popup.setSelectedIndex(i, true);
        }
    }

    public final void commandAction(Command command, Displayable view) {
        App.getInstance().close(popup);
        if (command != List.SELECT_COMMAND) return;
        if (select != null) {
            select.onMenuSelect(source instanceof Screen ? (Screen) source : null, this, getId(popup.getSelectedIndex()));
        } else if (listener != null) {
            listener.onCommand(source, this, getId(popup.getSelectedIndex()));
        }
    }
}
