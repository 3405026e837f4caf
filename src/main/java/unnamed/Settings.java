/*
 * Lays out the stored options as one editable page and writes the edits back through value and
 * set, which share one index scheme: indices below BYTES are byte fields, the rest are switches,
 * and index 28 reaches the default branch of both. refresh names each control by its option index
 * as text, and apply reads that name back to find which option the control holds, so the two must
 * keep the same naming. Saving and resetting both store the record, resolve the current theme and
 * lay the page out again, so the page then shows what was stored.
 */
package unnamed;

/**
 * The settings screen shown in the page view, and the folders the file pickers remember.
 * getMode tells the menu what the focused row allows (-2 nothing selected, 2 an option).
 * Its page lists the options of the settings record (CacheUtil), the numbers in text fields and
 * the switches as check boxes; its menu (type -122) saves them, changes the focused one, opens
 * the hotkeys and resets all.
 */
public class Settings extends BaseView {
    public static String savedPath, savedNandPath;
    /**
     * Stays -2 (nothing selected) until getMode first runs.
     */
    protected byte mode = -2;
    /** The menu's commands: save, change the focused option, hotkeys, reset all, back. */
    static final byte SAVE = 34, CHANGE = 10, HOTKEYS = 6, RESET_ALL = 7, BACK = 8;
    /** The record's byte options come first, then its switches. */
    private static final int BYTES = 23, COUNT = 29;
    /**
     * One page object is reused and laid out again on every refresh.
     */
    private final Message page = new Message();
    /**
     * Created on the first press of the left soft key and reused after that.
     */
    private PopupMenu menu;

    public Settings(AppContext mainController, Display display) {
        super(mainController, display);
        selectCommand = new SoftKey(WebClient.DIALOG_BUTTONS[2], (short) -1);
        backCommand = new SoftKey(WebClient.DIALOG_BUTTONS[7], (short) -1);
    }

    public byte getMode() {
        Message m = display.getMessage();
        // Any selectedIndex of 0 or more counts as a focused option; a null message or a negative
        // index gives -2.
        mode = m == null || m.selectedIndex < 0 ? (byte) -2 : (byte) 2;
        return mode;
    }

    /** Whether the edited values can be applied. */
    public boolean canApply(Object values) {
        // The argument is not read; the answer depends only on the shown message's edited state.
        return display.getMessage() != null && display.getMessage().isEdited();
    }

    /** Lays out the options with their stored values. */
    public void refresh(Message unused) {
        page.reset(true);
        page.url = "ext:settings";
        LayoutEngine typesetter = LayoutEngine.create(page);
        typesetter.setCursor(1024, 1);
        for (int i = 0; i < COUNT; i++) {
            // Option 5, for example, gets a name encoded from "5", which apply decodes and parses
            // back to 5.
            byte[] name = NetUtil.encode(String.valueOf(i));
            typesetter.addLabel(WebClient.settingLabels[i]);
            typesetter.newLine();
            if (i < BYTES) {
                // The field shows the option's current value in decimal.
                typesetter.addTextField(name, String.valueOf(value(i)), name, 1, 0, 4, NodeCodec.TEXT_FIELD, -1, -1, false, false, false, 0);
            } else {
                // The box starts checked only when the stored switch is 1.
                typesetter.addCheckbox(name, null, -1, value(i) == 1, NodeCodec.CHECK_BOX, name, false, false);
            }
            typesetter.newLine();
        }
        typesetter.relayout(true, false);
        typesetter.updateScroll();
        typesetter.clearText();
        display.show(page);
        setSoftKeys(selectCommand, backCommand);
    }

    /** The left soft key opens the menu, the right one leaves; other keys move over the options. */
    public void onKey(int keyCode) {
        if (keyCode == -6) {
            if (menu == null) {
                // Type -122 marks the menu as this screen's, and its five entries take labels
                // 43..47 of menuLabels in the order of codes, so reordering codes changes which
                // label each command gets.
                menu = new PopupMenu(5, -122, mainController);
                byte[] codes = {SAVE, CHANGE, HOTKEYS, RESET_ALL, BACK};
                for (int i = 0; i < codes.length; i++) menu.addItem(WebClient.menuLabels[43 + i], codes[i], null);
            }
            // The display is told which popup is open before it is shown.
            display.popupMenu = menu;
            menu.show(display);
        } else if (keyCode == -7) {
            onAction(BACK);
        } else {
            // Keys other than the two soft keys go to the display, which moves the focus over the
            // options.
            display.dispatchKey(keyCode);
        }
    }

    public void onAction(byte code) {
        switch (code) {
            case SAVE:
                apply();
                break;
            case CHANGE:
                mainController.activate(page);
                break;
            case HOTKEYS:
                mainController.display.setCurrent(new HotkeyMenu(mainController.display, mainController));
                break;
            case RESET_ALL:
                // The defaults are stored before the theme is resolved, so the theme follows the
                // reset value; refresh then shows the defaults.
                CacheUtil.resetAll();
                CacheUtil.saveSettings();
                CacheUtil.resolveTheme(CacheUtil.currentTheme);
                refresh(null);
                break;
            case BACK:
                mainController.closeScreen();
                break;
        }
    }

    /** The values typed (numbers; a bad one keeps the old value) and switched are stored. */
    private void apply() {
        for (int i = 0; i < page.controls.size(); i++) {
            Control c = (Control) page.controls.elementAt(i);
            // The control's name gives the option index, as laid out by refresh.
            int option = CacheUtil.parseNumber(NetUtil.decode(c.name));
            // Check boxes hold the options from BYTES on; their checked state is stored as 1 or 0.
            if (option >= BYTES) {
                set(option, c.checked ? 1 : 0);
            } else {
                // Text that parseNumber rejects with a RuntimeException leaves that option
                // unchanged, and the loop goes on to the next control.
                try {
                    set(option, CacheUtil.parseNumber(c.text));
                } catch (RuntimeException e) {
                }
            }
        }
        // Saved before the theme is resolved, as in a reset, so the stored record and the theme
        // agree.
        CacheUtil.saveSettings();
        CacheUtil.resolveTheme(CacheUtil.currentTheme);
        refresh(null);
    }

    /** Option i of the settings record (switches as 0 or 1). */
    static int value(int i) {
        switch (i) {
            case 0: return CacheUtil.themeId;
            case 1: return CacheUtil.fontSize;
            case 2: return CacheUtil.colorScheme;
            case 3: return CacheUtil.borderStyle;
            case 4: return CacheUtil.alignment;
            case 5: return CacheUtil.inputMode;
            case 6: return CacheUtil.currentTheme;
            case 7: return CacheUtil.sortField;
            case 8: return CacheUtil.loadState;
            case 9: return CacheUtil.lastIndex;
            case 10: return CacheUtil.retryCount;
            case 11: return CacheUtil.pageSize;
            case 12: return CacheUtil.linkStyle;
            case 13: return CacheUtil.ratingMode;
            case 14: return CacheUtil.tabStyle;
            case 15: return CacheUtil.historyDepth;
            case 16: return CacheUtil.zoomLevel;
            case 17: return CacheUtil.scrollMode;
            case 18: return AdCache.statMode;
            case 19: return CacheUtil.fontWeight;
            case 20: return CacheUtil.wrapMode;
            case 21: return CacheUtil.layoutMode;
            case 22: return CacheUtil.cursorStyle;
            case 23: return CacheUtil.vibrateEnabled ? 1 : 0;
            case 24: return CacheUtil.autoLogin ? 1 : 0;
            case 25: return CacheUtil.soundEnabled ? 1 : 0;
            case 26: return CacheUtil.imagesEnabled ? 1 : 0;
            case 27: return CacheUtil.notifyEnabled ? 1 : 0;
            // Reached by index 28, the last option, and by any index outside 0..27.
            default: return CacheUtil.cacheEnabled ? 1 : 0;
        }
    }

    static void set(int i, int v) {
        // Byte options keep only the low eight bits: 300 is stored as 44 and 200 as -56, while a
        // switch treats any nonzero value as on.
        byte b = (byte) v;
        switch (i) {
            case 0: CacheUtil.themeId = b; break;
            case 1: CacheUtil.fontSize = b; break;
            case 2: CacheUtil.colorScheme = b; break;
            case 3: CacheUtil.borderStyle = b; break;
            case 4: CacheUtil.alignment = b; break;
            case 5: CacheUtil.inputMode = b; break;
            case 6: CacheUtil.currentTheme = b; break;
            case 7: CacheUtil.sortField = b; break;
            case 8: CacheUtil.loadState = b; break;
            case 9: CacheUtil.lastIndex = b; break;
            case 10: CacheUtil.retryCount = b; break;
            case 11: CacheUtil.pageSize = b; break;
            case 12: CacheUtil.linkStyle = b; break;
            case 13: CacheUtil.ratingMode = b; break;
            case 14: CacheUtil.tabStyle = b; break;
            case 15: CacheUtil.historyDepth = b; break;
            case 16: CacheUtil.zoomLevel = b; break;
            case 17: CacheUtil.scrollMode = b; break;
            case 18: AdCache.statMode = b; break;
            case 19: CacheUtil.fontWeight = b; break;
            case 20: CacheUtil.wrapMode = b; break;
            case 21: CacheUtil.layoutMode = b; break;
            case 22: CacheUtil.cursorStyle = b; break;
            case 23: CacheUtil.vibrateEnabled = v != 0; break;
            case 24: CacheUtil.autoLogin = v != 0; break;
            case 25: CacheUtil.soundEnabled = v != 0; break;
            case 26: CacheUtil.imagesEnabled = v != 0; break;
            case 27: CacheUtil.notifyEnabled = v != 0; break;
            // Like value, any index outside 0..27 lands here and sets cacheEnabled.
            default: CacheUtil.cacheEnabled = v != 0;
        }
    }
}
