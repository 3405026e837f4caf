package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A form of numbered fields with an OK and a Cancel command; both go to the listener, which
 * closes the form.
 */
public final class Form implements CommandListener {
    private final javax.microedition.lcdui.Form view;
    private final FormListener listener;
    private final Hashtable fields = new Hashtable();
    public final Command okCommand;
    public final Command cancelCommand;

    public Form(String titleKey, String okKey, String cancelKey, FormListener listener) {
        this.listener = listener;
        view = new javax.microedition.lcdui.Form(Text.get(titleKey));
        okCommand = new Command(Text.get(okKey), Command.OK, 1);
        cancelCommand = new Command(Text.get(cancelKey), Command.CANCEL, 2);
        view.addCommand(okCommand);
        view.addCommand(cancelCommand);
        view.setCommandListener(this);
    }

    /** A form whose commands go to an lcdui listener, which tells them by okCommand and cancelCommand. */
    public Form(String titleKey, String okKey, String cancelKey, CommandListener listener) {
        this(titleKey, okKey, cancelKey, (FormListener) null);
        view.setCommandListener(listener);
    }

    /** Constraints as lcdui's TextField takes them. */
    public final void addTextField(int id, String labelKey, String value, int maxLength, int constraints) {
        add(id, new TextField(Text.get(labelKey), value, maxLength, constraints));
    }

    /** A choice of the '|'-separated entries. */
    public final void addPopup(int id, String labelKey, String choices, int selected) {
        ChoiceGroup group = new ChoiceGroup(Text.get(labelKey), ChoiceGroup.POPUP);
        int start = 0;
        for (int end; (end = choices.indexOf('|', start)) >= 0; start = end + 1) {
            group.append(choices.substring(start, end), null);
        }
        group.append(choices.substring(start), null);
        group.setSelectedIndex(selected, true);
        add(id, group);
    }

    public final void addInfo(String labelKey, String text) {
        view.append(new StringItem(Text.get(labelKey), text));
    }

    /** A text field for a longer text. */
    public final void addTextArea(int id, String labelKey, String value, int maxLength) {
        add(id, new TextField(Text.get(labelKey), value, maxLength, TextField.ANY));
    }

    private void add(int id, javax.microedition.lcdui.Item field) {
        fields.put(new Integer(id), field);
        view.append(field);
    }

    /** A text field's text, or a choice's chosen entry. */
    public final String getValue(int id) {
        Object field = fields.get(new Integer(id));
        if (field instanceof TextField) return ((TextField) field).getString();
        return getChoiceValue(id);
    }

    public final String getChoiceValue(int id) {
        ChoiceGroup group = (ChoiceGroup) fields.get(new Integer(id));
        return group.getString(group.getSelectedIndex());
    }

    /** Options that are each on or off; addOption adds them. */
    public final void addChoice(int id, String labelKey, int count) {
        add(id, new ChoiceGroup(Text.get(labelKey), ChoiceGroup.MULTIPLE));
    }

    public final void addOption(int id, String key, boolean on) {
        ChoiceGroup group = (ChoiceGroup) fields.get(new Integer(id));
        group.setSelectedIndex(group.append(Text.get(key), null), on);
    }

    /** Whether the option (by the order added) is on. */
    public final boolean getOption(int id, int index) {
        return ((ChoiceGroup) fields.get(new Integer(id))).isSelected(index);
    }

    public final int getSelectedIndex(int id) {
        return ((ChoiceGroup) fields.get(new Integer(id))).getSelectedIndex();
    }

    public final void show() {
        App.getInstance().show(view);
    }

    public final void close() {
        App.getInstance().close(view);
    }

    public final void commandAction(Command command, Displayable displayable) {
        listener.onFormSubmit(this, command == okCommand);
    }
}
