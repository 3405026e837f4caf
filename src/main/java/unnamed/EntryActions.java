package unnamed;

/** What opening a history entry does. */
public final class EntryActions {
    private EntryActions() {
    }

    /**
     * A received message opens the chat with its contact (by the contact's address);
     * anything else, or a contact no longer listed, is shown as a note.
     */
    public static void openEntry(boolean received, String sender, String address, String text) {
        if (received) {
            Account[] accounts = App.getInstance().getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                ListItem item = accounts[i].findItem(address);
                if (item != null) {
                    ChatScreen.open(item);
                    return;
                }
            }
        }
        new MessageBox(address, sender + ":\n" + text).show();
    }
}
