package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page view: paints the page (Message) that the typesetter wrote, scrolls it and moves the
 * focus over its links and controls. A content screen (BaseView) may take over its keys.
 */
public class Display {
    /** Page colours: text, links, focus, control frames and fills. */
    static final int TEXT = 0x000000, BACKGROUND = 0xFFFFFF, LINK = 0x1C4FC0, FOCUS = 0x1C86EE,
            FRAME = 0x7A8AA0, FIELD = 0xFFFFFF, BUTTON = 0xDDE6F2;
    /** Typesetter colour marks: no colour set, link colour. */
    static final int NO_MARK = 0xA1FFFFFF, LINK_MARK = 0xA2FFFFFF;

    public final AppContext controller;
    public Message message;
    public BaseView content;
    public PopupMenu popupMenu;
    public int pendingCount;
    public byte loadState;
    private SoftKey first, second;
    /** The view's box on the screen. */
    public int top, height;

    public Display(AppContext controller) {
        this.controller = controller;
    }

    public void show(Message page) {
        message = page;
        page.findElements();
        scrollBy(page, 0);
        repaint();
    }

    public Message getMessage() {
        return message;
    }

    public void repaint() {
        controller.requestRepaint();
    }

    public void setCommands(SoftKey left, SoftKey right) {
        first = left;
        second = right;
        repaint();
    }

    public SoftKey getFirstCommand() {
        return first;
    }

    public SoftKey getSecondCommand() {
        return second;
    }

    public boolean isBusy() {
        return loadState == 1;
    }

    public boolean canCancel() {
        return loadState == 1;
    }

    public boolean isLocked() {
        return false;
    }

    /** The window's history position dir steps away (-1 back, 1 forward), or -1 when none. */
    public int historyStep(int dir) {
        int at = controller.historyIndex + dir;
        return at >= 0 && at < AppContext.pageHistory.size() ? at : -1;
    }

    public void onShortcut(int id) {
        if (content != null) content.onShortcut(id);
    }

    public void onCommand(int id) {
        if (content != null) content.onCommand(id);
    }

    /** The focused link of the page: {address, text}, or null. */
    public static Object[] linkInfo(Message page) {
        if (page == null || page.selectedIndex < 0) return null;
        int item = page.elementItems[page.selectedIndex];
        if (page.itemTypes[item] != 4) return null;
        page.flush();
        int at = NetUtil.readInt(page.layoutBytes, page.itemOffsets[item]);
        byte[] record = page.extraData.bytes();
        // The link record: byte 4, int width, two booleans, byte direction, then the address.
        int p = at + 1 + 4 + 1 + 1 + 1;
        byte[] address = NetUtil.readBytes(record, p);
        byte[] text = NetUtil.readBytes(record, p + 4 + (address == null ? 0 : address.length));
        return new Object[] {NetUtil.decode(address), NetUtil.decode(text)};
    }

    // Painting.

    public void paint(Painter p) {
        Graphics g = p.graphics;
        Message m = message;
        g.setColor(BACKGROUND);
        g.fillRect(0, top, AppContext.screenWidth, height);
        if (m == null) return;
        m.flush();
        int head = head(m);
        if (head > 0) {
            // A screen's page (bookmarks, files) has its title or path on a line over it.
            g.setColor(TEXT);
            g.setFont(NetUtil.getFont(m.baseFont));
            p.drawString(m.title, 2, top, AppContext.screenWidth - 4, head, 1, 2, false);
        }
        p.saveClip();
        g.clipRect(0, top + head, AppContext.screenWidth, height - head);
        int dy = top + head - m.scrollY;
        for (int l = 0; l < m.lineCount; l++) {
            int colour = m.lineColor[l];
            if ((colour & 0xFF000000) != 0) continue;
            int y0 = m.lineY[l];
            int y1 = l + 1 < m.lineCount ? m.lineY[l + 1] : m.contentHeight;
            g.setColor(colour);
            g.fillRect(0, y0 + dy, AppContext.screenWidth, y1 - y0);
        }
        for (int i = 0; i < m.itemCount; i++) {
            int y = Math.abs(m.itemY[i]);
            int bottom = m.itemX[i] < 0 ? -m.itemHeight[i] + NetUtil.fontHeight(m.baseFont) * 2 : y + m.itemHeight[i];
            if (bottom + dy < top || y + dy > top + height) continue;
            try {
                paintItem(p, m, i, dy);
            } catch (RuntimeException e) {
                // A damaged record spoils only its own item.
            }
        }
        if (m.selectedIndex >= 0) paintFocus(p, m, dy);
        p.restoreClip();
        paintScrollBar(g, m);
    }

    /** The height of the title line over a screen's page, 0 for a page of the browser. */
    private int head(Message m) {
        return content != null && m.title != null ? NetUtil.fontHeight(m.baseFont) : 0;
    }

    private void paintItem(Painter p, Message m, int i, int dy) {
        Graphics g = p.graphics;
        byte op = m.itemTypes[i];
        int off = m.itemOffsets[i];
        boolean linked = op == 4;
        if (linked) off += 4;
        byte kind = linked ? m.itemSubtypes[i] : op;
        int x = m.itemX[i];
        int y = m.itemY[i] + dy;
        if (kind == 0 && (op == 0 || linked)) {
            paintText(p, m, i, off, linked, dy);
        } else if (kind == 6) {
            Image image = image(m, NetUtil.readInt(m.layoutBytes, off));
            if (image == null) controller.decodeLater(m, i);
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(FRAME);
                g.drawRect(x, y, m.itemWidth[i] - 1, m.itemHeight[i] - 1);
            }
        } else if (op == 27) {
            g.setColor(NetUtil.readInt(m.layoutBytes, off + 8));
            g.fillRect(x, y, m.itemWidth[i], NetUtil.readInt(m.layoutBytes, off));
        } else if (op == 12) {
            paintControl(p, m, (Control) m.controls.elementAt(m.itemLinks[i]), x, y, m.itemWidth[i], m.itemHeight[i]);
        } else if (op == 44) {
            CacheNode tag = (CacheNode) m.tags.elementAt(m.itemLinks[i]);
            g.setColor(LINK);
            g.setFont(NetUtil.getFont(m.baseFont));
            g.drawString((tag.state == 0 ? "+ " : "- ") + (tag.title == null ? "" : tag.title), x, y, Graphics.TOP | Graphics.LEFT);
        } else if (op == -121) {
            g.translate(0, dy);
            FileManager.paintItem(p, m, i, FOCUS);
            g.translate(0, -dy);
        } else if (op == -120) {
            g.translate(0, dy);
            BookmarkScreen.drawItem(p, m, i, FOCUS, controller);
            g.translate(0, -dy);
        }
    }

    private static int textColour(int colour, boolean linked) {
        if (colour == NO_MARK) return linked ? LINK : TEXT;
        if (colour == LINK_MARK) return LINK;
        return colour & 0xFFFFFF;
    }

    /** A text run: one box, or rows from its wrap table (the first row where the run began). */
    private void paintText(Painter p, Message m, int i, int off, boolean linked, int dy) {
        Graphics g = p.graphics;
        int colour = textColour(NetUtil.readInt(m.layoutBytes, off), linked);
        int font = NetUtil.readInt(m.layoutBytes, off + 8);
        char[] chars = (char[]) m.texts.elementAt(NetUtil.readInt(m.layoutBytes, off + 12));
        int slot = NetUtil.readIndex(m.layoutBytes, off + 16);
        Font f = NetUtil.getFont(font);
        g.setFont(f);
        g.setColor(colour);
        int[] breaks = slot >= 0 && m.textBreaks != null ? m.textBreaks[slot] : null;
        if (breaks == null || breaks.length < 3) {
            drawRun(g, chars, 0, chars.length, m.itemX[i], m.itemY[i] + dy, linked);
            return;
        }
        int rows = breaks[0] - 1;
        int step = f.getHeight() + m.lineGap;
        int lastY = -m.itemHeight[i];
        int start = 0;
        for (int r = 0; r < rows; r++) {
            int end = breaks[r + 1];
            int x = r == 0 ? -m.itemX[i] : m.margin;
            int y = r == 0 ? -m.itemY[i] : lastY - (rows - 1 - r) * step;
            drawRun(g, chars, start, end - start, x, y + dy, linked);
            start = end;
        }
    }

    private static void drawRun(Graphics g, char[] chars, int start, int length, int x, int y, boolean underline) {
        if (length <= 0) return;
        g.drawChars(chars, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        if (underline) {
            Font f = g.getFont();
            int base = y + f.getBaselinePosition() + 1;
            g.drawLine(x, base, x + f.charsWidth(chars, start, length) - 1, base);
        }
    }

    private Image image(Message m, int index) {
        int slot = m.imageSlots[index];
        if (slot < 0 || slot >= m.images.size()) return null;
        Image image = (Image) m.images.elementAt(slot);
        if (image != null) return image;
        String key = NetUtil.joinPath("img:", m.imageSources.elementAt(index) + "");
        return AppContext.getCachedImage(key);
    }

    /** Form controls: check boxes, fields (with their button for the URL and search boxes), buttons. */
    private void paintControl(Painter p, Message m, Control c, int x, int y, int w, int h) {
        Graphics g = p.graphics;
        g.setFont(NetUtil.getFont(m.baseFont));
        if (w == 18 && h == 18) {
            // A radio button is round, a check box square.
            int arc = c.sub == NodeCodec.RADIO ? 14 : 0;
            g.setColor(FIELD);
            g.fillRoundRect(x + 2, y + 2, 14, 14, arc, arc);
            g.setColor(FRAME);
            g.drawRoundRect(x + 2, y + 2, 13, 13, arc, arc);
            if (c.checked) {
                g.setColor(TEXT);
                g.fillRoundRect(x + 5, y + 5, 8, 8, arc, arc);
            }
            return;
        }
        String value = c.password && c.text != null ? stars(c.text.length()) : c.text;
        if (c.label != null) {
            g.setColor(BUTTON);
            g.fillRoundRect(x, y, w - 1, h - 1, 6, 6);
            g.setColor(FRAME);
            p.drawBox(x, y, w, h, 6, false);
            g.setColor(TEXT);
            p.drawString(c.label, x, y, w, h, 2, 2, false);
            return;
        }
        int field = w;
        if (c.sub == -120 && c.params != null) {
            String button = NetUtil.decode(c.params);
            int bw = Math.min(w / 2, g.getFont().stringWidth(button) + 12);
            field = w - bw - 2;
            g.setColor(BUTTON);
            g.fillRoundRect(x + field + 2, y + 2, bw - 1, h - 5, 6, 6);
            g.setColor(FRAME);
            g.drawRoundRect(x + field + 2, y + 2, bw - 1, h - 5, 6, 6);
            g.setColor(TEXT);
            p.drawString(button, x + field + 2, y + 2, bw, h - 4, 2, 2, false);
        }
        g.setColor(FIELD);
        g.fillRect(x, y + 2, field, h - 4);
        g.setColor(FRAME);
        g.drawRect(x, y + 2, field - 1, h - 5);
        g.setColor(TEXT);
        if (c.sub == NodeCodec.TEXT_AREA && value != null) {
            // A text area shows its lines from the top, as many as it has room for.
            int line = g.getFont().getHeight();
            for (int start = 0, end, top = y + 3; start <= value.length() && top + line <= y + h - 2; start = end + 1, top += line) {
                end = value.indexOf('\n', start);
                if (end < 0) end = value.length();
                p.drawString(value.substring(start, end), x + 3, top, field - 6, line, 1, 1, false);
            }
        } else {
            p.drawString(value, x + 3, y + 2, field - 6, h - 4, 1, 2, false);
        }
        if (c.options != null && c.options.size() > 0) {
            g.setColor(FRAME);
            g.fillTriangle(x + field - 12, y + h / 2 - 2, x + field - 4, y + h / 2 - 2, x + field - 8, y + h / 2 + 2);
        }
    }

    private static String stars(int n) {
        StringBuffer sb = new StringBuffer(n);
        while (n-- > 0) sb.append('*');
        return sb.toString();
    }

    /** A frame around every box of the focused element. */
    private void paintFocus(Painter p, Message m, int dy) {
        Graphics g = p.graphics;
        g.setColor(FOCUS);
        int[] box = new int[4];
        for (int i = m.elementItems[m.selectedIndex]; i < m.itemCount && inElement(m, i); i++) {
            itemBox(m, i, box);
            g.drawRect(box[0] - 1, box[1] + dy - 1, box[2] + 1, box[3] + 1);
        }
    }

    /** Whether item i belongs to the focused element (the element's item and the link's next parts). */
    private static boolean inElement(Message m, int i) {
        int first = m.elementItems[m.selectedIndex];
        if (i == first) return true;
        if (m.itemTypes[first] != 4 || m.itemTypes[i] != 4) return false;
        return NetUtil.readInt(m.layoutBytes, m.itemOffsets[i]) == NetUtil.readInt(m.layoutBytes, m.itemOffsets[first]);
    }

    /** The page box of item i: x, y, width, height; a wrapped run spans its rows. */
    static void itemBox(Message m, int i, int[] box) {
        if (m.itemX[i] >= 0) {
            box[0] = m.itemX[i];
            box[1] = m.itemY[i];
            box[2] = m.itemWidth[i];
            box[3] = m.itemHeight[i];
            return;
        }
        int rowHeight = NetUtil.fontHeight(m.baseFont);
        box[0] = m.margin;
        box[1] = -m.itemY[i];
        box[2] = m.pageWidth - 2 * m.margin;
        box[3] = -m.itemHeight[i] - box[1] + rowHeight;
    }

    private void paintScrollBar(Graphics g, Message m) {
        if (m.contentHeight <= height) return;
        int barTop = top + m.scrollY * height / m.contentHeight;
        int barHeight = Math.max(8, height * height / m.contentHeight);
        g.setColor(FRAME);
        g.fillRect(AppContext.screenWidth - 3, barTop, 3, barHeight);
    }

    // Keys and the pointer.

    /** Up and down move the focus to the next element in view, or scroll by a third of the view. */
    public void dispatchKey(int keyCode) {
        Message m = message;
        if (m == null) return;
        // A content screen passes fire on as 8, the game action's number.
        int action = keyCode == 8 ? Canvas.FIRE : gameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            moveFocus(m, action == Canvas.DOWN ? 1 : -1);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            scrollBy(m, action == Canvas.RIGHT ? height : -height);
        } else if (action == Canvas.FIRE) {
            controller.activate(m);
        }
        repaint();
    }

    private int gameAction(int keyCode) {
        try {
            return controller.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private void moveFocus(Message m, int dir) {
        int height = this.height - head(m);
        int step = Math.max(1, height / 3);
        int[] box = new int[4];
        int next = m.selectedIndex + dir;
        if (m.selectedIndex < 0 && dir < 0) next = m.elementCount - 1;
        if (next >= 0 && next < m.elementCount) {
            itemBox(m, m.elementItems[next], box);
            int viewTop = m.scrollY - (dir < 0 ? step : 0);
            int viewBottom = m.scrollY + height + (dir > 0 ? step : 0);
            if (box[1] + box[3] > viewTop && box[1] < viewBottom) {
                m.selectedIndex = (short) next;
                if (box[1] < m.scrollY) scrollBy(m, box[1] - m.scrollY);
                else if (box[1] + box[3] > m.scrollY + height) scrollBy(m, Math.min(box[1], box[1] + box[3] - height) - m.scrollY);
                return;
            }
        }
        scrollBy(m, dir * step);
        // The focus leaves an element scrolled out of view.
        if (m.selectedIndex >= 0) {
            itemBox(m, m.elementItems[m.selectedIndex], box);
            if (box[1] + box[3] <= m.scrollY || box[1] >= m.scrollY + height) m.selectedIndex = -1;
        }
    }

    void scrollBy(Message m, int dy) {
        int max = Math.max(0, m.contentHeight - height + head(m));
        m.scrollY = Math.max(0, Math.min(max, m.scrollY + dy));
    }

    /** A tap focuses the element under it; a second tap on it activates it. */
    public void pointerPressed(int x, int y) {
        Message m = message;
        if (m == null) return;
        int py = y - top - head(m) + m.scrollY;
        int[] box = new int[4];
        for (int e = 0; e < m.elementCount; e++) {
            itemBox(m, m.elementItems[e], box);
            if (NetUtil.contains(x, py, box[0], box[1], box[2], box[3])) {
                if (m.selectedIndex == e) controller.activate(m);
                else m.selectedIndex = (short) e;
                repaint();
                return;
            }
        }
    }

    // --- confirm dialog and picks ---

    /** The open question before an action, and what a file pick answers (folder or file chosen). */
    public ConfirmDialog dialog;
    public FileRequest fileRequest;
    /** The page and soft keys under a screen (files) that covers the view, back on dismiss(). */
    private Message covered;
    private SoftKey coveredFirst, coveredSecond;

    /**
     * Asks before the action on the focused entry: true while the question is open; false once
     * it was confirmed, when the screen goes ahead.
     */
    public boolean tryAction(byte owner, byte action, Object arg) {
        if (dialog != null && dialog.confirmed) {
            dialog = null;
            return false;
        }
        Message m = message;
        String text = "";
        if (m.selectedIndex >= 0 && m.elementTypes[m.selectedIndex] != 4) {
            text = ((Control) m.controls.elementAt(m.itemLinks[m.elementItems[m.selectedIndex]])).text;
        }
        dialog = new ConfirmDialog(this, action, text);
        repaint();
        return true;
    }

    /** Keeps the page and its soft keys before a screen covers the view. */
    void cover() {
        if (content != null) return;
        covered = message;
        coveredFirst = first;
        coveredSecond = second;
    }

    /** From a screen's inner page (a form) back to the screen's own page. */
    public void back(byte step) {
        if (content != null) content.refresh(null);
    }

    /** The covering screen leaves: its menu and question close and the page comes back. */
    public void dismiss() {
        if (dialog != null && dialog.state == 1) dialog.close();
        dialog = null;
        if (popupMenu != null && popupMenu.showState == 1) popupMenu.close();
        if (content == null) return;
        content = null;
        popupMenu = null;
        if (covered != null) show(covered);
        setCommands(coveredFirst, coveredSecond);
        covered = null;
    }
}
