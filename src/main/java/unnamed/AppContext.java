package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;

/**
 * The browser's controller and its screen: it starts the browser (settings, theme, service
 * entries, start page), keeps the open pages (windows), the side bar and the caches, paints the
 * page view and the soft keys, and routes keys and taps.
 */
public class AppContext extends Canvas {
    // The device and the browser, as the service is told.
    public static String userId = "", productId = "", version = "1.0", language = "en", platform, model;
    public static int screenWidth = 240, screenHeight = 320, viewWidth = 240, viewHeight = 300;
    public static byte tabHeight;
    /** viewHeights[0]: the bottom of the page view, where menus open; menuAnchor: a menu's corner. */
    public static int[] viewHeights = new int[2], menuAnchor = new int[2];
    public static boolean alignRight;
    public static int telCount, smsCount;
    public static int trafficBytes;
    public static int glyphIndex;
    /** Counts page views; PopupMenu compares element stamps with it against maxAge. */
    public static int tick, maxAge = 100;
    public static String currentUrl = "", searchUrl, searchHint;
    /** Visited pages, oldest first: CacheNode records with title and url. */
    public static Vector history = new Vector();
    /** The page history (Message) of the window the user is in, and the controller's position in it. */
    public static Vector pageHistory = new Vector();
    public static Hashtable pageCache = new Hashtable();
    public static String profileName = "", profileId = "", profileToken = "", profileEmail = "", profileNote = "";
    public static Object[] presets = new Object[0];
    private static boolean fullScreen;

    public final WebClient midlet;
    public final FakeDisplay display;
    public final Display view;
    public AdCache adCache;
    /** Open windows (Message), and the one shown. */
    public Vector pages = new Vector();
    public int historyIndex = -1;
    public Display activeScreen;
    // The side bar the service entries build.
    public Vector sideBarItems;
    public PopupMenu sideMenu;
    public Hashtable sidebarIcons = new Hashtable();
    public Vector searchLinks, shareLinks, downloadAds;
    public int downloadAdInterval;
    /** Font id of the soft keys and menus, its style for HotkeyMenu. */
    public int font = NetUtil.fontId(0, 8), style;
    public int dirtyFlags;
    public SoftKey closeCommand, menuCommand;
    /** The text being typed in the text-input menu (type -126) and its mode. */
    public String inputText = "";
    public int inputMode;
    private String hint;

    public AppContext(WebClient midlet) {
        this.midlet = midlet;
        display = new FakeDisplay(midlet);
        setFullScreenMode(true);
        view = new Display(this);
        activeScreen = view;
    }

    /** The start: stores, settings, theme, service entries, then the start page. */
    public void start() {
        screenWidth = viewWidth = getWidth();
        screenHeight = getHeight();
        int bar = NetUtil.fontHeight(font) + 4;
        viewHeight = screenHeight - bar;
        viewHeights[0] = viewHeight;
        menuAnchor[0] = 0;
        menuAnchor[1] = viewHeight;
        view.top = 0;
        view.height = viewHeight;
        closeCommand = new SoftKey(WebClient.DIALOG_BUTTONS[7], (short) -7);
        menuCommand = new SoftKey(WebClient.DIALOG_BUTTONS[2], (short) 102);
        view.setCommands(menuCommand, null);

        CacheUtil.cleanUnknownStores();
        CacheUtil.loadSettings();
        loadHistory();
        CacheUtil.startCount++;
        CacheUtil.resolveTheme(CacheUtil.currentTheme);
        startRequests();
        adCache = new AdCache(this);
        adCache.init(true);
        adCache.applyEntries(false);

        Message home = findPage("lp_navi");
        if (home == null) home = createPage("lp_navi");
        if (home == null) {
            home = new Message();
            loadDefaultNavi(home);
        }
        pages.insertElementAt(home, 0);
        histories.insertElementAt(new Object[] {new Vector(), new Integer(-1)}, 0);
        enter(0, false);
        view.show(home);
        show();
    }

    public void show() {
        display.setCurrent(this);
        requestRepaint();
    }

    /** The built-in start page: the typesetter's local blocks. */
    public static void loadDefaultNavi(Message page) {
        page.reset(true);
        page.url = "ext:lp:lp_navi";
        LayoutEngine typesetter = LayoutEngine.create(page);
        typesetter.setCursor(1024, 1);
        String[] blocks = {"logo_pic", "search_box", "url_box", "history_rec", "favor_admin", "traffic_stat", "ver_info"};
        for (int i = 0; i < blocks.length; i++) {
            typesetter.addSpecialBlock(blocks[i], WebClient.mainController);
            if (i < blocks.length - 1) typesetter.addDivider();
        }
        typesetter.relayout(true, false);
        typesetter.updateScroll();
        typesetter.clearText();
    }

    /** A page among the open windows and side bar tabs by its name ("ext:lp:" + name). */
    public Message findPage(String name) {
        String url = "ext:lp:" + name;
        for (int i = 0; sideBarItems != null && i < sideBarItems.size(); i++) {
            Object[] tab = (Object[]) sideBarItems.elementAt(i);
            if (url.equals(tab[0])) return (Message) tab[2];
        }
        for (int i = 0; i < pages.size(); i++) {
            Message page = (Message) pages.elementAt(i);
            if (url.equals(page.url)) return page;
        }
        return null;
    }

    /** The stored portal page name made into a page, or null when none is stored. */
    public Message createPage(String name) {
        CacheNode entry = AdCache.getPage(name);
        // Entries just received are stored only after they are applied.
        if (entry == null && adCache.entries != null) entry = (CacheNode) adCache.entries.get(name);
        if (entry == null || !(entry.value instanceof byte[])) return null;
        Hashtable one = new Hashtable(1);
        one.put(name, entry);
        Vector found = NodeCodec.find(one, name, AdCache.pageTemplate(), null);
        if (found == null || found.isEmpty()) return null;
        Message page = new Message();
        page.url = "ext:lp:" + name;
        page.setBounds(0, tabHeight, screenWidth, viewHeight - tabHeight);
        CacheNode tree = (CacheNode) found.elementAt(0);
        adCache.loadPage(page, tree);
        NetUtil.release(tree);
        return page;
    }

    /** The slot in pages of the window the user is in (one page, the start page or a tab, may fill two slots). */
    private int window;
    /** Each window's page history and position, {Vector, Integer}, in the order of pages. */
    private Vector histories = new Vector();

    /** Window w becomes the one the user is in, with its page history (keep: the one left keeps its own). */
    private void enter(int w, boolean keep) {
        if (keep) histories.setElementAt(new Object[] {pageHistory, new Integer(historyIndex)}, window);
        Object[] h = (Object[]) histories.elementAt(window = w);
        pageHistory = (Vector) h[0];
        historyIndex = ((Integer) h[1]).intValue();
    }

    /** Shows page; mode 1 opens it in a new window. */
    public void openPage(Message page, byte mode) {
        if (mode == 1 || pages.isEmpty()) {
            pages.addElement(page);
            histories.addElement(new Object[] {new Vector(), new Integer(-1)});
            enter(pages.size() - 1, true);
        } else {
            pages.setElementAt(page, window);
        }
        tick++;
        view.show(page);
    }

    public Display getScreen() {
        return view;
    }

    public Display currentScreen() {
        return activeScreen;
    }

    public Display getDisplay() {
        return view;
    }

    public Hashtable getEntries() {
        return adCache.entries;
    }

    public AdCache getAdCache() {
        return adCache;
    }

    // Messages to the user: a line over the soft keys until the next key.

    public void showMessage(String text) {
        showHint(text);
    }

    public void showTip(String text) {
        showHint(text);
    }

    public void showError(String text) {
        showHint(text);
    }

    public void showHint(String text) {
        hint = text;
        requestRepaint();
    }

    /** Event 99: the service entries were applied; the start page shows them. */
    public void notifyEvent(int event) {
        if (event == 99) requestRepaint();
    }

    /** The portal page from the service became the start page. */
    public void refreshNavi() {
        Message navi = findPage("lp_navi");
        if (navi != null && !pages.isEmpty()) {
            pages.setElementAt(navi, 0);
            if (view.message == null || "ext:lp:lp_navi".equals(view.message.url)) view.show(navi);
        }
    }

    /** The side bar's tabs take tabHeight at the top of the view. */
    public void layoutSideBar() {
        view.top = tabHeight;
        view.height = viewHeight - tabHeight;
        requestRepaint();
    }

    public void clearSideBar() {
        if (sideBarItems != null) sideBarItems.removeAllElements();
        sideMenu = null;
        tabHeight = 0;
        view.top = 0;
        view.height = viewHeight;
    }

    /** HotkeyMenu's table changed: nothing of it is drawn here. */
    public void refreshMenu() {
        requestRepaint();
    }

    public void requestRepaint() {
        repaint();
    }

    // The caches.

    public static Object getCached(Object key) {
        return pageCache.get(key);
    }

    public static void putCached(Object key, Object value) {
        if (value == null) pageCache.remove(key);
        else pageCache.put(key, value);
    }

    public static Image getCachedImage(String key) {
        Object image = pageCache.get(key);
        return image instanceof Image ? (Image) image : null;
    }

    public static void cacheImage(String key, Image image) {
        putCached(key, image);
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    /** Whether the device's file API (JSR-75) is there. */
    public static boolean hasFileApi() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static boolean isTcnEnabled() {
        return false;
    }

    /** Debug options: none is set in this build. */
    public static boolean isOptionSet(int option) {
        return false;
    }

    public static void trace(int level, Message page) {
    }

    public static boolean supportsRotation() {
        return false;
    }

    /** State 2: the service entries are being stored. */
    public static void setState(int state, Object detail) {
    }

    /** HotkeyMenu's help: the page named by its text. */
    public void navigate(String text, AppContext parent) {
        showHint(text);
        display.setCurrent(this);
    }

    // Painting, keys and taps.

    protected void paint(Graphics g) {
        Painter p = new Painter(g);
        g.setFont(NetUtil.getFont(font));
        view.paint(p);
        paintSideBar(p);
        if (view.popupMenu != null) view.popupMenu.paint(p);
        if (view.dialog != null) view.dialog.paint(p);
        paintSoftKeys(p);
        dirtyFlags = 0;
    }

    private void paintSoftKeys(Painter p) {
        Graphics g = p.graphics;
        int top = viewHeight;
        int h = screenHeight - top;
        int[] colours = CacheUtil.colorTable;
        p.fillGradient(new int[] {colours[29], colours[53], colours[54], colours[55], colours[56]}, 0, top, screenWidth, h, false, 0, 5);
        g.setFont(NetUtil.getFont(font));
        g.setColor(colours[32]);
        if (hint != null) {
            p.drawString(hint, 2, top, screenWidth - 4, h, 2, 2, false);
            return;
        }
        SoftKey left = view.getFirstCommand();
        SoftKey right = view.getSecondCommand();
        // A key alone on the bar may use all of it.
        // A label wider than its half of the bar is cut with "..".
        int half = (right == null ? screenWidth : screenWidth / 2) - 4;
        if (left != null) p.drawString(NetUtil.ellipsize(left.label, half, font, ".."), 2, top, half, h, 1, 2, false);
        if (right != null) p.drawString(NetUtil.ellipsize(right.label, screenWidth / 2 - 4, font, ".."), screenWidth / 2, top, screenWidth / 2 - 2, h, 3, 2, false);
    }

    protected void keyPressed(int keyCode) {
        hint = null;
        PopupMenu menu = view.popupMenu;
        if (menu != null && menu.showState == 1) {
            menu.handleKey(keyCode == -6 || keyCode == -7 || keyCode > 0 ? keyCode : gameAction(keyCode));
        } else if (view.content != null) {
            view.content.onKey(gameAction(keyCode) == Canvas.FIRE ? 8 : keyCode);
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && !hashPending && block(view.getMessage())) {
            // A focused favourites row takes the digits first ('1' its context menu); it passes on the rest.
            ((BaseView) view.getMessage().view).onKey(keyCode);
        } else if (keyCode == -6 || keyCode == -7) {
            softKey(keyCode);
        } else if (!hotkey(keyCode)) {
            view.dispatchKey(keyCode);
        }
        requestRepaint();
    }

    /** Whether a row of the page's own block (the favourites) has the focus. */
    private static boolean block(Message page) {
        return page != null && page.view instanceof BaseView && page.selectedIndex >= 0 && page.elementTypes[page.selectedIndex] == -120;
    }

    /** The left (-6) or right (-7) soft key runs its command. */
    public void softKey(int keyCode) {
        SoftKey key = keyCode == -6 ? view.getFirstCommand() : view.getSecondCommand();
        if (key != null) runCommand((byte) key.code);
    }

    protected void keyRepeated(int keyCode) {
        if (view.popupMenu == null && view.content == null) view.dispatchKey(keyCode);
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        hint = null;
        PopupMenu menu = view.popupMenu;
        if (menu != null && menu.showState == 1) {
            menu.handlePointer(x, y);
        } else if (y >= viewHeight) {
            keyPressed(x < screenWidth / 2 ? -6 : -7);
        } else if (y < tabHeight && sideBarItems != null && !sideBarItems.isEmpty()) {
            showTab(x * sideBarItems.size() / screenWidth);
        } else {
            view.pointerPressed(x, y);
        }
        requestRepaint();
    }

    // --- menu, hotkeys, settings and themes ---

    /** Command codes of actions with no code in PopupMenu's rules or HotkeyMenu's action list. */
    static final byte THEMES = 40, FULL_SCREEN = 41, SAVE_IMAGE = 42, PAGE_UP = 90, PAGE_DOWN = 91, TOP = 92,
            BOTTOM = 93, TOP_OR_END = 94, LINE_UP = 95, LINE_DOWN = 96, FIRE = 97, IMAGES = 98, MENU = 99;
    /**
     * The main menu: each item's command code and its parent's index (-1 the first level; code 0 a
     * submenu). Labels are menuLabels by index.
     */
    private static final byte[] MENU_CODES = {0, 2, 1, 12, 11, 14, -104, 8, 0, 28, 36, 30, SAVE_IMAGE, 33,
            0, PAGE_UP, PAGE_DOWN, TOP, BOTTOM, 0, 21, 22, 24, 5, 0, 4, 13, 0, FULL_SCREEN, 68, 67, 0, 56, 57, 58,
            0, 72, 73, 0, 44, 45, -100, THEMES};
    private static final byte[] MENU_PARENTS = {-1, 0, 0, 0, 0, 0, 0, 0, -1, 8, 8, 8, 8, 8,
            -1, 14, 14, 14, 14, -1, 19, 19, 19, -1, -1, 24, 24, -1, 27, 27, 27, 27, 31, 31, 31,
            27, 35, 35, -1, 38, 38, 38, 38};
    /** HotkeyMenu's actions by their default key: the key (or -1000 - key after '#') and the command. */
    private static final short[] HOTKEYS = {KEY_NUM0, 1, KEY_NUM1, 102, KEY_NUM2, LINE_UP, KEY_NUM3, 21,
            KEY_NUM4, PAGE_UP, KEY_NUM5, FIRE, KEY_NUM6, PAGE_DOWN, KEY_NUM7, 12, KEY_NUM8, LINE_DOWN, KEY_NUM9, 11,
            KEY_STAR, 14, -1001, 2, -1002, 36, -1003, 4, -1004, 22, -1005, 13, -1006, 5, -1007, 24, -1008, 44,
            -1009, 30, -1010, TOP_OR_END, -1011, IMAGES, -1012, FULL_SCREEN, -1013, -100, -1014, MENU, -1015, 33,
            -1017, 45, -1018, THEMES, -1020, SAVE_IMAGE, -1021, 28};
    /** The main menus (types 0 and 1), built once so the key-help hint shows once. */
    private PopupMenu[] menus = new PopupMenu[2];
    private boolean hashPending;

    /** A command of the soft keys, the menus and the hotkeys, by its code. */
    public void runCommand(byte code) {
        Message page = view.getMessage();
        switch (code) {
            case 102: openMenu(0); break;
            case MENU: openMenu(1); break;
            case 1: goHome(); break;
            case 2: enterUrl(); break;
            // Over a screen (bookmarks, files) back leaves the screen, as its back soft key does.
            case 12: if (view.content == null) goBack(); else { closeScreen(); refreshScreen(); } break;
            case 11: goForward(); break;
            case 14: refresh(); break;
            case -104: stop(); break;
            case 8: showHistory(); break;
            case 21: nextWindow(); break;
            case 22: previousWindow(); break;
            case 24: closeWindow(); break;
            case 28: activate(page); break;
            case 36: openInBackground(page); break;
            case 5: search(); break;
            case 4: openBookmarks(); break;
            case 13: addBookmark(); break;
            case 44: openFiles(0, 0); break;
            case 45: openFiles(0, 1); break;
            case -100: openSettings(); break;
            case THEMES: openThemes(); break;
            case FULL_SCREEN: setFullScreen(!fullScreen); break;
            case 56: case 57: case 58: setTextSize((byte) (58 - code)); break;
            case 67: case 68: setImages(code == 68); break;
            case IMAGES: setImages(!CacheUtil.imagesEnabled); break;
            case 72: case 73: CacheUtil.layoutMode = (byte) (code - 72); CacheUtil.saveSettings(); break;
            case 33: pageInfo(page); break;
            case SAVE_IMAGE: saveImage(); break;
            case 30: copy(page); break;
            case PAGE_UP: case PAGE_DOWN: view.scrollBy(page, code == PAGE_UP ? -view.height : view.height); break;
            case TOP: case BOTTOM: case TOP_OR_END: jump(page, code == BOTTOM || code == TOP_OR_END && page.scrollY == 0); break;
            case LINE_UP: case LINE_DOWN: view.dispatchKey(getKeyCode(code == LINE_UP ? UP : DOWN)); break;
            case FIRE: view.dispatchKey(8); break;
        }
        requestRepaint();
    }

    /** A command of a screen's menu (negative menu types): the screen shown takes it (bookmarks: the page's panel). */
    public void runMenuCommand(int menuType, byte code, Object arg) {
        BaseView screen = view.content;
        Message page = view.getMessage();
        if (menuType == -124) showTab(code);
        if (screen == null && menuType == -120 && page != null && page.view instanceof BaseView) screen = (BaseView) page.view;
        if (screen != null) screen.onAction(code);
    }

    /** A key bound in HotkeyMenu runs its action ('#' then a key for the second set); false leaves the key to the page. */
    boolean hotkey(int keyCode) {
        if (keyCode <= 0) return false;
        if (keyCode == KEY_POUND && !hashPending) {
            hashPending = true;
            return true;
        }
        boolean hash = hashPending;
        hashPending = false;
        short action = HotkeyMenu.findCode(keyCode, hash);
        for (int i = 0; i < HOTKEYS.length; i += 2) {
            if (HOTKEYS[i] == action) {
                runCommand((byte) HOTKEYS[i + 1]);
                return true;
            }
        }
        return hash;
    }

    /** Opens the main menu (type 0 from the soft key, 1 from its hotkey) over the page. */
    void openMenu(int type) {
        if (menus[type] == null) {
            PopupMenu menu = new PopupMenu(MENU_CODES.length, type, this);
            CacheNode[] nodes = new CacheNode[MENU_CODES.length];
            for (int i = 0; i < MENU_CODES.length; i++) {
                nodes[i] = menu.addItem(WebClient.menuLabels[i], MENU_CODES[i], MENU_PARENTS[i] < 0 ? null : nodes[MENU_PARENTS[i]]);
            }
            menus[type] = menu;
        }
        view.popupMenu = menus[type];
        menus[type].show(view);
    }

    /** Stops the page being loaded. */
    private void stop() {
        if (loading != null) loading.cancel();
        loading = null;
        view.loadState = 0;
    }

    /** The window's pages to go back to, on a List. */
    private void showHistory() {
        final javax.microedition.lcdui.List list = new javax.microedition.lcdui.List(WebClient.menuLabels[7], javax.microedition.lcdui.Choice.IMPLICIT);
        for (int i = 0; i < pageHistory.size(); i++) {
            Message page = (Message) pageHistory.elementAt(i);
            list.append(NetUtil.isEmpty(page.title) ? String.valueOf(page.url) : page.title, null);
        }
        if (historyIndex >= 0 && historyIndex < list.size()) list.setSelectedIndex(historyIndex, true);
        list.addCommand(new javax.microedition.lcdui.Command(WebClient.DIALOG_BUTTONS[1], javax.microedition.lcdui.Command.BACK, 1));
        list.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable d) {
                int at = list.getSelectedIndex();
                if (command == javax.microedition.lcdui.List.SELECT_COMMAND && at >= 0 && at < pageHistory.size()) {
                    historyIndex = at;
                    openPage((Message) pageHistory.elementAt(at), (byte) 0);
                }
                show();
            }
        });
        display.setCurrent(list);
    }

    /** The focused link loads into a new window that is not shown. */
    private void openInBackground(Message page) {
        Object[] link = Display.linkInfo(page);
        if (link != null) openUrl((String) link[0], page.url, 3);
    }

    /** The words typed go to the search address. */
    private void search() {
        Control box = new Control((byte) 12, (byte) -120);
        box.name = NetUtil.encode("keyword");
        box.formIndex = -1;
        edit(view.getMessage(), box);
    }

    private void jump(Message page, boolean end) {
        if (page == null) return;
        page.selectedIndex = -1;
        view.scrollBy(page, end ? page.contentHeight : -page.scrollY);
    }

    /** Full screen: the page view takes the soft keys' bar too. */
    void setFullScreen(boolean on) {
        fullScreen = on;
        viewHeight = on ? screenHeight : screenHeight - NetUtil.fontHeight(font) - 4;
        viewHeights[0] = menuAnchor[1] = viewHeight;
        view.height = viewHeight - view.top;
    }

    /** Text size 0 small, 1 medium, 2 large: kept in the settings and the page laid out again. */
    private void setTextSize(byte size) {
        CacheUtil.fontSize = size;
        CacheUtil.saveSettings();
        Message page = view.getMessage();
        if (page != null && "ext:lp:lp_navi".equals(page.url) && AdCache.getPage("lp_navi") == null) {
            loadDefaultNavi(page);
            view.show(page);
        } else {
            refresh();
        }
    }

    private void setImages(boolean on) {
        CacheUtil.imagesEnabled = on;
        CacheUtil.saveSettings();
    }

    /** The page's title, address, size and pictures. */
    private void pageInfo(Message page) {
        if (page == null) return;
        StringBuffer info = new StringBuffer();
        info.append(NetUtil.isEmpty(page.title) ? "" : page.title).append('\n').append(page.url == null ? "" : page.url);
        if (page.request instanceof ProgressListener && ((ProgressListener) page.request).answer != null) {
            info.append('\n').append(NetUtil.formatSize(((ProgressListener) page.request).answer.length));
        }
        info.append('\n').append(page.images.size());
        display.setCurrent(new javax.microedition.lcdui.Alert(WebClient.menuLabels[13], info.toString(), null, javax.microedition.lcdui.AlertType.INFO));
    }

    /** The focused link's address, or the focused field's text, or the page's address becomes the text to paste. */
    private void copy(Message page) {
        if (page == null) return;
        Object[] link = Display.linkInfo(page);
        if (link != null) {
            inputText = (String) link[0];
        } else if (page.selectedIndex >= 0 && page.elementTypes[page.selectedIndex] == 12) {
            inputText = ((Control) page.controls.elementAt(page.itemLinks[page.elementItems[page.selectedIndex]])).text;
        } else {
            inputText = page.url;
        }
        if (inputText == null) inputText = "";
        showSuccess();
    }

    /** The settings screen over the page. */
    void openSettings() {
        view.cover();
        Settings settings = new Settings(this, view);
        view.content = settings;
        settings.refresh(null);
    }

    /** The page the theme page was opened from: its buttons' address while the service gave none. */
    private String themesFrom;

    /** The theme page (CacheUtil's), with buttons to the service's themes (uc_themes_addr), else back to the page it was opened from. */
    void openThemes() {
        Message page = view.getMessage();
        if (page == null || !"ext_manager_page".equals(page.pageId)) {
            if (CacheUtil.extPageUrl == null || CacheUtil.extPageUrl == themesFrom) {
                CacheUtil.extPageUrl = themesFrom = page == null || page.url == null ? "ext:lp:lp_navi" : page.url;
            }
            shown(CacheUtil.buildExtManagerPage(), -1);
        } else {
            view.show(CacheUtil.buildExtManagerPage());
        }
    }

    /** The theme page's buttons (ext:use_theme:N, ext:delete_theme:N) and theme files (.uct) to install. */
    boolean extCommand(final String url) {
        if (url.startsWith("ext:use_theme:") || url.startsWith("ext:delete_theme:")) {
            int n = CacheUtil.parseNumber(url.substring(url.lastIndexOf(':') + 1));
            if (url.startsWith("ext:use_theme:")) {
                int applied = CacheUtil.resolveTheme(n);
                if (applied >= 0) CacheUtil.currentTheme = (byte) applied;
                CacheUtil.saveSettings();
            } else if (n >= 2 && n != CacheUtil.currentTheme) {
                CacheUtil.removeExtTheme(n);
            }
            openThemes();
            return true;
        }
        if (!url.endsWith(".uct")) return false;
        new Thread() {
            public void run() {
                ProgressListener task = new ProgressListener(AppContext.this, THEME_FILE, url, null, url, -1, null, null, null);
                task.run();
                if (CacheUtil.addTheme(task.status == 200 ? task.answer : null) >= 0) openThemes();
                requestRepaint();
            }
        }.start();
        return true;
    }

    /** The request kind of a theme download: requestDone leaves it to extCommand's thread. */
    private static final int THEME_FILE = 5;

    // --- bookmarks ---

    /** The bookmarks screen over the page (menu and hotkey action 4), at its root catalog. */
    public void openBookmarks() {
        view.cover();
        BookmarkScreen bookmarks = new BookmarkScreen(this, view, null, 0);
        view.content = bookmarks;
        bookmarks.load();
        bookmarks.openRootCatalog();
    }

    /** Add bookmark (action 13): the add form filled with the shown page's title and address. */
    public void addBookmark() {
        Message page = view.getMessage();
        view.cover();
        BookmarkScreen bookmarks = new BookmarkScreen(this, view, 2);
        view.content = bookmarks;
        bookmarks.load();
        bookmarks.openForm(0, page.title == null ? page.url : page.title, page.url);
    }

    /** After the bookmarks screen: the default start page is laid out again and the favourites tab listed anew, so both are current. */
    public void refreshScreen() {
        Message page = view.getMessage();
        if (page != null && page.view instanceof BookmarkScreen && "ext:lp:lp_navi".equals(page.url)) {
            loadDefaultNavi(page);
            view.show(page);
        }
        Message favourites = findPage("lp_favor");
        if (favourites != null && favourites.view instanceof BookmarkScreen) ((BookmarkScreen) favourites.view).attach(favourites);
        requestRepaint();
    }

    // --- page loading and requests ---

    /** The page server's address (JAD Page-Server); pages are asked for as its "?u=" + address. */
    public static String pageServer = "";
    /** Counts for the service's statistics, name -> int[2]: page hosts, search words, downloads, csi, shares. */
    public Hashtable pageStats = new Hashtable(), keywordStats = new Hashtable(), downloadStats = new Hashtable(),
            csiStats = new Hashtable(), shareStats = new Hashtable();
    /** Why the last request failed, as the user was told. */
    public String failure;
    private ProgressListener loading;
    private java.util.Timer queries;

    /** Reads the servers' addresses from the JAD (before AdCache.init) and starts the scheduled service query. */
    public void startRequests() {
        String page = midlet.getAppProperty("Page-Server");
        String service = midlet.getAppProperty("Service-Address");
        if (page != null) pageServer = page.trim();
        if (service != null) AdCache.defaultUrl = service.trim();
        queries = new java.util.Timer();
        // AdCache.tryQuery sends at most one query in ten minutes; the first is due once the start page shows.
        queries.schedule(new java.util.TimerTask() {
            public void run() {
                if (adCache != null && isShown()) adCache.tryQuery();
            }
        }, 500, 5000);
    }

    /** The manual service query: the default entry is made due, so it goes at once. */
    public void queryService() {
        adCache.resetDefaultTime();
        adCache.query(true, true);
    }

    /** Follows, edits or submits the focused element of page. */
    public void activate(Message page) {
        if (page == null || page.selectedIndex < 0) return;
        int item = page.elementItems[page.selectedIndex];
        if (page.itemTypes[item] == 4) {
            Object[] link = Display.linkInfo(page);
            int at = NetUtil.readInt(page.layoutBytes, page.itemOffsets[item]);
            openUrl((String) link[0], page.url, NetUtil.readInt(page.extraData.bytes(), at + 1));
        } else if (page.itemTypes[item] == 12) {
            Control c = (Control) page.controls.elementAt(page.itemLinks[item]);
            switch (c.sub) {
                case NodeCodec.CHECK_BOX:
                    c.checked = !c.checked;
                    break;
                case NodeCodec.RADIO:
                    for (int i = 0; i < page.controls.size(); i++) {
                        Control other = (Control) page.controls.elementAt(i);
                        if (other.sub == NodeCodec.RADIO && other.formIndex == c.formIndex && NetUtil.bytesEqual(other.name, c.name)) other.checked = false;
                    }
                    c.checked = true;
                    break;
                case NodeCodec.SUBMIT:
                case 8:
                    submit(page, c);
                    break;
                case NodeCodec.RESET:
                    for (int i = 0; i < page.controls.size(); i++) {
                        Control field = (Control) page.controls.elementAt(i);
                        if (field.formIndex == c.formIndex) {
                            field.checked = field.defaultChecked;
                            if (field.initialSelection != null) field.selection = field.initialSelection;
                            if (field.initialText != null) field.setText(field.initialText);
                        }
                    }
                    break;
                case NodeCodec.SELECT_LIST:
                    choose(page, c);
                    break;
                case NodeCodec.FILE_FIELD:
                    pickFile(c);
                    break;
                default:
                    edit(page, c);
            }
        } else if (page.itemTypes[item] == -120 && page.view instanceof BaseView) {
            ((BaseView) page.view).onKey(8);
        }
        requestRepaint();
    }

    /** A text field, text area, URL box or search box is typed into on a TextBox. */
    private void edit(final Message page, final Control c) {
        int size = c.sub == -120 ? 1024 : Math.max(1, ((c.params[2] & 0xFF) << 8) | (c.params[3] & 0xFF));
        String text = c.text == null ? "" : c.text;
        final javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(null, text.length() > size ? text.substring(0, size) : text, size,
                c.password ? javax.microedition.lcdui.TextField.PASSWORD : javax.microedition.lcdui.TextField.ANY);
        final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command(WebClient.DIALOG_BUTTONS[0], javax.microedition.lcdui.Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new javax.microedition.lcdui.Command(WebClient.DIALOG_BUTTONS[1], javax.microedition.lcdui.Command.CANCEL, 2));
        box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable d) {
                show();
                if (command != ok) return;
                c.setText(box.getString());
                if (c.sub != -120) return;
                // The URL box opens the address; the search box asks its search address for the words.
                if ("ext:uip".equals(NetUtil.decode(c.name))) {
                    openUrl(c.text, null, c.extra == 1 ? 1 : -1);
                } else if (NetUtil.notEmpty(c.text)) {
                    count(keywordStats, c.text);
                    openUrl(searchAddress(page, c) + urlEncode(c.text), null, -1);
                }
            }
        });
        display.setCurrent(box);
    }

    private String searchAddress(Message page, Control box) {
        if (box.formIndex >= 0) {
            byte[] action = (byte[]) ((Control) page.controls.elementAt(box.formIndex)).values.elementAt(0);
            if (action != null) return NetUtil.decode(action);
        }
        return searchLinks != null && !searchLinks.isEmpty() ? (String) ((Object[]) searchLinks.elementAt(0))[1] : searchUrl;
    }

    /** A select list's options are chosen on a List (several for a multiple select). */
    private void choose(Message page, final Control c) {
        final boolean multiple = c.params[0] == 1;
        final javax.microedition.lcdui.List list = new javax.microedition.lcdui.List(null,
                multiple ? javax.microedition.lcdui.Choice.MULTIPLE : javax.microedition.lcdui.Choice.EXCLUSIVE);
        for (int i = 0; i < c.options.size(); i++) {
            list.append((String) ((Object[]) c.options.elementAt(i))[0], null);
            if (multiple ? c.selection[i] == 1 : c.selection[0] == i) list.setSelectedIndex(i, true);
        }
        final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command(WebClient.DIALOG_BUTTONS[0], javax.microedition.lcdui.Command.OK, 1);
        list.addCommand(ok);
        list.addCommand(new javax.microedition.lcdui.Command(WebClient.DIALOG_BUTTONS[1], javax.microedition.lcdui.Command.CANCEL, 2));
        list.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable d) {
                if (command == ok) {
                    byte[] chosen = new byte[multiple ? list.size() : 1];
                    int first = -1;
                    for (int i = 0; i < list.size(); i++) {
                        if (multiple) chosen[i] = (byte) (list.isSelected(i) ? 1 : 0);
                        if (first < 0 && list.isSelected(i)) first = i;
                    }
                    if (!multiple) chosen[0] = (byte) list.getSelectedIndex();
                    c.selection = chosen;
                    c.setText(first < 0 ? null : (String) ((Object[]) c.options.elementAt(first))[0]);
                }
                show();
            }
        });
        display.setCurrent(list);
    }

    /** Sends the button's form: its fields as name=value pairs, by GET in the address or by POST. */
    private void submit(Message page, Control button) {
        if (button.formIndex < 0) return;
        Control form = (Control) page.controls.elementAt(button.formIndex);
        String action = NetUtil.decode((byte[]) form.values.elementAt(0));
        boolean post = "post".equals(NetUtil.decode((byte[]) form.values.elementAt(1)));
        Vector pairs = new Vector();
        Vector files = new Vector();
        for (int i = 0; i < page.controls.size(); i++) {
            Control c = (Control) page.controls.elementAt(i);
            if (c.kind != 12 || c.formIndex != button.formIndex || c.name == null || c.name.length == 0) continue;
            String name = NetUtil.decode(c.name);
            if (c.sub == NodeCodec.SELECT_LIST) {
                for (int k = 0; k < c.options.size(); k++) {
                    boolean on = c.params[0] == 1 ? c.selection[k] == 1 : c.selection[0] == k;
                    if (on) pairs.addElement(new String[] {name, NetUtil.decode((byte[]) ((Object[]) c.options.elementAt(k))[1])});
                }
            } else if (c.sub == NodeCodec.CHECK_BOX || c.sub == NodeCodec.RADIO) {
                if (c.checked) pairs.addElement(new String[] {name, c.text});
            } else if (c.sub == NodeCodec.FILE_FIELD) {
                // Until a file is picked the field shows its label, not a path.
                if (post && NetUtil.notEmpty(c.text) && !c.text.equals(WebClient.strings[107])) files.addElement(c);
            } else if (c.sub == NodeCodec.SUBMIT || c.sub == 8) {
                if (c == button && NetUtil.notEmpty(c.text)) pairs.addElement(new String[] {name, c.text});
            } else if (c.sub != NodeCodec.RESET) {
                pairs.addElement(new String[] {name, c.text == null ? "" : c.text});
            }
        }
        StringBuffer query = new StringBuffer();
        // A form with a file goes as multipart: each pair a part; the request task adds the files.
        String boundary = files.isEmpty() ? null : "----part" + System.currentTimeMillis();
        for (int i = 0; i < pairs.size(); i++) {
            String[] pair = (String[]) pairs.elementAt(i);
            if (boundary != null) {
                query.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(pair[0])
                        .append("\"\r\n\r\n").append(pair[1]).append("\r\n");
            } else {
                if (i > 0) query.append('&');
                query.append(urlEncode(pair[0])).append('=').append(urlEncode(pair[1]));
            }
        }
        if (!post) {
            openUrl(action + (action.indexOf('?') < 0 ? '?' : '&') + query, page.url, -1);
            return;
        }
        Control[] fileFields = null;
        if (boundary != null) {
            fileFields = new Control[files.size()];
            files.copyInto(fileFields);
        }
        load(new ProgressListener(this, ProgressListener.PAGE, pageAddress(action), NetUtil.encode(query.toString()), action, -1, page, fileFields, boundary));
    }

    /** Opens an address: target 1 in a new window, -1 in this one. */
    public void openUrl(String url, String referrer, int target) {
        if (url == null) return;
        url = url.trim();
        if (extCommand(url)) return;
        if (url.startsWith("ext:lp:")) {
            String name = url.substring(7);
            Message page = findPage(name);
            if (page == null) page = createPage(name);
            if (page == null && "lp_history".equals(name)) {
                // The whole history, laid out as the built-in start page is.
                page = new Message();
                page.reset(true);
                page.url = url;
                LayoutEngine typesetter = LayoutEngine.create(page);
                typesetter.setCursor(1024, 1);
                typesetter.addRecentList(1);
                typesetter.relayout(true, false);
                typesetter.updateScroll();
                typesetter.clearText();
            }
            if (page != null) shown(page, target);
            return;
        }
        if (url.indexOf("://") < 0) url = "http://" + url;
        if (!url.startsWith("http://") || url.length() <= 7) {
            fail(url);
            return;
        }
        load(new ProgressListener(this, ProgressListener.PAGE, pageAddress(url), null, url, target, null, null, null));
    }

    private static String pageAddress(String url) {
        return pageServer + (pageServer.indexOf('?') < 0 ? "?u=" : "&u=") + urlEncode(url);
    }

    /** Only one page loads at a time: a new request drops the one under way. */
    private synchronized void load(ProgressListener task) {
        if (loading != null) loading.cancel();
        loading = task;
        failure = null;
        view.loadState = 1;
        new Thread(task).start();
        requestRepaint();
    }

    /** The page shown again from the page server. */
    public void refresh() {
        Message page = view.getMessage();
        // A page of the service (the start page, a portal page) is refreshed by asking the service.
        if (page != null && page.url != null && page.url.startsWith("ext:lp:")) queryService();
        if (page == null || !(page.request instanceof ProgressListener)) return;
        ProgressListener was = (ProgressListener) page.request;
        load(new ProgressListener(this, ProgressListener.PAGE, was.address, was.body, was.url, 2, was.form, was.fileFields, was.boundary));
    }

    public void goBack() {
        step(-1);
    }

    public void goForward() {
        step(1);
    }

    private void step(int dir) {
        int at = view.historyStep(dir);
        if (at < 0) return;
        historyIndex = at;
        openPage((Message) pageHistory.elementAt(at), (byte) 0);
    }

    /** The start page in this window; the built-in one is laid out again for its history block. */
    public void goHome() {
        Message home = findPage("lp_navi");
        if (home == null) home = createPage("lp_navi");
        if (home == null || AdCache.getPage("lp_navi") == null) {
            if (home == null) home = new Message();
            loadDefaultNavi(home);
        }
        shown(home, -1);
    }

    /** The URL box: the address typed opens in this window. */
    public void enterUrl() {
        enterUrl(currentUrl, -1);
    }

    /** The URL box holding url: the address typed opens in a new window (target 1) or this one. */
    public void enterUrl(String url, int target) {
        Control box = new Control((byte) 12, (byte) -120);
        box.name = NetUtil.encode("ext:uip");
        box.text = url;
        box.extra = target;
        edit(view.getMessage(), box);
    }

    public void nextWindow() {
        window(1);
    }

    public void previousWindow() {
        window(-1);
    }

    private void window(int dir) {
        if (pages.size() < 2) return;
        enter((window + dir + pages.size()) % pages.size(), true);
        view.show((Message) pages.elementAt(window));
    }

    public void closeWindow() {
        if (pages.size() < 2 || pages.indexOf(view.message) < 0) return;
        pages.removeElementAt(window);
        histories.removeElementAt(window);
        enter(Math.max(0, window - 1), false);
        view.show((Message) pages.elementAt(window));
    }

    /** A page to show: in a new window (1), in place of the shown one (2, refresh), or next in this window's history. */
    private void shown(Message page, int target) {
        if (target == 3) {
            // In the background: a new window, not shown.
            pages.addElement(page);
            histories.addElement(new Object[] {new Vector(), new Integer(-1)});
            return;
        }
        if (target == 1) {
            openPage(page, (byte) 1);
            return;
        }
        if (target == 2 && historyIndex >= 0) {
            pageHistory.setElementAt(page, historyIndex);
        } else {
            if (pageHistory.isEmpty() && view.message != null) {
                pageHistory.addElement(view.message);
                historyIndex = 0;
            }
            while (pageHistory.size() > historyIndex + 1) pageHistory.removeElementAt(pageHistory.size() - 1);
            pageHistory.addElement(page);
            historyIndex = pageHistory.size() - 1;
        }
        openPage(page, (byte) 0);
    }

    /** The side bar's tabs (service entry sl_side_bar): their icons over the page, the shown one framed. */
    private void paintSideBar(Painter p) {
        if (tabHeight <= 0 || sideBarItems == null || sideBarItems.isEmpty()) return;
        Graphics g = p.graphics;
        int w = screenWidth / sideBarItems.size();
        g.setColor(Display.BUTTON);
        g.fillRect(0, 0, screenWidth, tabHeight);
        for (int i = 0; i < sideBarItems.size(); i++) {
            Object[] tab = (Object[]) sideBarItems.elementAt(i);
            if (tab[1] != null) g.drawImage((Image) tab[1], i * w + w / 2, tabHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (tab[2] == view.message) {
                g.setColor(Display.FOCUS);
                g.drawRect(i * w, 0, w - 1, tabHeight - 1);
            }
        }
    }

    /** Tab i of the side bar (a tap on it, or its item of the side menu) shows its page. */
    public void showTab(int i) {
        if (sideBarItems == null || i < 0 || i >= sideBarItems.size()) return;
        shown((Message) ((Object[]) sideBarItems.elementAt(i))[2], -1);
    }

    private WorkerThread decoder;

    /** The painter met image item of page undecoded: the WorkerThread decodes it into the cache under the painter's key. */
    void decodeLater(Message page, int item) {
        int index = NetUtil.readInt(page.layoutBytes, page.itemOffsets[item] + (page.itemTypes[item] == 4 ? 4 : 0));
        int slot = page.imageSlots[index];
        if (slot < 0 || slot >= page.imageData.size() || page.imageData.elementAt(slot) == null) return;
        if (decoder == null) {
            decoder = new WorkerThread(this);
            decoder.start();
        }
        String key = NetUtil.joinPath("img:", (String) page.imageSources.elementAt(index));
        for (int i = 0; i < decoder.queue.size(); i++) {
            if (key.equals(((Object[]) decoder.queue.elementAt(i))[2])) return;
        }
        // The worker takes the view's box and a layout it may trust (state bit 2 clear).
        page.setBounds(0, view.top, screenWidth, view.height);
        page.state &= ~2;
        decoder.queue.addElement(new Object[] {new int[] {item, 0}, page, key});
        synchronized (decoder.lock) {
            decoder.lock.notify();
        }
    }

    /** The end of a request (on its thread): a page is decoded and shown, a query's entries applied. */
    synchronized void requestDone(ProgressListener task) {
        if (task.kind == ProgressListener.QUERY) {
            if (task.answer != null && task.status == 200) entries(task.answer);
            return;
        }
        if (task.kind != ProgressListener.PAGE || task != loading) return;
        loading = null;
        view.loadState = 0;
        if (task.answer == null || task.status != 200) {
            fail(task.failure != null ? task.failure : task.status + " " + NetUtil.decode(task.answer));
            return;
        }
        Message page = new Message();
        page.request = task;
        try {
            java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(task.answer);
            NodeCodec reader = new NodeCodec(this, view, page, new java.io.DataInputStream(bytes), new InputBuffer(bytes), 2, null);
            reader.read(null, null);
            reader.build();
            reader.finish();
        } catch (Exception e) {
            fail(e.toString());
            return;
        }
        // The page server names the address it fetched (after redirects).
        if (page.url == null) page.url = task.url;
        // An address ending in #name opens the page at that anchor.
        Integer anchor = (Integer) page.anchors.get(task.url.substring(task.url.indexOf('#') + 1));
        if (task.url.indexOf('#') > 0 && anchor != null && anchor.intValue() < page.itemCount) {
            page.scrollY = Math.abs(page.itemY[anchor.intValue()]);
        }
        currentUrl = page.url;
        String host = page.url.substring(7);
        count(pageStats, host.indexOf('/') < 0 ? host : host.substring(0, host.indexOf('/')));
        for (int i = history.size() - 1; i >= 0; i--) {
            if (page.url.equals(((CacheNode) history.elementAt(i)).url)) history.removeElementAt(i);
        }
        CacheNode visit = new CacheNode();
        visit.title = NetUtil.isEmpty(page.title) ? page.url : page.title;
        visit.url = page.url;
        history.addElement(visit);
        saveHistory();
        shown(page, task.target);
    }

    /** The visits are kept in store D, each as its title and address. */
    private static void saveHistory() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            for (int i = 0; i < history.size(); i++) {
                out.writeUTF(((CacheNode) history.elementAt(i)).title);
                out.writeUTF(((CacheNode) history.elementAt(i)).url);
            }
        } catch (java.io.IOException e) {
            return;
        }
        CacheUtil.saveHistory(bytes.toByteArray(), true);
    }

    private static void loadHistory() {
        byte[] data = CacheUtil.loadHistory();
        if (data == null) return;
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            while (in.available() > 0) {
                CacheNode visit = new CacheNode();
                visit.title = in.readUTF();
                visit.url = in.readUTF();
                history.addElement(visit);
            }
        } catch (java.io.IOException e) {
        }
    }

    private void fail(String reason) {
        failure = reason;
        view.loadState = 0;
        showError(reason);
    }

    /** The query's answer {1 entry*: {1 key, 2 name, 3 label, 4 interval, 5 url, 6 type, 7 payload}} becomes AdCache's entries. */
    private void entries(byte[] answer) {
        CacheNode entry = new CacheNode();
        entry.type = 14;
        entry.value = new Object[] {field(1, 2, 12), field(2, 2, 12), field(3, 1, 12), field(4, 1, 1), field(5, 1, 12), field(6, 1, 1), field(7, 1, 13)};
        entry.id = 1;
        entry.mode = 3;
        CacheNode template = new CacheNode();
        template.type = 14;
        template.value = new Object[] {entry};
        CacheNode tree = NodeCodec.decode(answer, template);
        if (tree == null || adCache.entries == null) return;
        for (CacheNode e = NodeCodec.child(tree, 0); e != null; e = e.next) {
            CacheNode stored = new CacheNode();
            stored.name = (String) NodeCodec.child(e, 1).value;
            stored.label = text(NodeCodec.child(e, 2), stored.name);
            stored.interval = NodeCodec.child(e, 3) == null ? 86400 : ((Integer) NodeCodec.child(e, 3).value).intValue();
            stored.source = new Object[] {text(NodeCodec.child(e, 4), AdCache.defaultUrl), new Long(System.currentTimeMillis())};
            stored.type = NodeCodec.child(e, 5) == null ? 0 : (byte) ((Integer) NodeCodec.child(e, 5).value).intValue();
            stored.value = NodeCodec.child(e, 6) == null ? null : NodeCodec.child(e, 6).value;
            adCache.entries.put(NodeCodec.child(e, 0).value, stored);
        }
        adCache.applyEntries(true);
        sendStats();
    }

    private static CacheNode field(int id, int mode, int type) {
        CacheNode node = new CacheNode();
        node.id = id;
        node.mode = (byte) mode;
        node.type = (byte) type;
        return node;
    }

    private static String text(CacheNode node, String otherwise) {
        return node == null ? otherwise : (String) node.value;
    }

    private static void count(Hashtable counts, String key) {
        int[] n = (int[]) counts.get(key);
        if (n == null) counts.put(key, n = new int[2]);
        n[0]++;
    }

    /** The statistics go to the service with each query answer, when anything was counted. */
    public void sendStats() {
        if (pageStats.isEmpty() && keywordStats.isEmpty() && downloadStats.isEmpty() && csiStats.isEmpty() && shareStats.isEmpty()) return;
        service(ProgressListener.STATS, adCache.buildStatsRequest(pageStats, keywordStats, downloadStats, csiStats, shareStats));
    }

    private void service(int kind, byte[] body) {
        if (body == null || body.length < 16 || NetUtil.isEmpty(AdCache.defaultUrl)) return;
        new Thread(new ProgressListener(this, kind, "http://" + AdCache.defaultUrl, body, null, -1, null, null, null)).start();
    }

    /** AdCache's query (kind 61 manual, 62 scheduled) to the service at address. */
    public void request(Object owner, String address, Object body, int kind, Object listener, int mode, int index) {
        if (kind == 61 || kind == 62) {
            new Thread(new ProgressListener(this, ProgressListener.QUERY, "http://" + address, adCache.buildQueryRequest(), null, -1, null, null, null)).start();
        }
    }

    /** Form and address encoding: UTF-8 bytes, letters, digits and -_.* kept, space as +, the rest %XX. */
    static String urlEncode(String s) {
        byte[] bytes = NetUtil.encode(s == null ? "" : s);
        StringBuffer sb = new StringBuffer(bytes.length + 8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    // --- files ---

    /** Opens the file manager over the page: mode 0 browse, 1 pick a folder, 2 pick a file. */
    public void openFiles(int mode, int storage) {
        view.cover();
        FileManager files = new FileManager(this, view, mode, storage);
        view.content = files;
        files.refresh(null);
    }

    /** Saves the focused picture of the page into a folder the user picks. */
    public void saveImage() {
        Message page = view.getMessage();
        int image = focusedImage(page);
        if (image < 0) {
            showFailure();
            return;
        }
        int slot = page.imageSlots[image];
        byte[] data = slot >= 0 && slot < page.imageData.size() ? (byte[]) page.imageData.elementAt(slot) : null;
        if (data == null) {
            showFailure();
            return;
        }
        String source = (String) page.imageSources.elementAt(image);
        String name = source.substring(source.lastIndexOf('/') + 1);
        view.fileRequest = new FileRequest(this, data, name.length() > 0 ? name : "image", null);
        openFiles(1, 0);
    }

    /** The picture index of the focused element when it is a (linked) image, else -1. */
    private static int focusedImage(Message page) {
        if (page == null || page.selectedIndex < 0) return -1;
        int item = page.elementItems[page.selectedIndex];
        if (page.itemSubtypes[item] != 6) return -1;
        page.flush();
        int off = page.itemOffsets[item] + (page.itemTypes[item] == 4 ? 4 : 0);
        return NetUtil.readInt(page.layoutBytes, off);
    }

    /** A form's file field takes the file the user picks. */
    public void pickFile(Control field) {
        fileField = new FileRequest(this, null, null, field);
        openFiles(2, 0);
    }

    private FileRequest fileField;

    public FileRequest getFileRequest() {
        return fileField;
    }

    public void showSuccess() {
        showHint(WebClient.resultLabels[0]);
    }

    public void showFailure() {
        showHint(WebClient.resultLabels[1]);
    }

    /** Closes the screen covering the page (the file manager). */
    public void closeScreen() {
        view.dismiss();
        requestRepaint();
    }

    /** Opens a page saved on the device (a .uhtml file in the page format). */
    public void open(String path) {
        FileHandle file = null;
        java.io.DataInputStream in = null;
        try {
            file = FileHandle.open(path, javax.microedition.io.Connector.READ);
            in = new java.io.DataInputStream(file.openInputStream());
            Message page = new Message();
            NodeCodec reader = new NodeCodec(this, view, page, in, new InputBuffer(in), 2, null);
            reader.read(null, null);
            reader.build();
            reader.finish();
            openPage(page, (byte) 0);
        } catch (Exception e) {
            showFailure();
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (file != null) file.close();
        }
    }
}
