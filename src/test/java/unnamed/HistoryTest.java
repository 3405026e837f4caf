/*
 * Drives the messaging app in the emulator through its history browser. It signs in an account,
 * adds the contact 654321, posts two incoming messages and records one sent message, then opens
 * that contact's history and checks search, the entry view, the options and manage menus and
 * clearing. The helpers `option` and `search` press keys on the browser and pick rows in the List
 * and Form screens it pushes, waiting for each screen before acting on it. Counts come from the
 * shared EntryStore history, and the last check reads the "history" record store itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The history of messages as they arrive: listed, viewed, searched, filtered, counted, cleared (also in its store; the next message is kept), opened. */
public class HistoryTest {
    /**
     * The running MIDlet, kept so the helpers can wait for the screens it shows next.
     */
    private MIDlet midlet;

    @Test
    public void historyOfTheSelectedContact() throws Exception {
        midlet = Emulator.start("unnamed.App");
        Form form = (Form) Emulator.await(midlet, Form.class);
        ((TextField) form.get(0)).setString("123456");
        ((TextField) form.get(1)).setString("secret");
        Emulator.command(form, "ok");
        Account account = App.getInstance().getAccounts()[0];
        // Only 654321 becomes a list item; the message from 777777 comes from a number not added
        // to the list.
        account.addToList(account.createItem("654321", "Jill"));
        account.postEvent(new MessageEvent("654321", account, 1000, "hi, see www.example.org", false));
        account.postEvent(new MessageEvent("777777", account, 2000, "from someone else", false));
        EntryStore.getHistory().addSent(account, "654321", "Hello Jill");
        App.getInstance().refresh();

        // The row text must match exactly, including the suffix it shows after the message from
        // Jill arrived.
        Oscar.command((List) Emulator.await(midlet, List.class), "Jill (1)", "history");
        EntryBrowser browser = (EntryBrowser) Emulator.await(midlet, EntryBrowser.class);
        EntryStore store = EntryStore.getHistory();
        assertEquals(2, store.getCount());
        // The browser opens on the later of its two entries.
        assertEquals(1, browser.getCurrentIndex());
        assertEquals("654321 123456", browser.getTitle());

        // The search ignores case: "SEE" finds "see" in the first message and moves the browser to
        // index 0.
        search(browser, "SEE");
        assertEquals(0, browser.getCurrentIndex());
        search(browser, "zebra");
        // With no match the browser stays put and an alert shows, its text starting with the
        // pattern.
        assertEquals("zebra\n34", ((Alert) Emulator.await(midlet, Alert.class)).getString());

        browser.onKey(ListScreen.KEY_SELECT, 0, ListScreen.PRESSED);
        TextEditor editor = (TextEditor) Emulator.await(midlet, TextEditor.class);
        // NEXT in the open entry's editor moves the browser underneath to the following entry,
        // from 0 to 1.
        editor.onKey(0, ListScreen.NEXT, ListScreen.PRESSED);
        assertEquals(1, browser.getCurrentIndex());
        editor.onKey(ListScreen.KEY_BACK, 0, ListScreen.PRESSED);
        Emulator.await(midlet, EntryBrowser.class);

        // Manage entry 2 adds one entry: the count goes from 2 to 3.
        option(browser, 2, 2);
        assertEquals(3, store.getCount());
        option(browser, 4, -1);
        assertEquals("14", ((Alert) Emulator.await(midlet, Alert.class)).getTitle());
        browser.setCurrentIndex(0);
        option(browser, 3, -1);
        Emulator.await(midlet, TextEditor.class);
        // Manage entry 0 clears the history: the count drops from 3 to 0.
        option(browser, 2, 0);
        assertEquals(0, store.getCount());
        // After the clear, new messages are still stored, and the record store holds just this one
        // record, so the clear also removed the saved ones.
        account.postEvent(new MessageEvent("654321", account, 3000, "after the clear", false));
        assertEquals(1, store.getCount());
        assertEquals(1, RecordStore.openRecordStore("history", false).getNumRecords());
    }

    /** Chooses an entry of the options menu, and one of the manage menu it opens. */
    private void option(EntryBrowser browser, int index, int manageIndex) throws Exception {
        // The menu key opens the options List; a negative manageIndex stops after the options
        // entry, for entries that open no manage List.
        browser.onKey(ListScreen.KEY_MENU, ListScreen.MENU, ListScreen.PRESSED);
        Emulator.select((List) Emulator.await(midlet, List.class), index);
        if (manageIndex >= 0) Emulator.select((List) Emulator.await(midlet, List.class), manageIndex);
    }

    private void search(EntryBrowser browser, String pattern) throws Exception {
        // Options entry 1 asks for the pattern in a Form; its "r0" command starts the search.
        option(browser, 1, -1);
        Form form = (Form) Emulator.await(midlet, Form.class);
        ((TextField) form.get(0)).setString(pattern);
        Emulator.command(form, "r0");
    }
}
