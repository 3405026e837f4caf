package unnamed;

/** Follows a ListScreen: its title, the keys it is given and the entry chosen. */
public interface ListListener {
    void updateTitle(ListScreen source);

    /** True when the key is taken; else the screen does its own part (see ListScreen.onKey). */
    boolean onKeyCommand(ListScreen source, int keyCode, int gameCode, int type);

    void onEntryChanged(ListScreen source);
}
