package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The smileys as a list of their pictures and texts; the chosen one's text goes to the callback. */
public final class SmileyPicker implements CommandListener {
    public SmileyCallback callback;
    private final List view = new List(Text.get("smileys"), Choice.IMPLICIT);
    private final String[] texts;

    /** Smiley i is drawn with picture i of the set. */
    public SmileyPicker(SmileyImageSet images, String[] names, String[] texts) {
        this.texts = texts;
        for (int i = 0; i < texts.length; i++) {
            view.append(texts[i] + "  " + names[i], images.getImage(i).image);
        }
        view.addCommand(new Command(Text.get("back"), Command.BACK, 1));
        view.setCommandListener(this);
    }

    public final void show() {
        App.getInstance().show(view);
    }

    /** The picker closes before the callback has the smiley, so the text being written shows again. */
    public final void commandAction(Command command, Displayable displayable) {
        App.getInstance().close(view);
        if (command == List.SELECT_COMMAND && callback != null) {
            callback.insertSmiley(texts[view.getSelectedIndex()]);
        }
    }
}
