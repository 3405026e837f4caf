package unnamed;

/** What opening a history entry does. */
public final class EntryActions {
    private EntryActions() {
    }

    /**
     * A received message opens the chat with its contact (title is the contact's address);
     * anything else, or a contact no longer listed, is shown as a note.
     */
    public static void openEntry(boolean received, String label, String title, String text) {
        if (received) {
            Account[] accounts = App.getInstance().getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                ListItem item = accounts[i].findItem(title);
                if (item != null) {
                    ChatScreen.open(item);
                    return;
                }
            }
        }
        new MessageBox(title, label + ":\n" + text).show();
    }
}
