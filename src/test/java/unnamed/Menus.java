package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/** The tests' steps through the contact list's menus: a row's contact menu, the "contacts" menu, a text asked. */
final class Menus {
    private Menus() {
    }

    /** Chooses the entry of the contact menu of the (last) row of that text, a buddy, in the contact list. */
    static void contact(MIDlet midlet, List contacts, String row, String entry) throws Exception {
        while (!Emulator.selectIf(contacts, lastRow(contacts, row), row)) {
            // the list was rebuilt in between: find the row again
        }
        choose(midlet, contacts, entry);
    }

    /** The last row of that text; the list is rebuilt as news comes, so it is read again until it shows it. */
    private static int lastRow(List list, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                for (int i = list.size() - 1; i >= 0; i--) if (list.getString(i).equals(text)) return i;
            } catch (IndexOutOfBoundsException e) {
                // rebuilt while read
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + text);
    }

    /** Chooses the entry of the list's "contacts" menu with the row (an account or a group) selected. */
    static void contacts(MIDlet midlet, List contacts, String row, String entry) throws Exception {
        Oscar.command(contacts, row, "contacts");
        choose(midlet, contacts, entry);
    }

    static void choose(MIDlet midlet, List contacts, String entry) throws Exception {
        List popup = Oscar.popup(midlet, contacts);
        Emulator.select(popup, Oscar.row(popup, entry));
    }

    /** Types the text into the text box asked for next and confirms it. */
    static void answer(MIDlet midlet, String text) throws Exception {
        TextBox box = (TextBox) Emulator.await(midlet, TextBox.class);
        box.setString(text);
        Emulator.command(box, "ok");
    }

    /** Waits until the form shows the text among its lines. */
    static String await(Form form, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            StringBuffer lines = new StringBuffer();
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) lines.append(((StringItem) form.get(i)).getText()).append('|');
            }
            shown = lines.toString();
            if (shown.contains(text)) return shown;
            Thread.sleep(50);
        }
        throw new AssertionError(form.getTitle() + " shows " + shown + " not " + text);
    }

    /** Waits until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            Thread.sleep(50);
        }
    }
}
