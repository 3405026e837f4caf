package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks the user for one text. Cancel closes it; on OK the listener takes the text and closes it
 * (App.back).
 */
public final class Request implements CommandListener {
    private TextBox box;
    private RequestListener listener;
    private final Command ok = new Command(Text.get("ok"), Command.OK, 1);
    private final Command cancel = new Command(Text.get("cancel"), Command.CANCEL, 2);

    public final Request configure(String titleKey, int maxLength) {
        box = new TextBox(Text.get(titleKey), "", maxLength, TextField.ANY);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
        return this;
    }

    /** A text longer than the limit is cut to it. */
    public final void setText(String text) {
        text = StringUtil.emptyIfNull(text);
        if (text.length() > box.getMaxSize()) text = text.substring(0, box.getMaxSize());
        box.setString(text);
    }

    public final String getText() {
        return box.getString();
    }

    public final void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public final void show() {
        App.getInstance().show(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancel) App.getInstance().close(box);
        if (listener != null) listener.onRequestDone(this, command == ok);
    }
}
