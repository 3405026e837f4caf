/*
 * Keeps bookmarks and catalogs as CacheNode records in one flat Vector, where endIndex is an
 * entry's own id and index the id of its parent catalog (-1 for the root), and turns them into
 * list pages and edit forms. openCatalogId builds the path, openCatalog resets a page, and attach
 * writes the rows of the current catalog through a LayoutEngine. Soft keys, keys and menu actions
 * go through onCommand, onKey and handleKeyAction. Those change entries, persist them through
 * saveBookmarks and then rebuild the current catalog. Mode 4 lives inside a host page and writes
 * into currentList; mode 2 has a home key and leaves after a submit; the other modes draw through
 * the display. Static methods serialize the list to a byte store, build it from queued
 * pipe-separated lines, and export it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Entries with flag bit 1 are catalogs (the add paths use flags 5 for them and 4 for bookmarks).
 * Entries with flag 8 are hidden. Entries with flag 2 are skipped by edit, delete, move and focus
 * saving.
 */
public final class BookmarkScreen extends BaseView {
  private SoftKey submitCommand = null, cancelCommand = null, homeCommand = null;
  /**
   * Set by every save; finishEditing only closes the screen through the main controller when this
   * is true.
   */
  private boolean dirty = false;
  public Vector entries = new Vector();
  /**
   * Id counter persisted with the list; each new entry takes ++nextId, so after loading a counter
   * of 5 the next entry gets id 6.
   */
  private short nextId = 0;
  /**
   * 4 is the embedded block; 2 shows the home key and leaves the editor after a submit or cancel;
   * any other value is a standalone list.
   */
  private int mode = 0;
  /**
   * Shorter menu for mode 4, opened by startEdit; its first item (code 6) opens the focused row in
   * edit-only form.
   */
  private PopupMenu contextMenu = null;
  /**
   * Lines queued by queueSeedEntry; loadSeeds consumes them and sets this back to null.
   */
  private static Vector pendingSeeds;
  /** The catalog shown (-1 the root), the mode-4 page, and what the next list build reselects. */
  private short catalogId = -1, focusId = -1;
  /**
   * Page last given to attach(Message, LayoutEngine); in mode 4 it serves as the current page and
   * is reused for forms.
   */
  private Message currentList;
  /**
   * Filled by saveSelection and read by the next attach to restore focus and scroll; focusY -1
   * means there is nothing to restore.
   */
  private int focusY = -1, selectedHash;
  /** The entries to replace (33) while the question is open. */
  private Object confirmArg;

  static {
    // Same two steps as staticClinitSuperClone.
    MultiME.classLoaded("u");
    pendingSeeds = null;
  }

  public BookmarkScreen(AppContext ctx, Display display,
      int mode) {
    // Delegates with no initial list; entries starts empty until load or attach reads the store.
    this(ctx, display, null, mode);
  }

  public BookmarkScreen(AppContext ctx, Display display,
      Vector entries, int mode) {
    super(ctx, display);
    this.mode = mode;
    selectCommand = new SoftKey(WebClient.bookmarkLabels[1], (short) -1);
    backCommand = new SoftKey(WebClient.bookmarkLabels[2], (short) -1);
    submitCommand = new SoftKey(WebClient.bookmarkLabels[21], (short) -1);
    cancelCommand = new SoftKey(WebClient.bookmarkLabels[2], (short) -1);
    // Mode 4 passes a null second key; setSoftKeys replaces it with the controller's close
    // command.
    if (mode == 4) {
      initMenus();
      setSoftKeys(selectCommand, null);
    } else if (mode != 2) {
      initMenus();
      setSoftKeys(selectCommand, backCommand);
    } else {
      // initMenus is not called for mode 2, so no popup menu is built here for that mode.
      homeCommand = new SoftKey(WebClient.bookmarkLabels[24], (short) -1);
      setSoftKeys(homeCommand, backCommand);
    }
    String[] labels = WebClient.bookmarkLabels;
    // Codes in this menu go to handleKeyAction: 6 opens the row for editing its address, 11 edits,
    // 12 deletes, 13 and 14 move the row up and down.
    contextMenu = new PopupMenu(10, -120, mainController, (byte) 1);
    contextMenu.addItem(labels[31], (byte) 6, null);
    contextMenu.addItem(labels[8], (byte) 11, null);
    contextMenu.addItem(labels[13], (byte) 12, null);
    contextMenu.addItem(labels[9], (byte) 13, null);
    contextMenu.addItem(labels[10], (byte) 14, null);
  }

  /**
   * Mode 4 sits inside a page, with its own list and menu; other modes draw through the
   * display.
   */
  private final boolean isEmbedded() {
    return mode == 4;
  }

  /**
   * In mode 4 the menu command goes to the host screen as is, and a select key with no second key
   * (or close) is paired with close. Other modes hand both keys to the display when there is one.
   */
  public final void setSoftKeys(SoftKey cmd0, SoftKey cmd1) {
    if (isEmbedded()) {
      if (cmd0 == mainController.menuCommand) {
        currentScreen().setCommands(cmd0, cmd1);
        return;
      }
      if (cmd0 == selectCommand && (cmd1 == null || cmd1 == mainController.closeCommand)) {
        cmd1 = mainController.closeCommand;
      }
      // The start page's block has no view of its own: the page keeps its soft keys.
      if (display != null) super.setSoftKeys(cmd0, cmd1);
      return;
    }
    if (display != null) {
      display.setCommands(cmd0, cmd1);
    }
  }

  /**
   * Both branches return the same popupMenu.
   */
  private final PopupMenu currentMenu() {
    if (isEmbedded()) {
      return popupMenu;
    }
    return popupMenu;
  }

  private final Display currentScreen() {
    if (isEmbedded()) {
      return mainController.currentScreen();
    }
    return display;
  }

  /**
   * In mode 4 this is null until attach has run; other modes ask the current display for its
   * message.
   */
  private Message currentPage() {
    if (isEmbedded()) {
      return currentList;
    }
    return currentScreen().getMessage();
  }

  /**
   * Mode 4 rewrites the embedded list in place, so a form replaces the rows on the same Message;
   * other modes get a fresh Message that applyPageState then shows.
   */
  private final Message newPage() {
    if (isEmbedded()) {
      return currentList;
    }
    return new Message();
  }

  private final void applyPageState(Message page) {
    if (!isEmbedded()) {
      display.show(page);
    }
  }

  /**
   * Records the focused entry's hash and the scroll offset so that attach can reselect it after
   * the list is rebuilt. This only happens in mode 4, and never for flag-2 entries such as the "
   * .. " row.
   */
  private final void saveSelection() {
    if (isEmbedded() && currentList != null) {
      Control item;
      CacheNode entry;
      if ((item = getSelectedItem()) != null
          && (entry = findNode(item.formIndex)) != null
          && !NetUtil.hasFlag(entry.flags, 2)) {
        selectedHash = entry.hashCode();
        focusY = currentList.scrollY;
      }
      currentList.refresh();
    }
  }

  private final void releaseView() {
    if (!isEmbedded()) {
      display.dismiss();
    }
  }

  /**
   * Reads the store and builds the root catalog ("/") into the page.
   */
  public final void attach(Message page) {
    load();
    openCatalog(page, "/", (short) -1);
  }

  /**
   * Returns to the root, then replaces entries and nextId with the stored data.
   */
  public final void load() {

    catalogId = -1;
    loadStore();
  }

  /**
   * Writes a " .. " row (when not at the root) and then the current catalog's rows in list order,
   * and picks the focused row. The row is the one whose id equals focusId or whose hash equals
   * selectedHash. The method then turns the saved focusY back into a scroll offset; for example,
   * focusY 200, row top 150, row height 20 and lineGap 4 give scrollY 200 - 24 = 176.
   */
  public final void attach(Message page, LayoutEngine writer) {
    currentList = page;
    page.scrollY = 0;
    page.setAction(5);
    int total = entries.size();
    // The row to select, as an item index until the page's elements are known.
    int selected = -1;
    if (catalogId != -1) {
      // entry leading up to the enclosing catalog
      CacheNode parent = new CacheNode();
      parent.title = " .. ";
      parent.endIndex = (short) findNode(catalogId).index;
      parent.index = catalogId;
      parent.flags = 3;
      writer.addBookmarkRow(parent);
    }
    for (int i = 0; i < total; i++) {
      CacheNode entry = (CacheNode) entries.elementAt(i);
      int hash = entry.hashCode();
      if (entry.index == catalogId) {
        writer.addBookmarkRow(entry);
      }
      // The match test runs only for entries of this catalog and reads itemIndex after their
      // addBookmarkRow, so it picks the row just written.
      if (entry.index == catalogId && (focusId != -1 && focusId == entry.endIndex || selectedHash == hash)) {
        selected = page.itemIndex;
      }
    }
    // Element arrays are only valid after this, so the item index found above is mapped to an
    // element below.
    page.findElements();
    // The rows are the page's last elements so far (on the start page links and fields precede them).
    int first = page.elementCount;
    for (int e = page.elementCount - 1; e >= 0 && page.elementTypes[e] == -120; e--) {
      first = e;
      // Scans back over the trailing bookmark elements (type -120); first ends at the lowest of
      // them.
      if (page.elementItems[e] == selected) page.selectedIndex = (short) e;
    }
    if (focusY != -1 && page.selectedIndex != -1) {
      int itemTop = page.itemY[selected];
      // Visible height left below the selected row, after subtracting the row's own height.
      int screenHeight = AppContext.viewHeight
          - page.itemHeight[selected];
      int groupGap = page.itemHeight[selected] + page.lineGap;
      if (focusY >= itemTop) {
        page.scrollY = focusY - groupGap;
      } else if (focusY + screenHeight <= itemTop) {
        page.scrollY = focusY + groupGap;
      } else {
        page.scrollY = focusY;
      }
      focusY = -1;
    }
    // Default focus when nothing matched. In a subcatalog with rows at elements 5, 6 and 7, first
    // is 5 and element 6 is chosen, skipping " .. "; at the root, or with only one row, first
    // itself is chosen.
    if (page.selectedIndex == -1) {
      if (catalogId != -1 && page.elementCount - first > 1) {
        page.selectedIndex = (short) (first + 1);
      } else if (page.elementCount - first > 0) {
        page.selectedIndex = (short) first;
      }
    }

    writer.endTag();
  }

  /**
   * saveSelection runs before reset so the focus of the old list is captured. Any exception while
   * building is swallowed, leaving the page as far as it got.
   */
  private void openCatalog(Message page, String path, short parent) {
    saveSelection();
    currentPath = path;
    catalogId = parent;
    String[] labels = WebClient.bookmarkLabels;
    try {
      page.reset(false);
      page.pageId = "ext:bmk";
      page.flags = 4;
      page.setPanel(this);
      LayoutEngine writer = LayoutEngine.create(page);
      writer.setCursor(512, 2);
      writer.newLine();
      // Mode 2 takes its title prefix from WebClient.strings instead of the bookmark labels.
      String titleUrl = mode != 2
          ? labels[0] + " " + currentPath
          : WebClient.strings[13] + " " + currentPath;
      writer.setTitle(NetUtil.encode(titleUrl));
      attach(page, writer);
      writer.updateScroll();
      writer.clearText();

      return;
    } catch (Exception ignored) {
      return;
    }
  }

  /**
   * Linear search by id (endIndex); the first match wins, and null is returned when none matches.
   */
  public CacheNode findNode(int id) {
    return findById(entries, id);
  }

  private static CacheNode findById(Vector bookmarks, int id) {
    int total = bookmarks.size();
    for (int i = 0; i < total; i++) {
      CacheNode entry = (CacheNode) bookmarks.elementAt(i);
      if (entry.endIndex == id) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Direct children of parentId in list order, which is also their display order.
   */
  private CacheNode[] bookmarksInCatalog(int parentId) {
    int total = entries.size();
    Vector found = new Vector();
    for (int i = 0; i < total; i++) {
      CacheNode entry = (CacheNode) entries.elementAt(i);
      if (entry.index == parentId) {
        found.addElement(entry);
      }
    }
    CacheNode[] result = new CacheNode[found.size()];
    found.copyInto(result);
    return result;
  }

  /**
   * Select named "cl" whose first option is the root with value "-1", followed by every catalog in
   * the whole list, each with its id as value; submit reads cl as the new bookmark's parent.
   */
  private void writeCatalogFields(LayoutEngine writer) {
    Vector entries = new Vector();
    entries.addElement(LayoutEngine.newPair(WebClient.bookmarkLabels[27], "-1", true));
    int total = this.entries.size();
    for (int i = 0; i < total; i++) {
      CacheNode entry = (CacheNode) this.entries.elementAt(i);
      if ((entry.flags & 1) == 1) {
        entries.addElement(
            LayoutEngine.newPair(entry.title, String.valueOf(entry.endIndex), false));
      }
    }
    byte[] selectName = NetUtil.encode("cl");
    writer.addSelect(selectName, selectName, false, false, -1,
        (byte) 0, entries, AppContext.screenWidth);
  }

  /**
   * Action 0 adds a bookmark, 1 adds a catalog, 2 edits a bookmark, 3 edits a catalog, and 4 is
   * action 0 plus a hidden "w" field. The suffix put in pageId picks the branch onCommand runs on
   * submit.
   */
  private void writeEditForm(Message page, int action, byte[] name,
      byte[] url, int itemId) {
    saveSelection();
    String[] labels = WebClient.bookmarkLabels;
    try {
      String suffix = null;
      String prefix = "ext:bmk";
      LayoutEngine writer = LayoutEngine.create(page);
      writer.setCursor(512, 2);
      writer.newLine();
      boolean addToCatalog = false;
      switch (action) {
        // No break: after setting the flag this case continues into case 0.
        case 4:
          // same form as adding a bookmark, with the extra "w" field
          addToCatalog = true;
          action = 0;
        case 0:
          writer.setTitle(NetUtil.encode(labels[17]));
          writer.addLabel(labels[19]);
          suffix = "-add-bookmark";
          break;
        case 1:
          writer.setTitle(NetUtil.encode(labels[6]));
          writer.addLabel(labels[6]);
          suffix = "-add-catalog";
          break;
        case 2:
          writer.setTitle(NetUtil.encode(labels[22]));
          writer.addLabel(labels[19]);
          suffix = "-mod-bookmark";
          break;
        case 3:
          writer.setTitle(NetUtil.encode(labels[23]));
          writer.addLabel(labels[6]);
          suffix = "-mod-catalog";
          break;
        // Any other action leaves suffix null, so pageId becomes "ext:bmknull" and no submit
        // branch matches it.
        default:
          break;
      }
      page.pageId = prefix + suffix;
      page.flags = 4;
      page.setAction(7);
      page.setPanel(this);
      writer.endTag();
      // Field "n" holds the name for every form kind; the address field "v" is added only for
      // bookmark forms.
      byte[] fName = NetUtil.encode("n");
      writer.addFormField(fName, name, fName, 1,
          -1, 1024, 0, -1, false);
      if (action == 0 || action == 2) {
        writer.addLabel(labels[20]);
        writer.endTag();
        byte[] fAddr = NetUtil.encode("v");
        writer.addFormField(fAddr, url, fAddr, 1,
            -1, 1024, 0, -1, false);
        if (action == 0) {
          writer.endTag();
          writer.addLabel(labels[18]);
          writer.endTag();
          // After the select is written, its last control's text is set to the root label so that
          // the field shows that option.
          writeCatalogFields(writer);
          ((Control) page.controls.lastElement()).text = WebClient.bookmarkLabels[27];
        }
      }
      // Edit forms carry the edited entry's id in hidden field "i".
      if (action == 2 || action == 3) {
        byte[] fId = NetUtil.encode("i");
        writer.addHidden(fId, NetUtil.encode(String.valueOf(itemId)), -1, fId);
      }
      // A submitted "w" makes the new bookmark get flag 0x10, which openSelected later reads as
      // flag 16.
      if (addToCatalog) {
        byte[] fW = NetUtil.encode("w");
        writer.addHidden(fW, NetUtil.encode("1"), -1, fW);
      }
      writer.updateScroll();
      writer.clearText();
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  public final void openRootCatalog() {
    openCatalogId((short) -1);
  }

  private void reopenCatalog() {
    openCatalogId(catalogId);
  }

  /**
   * When the same non-root catalog is reopened, the focused row's id goes into focusId so that
   * attach reselects it; any other target clears it.
   */
  private void openCatalogId(short targetCatalog) {
    if (catalogId == targetCatalog && targetCatalog != -1) {
      Control item;
      if ((item = getSelectedItem()) != null) {
        focusId = (short) item.formIndex;
      } else {
        focusId = -1;
      }
    } else {
      focusId = -1;
    }
    catalogId = targetCatalog;
    // build the path from the root down to the opened catalog
    String path = "/";
    Stack stack = new Stack();
    CacheNode entry;
    // Walks parent links upward until the root or a missing id. For catalog 7 "News" inside 3
    // "Media" at the root, the stack holds News then Media, and the pops give "/Media/News/".
    for (short id = catalogId; id != -1 && (entry = findNode(id)) != null; id = (short) entry.index) {
      stack.push(entry.title);
    }
    while (stack.size() != 0) {
      String name = (String) stack.pop();
      path = path + name + "/";
    }
    currentPath = path;
    Message page = newPage();
    openCatalog(page, currentPath, catalogId);
    applyPageState(page);
    // Same key pairs that the constructor sets for each mode.
    if (isEmbedded()) {
      setSoftKeys(selectCommand, null);
    } else if (mode != 2) {
      setSoftKeys(selectCommand, backCommand);
    } else {
      setSoftKeys(homeCommand, backCommand);
    }
    currentScreen().repaint();
  }

  /**
   * Focuses the first form element; does nothing on a null page or one with no fields.
   */
  private static void selectFirstField(Message page) {
    for (int j = 0; page != null && j < page.elementCount; j++) {
      if (NetUtil.isFormElement(page.elementTypes[j], page.elementKinds[j])) {
        page.selectedIndex = (short) j;
        return;
      }
    }
  }

  /**
   * Prefill is used only when both name and url are given; otherwise both fields start empty. If
   * encoding throws, whatever was encoded before the throw is kept.
   */
  public final void openForm(int action, String name, String url) {
    byte[] nameBytes = null, urlBytes = null;
    if (name != null && url != null) {
      try {
        nameBytes = NetUtil.encode(name);
        urlBytes = NetUtil.encode(url);
      } catch (Exception ignored) {
      }
    }
    Message page = newPage();
    writeEditForm(page, action, nameBytes, urlBytes, -1);
    applyPageState(page);
    setSoftKeys(submitCommand, cancelCommand);
    selectFirstField(page);
  }

  private final boolean isDescendant(int currentId, int targetId) {
    boolean isDescendant = false;
    CacheNode entry;
    // Walks up from targetId through parent links until reaching a root entry; findNode
    // returning null for a broken link throws here. targetId itself is not compared, only its
    // ancestors.
    for (int id = targetId; (entry = findNode(id)).index != -1; id = entry.index) {
      // For target 9 with parent 4, whose parent is 2 at the root, ids 4 and 2 are compared with
      // currentId.
      if (entry.index == currentId) {

        isDescendant = true;
        break;
      }
    }
    return isDescendant;
  }

  /** The focused bookmark row; null when the focus is not on one (a link or field of the page). */
  public final Control getSelectedItem() {
    // Follows element, then item, then itemLinks to the Control behind the row.
    Message page = currentPage();
    short index = page.selectedIndex;
    if (index < 0 || page.elementTypes[index] != -120) {
      return null;
    }
    return (Control) page.controls.elementAt(page.itemLinks[page.elementItems[index]]);
  }

  /**
   * -1 means no element is focused.
   */
  private final int currentIndex() {
    Message page = currentPage();
    return page.selectedIndex;
  }

  /**
   * Paints one row: the highlight box and text start 14 pixels right of the icon column. The
   * 16-pixel icon is centred vertically, so a row 24 high puts it at top + 4. The icon is picked
   * by the control's sub kind (1 for catalogs, 0 for bookmarks) and by flag 2.
   */
  public static final void drawItem(Painter g, Message page, int index,
      int highlightColor, AppContext appCtx) {
    Control item = (Control) page.controls.elementAt(page.itemLinks[index]);
    boolean selected = page.selectedIndex >= 0 && index == page.elementItems[page.selectedIndex];
    short left = page.itemX[index];
    int top = page.itemY[index];
    int height = page.itemHeight[index];
    int iconSize = 16;
    int iconTop = top + (height - iconSize >> 1);
    if (selected) {
      g.pushColor();
      g.setColor(highlightColor);
      g.fillRect(left + 12 + 2, top, page.itemWidth[index] - 12 - 2, height);
      g.popColor();
    }
    Image icon = null;
    if (item.sub == 1) {
      if (NetUtil.hasFlag(item.params[0], 2)) {
        icon = CacheUtil.getLogoImage(27);
      } else if ((icon = CacheUtil.getLogoImage(26)) == null) {
      }
    } else if (item.sub == 0) {
      icon = CacheUtil.getLogoImage(28);
    }
    if (icon != null) {
      g.drawImage(icon, left, iconTop, 20);
    }
    if (selected) {
      g.setColor(0xFFFFFF);
    } else {
      g.setColor(0x1C86EE);
    }
    // The text is shortened with ".." to the width left after the icon column.
    String text = NetUtil.ellipsize(item.text, page.itemWidth[index] - 12 - 2, page.baseFont, "..");
    g.setFont(NetUtil.getFont(page.baseFont));

    g.drawString(
        text,
        left + 12 + 2,
        top,
        page.itemWidth[index] - 12 - 2,
        height,
        1,
        2,
        true);
  }

  public final void onCommand(SoftKey command) {
    if (command == null) {
      return;
    }
    // Select opens the popup menu over the current screen.
    if (command == selectCommand) {
      (currentScreen().popupMenu = currentMenu()).show(currentScreen());
      currentScreen().repaint();
      return;
    }
    // Back first closes an open menu, then climbs to the parent catalog, and at the root leaves
    // the editor.
    if (command == backCommand) {
      if (currentMenu() != null && currentMenu().showState == 1) {
        currentMenu().close();
        currentScreen().repaint();
        return;
      }
      if (catalogId != -1) {
        openCatalogId((short) findNode(catalogId).index);
        return;
      }
      finishEditing();
      mainController.refreshScreen();
      return;
    }
    if (command == submitCommand) {
      Message page = currentPage();
      Hashtable params = NetUtil.parseForm(page);
      CacheNode entry = new CacheNode();
      if (page.pageId.equals("ext:bmk-add-bookmark")) {
        String name = (String) params.get("n");
        String value = (String) params.get("v");
        Object input = params.get("w");
        int parentId = -1;
        try {
          // A missing or non-numeric "cl" leaves the new bookmark at the root.
          parentId = Integer.parseInt((String) params.get("cl"));
        } catch (Exception ignored) {
        }
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        entry.title = name;
        entry.url = value;
        entry.flags = 4;
        if (input != null) {
          entry.flags |= 0x10;
        }
        // Pre-increment, so the first bookmark after a counter of 0 gets id 1.
        entry.endIndex = ++nextId;
        entry.index = (short) parentId;
        // A same-name entry in the same catalog is replaced: action 33 removes the old entry and
        // appends the new one.
        CacheNode duplicate = findDuplicate(entry);
        // A replacement goes through action 33 so that the screen can take that action first, and
        // this branch returns without the mode handling below.
        if (duplicate != null) {
          CacheNode[] pair = new CacheNode[] { duplicate, entry };
          handleKeyAction((byte) 33, pair);
          mainController.refreshScreen();
          return;
        }
        addEntry(entry);
      } else if (page.pageId.equals("ext:bmk-add-catalog")) {
        String name = (String) params.get("n");
        if (name == null || name.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        entry.title = name;
        // New catalogs get an empty address and go into the catalog being shown, not one chosen in
        // the form.
        entry.url = "";
        entry.flags = 5;
        entry.endIndex = ++nextId;
        entry.index = catalogId;
        addEntry(entry);
      } else if (page.pageId.equals("ext:bmk-mod-bookmark")) {
        String name = (String) params.get("n");
        String value = (String) params.get("v");
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        // Modify forms always carry "i", written by writeEditForm; a missing or malformed value
        // throws here.
        int itemId = Integer.parseInt((String) params.get("i"));
        entry = findNode(itemId);
        entry.title = name;
        entry.url = value;
        saveBookmarks();
      } else if (page.pageId.equals("ext:bmk-mod-catalog")) {
        String name = (String) params.get("n");
        if (name == null || name.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        int itemId = Integer.parseInt((String) params.get("i"));
        entry = findNode(itemId);
        entry.title = name;
        saveBookmarks();
      } else if (page.pageId.equals("ext:bmk-list-catalog")) {
        String idText = (String) params.get("id");
        Object list;
        if ((list = params.get("catalog")) != null) {
          String str = (String) list;
          int idValue = NetUtil.toInt(idText);
          int parentValue = NetUtil.toInt(str);
          entry = findNode(idValue);
          entry.index = (short) parentValue;
          saveBookmarks();
          // Control then falls through to the mode check below, so outside mode 2 the target
          // catalog is built again by reopenCatalog.
          openCatalogId((short) parentValue);
        } else {
          onCommand(cancelCommand);
        }
      }
      // Mode 2 leaves after any submit instead of showing the list again.
      if (mode == 2) {
        finishEditing();
        mainController.refreshScreen();
        return;
      }
      reopenCatalog();
      return;
    }
    // Cancel rebuilds the current catalog, or leaves in mode 2.
    if (command == cancelCommand) {
      if (mode != 2) {
        reopenCatalog();
        return;
      }
      finishEditing();
      mainController.refreshScreen();
      return;
    }
    // Home opens the focused row in the same way as the open key.
    if (command == homeCommand) {
      openSelected(false);
      return;
    }
    // Any other command is passed to the screen as its code.
    if (command != null) {
      currentScreen().onCommand(command.code);
    }
  }

  /**
   * The screen is closed through the controller only if something was saved during this session.
   */
  private final void finishEditing() {
    releaseView();
    if (dirty) {
      mainController.closeScreen();
    }
  }

  public final void onAction(byte code) {
    handleKeyAction(code, null);
  }

  /**
   * Codes come from the two menus and from onKey; only action 33 uses payload.
   */
  public final void handleKeyAction(byte code, Object payload) {
    switch (code) {
      // Same as pressing key 8, which opens the focused row.
      case 1:
        onKey(8);
        return;

      // Unless the screen takes the action, every non-hidden entry is deleted and the view returns
      // to root; hidden entries (flag 8) survive.
      case 4:
        if (!currentScreen().tryAction((byte) -120, code, null)) {
          // remove every entry that is not hidden
          for (int i = entries.size() - 1; i >= 0; i--) {
            CacheNode entry = (CacheNode) entries.elementAt(i);
            if (!isHidden(entry)) {
              entries.removeElementAt(i);
            }
          }
          saveBookmarks();
          openCatalogId((short) -1);
          return;
        }
        break;
      // Leaves the editor and asks the controller to open the internal address u:bsc.
      case 5:
        finishEditing();
        mainController.openUrl("u:bsc", null, -1);
        return;
      // Edit-only open: in mode 4 the bookmark's address goes to enterUrl instead of being loaded.
      case 6:
        if (currentIndex() >= 0) {
          openSelected(true);
          return;
        }
        break;
      case 7:
        mainController.runCommand((byte) 12);
        return;
      case 11:
        if (currentIndex() >= 0) {
          try {
            Control selected;
            if ((selected = getSelectedItem()) != null && !NetUtil.hasFlag(selected.params[0], 2)) {
              byte type = selected.sub;
              // sub 0 (bookmark) gives form action 2 and sub 1 (catalog) gives action 3, the
              // matching edit form.
              int editAction = type + 2;
              byte[] name = NetUtil.encode(selected.text);
              byte[] url = selected.action;
              Message page = newPage();
              CacheNode entry;
              if ((entry = findNode(selected.formIndex)) != null && !isHidden(entry)
                  && !NetUtil.hasFlag(entry.flags, 2)) {
                writeEditForm(page, editAction, name, url, selected.formIndex);
                applyPageState(page);
                setSoftKeys(submitCommand, cancelCommand);
                selectFirstField(page);
              }
            }
          } catch (Exception ignored) {
            return;
          }
        }
        break;
      // Deletes the focused entry with its whole subtree, then rebuilds the list whether or not
      // anything was removed.
      case 12:
        if (currentIndex() >= 0 && !currentScreen().tryAction((byte) -120, code, null)) {
          Control selected;
          if ((selected = getSelectedItem()) != null && !NetUtil.hasFlag(selected.params[0], 2)) {
            removeBookmarkTree(selected.formIndex);
            saveBookmarks();
          }
          reopenCatalog();
          return;
        }
        break;
      // Swaps the entry with the nearest earlier non-hidden entry of the same parent. List order
      // is display order, so this moves the row up one place.
      case 13:
        if (currentIndex() >= 0) {
          CacheNode current;
          if ((current = findNode(getSelectedItem().formIndex)) != null && !isHidden(current)) {
            int currentIdx = entries.indexOf(current);
            for (int j = currentIdx - 1; j >= 0; j--) {
              CacheNode found = (CacheNode) entries.elementAt(j);
              if (found.index == current.index && found != current
                  && !isHidden(found)) {
                entries.setElementAt(found, currentIdx);
                entries.setElementAt(current, j);
                saveBookmarks();
                break;
              }
            }
          }
          reopenCatalog();
          return;
        }
        break;
      // Swaps the entry with the next later entry of the same parent.
      case 14:
        if (currentIndex() >= 0) {
          CacheNode current;
          if ((current = findNode(getSelectedItem().formIndex)) != null && !isHidden(current)) {
            int currentIdx = entries.indexOf(current);
            for (int j = currentIdx + 1; j < entries.size(); j++) {
              CacheNode found = (CacheNode) entries.elementAt(j);
              if (found.index == current.index && found != current) {
                entries.setElementAt(found, currentIdx);
                entries.setElementAt(current, j);
                saveBookmarks();
                break;
              }
            }
          }
          reopenCatalog();
          return;
        }
        break;
      // Builds the move form. The root checkbox comes first and is pre-ticked, followed by one
      // checkbox per catalog.
      case 15:
        if (currentIndex() >= 0) {
          try {
            Control selected = getSelectedItem();
            int id = selected.formIndex;
            CacheNode entry;
            if ((entry = findNode(selected.formIndex)) != null && !isHidden(entry)
                && !NetUtil.hasFlag(entry.flags, 2)) {
              Message page = newPage();
              saveSelection();
              String[] labels = WebClient.bookmarkLabels;
              // form listing the catalogs the entry can be moved to
              try {
                String prefix = "ext:bmk";
                String suffix = "-list-catalog";
                page.reset(false);
                LayoutEngine writer = LayoutEngine.create(page);
                writer.setCursor(512, 6);
                writer.newLine();
                writer.setTitle(NetUtil.encode(labels[26]));
                page.pageId = prefix + suffix;
                page.flags = 4;
                page.scrollY = 0;
                page.setAction(5);
                page.setPanel(this);
                int total = entries.size();
                byte[] fCatalog = NetUtil.encode("catalog");
                writer.addCheckbox(fCatalog, NetUtil.encode("-1"), -1, true, 3, fCatalog, false, false);
                writer.addImage(NetUtil.encode("ext:li:26"), 12, 16, false, -1, null);
                writer.addLabel(labels[27]);
                writer.endTag();
                CacheNode moved = findNode(id);
                for (int j = 0; j < total; j++) {
                  CacheNode target = (CacheNode) entries.elementAt(j);
                  // a catalog cannot be moved into itself or one of its subcatalogs
                  if (target.endIndex != id && (target.flags & 1) == 1
                      && ((moved.flags & 1) != 1 || !isDescendant(id, target.endIndex))) {
                    writer.addCheckbox(fCatalog, NetUtil.encode(String.valueOf(target.endIndex)), -1, false, 3,
                        fCatalog, false, false);
                    writer.addImage(NetUtil.encode("ext:li:26"), 12, 16, false, -1, null);
                    writer.addTextAt(target.title, -1);
                    writer.endTag();
                  }
                }
                byte[] fId = NetUtil.encode("id");
                // Carries the moved entry's id for the list-catalog branch of onCommand.
                writer.addHidden(fId, NetUtil.encode(String.valueOf(id)), -1, fId);
                writer.addPicture("ext:li:26", CacheUtil.getLogoImage(26));
                writer.updateScroll();
                writer.clearText();
              } catch (Exception ignored) {
              }
              applyPageState(page);
              setSoftKeys(submitCommand, cancelCommand);
              selectFirstField(page);
            }
          } catch (Exception ignored) {
            return;
          }
        }
        break;
      case 21:
        openForm(0, null, null);
        return;
      case 22:
        openForm(1, null, null);
        return;
      case 31:
        mainController.runCommand((byte) 11);
        return;
      case 32:
        mainController.runCommand((byte) 12);
        return;
      // The pair is stored in confirmArg, so a later call with a null payload still replaces the
      // same entries.
      case 33:
        if (payload != null) {
          confirmArg = payload;
        }
        if (!currentScreen().tryAction((byte) -120, code, payload)) {
          CacheNode[] pair = (CacheNode[]) confirmArg;

          CacheNode old = pair[0];
          CacheNode replacement = pair[1];
          // The old entry is removed and the replacement is appended and saved, so it moves to the
          // end of its catalog.
          entries.removeElement(old);
          addEntry(replacement);
          if (mode != 2) {
            reopenCatalog();
            return;
          }
          finishEditing();
          mainController.refreshScreen();
        }
        break;
      default:
        break;
    }
  }

  /**
   * New entries always go to the end of the list, so they show last in their catalog.
   */
  private void addEntry(CacheNode entry) {
    entries.addElement(entry);
    saveBookmarks();
  }

  /**
   * Depth-first: children are removed before their parent. Hidden and flag-2 entries stop the
   * walk, so their own subtrees are not visited.
   */
  private final void removeBookmarkTree(int id) {
    CacheNode entry;
    if ((entry = findNode(id)) == null
        || isHidden(entry)
        || NetUtil.hasFlag(entry.flags, 2)) {
      return;
    }
    CacheNode[] children;
    if ((children = bookmarksInCatalog(id)).length > 0) {
      for (int i = 0; i < children.length; i++) {
        removeBookmarkTree(children[i].endIndex);
      }
    }
    entries.removeElement(entry);
  }

  /**
   * A null entry counts as not hidden.
   */
  private static final boolean isHidden(CacheNode entry) {
    if (entry == null) {
      return false;
    }
    return NetUtil.hasFlag(entry.flags, 8);
  }

  /**
   * An open popup menu, then the context menu, then an open dialog take the key before any of the
   * bindings below.
   */
  public final void onKey(int keyCode) {
    PopupMenu menu = currentMenu();
    if (menu != null && menu.showState == 1) {
      menu.handleKey(keyCode);
      return;
    }
    if (contextMenu != null && contextMenu.showState == 1) {
      contextMenu.handleKey(keyCode);
      return;
    }
    if (currentScreen().dialog != null && currentScreen().dialog.state == 1) {
      currentScreen().dialog.onKey(keyCode);
      return;
    }

    boolean unhandled = false;
    switch (keyCode) {
      // In mode 4 this deletes the focused bookmark row and passes any other focus on to the
      // screen; in other modes the key is treated as handled.
      case -8: {
        boolean handled;
        if (!isEmbedded()) {
          handled = true;
        } else {
          Message page = currentPage();
          short selected = page.selectedIndex;
          if (selected < 0) {
            handled = false;
          } else if (page.elementTypes[selected] != -120) {
            handled = false;
          } else {
            handleKeyAction((byte) 12, null);
            handled = true;
          }
        }
        unhandled = !handled;
        currentScreen().repaint();
        break;
      }
      case -7:
        onCommand(currentScreen().getSecondCommand());
        break;
      case -6:
        onCommand(currentScreen().getFirstCommand());
        break;
      case 8:
      case 53:
        // Opening fails only when no bookmark row is focused, and the key is then passed on.
        unhandled = !openSelected(false);
        break;
      case 48:
        // Key 48 dismisses the host screen in mode 4 only.
        if (isEmbedded()) {
          Display screen = currentScreen();
          currentPage();
          screen.dismiss();
        }
        break;
      case 49:
        startEdit();
        break;
      default:
        unhandled = true;
        break;
    }
    // Keys no case claims go to the screen's own key handling.
    if (unhandled) {
      currentScreen().dispatchKey(keyCode);
    }
  }

  /**
   * Returns true for any focused bookmark row, including catalogs, and false when the focus is
   * elsewhere. Opening a catalog rebuilds the list; opening a bookmark hands its address to the
   * controller and closes the view.
   */
  private boolean openSelected(boolean editOnly) {
    Message page = currentPage();
    short index = page.selectedIndex;
    if (index < 0) {
      return false;
    }
    if (page.elementTypes[index] != -120) {
      return false;
    }
    byte entryKind = page.elementKinds[index];
    Control item = (Control) page.controls.elementAt(page.itemLinks[page.elementItems[index]]);
    if (entryKind == 1) {
      openCatalogId((short) item.formIndex);
    } else if (entryKind == 0) {
      short itemId = (short) item.formIndex;
      CacheNode entry = findNode(itemId);
      // Entries saved with flag 16 pass 1 to the controller, others pass -1.
      int flag = NetUtil.hasFlag(entry.flags, 16) ? 1 : -1;
      if (mode == 4 && editOnly) {
        mainController.enterUrl(entry.url, flag);
      } else if (mode == 4) {
        mainController.openUrl(entry.url, null, flag);
      } else if (entry.url != null && entry.url.length() > 0) {
        mainController.openUrl(entry.url, null, 1);
      }
      releaseView();
      mainController.refreshScreen();
    }
    return true;
  }

  private void saveBookmarks() {
    dirty = true;
    saveToStore(entries, nextId);
  }

  /**
   * If the first write fails, the app state is set to 122880 and the write is tried once more; the
   * result of that second try is not checked.
   */
  public static void saveToStore(Vector bookmarks, int counter) {
    if (!writeStore(bookmarks, counter)) {
      AppContext.setState(122880, null);

      writeStore(bookmarks, counter);
    }
  }

  /**
   * Layout: int count, short counter, then per entry short id, short parent, byte flags, UTF title
   * and UTF address. Returns false if anything throws, for example a null title, or if the store
   * rejects the bytes.
   */
  private static boolean writeStore(Vector bookmarks, int counter) {
    boolean saved = false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int total = bookmarks.size();
    try {
      out.writeInt(total);
      out.writeShort(counter);
      for (int i = 0; i < total; i++) {
        CacheNode entry = (CacheNode) bookmarks.elementAt(i);
        out.writeShort(entry.endIndex);
        out.writeShort(entry.index);
        out.writeByte(entry.flags);
        out.writeUTF(entry.title);
        out.writeUTF(entry.url);
      }
      byte[] data = bytes.toByteArray();
      saved = CacheUtil.saveBookmarks(data);
    } catch (Throwable ignored) {
    } finally {
      try {
        out.close();
        bytes.close();
      } catch (Exception ignored) {
      }
    }
    return saved;
  }

  public final void reloadStore() {
    loadStore();
  }

  private void loadStore() {
    nextId = loadFromStore(entries);
  }

  /**
   * Returns 0 and leaves the list untouched when the store holds nothing. The list is cleared only
   * after the header is read, so a truncated record keeps the entries read before it along with
   * the stored counter.
   */
  private static short loadFromStore(Vector bookmarks) {
    byte[] data;
    if ((data = CacheUtil.loadBookmarks()) == null) {
      return 0;
    }
    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(bytes);
    short counter = 0;
    try {
      int total = in.readInt();
      counter = in.readShort();
      bookmarks.removeAllElements();
      for (int i = 0; i < total; i++) {
        CacheNode entry = new CacheNode();
        entry.endIndex = in.readShort();
        entry.index = in.readShort();
        entry.flags = in.readByte();
        entry.title = in.readUTF();
        entry.url = in.readUTF();

        bookmarks.addElement(entry);
      }
    } catch (Throwable ignored) {
    } finally {
      try {
        in.close();
        bytes.close();
      } catch (Exception ignored) {
      }
    }
    return counter;
  }

  /**
   * The item with code 0 only groups the four that follow; the remaining codes match the cases of
   * handleKeyAction.
   */
  private void initMenus() {
    String[] labels = WebClient.bookmarkLabels;
    popupMenu = new PopupMenu(10, -120, mainController);
    popupMenu.addItem(labels[8], (byte) 11, null);
    popupMenu.addItem(labels[13], (byte) 12, null);
    popupMenu.addItem(labels[9], (byte) 13, null);
    popupMenu.addItem(labels[10], (byte) 14, null);
    // The item added with code 0 is the parent that the following four entries are nested under.
    CacheNode subMenu = popupMenu.addItem(labels[7], (byte) 0, null);
    popupMenu.addItem(labels[5], (byte) 21, subMenu);
    popupMenu.addItem(labels[6], (byte) 22, subMenu);
    popupMenu.addItem(labels[11], (byte) 15, subMenu);
    popupMenu.addItem(labels[14], (byte) 4, subMenu);
    popupMenu.addItem(labels[30], (byte) 5, null);
    popupMenu.addItem(labels[2], (byte) 7, null);
  }

  /**
   * Lines are only queued here; nothing is parsed until loadSeeds.
   */
  public static void queueSeedEntry(String line) {
    if (pendingSeeds == null) {
      pendingSeeds = new Vector();
    }
    pendingSeeds.addElement(line);
  }

  /**
   * Pass 0 takes only lines with an empty address (catalogs) and pass 1 takes the rest; every
   * taken line is nulled so that the second pass skips it. Example: "Work||" becomes catalog 1 in
   * pass 0, and "Docs|Work|a" becomes a bookmark with id 2 and parent 1 in pass 1.
   */
  private static short parseSeeds(String[] lines, Hashtable catalogIds, Vector bookmarks,
      short id, int pass) {
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      if (pass != 1 || line != null) {
        // line format: name | parent catalog | address
        int firstPipe = line.indexOf("|");
        String title = line.substring(0, firstPipe).trim();
        String rest = line.substring(firstPipe + 1, line.length());
        int secondPipe;
        // With only one pipe there is no parent name and the whole rest is the address, so
        // "Name|addr" becomes a bookmark at the root.
        String parentName = (secondPipe = rest.indexOf("|")) == -1 ? null : rest.substring(0, secondPipe).trim();
        String address = rest.substring(secondPipe + 1);
        // the first pass only takes catalogs, the second one the rest
        if (pass != 0 || address == null || address.length() <= 0) {
          CacheNode bookmark = new CacheNode();
          bookmark.endIndex = ++id;
          bookmark.index = -1;
          bookmark.title = title;
          if (address != null && address.length() > 0) {
            bookmark.url = address;
            bookmark.flags = 4;
          } else {
            bookmark.url = "";
            bookmark.flags = 5;
            // Catalogs are keyed by name; a repeated catalog name overwrites the earlier id, so
            // children attach to the last one defined.
            catalogIds.put(bookmark.title, new Integer(bookmark.endIndex));
          }
          Object parentId;
          if (parentName != null && parentName.length() != 0
              && (parentId = catalogIds.get(parentName)) != null) {
            // An unknown or empty parent name leaves the entry at the root (-1).
            bookmark.index = ((Integer) parentId).shortValue();
          }
          bookmarks.addElement(bookmark);
          lines[i] = null;
        }
      }
    }
    return id;
  }

  /**
   * Appends two fixed root bookmarks with ids 0 and 1, whatever counter is passed in, and returns
   * 2 as the next counter. Their flags are 0, so neither has the catalog bit.
   */
  public static final short addDefaults(Vector entries, short counter) {
    CacheNode defaultA = new CacheNode();
    defaultA.title = "GOOGLE.RU";
    defaultA.url = "http://www.google.ru/webhp?hl=ru";
    defaultA.flags = 0;
    defaultA.endIndex = 0;
    defaultA.index = -1;
    entries.addElement(defaultA);
    CacheNode defaultB = new CacheNode();
    defaultB.title = "Portal.example";
    defaultB.url = "http://portal.example/smart";
    defaultB.flags = 0;
    defaultB.endIndex = 1;
    defaultB.index = -1;

    entries.addElement(defaultB);
    return 2;
  }

  /**
   * The queue is cleared before parsing, so a failure drops the queued lines and returns false.
   * Ids keep counting from pass 0 into pass 1, and only the seeded entries are written through
   * saveToStore.
   */
  public static boolean loadSeeds() {
    boolean loaded = false;
    try {
      if (pendingSeeds != null) {
        loaded = true;
        Vector bookmarks = new Vector();
        Hashtable catalogIds = new Hashtable();
        String[] lines = new String[pendingSeeds.size()];
        pendingSeeds.copyInto(lines);
        pendingSeeds.removeAllElements();
        pendingSeeds = null;
        short counter = parseSeeds(lines, catalogIds, bookmarks,
            parseSeeds(lines, catalogIds, bookmarks, (short) 0, 0), 1);
        saveToStore(bookmarks, counter);
        bookmarks.removeAllElements();
        catalogIds.clear();
      }
    } catch (Throwable ignored) {
      loaded = false;
    }
    return loaded;
  }

  /**
   * Produces a header and then one record per non-hidden entry as "name|parent name|address", each
   * record ending with a backquote. A '|' in a name becomes '/', and each '|' in an address
   * becomes %7C, so "a|b|c" is written as "a%7Cb%7Cc". The parent column is left empty when no
   * entry has the parent's id, as at the root.
   */
  public static final String exportBookmarks() {
    Vector list = new Vector();
    loadFromStore(list);
    StringBuffer buffer = new StringBuffer("Site Name | higher level directory | URL `");
    for (int i = 0; i < list.size(); i++) {
      CacheNode entry;
      if (isHidden(entry = (CacheNode) list.elementAt(i))) continue;
      buffer.append(entry.title.replace('|', '/'));
      buffer.append("|");
      CacheNode parent;
      if ((parent = findById(list, entry.index)) != null) {
        buffer.append(parent.title);
      }
      buffer.append("|");
      int separatorIndex;
      if (NetUtil.notEmpty(entry.url) && (separatorIndex = entry.url.indexOf('|')) != -1) {
        StringBuffer escaped = new StringBuffer();
        String value = entry.url;
        while (separatorIndex != -1) {
          escaped.append(value.substring(0, separatorIndex)).append("%7C");
          separatorIndex = (value = value.substring(separatorIndex + 1)).indexOf('|');
        }
        escaped.append(value);
        buffer.append(escaped.toString());
      } else {
        buffer.append(entry.url);
      }
      buffer.append("`");
    }
    return buffer.toString();
  }

  /**
   * Returns null when the store is missing or empty. Otherwise it lists the address of every
   * stored entry in order, including hidden entries and the empty addresses of catalogs.
   */
  public static Vector exportUrls() {
    Vector list = new Vector();
    loadFromStore(list);
    if (list.size() < 1) {
      return null;
    }
    Vector urls = new Vector();
    for (int i = 0; i < list.size(); i++) {
      CacheNode entry = (CacheNode) list.elementAt(i);
      urls.addElement(entry.url);
    }
    return urls;
  }

  /**
   * Mode 4 only, and only while a bookmark row is focused.
   */
  public final void startEdit() {
    if (!isEmbedded()) {
      return;
    }
    Message page = currentPage();
    short index = page.selectedIndex;
    if (index >= 0 && page.elementTypes[index] == -120) {
      (currentScreen().popupMenu = contextMenu).show(currentScreen());
      currentScreen().repaint();
    }
  }

  /**
   * Exact, case-sensitive title match among the new entry's future siblings; the first in list
   * order is returned.
   */
  private CacheNode findDuplicate(CacheNode entry) {
    if (entry.title == null) {
      return null;
    }
    CacheNode[] existing = bookmarksInCatalog(entry.index);
    if (entry.title == null || existing == null || existing.length < 1) {
      return null;
    }
    for (int i = 0; i < existing.length; i++) {
      if (entry.title.equals(existing[i].title)) {

        return existing[i];
      }
    }
    return null;
  }

  /**
   * Repeats what the static initializer does.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("u");
    pendingSeeds = null;
  }

  /**
   * Drops any queued seed lines.
   */
  public static void staticSuperCleaningRoutine() {
    pendingSeeds = null;
  }
}
