package unnamed;

import java.util.Vector;

/**
 * A form control or list row of a page: kind 12 form controls (sub-type: the control's kind),
 * 3 and 41 form records, -110 tables, -120 bookmark rows and -121 file rows.
 */
public final class Control {
    public byte kind;
    public byte sub;
    /** Field name, value bytes, action (form address or field key), label bytes and flags. */
    public byte[] name, textBytes, action, params = new byte[8];
    public byte[] selection, initialSelection;
    public Vector values = new Vector(3), options;
    public String text, label;
    public int formIndex, extra;
    public boolean password, readOnly, encoded, checked, defaultChecked, emphasized;
    /** List rows: the row's flags (2: the ".." row) and the key of the record it shows. */
    public int[] attributes = new int[1];
    public int key;
    /** The value the page was given, to tell an edit and for a reset. */
    String initialText;

    public Control(byte kind) {
        this(kind, (byte) 0);
    }

    public Control(byte kind, byte sub) {
        this.kind = kind;
        this.sub = sub;
    }

    /** The user typed a new value. */
    public void setText(String value) {
        if (initialText == null) initialText = text == null ? "" : text;
        text = value;
        textBytes = NetUtil.encode(value);
    }

    public boolean isEdited() {
        if (checked != defaultChecked) return true;
        if (initialText != null && !initialText.equals(text)) return true;
        if (selection != null && initialSelection != null) {
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] != initialSelection[i]) return true;
            }
        }
        return false;
    }
}
