/*
 * Builds and runs a cascading popup menu whose items form a tree under a hidden root node, with
 * each node's children kept in a circular doubly linked list. The show, paint, handleKey and
 * handlePointer methods all work from the shared currentItem cursor. show saves the display's two
 * soft commands, puts the close command in the second slot and works out which items are enabled
 * in the current context; close puts the commands back. paint climbs from currentItem to the top
 * level and draws each open level as a box beside its parent, recording each drawn row's bounds on
 * its node. handlePointer hit-tests those bounds and replays a hit as the key actions handleKey
 * runs, which move the cursor, open submenus or pass the chosen command to the controller.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import multime.MultiME;

public final class PopupMenu
{

    /**
     * Every node added at any depth, so clear can unlink them all in one pass.
     */
    private Vector items = null;
    /**
     * Receives the chosen commands and repaint requests, and supplies the close command, fonts,
     * input state and pages that the enable rules read.
     */
    private AppContext controller = null;
    /**
     * Set by show and cleared by close; close, refreshSelectable and several enable rules
     * dereference it, so they need the menu to be shown.
     */
    private Display display = null;
    /**
     * The display's commands from before show replaced the second one; close puts both back.
     */
    SoftKey savedFirst = null, savedSecond = null;
    /**
     * Keys accepted for direct selection in -125 menus, where a key's position in the string is
     * the row index; set by the static initializer and staticClinitSuperClone, and nulled by
     * staticSuperCleaningRoutine.
     */
    private static String keypadChars;
    /**
     * Chooses the enable rules in refreshSelectable and how rows are labelled and run: -125 menus
     * draw no "n." prefix, select through keypadChars and report ids to the screen; 0 and 1 also
     * draw hotkey chips; other negative values go through runMenuCommand and non-negative ones
     * through runCommand.
     */
    private byte menuType = 0;
    /**
     * 1 while the menu is shown and 0 after close or clear; handleKey and clear call close only
     * when it is 1.
     */
    byte showState = 0;
    /**
     * Hidden top of the tree, labelled "root"; its children are the first level, and paint and
     * handlePointer stop climbing when they reach it.
     */
    private CacheNode rootItem = null;
    /**
     * The highlighted item; its ancestors below the root are the submenus that are currently open.
     */
    private CacheNode currentItem = null;
    /**
     * True when refreshSelectable found no enabled item on the current level; handleKey then
     * accepts only back or close, and scrollCursor refuses to move.
     */
    private boolean noSelectable = false;

    /**
     * -1 on either axis means the first level is placed by the default rules in paintLevel.
     */
    int anchorX = -1, anchorY = -1;

    /**
     * Running origin while paint draws the levels of one frame; each paintLevel call reads the
     * previous level's position and leaves it where the next level should start.
     */
    private int drawX = -1, drawY = -1;
    /**
     * Cleared after the first key hint is shown, and no method of this class sets it back, so each
     * menu instance shows at most one hint.
     */
    private boolean hintPending = true;

    /**
     * paintLevel overwrites this with a measured width, so the static default only holds until the
     * first paint.
     */
    public static int minColumnWidth;

    /**
     * Defaults to room for 40 items and menu type 0.
     */
    public PopupMenu(AppContext controller)
    {
        this(40, 0, controller);
    }

    /**
     * menu is narrowed to a byte, so menuType keeps only its low 8 bits; for example, 131 becomes
     * -125. The root is created here, so top-level items have a parent before the first addItem.
     */
    public PopupMenu(int capacity, int menu, AppContext controller, byte type)
    {
        items = new Vector(capacity);
        rootItem = new CacheNode();
        this.controller = controller;
        menuType = (byte)menu;
        rootItem.label = "root";
    }

    public PopupMenu(int capacity, int menu, AppContext controller)
    {
        this(capacity, menu, controller, (byte)0);
    }

    /**
     * Adds an item with id 0; only -125 menus use the id, for their callbacks and enable rules,
     * instead of code.
     */
    public final CacheNode addItem(String label, byte code, CacheNode parent)
    {
        return addItem(label, 0, code, parent);
    }

    /**
     * Links a new node as the last child of parent, or of the root when parent is null, and
     * returns it so it can be passed back as parent to build a submenu. The tail is found by
     * walking the ring, so the cost grows with the number of siblings.
     */
    public final CacheNode addItem(String label, int id, byte code, CacheNode parent)
    {
        CacheNode node = new CacheNode();
        node.label = label;
        node.id = id;
        node.code = code;

        if(parent == null)
            parent = rootItem;

        node.parent = parent;

        // children form a circular list; append after the last sibling
        if(parent.firstChild != null)
        {
            CacheNode cur = parent.firstChild;
            do
            {
                // A node is the last sibling when its next wraps back to firstChild. This relies
                // on every sibling's parent field pointing at parent.
                if(cur.next != cur.parent.firstChild)
                {
                    cur = cur.next;
                    continue;
                }
                // Splice the node between the old tail and firstChild so the ring stays closed in
                // both directions: tail.next and first.prev now both point at it.
                cur.next = node;
                parent.firstChild.prev = node;
                node.prev = cur;
                node.next = parent.firstChild;
                break;
            }
            while(true);
        } else
        {
            // A lone child links to itself both ways, so the loops that run until they wrap back
            // to firstChild stop after one step.
            parent.firstChild = node;
            node.next = node;
            node.prev = node;
        }

        // Recorded here as well so clear can reach every node without walking the tree.
        items.addElement(node);
        return node;
    }

    /**
     * Draws each open level from the top one down to the level holding currentItem. currentItem is
     * pushed first, so popping yields the outer levels first.
     */
    public final void paint(Painter painter)
    {
        // Marks every node as undrawn (x = -1), so rows of levels closed since the last frame, and
        // rows scrolled out of view, are skipped by hitItem.
        resetLayout(rootItem);
        // Each frame starts from the anchor; -1 lets paintLevel choose the default spot.
        drawX = anchorX;
        drawY = anchorY;
        Stack stack = new Stack();
        // Before any show, the cursor defaults to the first top-level item.
        if(currentItem == null)
            currentItem = rootItem.firstChild;
        // Push currentItem and each ancestor below the root; with the cursor two submenus deep the
        // stack holds three items, one for each level to draw.
        CacheNode cur = currentItem;
        do
            stack.push(cur);
        while((cur = cur.parent) != null && cur != rootItem);

        // outer levels first; the last one drawn is the active level
        CacheNode item;
        while(stack.size() != 0)
        {
            item = (CacheNode)stack.pop();
            boolean active = stack.size() == 0;
            paintLevel(item, painter, active);
        }

    }

    /**
     * Draws the siblings of node as one box at drawX/drawY with node highlighted, stores each
     * drawn row's bounds on its node, then moves drawX/drawY to where a submenu of node should go.
     * Inactive levels use the second colour of each colour pair.
     */
    private final void paintLevel(CacheNode node, Painter painter, boolean active)
    {
        if(node == null)
            return;
        // One pass around the ring measures the widest row and finds node's position among its
        // siblings.
        CacheNode cur = node.parent.firstChild;
        Vector nodes = new Vector(8);
        int font = NetUtil.fontId(painter.getFont());
        int lineHeight = NetUtil.fontHeight(font) + 2;
        // Larger than any row index; node is always in its parent's ring, so the loop replaces
        // this value.
        int selectedIndex = 99999;
        int maxWidth = 0;
        // Room for the row number prefix drawn in front of the label.
        int numberWidth = NetUtil.stringWidth(font, "9.");
        // Room for the hotkey chips drawn on the right of items that have hotkey chars, plus
        // spacing.
        int shortcutWidth = NetUtil.stringWidth(font, "\u56fd\u56fd") + 7;
        do
        {
            int w = NetUtil.stringWidth(font, cur.label);
            if(menuType != -125)
                w += numberWidth;
            if((menuType == 0 || menuType == 1) && HotkeyMenu.charsForCode((short)cur.code) != null)
                w += shortcutWidth;
            if(cur.firstChild != null)
                w += 7;
            if(maxWidth < w)
                maxWidth = w;
            if(cur == node)
                selectedIndex = nodes.size();
            nodes.addElement(cur);
        }
        while((cur = cur.next) != node.parent.firstChild);
        // The width of a fixed sample string sets the narrowest a column may be.
        minColumnWidth = NetUtil.stringWidth(font, "\u7f2c\u7f2c\u7f2c ");
        if(maxWidth < minColumnWidth)
            maxWidth = minColumnWidth;
        // Adds 10 px of padding to the width.
        maxWidth += 10;
        // The line height ends up as the font height + 3, e.g. 15 for a 12 px font.
        lineHeight++;
        int count = nodes.size();
        int h = lineHeight * count;
        // Right alignment applies only outside full-screen mode, and then keeps 10 px free at the
        // bottom of the view.
        boolean rightAligned = AppContext.alignRight && !AppContext.isFullScreen();
        int availHeight = rightAligned ? AppContext.viewHeights[0] - 10 : AppContext.viewHeights[0];
        // For example, 10 rows of 15 px give 150 > 100 available: rowsPerView is 6, 5 rows are
        // shown and the box is 90 px, with the spare line split into half-line bands above and
        // below for the arrows.
        boolean scrolling = h > availHeight;
        int rowsPerView = availHeight / lineHeight;
        int visibleRows = count;
        int boxHeight = h;
        if(scrolling)
        {
            visibleRows = rowsPerView - 1;
            boxHeight = (visibleRows + 1) * lineHeight;
            // Marks the parent so hitItem knows this level has scroll bands.
            node.parent.flags = 1;
        }
        // Right-aligned levels cascade leftwards: the first sits at the right screen edge, and
        // each submenu's right edge lies 2 px inside its parent's left edge.
        if(rightAligned)
        {
            // The first level opens at the menu anchor; deeper levels start at the parent's
            // highlighted row but are pushed up so the box ends 4 px above the bottom of the view.
            if(drawY == -1)
                drawY = AppContext.menuAnchor[1];
            else
            if(drawY + boxHeight > AppContext.viewHeights[0] - 4)
                drawY = AppContext.viewHeights[0] - 4 - boxHeight;
            drawX = drawX == -1 ? (AppContext.screenWidth - maxWidth) - 1 : drawX - (maxWidth - 2);
        } else
        {
            // A left-aligned first level sits on the bottom of the view at x = 1; later levels
            // start at the right of their parent and are lifted the same way.
            if(drawY == -1)
                drawY = AppContext.viewHeights[0] - boxHeight;
            else
            if(drawY + boxHeight > AppContext.viewHeights[0] - 4)
                drawY = AppContext.viewHeights[0] - 4 - boxHeight;
            if(drawX == -1)
                drawX = 1;
        }
        // Keeps the box on screen: x is clamped at both edges, y only at the top, because the
        // bottom was handled above.
        if(drawX < 0)
            drawX = 0;
        if(drawX + maxWidth > AppContext.screenWidth)
            drawX = AppContext.screenWidth - maxWidth;
        if(drawY < 0)
            drawY = 0;
        // Each element has one palette entry for active levels and another for inactive ones.
        int colors[] = CacheUtil.colorTable;
        painter.graphics.setColor(active ? colors[26] : colors[30]);
        painter.graphics.fillRect(drawX, drawY, maxWidth, boxHeight);
        painter.graphics.setColor(active ? colors[27] : colors[37]);
        painter.graphics.drawRect(drawX + 1, drawY + 1, maxWidth - 2, boxHeight - 2);
        painter.graphics.setColor(active ? colors[28] : colors[38]);
        painter.graphics.drawRect(drawX, drawY, maxWidth, boxHeight);
        // Y of the highlighted row, later used as the top of a submenu; it stays at the box top
        // when the highlighted row is disabled or not drawn.
        int startY = drawY;
        int firstRow = 0;
        if(scrolling)
        {
            // upward scroll arrow
            int tipX = drawX + (maxWidth >> 1);
            // The up arrow is a 4-line triangle with its tip at the top, placed a quarter line
            // below the box top.
            int tipY = drawY + (lineHeight >> 2);
            painter.graphics.setColor(active ? colors[33] : colors[34]);
            painter.graphics.drawLine(tipX, tipY, tipX, tipY);
            painter.graphics.drawLine(tipX - 1, tipY + 1, tipX + 1, tipY + 1);
            painter.graphics.drawLine(tipX - 2, tipY + 2, tipX + 2, tipY + 2);
            painter.graphics.drawLine(tipX - 3, tipY + 3, tipX + 3, tipY + 3);
            // Rows start half a line lower, leaving the top band to the arrow.
            drawY += lineHeight >> 1;
            // Scrolls only as far as needed to show the selected row as the last visible one; for
            // example, selectedIndex 7 with 5 visible rows gives firstRow 3, so rows 3 to 7 are
            // drawn.
            firstRow = selectedIndex - (visibleRows - 1) > 0 ? selectedIndex - (visibleRows - 1) : 0;
        }
        // rows are numbered from '1'
        int digit = firstRow + 49;
        // Only the visible window is laid out; rows outside it keep the -1 bounds from
        // resetLayout, which hitItem skips.
        for(int row = firstRow; row < visibleRows + firstRow; row++)
        {
            CacheNode item = (CacheNode)nodes.elementAt(row);
            // These bounds are what hitItem tests on the next tap.
            item.x = (short)drawX;
            item.y = (short)drawY;
            item.width = (short)maxWidth;
            item.height = (short)lineHeight;
            boolean highlighted = row == selectedIndex;
            // Only an enabled highlighted row gets the gradient bar; a disabled one is shown by
            // its text colour alone.
            if(highlighted && item.enabled)
            {
                startY = drawY;
                painter.saveClip();
                painter.fillGradient(new int[] {
                    colors[29], colors[53], colors[54], colors[55], colors[56]
                }, drawX + 2, drawY + 2, maxWidth - 3, lineHeight - 3, false, 0, 5);
                painter.restoreClip();
            }
            if(!item.enabled)
                painter.setColor(active ? colors[31] : colors[39]);
            else
            if(highlighted)
                painter.setColor(active ? colors[32] : colors[52]);
            else
                painter.setColor(active ? colors[33] : colors[34]);
            String labelText;
            // The prefix is the row's digit char followed by '.', e.g. "3." for row 2, matching
            // the keys handleKey maps to rows.
            if(menuType != -125)
                labelText = NetUtil.concat(new String(new byte[] {
                    (byte)digit, 46
                }), item.label);
            else
                labelText = item.label;
            painter.drawString(labelText, drawX + 4, drawY + 2, maxWidth - 3, lineHeight - 3, 1, 2, false);
            char[] keys;
            // Each hotkey char gets its own chip, laid out left to right starting two chip widths
            // plus 6 px in from the right edge.
            if((menuType == 0 || menuType == 1) && (keys = HotkeyMenu.charsForCode((short)item.code)) != null)
            {
                int iconWidth = NetUtil.charWidth(font, '\u56fd');
                int iconHeight = lineHeight - 5;
                int iconX = (drawX + maxWidth) - (iconWidth << 1) - 6;
                int iconY = drawY + 3;
                int bodyColor = 0;
                int topColor = 0;
                int bottomColor = 0;
                if(!item.enabled)
                {
                    bodyColor = colors[49];
                    topColor = colors[50];
                    bottomColor = colors[51];
                } else
                if(highlighted)
                {
                    bodyColor = colors[46];
                    topColor = colors[47];
                    bottomColor = colors[48];
                } else
                {
                    bodyColor = colors[43];
                    topColor = colors[44];
                    bottomColor = colors[45];
                }
                for(int k = 0; k < keys.length; k++)
                {
                    painter.setColor(bodyColor);
                    painter.graphics.fillRect(iconX + 1, iconY + 1, iconWidth - 2, iconHeight - 2);
                    painter.drawBox(iconX, iconY, iconWidth, iconHeight, 0, false);
                    painter.setColor(topColor);
                    painter.graphics.drawLine(iconX + 1, iconY + 1, iconX + iconWidth - 2, iconY + 1);
                    painter.setColor(bottomColor);
                    painter.drawString(new String(keys, k, 1), iconX, iconY, iconWidth, iconHeight, 2, 2, false);
                    iconX += iconWidth + 3;
                }

            }
            digit++;
            // A 4 px right-pointing triangle near the right edge marks items that have children.
            if(item.firstChild != null)
            {
                // submenu arrow
                int arrowX = (drawX + maxWidth) - 6 + 3;
                int arrowY = drawY + (lineHeight >> 1);
                painter.saveClip();
                painter.setColor(highlighted ? colors[32] : active ? colors[33] : colors[34]);
                painter.graphics.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                painter.restoreClip();
            }
            drawY += lineHeight;
        }

        // drawY now sits below the last visible row, so the down arrow fills the bottom half-line
        // band, with its tip pointing down.
        if(scrolling)
        {
            // downward scroll arrow
            int tipX = drawX + (maxWidth >> 1);
            int tipY = drawY + (lineHeight >> 2);
            painter.setColor(active ? colors[33] : colors[34]);
            painter.graphics.drawLine(tipX, tipY, tipX, tipY);
            painter.graphics.drawLine(tipX - 1, tipY - 1, tipX + 1, tipY - 1);
            painter.graphics.drawLine(tipX - 2, tipY - 2, tipX + 2, tipY - 2);
            painter.graphics.drawLine(tipX - 3, tipY - 3, tipX + 3, tipY - 3);
        }
        // The next level starts at the highlighted row's y. Left-aligned levels also move right by
        // the box width less 2 px, so the boxes overlap slightly. Right-aligned ones keep drawX at
        // this box's left edge, and the next paintLevel places its box left of that.
        if(rightAligned)
        {
            drawY = startY;
        } else
        {
            drawY = startY;
            drawX += maxWidth - 2;
        }
        nodes.removeAllElements();
    }

    /**
     * Routes a tap to the innermost open level under it and replays it as a key: scroll bands
     * become keys 1 and 6, and a hit on an enabled item becomes key 8, which activates the item
     * hitItem has just made current. A tap outside every level closes the menu; 1001 and 10001 do
     * nothing.
     */
    public final void handlePointer(int px, int py)
    {
        if(currentItem == null)
            return;
        Vector stack = new Vector();
        CacheNode cur = currentItem;
        do
            stack.addElement(cur);
        while((cur = cur.parent) != null && cur != rootItem);
        int result = -1;
        // Element 0 is currentItem's level, so the innermost level is tested first and outer
        // levels only when it misses; a negative result drops that level.
        while(stack.size() != 0 && (result = hitItem((CacheNode)stack.elementAt(0), px, py)) < 0)
            stack.removeElementAt(0);
        stack.removeAllElements();
        if(result == -1)
        {
            close();
            return;
        }
        if(result == 998)
        {
            handleKey(1);
            return;
        }
        if(result == 999)
        {
            handleKey(6);
            return;
        }
        if(result == 1000)
            handleKey(8);
    }

    /**
     * Returns -1 when outside the level, 998/999 for the upper/lower scroll area,
     * 1000 for an enabled item (which becomes current), 1001 for a disabled item
     * and 10001 when an open submenu covers the scroll area.
     */
    private final int hitItem(CacheNode node, int px, int py)
    {
        if(node == null)
            return -1;
        int result = -1;
        CacheNode first = node.parent.firstChild;
        CacheNode cur = first;
        // The level's horizontal bounds come from its first row, which shares the level's x and
        // width; the check is skipped when that row was not drawn.
        if(first.x >= 0 && (px < cur.x || px > cur.x + cur.width))
            return -1;

        // Set by paintLevel when this level needed scrolling.
        int scrolling = node.parent.flags == 1 ? 1 : 0;
        int isFirst = 1;
        // Scroll bands are half a font height tall, just above the first drawn row and just below
        // the last one.
        int boundDelta = NetUtil.fontHeight(controller.font) >> 1;
        do
        {
            // continue in a do-while still runs the condition, so cur advances past undrawn rows.
            if(cur.x < 0)
                continue;
            if(scrolling != 0)
            {
                // isFirst is cleared after the first drawn row, so only that row's top band counts
                // as the up area.
                if(isFirst != 0 && py >= cur.y - boundDelta && py < cur.y)
                {
                    if(node.firstChild != null && node.firstChild.x >= 0)
                        return 10001;
                    return 998;
                }
                // A drawn row whose next row is undrawn is the last visible one; its bottom band
                // is the down area.
                if(cur.next.x < 0 && py >= cur.y + cur.height && py < cur.y + cur.height + boundDelta)
                {
                    if(node.firstChild != null && node.firstChild.x >= 0)
                        return 10001;
                    return 999;
                }
                isFirst = 0;
            }
            if(!NetUtil.contains(px, py, cur.x, cur.y, cur.width, cur.height))
                continue;
            if(!cur.enabled)
                return 1001;
            result = 1000;
            // A hit on an enabled row moves the cursor there, even on an outer level, so deeper
            // submenus drop out on the next paint.
            currentItem = cur;
            noSelectable = false;
            return result;
        }
        while((cur = cur.next) != first);
        return result;
    }

    /**
     * Maps a key code to a menu action, then asks for a repaint. In the switch, the pairs 1/50,
     * 2/52, 5/54 and 6/56 mean previous item, back a level, into a submenu and next item; -6, 8
     * and 53 activate; -7 closes.
     */
    public final void handleKey(int key)
    {
        // With no cursor, a key can only close a shown menu.
        if(currentItem == null)
        {
            if(showState == 1)
                close();
            return;
        }
        boolean fullRepaint = true;
        // On a level with nothing enabled, only back (2 or 42) and close (-7) work.
        if(noSelectable)
        {
            if(key == 2 || key == 42)
            {
                moveCursor(-1);
                noSelectable = false;
            }
            if(-7 == key)
            {
                close();
                noSelectable = false;
            }
        } else
        if(KeyUtil.isKeypadKey(key))
        {
            // In numbered menus, '*' (42) goes back a level and '#' (35) opens a submenu.
            if(menuType != -125 && (key == 35 || key == 42))
            {
                moveCursor(key == 42 ? -1 : 1);
            } else
            {
                Vector siblings = siblingList(currentItem);
                // Numbered menus map the key codes of '1'..'9' to rows 0..8, e.g. key 51 ('3')
                // picks the third sibling; -125 menus look the key up in keypadChars, where '0' is
                // row 0.
                int index = menuType == -125 ? keypadChars.indexOf(key) : "123456789".indexOf(key);
                // Keys not in the string, or past the last sibling, are ignored and return before
                // the repaint.
                if(index == -1 || index >= siblings.size())
                    return;
                CacheNode item = (CacheNode)siblings.elementAt(index);
                if(!item.enabled)
                    return;
                currentItem = item;
                if(menuType == -125)
                {
                    // close runs before the callback, so the display's commands are already
                    // restored when the screen handles the id.
                    close();
                    controller.currentScreen().onShortcut(currentItem.id);
                } else
                {
                    byte code = currentItem.code;
                    if(currentItem.firstChild == null)
                    {
                        close();
                        // Leaf items with code -128 only close the menu.
                        if(code != -128)
                            if(menuType >= 0)
                                controller.runCommand(code);
                            else
                                controller.runMenuCommand(menuType, code, null);
                    } else
                    {
                        moveCursor(1);
                    }
                }
                siblings.removeAllElements();
            }
        } else
        {
            switch(key)
            {
            case -7:
                // Close key: closes from any depth.
                close();
                break;

            case -6:
            case 8:
            case 53:
                if(currentItem != null && currentItem.enabled)
                {
                    if(menuType == -125)
                    {
                        close();
                        controller.currentScreen().onCommand(currentItem.id);
                        break;
                    }
                    byte code = currentItem.code;
                    if(currentItem.firstChild == null)
                    {
                        close();
                        if(code != -128)
                        {
                            if(menuType >= 0)
                                controller.runCommand(code);
                            else
                                controller.runMenuCommand(menuType, code, null);
                            // show a key hint once for commands that have a shortcut
                            if(menuType == 0 && hintPending)
                            {
                                // Position j in this array picks keyHelpTexts[j]; for example,
                                // code 23 is at index 4, so keyHelpTexts[4] is shown.
                                int codes[] = {
                                    1, 11, 12, 14, 23, 21, 4, 28, 13
                                };
                                boolean inArray = false;
                                int index = -1;
                                for(int j = 0; j < codes.length; j++)
                                {
                                    if(code != codes[j])
                                        continue;
                                    inArray = true;
                                    index = j;
                                    break;
                                }

                                if(inArray)
                                {
                                    controller.showHint(WebClient.keyHelpTexts[index]);
                                    hintPending = false;
                                }
                            }
                        }
                        break;
                    }
                    moveCursor(1);
                }
                break;

            case 1:
            case 50:
                // Moving within a level sets only dirty bit 16 in scrollCursor, so the full set
                // below is skipped.
                scrollCursor(-1);
                fullRepaint = false;
                break;

            case 2:
            case 52:
                moveCursor(-1);
                break;

            case 5:
            case 54:
                moveCursor(1);
                break;

            case 6:
            case 56:
                scrollCursor(1);
                fullRepaint = false;
                break;
            }
        }
        // 30 sets bits 2, 4, 8 and 16 of dirtyFlags.
        if(fullRepaint)
            controller.dirtyFlags |= 30;
        controller.requestRepaint();
    }

    /**
     * Direction 1 enters the current item's submenu; -1 returns to the parent level, or closes the
     * menu from the top level. Entering calls refreshSelectable, which also moves the cursor to
     * the first enabled item of the level it lands on; for an item with no children, that is the
     * item's own level.
     */
    private void moveCursor(int direction)
    {
        if(direction != -1 && direction != 1)
            return;
        if(currentItem == null)
            return;
        if(direction == 1)
        {
            if(currentItem.firstChild != null)
                currentItem = currentItem.firstChild;
            refreshSelectable();
            controller.dirtyFlags |= 16;
            return;
        }
        if(direction == -1)
            if(currentItem.parent != null)
                if(currentItem.parent != rootItem)
                    currentItem = currentItem.parent;
                else
                {
                    close();
                    controller.dirtyFlags |= 30;
                }
    }

    /**
     * Steps around the ring until it reaches an enabled item, so moving up from the first row
     * wraps to the last. The loop needs an enabled item on the level, which is why it returns
     * early when noSelectable is set.
     */
    private void scrollCursor(int direction)
    {
        if(noSelectable)
            return;
        if(direction != -1 && direction != 1)
            return;
        if(currentItem == null)
            return;
        do
        {
            if(direction == 1)
                currentItem = currentItem.next;
            else
            if(direction == -1)
                currentItem = currentItem.prev;
        } while(!currentItem.enabled);
        controller.dirtyFlags |= 16;
    }

    /**
     * Needs a preceding show: display is dereferenced and then set to null, so later calls that
     * read it need another show first.
     */
    public final void close()
    {
        showState = 0;
        display.setCommands(savedFirst, savedSecond);
        // Clears the display's popup reference only if it still points at this menu, leaving any
        // other menu that has taken its place.
        if(display.popupMenu == this)
            display.popupMenu = null;
        display = null;
    }

    /**
     * display is assigned before the commands are saved and before refreshSelectable, which reads
     * its message. The cursor starts on the first top-level item, and refreshSelectable then moves
     * it to the first enabled one.
     */
    public final void show(Display _display)
    {
        display = _display;
        currentItem = rootItem.firstChild;
        savedFirst = display.getFirstCommand();
        savedSecond = display.getSecondCommand();
        display.setCommands(savedFirst, controller.closeCommand);
        showState = 1;
        refreshSelectable();
    }

    /**
     * Recurses into the children, then along next until the ring wraps, so one call on the root
     * reaches every node. The recursion depth grows with the number of siblings on a level,
     * because each sibling is reached from the previous one's call.
     */
    private final void resetLayout(CacheNode node)
    {
        if(node == null)
            return;
        if(node.firstChild != null)
            resetLayout(node.firstChild);
        if(node.next != null && node.next != node.parent.firstChild)
            resetLayout(node.next);
        node.width = -1;
        node.height = -1;
        node.y = -1;
        node.x = -1;
    }

    /**
     * Unlinks and forgets every node so the menu can be rebuilt with addItem; a shown menu is
     * closed first, so the display's commands are restored while display is still set.
     */
    public final void clear()
    {
        if(showState == 1)
            close();
        for(int i = 0; i < items.size(); i++)
        {
            CacheNode item = (CacheNode)items.elementAt(i);
            item.label = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }

        items.removeAllElements();
        rootItem.firstChild = null;
        showState = 0;
    }

    /**
     * Returns node and all its siblings in list order from firstChild, so positions match the row
     * numbers drawn in paintLevel.
     */
    private static Vector siblingList(CacheNode node)
    {
        Vector result = new Vector(10);
        CacheNode cur = node.parent.firstChild;
        do
            result.addElement(cur);
        while((cur = cur.next) != node.parent.firstChild);
        return result;
    }

    /**
     * Recomputes enabled for each item on currentItem's level with the rules menuType selects,
     * then moves the cursor to the first enabled item. If none is enabled, the cursor stays put
     * and noSelectable is set. Menu types with no case here keep their items' old flags.
     */
    private final void refreshSelectable()
    {
        Vector siblings = siblingList(currentItem);
        // The display's current message, read by the -125, -120 and 0/1 rules.
        Message m = display.getMessage();
        for(int i = 0; i < siblings.size(); i++)
        {
            CacheNode node = (CacheNode)siblings.elementAt(i);
            switch(menuType)
            {
            case -126:
            {
                node.enabled = true;
                switch(node.code)
                {
                case 1:
                case 3:
                case 5:
                    // Items 1, 3 and 5 need typed input, unless inputMode is 2.
                    if(controller.inputText.length() <= 0 && controller.inputMode != 2)
                        node.enabled = false;
                    break;
                }
                break;
            }

            case -125:
                updateCommandItem(node, m);
                break;

            case -122:
                updateSystemItem(node);
                break;

            case -121:
            {
                node.enabled = true;
                switch(node.code)
                {
                case 0:
                case 102:
                    // Items 0 and 102 need a selection in the file manager, and item 3 needs a
                    // pending name.
                    if(!((FileManager)controller.currentScreen().content).hasSelection())
                        node.enabled = false;
                    break;

                case 3:
                    if(!((FileManager)controller.currentScreen().content).hasPendingName())
                        node.enabled = false;
                    break;

                case 103:
                {
                    // Item 103 follows the selected element to its control through selectedIndex,
                    // elementItems, itemLinks and controls, and needs that control's text to be
                    // non-empty.
                    Message msg = controller.getDisplay().getMessage();
                    short index = msg.selectedIndex;
                    short itemIndex = msg.elementItems[index];
                    if(NetUtil.isEmpty(((Control)msg.controls.elementAt(msg.itemLinks[itemIndex])).text))
                        node.enabled = false;
                    break;
                }
                }
                break;
            }

            case -120:
            {
                node.enabled = true;
                short row = m == null ? (short)-1 : m.selectedIndex;
                BookmarkScreen bookmarks = null;
                CacheNode entry = null;
                Control selectedItem;
                // A bookmark entry is found only when the view is a BookmarkScreen with a selected
                // item whose params[0] lacks flag 2; the later rules treat a missing entry as
                // nothing selected.
                if(m.view instanceof BookmarkScreen && (selectedItem = (bookmarks = (BookmarkScreen)m.view).getSelectedItem()) != null
                        && !NetUtil.hasFlag(selectedItem.params[0], 2))
                    entry = bookmarks.findNode(selectedItem.formIndex);
                switch(node.code)
                {
                case 2:
                case 13:
                    // The then-branch is empty, so the item stays enabled only when the condition
                    // holds. With entry.index -1 this needs row > 0, otherwise row > 1; for
                    // example, row 1 passes only when index is -1.
                    if(m.itemCount > 1 && entry != null && (entry.index != -1 || row > 0) && (entry.index == -1 || row > 1));
                    else
                        node.enabled = false;
                    break;

                case 3:
                case 14:
                    // With entry.index -1 this needs row < itemCount - 2, otherwise row <
                    // itemCount - 1; with 5 items, row 3 passes only when index is not -1.
                    if(m.itemCount > 1 && entry != null && (row < m.itemCount - 1 || entry.index == -1) && (row < m.itemCount - 2 || entry.index != -1));
                    else
                        node.enabled = false;
                    break;

                case 4:
                    if(bookmarks.entries.size() <= 0)
                        node.enabled = false;
                    break;

                case 6:
                case 9:
                    // Needs a selected row and an entry without flag 1.
                    if(row == -1 || entry == null || NetUtil.hasFlag(entry.flags, 1))
                        node.enabled = false;
                    break;

                case 7:
                    if(!display.isBusy() && display.historyStep(-1) != -1);
                    else
                        node.enabled = false;
                    break;

                case 8:
                    // Same as above, and the first part of the entry's url must not count as
                    // local.
                    if(row == -1 || entry == null || NetUtil.hasFlag(entry.flags, 1) || LinkUtil.isLocal(LinkUtil.split(entry.url)[0]))
                        node.enabled = false;
                    break;

                case 11:
                case 12:
                case 15:
                    if(m.itemCount <= 0 || entry == null)
                        node.enabled = false;
                    break;
                }
                break;
            }

            case 0:
            case 1:
            {
                node.enabled = true;
                switch(node.code)
                {
                case -104:
                    // Needs the display to report that a cancel is possible.
                    if(!display.canCancel())
                        node.enabled = false;
                    break;

                case 8:
                    if(AppContext.pageHistory.size() <= 0)
                        node.enabled = false;
                    break;

                case 11:
                    // Each history direction needs the display idle and a step available in that
                    // direction.
                    if(display.isBusy() || display.historyStep(1) == -1)
                        node.enabled = false;
                    break;

                case 12:
                    if(display.isBusy() || display.historyStep(-1) == -1)
                        node.enabled = false;
                    break;

                case 14:
                case 64:
                    if(display.isBusy() || m == null || m.request == null)
                        node.enabled = false;
                    break;

                case 21:
                case 22:
                case 24:
                case 25:
                    // Page switching needs at least two pages.
                    if(controller.pages.size() <= 1)
                        node.enabled = false;
                    break;

                case 28:
                {
                    Object[] info = Display.linkInfo(m);
                    // Enabled only when the message's link info starts with a string that LinkUtil
                    // supports.
                    String link = info != null && info[0] instanceof String ? (String)info[0] : null;
                    if(link == null || !LinkUtil.isSupported(link))
                        node.enabled = false;
                    break;
                }

                case 31:
                {
                    String url = m.url;
                    // Needs a url without "ext:" or "command/", a sourceType other than 1 and,
                    // when sourceType is 0, no content in m.data.
                    if(url != null && url.indexOf("ext:") == -1 && url.indexOf("command/") == -1
                            && m.sourceType != 1 && (m.sourceType != 0 || !NetUtil.hasContent(m.data)));
                    else
                        node.enabled = false;
                    break;
                }

                case 36:
                {
                    short index = m != null ? m.selectedIndex : -1;
                    if(m != null && index != -1)
                    {
                        byte type = m.elementTypes[index];
                        byte kind = m.elementKinds[index];
                        short stamp = m.elementStamps[index];
                        // Needs a link element on a page whose sourceType is 0, or, with caching
                        // on, a page without flag 8 that is not locked and a stamp newer than
                        // maxAge ticks; for example, tick 1000 and maxAge 300 need a stamp above
                        // 700.
                        if(NetUtil.isLinkElement(type, kind) && (m.sourceType == 0 || CacheUtil.cacheEnabled
                                && !NetUtil.hasFlag(m.flags, 8) && !display.isLocked()
                                && stamp > AppContext.tick - AppContext.maxAge));
                        else
                            node.enabled = false;
                    } else
                    {
                        node.enabled = false;
                    }
                    break;
                }

                case 47:
                    if(m != null && m.selectedIndex != -1)
                    {
                        byte type = m.elementTypes[m.selectedIndex];
                        byte kind = m.elementKinds[m.selectedIndex];
                        // Needs the selected element to be a link or a form element.
                        if(!NetUtil.isLinkElement(type, kind) && !NetUtil.isFormElement(type, kind))
                            node.enabled = false;
                    } else
                    {
                        node.enabled = false;
                    }
                    break;

                case 48:
                    // Needs a url that does not start with "ext:" and a selected element.
                    if(m.url != null && m.selectedIndex != -1 && !m.url.startsWith("ext:"));
                    else
                        node.enabled = false;
                    break;

                case 56:
                    // Each of 56/57/58 tests a different fontSize value, so at most one is
                    // disabled at a time; the same holds for 67/68 and 72/73.
                    if(CacheUtil.fontSize == 2)
                        node.enabled = false;
                    break;

                case 57:
                    if(CacheUtil.fontSize == 1)
                        node.enabled = false;
                    break;

                case 58:
                    if(CacheUtil.fontSize == 0)
                        node.enabled = false;
                    break;

                case 61:
                    // Needs caching on and a selected link element.
                    if(CacheUtil.cacheEnabled && m != null && m.selectedIndex != -1)
                    {
                        if(!NetUtil.isLinkElement(m.elementTypes[m.selectedIndex], m.elementKinds[m.selectedIndex]))
                            node.enabled = false;
                    } else
                    {
                        node.enabled = false;
                    }
                    break;

                case 63:
                {
                    String url = m.url;
                    if(url != null && url.indexOf("ext:") == -1 && url.indexOf("command/") == -1);
                    else
                        node.enabled = false;
                    break;
                }

                case 67:
                    // 67 and 68 test opposite states of imagesEnabled, so exactly one of them is
                    // enabled.
                    if(!CacheUtil.imagesEnabled)
                        node.enabled = false;
                    break;

                case 68:
                    if(CacheUtil.imagesEnabled)
                        node.enabled = false;
                    break;

                case 72:
                    if(CacheUtil.layoutMode == 0)
                        node.enabled = false;
                    break;

                case 73:
                    if(CacheUtil.layoutMode == 1)
                        node.enabled = false;
                    break;
                }
                break;
            }
            }
        }

        // The first enabled sibling becomes the cursor, so after a refresh the highlight never
        // rests on a disabled item of a level that has an enabled one.
        boolean selectable = false;
        for(int i = 0; i < siblings.size(); i++)
            if(((CacheNode)siblings.elementAt(i)).enabled)
            {
                currentItem = (CacheNode)siblings.elementAt(i);
                selectable = true;
                break;
            }

        noSelectable = !selectable;
        siblings.removeAllElements();
    }

    /**
     * Sets enabled for settings-screen items by the mode that screen's content reports: 34 needs
     * mode 2 and canApply(null), and the other listed codes are disabled in the listed modes.
     */
    private final void updateSystemItem(CacheNode node)
    {
        node.enabled = true;
        byte mode = ((Settings)controller.activeScreen.content).getMode();
        switch(node.code)
        {
        case 34:
            if(mode == 2 && ((Settings)controller.activeScreen.content).canApply(null));
            else
                node.enabled = false;
            break;

        case 10:
            if(mode == -2 || mode == 1 || mode == 3)
                node.enabled = false;
            break;

        case 1:
        case 3:
        case 13:
            if(mode == -2)
                node.enabled = false;
            break;

        case 11:
        case 12:
            if(mode == -2 || mode == -1 || mode == 0)
                node.enabled = false;
            break;
        }
    }

    /**
     * These rules go by id, not code. The listed ids need the display idle: nothing pending, not
     * locked, the message not edited and loadState not 1.
     */
    private final void updateCommandItem(CacheNode node, Message m)
    {
        node.enabled = true;
        switch(node.id)
        {
        case -1021:
        case -1020:
        case -1013:
        case -1012:
        case -1011:
        case -1009:
        case -1006:
        case -1005:
        case -1003:
        case -1002:
        case -1001:
            if(display.pendingCount <= 0 && !display.isLocked() && !m.isEdited() && display.loadState != 1);
            else
                node.enabled = false;
            break;

        case -1008:
            // -1008 also needs the file API; each check only clears enabled, so failing either one
            // disables the item.
            if(!AppContext.hasFileApi())
                node.enabled = false;
            if(display.pendingCount <= 0 && !display.isLocked() && !m.isEdited() && display.loadState != 1);
            else
                node.enabled = false;
            break;

        case -1007:
        case -1004:
            // These two ids need at least two pages.
            if(controller.pages.size() <= 1)
                node.enabled = false;
            break;
        }
    }

    /**
     * Repeats the static initializer so the statics can be set again after
     * staticSuperCleaningRoutine; keypad selection in -125 menus needs keypadChars to be set.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("aa");
        keypadChars = "0123456789*#";
        minColumnWidth = 60;
    }

    /**
     * Drops the static values; minColumnWidth stays 0 until the next paint measures it.
     */
    public static void staticSuperCleaningRoutine()
    {
        keypadChars = null;
        minColumnWidth = 0;
    }

    /**
     * Sets the statics when the class loads, with the same call and values as
     * staticClinitSuperClone.
     */
    static 
    {
        MultiME.classLoaded("aa");
        keypadChars = "0123456789*#";
        minColumnWidth = 60;
    }
}
