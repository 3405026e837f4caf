/*
 * Shows a scrollable list of browser actions, each with a default key code and an assigned key
 * code, and lets the user rebind them by swapping. All bindings sit in the static menuItems array,
 * which initItems builds and CacheUtil.saveSettings persists, so every instance and the static
 * lookups share one table. findCode maps a pressed key to an action's default code, getLabel maps
 * an assigned code to its name, and charsForCode maps an action number to its key text.
 * __keyPressed handles input: '#' arms a two-key code, arrows move or page, and other keys swap
 * bindings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Объект HotkeyMenu реализует меню настройки горячих клавиш.
 */
public final class HotkeyMenu extends Canvas 
  implements CommandListener, PublicKeys {
  private FakeDisplay display;
  private AppContext parent;
  private int selected = 0, scrollY = 0, style = 0, rowHeight = 0;
  /**
   * Set after '#' is pressed, with hashTime holding when, so that the next key is read as a
   * '#'-prefixed code.
   */
  private boolean hashPending = false;
  private long hashTime;
  /**
   * Each element is Object[] { name, short[] { default code, assigned code } }. A key K alone is
   * coded K, '#' then K is coded -K-1000, and -1111 means no key.
   */
  public static Object[] menuItems;
  private boolean dragged = false;
  private int pressY = 0, width, height;

  static {
    MultiME.classLoaded("g");
    WebClient.STRINGS[12].charAt(0);
    menuItems = null;
    // Each row pairs a default code from menuItems with an action number, and charsForCode
    // searches it by the number.
    keyCodes = new short[][] {
      { Canvas.KEY_NUM0, 1 },
      { -1001, 2 },
      { -1003, 4 },
      { -1006, 5 },
      { Canvas.KEY_STAR, 14 },
      { Canvas.KEY_NUM9, 11 },
      { Canvas.KEY_NUM7, 12 },
      { -1005, 13 },
      { -1004, 22 },
      { -1007, 24 },
      { -1009, 30 },
      { -1015, 33 },
      { -1008, 44 },
      { -1017, 45 },
      { -1013, -100 },
      { Canvas.KEY_NUM1, 102 },
      { Canvas.KEY_NUM3, 21 },
    };
  }

  public HotkeyMenu(FakeDisplay display, AppContext parent) {
    this.display = display;
    this.parent = parent;
    // The list is built and saved once per class load; later instances show it with any edits
    // kept.
    if (menuItems == null) {
      initItems();
      CacheUtil.saveSettings();
    }
    style = this.parent.style;
    rowHeight = NetUtil.fontHeight(style) + 1;
    setFullScreenMode(false);
    width = getWidth();
    height = getHeight();
    addCommand(new Command(WebClient.DIALOG_BUTTONS[2], Command.OK, 1));
    addCommand(new Command(WebClient.KEYBOARD_MESSAGES[0], Command.HELP, 1));
    addCommand(new Command(WebClient.DIALOG_BUTTONS[7], Command.CANCEL, 2));
    setCommandListener(this);    
  }

  /**
   * Rebuilds the whole table with default bindings and discards any edits, so callers save or
   * refresh afterwards.
   */
  public static void initItems() {

    // Название, { клавиша по умолчанию, назначенная клавиша }
    Vector v = new Vector();
    
    v.addElement(new Object[] { "Домашняя", new short[] { Canvas.KEY_NUM0, Canvas.KEY_NUM0 } });
    v.addElement(new Object[] { "Вспл.меню", new short[] { Canvas.KEY_NUM1, Canvas.KEY_NUM1 } });
    v.addElement(new Object[] { "Вверх", new short[] { Canvas.KEY_NUM2, Canvas.KEY_NUM2 } });
    v.addElement(new Object[] { "След.окно", new short[] { Canvas.KEY_NUM3, Canvas.KEY_NUM3 } });
    v.addElement(new Object[] { "Быстро вверх", new short[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4 } });
    v.addElement(new Object[] { "ОК/ открыть", new short[] { Canvas.KEY_NUM5, Canvas.KEY_NUM5 } });
    v.addElement(new Object[] { "Быстро вниз", new short[] { Canvas.KEY_NUM6, Canvas.KEY_NUM6 } });
    v.addElement(new Object[] { "Назад", new short[] { Canvas.KEY_NUM7, Canvas.KEY_NUM7 } });
    v.addElement(new Object[] { "Вниз", new short[] { Canvas.KEY_NUM8, Canvas.KEY_NUM8 } });
    v.addElement(new Object[] { "Вперед", new short[] { Canvas.KEY_NUM9, Canvas.KEY_NUM9 } });
    v.addElement(new Object[] { "Обновить", new short[] { Canvas.KEY_STAR, Canvas.KEY_STAR } });

    // From here the codes are '#'-style: defaults count down from -1001, and an assigned code such
    // as -1048 is shown by toChars as '#' and (char) 48, which is '0'.
    v.addElement(new Object[] { "Адрес url", new short[] { -1001, -1048 } });
    v.addElement(new Object[] { "Откр. в фоне", new short[] { -1002, -1049 } });
    v.addElement(new Object[] { "Закладки", new short[] { -1003, -1050 } });
    v.addElement(new Object[] { "Предыд.окно", new short[] { -1004, -1051 } });
    v.addElement(new Object[] { "Доб. закл", new short[] { -1005, -1052 } });
    v.addElement(new Object[] { "Поиск", new short[] { -1006, -1053 } });
    v.addElement(new Object[] { "Закрыть окно", new short[] { -1007, -1054 } });
    v.addElement(new Object[] { "Файлмен", new short[] { -1008, -1055 } });
    v.addElement(new Object[] { "Копировать", new short[] { -1009, -1056 } });    
    
    v.addElement(new Object[] { "В нач./конец", new short[] { -1010, -1057 } });
    v.addElement(new Object[] { "Картинки +/-", new short[] { -1011, -1042 } });
    v.addElement(new Object[] { "Во весь экра", new short[] { -1012, -1035 } });

    // These actions start at -1111, so they are unbound and paint as "Пусто" until a swap gives
    // them a key.
    v.addElement(new Object[] { "Настройки", new short[] { -1013, -1111 } });
    v.addElement(new Object[] { "Меню", new short[] { -1014, -1111 } });
    v.addElement(new Object[] { "Инфо стр", new short[] { -1015, -1111 } });
    v.addElement(new Object[] { "Очистка", new short[] { -1016, -1111 } });
    v.addElement(new Object[] { "Загрузки", new short[] { -1017, -1111 } });
    v.addElement(new Object[] { "Смена тем", new short[] { -1018, -1111 } });
    // The rotation item is added only where rotation is supported, so the positions of later items
    // and the list length vary by device.
    if (AppContext.supportsRotation()) {
      v.addElement(new Object[] { "Поворот экра", new short[] { -1019, -1111 } });
    }
    v.addElement(new Object[] { "Сохр.изобр", new short[] { -1020, -1111 } });
    v.addElement(new Object[] { "Откр. Линк", new short[] { -1021, -1111 } });
    
    menuItems = new Object[v.size()];
    v.copyInto(menuItems);
    v.removeAllElements();
  }
  
  /**
   * Does nothing when there are no items; otherwise it saves settings and has the main controller
   * rebuild its menu from the new bindings.
   */
  private static void refreshItems() {
    if (menuItems == null || menuItems.length <= 0) return;
    CacheUtil.saveSettings();
    WebClient.mainController.refreshMenu();
  }
  
  public static void reload() {
    initItems();
    refreshItems();
  }

  /** Возвращает код для горячей клавиши, назначенной на позицию. */
  private static short getCode(int position) {
    // A missing list and an out-of-range position both give -1111, the same value as an unbound
    // row.
    if (menuItems == null || menuItems.length <= 0) return -1111;
    if (position < 0 || position > menuItems.length - 1) return -1111;
    return ((short[]) ((Object[]) menuItems[position])[1])[1];
  }

  private static void setCode(short code, int position) {
    if (menuItems == null || menuItems.length <= 0) return;
    if (position < 0 || position > menuItems.length - 1) return;    
    ((short[]) ((Object[]) menuItems[position])[1])[1] = code;
  }
  
  /**
   * For example, 53 gives {'5'}; -1053 gives -(-1053+1000) = 53, so {'#','5'}; and -1111 gives
   * null.
   */
  private static char[] toChars(short code) {
    if (code == -1111) return null;
    if (code > 0) return new char[] { (char) code };
    else return new char[] { '#', (char) (-(code + 1000)) };
  }
  
  /**
   * Returns the name of the first row whose assigned code equals code, or null when no row matches
   * or there are no items.
   */
  public static String getLabel(short code) {
    if (menuItems == null || menuItems.length <= 0) return null;
    int i = 0;
    boolean found = false;
    for (i = 0; i < menuItems.length; i++) {
      if (code == ((short[]) ((Object[]) menuItems[i])[1])[1]) {
        found = true;
        break;
      }
    }
    if (found) return (String) ((Object[]) menuItems[i])[0];
    else return null;  
  }
  
  /**
   * The key becomes an assigned code, prefixed as -key-1000 when '#' came first, so key 53 gives
   * -1053. The matching row's default code is returned, so callers see the action by its stock
   * code whatever key is bound. -9999 means no row matched.
   */
  public static short findCode(int key, boolean prefix) {
    short code = (short) (key);
    if (prefix) code = (short) (-key - 1000);
    boolean found = false;
    int i = 0;
    while (menuItems != null && i < menuItems.length) {
      if (getCode(i) == code) { found = true; break; }
      i++;
    }
    if (found) return getBaseCode(i);
    else return -9999;
  }

  private static short getBaseCode(int position) {
    if (menuItems == null || menuItems.length <= 0) return -9999;
    if (position < 0 || position > menuItems.length - 1) return -9999;    
    return ((short[]) ((Object[]) menuItems[position])[1])[0];
  }  
  
  /**
   * Works in two lookups. The action number gives a default code through keyCodes, and the row
   * with that default gives its assigned code as key text. For example, action 14 gives KEY_STAR,
   * which leads to the "Обновить" row and, unedited, {'*'}. The result is null if the number, the
   * row or the binding is missing.
   */
  public static char[] charsForCode(short code) {
    boolean found = false;
    int i = 0;
    short baseCode = 0;
    for (i = 0; i < keyCodes.length; i++) {
      if (code == keyCodes[i][1]) { 
        found = true;
        baseCode = keyCodes[i][0];
        break;
      }
    }
    if (!found) return null;
    found = false;
    i = 0;
    // menuItems must already be built before this call.
    while (i < menuItems.length) {
      if (getBaseCode(i) == baseCode) { found = true; break; }
      i++;
    }
    char[] chars = null;
    if (found) {
      chars = toChars(getCode(i));
      if (chars != null) return chars;
    }
    return null;
  }
  
  // Клавиша по умолчанию и номер действия
  private static short[][] keyCodes;
  
  protected final void paint(final Graphics g) {
    if (menuItems == null) return;

    g.setColor(0x00EEF4F8);
    g.fillRect(0, 0, width, height);

    for (int i = 0; i < menuItems.length; i++) {

      int y = i * rowHeight;
      // Rows that start below the visible area are skipped; rows above it are drawn at negative y
      // and clipped.
      if (y - 1 >= scrollY + getHeight()) continue;
      
      int x = 0;
      y -= scrollY;

      int w = width, h = rowHeight + 1;

      if (i == selected) {
        g.setColor(0x002F63D8);
        g.fillRect(0, y - 1, w, h + 1);
      }

      char[] code = toChars(((short[]) ((Object[]) menuItems[i])[1])[1]);
      String name = (String) ((Object[]) menuItems[i])[0];

      final int PADDING_X = 2, PADDING_Y = 1;
      x += PADDING_X;
      y += PADDING_Y;

      // draw key label
      final int total = NetUtil.stringWidth(style, "Главн");
      // total, the width of a fixed sample word in the current font, sets the key column width, so
      // every label starts at the same x.
      final int length = (code == null ? 1 : code.length), padding = 1;
      
      for (int k = 0; k < length; k++) {
        
        g.setColor(0x002A303F);
        int keyWidth = total;
        // A one-character key uses the full width less 3 px; a '#' pair splits it, so a total of
        // 40 gives (40-2)/2-1 = 18 px per cap.
        if (length < 2) keyWidth -= (padding * 3);
        else keyWidth = ((total - padding * 2) / 2) - (padding);
        // Two overlapping rectangles, one narrower and one shorter, give each key cap clipped
        // corners.
        g.fillRect(x, y + padding, keyWidth, h - 1 - (padding * 4));
        g.fillRect(x + padding, y, keyWidth - (padding * 2),
                h - (padding * 3));
        g.setColor(0x00FFFFFF);
        g.setFont(NetUtil.getFont(style));
        if (code == null) g.drawString("Пусто", x + (keyWidth / 2), y, Graphics.TOP | Graphics.HCENTER);
        else g.drawString(new String(code, k, 1), x + (keyWidth / 2), y,
                Graphics.TOP | Graphics.HCENTER);
        x += keyWidth + padding;
      }

      // draw item label
      x = total + PADDING_X + 3;
      
      if (i == selected) g.setColor(0x00FFFFFF);
      else g.setColor(0x002A303F);
      
      g.drawString(" " + name, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void commandAction(final Command c, final Displayable d) {
    // When MultiME.previewCommandAction returns true, the command is consumed here.
    if (MultiME.previewCommandAction(this, c, d)) return;
    
    // OK stores the bindings and returns with a note, HELP resets to defaults and stores them, and
    // CANCEL stores the current edits and returns.
    if (c.getCommandType() == Command.OK) {
      refreshItems();
      parent.navigate(WebClient.KEYBOARD_MESSAGES[3], parent);
    } else if (c.getCommandType() == Command.HELP) {
      initItems();
      refreshItems();
      repaint();
    } else if (c.getCommandType() == Command.CANCEL) {
      CacheUtil.saveSettings();
      display.setCurrent(parent);
    }
  }

  public void keyPressed(int keyCode) {
    MultiME.globalKeyPressed(this, keyCode);
  }

  /**
   * Keeps the selected row on screen: a row above the view becomes the top row, and a row past the
   * bottom also jumps to the top. For example, with pitch 15, height 100, scrollY 0 and selected
   * 7, 105+15 > 100, so scrollY becomes 105.
   */
  private void clampScroll() {
    if (selected * rowHeight < scrollY) scrollY = selected * rowHeight;
    if ((selected * rowHeight) + rowHeight > getHeight() + scrollY) scrollY = selected * rowHeight;
  }

  protected final void pointerPressed(int x, int y) {
    pressY = y;
  }

  protected final void pointerDragged(int x, int y) {
    dragged = true;
  }

  protected final void pointerReleased(int x, int y) {
    // A drag longer than 15 px pages forward when moving down and back when moving up. Anything
    // else is a tap that selects the row under the pointer, counting the rows scrolled above.
    if (dragged && Math.abs(y - pressY) > 15) scrollPage(y - pressY > 1 ? 1 : -1);
    else {
      selected = (y / rowHeight) + (scrollY / rowHeight);
      if (selected > menuItems.length - 1) return;
      if (selected < 0) selected = menuItems.length - 1;
      clampScroll();
      repaint();
    }
    dragged = false;
  }

  private void moveSelection(int direction) {
    if (direction == -1) {
      selected--;
      if (selected < 0) selected = menuItems.length - 1;
    } else if (direction == 1) {
      selected++;
      if (selected > menuItems.length - 1) selected = 0;
    }
  }

  /**
   * page is the first visible row index, and the selection jumps by a screenful of rows. For
   * example, with scrollY 30, pitch 15, height 100 and 31 items, page is 2 and perPage 6. Forward
   * gives 8; back gives -4, which becomes 465/100*100/15 = 26. Going past the last item wraps to
   * 0.
   */
  private void scrollPage(int direction) {
    if (direction != -1 && direction != 1) return;
    int page = (scrollY / rowHeight), perPage = (getHeight() / rowHeight);
    selected = (direction == -1 ? (page - perPage) : (page + perPage));
    if (selected < 0) selected = (menuItems.length * rowHeight) / getHeight() * getHeight() / rowHeight;
    else if (selected > menuItems.length - 1) selected = 0;
    clampScroll();
    repaint();
  }

  /**
   * Repeats the static initializer, rebuilding keyCodes and clearing menuItems, so the statics can
   * be restored after staticSuperCleaningRoutine.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("g");
    WebClient.STRINGS[12].charAt(0);
    menuItems = null;
    keyCodes = new short[][] {
      { Canvas.KEY_NUM0, 1 },
      { -1001, 2 },
      { -1003, 4 },
      { -1006, 5 },
      { Canvas.KEY_STAR, 14 },
      { Canvas.KEY_NUM9, 11 },
      { Canvas.KEY_NUM7, 12 },
      { -1005, 13 },
      { -1004, 22 },
      { -1007, 24 },
      { -1009, 30 },
      { -1015, 33 },
      { -1008, 44 },
      { -1017, 45 },
      { -1013, -100 },
      { Canvas.KEY_NUM1, 102 },
      { Canvas.KEY_NUM3, 21 },
    };
  }

  public void __keyPressed(int keyCode) {
    
    boolean waitingForNumber = hashPending;
    long time = System.currentTimeMillis() - hashTime;
    // A '#' pressed more than 50 seconds ago is forgotten, so this key is read plainly.
    if (time > 50000) { // Getting old...
      waitingForNumber = false;
      hashPending = false;
    }

    // A '#' arms the prefix only when none is armed; a second '#' falls through and is handled as
    // an ordinary key.
    if (!hashPending && keyCode == Canvas.KEY_POUND) {
      hashPending = true;
      hashTime = System.currentTimeMillis();
      return;
    } else 
      hashPending = false;

    // Positive codes are compared directly with the game-action constants; negative device codes
    // go through getGameAction, so arrow keys move or page.
    int action = (keyCode > 0 ? keyCode : getGameAction(keyCode));
    if (action == Canvas.DOWN) moveSelection(1);
    else if (action == Canvas.UP) moveSelection(-1);
    else if (action == Canvas.LEFT) scrollPage(-1);
    else if (action == Canvas.RIGHT) scrollPage(1);
    else if (keyCode > 0) {

      // Any other positive key, or -key-1000 after '#', is looked up among the assigned codes and
      // swapped with the selected row. With "Вверх" selected, pressing '5' gives it 53 and gives
      // "ОК/ открыть" 50. A key bound to no row changes nothing, so bindings can only be
      // exchanged. Edits stay unsaved until a command stores them.
      int code = keyCode;
      if (waitingForNumber) code = -keyCode - 1000;

      boolean found = false;
      int i = 0;
      while (i < menuItems.length) {
        if (getCode(i) == code) { found = true; break; }
        i++;
      }

      if (!found) { clampScroll(); repaint(); return; }
      int from = i, to = selected;

      // Меняем местами клавиши найденного и выбранного пунктов
      if (from != to) {
        if ((from < 0 || from > menuItems.length - 1) 
                || (to < 0 || to > menuItems.length - 1)) {
          clampScroll();
          repaint();
          return;
        }        
        
        if (from != to) {
          
          int oldCode = getCode(from);
          int newCode = getCode(to);
          
          setCode((short) newCode, from);
          setCode((short) oldCode, to);
        }
      }
    }

    clampScroll();
    repaint();
  }

  public void keyRepeated(int keyCode) {
    MultiME.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int keyCode) {
  }

  public void keyReleased(int keyCode) {
    MultiME.globalKeyReleased(this, keyCode);
  }

  public void __keyReleased(int keyCode) {
  }

  /**
   * Drops both static tables. A new instance rebuilds menuItems, but keyCodes comes back only
   * through staticClinitSuperClone.
   */
  public static void staticSuperCleaningRoutine() {
    menuItems = null;
    HotkeyMenu.keyCodes = null;
  }
}
