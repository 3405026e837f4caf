/*
 * Keeps a table of named cache entries and decides which entry's URL is due for a query. Each
 * entry is a CacheNode with its URL in source[0], its last query time in source[1] and a refresh
 * interval in seconds. The class also builds the binary bodies sent for queries, statistics,
 * reports and uploads: node trees made with createNode are written by NodeCodec.write, and all but
 * the upload body are compressed and placed after a 16-byte header. Answers stored in the table
 * are read back by passing template trees to NodeCodec.find, and applyEntries turns them into ads,
 * sidebar tabs, links, settings, dialogs and messages held by AppContext before it stores or
 * clears the table. query records the entries it stamped in queriedEntries, which the next
 * buildQueryRequest sends and empties, and loadTimes must run before init, which applies the saved
 * times and then drops them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AdCache {
	/**
	 * Sent as child 3 of the query request, and only when it is non-empty.
	 */
	public static String sourceUrl;

	/**
	 * Sent in the query request as child 10 and in the stats request as child 4, each time only
	 * when it is non-empty.
	 */
	public static String channelId;

	/**
	 * When 1, buildStatsRequest adds averages and counts from ProgressListener.timings to its
	 * parameter list; any other value leaves them out.
	 */
	public static byte statMode;

	/**
	 * URL of the default_us entry. If it is empty when init runs, init copies it from that entry;
	 * if it is non-empty, init passes it to setDefaultUrl, which rewrites the table instead.
	 */
	public static String defaultUrl;
	/**
	 * Name and label pairs of the entries that query stamped in its last pass; buildQueryRequest
	 * sends them as pair list 4 and then empties the vector.
	 */
	private Vector queriedEntries;
	/**
	 * Name and time pairs collected by loadTimes; init applies them to matching entries and then
	 * sets this field to null.
	 */
	private Vector savedTimes;
	/**
	 * URL that the next query pass takes ahead of any due entry, then clears; no entry times are
	 * stamped for it.
	 */
	public String pendingUrl;
	/**
	 * Time of the last request sent by query; a new pass runs only after more than 600000 ms (ten
	 * minutes) have passed, unless it is forced.
	 */
	private long lastQueryTime;
	/**
	 * False while query is running; a call that finds it false returns false at once without
	 * checking anything.
	 */
	private boolean idle;
	/**
	 * Set from the sl_uc_param entry by loadParams, as is csiMaxAd below.
	 */
	public static String csiPrefix;
	public static byte csiMaxAd;
	private AppContext context;
	/**
	 * Maps entry names to nodes. An entry whose name field is "null" counts as a query entry, and
	 * query serves those before the others; the default_us key is created by init and kept by
	 * retainUrls.
	 */
	public Hashtable entries;
	public static CacheNode sharedNode;
	public static long lastTime;
	/**
	 * Set by applyEntries when AppContext.version differs from lastVersion, and cleared once the
	 * lp_help page has been opened.
	 */
	public static boolean showHelp;
	public static String lastVersion;
	public static String localSchemes;

	static {
		MultiME.classLoaded("ad");
		sourceUrl = "";
		channelId = "";
		statMode = 0;
		defaultUrl = "";
		csiPrefix = "";
		csiMaxAd = 5;
		sharedNode = null;
		lastTime = 0L;
		showHelp = false;
		lastVersion = "";
		localSchemes = "file|mdisk://";
	}

	/**
	 * entries stays null until ensureTables or init creates it; retainUrls reads it without a null
	 * check, so one of those must run first.
	 */
	public AdCache(final AppContext context) {
		queriedEntries = new Vector();
		savedTimes = new Vector();
		pendingUrl = null;
		lastQueryTime = 0L;
		idle = true;
		entries = null;
		this.context = context;
	}

	/**
	 * Any failure inside is swallowed, so a table that was only partly set up is kept as it is.
	 */
	public final void init(final boolean load) {
		try {
			this.ensureTables(load);
			// restore the query times read by loadTimes
			if (this.entries != null && this.savedTimes != null) {
				// Saved times for names that are no longer in the table are dropped. A second init
				// finds savedTimes null and skips this step, so loadTimes only has an effect
				// before the first init.
				final int size = this.savedTimes.size();
				for (int i = 0; i < size; ++i) {
					final Object[] saved = (Object[]) this.savedTimes.elementAt(i);
					final String name = (String) saved[0];
					final Long time = (Long) saved[1];
					if (this.entries.containsKey(name)) {
						((CacheNode) this.entries.get(name)).source[1] = time;
					}
				}
				this.savedTimes.removeAllElements();
				this.savedTimes = null;
			}
			// A missing default entry is created with name "null", which makes it a query entry.
			// Its interval of 86400 seconds is one day, since query multiplies intervals by 1000.
			// Its time of 0 makes it due at once.
			if (this.entries != null && !this.entries.containsKey("default_us")) {
				final CacheNode node = new CacheNode();
				node.name = "null";
				node.label = "null";
				node.interval = 86400;
				node.type = 0;
				node.source = new Object[] { "service.example/usquery.php", new Long(0L) };
				this.entries.put("default_us", node);
			}
			if (this.entries != null && this.entries.containsKey("default_us")) {
				// A non-empty static defaultUrl wins over the stored URL and is written into the
				// table; otherwise the static field takes the stored URL.
				if (NetUtil.notEmpty(defaultUrl)) {
					this.setDefaultUrl(defaultUrl);
					return;
				}
				defaultUrl = (String) ((CacheNode) this.entries.get("default_us")).source[0];
			}
			return;
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Creates the sidebar vector and the table only when they are missing, so repeated calls keep
	 * their contents; with load true, CacheUtil.loadAllEntries fills the existing table.
	 */
	public final void ensureTables(final boolean load) {
		if (this.context.sideBarItems == null) {
			this.context.sideBarItems = new Vector();
		}
		if (this.entries == null) {
			this.entries = new Hashtable(64);
		}
		if (load) {
			CacheUtil.loadAllEntries(this.entries);
		}
	}

	public final void setDefaultUrl(final String address) {
		// Null and empty addresses are ignored. Nothing changes until the default_us entry exists.
		if (NetUtil.isEmpty(address)) {
			return;
		}
		if (this.entries != null && this.entries.containsKey("default_us")) {
			final CacheNode defaultNode = (CacheNode) this.entries.get("default_us");
			String url = address;
			if (address.startsWith("http://")) {
				url = address.substring(7);
			}
			// Every entry that shared the old default URL is moved to the new URL, the default
			// entry included, so entries grouped under one query URL stay grouped.
			if (!url.equals(defaultNode.source[0])) {
				final String oldUrl = (String) defaultNode.source[0];
				final Enumeration elements = this.entries.elements();
				while (elements.hasMoreElements()) {
					final CacheNode entry = (CacheNode) elements.nextElement();
					if (oldUrl.equals(entry.source[0])) {
						entry.source[0] = url;
					}
				}
			}
		}
	}

	public final void resetDefaultTime() {
		// A time of 0 makes default_us overdue, so it is due on the next query pass that gets past
		// the ten-minute gap.
		if (this.entries != null && this.entries.containsKey("default_us")) {
			((CacheNode) this.entries.get("default_us")).source[1] = new Long(0L);
		}
	}

	/**
	 * Writes the entry count, then a UTF name and a long time for each entry in table order, which
	 * is the layout loadTimes reads back. An I/O error stops the output part way and is ignored.
	 */
	public final void saveTimes(final DataOutputStream dataOutputStream) {
		if (this.entries == null || dataOutputStream == null) {
			return;
		}
		try {
			final int size = this.entries.size();
			dataOutputStream.writeInt(size);
			if (size > 0) {
				final Enumeration elements = this.entries.elements();
				while (elements.hasMoreElements()) {
					final CacheNode entry = (CacheNode) elements.nextElement();
					dataOutputStream.writeUTF(entry.name);
					dataOutputStream.writeLong(((Long) entry.source[1]).longValue());
				}
			}
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Only appends to savedTimes; the times reach the table when init runs afterwards. A stream
	 * that ends early keeps the pairs already read.
	 */
	public final void loadTimes(final DataInputStream dataInputStream) {
		try {
			final int count;
			if ((count = dataInputStream.readInt()) > 0) {
				for (int i = 0; i < count; ++i) {
					final String name = dataInputStream.readUTF();
					final long time = dataInputStream.readLong();
					this.savedTimes.addElement(new Object[] { name, new Long(time) });
				}
			}
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Removes every entry except default_us whose URL is not in urls, nulling the entry's value
	 * first. An entry with a null URL is always removed, and an empty vector leaves only
	 * default_us. A null vector changes nothing.
	 */
	public final void retainUrls(final Vector urls) {
		if (urls == null) {
			return;
		}
		final Enumeration keys = this.entries.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final CacheNode entry = (CacheNode) this.entries.get(key);
			final String url = (String) entry.source[0];
			boolean listed = false;
			if (url != null) {
				for (int i = 0; i < urls.size(); ++i) {
					if (url.equals((String) urls.elementAt(i))) {
						listed = true;
						break;
					}
				}
			}
			if (!listed && !"default_us".equals(key)) {
				entry.value = null;
				this.entries.remove(key);
			}
		}
	}

	public final boolean isQueryUrl(final String url) {
		if (url == null || this.entries == null) {
			return false;
		}
		final Enumeration elements = this.entries.elements();
		while (elements.hasMoreElements()) {
			final CacheNode entry = (CacheNode) elements.nextElement();
			if (entry.name.equals("null") && ((String) entry.source[0]).equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The result is a 16-byte header, four written bytes followed by 12 zero bytes, and then the
	 * compressed node tree. Any Throwable makes the method return null.
	 */
	public final byte[] buildQueryRequest() {
		try {
			final ByteArrayOutputStream headOut = new ByteArrayOutputStream();
			final DataOutputStream head = new DataOutputStream(headOut);
			head.writeByte(91);
			head.writeBoolean(false);
			head.writeBoolean(true);
			head.writeByte(-58);
			head.write(new byte[12]);
			final byte[] header = headOut.toByteArray();
			headOut.close();
			head.close();
			final ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
			final DataOutputStream body = new DataOutputStream(bodyOut);
			CacheNode request = null;
			try {
				// The root's nine children keep fixed positions. The slots for a missing source
				// URL, queried list, net info or channel are left null.
				final CacheNode root = new CacheNode();
				final CacheNode client = buildClientInfo((byte) 1);
				final CacheNode device = buildDeviceInfo((byte) 1);
				CacheNode source = null;
				CacheNode queried = null;
				final CacheNode count = createNode(5, (byte) 1, (byte) 1, new Integer(CacheUtil.startCount));
				final CacheNode net = buildNetInfo(7);
				final CacheNode flag = createNode(9, (byte) 1, (byte) 1, new Integer(1));
				CacheNode channel = null;
				if (NetUtil.notEmpty(sourceUrl)) {
					source = createNode(3, (byte) 1, (byte) 12, sourceUrl);
				}
				// Draining queriedEntries here means each stamped entry is reported in one request
				// only; a second build without another query pass sends no list.
				if (this.queriedEntries != null && this.queriedEntries.size() > 0) {
					queried = buildPairList(4, this.queriedEntries);
					this.queriedEntries.removeAllElements();
				}
				if (NetUtil.notEmpty(channelId)) {
					channel = createNode(10, (byte) 1, (byte) 12, channelId);
				}
				final Vector params = new Vector(1);
				// net_type is always sent, as a one-pair parameter list with id 6.
				params.addElement(new Object[] { "net_type", String.valueOf(CacheUtil.netType) });
				final CacheNode extra = buildPairList(6, params);
				params.removeAllElements();
				root.type = 14;
				root.value = new Object[] { client, device, source, queried, count, extra, net, flag, channel };
				request = root;
				NodeCodec.write(body, request);
			} catch (IOException ex) {
			} finally {
				// The tree is released in finally, whether or not the write succeeded, before the
				// buffer is compressed.
				NetUtil.release(request);
			}
			final byte[] compressed = NetUtil.compress(bodyOut.toByteArray());
			bodyOut.close();
			body.close();
			return NetUtil.concat(header, compressed);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The mode argument sets only the mode of the wrapper node: 1 for the query request and 2 for
	 * the others. The seven children always use mode 2 and ids 1 to 7.
	 */
	private static CacheNode buildClientInfo(final byte mode) {
		final CacheNode user = createNode(1, (byte) 2, (byte) 12, AppContext.userId);
		final CacheNode product = createNode(2, (byte) 2, (byte) 12, AppContext.productId);
		final CacheNode version = createNode(3, (byte) 2, (byte) 12, AppContext.version);
		final CacheNode build1 = createNode(4, (byte) 2, (byte) 12, "352");
		final CacheNode build2 = createNode(5, (byte) 2, (byte) 12, "70");
		final CacheNode build3 = createNode(6, (byte) 2, (byte) 12, "10051816");
		final CacheNode language = createNode(7, (byte) 2, (byte) 12, AppContext.language);
		return createNode(1, mode, (byte) 14, new Object[] {
			user,
			product,
			version,
			build1,
			build2,
			build3,
			language
		});
	}

	private static CacheNode buildDeviceInfo(final byte mode) {
		// If settings[2] is missing or not a number, the setting stays -1 and is sent as the
		// string "-1".
		int setting = -1;
		try {
			setting = CacheUtil.parseNumber(CacheUtil.settings[2]);
		} catch (Exception ex) {
		}
		final CacheNode platform = createNode(1, (byte) 1, (byte) 12, AppContext.platform);
		final CacheNode model = createNode(2, (byte) 1, (byte) 12, AppContext.model);
		final CacheNode width = createNode(3, (byte) 1, (byte) 1, new Integer(AppContext.screenWidth));
		final CacheNode height = createNode(4, (byte) 1, (byte) 1, new Integer(AppContext.screenHeight));
		// Child 5 always carries a null value.
		final CacheNode empty = createNode(5, (byte) 1, (byte) 12, null);
		final CacheNode deviceId = createNode(6, (byte) 1, (byte) 12, NetUtil.deviceId);
		final CacheNode settingNode = createNode(7, (byte) 1, (byte) 12, String.valueOf(setting));
		return createNode(2, mode, (byte) 14, new Object[] {
			platform,
			model,
			width,
			height,
			empty,
			deviceId,
			settingNode
		});
	}

	/**
	 * Every node built here goes through this factory. The id is narrowed to a byte, so an id
	 * above 127 would wrap to a negative value.
	 */
	private static CacheNode createNode(final int id, final byte mode, final byte type, final Object value) {
		final CacheNode node = new CacheNode();
		node.id = (byte) id;
		node.mode = mode;
		node.type = type;
		node.value = value;
		return node;
	}

	/**
	 * Returns null, which leaves the caller's slot empty, when no operator is known. The name,
	 * cell and area children are optional and stay null when their source is empty.
	 */
	private static CacheNode buildNetInfo(final int id) {
		CacheNode info = null;
		if (NetUtil.notEmpty(NetUtil.operator)) {
			CacheNode nameNode = null;
			CacheNode cellNode = null;
			CacheNode areaNode = null;
			final CacheNode operatorNode = createNode(1, (byte) 2, (byte) 12, NetUtil.operator);
			if (NetUtil.notEmpty(NetUtil.operatorName)) {
				nameNode = createNode(2, (byte) 2, (byte) 12, NetUtil.operatorName);
			}
			if (NetUtil.notEmpty(NetUtil.cellId)) {
				try {
					int value;
					// Cell id and area code are parsed as hexadecimal, so "1A2B" gives 6699. A
					// negative result is sent as 0, and text that does not parse leaves its slot
					// null.
					if ((value = Integer.parseInt(NetUtil.cellId, 16)) < 0) {
						value = 0;
					}
					cellNode = createNode(3, (byte) 2, (byte) 1, new Integer(value));
				} catch (Exception ex) {
				}
			}
			if (NetUtil.notEmpty(NetUtil.areaCode)) {
				try {
					int value;
					if ((value = Integer.parseInt(NetUtil.areaCode, 16)) < 0) {
						value = 0;
					}
					areaNode = createNode(4, (byte) 1, (byte) 1, new Integer(value));
				} catch (Exception ex) {
				}
			}
			info = createNode(id, (byte) 1, (byte) 14, new Object[] {
				operatorNode,
				nameNode,
				cellNode,
				areaNode
			});
		}
		return info;
	}

	/**
	 * Turns each [key, value] pair into a node with this id and two string children, chained
	 * through next, and returns the head. With three pairs the result is first to second to third,
	 * with last tracking the tail; an empty vector yields null.
	 */
	private static CacheNode buildPairList(final int id, final Vector pairs) {
		CacheNode last = null;
		CacheNode first = null;
		final int size = pairs.size();
		for (int i = 0; i < size; ++i) {
			final CacheNode node = new CacheNode();
			if (last == null) {
				last = node;
				first = node;
			}
			node.id = (byte) id;
			node.mode = 3;
			node.type = 14;
			final Object[] pair = (Object[]) pairs.elementAt(i);
			final CacheNode key = createNode(1, (byte) 2, (byte) 12, pair[0]);
			final CacheNode value = createNode(2, (byte) 2, (byte) 12, pair[1]);
			node.value = new Object[] { key, value };
			if (i > 0) {
				last.next = node;
				last = node;
			}
		}
		return first;
	}

	/**
	 * A pattern for a page entry. Child 0 holds the page data, which loadPage reads as a byte
	 * array. Child 1 is a repeating item group with the fields title, content, left and top. All
	 * values are null until a find or read fills them.
	 */
	public static CacheNode pageTemplate() {
		final CacheNode root = new CacheNode();
		final CacheNode title = createNode(1, (byte) 2, (byte) 12, null);
		final CacheNode content = createNode(2, (byte) 2, (byte) 13, null);
		final CacheNode left = createNode(3, (byte) 1, (byte) 1, null);
		final CacheNode top = createNode(4, (byte) 1, (byte) 1, null);
		final CacheNode data = createNode(1, (byte) 2, (byte) 13, null);
		final CacheNode items = createNode(2, (byte) 3, (byte) 14, new Object[] { title, content, left, top });
		root.type = 14;
		root.value = new Object[] { data, items };
		return root;
	}

	/**
	 * A pattern that starts with a repeating eight-field item group, followed by six single fields
	 * and a three-field action group. All values are null.
	 */
	public final CacheNode detailTemplate() {
		final CacheNode root = new CacheNode();
		final CacheNode items = new CacheNode();
		items.id = 1;
		items.mode = 3;
		items.type = 14;
		final CacheNode name = createNode(1, (byte) 2, (byte) 12, null);
		final CacheNode url = createNode(2, (byte) 2, (byte) 12, null);
		final CacheNode size = createNode(3, (byte) 2, (byte) 1, null);
		final CacheNode count = createNode(4, (byte) 2, (byte) 1, null);
		final CacheNode flag = createNode(5, (byte) 2, (byte) 1, null);
		final CacheNode kind = createNode(6, (byte) 2, (byte) 1, null);
		final CacheNode description = createNode(7, (byte) 1, (byte) 12, null);
		final CacheNode icon = createNode(8, (byte) 1, (byte) 13, null);
		items.value = new Object[] { name, url, size, count, flag, kind, description, icon };
		final CacheNode title = createNode(2, (byte) 1, (byte) 12, null);
		final CacheNode subtitle = createNode(3, (byte) 1, (byte) 12, null);
		final CacheNode link = createNode(4, (byte) 1, (byte) 12, null);
		final CacheNode note = createNode(5, (byte) 1, (byte) 12, null);
		final CacheNode extra = createNode(6, (byte) 1, (byte) 12, null);
		final CacheNode style = createNode(7, (byte) 1, (byte) 1, null);
		final CacheNode action = new CacheNode();
		action.id = 8;
		action.mode = 1;
		action.type = 14;
		final CacheNode actionName = createNode(1, (byte) 2, (byte) 12, null);
		final CacheNode actionUrl = createNode(2, (byte) 1, (byte) 12, null);
		final CacheNode actionText = createNode(3, (byte) 1, (byte) 12, null);
		action.value = new Object[] { actionName, actionUrl, actionText };
		root.type = 14;
		root.value = new Object[] { items, title, subtitle, link, note, extra, style, action };
		return root;
	}

	/**
	 * A pattern with one repeating group of three fields: name, URL and count.
	 */
	public final CacheNode summaryTemplate() {
		final CacheNode root = new CacheNode();
		final CacheNode items = new CacheNode();
		items.id = 1;
		items.mode = 3;
		items.type = 14;
		final CacheNode name = createNode(1, (byte) 2, (byte) 12, null);
		final CacheNode url = createNode(2, (byte) 2, (byte) 12, null);
		final CacheNode count = createNode(3, (byte) 1, (byte) 1, null);
		items.value = new Object[] { name, url, count };
		root.type = 14;
		root.value = new Object[] { items };
		return root;
	}

	/**
	 * Used by the sidebar, icon and link loaders. Each item is a title, a URL and image bytes, in
	 * that order, which is why those loaders read children 0, 1 and 2.
	 */
	private static CacheNode imageListTemplate() {
		final CacheNode root = new CacheNode();
		final CacheNode title = createNode(1, (byte) 2, (byte) 12, null);
		final CacheNode url = createNode(2, (byte) 2, (byte) 12, null);
		final CacheNode image = createNode(3, (byte) 2, (byte) 13, null);
		final CacheNode items = createNode(1, (byte) 3, (byte) 14, new Object[] { title, url, image });
		root.type = 14;
		root.value = new Object[] { items };
		return root;
	}

	/**
	 * Shorthand for mode 1 with no layout engine.
	 */
	public final void loadPage(final Message page, final CacheNode cacheNode) {
		loadPage(page, cacheNode, null, 1);
	}

	public final void loadPage(final Message page, final CacheNode cacheNode, final LayoutEngine layoutEngine, final int mode) {
		if (page == null || cacheNode == null) {
			return;
		}
		// Any non-zero mode marks the page state. Layout is used only when mode is 0 and an engine is
		// given.
		if (mode != 0) {
			page.loadState = 2;
		}
		// The status code is set before decoding, so it stays even when decoding fails.
		page.statusCode = 20005;
		final CacheNode data = NodeCodec.child(cacheNode, 0);
		final CacheNode tree = NodeCodec.child(cacheNode, 1);
		final boolean useLayout = mode == 0 && layoutEngine != null;
		try {
			// cacheNode must have the pageTemplate shape: if child 0's value is not a byte array,
			// the cast throws and the page keeps only its state and status.
			final ByteArrayInputStream in = new ByteArrayInputStream((byte[]) data.value);
			// The InputBuffer and the DataInputStream wrap the same stream, so both advance
			// through one shared position.
			final InputBuffer inputBuffer = new InputBuffer(in);
			final DataInputStream dataInputStream = new DataInputStream(in);
			NodeCodec codec;
			if (useLayout) {
				codec = new NodeCodec(this.context, this.context.getScreen(), page, dataInputStream, inputBuffer, 1, layoutEngine);
			} else {
				codec = new NodeCodec(this.context, this.context.getScreen(), page, dataInputStream, inputBuffer, 2, null);
			}
			// The codec reads the tree from the data, then build and finish run on it. An
			// exception at any step ends the load silently.
			codec.read(tree, null);
			codec.build();
			codec.finish();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * fields must have at least four slots: key, count, category and suffix, which become children
	 * 1 to 4.
	 */
	private static CacheNode statNode(final int id, final byte mode, final Object[] fields) {
		final CacheNode node = new CacheNode();
		final CacheNode key = createNode(1, (byte) 2, (byte) 12, fields[0]);
		final CacheNode count = createNode(2, (byte) 2, (byte) 1, fields[1]);
		final CacheNode category = createNode(3, (byte) 2, (byte) 12, fields[2]);
		final CacheNode suffix = createNode(4, (byte) 2, (byte) 12, fields[3]);
		node.id = (byte) id;
		node.mode = mode;
		node.type = 14;
		node.value = new Object[] { key, count, category, suffix };
		return node;
	}

	/**
	 * A null or empty table still yields one node, with every field null and filled set to false.
	 * This gives the list a head that mergeStats can later fill with its first entry.
	 */
	private CacheNode buildStatList(final int id, final Hashtable table) {
		if (table != null && !table.isEmpty()) {
			return this.linkStats(null, null, id, (byte) 3, table, 0);
		}
		final CacheNode node = statNode(id, (byte) 3, new Object[4]);
		node.filled = false;
		return node;
	}

	/**
	 * Each table value is an int[] whose slot 0 is the count to send. Once a node is made, slot 1
	 * takes that count and slot 0 is reset, so {7, 2} is sent as 7 and becomes {0, 7}. When a tail
	 * is given the new nodes hang off it and first stays null; without a tail the head of the new
	 * chain is returned.
	 */
	private CacheNode linkStats(final CacheNode tail, final String category, final int id, final byte mode, final Hashtable table, final int keyFormat) {
		if (table == null || table.isEmpty()) {
			return null;
		}
		final Enumeration keys = table.keys();
		CacheNode last = tail;
		CacheNode first = null;
		while (keys.hasMoreElements()) {
			CacheNode node = null;
			final String key = (String) keys.nextElement();
			final int[] counts = (int[]) table.get(key);
			if (keyFormat == 0) {
				node = statNode(id, mode, new Object[] { key, new Integer(counts[0]), category, null });
			} else if (keyFormat == 1) {
				final String[] parts;
				// With keyFormat 1 a key such as "page@3" becomes key "page" and suffix "3". A key that
				// does not split into exactly two parts is sent whole with an empty suffix. Formats
				// other than 0 and 1 add nothing and leave the counts untouched.
				if ((parts = (String[]) NetUtil.split(key, "@")) != null && parts.length == 2) {
					node = statNode(id, mode, new Object[] { parts[0], new Integer(counts[0]), category, parts[1] });
				} else {
					node = statNode(id, mode, new Object[] { key, new Integer(counts[0]), category, "" });
				}
			}
			if (node != null) {
				counts[1] = counts[0];
				counts[0] = 0;
				if (last == null) {
					last = node;
					first = node;
					continue;
				}
				last.next = node;
				last = node;
			}
		}
		return first;
	}

	/**
	 * A head with filled false takes the first key of the table, with a null suffix and no "@"
	 * split. That key is then removed from the caller's table, and the remaining entries are
	 * appended after the current last node of the list.
	 */
	private void mergeStats(final CacheNode head, final String category, final Hashtable table, final int keyFormat) {
		if (head == null || table == null || table.isEmpty()) {
			return;
		}
		if (!head.filled) {
			// the empty head node takes the first entry
			final String key = (String) table.keys().nextElement();
			final CacheNode keyNode = createNode(1, (byte) 2, (byte) 12, key);
			final CacheNode count = createNode(2, (byte) 2, (byte) 1, new Integer(((int[]) table.get(key))[0]));
			final CacheNode categoryNode = createNode(3, (byte) 2, (byte) 12, category);
			final CacheNode suffix = createNode(4, (byte) 2, (byte) 12, null);
			head.type = 14;
			head.value = new Object[] { keyNode, count, categoryNode, suffix };
			head.filled = !head.filled;
			table.remove(key);
		}
		CacheNode last;
		// Walks to the end of the chain so merged entries follow all the nodes already present.
		for (last = head; last.next != null; last = last.next) {
		}
		this.linkStats(last, category, head.id, head.mode, table, keyFormat);
	}

	/**
	 * The tables are read through linkStats, which resets each sent count, so each call sends the
	 * counts gathered since the previous call.
	 */
	public final byte[] buildStatsRequest(final Hashtable pageStats, final Hashtable keywordStats, final Hashtable downloadStats, final Hashtable csiStats, final Hashtable shareStats) {
		byte[] result = null;
		byte[] compressed = null;
		final Vector extras = new Vector();
		if (AppContext.telCount > 0) {
			extras.addElement(new String[] { "telcount", String.valueOf(AppContext.telCount) });
		}
		// tcn and net_type are always added, so the parameter list is never empty and params is
		// always built.
		extras.addElement(new String[] { "tcn", AppContext.isTcnEnabled() ? "1" : "0" });
		if (AppContext.smsCount > 0) {
			extras.addElement(new String[] { "smscount", String.valueOf(AppContext.smsCount) });
		}
		extras.addElement(new Object[] { "net_type", String.valueOf(CacheUtil.netType) });
		if (statMode == 1) {
			// Timing slots 0 to 2 hold two totals and a count for one group, slots 3 to 5 the same
			// for a second group, and slot 6 a failure count.
			final int wTotal1 = ProgressListener.timings[0];
			final int wTotal3 = ProgressListener.timings[1];
			final int wCount;
			if ((wCount = ProgressListener.timings[2]) > 0) {
				final int wAverage1;
				// Each average is total / count / 100 in integer division and is left out when it
				// comes to 0: a total of 45000 over a count of 3 gives 150, while 250 over 3 gives
				// 0.
				if ((wAverage1 = wTotal1 / wCount / 100) > 0) {
					extras.addElement(new String[] { "wt1", String.valueOf(wAverage1) });
				}
				final int wAverage3;
				if ((wAverage3 = wTotal3 / wCount / 100) > 0) {
					extras.addElement(new String[] { "wt3", String.valueOf(wAverage3) });
				}
				extras.addElement(new String[] { "wcount", String.valueOf(wCount) });
			}
			final int mTotal1 = ProgressListener.timings[3];
			final int mTotal3 = ProgressListener.timings[4];
			final int mCount;
			if ((mCount = ProgressListener.timings[5]) > 0) {
				final int mAverage1;
				if ((mAverage1 = mTotal1 / mCount / 100) > 0) {
					extras.addElement(new String[] { "mt1", String.valueOf(mAverage1) });
				}
				final int mAverage3;
				if ((mAverage3 = mTotal3 / mCount / 100) > 0) {
					extras.addElement(new String[] { "mt3", String.valueOf(mAverage3) });
				}
				extras.addElement(new String[] { "mcount", String.valueOf(mCount) });
			}
			if (ProgressListener.timings[6] > 0) {
				extras.addElement(new String[] { "failconnectcount", String.valueOf(ProgressListener.timings[6]) });
			}
		}
		CacheNode request = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream source = new DataOutputStream(out);
		try {
			final CacheNode client = buildClientInfo((byte) 2);
			final CacheNode device = buildDeviceInfo((byte) 2);
			final CacheNode net = buildNetInfo(3);
			CacheNode channel = null;
			if (NetUtil.notEmpty(channelId)) {
				channel = createNode(4, (byte) 1, (byte) 12, channelId);
			}
			// Page, download and csi stats share list id 5. The download and csi keys are split at
			// "@" and tagged with their category, while page keys keep a null category.
			final CacheNode pages = this.buildStatList(5, pageStats);
			this.mergeStats(pages, "dl", downloadStats, 1);
			this.mergeStats(pages, "csi", csiStats, 1);
			final CacheNode keywords = this.buildStatList(6, keywordStats);
			// The share list always starts as an empty placeholder, so every share entry is tagged
			// "sh" and its key is not split.
			final CacheNode shares = this.buildStatList(7, null);
			this.mergeStats(shares, "sh", shareStats, 0);
			CacheNode params = null;
			if (extras.size() > 0) {
				params = buildPairList(8, extras);
				extras.removeAllElements();
			}
			final CacheNode root = new CacheNode();
			root.type = 14;
			root.value = new Object[] { client, device, net, channel, pages, keywords, shares, params };
			request = root;
			NodeCodec.write(source, request);
			compressed = NetUtil.compress(out.toByteArray());
		} catch (IOException ex) {
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
			}
			try {
				source.close();
			} catch (IOException ex) {
			}
			NetUtil.release(request);
		}
		if (compressed != null) {
			final ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			final DataOutputStream source2 = new DataOutputStream(out2);
			CacheNode envelope = null;
			try {
				// The envelope's 16-byte header is written uncompressed. It is followed by a node
				// that carries the user id, the current time as a decimal string, 0, 1 and the
				// compressed body as child 5.
				source2.writeByte(93);
				source2.writeByte(0);
				source2.writeByte(0);
				source2.writeByte(-54);
				source2.write(new byte[12]);
				final CacheNode user = createNode(1, (byte) 2, (byte) 12, AppContext.userId);
				final CacheNode time = createNode(2, (byte) 2, (byte) 12, String.valueOf(System.currentTimeMillis()));
				final CacheNode zero = createNode(3, (byte) 2, (byte) 1, new Integer(0));
				final CacheNode one = createNode(4, (byte) 2, (byte) 1, new Integer(1));
				final CacheNode payload = createNode(5, (byte) 2, (byte) 13, compressed);
				final CacheNode root = new CacheNode();
				root.type = 14;
				root.value = new Object[] { user, time, zero, one, payload };
				envelope = root;
				NodeCodec.write(source2, envelope);
				result = out2.toByteArray();
			} catch (IOException ex) {
			} finally {
				try {
					out2.close();
				} catch (IOException ex) {
				}
				try {
					source2.close();
				} catch (IOException ex) {
				}
				NetUtil.release(envelope);
			}
		}
		// A single zero byte signals failure, so this method never returns null.
		if (result == null) {
			return new byte[1];
		}
		return result;
	}

	/**
	 * Uses the same client and device groups and the same compression as the stats body, but with
	 * no envelope node: the compressed bytes follow the 16-byte header directly. A failure returns
	 * a one-byte zero array.
	 */
	public final byte[] buildReportRequest(final byte reasonCode) {
		byte[] result = null;
		byte[] compressed = null;
		CacheNode request = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream source = new DataOutputStream(out);
		try {
			final CacheNode client = buildClientInfo((byte) 2);
			final CacheNode device = buildDeviceInfo((byte) 2);
			final CacheNode reason = createNode(3, (byte) 2, (byte) 1, new Integer(reasonCode));
			final CacheNode zero = createNode(4, (byte) 2, (byte) 1, new Integer(0));
			final CacheNode root = new CacheNode();
			root.type = 14;
			root.value = new Object[] { client, device, reason, zero };
			request = root;
			NodeCodec.write(source, request);
			compressed = NetUtil.compress(out.toByteArray());
		} catch (IOException ex) {
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
			}
			try {
				source.close();
			} catch (Exception ex) {
			}
			NetUtil.release(request);
		}
		if (compressed != null) {
			try {
				out = new ByteArrayOutputStream();
				source = new DataOutputStream(out);
				source.writeByte(95);
				source.writeByte(0);
				source.writeByte(1);
				source.writeByte(-50);
				source.write(new byte[12]);
				source.write(compressed);
				result = out.toByteArray();
			} catch (Exception ex) {
			} finally {
				try {
					out.close();
				} catch (Exception ex) {
				}
				try {
					source.close();
				} catch (Exception ex) {
				}
			}
		}
		if (result == null) {
			return new byte[1];
		}
		return result;
	}

	/**
	 * A flat pattern of five fields with null values.
	 */
	public static CacheNode resultTemplate() {
		final CacheNode code = createNode(1, (byte) 2, (byte) 1, null);
		final CacheNode message = createNode(2, (byte) 2, (byte) 12, null);
		final CacheNode count = createNode(3, (byte) 2, (byte) 1, null);
		final CacheNode url = createNode(4, (byte) 2, (byte) 12, null);
		final CacheNode extra = createNode(5, (byte) 2, (byte) 12, null);
		final CacheNode root = new CacheNode();
		root.type = 14;
		root.value = new Object[] { code, message, count, url, extra };
		return root;
	}

	/**
	 * The result is not compressed. It is a 16-byte header made of one written byte and 15 zero
	 * bytes, then the tree with the file group as child 3, which holds the name, a count of 1 and
	 * the data. Any failure returns null.
	 */
	public final byte[] buildUploadRequest(final String fileName, final byte[] data) {
		DataOutputStream source = null;
		ByteArrayOutputStream out = null;
		byte[] result = null;
		try {
			out = new ByteArrayOutputStream();
			source = new DataOutputStream(out);
			source.writeByte(97);
			source.write(new byte[15]);
			final CacheNode client = buildClientInfo((byte) 2);
			final CacheNode device = buildDeviceInfo((byte) 2);
			final CacheNode name = createNode(1, (byte) 2, (byte) 12, fileName);
			final CacheNode count = createNode(2, (byte) 2, (byte) 1, new Integer(1));
			final CacheNode content = createNode(3, (byte) 2, (byte) 13, data);
			final CacheNode file = createNode(3, (byte) 2, (byte) 14, new Object[] { name, count, content });
			final CacheNode root = new CacheNode();
			root.type = 14;
			root.value = new Object[] { client, device, file };
			NodeCodec.write(source, root);
			result = out.toByteArray();
		} catch (Exception ex) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			if (source != null) {
				try {
					source.close();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Holds this object's lock, so calls run one at a time. The finally block runs even after the
	 * catch returns. With store set and a complete side bar the table is saved, and when the side
	 * bar is incomplete or saving fails, CacheUtil.clearEntries runs. After that, each entry goes
	 * to NetUtil.reset, event 99 is raised and the cached lp_navi page is dropped.
	 */
	public final synchronized void applyEntries(final boolean store) {
		if (this.entries == null || this.entries.isEmpty()) {
			return;
		}
		boolean ok = true;
		try {
			Vector ads = null;
			final CacheNode adTemplate = new CacheNode();
			final CacheNode adName = createNode(1, (byte) 2, (byte) 12, null);
			final CacheNode adUrl = createNode(2, (byte) 2, (byte) 12, null);
			final CacheNode adText = createNode(3, (byte) 2, (byte) 12, null);
			final CacheNode adIcon = createNode(4, (byte) 2, (byte) 13, null);
			final CacheNode adItems = createNode(1, (byte) 3, (byte) 14, new Object[] { adName, adUrl, adText, adIcon });
			adTemplate.type = 14;
			adTemplate.value = new Object[] { adItems };
			final Vector found;
			if ((found = NodeCodec.find(this.entries, "sl_download_ad", adTemplate, null)) != null && !found.isEmpty()) {
				final CacheNode result;
				if ((result = (CacheNode) found.elementAt(0)) != null) {
					CacheNode item = NodeCodec.child(result, 0);
					do {
						try {
							final CacheNode nameNode = NodeCodec.child(item, 0);
							final CacheNode urlNode = NodeCodec.child(item, 1);
							final CacheNode textNode = NodeCodec.child(item, 2);
							final CacheNode iconNode = NodeCodec.child(item, 3);
							// A field of the wrong type becomes null instead of dropping the item.
							final String name = nameNode.value instanceof String ? (String) nameNode.value : null;
							final String url = urlNode.value instanceof String ? (String) urlNode.value : null;
							final String text = textNode.value instanceof String ? (String) textNode.value : null;
							final byte[] icon = iconNode.value instanceof byte[] ? (byte[]) iconNode.value : null;
							if (ads == null) {
								ads = new Vector();
							}
							ads.addElement(new Object[] { name, url, text, icon });
						} catch (Exception ex) {
						}
						item = item.next;
					} while (item != null);
				}
				NetUtil.release(result);
				// The previous ads are replaced only when at least one item was decoded.
				if (ads != null) {
					if (this.context.downloadAds == null) {
						this.context.downloadAds = new Vector(ads.size());
					} else {
						this.context.downloadAds.removeAllElements();
					}
					for (int i = 0; i < ads.size(); ++i) {
						final Object[] ad = (Object[]) ads.elementAt(i);
						// Slots 0 to 3 receive name, URL, text and icon, and slot 4 stays null.
						final Object[] copy = new Object[5];
						System.arraycopy(ad, 0, copy, 0, Math.min(ad.length, copy.length));
						this.context.downloadAds.addElement(copy);
					}
				}
			}
			this.loadSidebarIcons();
			// The side bar result decides in the finally block whether the table is saved or
			// cleared; an exception thrown before this line leaves ok true.
			ok = this.loadSideBar();
			this.loadLinkList(0);
			this.loadParams();
			this.showDialogs();
			this.loadLinkList(1);
			final CacheNode messageTemplate = new CacheNode();
			final CacheNode text = createNode(1, (byte) 2, (byte) 12, null);
			final CacheNode link = createNode(2, (byte) 1, (byte) 12, null);
			final CacheNode first = createNode(3, (byte) 1, (byte) 1, null);
			final CacheNode second = createNode(4, (byte) 1, (byte) 1, null);
			messageTemplate.type = 14;
			messageTemplate.value = new Object[] { text, link, first, second };
			final Vector messages;
			if ((messages = NodeCodec.find(this.entries, "st_msg", messageTemplate, null)) != null && !messages.isEmpty()) {
				final CacheNode status;
				if ((status = (CacheNode) messages.elementAt(0)) != null) {
					try {
						final CacheNode textNode = NodeCodec.child(status, 0);
						final CacheNode firstNode = NodeCodec.child(status, 2);
						final CacheNode secondNode = NodeCodec.child(status, 3);
						// Both number fields are cast and their values discarded, so a message
						// whose numbers are missing or are not Integers is never shown.
						final String value = (String) textNode.value;
						((Integer) firstNode.value).intValue();
						((Integer) secondNode.value).intValue();
						this.context.showMessage(value);
					} catch (Exception ex) {
					}
				}
				NetUtil.release(status);
			}
			// A changed version marks help to show once. showHelp is cleared as soon as it is
			// consumed: a help page not yet received is looked for again with the next entries.
			if (!showHelp && !lastVersion.equals(AppContext.version)) {
				lastVersion = AppContext.version;
				showHelp = true;
				CacheUtil.onVersionChanged();
			}
			if (showHelp) {
				Message help;
				if ((help = this.context.findPage("lp_help")) == null) {
					help = this.context.createPage("lp_help");
				}
				if (help != null) {
					showHelp = false;
					this.context.openPage(help, (byte) 1);
					// The tip appears only when exactly two pages are open after help has been
					// opened.
					if (this.context.pages.size() == 2) {
						this.context.showTip(WebClient.tips[5]);
					}
				}
			}
		} catch (Exception ex) {
			return;
		} finally {
			if (store && ok) {
				ok = this.storeEntries();
			}
			if (!ok) {
				CacheUtil.clearEntries();
			}
			this.releaseEntries();
			this.context.notifyEvent(99);
			if (AppContext.pageCache != null && AppContext.pageCache.containsKey("ext:lp:lp_navi")) {
				AppContext.pageCache.remove("ext:lp:lp_navi");
			}
		}
	}

	/**
	 * Icons are keyed by the item's URL (child 1), not by its title. An item whose bytes do not
	 * decode as an image is skipped.
	 */
	private void loadSidebarIcons() {
		CacheNode result = null;
		try {
			if (this.context.sidebarIcons == null) {
				this.context.sidebarIcons = new Hashtable();
			}
			result = imageListTemplate();
			final Vector found = NodeCodec.find(this.entries, "sl_sidebar_custom", result, null);
			// Clearing result here means the finally block releases the found node, or nothing,
			// and never the template.
			result = null;
			if (found != null && found.size() > 0) {
				CacheNode item = NodeCodec.child(result = (CacheNode) found.elementAt(0), 0);
				do {
					try {
						final CacheNode nameNode = NodeCodec.child(item, 1);
						final CacheNode imageNode = NodeCodec.child(item, 2);
						final String name = (String) nameNode.value;
						final byte[] bytes = (byte[]) imageNode.value;
						final Image image = Image.createImage(bytes, 0, bytes.length);
						this.context.sidebarIcons.put(name, image);
					} catch (Exception ex) {
					}
					item = item.next;
				} while (item != null);
				found.removeAllElements();
			}
		} catch (Throwable t) {
			return;
		} finally {
			NetUtil.release(result);
		}
	}

	/**
	 * Passes every entry to NetUtil.reset once applyEntries has taken what it needs.
	 */
	private final void releaseEntries() {
		if (this.entries == null) {
			return;
		}
		final Enumeration elements = this.entries.elements();
		while (elements.hasMoreElements()) {
			NetUtil.reset((CacheNode) elements.nextElement());
		}
	}

	/**
	 * Reads key and value pairs from sl_uc_param. Only four keys are recognized, and items with an
	 * empty value are skipped.
	 */
	private final void loadParams() {
		final CacheNode template = new CacheNode();
		final CacheNode id = createNode(1, (byte) 1, (byte) 12, null);
		final CacheNode key = createNode(2, (byte) 2, (byte) 12, null);
		final CacheNode value = createNode(3, (byte) 2, (byte) 12, null);
		final CacheNode items = createNode(1, (byte) 3, (byte) 14, new Object[] { id, key, value });
		template.type = 14;
		template.value = new Object[] { items };
		final Vector found;
		if ((found = NodeCodec.find(this.entries, "sl_uc_param", template, null)) != null && !found.isEmpty()) {
			final CacheNode result;
			if ((result = (CacheNode) found.elementAt(0)) != null) {
				CacheNode item = NodeCodec.child(result, 0);
				do {
					try {
						final CacheNode keyNode = NodeCodec.child(item, 1);
						final CacheNode valueNode = NodeCodec.child(item, 2);
						final String name = keyNode.value instanceof String ? (String) keyNode.value : null;
						final String setting;
						if (NetUtil.notEmpty(setting = valueNode.value instanceof String ? (String) valueNode.value : null)) {
							if ("sl_download_ad".equals(name)) {
								// A value of "30" gives 30000 ms; zero, a negative number or text
								// that gives no positive number keeps the current interval.
								final int seconds = NetUtil.toInt(setting);
								this.context.downloadAdInterval = seconds > 0 ? seconds * 1000 : this.context.downloadAdInterval;
							} else if ("csi_prefix".equals(name)) {
								csiPrefix = setting;
							} else if ("csi_maxad".equals(name)) {
								// The value is narrowed to a byte, so 200 would become -56.
								csiMaxAd = (byte) NetUtil.toInt(setting);
							} else if ("uc_themes_addr".equals(name)) {
								CacheUtil.extPageUrl = setting;
							}
						}
					} catch (Exception ex) {
					}
					item = item.next;
				} while (item != null);
			}
			NetUtil.release(result);
		}
	}

	/**
	 * Each found dialog is loaded and opened in turn, with a 50 ms pause before each. The tip is
	 * shown once if any dialog was found, and the template is released only in that case.
	 */
	private void showDialogs() {
		final CacheNode template = pageTemplate();
		final Vector found;
		if ((found = NodeCodec.find(this.entries, "lp_dialog", template, null)) != null && !found.isEmpty()) {
			final int size = found.size();
			for (int i = 0; i < size; ++i) {
				final CacheNode node = (CacheNode) found.elementAt(i);
				NetUtil.sleep(50L);
				final Message dialog = new Message();
				dialog.url = "ext:lp:lp_dialog";
				this.loadPage(dialog, node);
				this.context.openPage(dialog, (byte) 1);
			}
			if (size > 0) {
				this.context.showTip(WebClient.tips[5]);
			}
			NetUtil.release(template);
		}
	}

	/**
	 * kind 0 reads sl_start_search into searchLinks. Any other kind reads sl_sharepage, but only
	 * kind 1 stores the links. The old list is emptied only when the entry is found, and an item
	 * whose image fails to decode is dropped.
	 */
	private final void loadLinkList(final int kind) {
		final CacheNode template = imageListTemplate();
		final String key = kind == 0 ? "sl_start_search" : "sl_sharepage";
		final Vector found;
		if ((found = NodeCodec.find(this.entries, key, template, null)) != null && !found.isEmpty()) {
			final CacheNode result;
			if ((result = (CacheNode) found.elementAt(0)) != null) {
				if (kind == 0) {
					if (this.context.searchLinks != null) {
						this.context.searchLinks.removeAllElements();
					} else {
						this.context.searchLinks = new Vector();
					}
				} else if (kind == 1) {
					if (this.context.shareLinks != null) {
						this.context.shareLinks.removeAllElements();
					} else {
						this.context.shareLinks = new Vector();
					}
				}
				CacheNode item = NodeCodec.child(result, 0);
				do {
					try {
						final CacheNode titleNode = NodeCodec.child(item, 0);
						final CacheNode urlNode = NodeCodec.child(item, 1);
						final CacheNode imageNode = NodeCodec.child(item, 2);
						final String title = (String) titleNode.value;
						final String url = (String) urlNode.value;
						final byte[] bytes = (byte[]) imageNode.value;
						final Image image = Image.createImage(bytes, 0, bytes.length);
						final Object[] link = { title, url, image };
						if (kind == 0) {
							this.context.searchLinks.addElement(link);
						} else if (kind == 1) {
							this.context.shareLinks.addElement(link);
						}
					} catch (Exception ex) {
					}
					item = item.next;
				} while (item != null);
			}
			NetUtil.release(result);
		}
	}

	/**
	 * An unforced, non-manual query pass.
	 */
	public final boolean tryQuery() {
		return this.query(false, false);
	}

	/**
	 * Returns true only when a request was handed to context.request. Every path that reaches the
	 * end of the method first sets idle back to true.
	 */
	public final boolean query(final boolean force, final boolean manual) {
		if (this.idle) {
			this.idle = false;
			if (force) {
				// Zeroing the time makes elapsed equal to the current time, which passes the
				// ten-minute check.
				this.lastQueryTime = 0L;
			}
			final long elapsed = System.currentTimeMillis() - this.lastQueryTime;
			try {
				if (elapsed > 600000L) {
					String url;
					// pendingUrl skips the due check and stamps no entries, so queriedEntries
					// keeps whatever it held.
					if (this.pendingUrl != null) {
						url = this.pendingUrl;
						this.pendingUrl = null;
					} else if (this.entries == null) {
						url = null;
					} else {
						// pick the entry overdue the longest, query entries ("null") first
						CacheNode due = null;
						long maxAge = -1L;
						int maxInterval = -1;
						final long now = System.currentTimeMillis();
						final Enumeration elements = this.entries.elements();
						while (elements.hasMoreElements()) {
							final CacheNode entry = (CacheNode) elements.nextElement();
							if ("null".equals(entry.name)) {
								final long time = ((Long) entry.source[1]).longValue();
								final int interval = entry.interval;
								final long age;
								// An entry is due once its age reaches interval seconds. The
								// oldest due entry wins, and equal ages go to the longer interval:
								// two entries aged 5000 s with intervals of 3600 s and 600 s both
								// qualify, and the 3600 s entry is chosen.
								if ((age = now - time) >= interval * 1000
										&& (age > maxAge || age == maxAge && interval > maxInterval)) {
									maxAge = age;
									maxInterval = interval;
									due = entry;
								}
							}
						}
						// Entries that are not query entries are considered only when no query
						// entry is due.
						if (due == null) {
							final Enumeration others = this.entries.elements();
							while (others.hasMoreElements()) {
								final CacheNode entry = (CacheNode) others.nextElement();
								if (!"null".equals(entry.name)) {
									final long time = ((Long) entry.source[1]).longValue();
									final int interval = entry.interval;
									final long age;
									if ((age = now - time) >= interval * 1000
											&& (age > maxAge || age == maxAge && interval > maxInterval)) {
										maxAge = age;
										maxInterval = interval;
										due = entry;
									}
								}
							}
						}
						if (due == null) {
							url = null;
						} else {
							url = (String) due.source[0];
							if (this.queriedEntries != null) {
								this.queriedEntries.removeAllElements();
							}
							final boolean isQuery = due.name.equals("null");
							final Enumeration all = this.entries.elements();
							while (all.hasMoreElements()) {
								final CacheNode entry = (CacheNode) all.nextElement();
								final long time = ((Long) entry.source[1]).longValue();
								final int interval = entry.interval;
								// Entries with the chosen URL are stamped with the current time
								// and queued for the request. For a query entry every such entry
								// is included; otherwise only those with the same interval or
								// already due. Entries with other URLs keep their times.
								if (!isQuery && entry.interval != due.interval && now - time < interval * 1000
										|| !((String) entry.source[0]).equals(due.source[0])) {
									continue;
								}
								entry.source[1] = new Long(now);
								this.queriedEntries.addElement(new Object[] { entry.name, entry.label });
							}
						}
					}
					if (url != null) {
						// lastQueryTime moves only when a URL is sent, so a pass that finds
						// nothing due can run again on the next call.
						this.lastQueryTime = System.currentTimeMillis();
						String address = url;
						if (url.startsWith("http://")) {
							address = url.substring(7);
						}
						this.context.request(null, address, null, manual ? 61 : 62, null, 5, -1);
						this.idle = true;
						this.idle = true;
						return true;
					}
				}
			} catch (Throwable t) {
				this.idle = true;
				return false;
			}
			this.idle = true;
		}
		return false;
	}

	/**
	 * A side bar that already holds more than two items is kept and counts as complete. Otherwise
	 * it is rebuilt from sl_side_bar. The method returns false when that entry is absent or when
	 * the lp_navi tab had no stored page.
	 */
	private final boolean loadSideBar() {
		if (this.context.sideBarItems != null && this.context.sideBarItems.size() > 2) {
			return true;
		}
		boolean complete = false;
		boolean naviMissing = false;
		final CacheNode template = imageListTemplate();
		final Vector found = NodeCodec.find(this.entries, "sl_side_bar", template, null);
		CacheNode result = null;
		if (found != null && found.size() > 0) {
			result = (CacheNode) found.elementAt(0);
		}
		if (result != null) {
			byte itemHeight = 0;
			if (this.context.sideBarItems != null) {
				this.context.sideBarItems.removeAllElements();
			} else {
				this.context.sideBarItems = new Vector();
			}
			this.context.sideMenu = null;
			// A new menu is built each time so that its item indexes match the rebuilt
			// sideBarItems.
			this.context.sideMenu = new PopupMenu(10, -124, this.context);
			CacheNode item = NodeCodec.child(result, 0);
			do {
				CacheNode page = null;
				try {
					final CacheNode titleNode = NodeCodec.child(item, 0);
					final CacheNode urlNode = NodeCodec.child(item, 1);
					final CacheNode imageNode = NodeCodec.child(item, 2);
					final String title = (String) titleNode.value;
					final String url = (String) urlNode.value;
					final byte[] bytes = (byte[]) imageNode.value;
					Image image;
					try {
						image = Image.createImage(bytes, 0, bytes.length);
					} catch (Exception ex) {
						// Image bytes that do not decode are replaced by a logo image, so the item
						// is still added.
						image = CacheUtil.getLogoImage(29);
					}
					// The tab height comes from the first item's image plus 6 pixels, so 24 gives
					// 30. That shared AppContext.tabHeight positions every tab built after it.
					if (itemHeight == 0) {
						itemHeight = AppContext.tabHeight = (byte) (image.getHeight() + 6);
					}
					final Message tab = new Message();
					tab.url = url;
					tab.flags |= 4;
					tab.setBounds(0, AppContext.tabHeight, AppContext.screenWidth, AppContext.viewHeight - AppContext.tabHeight);
					tab.setSize(AppContext.viewWidth, AppContext.viewHeight - tab.headerHeight);
					// the page name is the part after the last ':'
					final int colon;
					final String name = url.substring((colon = url.lastIndexOf(':')) == -1 ? 0 : colon + 1,
							url.length());
					final Object[] entry = { url, image, tab };
					this.context.sideBarItems.addElement(entry);
					// The menu index is the item's position in sideBarItems, so a menu choice maps
					// back to its entry.
					this.context.sideMenu.addItem(title, (byte) (this.context.sideBarItems.size() - 1), null);
					page = pageTemplate();
					// The page entry is looked up by the part of the URL after the last colon:
					// "ext:lp:lp_navi" looks up "lp_navi".
					final Vector pages = NodeCodec.find(this.entries, name, page, null);
					page = null;
					if (pages != null && pages.size() > 0) {
						page = (CacheNode) pages.elementAt(0);
						pages.removeAllElements();
					}
					if (page != null) {
						this.loadPage(tab, page);
						if ("lp_navi".equals(name)) {
							this.context.refreshNavi();
						} else if ("lp_favor".equals(name)) {
							tab.setTitle(WebClient.labels[0]);
						}
					} else if (page == null && "lp_navi".equals(name)) {
						AppContext.loadDefaultNavi(tab);
						this.context.refreshNavi();
						naviMissing = true;
					} else if (page == null && "lp_favor".equals(name)) {
						final BookmarkScreen handler = new BookmarkScreen(this.context, null, 4);
						handler.attach(tab);
						tab.setHandler(handler);
					}
					tab.options |= 1;
					tab.refresh();
				} catch (Throwable t) {
				}
				item = item.next;
				// Each found page node is released after the cursor has moved on, including when
				// the item failed.
				NetUtil.release(page);
			} while (item != null);
			this.context.layoutSideBar();
			complete = !naviMissing;
		} else {
			this.context.clearSideBar();
		}
		NetUtil.release(result);
		return complete;
	}

	/**
	 * Returns false when the table is empty or CacheUtil.saveEntries fails. The reslist entry's
	 * value is nulled before saving.
	 */
	private final boolean storeEntries() {
		boolean saved = false;
		if (this.entries != null && !this.entries.isEmpty()) {
			AppContext.setState(2, null);
			if (this.entries.containsKey("reslist")) {
				((CacheNode) this.entries.get("reslist")).value = null;
			}
			saved = CacheUtil.saveEntries(this.entries);
		}
		return saved;
	}

	public final void resetIds() {
		if (this.entries == null || this.entries.isEmpty()) {
			return;
		}
		final Enumeration elements = this.entries.elements();
		// Sets the id of every entry to 1.
		while (elements.hasMoreElements()) {
			((CacheNode) elements.nextElement()).id = 1;
		}
	}

	/**
	 * Looks in the AppContext cache under "ext:lp:" plus the name. On a miss, whatever
	 * CacheUtil.loadEntry returns is cached under that key and returned.
	 */
	public static CacheNode getPage(final String name) {
		Object page;
		if ((page = AppContext.getCached(new StringBuffer().append("ext:lp:").append(name).toString())) == null) {
			page = CacheUtil.loadEntry(name);
			AppContext.putCached(new StringBuffer().append("ext:lp:").append(name).toString(), page);
		}
		return (CacheNode) page;
	}

	/**
	 * Re-applies the same values as the static initializer, including the classLoaded call.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ad");
		sourceUrl = "";
		channelId = "";
		statMode = 0;
		defaultUrl = "";
		csiPrefix = "";
		csiMaxAd = 5;
		sharedNode = null;
		lastTime = 0L;
		showHelp = false;
		lastVersion = "";
		localSchemes = "file|mdisk://";
	}

	/**
	 * Leaves several strings null, so staticClinitSuperClone must run before further use. For
	 * example, applyEntries calls lastVersion.equals, which then throws and skips the help check.
	 */
	public static void staticSuperCleaningRoutine() {
		sourceUrl = null;
		channelId = null;
		statMode = 0;
		defaultUrl = null;
		csiPrefix = null;
		csiMaxAd = 0;
		sharedNode = null;
		lastTime = 0L;
		showHelp = false;
		lastVersion = null;
		localSchemes = null;
	}
}
