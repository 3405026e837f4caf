package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The browser's MIDlet: it creates the controller once and holds the string tables. The tables'
 * texts are not part of this source; each entry shows as its table's name and index.
 */
public final class WebClient extends MIDlet {
    public static WebClient instance;
    public static AppContext mainController;

    public static final String[] strings = table("strings", 108);
    public static final String[] dialogMessages = table("dialogMessages", 87);
    public static final String[] tips = table("tips", 6);
    public static final String[] labels = table("labels", 1);
    public static final String[] keyHelpTexts = table("keyHelpTexts", 9);
    public static final String[] STRINGS = table("STRINGS", 13);
    public static final String[] DIALOG_BUTTONS = table("DIALOG_BUTTONS", 8);
    public static final String[] KEYBOARD_MESSAGES = table("KEYBOARD_MESSAGES", 4);
    public static final String[] buttonLabels = table("buttonLabels", 8);
    public static final String[] fileMenuLabels = table("fileMenuLabels", 47);
    public static final String[] downloadLabels = table("downloadLabels", 25);
    public static final String[] resultLabels = table("resultLabels", 2);
    public static final String[] bookmarkLabels = table("bookmarkLabels", 32);
    public static final String[] menuLabels = table("menuLabels", 48);
    public static final String[] settingLabels = table("settingLabels", 29);

    private static String[] table(String name, int size) {
        String[] entries = new String[size];
        for (int i = 0; i < size; i++) {
            entries[i] = new StringBuffer(name).append('[').append(i).append(']').toString();
        }
        return entries;
    }

    protected void startApp() {
        if (mainController == null) {
            instance = this;
            mainController = new AppContext(this);
            mainController.start();
        } else {
            mainController.show();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Frees what can be rebuilt: the cached pages and pictures. */
    public void releaseMemory() {
        AppContext.pageCache.clear();
        System.gc();
    }

    /** Whether ad statistics are collected (the service's statistics mode). */
    public boolean isAdStatEnabled() {
        return AdCache.statMode != 0;
    }

    /** The number of this run of the browser, or fallback before the first count. */
    public short getSessionId(short fallback) {
        return CacheUtil.startCount > 0 ? (short) CacheUtil.startCount : fallback;
    }
}
