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

public final class BookmarkScreen extends BrowserCanvas2 {
  private Command2 submitCommand = null, cancelCommand = null, homeCommand = null;
  private boolean dirty = false;
  private Vector bookmarks = new Vector();
  private short nextId = 0;
  private int mode = 0;
  private Menu contextMenu = null;
  private static Vector pendingSeeds;

  static {
    MultiME.classLoaded("u");
    pendingSeeds = null;
  }

  public BookmarkScreen(AppContext ctx, Navigator navigator,
      int mode) {
    this(ctx, navigator, null, 2);
  }

  public BookmarkScreen(AppContext ctx, Navigator navigator,
      Vector entries, int mode) {
    super(ctx, navigator);
    this.mode = mode;
    openCommand = new Command2(WebClient.bookmarkLabels[1], (short) -1);
    backCommand = new Command2(WebClient.bookmarkLabels[2], (short) -1);
    submitCommand = new Command2(WebClient.bookmarkLabels[21], (short) -1);
    cancelCommand = new Command2(WebClient.bookmarkLabels[2], (short) -1);
    if (mode == 4) {
      initMenus();
      setCommands(openCommand, null);
    } else if (mode != 2) {
      initMenus();
      setCommands(openCommand, backCommand);
    } else {
      homeCommand = new Command2(WebClient.bookmarkLabels[24], (short) -1);
      setCommands(homeCommand, backCommand);
    }
    String[] labels = WebClient.bookmarkLabels;
    contextMenu = new Menu(10, -120, mainController, true);
    contextMenu.addItem(labels[31], (byte) 6, null);
    contextMenu.addItem(labels[8], (byte) 11, null);
    contextMenu.addItem(labels[13], (byte) 12, null);
    contextMenu.addItem(labels[9], (byte) 13, null);
    contextMenu.addItem(labels[10], (byte) 14, null);
  }

  /**
   * Mode 4 runs as a stand-alone screen with its own list and menu; other modes draw through the
   * navigator.
   */
  private final boolean isBookmarkMode() {
    return mode == 4;
  }

  /**
   * In mode 4 the open command always gets the done command as its partner, and the root command
   * goes straight to the active screen.
   */
  public final void setCommands(Command2 cmd0, Command2 cmd1) {
    if (isBookmarkMode()) {
      if (cmd0 == mainController.rootCommand) {
        currentScreen().replaceCommands(cmd0, cmd1);
        return;
      }
      if (cmd0 == openCommand && (cmd1 == null || cmd1 == mainController.doneCommand)) {
        cmd1 = mainController.doneCommand;
      }
      super.setCommands(cmd0, cmd1);
      return;
    }
    if (navigator != null) {
      navigator.setCommands(cmd0, cmd1);
    }
  }

  private final Menu currentMenu() {
    if (isBookmarkMode()) {
      return primaryMenu;
    }
    return navigator.menu;
  }

  private final Navigator currentScreen() {
    if (isBookmarkMode()) {
      return mainController.activeScreen();
    }
    return navigator;
  }

  private ListModel currentPage() {
    if (isBookmarkMode()) {
      return currentList;
    }
    return currentScreen().currentPage();
  }

  /**
   * Mode 4 reuses its single list; other modes build a fresh page that applyPageState then shows.
   */
  private final ListModel newPage() {
    if (isBookmarkMode()) {
      return currentList;
    }
    return new ListModel();
  }

  private final void applyPageState(ListModel page) {
    if (!isBookmarkMode()) {
      navigator.showList(page);
    }
  }

  /**
   * Remembers the hash and vertical position of the selected real entry so the next list build can
   * reselect it; the " .. " row (flag 2) is skipped.
   */
  private final void saveSelection() {
    if (isBookmarkMode() && currentList != null) {
      ListItem item;
      Bookmark entry;
      if ((item = currentItem()) != null
          && (entry = findBookmarkById(item.catalogId)) != null
          && !Util.hasFlag(entry.flags, 2)) {
        selectedHash = entry.hashCode();
        focusY = currentList.selectedY;
      }
      currentList.invalidate(true);
    }
  }

  private final void releaseView() {
    if (!isBookmarkMode()) {
      navigator.updateView();
    }
  }

  public final void openRoot(ListModel page) {
    reloadBookmarks();
    openCatalog(page, "/", (short) -1);
  }

  public final void reloadBookmarks() {
    catalogId = -1;
    loadCounter();
  }

  public final void writeBookmarkList(ListModel page, RecordWriter writer) {
    page.firstVisible = 0;
    page.setMode(5);
    int total = bookmarks.size();
    if (catalogId != -1) {
      // entry leading up to the enclosing catalog
      Bookmark parent = new Bookmark();
      parent.name = " .. ";
      parent.id = findBookmarkById(catalogId).parentId;
      parent.parentId = catalogId;
      parent.flags = 3;
      writer.addItem(parent);
    }
    for (int i = 0; i < total; i++) {
      Bookmark entry = (Bookmark) bookmarks.elementAt(i);
      int hash = entry.hashCode();
      if (entry.parentId == catalogId) {
        writer.addItem(entry);
      }
      // The match test runs for every entry, not only those in this catalog, and reads writeIndex
      // after any addItem, so it picks the row just written; an entry from another catalog can
      // only match through focusId or selectedHash.
      if (focusId != -1 && focusId == entry.id || selectedHash == hash) {
        page.selectedIndex = page.selected = page.writeIndex;
      }
    }
    // Restores the saved vertical offset: if the selected row moved above or far below it, scroll
    // by one row plus gap toward it; otherwise keep the old offset. focusY is reset so it applies
    // only once.
    if (focusY != -1 && page.selected != -1) {
      int itemTop = page.itemY[page.selected];
      // Visible height left below the selected row, after subtracting the scroll bar area and the
      // row's own height.
      int screenHeight = AppContext.screenHeight
          - (page.scrollData != null ? page.scrollData[1] : (short) 0)
          - page.itemHeight[page.selected];
      int groupGap = page.itemHeight[page.selected] + RecordWriter.gap;
      if (focusY >= itemTop) {
        currentScreen().scrollTo(page, focusY - groupGap);
        page.viewY = page.selectedY;
      } else if (focusY + screenHeight <= itemTop) {
        currentScreen().scrollTo(page, focusY + groupGap);
        page.viewY = page.selectedY;
      } else {
        page.viewY = page.selectedY = focusY;
      }
      focusY = -1;
    }
    // With no remembered selection, select the first real row; in a subcatalog row 0 is the " .. "
    // parent entry, so row 1 is chosen when present.
    if (page.selectedIndex == -1) {
      if (catalogId != -1 && page.count > 1) {
        page.selected = 1;
        page.selectedIndex = 1;
      } else if (page.count > 0) {
        page.selected = 0;
        page.selectedIndex = 0;
      }
    }
    writer.closeBlock();
  }

  private void openCatalog(ListModel page, String path, short parent) {
    saveSelection();
    currentPath = path;
    catalogId = parent;
    String[] labels = WebClient.bookmarkLabels;
    try {
      page.setAction("ext:bmk");
      page.flags = 4;
      RecordWriter writer = RecordWriter.create(page);
      writer.setSize(512, 2);
      writer.layoutFlow();
      String titleUrl = mode != 2
          ? labels[0] + " " + currentPath
          : WebClient.promptMessages[13] + " " + currentPath;
      writer.setPayload(Util.toBytes(titleUrl));
      writeBookmarkList(page, writer);
      writer.clampScroll();
      writer.releaseBuffer();
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  private Bookmark findBookmarkById(int id) {
    return findById(bookmarks, id);
  }

  private static Bookmark findById(Vector bookmarks, int id) {
    int total = bookmarks.size();
    for (int i = 0; i < total; i++) {
      Bookmark entry = (Bookmark) bookmarks.elementAt(i);
      if (entry.id == id) {
        return entry;
      }
    }
    return null;
  }

  private Bookmark[] bookmarksInCatalog(int parentId) {
    int total = bookmarks.size();
    Vector found = new Vector();
    for (int i = 0; i < total; i++) {
      Bookmark entry = (Bookmark) bookmarks.elementAt(i);
      if (entry.parentId == parentId) {
        found.addElement(entry);
      }
    }
    Bookmark[] result = new Bookmark[found.size()];
    found.copyInto(result);
    return result;
  }

  private void writeCatalogFields(RecordWriter writer) {
    Vector entries = new Vector();
    entries.addElement(RecordWriter.makeEntry(WebClient.bookmarkLabels[27], "-1", true));
    int total = bookmarks.size();
    for (int i = 0; i < total; i++) {
      Bookmark entry = (Bookmark) bookmarks.elementAt(i);
      if ((entry.flags & 1) == 1) {
        entries.addElement(
            RecordWriter.makeEntry(entry.name, String.valueOf(entry.id), false));
      }
    }
    byte[] selectName = Util.toBytes("cl");
    writer.addSelect(selectName, selectName, false, false, -1, -1,
        (byte) 0, entries, AppContext.menuStyle);
  }

  private void sendBookmarkEdit(ListModel page, int action, byte[] name,
      byte[] url, int itemId) {
    saveSelection();
    String[] labels = WebClient.bookmarkLabels;
    try {
      String suffix = null;
      String prefix = "ext:bmk";
      RecordWriter writer = RecordWriter.create(page);
      writer.setSize(512, 2);
      writer.layoutFlow();
      boolean addToCatalog = false;
      // Action 4 sets the "w" marker and falls through to action 0, so both share the add-bookmark
      // form.
      switch (action) {
        case 4:
          // same form as adding a bookmark, with the extra "w" field
          addToCatalog = true;
          action = 0;
        case 0:
          writer.setPayload(Util.toBytes(labels[17]));
          writer.addText(labels[19]);
          suffix = "-add-bookmark";
          break;
        case 1:
          writer.setPayload(Util.toBytes(labels[6]));
          writer.addText(labels[6]);
          suffix = "-add-catalog";
          break;
        case 2:
          writer.setPayload(Util.toBytes(labels[22]));
          writer.addText(labels[19]);
          suffix = "-mod-bookmark";
          break;
        case 3:
          writer.setPayload(Util.toBytes(labels[23]));
          writer.addText(labels[6]);
          suffix = "-mod-catalog";
          break;
        default:
          break;
      }
      page.setAction(prefix + suffix);
      page.flags = 4;
      page.setMode(7);
      writer.closeBlock();
      byte[] fName = Util.toBytes(new String("n"));
      writer.addFormControl(fName, name, fName, 1,
          -1, 1024, 0, -1, -1, false, false, false);
      // Only bookmark forms (0, 2) get an address field; only the add form offers the parent
      // catalog list, and only modify forms carry the item id in field "i".
      if (action == 0 || action == 2) {
        writer.addText(labels[20]);
        writer.closeBlock();
        byte[] fAddr = Util.toBytes(new String("v"));
        writer.addFormControl(fAddr, url, fAddr, 1,
            -1, 1024, 0, -1, -1, false, false, false);
        if (action == 0) {
          writer.closeBlock();
          writer.addText(labels[18]);
          writer.closeBlock();
          writeCatalogFields(writer);
        }
      }
      if (action == 2 || action == 3) {
        byte[] fId = Util.toBytes("i");
        writer.addFormItem(fId, Util.toBytes(String.valueOf(itemId)), -1, fId);
      }
      if (addToCatalog) {
        byte[] fW = Util.toBytes("w");
        writer.addFormItem(fW, Util.toBytes("1"), -1, fW);
      }
      writer.clampScroll();
      writer.releaseBuffer();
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
   * Keeps focus on the current item only when reopening the same non-root catalog; any other
   * navigation drops the focus.
   */
  private void openCatalogId(short targetCatalog) {
    if (catalogId == targetCatalog && targetCatalog != -1) {
      ListItem item;
      if ((item = currentItem()) != null) {
        focusId = (short) item.catalogId;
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
    Bookmark entry;
    // Climbs parent links to the root, pushing names; a missing ancestor stops the walk, so the
    // path is then built only from the entries found.
    for (short id = catalogId; id != -1 && (entry = findBookmarkById(id)) != null; id = entry.parentId) {
      stack.push(entry.name);
    }
    // The stack reverses the climb so the path reads root first, e.g. catalogs A containing B give
    // "/A/B/".
    while (stack.size() != 0) {
      String name = (String) stack.pop();
      path = path + name + "/";
    }
    currentPath = path;
    ListModel page = newPage();
    openCatalog(page, currentPath, catalogId);
    applyPageState(page);
    if (isBookmarkMode()) {
      setCommands(openCommand, null);
    } else if (mode != 2) {
      setCommands(openCommand, backCommand);
    } else {
      setCommands(homeCommand, backCommand);
    }
    currentScreen().repaint();
  }

  private static void selectMatchingItem(ListModel page) {
    for (int j = 0; page != null && j < page.count; j++) {
      if (Util.matchesItem(page.itemTypes[j], page.itemKinds[j])) {
        page.selected = page.selectedIndex = (short) j;
        return;
      }
    }
  }

  public final void submitBookmark(int action, String text1, String text2) {
    byte[] bytes1 = null, bytes2 = null;
    if (text1 != null && text2 != null) {
      try {
        bytes1 = Util.toBytes(text1);
        bytes2 = Util.toBytes(text2);
      } catch (Exception ignored) {
      }
    }
    ListModel page = newPage();
    sendBookmarkEdit(page, action, bytes1, bytes2, -1);
    applyPageState(page);
    setCommands(submitCommand, cancelCommand);
    selectMatchingItem(page);
  }

  /**
   * True when currentId is a proper ancestor of targetId, used so a catalog cannot be moved
   * beneath itself.
   */
  private final boolean isDescendant(int currentId, int targetId) {
    boolean isDescendant = false;
    Bookmark entry;
    // Walks up from targetId through parent links until reaching a root entry; findBookmarkById
    // returning null for a broken link throws here. targetId itself is not compared, only its
    // ancestors.
    for (int id = targetId; (entry = findBookmarkById(id)).parentId != -1; id = entry.parentId) {
      if (entry.parentId == currentId) {
        isDescendant = true;
        break;
      }
    }
    return isDescendant;
  }

  private final ListItem currentItem() {
    ListModel page = currentPage();
    short index = page.selected;
    if (index < 0) {
      return null;
    }
    return (ListItem) page.items.elementAt(page.itemIndex[index]);
  }

  private final int currentIndex() {
    ListModel page = currentPage();
    return page.selected;
  }

  public static final void drawItem(Graphics2 g, ListModel page, int index,
      int highlightColor, AppContext appCtx) {
    ListItem item = (ListItem) page.items.elementAt(page.itemIndex[index]);
    boolean selected = index == page.selected;
    short left = page.itemX[index];
    int top = page.itemY[index];
    int height = page.itemHeight[index];
    int iconSize = 16;
    // Centers the 16-pixel icon vertically; for a 20-pixel row, iconTop = top + 2.
    int iconTop = top + (height - iconSize >> 1);
    if (selected) {
      g.save();
      g.setColor(highlightColor);
      // The highlight starts right of the 12-pixel icon column plus a 2-pixel gap, leaving the
      // icon unhighlighted.
      g.fillRect(left + 12 + 2, top, page.itemWidth[index] - 12 - 2, height);
      g.restore();
    }
    Image icon = null;
    if (item.type == 1) {
      if (Util.hasFlag(item.flags[0], 2)) {
        icon = appCtx.loadImage(23);
      } else if ((icon = appCtx.loadImage(22)) == null) {
      }
    } else if (item.type == 0) {
      icon = appCtx.loadImage(24);
    }
    if (icon != null) {
      g.drawImage(icon, left, iconTop, 20);
    }
    if (selected) {
      g.setColor(0xFFFFFF);
    } else {
      g.setColor(0x1C86EE);
    }
    String text;
    // Text that does not fit is cut and ".." appended.
    int maxChars = Util.fitLength(item.name, page.itemWidth[index] - 12 - 2, page.font);
    if (maxChars != item.name.length()) {
      text = Util.appendEllipsis(item.name.substring(0, maxChars), "..");
    } else {
      text = item.name;
    }
    g.setFont(Util.getFont(page.font));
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

  public final void handleCommand(Command2 command) {
    if (command == null) {
      return;
    }
    if (command == openCommand) {
      currentMenu().select(currentScreen());
      currentScreen().repaint();
      return;
    }
    if (command == backCommand) {
      if (currentMenu() != null && currentMenu().selected == 1) {
        currentMenu().close();
        currentScreen().repaint();
        return;
      }
      if (catalogId != -1) {
        openCatalogId(findBookmarkById(catalogId).parentId);
        return;
      }
      finishEditing();
      mainController.refreshScreen();
      return;
    }
    if (command == submitCommand) {
      ListModel page = currentPage();
      Hashtable params = Util.parseParams(page);
      Bookmark entry = new Bookmark();
      if (page.action.equals("ext:bmk-add-bookmark")) {
        String name = (String) params.get(new String("n"));
        String value = (String) params.get(new String("v"));
        Object input = params.get("w");
        int parentId = -1;
        try {
          // No catalog choice or a bad value leaves the entry at root (-1).
          parentId = Integer.parseInt((String) params.get("cl"));
        } catch (Exception ignored) {
        }
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        entry.name = Util.encodeText(name);
        entry.value = Util.encodeText(value);
        entry.flags = 4;
        // Presence of the "w" field sets flag 0x10; openSelected later passes it to openUrl as 1
        // instead of -1.
        if (input != null) {
          entry.flags |= 0x10;
        }
        // The id is taken before the duplicate check, so a replaced duplicate still consumes a
        // counter value. The counter is a short and wraps after 32767 additions.
        entry.id = ++nextId;
        entry.parentId = (short) parentId;
        // A same-name entry in the same catalog is replaced: key 33 removes the old entry and
        // appends the new one.
        Bookmark duplicate = findDuplicate(entry);
        if (duplicate != null) {
          Bookmark[] pair = new Bookmark[] { duplicate, entry };
          handleKeyAction((byte) 33, pair);
          mainController.refreshScreen();
          return;
        }
        addEntry(entry);
      } else if (page.action.equals("ext:bmk-add-catalog")) {
        String name = (String) params.get("n");
        if (name == null || name.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        entry.name = Util.encodeText(name);
        entry.value = "";
        entry.flags = 5;
        entry.id = ++nextId;
        entry.parentId = catalogId;
        addEntry(entry);
      } else if (page.action.equals("ext:bmk-mod-bookmark")) {
        String name = (String) params.get("n");
        String value = (String) params.get("v");
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        // Modify forms always carry "i", written by sendBookmarkEdit; a missing or malformed value
        // throws here.
        int itemId = Integer.parseInt((String) params.get("i"));
        entry = findBookmarkById(itemId);
        // Unlike the add paths, modified names and values are stored without encodeText.
        entry.name = name;
        entry.value = value;
        saveBookmarks();
      } else if (page.action.equals("ext:bmk-mod-catalog")) {
        String name = (String) params.get("n");
        if (name == null || name.length() == 0) {
          mainController.showError(WebClient.bookmarkLabels[29]);
          return;
        }
        int itemId = Integer.parseInt((String) params.get("i"));
        entry = findBookmarkById(itemId);
        entry.name = name;
        saveBookmarks();
      } else if (page.action.equals("ext:bmk-list-catalog")) {
        String idText = (String) params.get("id");
        Object list;
        if ((list = params.get("catalog")) != null) {
          String str = (String) list;
          int idValue = Util.parseId(idText);
          int parentValue = Util.parseId(str);
          entry = findBookmarkById(idValue);
          entry.parentId = (short) parentValue;
          saveBookmarks();
          openCatalogId((short) parentValue);
        } else {
          handleCommand(cancelCommand);
        }
      }
      // Mode 2 leaves the screen after any submit; other modes return to the current catalog,
      // after the move branch has already opened the target catalog.
      if (mode == 2) {
        finishEditing();
        mainController.refreshScreen();
        return;
      }
      reopenCatalog();
      return;
    }
    if (command == cancelCommand) {
      if (mode != 2) {
        reopenCatalog();
        return;
      }
      finishEditing();
      mainController.refreshScreen();
      return;
    }
    if (command == homeCommand) {
      openSelected(false);
      return;
    }
    if (command != null) {
      currentScreen().handleCommand(command);
    }
  }

  private final void finishEditing() {
    releaseView();
    if (dirty) {
      mainController.closeScreen();
    }
  }

  public final void handleKey(byte key) {
    handleKeyAction(key, null);
  }

  public final void handleKeyAction(byte key, Object payload) {
    switch (key) {
      case 1:
        handleKeyCode(8);
        return;
      // Unless the screen consumes the key, every non-hidden entry is deleted and the view returns
      // to root; hidden entries (flag 8) survive.
      case 4:
        if (!currentScreen().handleKeyFor((byte) -120, key, null)) {
          // remove every entry that is not hidden
          for (int i = bookmarks.size() - 1; i >= 0; i--) {
            Bookmark entry = (Bookmark) bookmarks.elementAt(i);
            if (!isHidden(entry)) {
              bookmarks.removeElementAt(i);
            }
          }
          saveBookmarks();
          openCatalogId((short) -1);
          return;
        }
        break;
      case 5:
        finishEditing();
        mainController.openAction("u:bsc");
        return;
      case 6:
        if (currentIndex() >= 0) {
          openSelected(true);
          return;
        }
        break;
      case 7:
        mainController.dispatchKey((byte) 12);
        return;
      case 11:
        if (currentIndex() >= 0) {
          try {
            ListItem selected;
            if ((selected = currentItem()) != null && !Util.hasFlag(selected.flags[0], 2)) {
              byte type = selected.type;
              // The edit action is item type + 2, giving 2 (modify bookmark) for type 0 and 3
              // (modify catalog) for type 1.
              int editAction = type + 2;
              byte[] name = Util.toBytes(selected.name);
              byte[] url = selected.value;
              ListModel page = newPage();
              Bookmark entry;
              if ((entry = findBookmarkById(selected.catalogId)) != null && !isHidden(entry)
                  && !Util.hasFlag(entry.flags, 2)) {
                sendBookmarkEdit(page, editAction, name, url, selected.catalogId);
                applyPageState(page);
                setCommands(submitCommand, cancelCommand);
                selectMatchingItem(page);
              }
            }
          } catch (Exception ignored) {
            return;
          }
        }
        break;
      case 12:
        if (currentIndex() >= 0 && !currentScreen().handleKeyFor((byte) -120, key, null)) {
          ListItem selected;
          if ((selected = currentItem()) != null && !Util.hasFlag(selected.flags[0], 2)) {
            removeBookmarkTree(selected.catalogId);
            saveBookmarks();
          }
          reopenCatalog();
          return;
        }
        break;
      case 13:
        if (currentIndex() >= 0) {
          Bookmark current;
          if ((current = findBookmarkById(currentItem().catalogId)) != null && !isHidden(current)) {
            int currentIdx = bookmarks.indexOf(current);
            // Moves the entry up by swapping with the nearest earlier non-hidden sibling in the
            // same catalog; other catalogs' entries between them are left in place.
            for (int j = currentIdx - 1; j >= 0; j--) {
              Bookmark found = (Bookmark) bookmarks.elementAt(j);
              if (found.parentId == current.parentId && found != current
                  && !isHidden(found)) {
                bookmarks.setElementAt(found, currentIdx);
                bookmarks.setElementAt(current, j);
                saveBookmarks();
                break;
              }
            }
          }
          reopenCatalog();
          return;
        }
        break;
      case 14:
        if (currentIndex() >= 0) {
          Bookmark current;
          if ((current = findBookmarkById(currentItem().catalogId)) != null && !isHidden(current)) {
            int currentIdx = bookmarks.indexOf(current);
            // Moving down swaps with the next sibling in the same catalog; unlike moving up, this
            // does not skip hidden siblings.
            for (int j = currentIdx + 1; j < bookmarks.size(); j++) {
              Bookmark found = (Bookmark) bookmarks.elementAt(j);
              if (found.parentId == current.parentId && found != current) {
                bookmarks.setElementAt(found, currentIdx);
                bookmarks.setElementAt(current, j);
                saveBookmarks();
                break;
              }
            }
          }
          reopenCatalog();
          return;
        }
        break;
      case 15:
        if (currentIndex() >= 0) {
          try {
            ListItem selected = currentItem();
            int id = selected.catalogId;
            Bookmark entry;
            if ((entry = findBookmarkById(selected.catalogId)) != null && !isHidden(entry)
                && !Util.hasFlag(entry.flags, 2)) {
              ListModel page = newPage();
              saveSelection();
              String[] labels = WebClient.bookmarkLabels;
              // form listing the catalogs the entry can be moved to
              try {
                String prefix = "ext:bmk";
                String suffix = "-list-catalog";
                RecordWriter writer = RecordWriter.create(page);
                writer.setSize(512, 6);
                writer.layoutFlow();
                writer.setPayload(Util.toBytes(labels[26]));
                page.setAction(prefix + suffix);
                page.flags = 4;
                page.firstVisible = 0;
                page.setMode(5);
                int total = bookmarks.size();
                byte[] fCatalog = Util.toBytes("catalog");
                // The root choice, value "-1", is added first and preselected.
                writer.addRadio(fCatalog, Util.toBytes("-1"), -1, true, 3, fCatalog, false, false);
                writer.addImage(Util.toBytes("ext:li:22"), 12, 16, false, -1, null);
                writer.addText(labels[27]);
                writer.closeBlock();
                Bookmark moved = findBookmarkById(id);
                for (int j = 0; j < total; j++) {
                  Bookmark target = (Bookmark) bookmarks.elementAt(j);
                  // a catalog cannot be moved into itself or one of its subcatalogs
                  if (target.id != id && (target.flags & 1) == 1
                      && ((moved.flags & 1) != 1 || !isDescendant(id, target.id))) {
                    writer.addRadio(fCatalog, Util.toBytes(String.valueOf(target.id)), -1, false, 3,
                        fCatalog, false, false);
                    writer.addImage(Util.toBytes("ext:li:22"), 12, 16, false, -1, null);
                    writer.addText(target.name, -1);
                    writer.closeBlock();
                  }
                }
                byte[] fId = Util.toBytes("id");
                writer.addFormItem(fId, Util.toBytes(String.valueOf(id)), -1, fId);
                writer.putImage("ext:li:22", mainController.loadImage(22));
                writer.clampScroll();
                writer.releaseBuffer();
              } catch (Exception ignored) {
              }
              applyPageState(page);
              setCommands(submitCommand, cancelCommand);
              selectMatchingItem(page);
            }
          } catch (Exception ignored) {
            return;
          }
        }
        break;
      case 21:
        submitBookmark(0, null, null);
        return;
      case 22:
        submitBookmark(1, null, null);
        return;
      case 31:
        mainController.dispatchKey((byte) 11);
        return;
      case 32:
        mainController.dispatchKey((byte) 12);
        return;
      case 33:
        if (!currentScreen().handleKeyFor((byte) -120, key, payload)) {
          Bookmark[] pair = (Bookmark[]) payload;
          Bookmark old = pair[0];
          Bookmark replacement = pair[1];
          bookmarks.removeElement(old);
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

  private void addEntry(Bookmark entry) {
    bookmarks.addElement(entry);
    saveBookmarks();
  }

  /**
   * Removes an entry and all entries beneath it, depth first; hidden or non-editable entries and
   * their subtrees are kept.
   */
  private final void removeBookmarkTree(int id) {
    Bookmark entry;
    if ((entry = findBookmarkById(id)) == null
        || isHidden(entry)
        || Util.hasFlag(entry.flags, 2)) {
      return;
    }
    Bookmark[] children;
    if ((children = bookmarksInCatalog(id)).length > 0) {
      for (int i = 0; i < children.length; i++) {
        removeBookmarkTree(children[i].id);
      }
    }
    bookmarks.removeElement(entry);
  }

  /**
   * Null counts as not hidden, so callers can pass a failed lookup directly.
   */
  private static final boolean isHidden(Bookmark entry) {
    if (entry == null) {
      return false;
    }
    return Util.hasFlag(entry.flags, 8);
  }

  public final void handleKeyCode(int keyCode) {
    Menu menu = currentMenu();
    if (menu != null && menu.selected == 1) {
      menu.handleKey(keyCode);
      return;
    }
    if (contextMenu != null && contextMenu.selected == 1) {
      contextMenu.handleKey(keyCode);
      return;
    }
    // Open menus receive keys in priority order: main menu, context menu, then the screen's own
    // menu.
    if (currentScreen().currentMenu != null && currentScreen().currentMenu.selected == 1) {
      currentScreen().currentMenu.handleKey(keyCode);
      return;
    }
    boolean unhandled = false;
    switch (keyCode) {
      // Delete key: in mode 4 deletes the selected entry; other modes report it handled without
      // acting.
      case -8: {
        boolean handled;
        if (!isBookmarkMode()) {
          handled = true;
        } else {
          ListModel page = currentPage();
          short selected = page.selected;
          if (selected < 0) {
            handled = false;
          } else if (page.itemTypes[selected] != -120) {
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
        handleCommand(currentScreen().rightCommand());
        break;
      case -6:
        handleCommand(currentScreen().leftCommand());
        break;
      case 8:
      case 53:
        unhandled = !openSelected(false);
        break;
      case 48:
        if (isBookmarkMode()) {
          Navigator screen = currentScreen();
          currentPage();
          screen.close();
        }
        break;
      case 49:
        startEdit();
        break;
      default:
        unhandled = true;
        break;
    }
    if (unhandled) {
      currentScreen().handleRawKey(keyCode);
    }
  }

  /**
   * Returns false unless a bookmark row (item type -120) is selected; catalogs open in place,
   * bookmarks open their address and leave the screen.
   */
  private boolean openSelected(boolean editOnly) {
    ListModel page = currentPage();
    short index = page.selected;
    if (index < 0) {
      return false;
    }
    if (page.itemTypes[index] != -120) {
      return false;
    }
    byte entryKind = page.itemKinds[index];
    ListItem item = (ListItem) page.items.elementAt(page.itemIndex[index]);
    if (entryKind == 1) {
      openCatalogId((short) item.catalogId);
    } else if (entryKind == 0) {
      short itemCatalogId = (short) item.catalogId;
      Bookmark entry = findBookmarkById(itemCatalogId);
      // Flag 16 comes from the "w" field on add.
      int flag = Util.hasFlag(entry.flags, 16) ? 1 : -1;
      if (mode == 4) {
        if (editOnly) {
          mainController.openUrl((byte) 0, entry.value, (byte) flag, (byte) 1);
        } else {
          mainController.openUrl(entry.value, null, (byte) flag);
        }
      } else if (entry.value != null && entry.value.length() > 0 && Storage.enabled) {
        mainController.openUrl(entry.value, null, 1);
      }
      releaseView();
      mainController.refreshScreen();
    }
    return true;
  }

  private void saveBookmarks() {
    dirty = true;
    saveToStore(bookmarks, nextId);
  }

  /**
   * One retry after setting a status; the result of the second write is not checked, so a second
   * failure is silent.
   */
  public static void saveToStore(Vector bookmarks, int counter) {
    if (!writeStore(bookmarks, counter)) {
      WebClient.mainController.setStatus(122880);
      writeStore(bookmarks, counter);
    }
  }

  /**
   * Serialized layout: int entry count, short next-id counter, then per entry short id, short
   * parentId, byte flags, UTF name, UTF value; loadFromStore reads the same fields in the same
   * order, so both must change together.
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
        Bookmark entry = (Bookmark) bookmarks.elementAt(i);
        out.writeShort(entry.id);
        out.writeShort(entry.parentId);
        out.writeByte(entry.flags);
        out.writeUTF(entry.name);
        out.writeUTF(entry.value);
      }
      byte[] data = bytes.toByteArray();
      Storage.save(data);
      saved = true;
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
    loadCounter();
  }

  private void loadCounter() {
    nextId = loadFromStore(bookmarks);
  }

  /**
   * Returns the stored next-id counter, or 0 when the store holds nothing; the list is cleared
   * only after the header reads, so a load with no data leaves the caller's vector as it was.
   */
  private static short loadFromStore(Vector bookmarks) {
    byte[] data;
    if ((data = Storage.load()) == null) {
      return 0;
    }
    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(bytes);
    short counter = 0;
    try {
      int total = in.readInt();
      counter = in.readShort();
      // Entries read before a failure stay in the vector; a truncated record yields a partial list
      // and still returns the counter.
      bookmarks.removeAllElements();
      for (int i = 0; i < total; i++) {
        Bookmark entry = new Bookmark();
        entry.id = in.readShort();
        entry.parentId = in.readShort();
        entry.flags = in.readByte();
        entry.name = in.readUTF();
        entry.value = in.readUTF();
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

  private void initMenus() {
    String[] labels = WebClient.bookmarkLabels;
    primaryMenu = new Menu(10, -120, mainController);
    primaryMenu.addItem(labels[8], (byte) 11, null);
    primaryMenu.addItem(labels[13], (byte) 12, null);
    primaryMenu.addItem(labels[9], (byte) 13, null);
    primaryMenu.addItem(labels[10], (byte) 14, null);
    // The item added with key 0 is the parent that the following four entries are nested under.
    Bookmark subMenu = primaryMenu.addItem(labels[7], (byte) 0, null);
    primaryMenu.addItem(labels[5], (byte) 21, subMenu);
    primaryMenu.addItem(labels[6], (byte) 22, subMenu);
    primaryMenu.addItem(labels[11], (byte) 15, subMenu);
    primaryMenu.addItem(labels[14], (byte) 4, subMenu);
    primaryMenu.addItem(labels[30], (byte) 5, null);
    primaryMenu.addItem(labels[2], (byte) 7, null);
  }

  public static void queueSeedEntry(String line) {
    if (pendingSeeds == null) {
      pendingSeeds = new Vector();
    }
    pendingSeeds.addElement(line);
  }

  private static short parseSeeds(String[] lines, Hashtable catalogIds, Vector bookmarks,
      short id, int pass) {
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // Pass 0 sees every line; pass 1 skips lines nulled by pass 0 because they were already
      // turned into catalogs.
      if (pass != 1 || line != null) {
        // line format: name | parent catalog | address
        int firstPipe = line.indexOf("|");
        String title = line.substring(0, firstPipe).trim();
        String rest = line.substring(firstPipe + 1, line.length());
        int secondPipe;
        // With only one "|" there is no parent, and secondPipe -1 makes the address the whole
        // remainder after the first pipe.
        String parentName = (secondPipe = rest.indexOf("|")) == -1 ? null : rest.substring(0, secondPipe).trim();
        String address = rest.substring(secondPipe + 1);
        // the first pass only takes catalogs, the second one the rest
        if (pass != 0 || address == null || address.length() <= 0) {
          Bookmark bookmark = new Bookmark();
          bookmark.id = ++id;
          bookmark.name = Util.encodeText(title);
          if (address != null && address.length() > 0) {
            bookmark.value = Util.encodeText(address);
            bookmark.flags = 4;
          } else {
            bookmark.value = "";
            bookmark.flags = 5;
            // Catalogs are keyed by encoded name; a repeated catalog name overwrites the earlier
            // id, so children attach to the last one defined.
            catalogIds.put(bookmark.name, new Integer(bookmark.id));
          }
          Object parentId;
          // The parent is looked up by the raw trimmed name while catalogs are keyed by the
          // encoded name, so the two only match when encoding leaves the text unchanged.
          if (parentName != null && parentName.length() != 0
              && (parentId = catalogIds.get(parentName)) != null) {
            // An unknown or empty parent name leaves parentId at the Bookmark default.
            bookmark.parentId = ((Integer) parentId).shortValue();
          }
          bookmarks.addElement(bookmark);
          lines[i] = null;
        }
      }
    }
    return id;
  }

  /**
   * Writes two fixed entries with ids 0 and 1 and returns 2 as the next counter; the counter
   * argument is not used.
   */
  public static final short addDefaults(Vector entries, short counter) {
    Bookmark defaultA = new Bookmark();
    String titleA = "GOOGLE.RU";
    String urlA = "http://www.google.ru/webhp?hl=ru";
    defaultA.name = Util.encodeText(titleA);
    defaultA.value = Util.encodeText(urlA);
    defaultA.flags = 0;
    defaultA.id = 0;
    entries.addElement(defaultA);
    Bookmark defaultB = new Bookmark();
    String titleB = "Portal.example";
    String urlB = "http://portal.example/smart";
    defaultB.name = Util.encodeText(titleB);
    defaultB.value = Util.encodeText(urlB);
    defaultB.flags = 0;
    defaultB.id = 1;
    entries.addElement(defaultB);
    return 2;
  }

  public static boolean loadSeeds() {
    boolean loaded = false;
    try {
      if (pendingSeeds != null) {
        loaded = true;
        Vector bookmarks = new Vector();
        Hashtable catalogIds = new Hashtable();
        String[] lines = new String[pendingSeeds.size()];
        pendingSeeds.copyInto(lines);
        // The queue is cleared before parsing, so a failed parse does not replay the same lines on
        // the next call.
        pendingSeeds.removeAllElements();
        pendingSeeds = null;
        // The inner call runs pass 0 and creates catalogs first, so a later bookmark line can name
        // any catalog as its parent regardless of line order; its returned id seeds pass 1 so ids
        // keep increasing across both passes.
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

  public static final String exportBookmarks() {
    Vector list = new Vector();
    loadFromStore(list);
    // Output has a header record, then one record per visible entry as name|parent name|address,
    // each ending with a backquote.
    StringBuffer buffer = new StringBuffer("Site Name | higher level directory | URL `");
    for (int i = 0; i < list.size(); i++) {
      Bookmark entry;
      if (isHidden(entry = (Bookmark) list.elementAt(i))) continue;
      // A "|" inside the name becomes "/" and one inside the address becomes "%7C", so each record
      // keeps exactly two separators; parent names and backquotes are written as they are.
      buffer.append(entry.name.replace('|', '/'));
      buffer.append("|");
      Bookmark parent;
      if ((parent = findById(list, entry.parentId)) != null) {
        buffer.append(parent.name);
      }
      buffer.append("|");
      int separatorIndex;
      if (Util.hasText(entry.value) && (separatorIndex = entry.value.indexOf('|')) != -1) {
        StringBuffer escaped = new StringBuffer();
        String value = entry.value;
        while (separatorIndex != -1) {
          escaped.append(value.substring(0, separatorIndex)).append("%7C");
          separatorIndex = (value = value.substring(separatorIndex + 1)).indexOf('|');
        }
        escaped.append(value);
        buffer.append(escaped.toString());
      } else {
        buffer.append(entry.value);
      }
      buffer.append("`");
    }
    return buffer.toString();
  }

  /**
   * Returns null when the store is empty; hidden entries are included, unlike exportBookmarks.
   */
  public static Vector exportUrls() {
    Vector list = new Vector();
    loadFromStore(list);
    if (list.size() < 1) {
      return null;
    }
    Vector urls = new Vector();
    for (int i = 0; i < list.size(); i++) {
      Bookmark entry = (Bookmark) list.elementAt(i);
      urls.addElement(entry.value);
    }
    return urls;
  }

  public final void startEdit() {
    if (!isBookmarkMode()) {
      return;
    }
    ListModel page = currentPage();
    short index = page.selected;
    if (index >= 0 && page.itemTypes[index] == -120) {
      currentScreen().showMenu(page, contextMenu);
      currentScreen().repaint();
    }
  }

  /**
   * Only names within the same catalog count as duplicates.
   */
  private Bookmark findDuplicate(Bookmark entry) {
    if (entry.name == null) {
      return null;
    }
    Bookmark[] existing = bookmarksInCatalog(entry.parentId);
    if (entry.name == null || existing == null || existing.length < 1) {
      return null;
    }
    for (int i = 0; i < existing.length; i++) {
      if (entry.name.equals(existing[i].name)) {
        return existing[i];
      }
    }
    return null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("u");
    pendingSeeds = null;
  }

  public static void staticSuperCleaningRoutine() {
    pendingSeeds = null;
  }
}
