/*
 * Builds the layout of one Message page as a stream of items that later drawing code reads back.
 * Callers append text runs, images, links, form controls, dividers, tags, tables and blocks
 * through the public add methods. Each appends an opcode with appendOp, writes its payload to
 * layoutData through layoutOut (link records and form text go to extraData through extraOut), and
 * places a box with appendBox, which moves cursorX and baseY and records lines through breakLine.
 * Font and background colors live on stacks that callers push and pop around content, and
 * setCursor must run first to size the document and open both streams. When an item's size is not
 * yet known, setLayoutStart marks where relayout begins, and relayout replays the stored items
 * from there through layoutFrom and layoutRange, re-wrapping text, replaying recorded color
 * changes and expanding tables with layoutTable.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LayoutEngine {
    /**
     * The document every add method writes into: its item arrays (types, offsets, positions,
     * sizes, flags, links), line arrays, controls, images and the two data buffers.
     */
    private Message doc = null;
    /**
     * Font ids as Integer entries. The constructor pushes a base entry, and popFont never removes
     * the last one, so the base font always remains.
     */
    private Stack fontStack = null;
    /**
     * Top entry of fontStack, written as the font field of every text payload. font holds the same
     * value as an int and is set directly during relayout to each run's stored font.
     */
    private Integer fontEntry = null;
    private int font = 0;
    private int baseFont = 0;
    /**
     * Background colors in push order. An entry of 0 means inherit the enclosing color;
     * resolveColor skips such entries to find the color in effect.
     */
    private Stack colorStack = null;
    public int rootColor = Message.DEFAULT_BACKGROUND;
    private int currentColor = Message.DEFAULT_BACKGROUND;
    /**
     * NO_MARK means no explicit text color, and addCharsMode then uses linkColor for link text.
     * Both sentinel values are written into payloads without blending.
     */
    private int textColor = Display.NO_MARK;
    private int linkColor = Display.LINK_MARK;
    /**
     * Width available on the current line. beginBlock narrows it and table layout sets it to each
     * column's width, and both restore it afterward. lineUnit is one sixteenth of it.
     */
    private int lineWidth = AppContext.screenWidth;
    private int lineUnit = lineWidth >> 4;
    /**
     * cursorX is where the next box starts on the current line; baseY is the top of that line.
     * Both grow as boxes are placed and are restored from stored item positions on relayout.
     */
    private int cursorX = 0;
    public int baseY = 0;
    /**
     * Height of the tallest box on the current line; resetLine adds it plus lineGap to baseY and
     * clears it.
     */
    private int lineHeight = 0;
    /**
     * Shared defaults copied into margin, lineGap and charSpacing of each new engine; the static
     * initializer sets them and staticSuperCleaningRoutine zeroes them.
     */
    public static byte defaultMargin;
    public static byte defaultLineGap;
    public static int defaultSpacing;

    public byte margin;
    public byte lineGap;
    public int charSpacing;

    /**
     * Set by breakLine when the new line's first item is not yet known; the next appendOp, or the
     * next item in layoutRange, records that item as the line's first and clears it.
     */
    private boolean pendingBreak = false;
    /**
     * While true, breakLine adds no line entries, so a whole table becomes one line of the host
     * page.
     */
    private boolean inTable = false;
    private DataOutputStream layoutOut = null;
    private DataOutputStream extraOut = null;
    /**
     * Collapsible tag whose content is being added or replayed; while its state is 0, boxes inside
     * it get zero size.
     */
    private CacheNode activeTag = null;
    /**
     * Item index where the current centered row starts, or -1 when no centered row is open.
     * placeCentered re-centers every item from here on.
     */
    private int centerStart = -1;

    /**
     * Decode buffer reused by addTextBytes and released by clearText.
     */
    private StringBuffer textBuffer = null;
    /**
     * When 1, appendBox places nothing and relayout does nothing; some callers also skip default
     * labels then.
     */
    public byte suppressLayout = 0;
    /**
     * Last item added by addOpByte. setBox positions later absolutely placed items relative to it,
     * and each new anchor links the previous one to itself.
     */
    public short anchorIndex = -1;
    /**
     * Upper bound passed to doc.setExtent by setBox.
     */
    public int maxExtent = Integer.MAX_VALUE;

    /**
     * Table item opened by beginTable, or -1 outside a table; row and cell calls do nothing while
     * it is -1.
     */
    private short tableItem = -1;
    /**
     * Host geometry saved by beginBlock and restored by endBlock.
     */
    private int savedWidth = 0;
    private int savedUnit = 0;
    private byte savedMargin = 0;
    private boolean inBlock = false;
    /**
     * Copy of colorStack taken when the relayout start is first set; layoutFrom rebuilds
     * colorStack from it so colors at that point are restored.
     */
    private Stack startColors;

    static {
        MultiME.classLoaded("ai");
        // Margin 3, line gap 2 and character spacing 2; staticClinitSuperClone assigns the same
        // values again.
        defaultMargin = 3;
        defaultLineGap = 2;
        defaultSpacing = 2;
    }

    /**
     * Shorthand for a fully initialized engine using font kind 0.
     */
    public static LayoutEngine create(Message doc) {
        return create(doc, true, 0);
    }

    public static LayoutEngine create(Message doc, boolean init) {
        return create(doc, init, 0);
    }

    /**
     * A null document raises an exception that the catch turns around; any Throwable from
     * construction reaches the caller unchanged through rethrowUnchecked, without a checked
     * declaration.
     */
    public static LayoutEngine create(Message doc, boolean init, int fontKind) {
        try {
            if (doc == null) {
                throw new Exception(" TypesetEngine Construct Null ");
            }
            return new LayoutEngine(doc, init, fontKind);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * With init true, the stacks, font state and line width are prepared, and fontStack and
     * colorStack start with a base entry. With init false the stacks stay null.
     */
    private LayoutEngine(Message doc, boolean init, int fontKind) {
        this.margin = defaultMargin;
        this.lineGap = defaultLineGap;
        this.charSpacing = defaultSpacing;
        this.doc = doc;
        if (init) {
            // The document keeps the same margin and gap, so both sides agree on spacing.
            this.doc.margin = this.margin;
            this.doc.lineGap = this.lineGap;
            this.fontStack = new Stack();
            this.colorStack = new Stack();
            this.startColors = new Stack();
            this.currentColor = this.rootColor = this.doc.defaultColor;
            // A fontKind other than 0 or 1 leaves baseFont at 0 and the document's base font
            // unchanged.
            switch (fontKind) {
                case 0:
                    this.baseFont = this.doc.baseFont = NetUtil.defaultFont();
                    break;
                case 1:
                    this.baseFont = this.doc.baseFont = NetUtil.altFont;
                    break;
            }
            // Lines start as wide as the page; lineUnit keeps the value it got from the screen
            // width at field initialization.
            this.lineWidth = this.doc.pageWidth;
            // On this page the gap is 1; layoutFrom repeats this on relayout.
            if ("ext:lp:lp_navi".equals(this.doc.url)) {
                this.lineGap = 1;
                this.doc.lineGap = 1;
            }
            // Base font entry: style 0 at the base font's size. popFont keeps this entry as the
            // bottom of the stack.
            this.pushState(0, NetUtil.getFont(this.baseFont).getSize());
            // Base color entry, so resolveColor has the document color even before any push.
            this.colorStack.push(new Integer(this.currentColor));
        }
    }

    /**
     * Allocating variant; see setCursorAt.
     */
    public final void setCursor(int sourceLength, int imageCount) {
        setCursorAt(sourceLength, imageCount, true);
    }

    /**
     * Sizes the document's arrays and buffers for a source of sourceLength chars with room for imageCount
     * images, then opens the output streams. Sources over 2048 chars start with 128 items and grow
     * lines by 64. Every Throwable is swallowed.
     */
    public final void setCursorAt(int sourceLength, int imageCount, boolean allocate) {
        try {
            // With allocate false, or with no document, only the streams below are reopened on the
            // existing buffers.
            if (allocate && this.doc != null) {
                int initialCap = 64;
                int growStep = 32;
                this.doc.sourceLength = sourceLength;
                // For example, sourceLength 5000 gives 128 initial items and 64 more line slots;
                // 1000 gives 64 and 32.
                if (this.doc.sourceLength > 2048) {
                    initialCap = 128;
                    growStep = 64;
                }
                this.doc.growItems(initialCap);
                this.doc.growLines(growStep);
                this.doc.imageCount = (short) imageCount;
                // images, imageData and imageSources grow together: addImage appends sources and
                // addPictureData appends to both images and imageData.
                this.doc.images = new Vector(imageCount);
                this.doc.imageData = new Vector(imageCount);
                this.doc.imageSources = new Vector(imageCount);
                // The image maps hold imageCount + 1 entries, preset to -1.
                this.doc.imageItems = Message.resizeShorts(null, imageCount + 1, -1);
                this.doc.imageSlots = Message.resizeShorts(null, imageCount + 1, -1);
                this.doc.colorMarks = new Vector();
                // Controls start at half the item capacity, 32 or 64.
                this.doc.controls = new Vector(initialCap >> 1);
                // For example, sourceLength 40000 with ample memory gives 20000 / 2 = 10000, rounded
                // down to a multiple of 64 = 9984. layoutData then gets 4992 and extraData 9984.
                // bufSize always stays within 4096..65536.
                long bufSize = Math.max(4096L, Math.min(Math.min(sourceLength >> 1, AppContext.freeMemory()) >> 1, 65536L));
                bufSize -= bufSize % 64L;
                // On OutOfMemoryError, memory is released and a 4096-byte buffer is used instead
                // of the computed size; extraData gets the same treatment below.
                try {
                    this.doc.layoutData = new DataBuffer((int) (bufSize >> 1));
                } catch (OutOfMemoryError e) {
                    WebClient.instance.releaseMemory();
                    this.doc.layoutData = new DataBuffer(4096);
                }
                try {
                    this.doc.extraData = new DataBuffer((int) bufSize);
                } catch (OutOfMemoryError e) {
                    WebClient.instance.releaseMemory();
                    this.doc.extraData = new DataBuffer(4096);
                }
                // Resources are prepared once per allocation.
                NetUtil.prepare(this.doc.resources);
            }
            // Every payload write in this class goes through these two streams, so they must exist
            // before any add method runs.
            this.layoutOut = new DataOutputStream(this.doc.layoutData);
            this.extraOut = new DataOutputStream(this.doc.extraData);
        } catch (Throwable e) { }
    }

    /**
     * Size 0 is passed through to NetUtil.fontId together with the style.
     */
    public final void pushStyle(int style) {
        this.pushState(style, 0);
    }

    /**
     * Style 1 at the current font's size.
     */
    public final void pushBold() {
        this.pushState(1, NetUtil.getFont(this.font).getSize());
    }

    /**
     * Style 0 at the given size.
     */
    public final void pushSize(int size) {
        this.pushState(0, size);
    }

    /**
     * fontEntry is the entry written into text payloads; font is its int value.
     */
    private final void pushState(int style, int size) {
        if (this.fontEntry == null) {
            this.font = this.baseFont;
        }
        // The font id depends only on style and size, so the base font assignment above is
        // replaced right away.
        this.font = NetUtil.fontId(style, size);
        this.fontEntry = new Integer(this.font);
        // Each push here must be matched by popFont to return to the previous font.
        this.fontStack.push(this.fontEntry);
    }

    public final void popFont() {
        try {
            // The base entry is never popped; with one entry left, popFont changes nothing. After
            // a pop, the font returns to the new top entry.
            if (this.fontStack.size() > 1) {
                this.fontStack.pop();
                this.fontEntry = (Integer) this.fontStack.peek();
                this.font = this.fontEntry.intValue();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forces a break even on an empty line, using a gap of 1 for that break only and then
     * restoring the engine's gap.
     */
    public final void newLine() {
        byte saved = this.lineGap;
        this.lineGap = 1;
        this.breakLine(true, false);
        this.lineGap = saved;
    }

    /**
     * Sets contentHeight to the bottom of the current line and pulls scrollY back so the top line
     * shown stays inside the content. For example, contentHeight 300, viewMargin 100 and scrollY
     * 250 give scrollY 200; a result below 0 becomes 0.
     */
    public final void updateScroll() {
        this.doc.contentHeight = this.baseY + this.lineHeight;
        short top = this.doc.viewMargin;
        if (this.doc.viewMargin > 0) {
            top = this.doc.viewMargin;
        }
        if (this.doc.contentHeight < this.doc.scrollY + top) {
            this.doc.scrollY = this.doc.contentHeight - top;
        }
        if (this.doc.scrollY < 0) {
            this.doc.scrollY = 0;
        }
    }

    /**
     * lineHeight is the tallest item height on the current line. contentHeight follows it, so
     * the page always covers the unfinished line.
     */
    private void extendLineHeight(int amount) {
        if (amount > this.lineHeight) {
            this.lineHeight = amount;
            this.doc.contentHeight = this.baseY + this.lineHeight;
        }
    }

    /**
     * Handles centered items (flag 2). With centered false it ends any centered row in progress.
     * With centered true it either opens a row on a fresh line or re-centers every item since
     * centerStart together with the new one. Returns whether the item was treated as centered.
     */
    private boolean placeCentered(int width, boolean centered) {
        // An uncentered item closes any open centered row by breaking the line, so it starts below
        // the centered items.
        if (!centered) {
            if (this.centerStart != -1) {
                this.centerStart = -1;
                this.breakLine(false, true);
            }
            return false;
        }
        // No row yet and the line already has content: the row starts with this item on a fresh
        // line. breakLine sets centerStart to itemIndex again, and this item is placed at the
        // margin.
        if (this.centerStart == -1 && this.cursorX > this.margin) {
            this.centerStart = this.doc.itemIndex;
            this.breakLine(true, true);
        } else {
            int itemCount = this.doc.itemIndex;
            int rowWidth = 0;
            // An existing row still counts only when its first item was placed as a box (itemX not
            // negative, so not a wrapped run) on the current line; then the widths of all its
            // visible items plus spacing are summed.
            if (this.centerStart != -1 && this.doc.itemX[this.centerStart] >= 0 && this.doc.itemY[this.centerStart] == this.baseY) {
                for (int x = this.centerStart; x < itemCount; ++x) {
                    if (this.doc.itemWidth[x] >= 0) {
                        rowWidth += this.doc.itemWidth[x] + this.charSpacing;
                    }
                }
                // The sum adds spacing after every item, so the last one is taken back off.
                rowWidth -= this.charSpacing;
            } else {
                // Otherwise the new item starts a new row by itself with rowWidth 0.
                this.centerStart = itemCount;
            }
            // needsBreak is tested as if the cursor stood at the row's end, then the cursor is
            // restored.
            int savedX = this.cursorX;
            this.cursorX = rowWidth + this.margin;
            boolean fits = this.needsBreak(width);
            this.cursorX = savedX;
            // needsBreak false means the new item still fits beside the row, so the row and the
            // new item are re-centered together.
            if (!fits) {
                int accum = this.margin;
                int leftover;
                // For example, with lineWidth 240, margin 3, rowWidth 100 and a new item 40 wide,
                // leftover is 97 and the row starts at 3 + 48 = 51. A leftover of 1 or less leaves
                // the row at the margin.
                if ((leftover = this.lineWidth - this.margin - rowWidth - width) > 1) {
                    accum += leftover >> 1;
                }
                // Wrapped text runs (negative itemX) keep their stored position but their width
                // still moves accum on.
                for (int x = this.centerStart; x < itemCount; ++x) {
                    if (this.doc.itemX[x] >= 0) {
                        this.doc.itemX[x] = (short) accum;
                    }
                    accum += this.doc.itemWidth[x] + this.charSpacing;
                }
                // The new item will be placed by appendBox at this cursor, right after the
                // re-centered row.
                this.cursorX = accum;
            } else {
                // The item does not fit: the line breaks, the row closes, and the call repeats. On
                // the retry cursorX is at or below the margin, so the else branch runs with
                // rowWidth 0, needsBreak is false, and the item is centered alone without further
                // recursion.
                this.breakLine(false, true);
                this.centerStart = -1;
                this.placeCentered(width, true);
            }
        }
        return true;
    }

    /**
     * True only when the box is wider than the room left and the line already has content past the
     * margin. With lineWidth 240, cursorX 200 and width 50 it returns true; a 300-wide box at
     * cursorX 3 returns false and overflows the line instead.
     */
    private final boolean needsBreak(int width) {
        if (width > this.lineWidth - this.cursorX && this.cursorX > this.margin) {
            return true;
        }
        return false;
    }

    /**
     * The subtype is stored after appendOp because appendOp advances itemIndex to the new item.
     */
    private final void emitOp(int opcode, int subtype) {
        this.appendOp(opcode);
        this.doc.itemSubtypes[this.doc.itemIndex] = (byte) subtype;
    }

    /**
     * Starts a new item, and must run before its payload is written: itemOffsets marks where that
     * payload begins in layoutData. Arrays grow while one slot is still free, since pushBackground
     * writes flags at itemIndex + 1. Growth adds the current count, or half of it above 1024.
     */
    private void appendOp(int opcode) {
        // For example, 500 items grow by 500 more, and 2000 items grow by 1000.
        if (this.doc.itemCount >= this.doc.itemTypes.length - 1) {
            this.doc.growItems(this.doc.itemCount + (this.doc.itemCount > 1024 ? this.doc.itemCount / 2 : this.doc.itemCount));
        }
        this.doc.itemCount++;
        this.doc.itemIndex++;
        this.doc.itemTypes[this.doc.itemIndex] = (byte) opcode;
        this.doc.itemOffsets[this.doc.itemIndex] = this.doc.layoutData.size();
        // A break deferred by breakLine(…, false) takes this new item as the first item of the
        // line.
        if (this.pendingBreak) {
            this.recordLine();
            this.pendingBreak = false;
        }
    }

    /**
     * Breaks when forced or when the line has content past the margin, and returns whether it did.
     * Inside a table cell (inTable) or a block (inBlock) no line entry is added, so the
     * table or block stays one entry. With record false, the line's first item is set by the next
     * appendOp.
     */
    public final boolean breakLine(boolean forceBreak, boolean record) {
        if (forceBreak || this.cursorX > this.margin) {
            // resetLine moves baseY down by the finished line's height plus lineGap and sets
            // cursorX to 0; the check below then puts it back at the margin.
            this.resetLine();
            if (this.cursorX < this.margin) {
                this.cursorX = this.margin;
            }
            if (!this.inTable && !this.inBlock) {
                // Line arrays grow by half their count when full.
                if (this.doc.lineCount >= this.doc.lineY.length) {
                    this.doc.growLines(this.doc.lineCount + this.doc.lineCount / 2);
                }
                this.doc.lineCount++;
                this.doc.lineIndex++;
                this.doc.lineY[this.doc.lineIndex] = this.baseY;
                // contentHeight follows the new line top, and extendLineHeight raises it again as
                // items are placed.
                this.doc.contentHeight = this.baseY;
                this.doc.lineColor[this.doc.lineIndex] = this.currentColor;
            }
            // The line's first item is recorded now with record true, or by the next appendOp
            // otherwise.
            this.pendingBreak = true;
            if (record) {
                this.recordLine();
                this.pendingBreak = false;
            }
            // An open centered row restarts at the current item, so re-centering only moves items
            // on the new line.
            if (this.centerStart != -1) {
                this.centerStart = this.doc.itemIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves cursorX at 0; callers such as breakLine move it to the margin.
     */
    public final void resetLine() {
        this.cursorX = 0;
        this.baseY += this.lineHeight + this.lineGap;
        this.lineHeight = 0;
    }

    /**
     * Applies to text added after this call until resetTextColor.
     */
    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final void resetTextColor() {
        this.textColor = Display.NO_MARK;
    }

    /**
     * The line's first item is the current item.
     */
    private void recordLine() {
        this.doc.lineItem[this.doc.lineIndex] = this.doc.itemIndex;
    }

    /**
     * The current item belongs to the current line.
     */
    private void recordItemLine() {
        this.doc.itemLines[this.doc.itemIndex] = this.doc.lineIndex;
    }

    /**
     * Each line keeps one background color, the one in effect now.
     */
    private void recordColor() {
        this.doc.lineColor[this.doc.lineIndex] = this.currentColor;
    }

    /**
     * Anchors map a name to the next item to be added (itemIndex + 1). The first registration of a
     * name wins; empty names and names with the "ucfocus|" prefix are ignored.
     */
    public final void addAnchor(String name) {
        if (NetUtil.isEmpty(name)) {
            return;
        }
        if (name.startsWith("ucfocus|")) {
            return;
        }
        if (!this.doc.anchors.containsKey(name)) {
            this.doc.anchors.put(name, new Integer(this.doc.itemIndex + 1));
        }
    }

    /**
     * A tag with state 0 is collapsed, and its content is placed with zero size.
     */
    private final boolean isHidden() {
        return this.activeTag != null && this.activeTag.state == 0;
    }

    /**
     * Places a box width wide and height high at the cursor. Inside a collapsed tag (state 0) the
     * box gets zero size, keeping its natural size when both values are nonzero. Spacing follows
     * only visible boxes. Nothing happens while suppressLayout is 1.
     */
    private void appendBox(int width, int height, boolean centered) {
        if (this.suppressLayout == 1) {
            return;
        }
        if (this.isHidden()) {
            // The stored natural size keeps the real dimensions while the placed box is 0 by 0.
            if (width != 0 && height != 0) {
                this.doc.naturalWidth[this.doc.itemIndex] = (short) width;
                this.doc.naturalHeight[this.doc.itemIndex] = (short) height;
            }
            width = 0;
            height = 0;
        }
        // placeCentered handles centered boxes and closes centered rows for the rest; an
        // uncentered box breaks the line only when needsBreak says it does not fit.
        if (!this.placeCentered(width, centered) && this.needsBreak(width)) {
            this.breakLine(false, true);
        }
        this.recordItemLine();
        this.extendLineHeight(height);
        int savedX = this.cursorX;
        int savedY = this.baseY;
        // A placed box has a non-negative position and size, which sets it apart from wrapped text
        // runs stored with negated values.
        this.doc.itemX[this.doc.itemIndex] = (short) savedX;
        this.doc.itemY[this.doc.itemIndex] = savedY;
        this.doc.itemWidth[this.doc.itemIndex] = (short) width;
        this.doc.itemHeight[this.doc.itemIndex] = height;
        this.cursorX += width;
        if (!this.isHidden()) {
            this.cursorX += this.charSpacing;
        }
    }

    /**
     * Measures a run and stores its wrap data. On relayout (relayout true) the result replaces the
     * slot at slot. Otherwise it is appended, and the returned offset is the short the
     * caller writes after the text record.
     */
    private int addTextRun(char[] chars, boolean relayout, int slot, boolean centered) {
        // In relayout the new measurement replaces the stored one; on first layout addBreaks
        // stores it and returns the offset written after the text record.
        int[] measurement = this.measureText(chars, centered);
        int breakOffset = -1;
        if (relayout) {
            this.doc.textBreaks[slot] = measurement;
        } else {
            breakOffset = this.doc.addBreaks(this.doc.itemIndex, measurement);
        }
        return breakOffset;
    }

    /**
     * Places a text run at the cursor. It returns {0} when the run goes in as one box, and null
     * for null input or after an exception. When the run wraps it returns breaks[0] = row ends +
     * 1, then the end index of each row, then the lineHeight reached on the first row.
     */
    private int[] measureText(char[] chars, boolean centered) {
        if (chars == null) {
            return null;
        }
        int[] breaks = null;
        try {
            int runFont = this.font;
            int totalWidth = 0;
            // Runs longer than 64 characters are not measured: their width is estimated as the
            // length times the width of one fixed character.
            totalWidth = chars.length > 64 ? chars.length * NetUtil.charWidth(runFont, '\u4f60') : NetUtil.charsWidth(runFont, chars);
            int height = NetUtil.fontHeight(runFont);
            if (this.isHidden()) {
                totalWidth = 0;
                height = 0;
            }
            // The first character decides whether a wrapping run must start on a new line.
            int firstWidth = NetUtil.charWidth(runFont, chars[0]);
            boolean accepted = true;
            // A run that fits in the room left stays accepted and goes in as one box.
            if (totalWidth > this.lineWidth - this.cursorX) {
                // Wider than a whole line, so it must wrap; it first breaks if not even the first
                // character fits in the room left.
                if (totalWidth > this.lineWidth - this.margin) {
                    accepted = false;
                    if (firstWidth > Math.max(this.lineWidth - this.margin - this.cursorX, 0)) {
                        this.breakLine(false, true);
                    }
                } else {
                    // The shift binds after the subtraction, so this allows up to twice the
                    // remaining space. With lineWidth 240, margin 3 and cursorX 150 the limit is 87
                    // << 1 = 174.
                    if (centered && totalWidth <= this.lineWidth - this.margin - this.cursorX << 1) {
                        accepted = true;
                    } else {
                        if (firstWidth > Math.max(this.lineWidth - this.margin - this.cursorX, 0)) {
                            this.breakLine(false, true);
                        }
                        // Centered text that fits on a full line starts on a fresh line.
                        if (centered && totalWidth <= this.lineWidth - this.margin) {
                            this.breakLine(false, true);
                        }
                        // Accepted only if the run fits in the room left after any break above.
                        accepted = totalWidth <= this.lineWidth - this.margin - this.cursorX;
                    }
                }
            }
            // A centered run that must wrap starts on a new line; an uncentered one ends any open
            // centered row.
            if (!accepted) {
                if (centered) {
                    this.breakLine(false, true);
                } else {
                    this.centerStart = -1;
                }
            }
            if (accepted) {
                this.appendBox(totalWidth, height, centered);
                return new int[] { 0 };
            }
            // The wrapping path: the run becomes one item spanning several lines, with its row
            // ends returned in breaks.
            this.recordItemLine();
            this.extendLineHeight(height);
            // Only a capacity guess for breakPoints, based on the same fixed character width as
            // above.
            int estimate = NetUtil.charWidth(runFont, '\u4f60') * chars.length / (this.lineWidth - this.margin) + 4;
            int nominal = NetUtil.charWidth(runFont, chars[0]);
            Vector breakPoints = new Vector(estimate + 2);
            // wordStart is the index where the current word starts. It is -1 inside a non-word
            // stretch, and -2 once the whole run has been pushed to the next line.
            int wordStart = -1;
            int firstRowHeight = -1;
            int pending = 0;
            int room = 0;
            boolean lineEnd = true;
            // A wrapped run stores its start position negated; the end position is stored negated
            // in itemWidth and itemHeight below.
            this.doc.itemX[this.doc.itemIndex] = (short) (-this.cursorX);
            this.doc.itemY[this.doc.itemIndex] = -this.baseY;
            if (NetUtil.isWordChar(chars[0])) {
                wordStart = 0;
            }
            // pending is the width of the current row so far, nominal the width of the next
            // character, and room the width from the row's start to the line's end.
            for (int y = 0; y < chars.length; ++y) {
                pending += nominal;
                if (lineEnd) {
                    room = this.lineWidth - this.cursorX;
                    lineEnd = false;
                }
                if (y == chars.length - 1) {
                    nominal = 0;
                } else {
                    nominal = NetUtil.charWidth(runFont, chars[y + 1]);
                    if (!NetUtil.isWordChar(chars[y]) && NetUtil.isWordChar(chars[y + 1])) {
                        wordStart = y + 1;
                    } else if (NetUtil.isWordChar(chars[y]) && !NetUtil.isWordChar(chars[y + 1])) {
                        wordStart = -1;
                    }
                }
                // The row is full when the next character would reach the room left.
                if (pending + nominal >= room) {
                    // Inside a word the break goes before the word, except when the word starts
                    // the run and the run began at the margin; then the word itself is split at
                    // this character.
                    if (wordStart >= 0 && (wordStart != 0 || Math.abs(this.doc.itemX[this.doc.itemIndex]) > this.margin)) {
                        // The word starts the run but the run began after the margin: the whole
                        // run moves to the next line. No row end is added, y becomes -1 so the
                        // scan restarts at character 0, and wordStart -2 tells the code below to
                        // move the item's start.
                        if (wordStart == 0 && Math.abs(this.doc.itemX[this.doc.itemIndex]) > this.margin) {
                            y = wordStart - 1;
                            wordStart = -2;
                        } else {
                            // Break before the word and scan the word again on the next row.
                            breakPoints.addElement(new Integer(wordStart));
                            y = wordStart - 1;
                        }
                    } else {
                        // Not in a word: the row ends after this character.
                        breakPoints.addElement(new Integer(y + 1));
                    }
                    // The cursor moves to the row's end so breakLine sees content past the margin
                    // and breaks.
                    this.cursorX += pending;
                    // firstRowHeight keeps the row height reached on the first row, before the break
                    // resets it.
                    if (firstRowHeight == -1) {
                        firstRowHeight = this.lineHeight;
                    }
                    // The last character's row is finished by the block below instead.
                    if (y != chars.length - 1) {
                        this.breakLine(false, true);
                        if (wordStart == -2) {
                            // The run now starts on the new line, so its negated start position
                            // and line are stored again.
                            this.doc.itemX[this.doc.itemIndex] = (short) (-this.cursorX);
                            this.doc.itemY[this.doc.itemIndex] = -this.baseY;
                            this.recordItemLine();
                        }
                        wordStart = -1;
                    }
                    this.extendLineHeight(height);
                    pending = 0;
                    lineEnd = true;
                }
                // The final row ends after the last character; the cursor stays at its end.
                if (y == chars.length - 1) {
                    breakPoints.addElement(new Integer(y + 1));
                    this.cursorX += pending;
                    this.extendLineHeight(height);
                    break;
                }
            }
            // For example, row ends {20, 41, 55} give [4, 20, 41, 55, firstRowHeight].
            breaks = new int[breakPoints.size() + 2];
            breaks[0] = breakPoints.size() + 1;
            for (int q = 0; q < breakPoints.size(); ++q) {
                breaks[q + 1] = (Integer) breakPoints.elementAt(q);
            }
            breaks[breaks.length - 1] = firstRowHeight;
            breakPoints.removeAllElements();
            // Negated end point: cursorX and baseY after the last row.
            this.doc.itemWidth[this.doc.itemIndex] = (short) (-this.cursorX);
            this.doc.itemHeight[this.doc.itemIndex] = -this.baseY;
            if (!this.isHidden()) {
                this.cursorX += this.charSpacing;
            }
            // Centered wrapped text gets a line of its own.
            if (centered) {
                this.breakLine(false, true);
            }
        } catch (Exception e) { }
        return breaks;
    }

    /**
     * Relayouts from the pending start point and clears it.
     */
    public final void finishLine() {
        this.relayout(true, false);
    }

    public final void relayout(boolean flush, boolean expandTables) {
        // relayoutStart -1 means nothing is waiting for relayout.
        if (this.doc.relayoutStart == -1) {
            return;
        }
        if (this.suppressLayout == 1) {
            return;
        }
        try {
            this.layoutFrom(this.doc.relayoutStart, expandTables);
        } catch (OutOfMemoryError e) {
            WebClient.instance.releaseMemory();
            this.doc.relayoutStart = 1;
            this.layoutFrom(this.doc.relayoutStart, expandTables);
        }
        // With flush false the start point is kept, so a later relayout repeats from the same
        // item.
        if (flush) {
            this.doc.relayoutStart = -1;
        }
    }

    private void layoutFrom(int index, boolean expandTables) {
        // Positions are stored negated for wrapped runs, so absolute values restore the cursor in
        // both cases.
        this.cursorX = Math.abs(this.doc.itemX[index]);
        this.baseY = Math.abs(this.doc.itemY[index]);
        // A centered item on the left half of the line starts again at the margin so it can be
        // re-centered.
        if (NetUtil.hasFlag(this.doc.itemFlags[index], 2) && this.cursorX < this.lineWidth >> 1) {
            this.cursorX = this.margin;
        }
        short row = this.doc.itemLines[index];
        // The line's height is the gap to the next line's top minus lineGap; on the last line the
        // current lineHeight is used. For example, line tops 100 and 130 with gap 2 give 28.
        this.lineHeight = (row == this.doc.lineCount - 1 ? this.lineHeight : this.doc.lineY[row + 1] - this.doc.lineY[row]) - this.lineGap;
        // Item and line counters go back to this point; layoutRange then places every item from
        // here to the end again.
        this.doc.itemIndex = (short) index;
        this.doc.lineIndex = row;
        this.doc.lineCount = (short) (row + 1);
        this.pendingBreak = false;
        // Colors restart from the snapshot taken when the start point was set, or from the
        // document color if there is none.
        this.currentColor = this.doc.defaultColor;
        if (this.colorStack != null) {
            this.colorStack.removeAllElements();
            this.colorStack = null;
        }
        this.colorStack = new Stack();
        if (this.startColors != null && this.startColors.size() != 0) {
            LayoutEngine.copyStack(this.startColors, this.colorStack);
        }
        if (this.colorStack.size() == 0) {
            this.colorStack.push(new Integer(this.currentColor));
        } else {
            this.currentColor = this.resolveColor();
        }
        // The same gap rule as in the constructor.
        if ("ext:lp:lp_navi".equals(this.doc.url)) {
            this.lineGap = 1;
        }
        // The centered row that was open when the start point was set.
        this.centerStart = this.doc.relayoutBreak;
        // A block start item has the fixed line height used by addBlockStart.
        if (this.doc.itemTypes[index] == -125) {
            this.lineHeight = 10 - this.lineGap;
        }
        try {
            // flush makes every payload written so far readable in layoutBytes, which layoutRange
            // reads.
            this.doc.flush();
            this.layoutRange(index, this.doc.itemCount - 1, expandTables);
        } catch (Exception re) {
        } finally {
            // State bit 2 is set even when layout stops with an exception.
            this.doc.state |= 2;
        }
    }

    /**
     * Replays items p through end in order, placing each box again from its stored size and
     * replaying color, tag, block, table and break flags.
     */
    private final void layoutRange(int p, int end, boolean expandTables) {
        int blockEnd = -1;
        int tagEnd = -1;
        int blockStart = -1;
        Vector colors = null;
        for (; p <= end; ++p) {
            try {
                if (this.pendingBreak) {
                    this.recordLine();
                    this.pendingBreak = false;
                }
                // Flag 16: colors recorded before this item are pushed again without being
                // recorded a second time.
                if (NetUtil.hasFlag(this.doc.itemFlags[p], 16)) {
                    if (colors == null) {
                        colors = new Vector();
                    }
                    this.doc.collectColors(colors, p);
                    int count = colors.size();
                    for (int z = 0; z < count; ++z) {
                        this.pushBackground((Integer) colors.elementAt(z), false);
                    }
                    colors.removeAllElements();
                }
                if (this.pendingBreak) {
                    this.recordLine();
                    this.pendingBreak = false;
                }
                byte opcode = this.doc.itemTypes[p];
                byte typeByte = this.doc.itemSubtypes[p];
                // A block start opens its block again; blockEnd is the item where that block
                // ends.
                if (opcode == -125) {
                    // The same box as addBlockStart; the block's contents are then laid out inside
                    // the narrowed geometry.
                    this.appendBox(this.lineWidth - (this.margin << 1), 10 - this.lineGap, false);
                    blockStart = p;
                    blockEnd = this.doc.itemLinks[p];
                    this.beginBlock();
                    // continue skips the increment at the loop's end, so itemIndex is advanced
                    // here.
                    ++this.doc.itemIndex;
                    continue;
                }
                // A table is expanded by layoutTable, and the items it covers are skipped. Cells
                // are laid out with expandTables false, so a table inside a cell is not expanded
                // again.
                if (expandTables && opcode == -110) {
                    this.appendBox(0, 0, false);
                    ++this.doc.itemIndex;
                    p += this.layoutTable(p);
                    continue;
                }
                // Text items: opcode 0, or opcode 4 with subtype 0.
                if (opcode == 0 || opcode == 4 && typeByte == 0) {
                    int pos = this.doc.itemOffsets[p];
                    // Payload fields are read in the order addCharsMode writes them: the font
                    // after skipping the color and style ints, then the text index, then the break
                    // slot.
                    if (this.doc.itemSubtypes[p] == 0) {
                        pos += 4;
                    }
                    int runFont = NetUtil.readInt(this.doc.layoutBytes, pos += 8);
                    int textIndex = NetUtil.readInt(this.doc.layoutBytes, pos += 4);
                    int breakSlot = NetUtil.readIndex(this.doc.layoutBytes, pos += 4);
                    // The run is measured again with its own font.
                    this.font = runFont;
                    this.addTextRun((char[]) this.doc.texts.elementAt(textIndex), true, breakSlot, NetUtil.hasFlag(this.doc.itemFlags[p], 2));
                } else {
                    // An image with no known size in renderMode 1 looks for an earlier image with
                    // the same source; if found, it shares that image's slot and takes its decoded
                    // size.
                    if (NetUtil.isImage(opcode, typeByte) && this.doc.renderMode == 1 && this.doc.naturalWidth[p] == -1) {
                        int off = this.doc.itemOffsets[p];
                        if (this.doc.itemTypes[p] == 4) {
                            off += 4;
                        }
                        int currentIndex = NetUtil.readInt(this.doc.layoutBytes, off);
                        String src = (String) this.doc.imageSources.elementAt(currentIndex);
                        for (int sr = 0; sr < currentIndex; ++sr) {
                            if (!((String) this.doc.imageSources.elementAt(sr)).equals(src)) continue;
                            this.doc.imageSlots[currentIndex] = (short) sr;
                            if (sr < this.doc.imageData.size()) {
                                byte[] img = (byte[]) this.doc.imageData.elementAt(sr);
                                if (img != null) {
                                    int[] size = NetUtil.imageSize(img);
                                    this.doc.naturalWidth[p] = (short) size[0];
                                    this.doc.naturalHeight[p] = size[1];
                                }
                            }
                            break;
                        }
                    }
                    // A known natural size replaces the placed size before the box is placed.
                    if (this.doc.naturalWidth[p] > 0 && this.doc.naturalHeight[p] > 0) {
                        this.doc.itemWidth[p] = this.doc.naturalWidth[p];
                        this.doc.itemHeight[p] = this.doc.naturalHeight[p];
                    }
                    this.appendBox(this.doc.itemWidth[p], this.doc.itemHeight[p], NetUtil.hasFlag(this.doc.itemFlags[p], 2));
                    // Dividers lift baseY by the gap, as addDivider does.
                    if (opcode == 27 && !this.isHidden()) {
                        this.baseY -= this.lineGap;
                    }
                }
                // A tag header reopens its tag, and the tag closes again at its recorded end item.
                if (opcode == 44) {
                    int tagIdx = this.doc.itemLinks[p];
                    CacheNode tag;
                    if ((tag = (CacheNode) this.doc.tags.elementAt(tagIdx)) != null) {
                        this.startTag(false, tag, null, 0);
                        tagEnd = tag.endIndex;
                    }
                }
                if (tagEnd != -1 && tagEnd == p) {
                    this.finishTag(false);
                    tagEnd = -1;
                }
                if (p == blockEnd) {
                    this.endBlock(blockStart, false);
                    blockEnd = -1;
                }
                // Flag 32: the number of pops recorded on this item, kept in bits 12 to 15, is
                // replayed.
                if (NetUtil.hasFlag(this.doc.itemFlags[p], 32)) {
                    int count = (this.doc.itemFlags[p] & 61440) >>> 12;
                    for (int z = 0; z < count; ++z) {
                        this.popBackground(false);
                    }
                }
                // Flag 4 from endTag: the line breaks after this item.
                if (NetUtil.hasFlag(this.doc.itemFlags[p], 4)) {
                    this.breakLine(false, false);
                }
                ++this.doc.itemIndex;
            } catch (Exception ex) { }
        }
        if (colors != null) {
            colors.removeAllElements();
        }
    }

    public final void setDefaultColor(int color) {
        // Only positive colors are taken; the new color is pushed on top of colorStack.
        if (color > 0) {
            this.rootColor = color;
            this.doc.defaultColor = this.rootColor;
            this.currentColor = this.doc.defaultColor;
            this.colorStack.addElement(new Integer(this.currentColor));
        }
    }

    /**
     * The bytes are decoded before being set as the title.
     */
    public final void setTitle(byte[] data) {
        if (data != null) {
            this.doc.setTitle(NetUtil.decode(data));
        }
    }

    public final void setTitle(String text) {
        this.doc.setTitle(text);
    }

    /**
     * Writes a link record for the URL, then adds the label as link text pointing at that record.
     */
    public final void addButton(String label, String url) {
        int link = this.addLink(-1, -1, false, false, (byte) 0, NetUtil.encode(url));
        this.addTextAtIndex(label, link);
    }

    /**
     * Shorthand with height -1 and paired false.
     */
    public final int addLink(int target, boolean isBreak, byte direction, byte[] address) {
        return this.addLink(target, -1, false, isBreak, direction, address);
    }

    /**
     * Shorthand with opcode -1 and no text.
     */
    public final int addLink(int target, int height, boolean paired, boolean isBreak, byte direction, byte[] address) {
        return this.addLink(target, height, -1, false, isBreak, direction, address, null);
    }

    /**
     * Writes a record into extraData and returns its offset, which callers use as the link index
     * of later text. Returns -1 when address and text are both empty. The record is: byte 4, target
     * int, two booleans, direction byte, address, text, height short, opcode short.
     */
    public final int addLink(int target, int height, int opcode, boolean paired, boolean isBreak, byte direction, byte[] address, byte[] text) {
        int offset = -1;
        // A record needs an address or text; with neither, nothing is written.
        if (address == null || address.length == 0) {
            if (text == null || text.length == 0) {
                return -1;
            }
        }
        try {
            // The record's start in extraData is the value text items store as their link.
            offset = this.doc.extraData.size();
            this.extraOut.writeByte(4);
            this.extraOut.writeInt(target);
            this.extraOut.writeBoolean(paired);
            this.extraOut.writeBoolean(isBreak);
            this.extraOut.writeByte(direction);
            NetUtil.writeBytes(this.extraOut, address);
            NetUtil.writeBytes(this.extraOut, text);
            this.extraOut.writeShort(height);
            this.extraOut.writeShort(opcode);
        } catch (Exception e) {
        }
        return offset;
    }

    /**
     * Same as addTextAtIndex.
     */
    public final void addTextAt(String text, int link) {
        this.addTextAtIndex(text, link);
    }

    /**
     * Plain text with no link.
     */
    public final void addLabel(String text) {
        this.addTextAtIndex(text, -1);
    }

    public final void addTextAtIndex(String text, int link) {
        // Empty text adds no item.
        if (NetUtil.isEmpty(text)) {
            return;
        }
        this.addChars(text.toCharArray(), link, 0);
    }

    /**
     * Decodes bytes and adds them as text, unless every character is whitespace or a no-break
     * space. Leading whitespace is kept when any other character follows.
     */
    private void addTextBytes(byte[] data, int link) {
        if (data == null || data.length == 0) {
            return;
        }
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer(128);
        } else {
            this.textBuffer.setLength(0);
        }
        NetUtil.decodeInto(data, 0, data.length, this.textBuffer);
        char[] chars = NetUtil.toChars(this.textBuffer);
        for (int q = 0; q < chars.length; ++q) {
            if (chars[q] <= ' ' || chars[q] == '\u00a0') {
                if (q == chars.length - 1) {
                    return;
                }
                continue;
            }
            break;
        }
        this.addChars(chars, link, 0);
    }

    public final void addChars(char[] chars, int link, int flags) {
        this.addCharsMode(chars, link, flags, 0);
    }

    /**
     * Appends a text item: opcode 0, or opcode 4 preceded by the link index. The payload is
     * color, style, font state, text index, break offset; layoutRange and layoutTable read it back
     * in that order.
     */
    public final void addCharsMode(char[] chars, int link, int flags, int style) {
        if (chars == null || chars.length == 0) {
            return;
        }
        try {
            // Plain text is opcode 0; link text is opcode 4 with subtype 0 and the link index as
            // the first payload int.
            if (link == -1) {
                this.appendOp(0);
            } else {
                this.emitOp(4, 0);
                this.layoutOut.writeInt(link);
            }
            // A tag with flags 0 takes up to 10 characters of its text as its title. For example,
            // a title of 3 characters and a 20-character run add 7 more.
            if (this.activeTag != null && this.activeTag.flags == 0 && (this.activeTag.title == null || this.activeTag.title.length() < 10)) {
                if (this.activeTag.title == null) {
                    this.activeTag.title = "";
                }
                StringBuffer sbuf = new StringBuffer();
                this.activeTag.title = sbuf.append(this.activeTag.title).append(new String(chars, 0, Math.min(chars.length, 10 - this.activeTag.title.length()))).toString();
            }
            // The two sentinel values are written unchanged; any other color is blended with the
            // current color. Link text uses linkColor while textColor holds its reset value.
            int color = link == -1 ? this.textColor : (this.textColor == Display.NO_MARK ? this.linkColor : this.textColor);
            this.layoutOut.writeInt(color != Display.NO_MARK && color != Display.LINK_MARK ? ColorUtil.blend(color, this.currentColor) : color);
            this.layoutOut.writeInt(style);
            this.layoutOut.writeInt(this.fontEntry);
            if (this.doc.texts == null) {
                this.doc.texts = new Vector();
            }
            this.layoutOut.writeInt(this.doc.texts.size());
            this.doc.texts.addElement(chars);
            // flags 1 marks the item centered (flag 2), which relayout reads back.
            if (flags == 1) {
                this.doc.itemFlags[this.doc.itemIndex] = (short) NetUtil.setFlag(this.doc.itemFlags[this.doc.itemIndex], 2);
            }
            // The break offset is written last; layoutRange reads it as the break slot.
            this.layoutOut.writeShort(this.addTextRun(chars, false, -1, flags == 1));
            // Text items inside a block store a negative value derived from the host margin in
            // itemLinks; with margin 3 it is -10007.
            if (this.inBlock) {
                short blockIdx = this.doc.itemIndex;
                if (NetUtil.isText(this.doc.itemTypes[this.doc.itemIndex], this.doc.itemSubtypes[this.doc.itemIndex])) {
                    this.doc.itemLinks[blockIdx] = (short) (-(this.savedMargin + 4 + 10000));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a new collapsed tag titled with the given text and flags 1.
     */
    public final void addLabeledTag(String tag) {
        this.startTag(true, null, tag, 1);
    }

    /**
     * With create true, a new collapsible tag is created collapsed (state 0). Its header box is
     * placed before activeTag is set, so only the items after it are zero-sized. With create false,
     * an existing tag is reopened during relayout.
     */
    private void startTag(boolean create, CacheNode existing, String title, int flags) {
        CacheNode tag = null;
        if (create) {
            // Breaks the line first so the header starts on a fresh line.
            this.endTag();
            this.appendOp(44);
            // The header box spans the line inside both margins and is the base font height plus 7
            // high.
            int defaultWidth = this.lineWidth - (this.margin << 1);
            int li = NetUtil.fontHeight(this.baseFont) + 7;
            tag = new CacheNode();
            tag.state = 0;
            tag.flags = (byte) flags;
            if (title != null) {
                tag.title = title;
            }
            this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.tags.size();
            this.doc.tags.addElement(tag);
            this.appendBox(defaultWidth, li, false);
        } else {
            tag = existing;
        }
        this.activeTag = tag;
        // endTag breaks and marks flag 4 on the current item, the header when it was just created.
        this.endTag();
    }

    public final void closeTag() {
        // Closes the open tag and records its last item.
        this.finishTag(true);
    }

    /**
     * With record true, the tag's last item is recorded, and relayout closes the tag there.
     */
    private void finishTag(boolean record) {
        if (record && this.activeTag != null) {
            this.activeTag.endIndex = this.doc.itemIndex;
        }
        this.activeTag = null;
        this.endTag();
    }

    /**
     * Image without an alt value.
     */
    public final int addImage(byte[] source, int width, int height, boolean centered, int link, byte[] altText) {
        return this.addImage(source, width, height, 0, centered, link, altText);
    }

    public final int addImage(byte[] source, int width, int height, int alt, boolean centered, int link, byte[] altText) {
        // Images need a source; an empty one adds nothing and returns -1.
        if (source == null || source.length == 0) {
            return -1;
        }
        int itemIndex = -1;
        // A negative width or height means the size is not known; the absolute values serve as a
        // placeholder.
        boolean sizeKnown = width >= 0 && height >= 0;
        if (!sizeKnown) {
            width = Math.abs(width);
            height = Math.abs(height);
        }
        try {
            if (link == -1) {
                this.appendOp(6);
            } else {
                this.emitOp(4, 6);
                this.layoutOut.writeInt(link);
            }
            // An image of unknown or zero size sets the relayout start here if none is set, saving
            // the open centered row, so the page can be laid out again once the size is known.
            if ((!sizeKnown || (width == 0 && height == 0)) && this.doc.relayoutStart == -1 && this.suppressLayout == 0) {
                this.setLayoutStart(this.doc.itemIndex);
                this.doc.relayoutBreak = (short) this.centerStart;
            }
            if (centered) {
                this.doc.itemFlags[this.doc.itemIndex] = (short) NetUtil.setFlag(this.doc.itemFlags[this.doc.itemIndex], 2);
            }
            itemIndex = this.doc.itemIndex;
            // With alt text and no size, the box fits the alt text plus 32 (capped at the line
            // width) and is at least 20 high.
            if (altText != null && altText.length != 0 && width == 0 && height == 0) {
                width = Math.min(this.lineWidth, NetUtil.stringWidth(this.doc.baseFont, NetUtil.decode(altText)) + 32);
                height = Math.max(20, NetUtil.fontHeight(this.doc.baseFont));
            }
            this.appendBox(width, height, centered);
            // Payload: image index, alt bytes, then a flag byte followed by the alt value when it
            // is nonzero.
            int index = this.doc.imageSources.size();
            this.layoutOut.writeInt(index);
            this.doc.registerImage(this.doc.itemIndex);
            this.doc.imageSources.addElement(NetUtil.decode(source));
            NetUtil.writeBytes(this.layoutOut, altText);
            if (alt != 0) {
                this.layoutOut.writeByte(1);
                this.layoutOut.writeInt(alt);
            } else {
                this.layoutOut.writeByte(0);
            }
        } catch (Exception e) {
        }
        // The new item's index, or -1 if the exception came before the item was made.
        return itemIndex;
    }

    public final void addPicture(String file, Image src) {
        // A null image is added with size 0 by 0.
        this.addPictureData(file, src, null, src == null ? 0 : src.getWidth(), src == null ? 0 : src.getHeight());
    }

    public final void addPictureData(String file, Image src, byte[] data, int imgW, int imgH) {
        try {
            // A favicon is kept on the document and takes no image slot, so imageCount goes down
            // by one (not below 0).
            if (NetUtil.notEmpty(file) && file.startsWith("ext:favicon")) {
                if (src != null) {
                    this.doc.favicon = src;
                } else {
                    this.doc.favicon = Image.createImage(data, 0, data.length);
                }
                this.doc.imageCount = (short) Math.max(0, this.doc.imageCount - 1);
                return;
            }
            // Every source naming this file gets its slot set to the index this image will take in
            // images.
            int index = this.doc.imageSources.size();
            for (int s = 0; s < index; ++s) {
                String f = (String) this.doc.imageSources.elementAt(s);
                String fileCopy = file;
                // A source of the form id:<name>:<src> matching file by name is replaced by <src>.
                // For example, "id:a:b.png" with file "a" becomes "b.png".
                if (f.startsWith("id:")) {
                    String d;
                    String attrName = d = f.substring(3);
                    d = d.substring(d.indexOf(":") + 1);
                    if (fileCopy.equals(attrName.substring(0, attrName.indexOf(":")))) {
                        this.doc.imageSources.setElementAt(d, s);
                        this.doc.imageSlots[s] = (short) this.doc.images.size();
                    }
                    continue;
                }
                // An exact match also stores the image's size as the natural size of its item.
                if (!fileCopy.equals(f)) continue;
                this.doc.imageSlots[s] = (short) this.doc.images.size();
                short imgIdx = this.doc.imageItems[s];
                this.doc.naturalWidth[imgIdx] = (short) imgW;
                this.doc.naturalHeight[imgIdx] = (short) imgH;
                // Matching stops once imageCount equals imageLimit.
                if (this.doc.imageCount == this.doc.imageLimit) break;
            }
            // images and imageData grow together so slot indexes point into both; with raw data
            // the Image entry is null.
            if (data == null) {
                this.doc.images.addElement(src);
            } else {
                this.doc.images.addElement(null);
            }
            this.doc.imageData.addElement(data);
        } catch (Exception es) {
        }
    }

    /**
     * Same as addFormControl.
     */
    public final int addForm(byte[] action, byte[] method, byte[] value, byte listType, byte optCount) {
        return this.addFormControl(action, method, value, listType, optCount);
    }

    /**
     * Creates a form control (type 3) and returns its index in controls, which later fields take
     * as their form.
     */
    public final int addFormControl(byte[] action, byte[] method, byte[] value, byte listType, byte optCount) {
        Control form = new Control((byte) 3);
        LayoutEngine.fillForm(form, action, method, value, listType, optCount);
        int index = this.doc.controls.size();
        this.doc.controls.addElement(form);
        return index;
    }

    /**
     * values are cleared first, so refilling a form replaces its action, method and value.
     */
    public static void fillForm(Control form, byte[] action, byte[] method, byte[] value, byte isSelected, byte enabled) {
        form.values.removeAllElements();
        form.values.addElement(action);
        form.values.addElement(method);
        form.values.addElement(value);
        form.params[0] = isSelected;
        form.params[1] = enabled;
    }

    /**
     * A form with three empty values. In renderMode 0 an invalid encoding is replaced with 20003.
     */
    public final int addEmptyForm() {
        Control form = new Control((byte) 41);
        form.values.addElement(null);
        form.values.addElement(null);
        form.values.addElement(null);
        int index = this.doc.controls.size();
        this.doc.controls.addElement(form);
        if (this.doc.renderMode == 0 && !NetUtil.isValidEncoding(this.doc.encoding)) {
            this.doc.encoding = 20003;
        }
        return index;
    }

    /**
     * Decodes the value and adds a one-line text field with default options.
     */
    public final int addFormField(byte[] name, byte[] value, byte[] action, int rows, int imgWidth, int maxLength, int sub, int form, boolean encoded) {
        String text = null;
        try {
            text = NetUtil.decode(value);
        } catch (Exception es) {
        }
        return this.addTextField(name, text, action, rows, imgWidth, maxLength, sub, form, -1, false, false, encoded, 0);
    }

    /**
     * Adds a text field. Rows are clamped to 1..5: 3 by default when sub is TEXT_AREA, 1 otherwise.
     * maxLength outside 1..8192 becomes 8192 and is stored high byte first. For example, 3 rows at
     * font height 16 give 3 × 20 + 4 = 64.
     */
    public final int addTextField(byte[] name, String value, byte[] action, int rows, int imgWidth, int maxLength, int sub, int form, int extra, boolean password, boolean readOnly, boolean encoded, int tag) {
        if (rows <= 0 && sub == NodeCodec.TEXT_AREA) {
            rows = 3;
        }
        if (rows <= 0) {
            rows = 1;
        }
        if (rows > 5) {
            rows = 5;
        }
        if (maxLength <= 0 || maxLength > 8192) {
            maxLength = 8192;
        }
        Control field = new Control((byte) 12, (byte) sub);
        field.name = name;
        field.text = value;
        field.textBytes = NetUtil.encode(value);
        field.action = action;
        field.formIndex = form;
        field.extra = extra;
        field.password = password;
        field.readOnly = readOnly;
        field.encoded = encoded;
        field.params[0] = (byte) rows;
        field.params[1] = (byte) imgWidth;
        field.params[2] = (byte) (maxLength >> 8);
        field.params[3] = (byte) maxLength;
        // The tag value follows the four option bytes, from params index 4.
        NetUtil.putInt(field.params, 4, tag);
        this.emitOp(12, sub);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(field);
        NetUtil.charWidth(this.baseFont, ' ');
        int ih = NetUtil.fontHeight(this.baseFont);
        int iw = this.lineWidth - (this.margin << 1);
        // Each row is the font height plus 4.
        int height = rows * (ih + 4);
        int border = 4;
        height += border;
        // The field spans the line inside both margins; the return value is always -1.
        this.appendBox(iw, height, false);
        return -1;
    }

    /**
     * A text input with subtype -120 whose button label is stored encoded in params.
     */
    private int addTextInput(byte[] name, String value, byte[] action, String button, int form) {
        Control field = new Control((byte) 12, (byte) -120);
        field.name = name;
        field.text = value;
        try {
            field.params = NetUtil.encode(button);
        } catch (Exception es) {
        }
        field.action = action;
        field.formIndex = form;
        this.emitOp(12, -120);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(field);
        int ih = NetUtil.fontHeight(this.baseFont);
        int iw = this.lineWidth - (this.margin << 1);
        // An odd font height is rounded up, so height 15 gives 16 + 4 + 8 = 28.
        if ((ih & 1) != 0) {
            ++ih;
        }
        int height = ih + 4;
        height += 8;
        this.appendBox(iw, height, false);
        return -1;
    }

    /**
     * Adds a checkbox or radio control with an 18 by 18 box and returns -1.
     */
    public final int addCheckbox(byte[] name, byte[] value, int form, boolean checked, int sub, byte[] action, boolean readOnly, boolean emphasized) {
        Control box = new Control((byte) 12, (byte) sub);
        box.name = name;
        try {
            box.text = NetUtil.decode(value);
        } catch (Exception es) {
        }
        // An empty value is submitted as "on".
        if (NetUtil.isEmpty(box.text)) {
            box.text = "on";
        }
        box.textBytes = value;
        box.action = action;
        box.formIndex = form;
        box.checked = checked;
        box.defaultChecked = checked;
        box.readOnly = readOnly;
        box.emphasized = emphasized;
        this.emitOp(12, sub);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(box);
        this.appendBox(18, 18, false);
        return -1;
    }

    /**
     * Button without the height and charset options.
     */
    public final int addFormButton(byte[] name, byte[] value, byte[] label, int form, int sub, byte[] flags, byte[] action) {
        return this.addFormButton(name, value, label, form, sub, flags, action, -1, -1);
    }

    public final int addFormButton(byte[] name, byte[] value, byte[] label, int form, int sub, byte[] flags, byte[] action, int height, int charset) {
        Control button = new Control((byte) 12, (byte) sub);
        button.name = name;
        try {
            button.text = NetUtil.decode(value);
        } catch (Exception es) {
        }
        try {
            button.label = NetUtil.decode(label);
        } catch (Exception es) {
        }
        String alt = button.label;
        // The shown text falls back to the value and then to fixed strings for submit and reset,
        // but not while suppressLayout is 1.
        if (NetUtil.isEmpty(alt) && this.suppressLayout != 1) {
            alt = button.text;
        }
        if (NetUtil.isEmpty(alt) && this.suppressLayout != 1) {
            if (sub == NodeCodec.SUBMIT || sub == 28) {
                alt = button.label = WebClient.strings[0];
            } else if (sub == NodeCodec.RESET) {
                alt = button.label = WebClient.strings[1];
            }
        }
        button.action = action;
        // Bit 1 of the first flag byte marks the button emphasized.
        if (flags != null && flags.length > 0) {
            button.emphasized = (flags[0] & 2) != 0;
        }
        button.formIndex = form;
        button.textBytes = NetUtil.encode(button.text);
        int iw = NetUtil.stringWidth(this.baseFont, alt);
        int ih = NetUtil.fontHeight(this.baseFont);
        // The box is the text width plus 30, capped at the line, and the font height plus 6 high.
        int is = ih + 6;
        iw += 30;
        int lineW = this.lineWidth - (this.margin << 1);
        if (iw > lineW) {
            iw = lineW;
        }
        this.emitOp(12, sub);
        int opIndex = this.doc.itemIndex;
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(button);
        this.appendBox(iw, is, false);
        try {
            // Trailing payload: 0 for no options, or 1 followed by a presence byte and int for
            // height and then for charset.
            if (height == -1 && charset == -1) {
                this.layoutOut.writeByte(0);
            } else {
                this.layoutOut.writeByte(1);
                if (height == -1) {
                    this.layoutOut.writeByte(0);
                } else {
                    this.layoutOut.writeByte(1);
                    this.layoutOut.writeInt(height);
                }
                if (charset == -1) {
                    this.layoutOut.writeByte(0);
                } else {
                    this.layoutOut.writeByte(1);
                    this.layoutOut.writeInt(charset);
                }
            }
        } catch (Exception es) {
        }
        // The item index of the button.
        return opIndex;
    }

    public final int addFileField(byte[] name, int form, byte[] action, byte[] value, byte sub) {
        // The box is placed before the control is created; itemIndex still points at this item
        // when the link is stored.
        this.emitOp(12, sub);
        int iw = this.lineWidth - (this.margin << 1);
        int ih = NetUtil.fontHeight(this.baseFont);
        int h = ih += 8;
        this.appendBox(iw, h, false);
        Control field = new Control((byte) 12, sub);
        field.name = name;
        try {
            // A file field shows a fixed prompt string instead of its value.
            if (sub == NodeCodec.FILE_FIELD) {
                field.text = WebClient.strings[107];
            } else if (value != null) {
                field.text = NetUtil.decode(value);
            }
        } catch (Exception es) {
        }
        field.action = action;
        field.formIndex = form;
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        // Returns the control's index, not the item's.
        int opIndex = this.doc.controls.size();
        this.doc.controls.addElement(field);
        return opIndex;
    }

    /**
     * A hidden field is only a control: it adds no item and no box.
     */
    public final int addHidden(byte[] name, byte[] value, int form, byte[] action) {
        Control field = new Control((byte) 12, NodeCodec.HIDDEN);
        field.name = name;
        field.action = action;
        field.textBytes = value;
        field.formIndex = form;
        try {
            field.text = NetUtil.decode(value);
        } catch (Exception es) {
        }
        int opIndex = this.doc.controls.size();
        this.doc.controls.addElement(field);
        return opIndex;
    }

    /**
     * Like addImage, but the item also gets a control. Returns the item index, or -1 for an
     * empty source.
     */
    public final int addImageButton(int form, byte[] name, byte[] action, byte[] source, byte[] altText, int width, int height, boolean centered) {
        if (source == null || source.length == 0) {
            return -1;
        }
        int tag = -1;
        boolean sizeKnown = width >= 0 && height >= 0;
        if (!sizeKnown) {
            width = Math.abs(width);
            height = Math.abs(height);
        }
        try {
            this.emitOp(12, 8);
            // Unlike addImage, this sets the relayout start even while suppressLayout is set.
            if ((!sizeKnown || width == 0 && height == 0) && this.doc.relayoutStart == -1) {
                this.setLayoutStart(this.doc.itemIndex);
                this.doc.relayoutBreak = (short) this.centerStart;
            }
            if (centered) {
                this.doc.itemFlags[this.doc.itemIndex] = (short) NetUtil.setFlag(this.doc.itemFlags[this.doc.itemIndex], 2);
            }
            tag = this.doc.itemIndex;
            this.appendBox(width, height, centered);
            int index = this.doc.imageSources.size();
            this.layoutOut.writeInt(index);
            this.doc.registerImage(this.doc.itemIndex);
            this.doc.imageSources.addElement(NetUtil.decode(source));
            NetUtil.writeBytes(this.layoutOut, altText);
            Control button = new Control((byte) 12, (byte) 8);
            button.name = name;
            button.action = action;
            button.formIndex = form;
            this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
            this.doc.controls.addElement(button);
        } catch (Exception es) {
        }
        return tag;
    }

    /**
     * Option entries are {label, encoded value, Boolean selected}; addSelect reads the flag and
     * addSelectList the value.
     */
    public static final Object[] newPair(String label, String value, boolean selected) {
        Object[] option = null;
        try {
            option = new Object[]{label, NetUtil.encode(value), new Boolean(selected)};
        } catch (Exception es) {
        }
        return option;
    }

    /**
     * selected -1 becomes 0 when options exist. In multi-select mode, each option whose third
     * element is true starts selected, and initialSelection is a copy. The box is width + 30 wide,
     * capped at the line width and then raised to at least 60, so 100 gives 130.
     */
    public final int addSelect(byte[] name, byte[] action, boolean multiple, boolean readOnly, int form, byte selected, Vector options, int width) {
        Control list = new Control((byte) 12, NodeCodec.SELECT_LIST);
        list.name = name;
        list.action = action;
        list.params[0] = multiple ? (byte) 1 : 0;
        list.readOnly = readOnly;
        list.formIndex = form;
        list.extra = -1;
        // The vector is kept by the control, not copied.
        options.trimToSize();
        list.options = options;
        if (!multiple) {
            if (selected == -1 && options.size() > 0) {
                selected = 0;
            }
            list.selection = new byte[]{selected};
        } else {
            list.selection = new byte[options.size()];
            for (int z = 0; z < list.selection.length; ++z) {
                if (!((Boolean) ((Object[]) list.options.elementAt(z))[2]).booleanValue()) continue;
                list.selection[z] = 1;
            }
        }
        list.initialSelection = new byte[list.selection.length];
        System.arraycopy(list.selection, 0, list.initialSelection, 0, list.initialSelection.length);
        int iw = this.lineWidth - (this.margin << 1);
        int fontHeight = NetUtil.fontHeight(this.baseFont);
        // The box is the font height plus 4 high.
        int ih = fontHeight += 4;
        width += 20 + 10;
        if (width > iw) {
            width = iw;
        }
        if (width < 60) {
            width = 60;
        }
        this.emitOp(12, NodeCodec.SELECT_LIST);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(list);
        this.appendBox(width, ih, false);
        return -1;
    }

    /**
     * A select list whose selection comes from matching selectedValue against each option's
     * encoded value; its box is sized as in addSelect.
     */
    public final int addSelectList(byte[] name, byte[] selectedValue, boolean multiple, int form, int extra, byte selected, Vector options, int width) {
        Control list = new Control((byte) 12, NodeCodec.SELECT_LIST);
        list.name = name;
        list.params[0] = multiple ? (byte) 1 : 0;
        list.formIndex = form;
        list.extra = extra;
        options.trimToSize();
        list.options = options;
        // Multi-select gets one byte per option; single-select keeps the given index.
        if (multiple) {
            list.selection = new byte[options.size()];
        } else {
            list.selection = new byte[]{selected};
        }
        try {
            int index = -1;
            for (int j = 0; j < list.options.size(); ++j) {
                Object[] pair = (Object[]) list.options.elementAt(j);
                // An option matches when its encoded value equals selectedValue; with no match the
                // selection stays as given.
                if (!NetUtil.bytesEqual((byte[]) pair[1], selectedValue)) continue;
                index = j;
                break;
            }
            if (index != -1) {
                if (multiple) {
                    list.selection[index] = 1;
                } else {
                    list.selection[0] = (byte) index;
                }
            }
        } catch (Exception es) {
        }
        list.initialSelection = new byte[list.selection.length];
        System.arraycopy(list.selection, 0, list.initialSelection, 0, list.initialSelection.length);
        int iw = this.lineWidth - (this.margin << 1);
        int fontHeight = NetUtil.fontHeight(this.baseFont);
        int ih = fontHeight += 4;
        width += 20 + 10;
        if (width > iw) {
            width = iw;
        }
        if (width < 60) {
            width = 60;
        }
        this.emitOp(12, NodeCodec.SELECT_LIST);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(list);
        this.appendBox(width, ih, false);
        return -1;
    }

    /**
     * Breaks the line without recording it and sets flag 4 on the current item, so relayout breaks
     * after that item as well.
     */
    public final void endTag() {
        this.breakLine(false, false);
        if (this.doc == null || this.doc.itemIndex < 0) {
            return;
        }
        this.doc.itemFlags[this.doc.itemIndex] = (short) NetUtil.setFlag(this.doc.itemFlags[this.doc.itemIndex], 4);
    }

    public final void addDivider() {
        // Divider of height 1 and style 0 with a fixed color.
        this.addDivider(1, 0, 6908265);
    }

    public final void addDivider(int height, int style, int color) {
        this.appendOp(27);
        // The divider spans the whole page width.
        this.appendBox(this.doc.pageWidth, height, false);
        if (!this.isHidden()) {
            // Lifting baseY by the gap cancels the gap added by the break in endTag. With baseY
            // 100, height 1 and gap 2, baseY becomes 98 and the next line starts at 98 + 1 + 2 =
            // 101.
            this.baseY -= this.lineGap;
        }
        try {
            this.layoutOut.writeInt(height);
            this.layoutOut.writeInt(style);
            this.layoutOut.writeInt(color);
        } catch (Exception es) {
        }
        this.endTag();
    }

    /**
     * Pushes a background color. Color 0 inherits the enclosing color, except in renderMode 1. With record, the
     * push is recorded on the next item (flag 16 plus a color mark) so relayout can replay it.
     * Each line stores one color, so a change ends a line that already has content.
     */
    public final void pushBackground(int color, boolean record) {
        try {
            this.colorStack.push(new Integer(color));
            // Color 0 does not change the current color except in renderMode 1.
            boolean changed = this.doc.renderMode == 1 || color != 0;
            if (changed) {
                this.currentColor = color;
            }
            if (record) {
                // The push precedes the content it colors, so it is recorded on the item that
                // comes next.
                int next = this.doc.itemIndex + 1;
                this.doc.itemFlags[next] = (short) NetUtil.setFlag(this.doc.itemFlags[next], 16);
                this.doc.colorMarks.addElement(new int[]{this.doc.itemIndex + 1, color});
            }
            if (changed) {
                this.breakLine(false, false);
                this.recordColor();
            }
        } catch (Exception et) {
        }
    }

    /**
     * Pops a background color. With record, the pop is recorded on the current item. The count lives in
     * bits 12 to 15 (mask 61440), so one item holds at most 15. A mark pending for the next item
     * is dropped, so a push and pop with no item between leave no trace.
     */
    public final void popBackground(boolean record) {
        int oldColor = 0;
        try {
            if (!this.colorStack.empty()) {
                // The popped value decides below whether the line must break.
                oldColor = (Integer) this.colorStack.pop();
            }
            // The color in effect becomes the topmost non-zero entry left.
            this.currentColor = this.resolveColor();
        } catch (Exception et) {
            this.currentColor = this.doc.defaultColor;
        }
        boolean updated = this.doc.renderMode == 1 || oldColor != 0;
        if (record) {
            int next = this.doc.itemIndex + 1;
            if (!this.doc.colorMarks.isEmpty() && ((int[]) this.doc.colorMarks.elementAt(this.doc.colorMarks.size() - 1))[0] == next) {
                this.doc.colorMarks.removeElementAt(this.doc.colorMarks.size() - 1);
            }
            // The current item index, or 0 before any item exists.
            int count = this.doc.itemIndex;
            if (count < 0) {
                count = 0;
            }
            if (NetUtil.hasFlag(this.doc.itemFlags[count], 32)) {
                // Adds one to a count already stored, so 2 becomes 3.
                int c = (this.doc.itemFlags[count] & 61440) >>> 12;
                ++c;
                this.doc.itemFlags[count] = (short) (this.doc.itemFlags[count] & ~61440 | c << 12);
            } else {
                this.doc.itemFlags[count] = (short) NetUtil.setFlag(this.doc.itemFlags[count], 32);
                // The first pop on an item stores a count of 1.
                this.doc.itemFlags[count] = (short) (this.doc.itemFlags[count] | 0x1000);
            }
        }
        if (updated) {
            this.breakLine(false, false);
            this.recordColor();
        }
    }

    /**
     * Returns the topmost non-zero color, or the default color when the stack is empty or all zero.
     */
    private int resolveColor() {
        for (int z = this.colorStack.size() - 1; z >= 0; --z) {
            int color;
            if ((color = ((Integer) this.colorStack.elementAt(z)).intValue()) == 0) continue;
            return color;
        }
        return this.doc.defaultColor;
    }

    /**
     * A row control of type -120 whose subtype is bit 0 of the entry's flags; its box is the font
     * height plus 6 high.
     */
    public final void addBookmarkRow(CacheNode attrs) {
        byte flag = (byte) (attrs.flags & 1);
        Control row = new Control((byte) -120, flag);
        row.text = attrs.title;
        row.action = NetUtil.encode(attrs.url);
        row.formIndex = attrs.endIndex;
        row.params[0] = attrs.flags;
        int iw = this.lineWidth - (this.margin << 1);
        int h = NetUtil.fontHeight(this.baseFont);
        int ih = h += 6;
        this.emitOp(-120, flag);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(row);
        this.appendBox(iw, ih, false);
    }

    public final void addObjectItem(Object obj, boolean isForTip) {
        // Subtype 31 for a tip, 30 otherwise; the object is kept as the control's only option.
        int optKind = isForTip ? 31 : 30;
        Control item = new Control((byte) 12, (byte) optKind);
        Vector objs = new Vector(1);
        objs.addElement(obj);
        item.options = objs;
        int iw = this.lineWidth - (this.margin << 1);
        int h = NetUtil.fontHeight(this.baseFont);
        int ih = h += 4;
        this.emitOp(12, optKind);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(item);
        this.appendBox(iw, ih, false);
    }

    /**
     * A row control of type -121; the URL is stored encoded as its name.
     */
    public final void addFileRow(CacheNode attrs) {
        byte flag = (byte) (attrs.flags & 1);
        Control row = new Control((byte) -121, flag);
        row.text = attrs.title;
        row.name = NetUtil.encode(attrs.url);
        row.params[0] = attrs.flags;
        int iw = this.lineWidth - (this.margin << 1);
        int h = NetUtil.fontHeight(this.baseFont);
        int ih = h += 4;
        this.emitOp(-121, flag);
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        this.doc.controls.addElement(row);
        this.appendBox(iw, ih, false);
    }

    /**
     * Height is 1.5 times the font height when i3 is 2, otherwise twice it; font height 16 gives
     * 24 or 32.
     */
    public final void addSpacer(int wgtFrom, int i3) {
        int iw = this.lineWidth - (this.margin << 1);
        int h = i3 == 2 ? NetUtil.fontHeight(this.baseFont) + (NetUtil.fontHeight(this.baseFont) >> 1) : NetUtil.fontHeight(this.baseFont) << 1;
        this.emitOp(-122, 0);
        this.doc.itemLinks[this.doc.itemIndex] = (short) wgtFrom;
        this.appendBox(iw, h, false);
    }

    /**
     * Height is 1.5 times the font height, so 16 gives 24.
     */
    public final void addPadding(int flags) {
        int iw = this.lineWidth - (this.margin << 1);
        int h = NetUtil.fontHeight(this.baseFont);
        int mh = h += NetUtil.fontHeight(this.baseFont) >> 1;
        this.emitOp(-123, 0);
        // flags replaces all flags of this item.
        this.doc.itemFlags[this.doc.itemIndex] = (short) flags;
        this.appendBox(iw, mh, false);
    }

    private void addTimestampOp() {
        // Added only when ad statistics are on; the payload is the current time and a session id.
        if (!WebClient.instance.isAdStatEnabled()) {
            return;
        }
        int iw = this.lineWidth - (this.margin << 1);
        int h = NetUtil.fontHeight(this.baseFont);
        int ih = h += NetUtil.fontHeight(this.baseFont) >> 1;
        this.emitOp(-124, 0);
        try {
            this.layoutOut.writeLong(System.currentTimeMillis());
            this.layoutOut.writeShort(WebClient.instance.getSessionId((short) -1));
        } catch (Exception es) {
        }
        this.appendBox(iw, ih, false);
    }

    public final void addSpecialBlock(String keyword, AppContext context) {
        if (keyword == null) {
            return;
        }
        // Keywords match without regard to case; an unknown keyword adds nothing.
        keyword = keyword.toLowerCase();
        if ("logo_pic".equals(keyword)) {
            this.endTag();
            // The logo image is added as a centered image item and then registered under the same
            // source, so the item receives its picture.
            Image img = NetUtil.loadImage("29");
            int width = img.getWidth();
            int height = img.getHeight();
            this.addImage(NetUtil.encode("ext:li:29"), width, height, true, -1, null);
            this.addPicture("ext:li:29", img);
            this.endTag();
        } else if ("search_box".equals(keyword)) {
            this.endTag();
            // A search form whose text input submits under the name "keyword".
            int tag = this.addForm(NetUtil.encode(AppContext.searchUrl), null, null, (byte) 1, (byte) 0);
            byte[] ba = NetUtil.encode("keyword");
            this.addTextInput(ba, AppContext.searchHint, ba, WebClient.strings[3], tag);
            this.endTag();
        } else {
            if ("url_box".equals(keyword)) {
                this.addUrlBox();
                return;
            }
            if ("history_rec".equals(keyword)) {
                this.addRecentList(0);
            } else if ("favor_admin".equals(keyword)) {
                // Builds a bookmark panel, attaches it to this document and engine, and sets
                // document flag bit 2.
                BookmarkScreen screen = new BookmarkScreen(context, null, 4);
                screen.load();
                screen.attach(this.doc, this);
                this.doc.setPanel(screen);
                this.doc.flags |= 2;
            } else if ("traffic_stat".equals(keyword)) {
                this.endTag();
                // The label sits on its own background, followed by the formatted traffic count.
                this.pushBackground(13094650, true);
                String text = WebClient.strings[21];
                this.addTextAtIndex(text, -1);
                this.popBackground(true);
                this.addTextAtIndex("\u00bb", -1);
                text = NetUtil.formatSize(AppContext.trafficBytes);
                this.addTextAtIndex(text, -1);
                this.endTag();
            } else if ("ver_info".equals(keyword)) {
                this.endTag();
                // A single text line with the version from AppContext.version.
                this.addTextAtIndex(new StringBuffer().append("NOVAWEB V").append(AppContext.version).append(" ").append("JAVA").append(" pf").append("70").append("(").append("EN").append(")Build time ").append("10051816").append("(\u043f\u0435\u0440\u0435\u0432\u0451\u043b Sample)").toString(), -1);
                this.endTag();
            } else if ("dw_adv".equals(keyword)) {
                this.addTimestampOp();
            }
        }
    }

    /**
     * A text input prefilled with the current URL.
     */
    public final void addUrlBox() {
        byte[] ba = NetUtil.encode("ext:uip");
        this.addTextInput(ba, AppContext.currentUrl, ba, WebClient.strings[2], -1);
    }

    public final void addHistoryRec() {
        this.addRecentList(0);
    }

    /**
     * Adds history entries newest first, each as ">" and a link with its title shortened to fit.
     * With startNum 0, the tenth entry is followed by a link to the full history page and the list
     * stops.
     */
    public final void addRecentList(int startNum) {
        this.endTag();
        int i = 0;
        CacheNode entry = null;
        for (int s = AppContext.history.size() - 1; s >= 0; --s) {
            entry = (CacheNode) AppContext.history.elementAt(s);
            // Titles are cut to the line width minus 40 minus the cursor.
            String label = NetUtil.ellipsize(entry.title, this.lineWidth - 40 - this.cursorX, this.font, "..");
            byte[] gt = NetUtil.encode(">");
            this.addTextBytes(gt, -1);
            byte[] gtxt = NetUtil.encode(label);
            int link = this.addLink(-1, -1, false, false, entry.flags, NetUtil.encode(entry.url));
            this.addTextBytes(gtxt, link);
            this.endTag();
            if (startNum == 0 && i == 9) {
                gt = NetUtil.encode(">");
                this.addTextBytes(gt, -1);
                label = WebClient.strings[11];
                gtxt = NetUtil.encode(label);
                link = this.addLink(-1, -1, false, false, entry.flags, NetUtil.encode("ext:lp:lp_history"));
                this.addTextBytes(gtxt, link);
                break;
            }
            ++i;
        }
        this.endTag();
    }

    public final void addTrafficLine(int type) {
        // Type 1 adds a bold heading line; the others add a label pair; any other type adds only
        // the final break.
        switch (type) {
            case 1: {
                this.breakLine(false, false);
                this.pushBold();
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(WebClient.strings[85], -1);
                this.breakLine(false, false);
                this.popFont();
                break;
            }
            case 4: {
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(new StringBuffer().append(WebClient.strings[79]).append(WebClient.strings[83]).toString(), -1);
                break;
            }
            case 2: {
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(new StringBuffer().append(WebClient.strings[78]).append(WebClient.strings[82]).toString(), -1);
                break;
            }
            case 8: {
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(new StringBuffer().append(WebClient.strings[80]).append(WebClient.strings[84]).toString(), -1);
                break;
            }
            case 32: {
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(new StringBuffer().append(WebClient.strings[80]).append(WebClient.strings[89]).toString(), -1);
                break;
            }
            case 16: {
                this.addTextAtIndex(" ", -1);
                this.addTextAtIndex(WebClient.strings[88], -1);
            }
        }
        this.breakLine(false, false);
    }

    public final void addPairRow(String t1, String t2) {
        // Both texts are required; with either one empty nothing is added.
        if (t1 == null || t1.length() == 0) {
            return;
        }
        if (t2 == null || t2.length() == 0) {
            return;
        }
        // The first text goes on its own background on one line, the second on the next.
        this.pushBackground(11908533, true);
        String text = t1 == null ? " " : t1;
        this.addTextAtIndex(text, -1);
        this.popBackground(true);
        this.endTag();
        text = t2 == null ? " " : t2;
        this.addTextAtIndex(text, -1);
        this.endTag();
    }

    /**
     * Looks up the first entry matching action and, if there is one, loads its page content into
     * this document through this engine.
     */
    public final void addSearchResult(String action, AppContext context) {
        context.getAdCache();
        CacheNode template = AdCache.pageTemplate();
        Vector entries = NodeCodec.find(context.getEntries(), action, template, context);
        CacheNode entry = null;
        if (entries != null && entries.size() > 0) {
            entry = (CacheNode) entries.elementAt(0);
        }
        if (entry != null) {
            context.getAdCache().loadPage(this.doc, entry, this, 0);
            NetUtil.release(entry);
        }
    }

    /**
     * Stores the text in extraData and adds an item (opcode 45) holding its offset, placed as a
     * centered box of 7/8 of the line by 3/4 of the view. With lineWidth 240 and viewHeight 320
     * the box is 210 by 240.
     */
    public final void addFormText(String text) {
        byte[] content = NetUtil.encode(text);
        if (content == null || content.length == 0) {
            return;
        }
        // If writing fails, the item stores -1.
        int bufOff = -1;
        try {
            bufOff = this.doc.extraData.size();
            NetUtil.writeBytes(this.extraOut, content);
        } catch (Exception e) {
        }
        this.appendOp(45);
        try {
            this.layoutOut.writeInt(bufOff);
        } catch (IOException e) {
        }
        this.appendBox(this.lineWidth - (this.lineWidth >> 3), this.doc.viewHeight - (this.doc.viewHeight >> 2), true);
    }

    /**
     * Drops the decode buffer; addTextBytes allocates a new one when needed.
     */
    public final void clearText() {
        if (this.textBuffer != null) {
            this.textBuffer.setLength(0);
            this.textBuffer = null;
        }
    }

    /**
     * Same as pushState with both values given.
     */
    public final void pushFont(int style, int size) {
        this.pushState(style, size);
    }

    // Lays out the table opened at tableIndex cell by cell; returns how many items it covered, or 0 if it does not fit.
    private int layoutTable(int tableIndex) {
        // Only tables closed by endTable (offset -2) are expanded. A result of 0 makes the
        // caller lay out the table's contents as ordinary items.
        if (this.doc.itemOffsets[tableIndex] != -2) {
            return 0;
        }
        // Each row is a Vector of cells, and each cell is an int pair {first item, last item}.
        Vector rows = this.tableRows(tableIndex);
        if (rows == null || rows.size() <= 0) {
            return 0;
        }
        int count = ((Vector) rows.elementAt(0)).size();
        if (count == 0) {
            return 0;
        }
        // Every row must have as many cells as the first; otherwise the table is not expanded.
        for (int k = 1; k < rows.size(); ++k) {
            if (((Vector) rows.elementAt(k)).size() == count) continue;
            return 0;
        }
        int[] minWidths = new int[count];
        int[] preferredWidths = new int[minWidths.length];
        // For each column, minWidths gets the minimum width: the widest non-text item, or the first
        // up-to-3 characters of text. preferredWidths gets the preferred width: the widest line in the
        // cell, with lines split at flag 4.
        for (int n = 0; n < minWidths.length; ++n) {
            for (int m = 0; m < rows.size(); ++m) {
                int[] cell = (int[]) ((Vector) rows.elementAt(m)).elementAt(n);
                int minWidth = 0;
                // Minimum width of this cell.
                for (int x = cell[0]; x <= cell[1]; ++x) {
                    if (!NetUtil.isText(this.doc.itemTypes[x], this.doc.itemSubtypes[x])) {
                        int cellWidth = this.doc.itemWidth[x];
                        // An image whose placed width differs from a known natural width counts at
                        // its natural width.
                        if (NetUtil.isImage(this.doc.itemTypes[x], this.doc.itemSubtypes[x]) && this.doc.itemWidth[x] != this.doc.naturalWidth[x] && this.doc.naturalWidth[x] >= 0) {
                            cellWidth = this.doc.naturalWidth[x];
                        }
                        if (cellWidth > 0) {
                            minWidth = Math.max(minWidth, cellWidth);
                        }
                    } else {
                        int pos = this.doc.itemOffsets[x];
                        if (this.doc.itemSubtypes[x] == 0) {
                            pos += 4;
                        }
                        int runFont = NetUtil.readInt(this.doc.layoutBytes, pos += 8);
                        int textIndex = NetUtil.readInt(this.doc.layoutBytes, pos += 4);
                        char[] chars = (char[]) this.doc.texts.elementAt(textIndex);
                        minWidth = Math.max(minWidth, NetUtil.substringWidth(runFont, chars, 0, Math.min(3, chars.length)));
                    }
                }
                minWidths[n] = Math.max(minWidths[n], minWidth);
                int lineW = 0;
                int areaW = 0;
                // Preferred width of this cell: the widest row of items, with rows split at items
                // carrying flag 4.
                for (int z = cell[0]; z <= cell[1]; ++z) {
                    int rowW;
                    if (NetUtil.isText(this.doc.itemTypes[z], this.doc.itemSubtypes[z])) {
                        if (this.doc.itemWidth[z] < 0) {
                            int pos = this.doc.itemOffsets[z];
                            if (this.doc.itemSubtypes[z] == 0) {
                                pos += 4;
                            }
                            int runFont = NetUtil.readInt(this.doc.layoutBytes, pos += 8);
                            int textIndex = NetUtil.readInt(this.doc.layoutBytes, pos += 4);
                            char[] chars = (char[]) this.doc.texts.elementAt(textIndex);
                            // A wrapped text run counts as a full line when over 64 characters,
                            // else at its measured width.
                            rowW = chars.length > 64 ? this.lineWidth : NetUtil.substringWidth(runFont, chars, 0, chars.length);
                        } else {
                            rowW = this.doc.itemWidth[z];
                        }
                    } else {
                        rowW = this.doc.itemWidth[z];
                    }
                    if (NetUtil.isImage(this.doc.itemTypes[z], this.doc.itemSubtypes[z]) && this.doc.itemWidth[z] != this.doc.naturalWidth[z] && this.doc.naturalWidth[z] >= 0) {
                        rowW = this.doc.naturalWidth[z];
                    }
                    if (rowW > 0) {
                        areaW += rowW + this.charSpacing;
                    }
                    if (!NetUtil.hasFlag(this.doc.itemFlags[z], 4)) continue;
                    lineW = Math.max(lineW, areaW);
                    areaW = 0;
                }
                lineW = Math.max(lineW, areaW);
                preferredWidths[n] = Math.max(preferredWidths[n], lineW);
            }
        }
        int totalW = 0;
        // Each column adds 2 for its separator; if even the minimum widths do not fit, the table
        // is not expanded.
        for (int h = 0; h < minWidths.length; ++h) {
            totalW += minWidths[h] + 2;
        }
        if (totalW > this.lineWidth) {
            return 0;
        }
        totalW = 0;
        for (int h = 0; h < preferredWidths.length; ++h) {
            totalW += preferredWidths[h] + 2;
        }
        int[] columnWidths = null;
        if (totalW >= this.lineWidth) {
            // Shrink columns proportionally, pinning any column that would drop below its minimum width.
            columnWidths = new int[preferredWidths.length];
            // Space to share: the line width less 2 per column.
            int spare = this.lineWidth - (columnWidths.length << 1);
            boolean[] pinned = new boolean[columnWidths.length];
            while (true) {
                int sum = 0;
                int available = 0;
                for (int i = 0; i < columnWidths.length; ++i) {
                    if (pinned[i]) continue;
                    sum += preferredWidths[i];
                }
                for (int i = 0; i < columnWidths.length; ++i) {
                    if (pinned[i]) continue;
                    // Share of the spare space in proportion to preferred width. With spare 234
                    // and preferred widths 100 and 200, the shares are 78 and 156. If the first
                    // column's minimum is 90, it is pinned at 90, spare drops to 144, and the next
                    // pass gives the second column all 144.
                    int share = spare * preferredWidths[i] / sum;
                    columnWidths[i] = share;
                    if (share < minWidths[i]) {
                        pinned[i] = true;
                        spare -= columnWidths[i] = minWidths[i];
                        available = minWidths[i] - share;
                        break;
                    }
                }
                // A pass that pins no column ends the loop.
                if (available == 0) break;
            }
        } else {
            columnWidths = preferredWidths;
        }
        // The host's margin, width and color are kept so they can be restored after the cells.
        int rowCount = rows.size();
        int hostBase = this.margin;
        int hostWidth = this.lineWidth;
        int hostColor = this.currentColor;
        int left = Integer.MAX_VALUE;
        int right = 0;
        this.lineHeight = 0;
        // The table starts on a fresh line.
        this.breakLine(false, true);
        int hostY = this.baseY;
        int outerBottom = this.baseY;
        // No line entries are added for the cells, so the whole table stays one host line.
        this.inTable = true;
        for (int j = 0; j < rowCount; ++j) {
            Vector row = (Vector) rows.elementAt(j);
            int cellShift = 0;
            int cellBottom = 0;
            for (int x = 0; x < row.size(); ++x) {
                int[] cell = (int[]) row.elementAt(x);
                left = Math.min(cell[0], left);
                right = Math.max(cell[1], right);
                // Each cell of a row starts at the row's top and is laid out at its column's width
                // from the margin.
                this.baseY = outerBottom;
                this.cursorX = this.margin;
                this.lineWidth = columnWidths[x] + this.margin;
                this.lineHeight = 0;
                this.doc.itemIndex = (short) cell[0];
                this.layoutRange(cell[0], cell[1], false);
                // Placed boxes move right by the offset of their column; wrapped text runs keep
                // their stored position and get the offset negated in itemLinks.
                for (int g = cell[0]; g <= cell[1]; ++g) {
                    if (this.doc.itemX[g] >= 0) {
                        this.doc.itemX[g] = (short) (this.doc.itemX[g] + cellShift);
                    } else {
                        this.doc.itemLinks[g] = (short) (-cellShift);
                    }
                }
                this.doc.itemIndex = (short) (cell[1] + 1);
                // The next column starts after this one plus 2.
                cellShift += columnWidths[x] + 2;
                // A row is as tall as its tallest cell.
                cellBottom = Math.max(cellBottom, this.baseY + this.lineHeight);
            }
            outerBottom = cellBottom;
        }
        this.inTable = false;
        // With cursorX at the host width, breakLine below ends the table's line. The line is as
        // tall as all the rows, its first item is the table item, and it has the host color.
        this.cursorX = hostWidth;
        this.baseY = hostY;
        this.lineHeight = outerBottom - hostY;
        this.doc.lineItem[this.doc.lineIndex] = (short) tableIndex;
        this.doc.lineColor[this.doc.lineIndex] = hostColor;
        this.breakLine(false, true);
        this.margin = (byte) hostBase;
        this.lineWidth = hostWidth;
        this.currentColor = hostColor;
        // Items covered, from the smallest first to the largest last. With the table at item 11
        // and cells spanning 12 to 30, it returns 19 and the caller goes on at item 31.
        if (right >= left) {
            return right - left + 1;
        }
        return 0;
    }

    /**
     * Opens a table: a zero-size item (opcode -110) whose itemLinks points at a control holding
     * the rows; firstTable records the document's first table.
     */
    public final void beginTable() {
        this.endTag();
        this.appendOp(-110);
        this.appendBox(0, 0, false);
        this.tableItem = this.doc.itemIndex;
        if (this.doc.firstTable == -1) {
            this.doc.firstTable = this.tableItem;
        }
        this.doc.itemLinks[this.doc.itemIndex] = (short) this.doc.controls.size();
        Control table = new Control((byte) -110);
        this.doc.controls.addElement(table);
        table.options = new Vector();
    }

    public final void endTable() {
        if (this.tableItem != -1) {
            // Offset -2 replaces the table item's payload offset and marks the table complete for
            // layoutTable.
            this.doc.itemOffsets[this.tableItem] = -2;
        }
        // Row and cell calls are ignored from now on until the next beginTable.
        this.tableItem = -1;
    }

    /**
     * Returns the row Vector of the table at tableIndex, or null when that item is not a table or
     * its control index is out of range.
     */
    private Vector tableRows(int tableIndex) {
        if (this.doc.itemTypes[tableIndex] != -110) {
            return null;
        }
        short dataIndex = this.doc.itemLinks[tableIndex];
        if (dataIndex < this.doc.controls.size()) {
            return ((Control) this.doc.controls.elementAt(dataIndex)).options;
        }
        return null;
    }

    /**
     * Each row starts after a line break.
     */
    public final void beginRow() {
        if (this.tableItem == -1) {
            return;
        }
        this.endTag();
        Vector rows = this.tableRows(this.tableItem);
        if (rows != null) {
            rows.addElement(new Vector());
        }
    }

    public final void beginCell() {
        if (this.tableItem == -1) {
            return;
        }
        Vector rows = this.tableRows(this.tableItem);
        // A cell starts at the next item; its end stays -1 until endCell.
        if (rows != null && rows.size() > 0) {
            ((Vector) rows.lastElement()).addElement(new int[]{this.doc.itemIndex + 1, -1});
        }
    }

    /**
     * The open cell ends at the current item.
     */
    public final void endCell() {
        if (this.tableItem == -1) {
            return;
        }
        Vector rows = this.tableRows(this.tableItem);
        if (rows != null && rows.size() > 0) {
            ((int[]) ((Vector) rows.lastElement()).lastElement())[1] = this.doc.itemIndex;
        }
    }

    /**
     * Adds text at a given box rather than at the cursor. The payload follows the addCharsMode
     * order, with style 0 and the color unblended; zero width or height is measured from the text,
     * and the break data {0} marks one box.
     */
    public final void addRawText(int x, int y, int w, int h, byte[] text, int color, int style, int size, int linkIndex) {
        try {
            if (linkIndex == -1) {
                this.appendOp(0);
            } else {
                this.emitOp(4, 0);
                this.layoutOut.writeInt(linkIndex);
            }
            this.layoutOut.writeInt(color);
            this.layoutOut.writeInt(0);
            this.layoutOut.writeInt(NetUtil.styleFont(style, size));
            if (this.doc.texts == null) {
                this.doc.texts = new Vector();
            }
            this.layoutOut.writeInt(this.doc.texts.size());
            char[] chars = NetUtil.decodeChars(text);
            this.doc.texts.addElement(chars);
            if (w == 0) {
                w = NetUtil.charsWidth(NetUtil.styleFont(style, size), chars);
            }
            if (h == 0) {
                h = NetUtil.fontHeight(NetUtil.styleFont(style, size));
            }
            this.setBox(x, y, w, h);
            this.layoutOut.writeShort(this.doc.addBreaks(this.doc.itemIndex, new int[]{0}));
        } catch (Exception e) {
        }
    }

    /**
     * Opcode 11 at a given box with one int payload.
     */
    public final void addOpPlain(int dataValue, int x, int y, int w, int h) {
        this.appendOp(11);
        this.setBox(x, y, w, h);
        try {
            this.layoutOut.writeInt(dataValue);
        } catch (Throwable e) {
        }
    }

    /**
     * Opcode 14 becomes the new anchor, and the previous anchor's itemLinks points to it, chaining
     * anchors in order. The box is placed before the hidden byte and tag index are written.
     */
    public final void addOpByte(int l, int t, int w, int h, int hidden, int highlightTagIndex) {
        short previousAnchor = this.anchorIndex;
        this.appendOp(14);
        this.anchorIndex = this.doc.itemIndex;
        if (previousAnchor != -1) {
            this.doc.itemLinks[previousAnchor] = this.anchorIndex;
        }
        this.setBox(l, t, w, h);
        try {
            this.layoutOut.writeByte(hidden);
            this.layoutOut.writeShort(highlightTagIndex);
        } catch (Throwable e) {
        }
    }

    /**
     * Opcode 13 at a given box, followed by two bytes, a short offset and image data.
     */
    public final void addOpBytes(int l, int t, int w, int h, int indexIndex, int commandIndexToDrop, int yOffset, byte[] imageData) {
        this.appendOp(13);
        this.setBox(l, t, w, h);
        try {
            this.layoutOut.writeByte(indexIndex);
            this.layoutOut.writeByte(commandIndexToDrop);
            this.layoutOut.writeShort(yOffset);
            NetUtil.writeBytes(this.layoutOut, imageData);
        } catch (Throwable e) {
        }
    }

    /**
     * Opcode -126 at a given box, with no payload.
     */
    public final void addOpRect(int l, int t, int w, int h) {
        this.appendOp(-126);
        this.setBox(l, t, w, h);
    }

    /**
     * Places the current item at a given box, offset by the anchor's position when the item is not
     * the anchor itself.
     */
    public final void setBox(int l, int t, int w, int h) {
        this.recordItemLine();
        int xOffset = 0;
        int yOffset = 0;
        // With no anchor, hidden stays true, so the placed size is 0 by 0 while the natural size
        // keeps w and h.
        boolean hidden = true;
        if (this.anchorIndex != -1) {
            if (this.doc.itemIndex != this.anchorIndex) {
                xOffset = this.doc.itemX[this.anchorIndex];
                yOffset = this.doc.itemY[this.anchorIndex];
            }
            // flush makes bytes written through layoutOut readable in layoutBytes.
            this.doc.flush();
            int flags = this.doc.layoutBytes[this.doc.itemOffsets[this.anchorIndex]];
            // Bit 0 of the anchor payload's first byte decides whether the box shows.
            hidden = (flags & 1) != 0;
        }
        this.doc.itemX[this.doc.itemIndex] = (short) (l += xOffset);
        this.doc.itemY[this.doc.itemIndex] = t += yOffset;
        this.doc.itemWidth[this.doc.itemIndex] = hidden ? 0 : (short) w;
        this.doc.itemHeight[this.doc.itemIndex] = hidden ? 0 : h;
        this.doc.naturalWidth[this.doc.itemIndex] = (short) w;
        this.doc.naturalHeight[this.doc.itemIndex] = h;
        if (this.doc.itemIndex != this.anchorIndex) {
            // The extent grows to the box's bottom plus 4, at least contentHeight, and at most
            // maxExtent. With t 100, h 20 and contentHeight 90 it is 124.
            this.doc.setExtent(-1, Math.min(this.maxExtent, Math.max(t + h + 4, this.doc.contentHeight)));
        }
    }

    /**
     * Opens a block: a forced break, the host geometry saved, the line narrowed by twice the
     * margin and the margin raised by 8. With lineWidth 240 and margin 3 this gives 234 and 11.
     */
    public final void beginBlock() {
        this.inBlock = true;
        this.breakLine(true, false);
        this.savedWidth = this.lineWidth;
        this.savedUnit = this.lineUnit;
        this.savedMargin = this.margin;
        this.lineWidth -= this.savedMargin << 1;
        this.lineUnit = this.lineWidth >> 4;
        this.margin += 8;
        this.cursorX = this.margin;
    }

    /**
     * Closes a block. With record, the block start's itemLinks stores the block's last item, where
     * relayout closes it again.
     */
    public final void endBlock(int startIndex, boolean record) {
        if (record) {
            this.doc.itemLinks[startIndex] = this.doc.itemIndex;
        }
        // The block start's height spans from its top to the current line's bottom plus two gaps.
        // With itemY 100, baseY 180, lineHeight 16 and gap 2 the height is 100.
        int len = this.baseY - this.doc.itemY[startIndex] + this.lineHeight + (this.lineGap << 1);
        this.doc.itemHeight[startIndex] = len;
        this.lineHeight += (this.lineGap << 1) + this.lineGap;
        // The block's line starts at the block start item and takes the current color.
        this.doc.lineItem[this.doc.lineIndex] = (short) startIndex;
        this.doc.lineColor[this.doc.lineIndex] = this.currentColor;
        this.inBlock = false;
        this.lineWidth = this.savedWidth;
        this.lineUnit = this.savedUnit;
        this.margin = this.savedMargin;
        // The host geometry is back, and a forced break moves below the block.
        this.breakLine(true, false);
    }

    /**
     * Adds a block start (opcode -125) with two int fields, places its bar, and sets the relayout
     * start here when none is set. Returns the item index.
     */
    public final int addBlockStart(int fillerIndex, int blockStart) {
        this.appendOp(-125);
        try {
            this.layoutOut.writeInt(fillerIndex);
            this.layoutOut.writeInt(blockStart);
        } catch (Exception e) {
        }
        this.appendBox(this.lineWidth - (this.margin << 1), 10 - this.lineGap, false);
        this.setLayoutStart(this.doc.itemIndex);
        return this.doc.itemIndex;
    }

    private void setLayoutStart(short opIndex) {
        // Only the first start point counts until relayout clears it; the color stack is copied
        // then so layoutFrom can restore it.
        if (this.doc.relayoutStart == -1) {
            this.doc.relayoutStart = opIndex;
            if (this.startColors == null) {
                this.startColors = new Stack();
            } else {
                this.startColors.removeAllElements();
            }
            LayoutEngine.copyStack(this.colorStack, this.startColors);
        }
    }

    /**
     * Copies bottom to top, so dest keeps the same order as source.
     */
    private static void copyStack(Stack source, Stack dest) {
        int c = source.size();
        for (int i = 0; i < c; ++i) {
            dest.push(source.elementAt(i));
        }
    }

    /**
     * Sets the shared defaults again to the static initializer's values.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ai");
        defaultMargin = 3;
        defaultLineGap = 2;
        defaultSpacing = 2;
    }

    /**
     * Zeroes the shared defaults; engines created afterward start with margin, gap and spacing 0.
     */
    public static void staticSuperCleaningRoutine() {
        defaultMargin = 0;
        defaultLineGap = 0;
        defaultSpacing = 0;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
