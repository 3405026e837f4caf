/*
 * Serializes and parses a compact typed tree of CacheNode values, and turns a binary page stream
 * into calls on a LayoutEngine. The static methods need no instance: decode and readStruct fit
 * each child they read into a template slot by id and type, and find applies decode to matching
 * cache entries. An instance is used in the order construct, read, build, finish. read checks the
 * header, may create its own engine, turns the stylesheet into rules, and runs records over the
 * page body and then over each positioned item. Link, form, table, block and style state live in
 * fields that records, pushStyle and popStyle share.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The tree codec of the service requests and entries, and the decoder of pages from the page
 * server.
 *
 * Tree: a node is short id, byte type, then its value: type 1 int, 12 short length + UTF-8,
 * 13 int length + bytes, 14 short count + that many child nodes. Null slots and null values are
 * left out; a repeated node (mode 3) is written once per element of its next chain.
 *
 * Page: int MAGIC, text url, text title, text stylesheet, short image count, then records (byte
 * op + fields) up to END; a text is a short length + UTF-8 (InputBuffer.readText). The records
 * are turned into calls of the typesetter LayoutEngine; the stylesheet is applied with CssParser.
 */
public final class NodeCodec {
    /**
     * read throws unless the stream opens with exactly this int.
     */
    public static final int MAGIC = 0x50470001;
    /**
     * Record op codes; records reads each as an unsigned byte, stops at END and throws on any
     * value not listed here.
     */
    static final int END = 0, TEXT = 1, BR = 2, PARA = 3, HR = 4, LINK = 5, LINK_END = 6, STYLE = 7,
            STYLE_END = 8, IMAGE = 9, TABLE = 10, ROW = 11, CELL = 12, CELL_END = 13, TABLE_END = 14,
            BLOCK = 15, BLOCK_END = 16, FORM = 17, FORM_END = 18, INPUT = 19, TEXTAREA = 20,
            SELECT = 21, ANCHOR = 22;
    /** Control sub-types the decoder gives form fields (Control.sub). */
    public static final byte TEXT_FIELD = 0, CHECK_BOX = 2, RADIO = 3, SUBMIT = 4, RESET = 5,
            HIDDEN = 7, SELECT_LIST = 14, TEXT_AREA = 18, FILE_FIELD = 62;

    private final Message message;
    private final DataInputStream in;
    private final InputBuffer buffer;
    private LayoutEngine engine;
    /**
     * Set to false only when mode is 1 and an engine is passed in; then records go into the
     * caller's engine, and build and finish leave that engine alone.
     */
    private final boolean own;
    /**
     * Maps a selector to its declarations table as CssParser fills it; it stays null when the page
     * has no stylesheet, and pushStyle then skips every stylesheet lookup.
     */
    private Hashtable rules;
    /**
     * One String[] of selector forms per open STYLE record, read by CssParser.findMatchingRules
     * for descendant rules; it is pushed and popped together with frames.
     */
    private final Stack ancestors = new Stack();
    /**
     * One int[] per open STYLE record: a bit mask of what was pushed (1 background, 2 font, 4
     * centring), the colour, style and size to restore, and the bottom border.
     */
    private final Stack frames = new Stack();
    /**
     * Index returned by engine.addLink for the open link, -1 outside one; text and images get it
     * so they join that link.
     */
    private int link = -1;
    private int form = -1;
    /**
     * Count of open centred styles; text is added centred while it is above zero.
     */
    private int center;
    private int textColor = -1;
    private int fontStyle;
    private int fontSize;
    /**
     * Nesting depth of TABLE records; only the outermost TABLE and TABLE_END reach the engine.
     */
    private int tableDepth;
    private int blockStart = -1;
    private int blockDepth;

    /**
     * With mode 1 and a non-null engine, the page is appended to that engine instead of a new one.
     */
    public NodeCodec(AppContext context, Object screen, Message message, DataInputStream in, InputBuffer buffer, int mode, LayoutEngine engine) {
        this.message = message;
        this.in = in;
        this.buffer = buffer;
        this.own = mode != 1 || engine == null;
        this.engine = engine;
    }

    // ---- tree codec ----

    public static void write(DataOutputStream out, CacheNode node) throws IOException {
        // Writes id and type, then the value in the layout its type selects; a value whose class
        // does not fit the type throws ClassCastException.
        out.writeShort(node.id);
        out.writeByte(node.type);
        switch (node.type) {
            case 1:
                out.writeInt(((Integer) node.value).intValue());
                break;
            case 12:
                byte[] text = ((String) node.value).getBytes("UTF-8");
                out.writeShort(text.length);
                out.write(text);
                break;
            case 13:
                byte[] data = (byte[]) node.value;
                out.writeInt(data.length);
                out.write(data);
                break;
            case 14:
                Object[] slots = (Object[]) node.value;
                // The counting pass must visit exactly the nodes the writing pass writes, so the
                // count matches the children that follow. A chain is followed only while mode is
                // 3. Example: slots {A (mode 3, next B), null, C}, all with values, gives a count
                // of 3, written as A, B, C.
                int count = 0;
                for (int i = 0; i < slots.length; ++i) {
                    for (CacheNode c = (CacheNode) slots[i]; c != null; c = c.mode == 3 ? c.next : null) {
                        // Nodes whose value is null are skipped in both passes, so they never
                        // reach the stream.
                        if (c.value != null) {
                            ++count;
                        }
                    }
                }
                out.writeShort(count);
                for (int i = 0; i < slots.length; ++i) {
                    for (CacheNode c = (CacheNode) slots[i]; c != null; c = c.mode == 3 ? c.next : null) {
                        if (c.value != null) {
                            write(out, c);
                        }
                    }
                }
                break;
            default:
                // An unknown type throws after id and type are already written, so the stream is
                // left partly written.
                throw new IOException("type " + node.type);
        }
    }

    /** Reads a tree against a template; null when the bytes are bad or a required field is missing. */
    public static CacheNode decode(byte[] data, CacheNode template) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            // The root's id is read and dropped; readStruct gives the result root id 0.
            din.readShort();
            // Only a struct root is accepted.
            if (din.readByte() != 14) {
                return null;
            }
            return readStruct(din, template, 0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The result has the template's slots; without a template (stand-ins) every child is kept in
     * the order read.
     */
    private static CacheNode readStruct(DataInputStream din, CacheNode template, int id) throws IOException {
        CacheNode result = new CacheNode();
        result.id = id;
        result.type = 14;
        int count = din.readUnsignedShort();
        Object[] shape = template == null ? null : (Object[]) template.value;
        // With a template the result has one slot per template entry, so child(result, i) uses
        // template indices; without one there is a slot per child read.
        Object[] slots = new Object[shape == null ? count : shape.length];
        for (int n = 0; n < count; ++n) {
            int childId = din.readShort();
            byte type = din.readByte();
            // With a template the slot stays -1 until an entry with the same id and type is found;
            // the first such entry wins.
            int slot = shape == null ? n : -1;
            CacheNode field = null;
            for (int i = 0; shape != null && i < shape.length; ++i) {
                CacheNode t = (CacheNode) shape[i];
                if (t != null && t.id == childId && t.type == type) {
                    slot = i;
                    field = t;
                    break;
                }
            }
            CacheNode node;
            // A nested struct is read against the matching template entry, or against none when
            // nothing matched, in which case it keeps every child it reads.
            if (type == 14) {
                node = readStruct(din, field, childId);
            } else {
                node = new CacheNode();
                node.id = childId;
                node.type = type;
                node.value = readValue(din, type);
            }
            // A child with no matching slot is still read in full, so the stream stays aligned,
            // and then dropped.
            if (slot < 0) {
                continue;
            }
            node.mode = field == null ? 0 : field.mode;
            // A repeated field (mode 3) adds later children to the end of the chain in arrival
            // order; in any other mode a later duplicate replaces the earlier one. Example: two
            // children with id 5, mode 3: the slot holds the first, and first.next is the second.
            if (slots[slot] != null && node.mode == 3) {
                CacheNode last = (CacheNode) slots[slot];
                while (last.next != null) {
                    last = last.next;
                }
                last.next = node;
            } else {
                slots[slot] = node;
            }
        }
        // A template entry with mode 2 must be present; if it is absent this throws, and decode
        // returns null.
        for (int i = 0; shape != null && i < shape.length; ++i) {
            CacheNode t = (CacheNode) shape[i];
            if (t != null && t.mode == 2 && slots[i] == null) {
                throw new IOException("missing " + t.id);
            }
        }
        result.value = slots;
        return result;
    }

    private static Object readValue(DataInputStream din, byte type) throws IOException {
        switch (type) {
            case 1:
                return new Integer(din.readInt());
            case 12:
                // The length is read unsigned, so it ranges 0 to 65535.
                byte[] text = new byte[din.readUnsignedShort()];
                din.readFully(text);
                return new String(text, "UTF-8");
            case 13:
                // A negative length makes the array allocation throw, which decode turns into
                // null.
                byte[] data = new byte[din.readInt()];
                din.readFully(data);
                return data;
            default:
                throw new IOException("type " + type);
        }
    }

    public static CacheNode child(CacheNode node, int i) {
        // Returns null for a null node, a node that is not a struct, or an index past the end; a
        // slot inside the range may also be null.
        if (node == null || !(node.value instanceof Object[])) {
            return null;
        }
        Object[] slots = (Object[]) node.value;
        return i < slots.length ? (CacheNode) slots[i] : null;
    }

    /** Every entry of that name (several for dialogs), its payload read against the template. */
    public static Vector find(Hashtable entries, String name, CacheNode template, Object unused) {
        Vector found = new Vector();
        if (entries == null) {
            return found;
        }
        Enumeration all = entries.elements();
        while (all.hasMoreElements()) {
            CacheNode entry = (CacheNode) all.nextElement();
            // Only entries whose value is raw bytes are decoded, and entries that fail to decode
            // are left out. The result follows Hashtable enumeration order.
            if (name.equals(entry.name) && entry.value instanceof byte[]) {
                CacheNode tree = decode((byte[]) entry.value, template);
                if (tree != null) {
                    found.addElement(tree);
                }
            }
        }
        return found;
    }

    // ---- page decoder ----

    /** Reads the page, then lays the positioned items (title, content, left, top) after it. */
    public final void read(CacheNode items, Object unused) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not a page");
        }
        // Texts are read through buffer while ints and shorts come from in, in the order the page
        // layout lists.
        String url = buffer.readText();
        String title = buffer.readText();
        String css = buffer.readText();
        int images = in.readUnsignedShort();
        if (own) {
            engine = LayoutEngine.create(message);
            engine.setCursor(Math.max(512, in.available()), images);
            // A url already on the message is kept; the page's url fills in only one that is
            // missing.
            if (message.url == null && url.length() > 0) {
                message.url = url;
            }
            engine.setTitle(title);
            // The first line starts at the margin, as after any break.
            engine.newLine();
        }
        // The stylesheet is parsed once per read, and pushStyle looks up every STYLE record in the
        // resulting rules.
        if (css.length() > 0) {
            CssParser parser = new CssParser();
            parser.rulesBySelector = new Hashtable();
            parser.parseStylesheet(css);
            rules = parser.rulesBySelector;
        }
        // Medium is the starting size, so styles that set only bold still push a valid size.
        fontSize = javax.microedition.lcdui.Font.SIZE_MEDIUM;
        records(in, buffer);
        // Items form a chain through next and are placed in order, after the page body.
        for (CacheNode item = items; item != null; item = item.next) {
            placeItem(item);
        }
    }

    private void placeItem(CacheNode item) throws IOException {
        CacheNode title = child(item, 0);
        CacheNode content = child(item, 1);
        CacheNode left = child(item, 2);
        CacheNode top = child(item, 3);
        // With a title and both coordinates, the title is drawn as bold raw text at that position.
        // With a title alone, it becomes a bold label, ended by endTag before and after. The
        // coordinate values are cast to Integer.
        if (title != null && left != null && top != null) {
            engine.addRawText(((Integer) left.value).intValue(), ((Integer) top.value).intValue(), 0, 0,
                    NetUtil.encode((String) title.value), 0, javax.microedition.lcdui.Font.STYLE_BOLD, 0, -1);
        } else if (title != null) {
            engine.endTag();
            engine.pushFont(javax.microedition.lcdui.Font.STYLE_BOLD, fontSize);
            engine.addLabel((String) title.value);
            engine.popFont();
            engine.endTag();
        }
        // Content holds records in the same format and must end with END. It shares the current
        // link, form and style state.
        if (content != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream((byte[]) content.value);
            records(new DataInputStream(bytes), new InputBuffer(bytes));
        }
    }

    private void records(DataInputStream din, InputBuffer buf) throws IOException {
        // Reading past the end throws EOFException, so every record stream must end with END.
        for (int op; (op = din.readUnsignedByte()) != END;) {
            switch (op) {
                case TEXT:
                    // Characters join the open link and are centred while center is above zero.
                    engine.addChars(buf.readText().toCharArray(), link, center > 0 ? 1 : 0);
                    break;
                case BR:
                    engine.newLine();
                    break;
                case PARA:
                    engine.endTag();
                    break;
                case HR:
                    engine.addDivider();
                    break;
                // The engine's return value becomes link, so the text and images that follow, up
                // to LINK_END, belong to this link.
                case LINK:
                    byte[] url = NetUtil.encode(buf.readText());
                    // The target (1: a new window) is the record's first int; the browser reads it on opening.
                    link = engine.addLink(din.readByte() == 1 ? 1 : -1, -1, -1, false, false, (byte) 0, url, null);
                    break;
                case LINK_END:
                    link = -1;
                    break;
                case STYLE:
                    pushStyle(buf.readText(), buf.readText(), buf.readText(), buf.readText());
                    break;
                case STYLE_END:
                    popStyle();
                    break;
                case IMAGE:
                    image(din, buf);
                    break;
                case TABLE:
                    // In nested tables only the depth changes. relayoutStart is set only while it
                    // is -1, so the item index of the first table of a pending relayout is kept.
                    if (tableDepth++ == 0) {
                        engine.beginTable();
                        // Tables are laid out in cells by the relayout that build runs.
                        if (message.relayoutStart == -1) {
                            message.relayoutStart = message.itemIndex;
                            message.relayoutBreak = -1;
                        }
                    }
                    break;
                case ROW:
                    engine.beginRow();
                    break;
                // ROW and CELL reach the engine at every depth, including inside nested tables.
                case CELL:
                    engine.beginCell();
                    break;
                case CELL_END:
                    // endTag comes before endCell, so the cell's last line is closed inside the
                    // cell.
                    engine.endTag();
                    engine.endCell();
                    break;
                case TABLE_END:
                    if (--tableDepth == 0) {
                        engine.endTable();
                    }
                    break;
                case BLOCK:
                    // Same outermost-only rule as tables; the start index from addBlockStart is
                    // kept so endBlock can use it.
                    if (blockDepth++ == 0) {
                        blockStart = engine.addBlockStart(0, 0);
                        engine.beginBlock();
                    }
                    break;
                case BLOCK_END:
                    if (--blockDepth == 0) {
                        engine.endBlock(blockStart, true);
                    }
                    break;
                case FORM:
                    // The open line is ended before the form begins. A method byte of 1 gives post
                    // and any other value gives get. The returned index is given to every field
                    // until FORM_END.
                    engine.endTag();
                    byte[] action = NetUtil.encode(buf.readText());
                    form = engine.addForm(action, NetUtil.encode(din.readByte() == 1 ? "post" : "get"), null, (byte) 1, (byte) 0);
                    break;
                case FORM_END:
                    engine.endTag();
                    form = -1;
                    break;
                case INPUT:
                    input(din, buf);
                    break;
                case TEXTAREA:
                    byte[] name = NetUtil.encode(buf.readText());
                    String value = buf.readText();
                    // The byte after name and value is passed where INPUT passes 1. The maximum
                    // length is fixed at 8192.
                    engine.addTextField(name, value, name, din.readByte(), 0, 8192, TEXT_AREA, form, -1, false, false, false, 0);
                    break;
                case SELECT:
                    select(din, buf);
                    break;
                case ANCHOR:
                    engine.addAnchor(buf.readText());
                    break;
                default:
                    throw new IOException("op " + op);
            }
        }
    }

    private void image(DataInputStream din, InputBuffer buf) throws IOException {
        // Field order: src, alt, width and height as signed shorts, then a data block. The image
        // entry is always added, and picture data only when the block is not empty and images are
        // enabled.
        String src = buf.readText();
        String alt = buf.readText();
        int width = din.readShort();
        int height = din.readShort();
        byte[] data = buf.readBlock();
        engine.addImage(NetUtil.encode(src), width, height, 0, false, link, NetUtil.encode(alt));
        if (data.length > 0 && CacheUtil.imagesEnabled) {
            engine.addPictureData(src, null, data, width, height);
        }
    }

    private void input(DataInputStream din, InputBuffer buf) throws IOException {
        // Field order: kind byte, name, value, checked byte, maximum length. Kinds 0 and 1 are
        // text fields (1 sets the first flag), 2 a checkbox, 3 a radio, 4 submit, 5 reset, 7 a
        // file field, and any other kind, 6 included, becomes hidden.
        int kind = din.readByte();
        byte[] name = NetUtil.encode(buf.readText());
        String value = buf.readText();
        boolean checked = din.readByte() == 1;
        int maxLength = din.readShort();
        switch (kind) {
            case 0:
            case 1:
                engine.addTextField(name, value, name, 1, 0, maxLength, TEXT_FIELD, form, -1, kind == 1, false, false, 0);
                break;
            case 2:
            case 3:
                engine.addCheckbox(name, NetUtil.encode(value), form, checked, kind == 2 ? CHECK_BOX : RADIO, name, false, false);
                break;
            case 4:
            case 5:
                engine.addFormButton(name, NetUtil.encode(value), NetUtil.encode(value), form, kind == 4 ? SUBMIT : RESET, null, name, -1, -1);
                break;
            case 7:
                engine.addFileField(name, form, name, null, FILE_FIELD);
                break;
            default:
                engine.addHidden(name, NetUtil.encode(value), form, name);
        }
    }

    private void select(DataInputStream din, InputBuffer buf) throws IOException {
        byte[] name = NetUtil.encode(buf.readText());
        boolean multiple = din.readByte() == 1;
        int count = din.readUnsignedShort();
        Vector options = new Vector(count);
        int selected = -1;
        int width = 0;
        // selected ends as the index of the first option marked on, -1 if none; width is the
        // widest option text in the message's base font.
        for (int i = 0; i < count; ++i) {
            String value = buf.readText();
            String text = buf.readText();
            boolean on = din.readByte() == 1;
            if (on && selected == -1) {
                selected = i;
            }
            width = Math.max(width, NetUtil.stringWidth(message.baseFont, text));
            options.addElement(LayoutEngine.newPair(text, value, on));
        }
        // The selected index is narrowed to a byte, so -1 passes as -1.
        engine.addSelect(name, name, multiple, false, form, (byte) selected, options, width);
        if (selected >= 0) {
            // The field shows the chosen option's text.
            ((Control) message.controls.lastElement()).text = (String) ((Object[]) options.elementAt(selected))[0];
        }
    }

    // ---- styles: tag defaults, then the stylesheet (tag, descendant, class, id), then the style attribute ----

    private void pushStyle(String tag, String id, String cls, String style) {
        // color, background, font size, bold, centred, border top {w, style, colour}, bottom
        int[] v = { -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1 };
        // Tag defaults apply first, so the stylesheet and the style attribute can override them.
        if (tag.equals("h1") || tag.equals("h2") || tag.equals("h3") || tag.equals("big")) {
            v[2] = javax.microedition.lcdui.Font.SIZE_LARGE;
        } else if (tag.equals("small")) {
            v[2] = javax.microedition.lcdui.Font.SIZE_SMALL;
        }
        // Only h1 to h6 count as headings: "h7" fails the digit range and "hr" fails the digit
        // test. "h2" therefore gets both large size and bold.
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) > '0' && tag.charAt(1) < '7'
                || tag.equals("b") || tag.equals("strong") || tag.equals("th")) {
            v[3] = 1;
        }
        if (tag.equals("center")) {
            v[4] = 1;
        }
        // Later lookups overwrite earlier ones: tag rule, descendant matches, each class as ".c"
        // and then "tag.c", then "#id" and "tag#id", and finally the style attribute.
        if (rules != null) {
            declare(v, (Hashtable) rules.get(tag));
            Vector nested = CssParser.findMatchingRules(tag, ancestors, new Stack(), new Stack(), rules);
            for (int i = 0; nested != null && i < nested.size(); ++i) {
                declare(v, (Hashtable) nested.elementAt(i));
            }
            if (cls.length() > 0) {
                // A class attribute such as "a b" is split on spaces, and each name is looked up
                // on its own.
                String[] names = NetUtil.split(cls, " ");
                for (int i = 0; i < names.length; ++i) {
                    declare(v, (Hashtable) rules.get("." + names[i]));
                    declare(v, (Hashtable) rules.get(tag + "." + names[i]));
                }
            }
            if (id.length() > 0) {
                declare(v, (Hashtable) rules.get("#" + id));
                declare(v, (Hashtable) rules.get(tag + "#" + id));
            }
        }
        if (style.length() > 0) {
            declare(v, new CssParser().parseStyleAttribute(style));
        }
        // The entry is pushed only after matching, so findMatchingRules sees just the element's
        // ancestors.
        ancestors.push(new String[] { tag, "." + cls, tag + "." + cls, "#" + id, tag + "#" + id });
        // The old colour, style and size are saved before they change, so popStyle can restore
        // them.
        int[] frame = { 0, textColor, fontStyle, fontSize, v[8], v[9], v[10] };
        // A top border is drawn as a divider when it has a width or a style: width at least 1,
        // style 1 and colour 0 when unset.
        if (v[5] > 0 || v[6] != -1) {
            engine.addDivider(Math.max(1, v[5]), v[6] == -1 ? 1 : v[6], v[7] == -1 ? 0 : v[7]);
        }
        if (v[1] != -1) {
            engine.pushBackground(v[1], true);
            frame[0] |= 1;
        }
        if (v[2] != -1 || v[3] != -1) {
            // Only a set bold value changes fontStyle, with 0 giving plain; the push uses the
            // current size when the size is unset.
            fontStyle = v[3] == -1 ? fontStyle : v[3] == 1 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN;
            fontSize = v[2] == -1 ? fontSize : v[2];
            engine.pushFont(fontStyle, fontSize);
            frame[0] |= 2;
        }
        // Colour gets no flag bit; popStyle compares it with the saved value.
        if (v[0] != -1) {
            textColor = v[0];
            engine.setTextColor(textColor);
        }
        if (v[4] == 1) {
            ++center;
            frame[0] |= 4;
        }
        frames.push(frame);
    }

    private void declare(int[] v, Hashtable declarations) {
        if (declarations == null || declarations.isEmpty()) {
            return;
        }
        // The declarations are wrapped under the key "s" because the CssParser lookups take a
        // selector key and a table. A result of -1 or null means unset, and only set values
        // overwrite v.
        Hashtable one = new Hashtable(1);
        one.put("s", declarations);
        int color = CssParser.lookupInt("s", one, 1);
        int background = CssParser.lookupInt("s", one, 2);
        int size = CssParser.lookupInt("s", one, 5);
        int bold = CssParser.lookupInt("s", one, 6);
        Object align = CssParser.lookupValue("s", one, 4);
        int[][] border = (int[][]) CssParser.lookupValue("s", one, 3);
        v[0] = color != -1 ? color : v[0];
        v[1] = background != -1 ? background : v[1];
        v[2] = size != -1 ? size : v[2];
        v[3] = bold != -1 ? bold : v[3];
        // Any alignment other than "center" resets centring to 0, even one a tag default set.
        if (align != null) {
            v[4] = "center".equals(align) ? 1 : 0;
        }
        // Side 0 fills the top border v[5..7] and side 1 the bottom v[8..10]. Example:
        // border[1][0] = 2 sets v[8] = 2; a -1 keeps the earlier value.
        for (int side = 0; border != null && side < 2; ++side) {
            for (int k = 0; k < 3; ++k) {
                if (border[side][k] != -1) {
                    v[5 + side * 3 + k] = border[side][k];
                }
            }
        }
    }

    private void popStyle() {
        // A STYLE_END with no open frame is ignored.
        if (frames.empty()) {
            return;
        }
        int[] frame = (int[]) frames.pop();
        ancestors.pop();
        // Undoing runs in reverse order of pushStyle: centring, colour, font, background, then the
        // bottom border divider.
        if ((frame[0] & 4) != 0) {
            --center;
            engine.endTag();
        }
        if (textColor != frame[1]) {
            textColor = frame[1];
            // A saved -1 means no colour was set, so the engine's default colour comes back.
            if (textColor == -1) {
                engine.resetTextColor();
            } else {
                engine.setTextColor(textColor);
            }
        }
        if ((frame[0] & 2) != 0) {
            fontStyle = frame[2];
            fontSize = frame[3];
            engine.popFont();
        }
        if ((frame[0] & 1) != 0) {
            engine.popBackground(true);
        }
        if (frame[4] > 0 || frame[5] != -1) {
            engine.addDivider(Math.max(1, frame[4]), frame[5] == -1 ? 1 : frame[5], frame[6] == -1 ? 0 : frame[6]);
        }
    }

    /** Lays out what waited for the whole page (tables, blocks) and keeps the scroll inside it. */
    public final void build() {
        // A caller's engine, used when own is false, is left for the caller to lay out.
        if (own && engine != null) {
            engine.relayout(true, true);
            engine.updateScroll();
        }
    }

    public final void finish() {
        // Text is cleared only in an engine this object created. engine is then dropped either
        // way, so a later build does nothing, and the style stacks are emptied.
        if (own && engine != null) {
            engine.clearText();
        }
        engine = null;
        frames.removeAllElements();
        ancestors.removeAllElements();
    }
}
