/*
 * Shows the entries of an EntryStore as one text line each, through a small index-keyed cache.
 * Selecting an entry opens a TextEditor view with a details menu, whose actions step through
 * entries. A rebuilt options menu leads to find, manage, open, statistics and close. All menus
 * report to onCommand, which dispatches on numeric action ids. The lazily built search Form
 * reports to commandAction, which runs findInStore.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/** View of entries */
final class EntryBrowser extends ListScreen implements ListListener, Listener, CommandListener {
  /** Actual source store. */
  private EntryStore store;
  /** Find form. */
  private Form searchForm;
  /** Cache for recently used entries. */
  private Hashtable entryCache = new Hashtable();
  /** Options menu. */
  private Menu optionsMenu = new Menu();
  /** Detail menu. */
  private Menu detailsMenu = new Menu();
  /** Box displaying the selected entry. */
  private TextEditor entryEditor = new TextEditor(null);

  static {
    MultiME.classLoaded("di");
  }
  
  /** Creates new entry browser for a store.
   * @param store
   */
  public EntryBrowser(EntryStore store) {
    super(Text.get("04"));
    setListener(this);
    // Turns the store's auto-sort off before its count is read; with an empty store the current
    // index stays at the ListScreen default.
    this.store = store;
    this.store.setAutoSort(false);
    int count = this.store.getCount();
    if (count != 0) {
      // point to the last entry
      setCurrentIndex(count - 1);
    }
  }

  protected final void initialize() {
    Hints.set("g1", "i2", "q");
  }
  
  /** Returns a cached data entry.
   * @param index of entry
   * @return entry
   */
  private Note getCachedEntry(int index) {
    // Entries are keyed by their Integer index, so the cache must be cleared whenever the store's
    // contents or filter change.
    Integer intIndex = new Integer(index);
    Note entry = (Note)entryCache.get(intIndex);
    if (null != entry) {
      return entry;
    }
    // keep the cache small by dropping it once it holds more than 50 entries
    if (entryCache.size() > 50) {
      entryCache.clear();
    }
    entry = store.getItem(index);
    if (null != entry) {
      entryCache.put(intIndex, entry);
    }
    return entry;
  }

  /** Clears cache and triggers GC. */
  private void clearCache() {
    entryCache.clear();
    System.gc();
  }

  /*########### Listener ##################################################*/
  
  /** {@inheritDoc} */
  public final void updateTitle(ListScreen source) {
    if (source == this) {
      Note entry = getCachedEntry(getCurrentIndex());
      if (null == entry) {
        return;
      }
      // For example, title "News" and label "3" give the title "News 3". Events from the editor
      // view are ignored here.
      setTitle(new StringBuffer().append(entry.subject).append(" ").append(entry.sender).toString());
    }
  }
  
  /** {@inheritDoc} */
  public final boolean onKeyCommand(ListScreen source, int keyCode, int gameCode, int type) {
    // Only events of type 1 are handled; anything else returns false and stays with the caller.
    if (type != PRESSED) {
      return false;
    }
    if (source == entryEditor) {
      // In the editor view the game code steps to the next or previous entry or opens the options
      // menu; on the list the raw key code is used instead.
      switch (gameCode) {
        case NEXT:
                moveSelection(+1);
                return true;
        case PREVIOUS:
                moveSelection(-1);
                return true;
        case MENU:
                buildOptionsMenu().showAt(this, 0);
                return true;
      }
    } else {
      switch (keyCode) {
        case KEY_MENU:
                buildOptionsMenu().show(this);
                return true;
        case KEY_BACK:
        case KEY_CLEAR:
                // Passes 8, the same number the "q" item is added with below.
                buildOptionsMenu().showAt(this, 8);
                return true;
      }
    }
    return false;
  }

  /** @return per-item sub-menu */
  private Menu buildOptionsMenu() {
    // Rebuilt on every call, so the entry-specific items appear only while the store holds
    // entries; "q" with action 8 is always present. The numbers are the ids handled in
    // onCommand.
    optionsMenu.clear();
    if (store.getCount() > 0) {
      optionsMenu.add("i2", 0);
      optionsMenu.add("r0", 1);
      optionsMenu.add("A", 2);
      optionsMenu.add("L", 3);
      optionsMenu.add("14", 4);
    }
    optionsMenu.add("q", 8);
    optionsMenu.listener = this;
    return optionsMenu;
  }

  /** @param direction by how many entries to move */
  private void moveSelection(int direction) {
    // The editor is refilled after the move, so it shows the newly selected entry.
    moveBy(direction);
    showEntryEditor();
  }
  
  /** {@inheritDoc} */
  public final void onEntryChanged(ListScreen source) {
    if (source == this) {
      showEntryEditor();
    }
  }

  /** {@inheritDoc} */
  public final void commandAction(Command command, Displayable source) {
    // MultiME gets the command first; a true result means it was consumed here.
    if (MultiME.previewCommandAction(this, command, source)) {
      return;
    }

    // Commands only come from the search form built in menu action 1. Option 0 of choice 1001 is
    // the first added option and option 1 the second.
    if (searchForm.okCommand == command) {
      String pattern = searchForm.getValue(1000);
      int startIndex = getCurrentIndex();
      boolean matchCase = searchForm.getOption(1001, 1);
      boolean searchUp = searchForm.getOption(1001, 0);

      int foundIndex = findInStore(store, startIndex, matchCase, searchUp, pattern);
      // On no match the form stays open and a message box names the pattern; on a match the
      // selection moves there and the form closes.
      if (foundIndex < 0) {
        new MessageBox("r0", new StringBuffer().append(pattern).append("\n").append(Text.get("34")).toString()).show();
        return;
      }
      setCurrentIndex(foundIndex);
      close();
    } else if (searchForm.cancelCommand == command) {
      close();
    }
  }

  /** Searches the store for an entry containing the pattern.
   * @return index of the matching entry, or -1 if none
   */
  private static int findInStore(EntryStore store, int startIndex, boolean matchCase, boolean searchUp, String pattern) {
    // The walk starts at startIndex itself and runs toward the list end given by searchUp.
    // Example: count 5, start 2, upward checks 2, 1, 0. An out-of-range start returns -1 at once,
    // and an empty pattern matches the first entry checked.
    int count = store.getCount();
    if (startIndex < 0 || startIndex >= count) {
      return -1;
    }
    if (!matchCase) {
      // For a case-blind search, both the pattern and each entry's text are lowered with the same
      // StringUtil call.
      pattern = StringUtil.toLowerCase(pattern);
    }
    int step = searchUp ? -1 : 1;
    for (int i = startIndex; i >= 0 && i < count; i += step) {
      Note entry = store.getItem(i);
      String text = matchCase ? entry.body : StringUtil.toLowerCase(entry.body);
      if (text.indexOf(pattern) != -1) {
        return i;
      }
    }
    return -1;
  }
  
  /** Prepares data box for display. */
  private void showEntryEditor() {
    int itemCount = store.getCount();
    int index = getCurrentIndex();
    // An index at or past the end shows nothing.
    if (index >= itemCount) {
      return;
    }
    Note entry = store.getItem(index);
    // prepare sub-menu
    boolean hasUrl = (null != EntryUtils.findUrl(entry.body));
    detailsMenu.clear();
    detailsMenu.add("w1", 30);
    detailsMenu.add("X1", 31);
    detailsMenu.add("L", 3);
    if (hasUrl) {
      detailsMenu.add("B0", 7);
    }
    detailsMenu.add("q", 33);
    detailsMenu.listener = this;
    // prepare editor
    entryEditor.attachMenu(detailsMenu, 33, -1);
    entryEditor.setListener(this);
    entryEditor.clear();
    entryEditor.reset();
    // The editor is emptied and reset each time, then filled with the label plus ":" and the entry
    // text before it is committed and shown.
    entryEditor.addText(new StringBuffer().append(entry.sender).append(":").toString(), ScreenBase.MESSAGE, 1, -1);
    entryEditor.moveCaret(-1);
    entryEditor.addText(entry.body, ScreenBase.MESSAGE, -1);
    entryEditor.moveCaret(-1);
    entryEditor.setTitle(entry.subject);
    entryEditor.commit();
    entryEditor.show();
  }
  
  /*########### List ######################################################*/
  
  /** {@inheritDoc} */
  protected final int getItemCount() {
    return store.getCount();
  }
  
  /** {@inheritDoc} */
  protected final void drawItem(Graphics graphics, int index, int x, int y, int width, int bottom) {
    Font font;
    Note entry = getCachedEntry(index);
    // Rows whose entry or text is missing are left blank; type 0 entries use style 5, all others
    // style 6.
    if ((entry == null) || (null == entry.getPreview())) {
      return;
    }
    font = getFont(Font.STYLE_PLAIN);
    graphics.setFont(font);
    ScreenBase.applyStyle(graphics, entry.kind == EntryStore.RECEIVED ? ScreenBase.RECEIVED : ScreenBase.OTHER);
    // Example: y 20, bottom 30 and font height 10 give a text top of (20 + 30 - 10) / 2 = 20.
    graphics.drawString(entry.getPreview(), 2, (y + bottom - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /** {@inheritDoc} */
  protected final int getItemHeight(int index) {
    // Every row has the plain font height whatever the index.
    return getFont(Font.STYLE_PLAIN).getHeight();
  }
  
  /** {@inheritDoc} */
  public final void onCommand(Event source, Menu menu, int menuAction) {
    // Ids 0 to 8 come from the options menu, 30 to 33 from the details menu and 40 to 42 from the
    // manage menu.
    switch (menuAction) {
      // options menu
      case 0:
              showEntryEditor();
              break;
      case 1:
              // Built once and reused, so later searches reopen the same form. Field 1000 holds
              // the pattern and choice 1001 holds the two options read in commandAction.
              if (null == searchForm) {
                searchForm = new Form("r0", "r0", "q", this);
                searchForm.addTextField(1000, "54", "", 64, 0);
                searchForm.addChoice(1001, "H1", 2);
                searchForm.addOption(1001, "W3", true);
                searchForm.addOption(1001, "X3", false);
              }
              searchForm.show();
              break;
      case 2:
              // The manage menu is created afresh each time it is opened.
              Menu manageMenu = new Menu();
              manageMenu.add("S", 40);
              manageMenu.add("f", 41);
              manageMenu.add("g", 42);
              manageMenu.listener = this;
              manageMenu.show(this);
              break;
      case 3:
              Note entry;
              int index = getCurrentIndex();
              // check indexes before use
              if (index == -1) { return; }
              if (null == (entry = getCachedEntry(index))) { return; }
              // Back to the list first: the entry opened then shows over it.
              close();
              EntryActions.openEntry(entry.kind == EntryStore.RECEIVED, entry.sender, entry.subject, entry.body);
              break;
      case 4:
              RecordStore recordStore = store.recordStore;
              try {
                // Sizes are divided by 1024 in integer arithmetic, so 5000 bytes shows as 4. Any
                // exception from the record store leaves out the message box.
                new MessageBox("14", new StringBuffer().append(Text.get("Y3")).append(": ").append(store.getCount()).append("\n")
                    .append(Text.get("_4")).append(": ").append(recordStore.getSize() / 1024).append("\n")
                    .append(Text.get("Z3")).append(": ").append(recordStore.getSizeAvailable() / 1024).append("\n")
                    .toString()).show();
              } catch (Exception e) {
                // statistics not available
              }
              break;
      case 7:
              new TextEditor(Text.get("B0")).editText(getCachedEntry(getCurrentIndex()).body);
              break;
      case 8:
              // The cache is cleared before the store reloads, so no stale indexed entry survives.
              detach();
              clearCache();
              store.reload();
              break;
      // detail menu
      case 30:
      case 31:
              // 30 steps forward and 31 steps back.
              moveSelection(menuAction == 30 ? +1 : -1);
              break;
      case 33:
              close();
              break;
      // manage menu
      case 40:
              // Removing all entries invalidates every cached index, so the cache is cleared too.
              store.removeAll();
              clearCache();
              close();
              break;
      case 41:
              store.setFilter(store.defaultFilter);
              clearCache();
              close();
              break;
      case 42:
              store.setFilter(null);
              clearCache();
              close();
              break;
    }
  }

  public static void staticClinitSuperClone() {
    // Repeats the call made by the static initializer.
    MultiME.classLoaded("di");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
