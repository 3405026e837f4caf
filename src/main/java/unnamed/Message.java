package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A page: what the typesetter (LayoutEngine) writes and the page view (Display) paints. Items are boxes
 * with an opcode, a sub-type and a record in layoutData; lines hold their top and background
 * colour; the element table lists the items the focus can stop on.
 */
public final class Message {
    /** The default background: the theme's page colour. */
    public static final int DEFAULT_BACKGROUND = 0xBBFFFFFF;

    public String url;
    public String pageId;
    public String title;
    public byte pageType;
    public int flags;
    public int options;
    public int state;
    public int statusCode;
    public byte loadState;
    public byte sourceType;
    public Object data;
    public int encoding;
    public byte renderMode;
    /** The view object shown in this page's place (a bookmarks, files or settings content). */
    public Object view;
    public Object handler;
    /** What the page was loaded from (its request); refresh needs it. */
    public Object request;

    // Placement on the screen and scrolling.
    public int left, top, width, height;
    public int headerHeight;
    public int pageWidth = AppContext.screenWidth;
    public int viewHeight = AppContext.viewHeight;
    public short viewMargin;
    public int scrollX, scrollY;
    public int contentHeight;
    public int dirtyFlags;

    // Typesetter state.
    public byte margin, lineGap;
    public int defaultColor = DEFAULT_BACKGROUND;
    public int baseFont = NetUtil.defaultFont();
    public int sourceLength;
    public short itemIndex = -1, itemCount;
    public short lineIndex, lineCount = 1;
    public short relayoutStart = -1, relayoutBreak = -1, firstTable = -1;
    public byte[] itemTypes, itemSubtypes;
    public int[] itemOffsets, itemY, itemHeight, naturalHeight;
    public short[] itemX, itemWidth, itemFlags, itemLines, itemLinks, naturalWidth;
    public int[] lineY, lineColor;
    public short[] lineItem;
    public int[][] textBreaks;
    private int breakCount;
    public Vector texts, controls, tags = new Vector(), colorMarks = new Vector();
    public Hashtable anchors = new Hashtable();
    public Hashtable resources = new Hashtable();
    public DataBuffer layoutData = new DataBuffer(256), extraData = new DataBuffer(256);
    public byte[] layoutBytes;
    public Vector images, imageData, imageSources;
    public short imageCount, imageLimit;
    public short[] imageItems, imageSlots;
    public Image favicon;

    // The focus: the elements in page order and the one selected (-1 none).
    public short selectedIndex = -1;
    public int elementCount;
    public byte[] elementTypes, elementKinds;
    public short[] elementItems, elementStamps;

    public Message() {
        reset(true);
    }

    /** Empties the page for a new layout; with all, also its address and identity. */
    public void reset(boolean all) {
        if (all) {
            url = null;
            pageId = null;
            title = null;
            flags = 0;
        }
        itemIndex = -1;
        itemCount = 0;
        lineIndex = 0;
        lineCount = 1;
        relayoutStart = relayoutBreak = firstTable = -1;
        breakCount = 0;
        contentHeight = scrollY = 0;
        selectedIndex = -1;
        elementCount = 0;
        texts = null;
        controls = new Vector();
        tags.removeAllElements();
        colorMarks.removeAllElements();
        anchors.clear();
        layoutData.reset();
        extraData.reset();
        layoutBytes = null;
        images = new Vector();
        imageData = new Vector();
        imageSources = new Vector();
        imageCount = imageLimit = 0;
        imageItems = resizeShorts(null, 1, -1);
        imageSlots = resizeShorts(null, 1, -1);
        growItems(64);
        growLines(32);
        lineY[0] = 0;
        lineItem[0] = 0;
        lineColor[0] = defaultColor;
    }

    public static short[] resizeShorts(short[] old, int length, int fill) {
        short[] a = new short[length];
        int kept = 0;
        if (old != null) {
            kept = Math.min(old.length, length);
            System.arraycopy(old, 0, a, 0, kept);
        }
        for (int i = kept; i < length; i++) a[i] = (short) fill;
        return a;
    }

    private static int[] resizeInts(int[] old, int length) {
        int[] a = new int[length];
        if (old != null) System.arraycopy(old, 0, a, 0, Math.min(old.length, length));
        return a;
    }

    private static byte[] resizeBytes(byte[] old, int length, int fill) {
        byte[] a = new byte[length];
        int kept = 0;
        if (old != null) {
            kept = Math.min(old.length, length);
            System.arraycopy(old, 0, a, 0, kept);
        }
        for (int i = kept; i < length; i++) a[i] = (byte) fill;
        return a;
    }

    /**
     * Makes room for size items. New sub-types start at -1 so plain text (op 0) is told from a
     * link over text (op 4, sub-type 0); unknown natural sizes are -1.
     */
    public void growItems(int size) {
        if (itemTypes != null && size <= itemTypes.length) return;
        itemTypes = resizeBytes(itemTypes, size, 0);
        itemSubtypes = resizeBytes(itemSubtypes, size, -1);
        itemOffsets = resizeInts(itemOffsets, size);
        itemX = resizeShorts(itemX, size, 0);
        itemY = resizeInts(itemY, size);
        itemWidth = resizeShorts(itemWidth, size, 0);
        itemHeight = resizeInts(itemHeight, size);
        itemFlags = resizeShorts(itemFlags, size, 0);
        itemLines = resizeShorts(itemLines, size, 0);
        itemLinks = resizeShorts(itemLinks, size, -1);
        naturalWidth = resizeShorts(naturalWidth, size, -1);
        int old = naturalHeight == null ? 0 : naturalHeight.length;
        naturalHeight = resizeInts(naturalHeight, size);
        for (int i = old; i < size; i++) naturalHeight[i] = -1;
    }

    public void growLines(int size) {
        if (lineY != null && size <= lineY.length) return;
        lineY = resizeInts(lineY, size);
        lineColor = resizeInts(lineColor, size);
        lineItem = resizeShorts(lineItem, size, 0);
    }

    /** Keeps a text item's wrap table and returns its slot. */
    public int addBreaks(int item, int[] breaks) {
        if (textBreaks == null) textBreaks = new int[64][];
        if (breakCount == textBreaks.length) {
            int[][] a = new int[breakCount * 2][];
            System.arraycopy(textBreaks, 0, a, 0, breakCount);
            textBreaks = a;
        }
        textBreaks[breakCount] = breaks;
        return breakCount++;
    }

    /** The image about to be added to imageSources belongs to item. */
    public void registerImage(int item) {
        int index = imageSources.size();
        if (index + 1 >= imageItems.length) {
            imageItems = resizeShorts(imageItems, index * 2 + 2, -1);
            imageSlots = resizeShorts(imageSlots, index * 2 + 2, -1);
        }
        imageItems[index] = (short) item;
        imageLimit++;
    }

    /** Makes what was written to layoutData readable in layoutBytes. */
    public void flush() {
        layoutBytes = layoutData.bytes();
    }

    /** The colours pushed before item, in push order. */
    public void collectColors(Vector out, int item) {
        for (int i = 0; i < colorMarks.size(); i++) {
            int[] mark = (int[]) colorMarks.elementAt(i);
            if (mark[0] == item) out.addElement(new Integer(mark[1]));
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Content placed absolutely makes the page at least w wide (when not -1) and h high. */
    public void setExtent(int w, int h) {
        if (w > pageWidth) pageWidth = w;
        if (h > contentHeight) contentHeight = h;
    }

    /** A view object shown in the page (the favourites list of the start page). */
    public void setPanel(Object panel) {
        view = panel;
    }

    /** The object that fills this page when it is shown (a side bar tab's handler). */
    public void setHandler(Object handler) {
        this.handler = handler;
    }

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setSize(int pageWidth, int viewHeight) {
        this.pageWidth = pageWidth;
        this.viewHeight = viewHeight;
    }

    /** Marks the page for a full repaint. */
    public void refresh() {
        dirtyFlags |= 30;
    }

    /** Whether a form field of the page was changed by the user. */
    public boolean isEdited() {
        if (controls == null) return false;
        for (int i = 0; i < controls.size(); i++) {
            if (((Control) controls.elementAt(i)).isEdited()) return true;
        }
        return false;
    }

    public boolean isZoomed() {
        return false;
    }

    public int zoomX, zoomY;

    public int zoomWidth(int w) {
        return w;
    }

    public int zoomHeight(int h) {
        return h;
    }

    /** Decodes the picture of the image item; row is unused (one picture per item). */
    public Object decodeImage(int row, int item) {
        int index = NetUtil.readInt(layoutBytes, itemOffsets[item] + (itemTypes[item] == 4 ? 4 : 0));
        int slot = imageSlots[index];
        if (slot < 0 || slot >= imageData.size()) return null;
        byte[] bytes = (byte[]) imageData.elementAt(slot);
        return bytes == null ? images.elementAt(slot) : Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Rebuilds the element table: links (op 4, one per link record), visible controls and list
     * rows (ops 12, -120, -121). elementItems holds each element's item.
     */
    public void findElements() {
        elementCount = 0;
        elementTypes = new byte[itemCount];
        elementKinds = new byte[itemCount];
        elementItems = new short[itemCount];
        elementStamps = new short[itemCount];
        flush();
        int lastLink = -1;
        for (int i = 0; i < itemCount; i++) {
            byte op = itemTypes[i];
            boolean focusable = false;
            if (op == 4) {
                int link = NetUtil.readInt(layoutBytes, itemOffsets[i]);
                focusable = link != lastLink;
                lastLink = link;
            } else {
                lastLink = -1;
                focusable = (op == 12 || op == -120 || op == -121) && itemWidth[i] > 0 && itemHeight[i] > 0;
            }
            if (!focusable) continue;
            elementTypes[elementCount] = op;
            elementKinds[elementCount] = itemSubtypes[i];
            elementItems[elementCount] = (short) i;
            elementCount++;
        }
        if (selectedIndex >= elementCount) selectedIndex = -1;
    }

    // --- files ---

    /** The page's mode: 5 a list, 7 a form (FileManager's and BookmarkScreen's inner pages). */
    public byte action;

    public void setAction(int mode) {
        action = (byte) mode;
    }
}
