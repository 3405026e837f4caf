/*
 * Turns page content into a laid-out item list inside a ListModel. Each append call first emits an
 * opcode item with appendOp or emitOpcode, which records where the item's payload starts in
 * mainStream. It then writes that payload, or a link record to auxStream, and places the item with
 * addItem or wrapText. Those advance cursorX and cursorY and call breakLine, which appends line
 * records (lineY, lineColors, lineStarts). A font stack and a color stack track nested styles and
 * groups. initLayout or setSize must run before any append, because it creates the streams. When
 * images of unknown size were added, flush replays placement from the first such item using the
 * recorded stream and flags.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Keeps only the cursor, style and stream state; every measurement and record it produces lives in
 * the ListModel it was created with.
 */
public final class PageTypesetter {

	/**
	 * Target model; nearly every method writes into its parallel arrays indexed by itemIndex or
	 * lineIndex.
	 */
	private ListModel      layout       = null;
	/**
	 * Font ids pushed by pushFont; the bottom entry pushed by the constructor is never popped.
	 */
	private Stack          indexStack   = null;
	/**
	 * Top of indexStack; appendChars writes it into each text record as the font id.
	 */
	private Integer        currentIndex = null;
	/**
	 * Font used to measure text in wrapText; replayFrom overwrites it with the font stored in each
	 * text record.
	 */
	private int            fontId       = 0;

	/**
	 * Holds a font id, not a color: the constructor sets it from defaultFontId or smallFontId, and
	 * form controls size themselves with fontHeight(defaultColor).
	 */
	public int             defaultColor   = 0;
	/**
	 * Group colors opened by openGroup; the bottom entry is the page background, and closeGroup
	 * picks the innermost non-zero entry.
	 */
	private Stack          colorStack     = null;
	public int             background     = -1140850689;
	/**
	 * Color stamped on each new line in lineColors, and the background that adjustContrast
	 * compares text colors against.
	 */
	private int            currentColor   = -1140850689;

	/**
	 * Bit 1 is set by setNoWrap and cleared by clearNoWrap; the whole word is copied into each
	 * following text record.
	 */
	private int            flags          = 0;
	/**
	 * This starting value is a sentinel for no mark; clearMark restores it, and appendChars uses
	 * highlightColor for link text while it is in place.
	 */
	private int            pendingMark    = -1577058305;
	private int            highlightColor = -1560281089;

	/**
	 * Usable line width in pixels; viewSize[0] overrides it in the constructor and again in
	 * replayFrom.
	 */
	private int            lineWidth      = AppContext.defaultWidth;
	/**
	 * Horizontal pen position; resetLine zeroes it and breakLine lifts it to marginX.
	 */
	private int            cursorX        = 0;
	/**
	 * Top of the current line; it only grows, by pendingSpace plus gapX per line break.
	 */
	public int             cursorY        = 0;
	/**
	 * Height of the tallest item on the current line, kept by updateExtent and added to cursorY
	 * when the line ends.
	 */
	private int            pendingSpace   = 0;

	public static int      DEFAULT_MARGIN;
	public static int      DEFAULT_GAP;
	public static int      DEFAULT_LEADING;

	public int             marginX  = DEFAULT_MARGIN;
	public int             gapX     = DEFAULT_GAP;
	public int             leading  = DEFAULT_LEADING;

	/**
	 * Set by breakLine when the new line's first item is not yet known; the next appendOp, or the
	 * matching checks in replayFrom, then store that item's index in lineStarts.
	 */
	private boolean        pendingFlush = false;
	private DataOutputStream mainOut    = null;
	private DataOutputStream auxOut     = null;
	/**
	 * Block opened by beginItem; while its kind is 0, items added inside it take no space and only
	 * record fixed sizes.
	 */
	private Bookmark       currentItem   = null;
	/**
	 * Index of the first item in a run of centered items on the current line, or -1 when no run is
	 * open; addItem re-centers the whole run as items join.
	 */
	private int            wrapStart    = -1;
	/**
	 * Reused by addBytes for decoding, so each call clears it instead of allocating; releaseBuffer
	 * drops it.
	 */
	private StringBuffer   textBuffer   = null;

	static {
		MultiME.classLoaded("au");
		// The instance fields marginX, gapX and leading copy these defaults when each typesetter
		// is constructed, so later changes only affect new instances.
		DEFAULT_MARGIN = 3;
		DEFAULT_GAP = 3;
		DEFAULT_LEADING = 2;
	}

	/**
	 * Shorthand for a full style reset in view mode 0.
	 */
	public static PageTypesetter create(ListModel layout) {
		return create(layout, true, 0);
	}

	public static PageTypesetter create(ListModel layout, boolean resetStyle) {
		return create(layout, resetStyle, 0);
	}

	/**
	 * A null layout is rejected; any throwable, including the constructor's, is rethrown unchanged
	 * through rethrowUnchecked, so callers receive it without a throws clause.
	 */
	public static PageTypesetter create(ListModel layout, boolean resetStyle, int viewMode) {
		try {
			if (layout == null)
				throw new Exception(" TypesetEngine Construct Null ");
			return new PageTypesetter(layout, resetStyle, viewMode);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Only with resetStyle are the font and color stacks created and seeded; pushFont, popState,
	 * openGroup and closeGroup read them.
	 */
	private PageTypesetter(ListModel layout, boolean resetStyle, int viewMode) {
		this.layout = layout;
		if (resetStyle) {
			indexStack   = new Stack();
			colorStack   = new Stack();
			currentColor = background = this.layout.backgroundColor;
			// View mode 0 uses the default width and font, mode 1 the compact width and small
			// font; any other mode keeps the field initial values.
			switch (viewMode) {
			case 0:
				lineWidth    = AppContext.defaultWidth;
				defaultColor = this.layout.defaultFont = FileUtil.defaultFontId();
				break;
			case 1:
				lineWidth    = AppContext.compactWidth;
				defaultColor = this.layout.defaultFont = FileUtil.smallFontId;
				break;
			}
			// A model-supplied view size wins over the width chosen by view mode.
			if (this.layout.viewSize != null)
				lineWidth = this.layout.viewSize[0];
			if ("ext:lp:lp_navi".equals(this.layout.url))
				gapX = 1;

			// Seeds the font stack with the default size, giving popState a base entry it never
			// removes, and the color stack with the background.
			int size = FileUtil.getFont(defaultColor).getSize();
			pushFont(0, 0, size);
			colorStack.push(new Integer(currentColor));
		}
	}

	/**
	 * Sizes a fresh layout; the two values go to initLayout as document length and image capacity.
	 */
	public final void setSize(int width, int height) {
		initLayout(width, height, true, true);
	}

	/**
	 * With resetLayout, allocates every model table from the two sizes. Example: docLength 4096
	 * exceeds 2048, so items start at 128 and lines at 64, mainStream holds 4096 bytes and
	 * auxStream 512 (4096 >> 3). The second argument sets the image slot count; imageItems and
	 * imageIndex get one extra entry, filled with -1. The doIndex argument is not read.
	 */
	public final void initLayout(int docLength, int viewportH, boolean resetLayout, boolean doIndex) {
		if (resetLayout && this.layout != null) {
			int initCapacity = 64;
			int capacityIncrement = initCapacity / 2;
			this.layout.docLength = docLength;
			if (this.layout.docLength > 2048) {
				initCapacity = 128;
				capacityIncrement = initCapacity / 2;
			}
			this.layout.growItems(initCapacity);
			this.layout.growLines(capacityIncrement);
			this.layout.imageSlots = (short) viewportH;
			this.layout.images = new Vector(viewportH);
			this.layout.imageData = new Vector(viewportH);
			this.layout.imageUrls = new Vector(viewportH);
			this.layout.imageItems = ListModel.resizeShorts(null, viewportH + 1, -1);
			this.layout.imageIndex = ListModel.resizeShorts(null, viewportH + 1, -1);
			this.layout.groupMarks = new Vector();
			this.layout.formItems = new Vector(initCapacity >> 1);
			this.layout.mainStream = new ByteStream(docLength);
			this.layout.auxStream = new ByteStream(docLength >> 3);
			FileUtil.clearShorts(this.layout.textItems);
		}
		// The data streams are rewrapped even when resetLayout is false, so a later call can
		// attach new writers to the model's existing byte streams.
		mainOut = new DataOutputStream(this.layout.mainStream);
		auxOut = new DataOutputStream(this.layout.auxStream);
	}

	public final void pushStyle(int style) {
		pushFont(0, style, 0);
	}

	public final void pushLayout(int viewMode) {
		// Ignores its argument; pushes style 1 at the current font's size, and popState undoes it.
		pushFont(0, 1, FileUtil.getFont(fontId).getSize());
	}

	public final void pushSize(int size) {
		pushFont(0, 0, size);
	}

	/**
	 * Resolves a font id from style and size, makes it current and pushes it, so each push must be
	 * matched by one popState.
	 */
	private final void pushFont(int paraIndent, int style, int size) {
		if (currentIndex == null)
			fontId = defaultColor;
		fontId = FileUtil.fontFor(style, size);
		currentIndex = new Integer(fontId);
		indexStack.push(currentIndex);
	}

	/**
	 * Returns to the previous font; with only the base entry left the pop is skipped, so extra
	 * pops are harmless.
	 */
	public final void popState() {
		try {
			if (indexStack.size() > 1) {
				indexStack.pop();
				currentIndex = (Integer) indexStack.peek();
				fontId = currentIndex.intValue();
			}
		} catch (Exception ex) {
		}
	}

	public final void setNoWrap() {
		flags |= 1;
	}

	public final void clearNoWrap() {
		flags &= 0xFFFFFFFE;
	}

	/**
	 * Forces a line break that uses a one-pixel gap instead of gapX, then restores gapX for later
	 * lines.
	 */
	public final void layoutFlow() {
		int oldGap = gapX;
		gapX = 1;
		breakLine(true, false);
		gapX = oldGap;
	}

	/**
	 * Fixes content height and pulls scrollY back so the view never runs past the end. Example:
	 * contentHeight 300, view 200, scrollY 150: 300 < 350, so scrollY becomes 100. Content shorter
	 * than the view gives a negative value, clamped to 0.
	 */
	public final void clampScroll() {
		layout.contentHeight = cursorY + pendingSpace;
		int viewH = AppContext.viewHeight;
		if (layout.viewSize != null && layout.viewSize[1] > 0)
			viewH = layout.viewSize[1];
		if (layout.contentHeight < layout.scrollY + viewH)
			layout.scrollY = layout.contentHeight - viewH;
		if (layout.scrollY < 0)
			layout.scrollY = 0;
	}

	/**
	 * Only grows the line height, so the tallest item on a line decides the distance to the next
	 * line.
	 */
	private void updateExtent(int lineH) {
		if (lineH > pendingSpace) {
			pendingSpace = lineH;
			layout.contentHeight = cursorY + pendingSpace;
		}
	}

	/**
	 * True when an item of this width does not fit in the space left, except on an empty line.
	 * Example: lineWidth 240, cursorX 200, width 50 → 50 ≥ 40 → break. At cursorX ≤ marginX an
	 * oversized item stays on the line instead of looping.
	 */
	private final boolean needsBreak(int current) {
		return current >= lineWidth - cursorX && cursorX > marginX;
	}

	/**
	 * Used for link and control items; the second value lands in opArgs, where replayFrom tells
	 * linked text (0) from other linked items.
	 */
	private void emitOpcode(int total, int lineH) {
		appendOp(total);
		layout.opArgs[layout.itemIndex] = (byte) lineH;
	}

	/**
	 * Grows the item tables when within one slot of capacity: by the current count, or by half
	 * once past 1024 (2000 items grow to 3000). The new item's stream offset is the current
	 * mainStream size, so its payload must be written right after this call.
	 */
	private void appendOp(int opcode) {
		ListModel model = layout;
		if (model.itemCount >= model.opcodes.length - 1)
			model.growItems(model.itemCount + (model.itemCount > 1024 ? model.itemCount / 2 : (int) model.itemCount));
		model.itemCount++;
		model.itemIndex++;
		model.opcodes[model.itemIndex] = (byte) opcode;
		this.layout.streamOffsets[layout.itemIndex] = layout.mainStream.size();
		// The first item after a deferred line break becomes that line's starting item.
		if (pendingFlush) {
			recordLineStart();
			pendingFlush = false;
		}
	}

	public final boolean tryBreak() {
		return breakLine(false, false);
	}

	/**
	 * Without force, nothing happens while the line is still empty, so repeated calls do not stack
	 * blank lines. Example: cursorY 20, pendingSpace 14, gapX 3 gives a new line at y 37. With
	 * aligned, the line start is the current item; otherwise it is the next appended item.
	 */
	public final boolean breakLine(boolean force, boolean aligned) {
		if (!force && cursorX <= marginX)
			return false;
		resetLine();
		if (cursorX < marginX)
			cursorX = marginX;

		ListModel model = layout;
		int y = cursorY;
		if (model.lineCount >= model.lineY.length)
			model.growLines(model.lineCount + model.lineCount / 2);
		model.lineCount++;
		model.lineIndex++;
		model.lineY[model.lineIndex] = y;
		model.contentHeight = y;

		layout.lineColors[layout.lineIndex] = currentColor;
		pendingFlush = true;
		if (aligned) {
			recordLineStart();
			pendingFlush = false;
		}
		// An open centered run restarts at the current item, because items on the previous line
		// must not be re-centered with the new line.
		if (wrapStart != -1)
			wrapStart = layout.itemIndex;
		return true;
	}

	/**
	 * Public so callers can advance the pen without adding a line record; breakLine depends on it
	 * for the vertical step.
	 */
	public final void resetLine() {
		cursorX = 0;
		cursorY += pendingSpace + gapX;
		pendingSpace = 0;
	}

	/**
	 * The color is written into every following text record until clearMark; link text then also
	 * uses it instead of highlightColor.
	 */
	public final void setMark(int markerColor) {
		pendingMark = markerColor;
	}

	public final void clearMark() {
		pendingMark = -1577058305;
	}

	private void recordLineStart() {
		layout.lineStarts[layout.lineIndex] = layout.itemIndex;
	}

	private void recordItem() {
		layout.itemLines[layout.itemIndex] = layout.lineIndex;
	}

	private void recordStyle() {
		layout.lineColors[layout.lineIndex] = currentColor;
	}

	/**
	 * Maps the anchor name to the current line top; empty names and names with the focus prefix
	 * are not stored, and a repeated name replaces the earlier position.
	 */
	public final void addAnchor(String anchorName) {
		if (FileUtil.isEmpty(anchorName))
			return;

		String focusPrefix = "ucfocus|";
		if (anchorName.startsWith(focusPrefix)) {
			"normal".equals(anchorName.substring(focusPrefix.length(),
					anchorName.length()).toLowerCase());
			return;
		}
		layout.anchors.put(anchorName, new Integer(cursorY));
	}

	private final boolean inItem() {
		return currentItem != null && currentItem.kind == 0;
	}

	/**
	 * Places one item at the pen and records its line, position and size. Non-centered items close
	 * any open centered run with a break. Centered items either start a run on a fresh line or
	 * join the run and re-center it. Example: lineWidth 240, marginX 3, leading 2, run widths 50
	 * and 40 give total 92; a new 30-wide item gives startPos 3 + (240−3−92−30)/2 = 60, so items
	 * go to 60 and 112 and the new one to 154.
	 */
	private void addItem(int itemWidth, int itemHeight, boolean defaultMargin) {
		int totalWidth = itemWidth;
		int totalHeight = itemHeight;
		// Inside a kind-0 block, a non-zero size is kept as the item's fixed size and the item
		// itself takes no space.
		if (inItem()) {
			if (totalWidth != 0 && totalHeight != 0) {
				layout.fixedWidths[layout.itemIndex] = (short) totalWidth;
				layout.fixedHeights[layout.itemIndex] = (short) totalHeight;
			}
			totalWidth = 0;
			totalHeight = 0;
		}
		boolean r;
		if (!defaultMargin) {
			if (wrapStart != -1) {
				wrapStart = -1;
				breakLine(false, true);
			}
			r = false;
		} else {
			// A centered item after other content on the line gets its own line and opens a new
			// run at itself.
			if (wrapStart == -1 && cursorX > marginX) {
				wrapStart = layout.itemIndex;
				breakLine(true, true);
			} else {
				short end = layout.itemIndex;
				int total = 0;
				// The run continues only if its first item is on this line and not a split text
				// (negative left); the new item is excluded because the loop stops before end.
				if (wrapStart != -1
						&& layout.itemLeft[wrapStart] >= 0
						&& layout.itemTop[wrapStart] == cursorY) {
					for (int idx = wrapStart; idx < end; idx++)
						if (layout.itemWidths[idx] >= 0)
							total += layout.itemWidths[idx] + leading;
					total -= leading;
				} else {
					wrapStart = end;
				}
				// needsBreak measures from the run's packed width, so cursorX is swapped in
				// briefly and then restored.
				int clampedX = cursorX;
				cursorX = total + marginX;
				boolean nb = needsBreak(totalWidth);
				cursorX = clampedX;
				if (!nb) {
					// center the items collected since wrapStart together with the new one
					int startPos = marginX + (lineWidth - marginX - total - totalWidth) / 2;

					int current = startPos;
					for (int idx = wrapStart; idx < end; idx++) {
						if (layout.itemLeft[idx] >= 0)
							layout.itemLeft[idx] = (short) current;
						current += layout.itemWidths[idx] + leading;
					}
					cursorX = current;
				} else {
					breakLine(false, true);
				}
			}
			r = true;
		}
		// Only non-centered items are wrapped here; the centered path already decided its break
		// above.
		if (!r && needsBreak(totalWidth)) {
			breakLine(false, true);
		}
		recordItem();
		updateExtent(totalHeight);
		layout.itemLeft[layout.itemIndex] = (short) cursorX;
		layout.itemTop[layout.itemIndex] = cursorY;
		layout.itemWidths[layout.itemIndex] = (short) totalWidth;
		layout.itemHeights[layout.itemIndex] = totalHeight;
		cursorX += totalWidth;
		// Leading separates items outside a block; inside one, items stay packed at zero width.
		if (!inItem()) {
			cursorX += leading;
		}
	}

	/**
	 * Wraps the characters and stores the resulting break array. During replay (newLine true), the
	 * third argument is the existing slot to overwrite. Otherwise a new slot is appended, doubling
	 * textItems and textLines when full. Returns -1 when wrapText returns null.
	 */
	private int addText(char[] text, boolean newLine, int color, boolean canWrap) {
		int[] lineBreaks = wrapText(text, canWrap);
		short result = -1;
		if (newLine) {
			layout.textLines[color] = lineBreaks;
		} else {
			ListModel model = layout;
			short item = layout.itemIndex;
			short slot;
			if (lineBreaks == null) {
				slot = -1;
			} else {
				if (model.textCount == model.textItems.length - 1) {
					int newLength = model.textItems.length << 1;
					model.textItems = ListModel.resizeShorts(model.textItems, newLength, -1);
					Object[] oldLines = model.textLines;
					Object[] newLines = new Object[newLength];
					if (oldLines != null)
						System.arraycopy(oldLines, 0, newLines, 0, oldLines.length);
					model.textLines = newLines;
				}
				// Pre-increment: the new slot is textCount after this statement, and that value is
				// written into the text record.
				model.textItems[++model.textCount] = item;
				model.textLines[model.textCount] = lineBreaks;
				slot = model.textCount;
			}
			result = slot;
		}
		return result;
	}

	/**
	 * Places text either as one item (result {0}) or as an item split over lines. Text over 64
	 * characters is measured as count times the width of one reference character instead of
	 * summing each glyph. Inside a block, width and height are zero, so the text always fits.
	 */
	private int[] wrapText(char[] chars, boolean r) {
		if (chars == null)
			return null;
		int[] lineBreaks = null;
		try {
			int style = fontId;
			final int charCount = chars.length;
			int textWidth = charCount > 64 ? chars.length
					* FileUtil.charWidth(style, '\u4f60')
					: FileUtil.charsWidth(style, chars);
			int lineHeight = FileUtil.fontHeight(style);
			if (inItem()) {
				textWidth = 0;
				lineHeight = 0;
			}
			int firstCharWidth = FileUtil.charWidth(style, chars[0]);
			boolean fitsToLine;
			// Three cases: fits in the remaining space; wider than a full line (must split); or
			// fits a full line but not the rest of this one. Centered text no wider than twice the
			// remaining room is passed whole to addItem, which decides the break itself.
			if (textWidth <= lineWidth - marginX - cursorX) {
				fitsToLine = true;
			} else if (textWidth > lineWidth - marginX) {
				fitsToLine = false;
				if (firstCharWidth > Math.max(lineWidth - marginX - cursorX, 0)) {
					breakLine(false, true);
				}
			} else {
				if (r && textWidth <= (lineWidth - marginX - cursorX << 1)) {
					fitsToLine = true;
				} else {
					if (firstCharWidth > Math.max(lineWidth - marginX - cursorX, 0)) {
						breakLine(false, true);
					}
					if (r && textWidth <= lineWidth - marginX) {
						breakLine(false, true);
					}
					fitsToLine = textWidth <= lineWidth - marginX - cursorX;
				}
			}
			if (!fitsToLine) {
				if (r) {
					breakLine(false, true);
				} else {
					wrapStart = -1;
				}
			}
			if (fitsToLine) {
				addItem(textWidth, lineHeight, r);
				lineBreaks = new int[] { 0 };
			} else {
				// Split path: the item is not sent to addItem; its start is stored negated so
				// addItem and replayFrom recognize a split item.
				recordItem();
				updateExtent(lineHeight);
				int widthUsed = FileUtil.charWidth(style, '\u4f60');
				int charLen = chars.length;
				int initialCap = widthUsed * charLen / (lineWidth - marginX) + 4;
				int nextItemWidth = FileUtil.charWidth(style, chars[0]);
				lineBreaks = new int[initialCap + 2];

				int lineIdx = 0;
				int segWidth = 0;
				int segStart = 0;
				boolean segIsFirst = true;
				// negative position marks an item split over several lines
				layout.itemLeft[layout.itemIndex] = (short) (-cursorX);
				layout.itemTop[layout.itemIndex] = -cursorY;
				// Each segment fills the room left on its line. Example: lineWidth 100, marginX 3,
				// cursorX 50, 12 chars of width 10. The first room is 47, so the break falls after
				// 4 chars; the next line's room is 94 and holds the last 8. The array becomes {3,
				// 4, 12}: the used length, then each segment's end index.
				for (int i = 0; i < charLen; i++) {
					segWidth += nextItemWidth;
					if (segIsFirst) {
						segStart = lineWidth - cursorX - marginX;
						segIsFirst = false;
					}
					if (i == charLen - 1)
						nextItemWidth = 0;
					else
						nextItemWidth = FileUtil.charWidth(style, chars[i + 1]);
					if (segWidth + nextItemWidth > segStart) {
						if (lineBreaks.length - 1 == lineIdx) {
							lineBreaks = ListModel.resizeInts(lineBreaks, lineBreaks.length
									+ (lineBreaks.length >> 1), 0);
						}
						lineBreaks[++lineIdx] = i + 1;
						cursorX += segWidth;
						if (i != charLen - 1) {
							breakLine(false, true);
						}
						updateExtent(lineHeight);
						segWidth = 0;
						segIsFirst = true;
					}
					if (i == charLen - 1) {
						if (lineBreaks.length - 1 == lineIdx) {
							lineBreaks = ListModel.resizeInts(lineBreaks, lineBreaks.length
									+ (lineBreaks.length >> 1), 0);
						}
						lineBreaks[++lineIdx] = i + 1;
						cursorX += segWidth;
						updateExtent(lineHeight);
						break;
					}
				}
				// Slot 0 holds the number of used entries including itself, since the array
				// usually has spare capacity.
				lineBreaks[0] = lineIdx + 1;
				// Width and height fields hold the negated end pen position rather than a size,
				// for split items only.
				layout.itemWidths[layout.itemIndex] = (short) (-cursorX);
				layout.itemHeights[layout.itemIndex] = -cursorY;
				if (r) {
					breakLine(false, true);
				}
			}
		} catch (Exception e) {
		}
		return lineBreaks;
	}

	public final void flush() {
		flushPendingMark(true);
	}

	/**
	 * Does nothing unless an unknown-size image set replayStart. On OutOfMemoryError it frees
	 * memory and replays from item 1. With clearMark false, replayStart stays set, so a later
	 * flush replays again from the same item.
	 */
	public final void flushPendingMark(boolean clearMark) {
		if (layout.replayStart == -1)
			return;
		try {
			replayFrom(layout.replayStart);
		} catch (OutOfMemoryError err) {
			WebClient.mainController.freeMemory();
			layout.replayStart = 1;
			replayFrom(layout.replayStart);
		}

		if (clearMark) {
			layout.replayStart = -1;
		}
	}

	/**
	 * Re-places every item from mark to the end using stored sizes. Cursor values come from the
	 * mark's stored position, taken as absolute values because split items store them negated.
	 * Line records past the mark's line are dropped, and the color stack restarts at the
	 * background so group flags rebuild it.
	 */
	private void replayFrom(int mark) {
		int markIdx = mark;
		if (layout.viewSize != null)
			lineWidth = layout.viewSize[0];
		cursorX = Math.abs(layout.itemLeft[markIdx]);
		cursorY = Math.abs(layout.itemTop[markIdx]);
		if (FileUtil.hasFlag(layout.itemFlags[markIdx], 2) && cursorX < lineWidth >> 1)
			cursorX = marginX;
		short itemIdx = layout.itemLines[markIdx];
		// The last line keeps the current pendingSpace; otherwise the line height is the distance
		// to the next line. gapX is subtracted because resetLine adds it back.
		pendingSpace = itemIdx == layout.lineCount - 1 ? pendingSpace : layout.lineY[itemIdx + 1] - layout.lineY[itemIdx];
		pendingSpace -= gapX;
		layout.itemIndex = (short) markIdx;
		layout.lineIndex = (short) itemIdx;
		layout.lineCount = (short) (itemIdx + 1);
		pendingFlush = false;
		currentColor = layout.backgroundColor;
		if (colorStack != null) {
			colorStack.removeAllElements();
			colorStack = null;
		}
		colorStack = new Stack();
		colorStack.push(new Integer(currentColor));
		if ("ext:lp:lp_navi".equals(layout.url))
			gapX = 1;
		wrapStart = layout.replayWrapStart;

		try {
			layout.loadStream();
			short closingImgIdx = -1;
			for (int idx = mark; idx < layout.itemCount; idx++) {
				try {
					if (pendingFlush) {
						recordLineStart();
						pendingFlush = false;
					}
					if (FileUtil.hasFlag(layout.itemFlags[idx], 16))
						openGroup(ListModel.groupColor(this.layout, idx), false);
					recordItem();
					if (pendingFlush) {
						recordLineStart();
						pendingFlush = false;
					}
					byte opcode = layout.opcodes[idx];
					byte lineH = layout.opArgs[idx];
					// Opcode 0 is plain text and opcode 4 with argument 0 is linked text; every
					// other item is re-placed with its stored size, or with the fixed size that
					// attachImage or a block recorded.
					if (opcode != 0 && (opcode != 4 || lineH != 0)) {
						if (layout.fixedWidths[idx] > 0 && layout.fixedHeights[idx] > 0) {
							layout.itemWidths[idx] = layout.fixedWidths[idx];
							layout.itemHeights[idx] = layout.fixedHeights[idx];
						}
						addItem(layout.itemWidths[idx], layout.itemHeights[idx],
								FileUtil.hasFlag(layout.itemFlags[idx], 2));
						if (opcode == 27) {
							cursorY -= gapX;
						}
					} else {
						// text record: [link], color, flags, font, text index, line slot
						int baseOffset = layout.streamOffsets[idx];
						if (opcode == 4) {
							baseOffset += 4;
						}
						baseOffset += 8;
						int textStyle = FileUtil.readInt(layout.streamData, baseOffset);
						baseOffset += 4;
						int textIndex = FileUtil.readInt(layout.streamData, baseOffset);
						baseOffset += 4;
						int newLine = FileUtil.readShort(layout.streamData, baseOffset);
						fontId = textStyle;
						addText((char[]) layout.texts.elementAt(textIndex), true,
								newLine, FileUtil.hasFlag(layout.itemFlags[idx], 2));
					}

					// Reopens a block at its header item, and finishes it once the loop reaches
					// the item recorded by finishItem as its end.
					if (opcode == 44) {
						short imgId = layout.itemRefs[idx];
						Bookmark rec;
						if ((rec = (Bookmark) layout.blocks.elementAt(imgId)) != null) {
							beginItem(false, rec, null, 0);
							closingImgIdx = rec.endItem;
						}
					}

					if (pendingFlush) {
						recordLineStart();
						pendingFlush = false;
					}
					if (closingImgIdx != -1 && closingImgIdx == idx) {
						finishItem(false);
						closingImgIdx = -1;
					}
					if (FileUtil.hasFlag(layout.itemFlags[idx], 32)) {
						closeGroup(false);
					}

					if (pendingFlush) {
						recordLineStart();
						pendingFlush = false;
					}
					// Flag 4, set by closeBlock and markBlockEnd, reproduces the original forced
					// line end.
					if (FileUtil.hasFlag(layout.itemFlags[idx], 4)) {
						breakLine(false, false);
					}

					// itemIndex advances in step with idx, so addItem and recordItem write to the
					// replayed item; a failing item is skipped, not retried.
					layout.itemIndex++;
				} catch (Exception e) {
					layout.itemIndex++;
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			// Bit 2 of state is set even when the replay stops on an exception.
			layout.state |= 2;
		}
	}

	/**
	 * Non-positive values are ignored. A new background also becomes the current color and is
	 * pushed as a color-stack entry.
	 */
	public final void setColors(int newBackground, int newHighlight) {
		if (newBackground > 0) {
			ListModel model = this.layout;
			this.background = newBackground;
			model.backgroundColor = newBackground;
			currentColor = newBackground;
			colorStack.addElement(new Integer(currentColor));
		}
		if (newHighlight > 0) {
			this.highlightColor = newHighlight;
		}
	}

	public final void setExtraData(byte[] data) {
		if (data == null)
			return;
		layout.extraData = data;
	}

	public final void addLinkText(String text, String url) {
		int link = writeLinkRecord(-1, -1, false, false, (byte) 0, FileUtil.toBytes(url));
		appendText(text, link);
	}

	public final int addLinkRecord(int target, boolean post, boolean external, byte type, byte[] url) {
		return writeLinkRecord(target, -1, post, external, type, url);
	}

	/**
	 * Appends a link record to auxStream: byte 4, target int, post and external flags, type byte,
	 * url bytes, then the extra int. Returns its offset, which callers pass as the link argument
	 * of the text or image. An empty or null url returns -1, so the text stays plain.
	 */
	public final int writeLinkRecord(int target, int extra, boolean post, boolean external, byte type, byte[] url) {
		int offset = -1;
		if (url != null && url.length != 0) {
			try {
				offset = layout.auxStream.size();
				auxOut.writeByte(4);
				auxOut.writeInt(target);
				auxOut.writeBoolean(post);
				auxOut.writeBoolean(external);
				auxOut.writeByte(type);
				FileUtil.writeBytes(auxOut, url);
				auxOut.writeInt(extra);
			} catch (Exception e) {
			}
			return offset;
		}
		return -1;
	}

	public final void appendBytes(byte[] data, int link) {
		addBytes(data, link);
	}

	public final void appendString(String text, int link) {
		appendText(text, link);
	}

	public final void appendPlainBytes(byte[] data) {
		addBytes(data, -1);
	}

	public final void appendPlainText(String text) {
		appendText(text, -1);
	}

	public final void appendText(String text, int link) {
		if (text != null && text.length() != 0) {
			appendChars(text.toCharArray(), link, 0);
		}
	}

	/**
	 * Decodes into the shared buffer and drops text made only of control characters, spaces and
	 * no-break spaces. Example: two spaces reach the last index and return; any other character
	 * ends the loop and the text is appended.
	 */
	private void addBytes(byte[] data, int link) {
		if (data != null && data.length != 0) {
			if (textBuffer == null) {
				textBuffer = new StringBuffer(128);
			} else {
				textBuffer.setLength(0);
			}
			FileUtil.decodeText(data, 0, data.length, textBuffer, 0);
			char[] chars = FileUtil.toChars(textBuffer);
			// skip text made only of blanks and no-break spaces
			for (int idx = 0; idx < chars.length && (chars[idx] <= ' ' || chars[idx] == '\u00a0'); idx++) {
				if (idx == chars.length - 1) {
					return;
				}
			}
			appendChars(chars, link, 0);
		}
	}

	/**
	 * Emits a text item and its stream record, then wraps it. mode 1 flags the item as centered
	 * (flag 2) and wraps it centered. Empty or null input adds nothing, and any exception stops
	 * the record where it was.
	 */
	public final void appendChars(char[] chars, int link, int mode) {
		if (chars != null && chars.length != 0) {
			try {
				if (link == -1) {
					appendOp(0);
				} else {
					emitOpcode(4, 0);
					mainOut.writeInt(link);
				}
				// An open block of type 0 collects the first 10 characters of its text as a title.
				// Example: title "abc" and 20 new chars append 7.
				if (this.currentItem != null && this.currentItem.type == 0
						&& (this.currentItem.title == null || this.currentItem.title.length() < 10)) {
					if (this.currentItem.title == null) {
						this.currentItem.title = "";
					}
					this.currentItem.title = new StringBuffer().append(this.currentItem.title)
							.append(new String(chars, 0, Math.min(chars.length, 10 - this.currentItem.title.length())))
							.toString();
				}
				// Link text without an explicit mark uses highlightColor; all other text stores
				// the current mark, which may be the no-mark sentinel.
				if (link != -1 && pendingMark == -1577058305) {
					mainOut.writeInt(adjustContrast(highlightColor));
				} else {
					mainOut.writeInt(adjustContrast(pendingMark));
				}
				mainOut.writeInt(flags);
				mainOut.writeInt(currentIndex.intValue());
				if (this.layout.texts == null) {
					this.layout.texts = new Vector();
				}
				// The text index written is the position the characters take in layout.texts, read
				// back by replayFrom.
				mainOut.writeInt(this.layout.texts.size());
				this.layout.texts.addElement(chars);
				if (mode == 1) {
					this.layout.itemFlags[this.layout.itemIndex] = (short) FileUtil.withFlag(
							this.layout.itemFlags[this.layout.itemIndex], 2);
				}
				int slot = addText(chars, false, -1, mode == 1);
				mainOut.writeShort(slot);
			} catch (Exception e) {
			}
		}
	}

	// shifts a text color that is too close to the current background
	private final int adjustContrast(int color) {
		// The two sentinel values pass through unchanged. If every channel is within 50 of the
		// background, each channel is shifted by 64 modulo 255. Example: 0x102030 on 0x203040
		// becomes 0x506070; the alpha byte is dropped.
		if (color != -1577058305 && color != -1560281089) {
			int bg = this.currentColor;
			int red = color >> 16 & 0xff;
			int green = color >> 8 & 0xff;
			int blue = color & 0xff;
			if (Math.abs(red - (bg >> 16 & 0xff)) < 50 && Math.abs(green - (bg >> 8 & 0xff)) < 50
					&& Math.abs(blue - (bg & 0xff)) < 50) {
				return (red + 64) % 255 << 16 | (green + 64) % 255 << 8 | (blue + 64) % 255;
			}
			return color;
		}
		return color;
	}

	public final void openItem(String title, int type) {
		beginItem(true, null, title, type);
	}

	/**
	 * When creating, a full-width header item one line plus 7 px tall is placed before currentItem
	 * is set, so the header takes space and the items inside it do not. Replay passes an existing
	 * block instead. Both paths end with closeBlock, so the block's content starts on a new line.
	 */
	private void beginItem(boolean create, Bookmark item, String title, int type) {
		Bookmark block;
		if (create) {
			closeBlock();
			appendOp(44);
			int width = lineWidth - (marginX << 1);
			int height = FileUtil.fontHeight(defaultColor) + 7;
			(block = new Bookmark()).kind = 0;
			block.type = (byte) type;
			if (title != null) {
				block.title = title;
			}
			layout.itemRefs[layout.itemIndex] = (short) layout.blocks.size();
			layout.blocks.addElement(block);
			addItem(width, height, false);
		} else {
			block = item;
		}
		currentItem = block;
		closeBlock();
	}

	public final void closeItem() {
		finishItem(true);
	}

	/**
	 * The end index lets replayFrom finish the block at the same item; replay calls this with
	 * false, so the stored end is kept.
	 */
	private void finishItem(boolean recordEnd) {
		if (recordEnd && currentItem != null) {
			currentItem.endItem = layout.itemIndex;
		}
		currentItem = null;
		closeBlock();
	}

	/**
	 * Emits an image item and returns its index, or -1 for an empty url or a negative size. The
	 * payload is the image's index in imageUrls followed by the extra bytes. The first image with
	 * size 0×0 marks the replay start, together with the current centered run.
	 */
	public final int addImageData(byte[] url, int width, int height, boolean centered, int link, byte[] extra) {
		short result = -1;
		if (url != null && url.length != 0) {
			if (width >= 0 && height >= 0) {
				try {
					if (link == -1) {
						appendOp(6);
					} else {
						emitOpcode(4, 6);
						mainOut.writeInt(link);
					}
					if (width == 0 && height == 0 && layout.replayStart == -1) {
						layout.replayStart = layout.itemIndex;
						layout.replayWrapStart = (short) wrapStart;
					}
					if (centered) {
						layout.itemFlags[layout.itemIndex] = (short) FileUtil.withFlag(layout.itemFlags[layout.itemIndex], 2);
					}
					result = layout.itemIndex;
					addItem(width, height, centered);
					int size = layout.imageUrls.size();
					mainOut.writeInt(size);
					layout.addImageItem(layout.itemIndex);
					layout.imageUrls.addElement(FileUtil.bytesToString(url));
					FileUtil.writeBytes(mainOut, extra);
				} catch (Exception e) {
				}
				return result;
			}
			return -1;
		}
		return -1;
	}

	public final void addImage(String url, Image image) {
		attachImage(url, image, null, 0, 0);
	}

	/**
	 * Favicon urls go to layout.favicon, decoded from data when no image is given. For other urls,
	 * every image item with that url points to the slot about to be appended. Items still without
	 * a size get width and height as fixed sizes, which the next replay uses. The scan stops early
	 * once imageSlots equals imageSlotsUsed.
	 */
	public final void attachImage(String url, Image image, byte[] data, int width, int height) {
		try {
			if (FileUtil.hasText(url) && url.startsWith("ext:favicon")) {
				layout.favicon = image == null ? Image.createImage(data, 0, data.length) : image;
				return;
			}
			int size = layout.imageUrls.size();
			for (int idx = 0; idx < size; idx++) {
				if (!url.equals((String) layout.imageUrls.elementAt(idx))) {
					continue;
				}
				layout.imageIndex[idx] = (short) layout.images.size();
				short item = layout.imageItems[idx];
				if (layout.itemWidths[item] <= 0 || layout.itemHeights[item] <= 0) {
					layout.fixedWidths[item] = (short) width;
					layout.fixedHeights[item] = (short) height;
				}
				if (layout.imageSlots == layout.imageSlotsUsed) {
					break;
				}
			}
			// With raw data, a null placeholder keeps images and imageData aligned by index.
			if (data == null) {
				layout.images.addElement(image);
			} else {
				layout.images.addElement(null);
			}
			layout.imageData.addElement(data);
		} catch (Exception e) {
		} finally {
			FileUtil.endImageUpdate();
		}
	}

	public final int addForm(byte[] action, byte[] method, byte[] encoding, byte first, byte second) {
		return addFormEntry(action, method, encoding, first, second, (byte) 1);
	}

	/**
	 * Only registers a form header (kind 3) with action, method and encoding; no item is emitted.
	 * The returned index is what controls pass as refIndex.
	 */
	public final int addFormEntry(byte[] action, byte[] method, byte[] encoding, byte first, byte second, byte third) {
		ListItem entry;
		(entry = new ListItem((byte) 3)).values.addElement(action);
		entry.values.addElement(method);
		entry.values.addElement(encoding);
		entry.params[0] = first;
		entry.params[1] = second;
		entry.params[2] = third;
		int size = layout.formItems.size();
		layout.formItems.addElement(entry);
		return size;
	}

	/**
	 * Registers an empty form header; in render mode 0 an unknown page type becomes 20003.
	 */
	public final int addEmptyForm() {
		ListItem entry;
		(entry = new ListItem((byte) 41)).values.addElement(null);
		entry.values.addElement(null);
		entry.values.addElement(null);
		int size = layout.formItems.size();
		layout.formItems.addElement(entry);
		if (layout.renderMode == 0 && !FileUtil.isKnownType(layout.pageType)) {
			layout.pageType = 20003;
		}
		return size;
	}

	public final int addInput(byte[] name, byte[] valueBytes, byte[] target, int rows, int columns, int maxLength,
			int type, int refIndex, int style, boolean wrap, boolean readOnly, boolean secret) {
		String value = null;
		try {
			value = FileUtil.bytesToString(valueBytes);
		} catch (Exception e) {
		}
		return addInputControl(name, value, target, rows, columns, maxLength, type, refIndex, style, wrap, readOnly,
				secret, 0);
	}

	/**
	 * rows is clamped to 1..5 (type 18 defaults to 3), and maxLength to 1..8192, stored big-endian
	 * in params[2..3], with format in params[4..7]. Height is rows × (line height + 4) + 4: 3 rows
	 * at 16 px give 64. Always returns -1.
	 */
	public final int addInputControl(byte[] name, String value, byte[] target, int rows, int columns, int maxLength,
			int type, int refIndex, int style, boolean wrap, boolean readOnly, boolean secret, int format) {
		if (rows <= 0 && type == 18) {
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
		ListItem field;
		(field = new ListItem((byte) 12, (byte) type)).name = name;
		field.value = value;
		field.valueBytes = FileUtil.toBytes(value);
		field.target = target;
		field.refIndex = refIndex;
		field.readOnly = readOnly;
		field.params[0] = (byte) rows;
		field.params[1] = (byte) columns;
		field.params[2] = (byte) (maxLength >> 8);
		field.params[3] = (byte) maxLength;
		FileUtil.putInt(field.params, 4, format);
		emitOpcode(12, type);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(field);
		FileUtil.charWidth(defaultColor, ' ');
		int lineH = FileUtil.fontHeight(defaultColor);
		int width = lineWidth - (marginX << 1);
		int height = rows * (lineH + 4);
		height += 4;
		addItem(width, height, false);
		return -1;
	}

	/**
	 * The hint bytes replace params. An odd line height is rounded up to even, and the box is that
	 * height plus 12: a 15 px font gives 28.
	 */
	private int addInputBox(byte[] name, String value, byte[] target, String hint, int rows, int refIndex) {
		ListItem box;
		(box = new ListItem((byte) 12, (byte) -120)).name = name;
		box.value = value;
		try {
			box.params = FileUtil.toBytes(hint);
		} catch (Exception e) {
		}
		box.target = target;
		box.refIndex = refIndex;
		emitOpcode(12, -120);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(box);
		FileUtil.charWidth(defaultColor, ' ');
		int lineH = FileUtil.fontHeight(defaultColor);
		int width = lineWidth - (marginX << 1);
		if ((lineH & 1) != 0) {
			lineH++;
		}
		int height = 1 * (lineH + 4);
		height += 8;
		addItem(width, height, false);
		return -1;
	}

	/**
	 * A missing or empty value becomes "on"; the box always takes 14×14 px.
	 */
	public final int addCheckbox(byte[] name, byte[] value, int refIndex, boolean checked, int type, byte[] target,
			boolean readOnly, boolean disabled) {
		String defaultValue = "on";
		ListItem box;
		(box = new ListItem((byte) 12, (byte) type)).name = name;
		try {
			box.value = FileUtil.bytesToString(value);
		} catch (Exception e) {
		}
		if (FileUtil.isEmpty(box.value)) {
			box.value = defaultValue;
		}
		box.valueBytes = value;
		box.target = target;
		box.refIndex = refIndex;
		box.checked = checked;
		box.defaultChecked = checked;
		box.readOnly = readOnly;
		box.disabled = disabled;
		emitOpcode(12, type);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(box);
		addItem(14, 14, false);
		return -1;
	}

	public final int addButton(byte[] name, byte[] value, int refIndex, int type, byte[] extra, byte[] target) {
		return addButtonControl(name, value, null, refIndex, type, target);
	}

	/**
	 * The caption is the label, else the value, else a fixed default for submit-like types 4 and
	 * 28 and for type 5. Width is caption width + 30, capped at the line width inside the margins;
	 * height is font height + 6. Returns the button's item index.
	 */
	public final int addButtonControl(byte[] name, byte[] value, byte[] label, int refIndex, int type, byte[] target) {
		ListItem button;
		(button = new ListItem((byte) 12, (byte) type)).name = name;
		try {
			button.value = FileUtil.bytesToString(value);
		} catch (Exception e) {
		}
		try {
			button.label = FileUtil.bytesToString(label);
		} catch (Exception e) {
		}
		String caption;
		if (FileUtil.isEmpty(caption = button.label)) {
			caption = button.value;
		}
		if (FileUtil.isEmpty(caption)) {
			if (type != 4 && type != 28) {
				if (type == 5) {
					button.label = "\u91cd\u7f6e";
					caption = "\u91cd\u7f6e";
				}
			} else {
				button.label = "\u63d0\u4ea4";
				caption = "\u63d0\u4ea4";
			}
		}
		button.target = target;
		button.refIndex = refIndex;
		button.valueBytes = FileUtil.toBytes(button.value);
		int width = FileUtil.stringWidth(defaultColor, caption);
		int height = FileUtil.fontHeight(defaultColor);
		height += 6;
		width += 30;
		int maxWidth = lineWidth - (marginX << 1);
		if (width > maxWidth) {
			width = maxWidth;
		}
		emitOpcode(12, type);
		short item = layout.itemIndex;
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(button);
		addItem(width, height, false);
		return item;
	}

	public final int addField(byte[] name, int refIndex, byte[] target) {
		return addFieldOfType(name, refIndex, target, null, (byte) 6);
	}

	/**
	 * Here the item is emitted and placed before its form entry is built; only type -121 decodes a
	 * value.
	 */
	public final int addFieldOfType(byte[] name, int refIndex, byte[] target, byte[] value, byte type) {
		emitOpcode(12, type);
		addItem(lineWidth - (marginX << 1), FileUtil.fontHeight(defaultColor) + 4, false);
		ListItem field;
		(field = new ListItem((byte) 12, type)).name = name;
		try {
			if (type == -121) {
				field.value = FileUtil.bytesToString(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		field.target = target;
		field.refIndex = refIndex;
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		int size = layout.formItems.size();
		layout.formItems.addElement(field);
		return size;
	}

	/**
	 * Registers a named value in formItems without emitting an item, so it takes no space.
	 */
	public final int addFormValue(byte[] name, byte[] value, int refIndex, byte[] target) {
		ListItem field;
		(field = new ListItem((byte) 12, (byte) 7)).name = name;
		field.target = target;
		field.valueBytes = value;
		field.refIndex = refIndex;
		try {
			field.value = FileUtil.bytesToString(value);
		} catch (Exception e) {
		}
		int size = layout.formItems.size();
		layout.formItems.addElement(field);
		return size;
	}

	/**
	 * Same image handling as addImageData, plus a type-8 form entry; itemRefs is set after the
	 * image payload, so it points at that entry.
	 */
	public final int addImageButton(int refIndex, byte[] name, byte[] target, byte[] url, byte[] extra, int width,
			int height, boolean centered) {
		short result = -1;
		if (url != null && url.length != 0) {
			if (width >= 0 && height >= 0) {
				try {
					emitOpcode(12, 8);
					if (width == 0 && height == 0 && layout.replayStart == -1) {
						layout.replayStart = layout.itemIndex;
						layout.replayWrapStart = (short) wrapStart;
					}
					if (centered) {
						layout.itemFlags[layout.itemIndex] = (short) FileUtil.withFlag(layout.itemFlags[layout.itemIndex], 2);
					}
					result = layout.itemIndex;
					addItem(width, height, centered);
					int size = layout.imageUrls.size();
					mainOut.writeInt(size);
					layout.addImageItem(layout.itemIndex);
					layout.imageUrls.addElement(FileUtil.bytesToString(url));
					FileUtil.writeBytes(mainOut, extra);
					ListItem button;
					(button = new ListItem((byte) 12, (byte) 8)).name = name;
					button.target = target;
					button.refIndex = refIndex;
					layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
					layout.formItems.addElement(button);
				} catch (Exception e) {
				}
				return result;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * An option is [label, value bytes, Boolean selected]; addSelect reads index 2, and
	 * addSelectByValue compares index 1.
	 */
	public static final Object[] createOption(String label, String value, boolean selected) {
		Object[] option = null;
		try {
			option = new Object[] { label, FileUtil.toBytes(value), new Boolean(selected) };
		} catch (Exception e) {
		}
		return option;
	}

	/**
	 * A single select with selected -1 falls back to option 0; a multiple select stores one byte
	 * per option from each option's flag. The width adds 30, is capped at the line width inside
	 * the margins, and then raised to at least 60. Example: 100 becomes 130.
	 */
	public final int addSelect(byte[] name, byte[] target, boolean multiple, boolean readOnly, int refIndex, int rows,
			byte selected, Vector options, int width) {
		ListItem select;
		(select = new ListItem((byte) 12, (byte) 14)).name = name;
		select.target = target;
		select.params[0] = multiple ? (byte) 1 : (byte) 0;
		select.readOnly = readOnly;
		select.refIndex = refIndex;
		options.trimToSize();
		select.options = options;
		if (!multiple) {
			if (selected == -1 && options.size() > 0) {
				selected = 0;
			}
			select.selection = new byte[] { selected };
		} else {
			select.selection = new byte[options.size()];
			for (int idx = 0; idx < select.selection.length; idx++) {
				Object[] option = (Object[]) select.options.elementAt(idx);
				if (((Boolean) option[2]).booleanValue()) {
					select.selection[idx] = 1;
				}
			}
		}
		select.initialSelection = new byte[select.selection.length];
		System.arraycopy(select.selection, 0, select.initialSelection, 0, select.initialSelection.length);
		int maxWidth = lineWidth - (marginX << 1);
		int height = FileUtil.fontHeight(defaultColor);
		height += 4;
		width += 20;
		width += 10;
		if (width > maxWidth) {
			width = maxWidth;
		}
		if (width < 60) {
			width = 60;
		}
		emitOpcode(12, 14);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(select);
		addItem(width, height, false);
		return -1;
	}

	/**
	 * The first option whose value bytes equal value is selected. Here initialSelection is the
	 * same array as selection, not a copy.
	 */
	public final int addSelectByValue(byte[] name, byte[] value, boolean multiple, int refIndex, int rows,
			byte selected, Vector options, int width) {
		ListItem select;
		(select = new ListItem((byte) 12, (byte) 14)).name = name;
		select.params[0] = multiple ? (byte) 1 : (byte) 0;
		select.refIndex = refIndex;
		options.trimToSize();
		select.options = options;
		if (multiple) {
			select.selection = new byte[options.size()];
		} else {
			select.selection = new byte[] { selected };
		}
		try {
			int found = -1;
			for (int idx = 0; idx < select.options.size(); idx++) {
				Object[] option = (Object[]) select.options.elementAt(idx);
				if (FileUtil.bytesEqual((byte[]) option[1], value)) {
					found = idx;
					break;
				}
			}
			if (found != -1) {
				if (multiple) {
					select.selection[found] = 1;
				} else {
					select.selection[0] = (byte) found;
				}
			}
		} catch (Exception e) {
		}
		select.initialSelection = select.selection;
		int maxWidth = lineWidth - (marginX << 1);
		int height = FileUtil.fontHeight(defaultColor);
		height += 4;
		width += 20;
		width += 10;
		if (width > maxWidth) {
			width = maxWidth;
		}
		if (width < 60) {
			width = 60;
		}
		emitOpcode(12, 14);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(select);
		addItem(width, height, false);
		return -1;
	}

	/**
	 * Breaks only if the line has content, and flags the last item with 4 so replayFrom breaks at
	 * the same place.
	 */
	public final void closeBlock() {
		breakLine(false, false);
		setFlag(4);
	}

	public final void markBlockEnd() {
		setFlag(4);
	}

	public final void addDivider() {
		addDividerLine(1, 0, 65793);
	}

	/**
	 * Spans the full lineWidth, margins included. The gap is subtracted so the divider adds no
	 * space below itself; replayFrom repeats this for opcode 27. The payload is height, style and
	 * color.
	 */
	public final void addDividerLine(int height, int style, int color) {
		appendOp(27);
		addItem(lineWidth, height, false);
		cursorY -= gapX;
		try {
			mainOut.writeInt(height);
			mainOut.writeInt(style);
			mainOut.writeInt(color);
		} catch (Exception e) {
		}
	}

	/**
	 * Guards against flagging before any item exists (itemIndex below 0).
	 */
	private void setFlag(int flag) {
		if (layout != null && layout.itemIndex >= 0) {
			layout.itemFlags[layout.itemIndex] = (short) FileUtil.withFlag(layout.itemFlags[layout.itemIndex], flag);
		}
	}

	/**
	 * Color 0 only takes effect in render mode 1; a non-zero color always applies and starts a new
	 * line with that color. With mark, the next item gets flag 16 and groupMarks records [item,
	 * color], so replayFrom can reopen the group.
	 */
	public final void openGroup(int newColor, boolean mark) {
		try {
			colorStack.push(new Integer(newColor));

			boolean applies = newColor == 0
					&& layout.renderMode != 1 ? false : true;
			if (applies) {
				currentColor = newColor;
			}
			if (mark) {
				layout.itemFlags[layout.itemIndex + 1] = (short) FileUtil
						.withFlag(layout.itemFlags[layout.itemIndex + 1], 16);
				int[] groupInfo = new int[] { layout.itemIndex + 1, newColor };
				layout.groupMarks.addElement(groupInfo);
			}
			if (applies) {
				breakLine(false, false);
				recordStyle();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Pops one color and makes the innermost remaining non-zero entry current. Example: [bg, 0xAA,
	 * 0] pops 0 and selects 0xAA. With mark, a group mark that still points at the next item (an
	 * empty group) is dropped, and the current item gets flag 32 for replay.
	 */
	public final void closeGroup(boolean mark) {
		int restoredColor = 0;
		try {
			if (!colorStack.empty()) {
				restoredColor = ((Integer) colorStack.pop()).intValue();
			}
			// the innermost remaining non-zero color, else the page background
			int nextColor = layout.backgroundColor;
			int count = colorStack.size();
			for (int index = count - 1; index >= 0; index--) {
				int n = ((Integer) colorStack.elementAt(index)).intValue();
				if (n != 0) {
					nextColor = n;
					break;
				}
			}
			currentColor = nextColor;
		} catch (Exception ex) {
			currentColor = layout.backgroundColor;
		}
		boolean applies = restoredColor != 0
				|| layout.renderMode == 1 ? true : false;
		if (mark) {
			int nextItem = layout.itemIndex + 1;
			if (!layout.groupMarks.isEmpty()) {
				int[] info = (int[]) layout.groupMarks.elementAt(layout.groupMarks
						.size() - 1);
				if (info[0] == nextItem) {
					layout.groupMarks.removeElementAt(layout.groupMarks.size() - 1);
				}
			}
			setFlag(32);
		}
		if (applies) {
			breakLine(false, false);
			recordStyle();
		}
	}

	/**
	 * The low bit of the bookmark type becomes the item subtype; the bookmark's end index is kept
	 * as refIndex.
	 */
	public final void addMetaItem(Bookmark item) {
		byte mode = (byte) (item.type & 1);

		ListItem newItem;
		(newItem = new ListItem((byte) -120, mode)).value = item.title;
		newItem.target = FileUtil.toBytes(item.url);
		newItem.refIndex = item.endItem;
		newItem.params[0] = item.type;
		int width = lineWidth - (marginX << 1);
		int itemH = FileUtil.fontHeight(defaultColor);
		itemH += 6;
		emitOpcode(-120, mode);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(newItem);
		addItem(width, itemH, false);
	}

	/**
	 * favor selects type 31 instead of 30; the object is kept as the item's only option.
	 */
	public final void addObject(Object item, boolean favor) {
		int type = favor ? 31 : 30;

		ListItem newItem;
		(newItem = new ListItem((byte) 12, (byte) type)).options = new Vector(
				1);
		newItem.options.addElement(item);
		int width = this.lineWidth - (marginX << 1);
		int itemH = FileUtil.fontHeight(defaultColor);

		itemH += 4;
		emitOpcode(12, type);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(newItem);
		addItem(width, itemH, false);
	}

	public final void addTextField(Bookmark item) {
		byte mode = (byte) (item.type & 1);

		ListItem newItem;
		(newItem = new ListItem((byte) -121, mode)).value = item.title;
		newItem.name = FileUtil.toBytes(item.url);
		newItem.params[0] = item.type;
		int width = lineWidth - (marginX << 1);
		int height = FileUtil.fontHeight(defaultColor);
		height += 4;
		emitOpcode(-121, mode);
		layout.itemRefs[layout.itemIndex] = (short) layout.formItems.size();
		layout.formItems.addElement(newItem);
		addItem(width, height, false);
	}

	/**
	 * breakY 2 reserves 1.5 line heights, anything else two: a 16 px font gives 24 or 32. breakX
	 * replaces the item's flags word.
	 */
	public final void addBreak(int breakX, int breakY) {
		int width = lineWidth - (marginX << 1);
		int itemH = breakY == 2 ? FileUtil
				.fontHeight(defaultColor)
				+ ((FileUtil
						.fontHeight(defaultColor) >> 1))
				: FileUtil.fontHeight(defaultColor) << 1;
		emitOpcode(-122, 0);
		layout.itemFlags[layout.itemIndex] = (short) breakX;
		addItem(width, itemH, false);
	}

	/**
	 * The argument replaces the item's flags word; the height is 1.5 line heights.
	 */
	public final void addGap(int gapW) {
		int width = lineWidth - (marginX << 1);
		int itemH = FileUtil.fontHeight(defaultColor)
				+ (FileUtil.fontHeight(defaultColor) >> 1);
		emitOpcode(-123, 0);
		layout.itemFlags[layout.itemIndex] = (short) gapW;
		addItem(width, itemH, false);
	}

	/**
	 * Matches the lowercased token against built-in blocks; unknown tokens add nothing. The logo
	 * image is added with its real size, so it never sets a replay start. The search box is an
	 * input that refers to the form created just before it. The advert item is added only when the
	 * controller reports one.
	 */
	public final void addNamedItem(String token, AppContext context) {
		if (token == null)
			return;
		token = token.toLowerCase();
		if ("logo_pic".equals(token)) {
			closeBlock();
			Image bar = FileUtil.loadImage("25");
			int width = bar.getWidth();
			int height = bar.getHeight();
			addImageData(FileUtil.toBytes("ext:li:25"), width,
					height, true, -1, null);
			addImage("ext:li:25", bar);
			closeBlock();
		} else if ("search_box".equals(token)) {
			closeBlock();
			int i = addForm(
					FileUtil.toBytes(AppContext.searchAction),
					null, null, (byte) 1, (byte) 0);
			byte[] name = FileUtil.toBytes("keyword");

			addInputBox(name, AppContext.lastKeyword,
					name,
					WebClient.promptMessages[3], 1,
					i);
			closeBlock();
		} else if ("url_box".equals(token)) {
			addUrlBox();
		} else if ("history_rec".equals(token)) {
			addHistoryList(0);
		} else if ("favor_admin".equals(token)) {
			BookmarkScreen screen = new BookmarkScreen(context, null, null, 4);

			screen.clearCatalog();
			screen.writeBookmarkList(this.layout, this);
			this.layout.attachScreen(screen);
			this.layout.features |= 0x2;
		} else if ("traffic_stat".equals(token)) {
			closeBlock();
			openGroup(13094650, true);
			String title = WebClient.promptMessages[21];

			appendText(title, -1);
			closeGroup(true);
			String arrow = "\u00bb";
			appendText(arrow, -1);
			String tail = FileUtil.formatSize(AppContext.trafficBytes);

			appendText(tail, -1);
			closeBlock();
		} else if ("ver_info".equals(token)) {
			closeBlock();
			String txt = new StringBuffer().append("Browser V")
					.append("6.7.0.32")
					.append(" JAVA pf")
					.append("69")
					.append("(EN) (Build time ").append("09071416")
					.append(")").toString();

			appendText(txt, -1);
			closeBlock();
		} else if ("dw_adv".equals(token)) {
			if (WebClient.mainController.hasAdvert()) {
				int width = lineWidth - (marginX << 1);
				int itemH = FileUtil.fontHeight(defaultColor)
						+ (FileUtil.fontHeight(defaultColor) >> 1);

				emitOpcode(-124, 0);
				addItem(width, itemH, false);
			}
		}
	}

	public final void addUrlBox() {
		byte[] name = FileUtil.toBytes("ext:uip");
		addInputBox(name, AppContext.currentUrl, name,
				WebClient.promptMessages[2], 1, -1);
	}

	public final void addHistory() {
		addHistoryList(0);
	}

	/**
	 * Lists history newest first. Each entry is a ">" marker and a linked title truncated to
	 * lineWidth − 40 − cursorX, followed by closeBlock. With ec 0, the tenth entry (idx 9) is
	 * followed by a link to the full history and the loop stops.
	 */
	public final void addHistoryList(int ec) {
		closeBlock();
		int count = AppContext.history.size();

		int idx = 0;
		for (int j = count - 1; j >= 0; j--) {
			Bookmark record = (Bookmark) AppContext.history.elementAt(j);
			String title = FileUtil.truncate(record.title, lineWidth - 40
					- cursorX, fontId, "..");
			byte[] mark = FileUtil.toBytes(">");

			addBytes(mark, -1);
			byte[] titleBytes = FileUtil.toBytes(title);
			int i = writeLinkRecord(-1, -1,
					false, false, record.type,
					FileUtil.toBytes(record.url));

			addBytes(titleBytes, i);
			closeBlock();
			if (ec == 0 && idx == 9) {
				byte[] mark2 = FileUtil.toBytes(">");

				addBytes(mark2, -1);
				byte[] moreTxt = FileUtil.toBytes(WebClient.promptMessages[11]);

				i = writeLinkRecord(-1, -1, false,
						false, record.type,
						FileUtil.toBytes("ext:lp:lp_history"));
				addBytes(moreTxt, i);
				break;
			}
			idx++;
		}
		closeBlock();
	}

	/**
	 * Each known mask appends a space and its prompt text. Mask 1 sets that text on its own line
	 * in style-1 font and restores the font. Every path, including unknown masks, ends with a line
	 * break.
	 */
	public final void addMenuGroup(int styleMask) {
		switch (styleMask) {
		case 2:
			String text = " ";

			appendText(text, -1);
			text = new StringBuffer().append(
					WebClient.promptMessages[78])
					.append(WebClient.promptMessages[82]).toString();

			appendText(text, -1);
			break;
		case 4:
			text = " ";
			appendText(text, -1);
			text = new StringBuffer().append(
					WebClient.promptMessages[79])
					.append(WebClient.promptMessages[83]).toString();

			appendText(text, -1);
			break;
		case 8:
			text = " ";
			appendText(text, -1);
			text = new StringBuffer().append(
					WebClient.promptMessages[80])
					.append(WebClient.promptMessages[84]).toString();

			appendText(text, -1);
			break;
		case 16:
			text = " ";
			appendText(text, -1);
			text = WebClient.promptMessages[88];

			appendText(text, -1);
			break;
		case 32:
			text = " ";
			appendText(text, -1);
			text = new StringBuffer().append(
					WebClient.promptMessages[80])
					.append(WebClient.promptMessages[89]).toString();

			appendText(text, -1);
			break;
		case 1:
			breakLine(false, false);
			pushLayout(1);
			text = " ";
			appendText(text, -1);
			text = WebClient.promptMessages[85];

			appendText(text, -1);
			breakLine(false, false);
			popState();
		}
		breakLine(false, false);
	}

	/**
	 * Skips if either string is missing or empty. Otherwise the title goes in a marked colored
	 * group and the text goes on its own line.
	 */
	public final void addPair(String title, String text) {
		if (title == null || title.length() == 0
				|| text == null || text.length() == 0) {
			return;
		}
		openGroup(11908533, true);
		if (title == null) {
			title = " ";
		}
		appendText(title, -1);
		closeGroup(true);
		closeBlock();
		if (text == null) {
			text = " ";
		}
		appendText(text, -1);
		closeBlock();
	}

	/**
	 * Opens only the first search match; no match adds nothing.
	 */
	public final void addFavorite(String label, AppContext context) {
		Bookmark temp = AppContext.createBookmark();
		Vector items = BookmarkIndex.search(context.bookmarks, label, temp);

		Bookmark favRec = null;
		if (items != null && items.size() > 0)
			favRec = (Bookmark) items.elementAt(0);
		if (favRec != null)
			context.openBookmark(this.layout, favRec, this, 0);
	}

	public final void releaseBuffer() {
		if (textBuffer != null) {
			textBuffer.setLength(0);
			textBuffer = null;
		}
	}

	/**
	 * Pushes a font entry built from its two arguments; popState undoes it.
	 */
	public final void addSpacer(int lineW, int lineH) {
		pushFont(0, lineW, lineH);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("au");
		DEFAULT_MARGIN = 3;
		DEFAULT_GAP = 3;
		DEFAULT_LEADING = 2;
	}

	/**
	 * After this, typesetters created later get zero margin, gap and leading until
	 * staticClinitSuperClone restores the defaults.
	 */
	public static void staticSuperCleaningRoutine() {
		DEFAULT_MARGIN = 0;
		DEFAULT_GAP = 0;
		DEFAULT_LEADING = 0;
	}

	// lets a checked exception pass through a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the unchecked cast lets the
		// original throwable propagate as is; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
