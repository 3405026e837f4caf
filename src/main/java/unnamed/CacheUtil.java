/*
 * Holds the browser's settings in static fields and persists them, along with several byte blobs,
 * a table of cache entries and up to five theme packages, in record stores opened through MultiME.
 * Settings are written field by field by encodeSettings and read back in the same order by
 * readSettings. Each blob store keeps its data in the record with the highest id, written by
 * writeBlob and read by readBlob. The entry store, storeNames[2], is written one CacheNode record
 * per key by saveEntriesTo and read back by loadEntryFrom or loadAllEntriesFrom. Themes occupy
 * slots 0 to 4 (0 and 1 from bundled resources, 2 to 4 from stores t0 to t2), and parseThemeData
 * swaps in a theme's colorTable and imageCache. Each method that opens a store closes it before
 * returning, and most failures become a false, -1 or null result rather than an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public final class CacheUtil {
    /**
     * Index 0 is the settings store, 1 bookmarks, 2 the cache-entry store, 3 history, 4 and 5 the
     * E and F blobs, and 6 to 8 the stores for theme slots 2 to 4 (slot index plus 4).
     * cleanUnknownStores deletes any store whose name is not in this array.
     */
    public static String[] storeNames;
    /**
     * Every byte and boolean field from here to historyDepth, plus fontWeight and wrapMode, is
     * part of the settings record. encodeSettings writes them in its own fixed order, not in
     * declaration order.
     */
    public static byte themeId;
    public static byte fontSize;
    public static byte layoutMode;
    public static byte colorScheme;
    public static byte cursorStyle;
    public static byte borderStyle;
    public static byte alignment;
    public static byte scrollMode;
    public static byte inputMode;
    public static byte zoomLevel;
    public static boolean vibrateEnabled;
    public static boolean autoLogin;
    /**
     * Selects the active theme slot. isExtActive tests it against 1, and buildExtManagerPage gives
     * the matching slot a label instead of use and delete buttons.
     */
    public static byte currentTheme;
    public static byte sortField;
    public static byte loadState;
    /**
     * Starts at -1 here; resetDefaults sets it to the last index of AppContext.presets instead.
     */
    public static byte lastIndex;
    public static byte retryCount;
    public static byte pageSize;
    public static boolean soundEnabled;
    public static boolean imagesEnabled;
    public static byte linkStyle;
    public static byte ratingMode;
    public static byte tabStyle;
    public static boolean notifyEnabled;
    public static boolean cacheEnabled;
    public static byte historyDepth;
    /**
     * These four fields are not part of the settings record, so readSettings and encodeSettings
     * leave them alone; they are set only by the static initializer and the two static reset
     * routines.
     */
    public static long lastSyncTime;
    public static long cacheMaxAge;
    public static boolean[] featureFlags;
    public static short pageLimit;
    public static byte fontWeight;
    public static byte wrapMode;
    /**
     * Five rows of four columns: 0 is the slot's store name (set only for slots 2 to 4), 1 the
     * theme name, 2 a Boolean from isValidHeader, and 3 the preview image bytes. A blank name
     * marks a free slot. Built lazily by initThemeSlots.
     */
    private static Object[][] themeSlots;
    /**
     * One page object reused across calls; buildExtManagerPage resets it before each rebuild.
     */
    private static Message extPage;
    public static String extPageUrl;
    /**
     * Counts slots holding theme data. initThemeSlots and storeTheme raise it and removeExtTheme
     * lowers it; addTheme refuses once it reaches 5.
     */
    private static int themeCount;
    /**
     * Replaced as a whole by parseThemeData; until a theme is parsed, all 302 entries are 0. Entry
     * 247 is copied into AppContext.glyphIndex.
     */
    public static int[] colorTable;
    /**
     * Per-theme image bytes, 45 slots. In getLogoImage, null means not tried yet and an empty
     * array means the image is known to be missing.
     */
    private static byte[][] imageCache;
    
    /**
     * Caches the Class for java.lang.Object, which readThemeBytes passes to NetUtil.readResource;
     * looked up on first use.
     */
    private static Class objectClass;

    static {
        // Reports the class load to MultiME with the same "al" tag that every store call passes.
        MultiME.classLoaded("al");
        storeNames = new String[]{"A", "B", "G", "D", "E", "F", "t0", "t1", "t2"};
        // These defaults match resetDefaults except that alignment, notifyEnabled, the four
        // unsaved fields and featureFlags are set only here, and lastIndex differs.
        themeId = 0;
        fontSize = 3;
        layoutMode = 3;
        colorScheme = 0;
        cursorStyle = 1;
        borderStyle = 4;
        alignment = 0;
        scrollMode = 1;
        inputMode = 1;
        zoomLevel = 1;
        vibrateEnabled = true;
        autoLogin = false;
        currentTheme = 0;
        sortField = 0;
        loadState = 0;
        lastIndex = -1;
        retryCount = 0;
        pageSize = 1;
        soundEnabled = true;
        imagesEnabled = true;
        linkStyle = 0;
        ratingMode = 1;
        tabStyle = 0;
        notifyEnabled = true;
        cacheEnabled = true;
        historyDepth = 0;
        lastSyncTime = 0L;
        cacheMaxAge = 86400000L;
        featureFlags = new boolean[]{true, true, true, false, false};
        pageLimit = 30;
        fontWeight = 0;
        wrapMode = 0;
        colorTable = new int[302];
        imageCache = new byte[45][];
    }

    // Members that AdCache and PopupMenu call and this version lacks.
    public static int startCount;
    public static int netType;
    public static String[] settings = new String[3];

    /**
     * All members are static; the private constructor prevents instances.
     */
    private CacheUtil() {
    }

    /** Throws on a value that is not a number. */
    public static int parseNumber(String value) {
        // The value is trimmed first, so " 42 " gives 42. A null value throws NullPointerException
        // before parsing starts.
        return Integer.parseInt(value.trim());
    }

    /** A new version of the browser keeps the settings it found, written in its own layout. */
    public static void onVersionChanged() {
        // Writes whatever the fields hold at call time, so the stored record keeps the values only
        // if loadSettings ran earlier; otherwise the initial defaults are saved.
        persistSettings();
    }

    /**
     * writeBlob is called with replace set, so the old store is deleted before the new record is
     * added. If encodeSettings fails and returns null, writeBlob rejects it before any deletion,
     * and the previous record survives.
     */
    private static synchronized boolean writeSettings() {
        byte[] settingsData = encodeSettings();
        return writeBlob(storeNames[0], settingsData, true, -1);
    }

    /**
     * Returns false and changes no field when the store has no record. Returns true once the
     * hotkey flags are read, even if the record ends before the trailing fields.
     */
    private static synchronized boolean readSettings() {
        byte[] settingsData = readBlob(storeNames[0]);
        boolean success = false;
        
        // The flag loop below writes into HotkeyMenu.menuItems, so the table must exist before
        // reading starts.
        if(HotkeyMenu.menuItems == null) {
            HotkeyMenu.initItems();
        }
        
        if(settingsData != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(settingsData);
            DataInputStream dataIn = new DataInputStream(byteIn);
            
            try {
                // The read order must match encodeSettings exactly; a field added or moved in one
                // method must be added or moved the same way in the other.
                AppContext.profileName = dataIn.readUTF();
                AppContext.profileId = dataIn.readUTF();
                themeId = dataIn.readByte();
                fontSize = dataIn.readByte();
                colorScheme = dataIn.readByte();
                borderStyle = dataIn.readByte();
                alignment = dataIn.readByte();
                inputMode = dataIn.readByte();
                currentTheme = dataIn.readByte();
                sortField = dataIn.readByte();
                loadState = dataIn.readByte();
                lastIndex = dataIn.readByte();
                retryCount = dataIn.readByte();
                pageSize = dataIn.readByte();
                linkStyle = dataIn.readByte();
                ratingMode = dataIn.readByte();
                tabStyle = dataIn.readByte();
                historyDepth = dataIn.readByte();
                zoomLevel = dataIn.readByte();
                scrollMode = dataIn.readByte();
                vibrateEnabled = dataIn.readBoolean();
                autoLogin = dataIn.readBoolean();
                soundEnabled = dataIn.readBoolean();
                imagesEnabled = dataIn.readBoolean();
                
                // The stored count indexes HotkeyMenu.menuItems directly. If it is larger than the table,
                // the read stops with an exception and returns false, but the fields assigned
                // above this point stay overwritten.
                int flagCount = dataIn.readInt();
                // Each menu item is an Object[] whose element 1 is a short[]; the stored value
                // goes into element 1 of that array.
                for(int index = 0; index < flagCount; index++) {
                    ((short[])((Object[])HotkeyMenu.menuItems[index])[1])[1] = dataIn.readShort();
                }
                
                // Marked before the trailing fields, so a shorter record written without them
                // still loads. When the read stops early here, the trailing fields keep the values
                // they had before the call.
                success = true;
                
                // Trailing fields, read in the same order encodeSettings writes them after the
                // flag shorts.
                AdCache.sourceUrl = dataIn.readUTF();
                AppContext.profileToken = dataIn.readUTF();
                AdCache.channelId = dataIn.readUTF();
                notifyEnabled = dataIn.readBoolean();
                AdCache.statMode = dataIn.readByte();
                fontWeight = dataIn.readByte();
                wrapMode = dataIn.readByte();
                layoutMode = dataIn.readByte();
                cursorStyle = dataIn.readByte();
                cacheEnabled = dataIn.readBoolean();
                AdCache.lastVersion = dataIn.readUTF();
            } catch(Exception error) {
                // Silently handle error
            } finally {
                try {
                    dataIn.close();
                } catch(IOException error) {
                }
                try {
                    byteIn.close();
                } catch(IOException error) {
                }
            }
        }
        
        return success;
    }
    
    /**
     * Returns null if any write throws. DataOutputStream.writeUTF throws NullPointerException on a
     * null string, so a null profile or AdCache string yields no record and no store change.
     */
    private static byte[] encodeSettings() {
        // 200 is only the starting capacity; the buffer grows as the record needs.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(200);
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] result = null;
        
        try {
            dataOut.writeUTF(AppContext.profileName);
            dataOut.writeUTF(AppContext.profileId);
            // Bytes and booleans follow in the order readSettings reads them.
            dataOut.writeByte(themeId);
            dataOut.writeByte(fontSize);
            dataOut.writeByte(colorScheme);
            dataOut.writeByte(borderStyle);
            dataOut.writeByte(alignment);
            dataOut.writeByte(inputMode);
            dataOut.writeByte(currentTheme);
            dataOut.writeByte(sortField);
            dataOut.writeByte(loadState);
            dataOut.writeByte(lastIndex);
            dataOut.writeByte(retryCount);
            dataOut.writeByte(pageSize);
            dataOut.writeByte(linkStyle);
            dataOut.writeByte(ratingMode);
            dataOut.writeByte(tabStyle);
            dataOut.writeByte(historyDepth);
            dataOut.writeByte(zoomLevel);
            dataOut.writeByte(scrollMode);
            dataOut.writeBoolean(vibrateEnabled);
            dataOut.writeBoolean(autoLogin);
            dataOut.writeBoolean(soundEnabled);
            dataOut.writeBoolean(imagesEnabled);
            
            // The number of flag shorts written equals HotkeyMenu.menuItems.length at save time.
            // readSettings trusts this count on load.
            int flagCount = HotkeyMenu.menuItems.length;
            dataOut.writeInt(flagCount);
            
            for(int index = 0; index < flagCount; index++) {
                // Writes element 1 of each item's short[], the same slot readSettings fills.
                dataOut.writeShort(((short[])((Object[])HotkeyMenu.menuItems[index])[1])[1]);
            }
            
            // Trailing fields; readSettings reads them after setting its success flag.
            dataOut.writeUTF(AdCache.sourceUrl);
            dataOut.writeUTF(AppContext.profileToken);
            dataOut.writeUTF(AdCache.channelId);
            dataOut.writeBoolean(notifyEnabled);
            dataOut.writeByte(AdCache.statMode);
            dataOut.writeByte(fontWeight);
            dataOut.writeByte(wrapMode);
            dataOut.writeByte(layoutMode);
            dataOut.writeByte(cursorStyle);
            dataOut.writeBoolean(cacheEnabled);
            dataOut.writeUTF(AdCache.lastVersion);
            
            // Assigned only after every write succeeds, so a partial record is never returned.
            result = byteOut.toByteArray();
        } catch(Exception error) {
            // Silently handle error
        } finally {
            try {
                dataOut.close();
            } catch(IOException error) {
            }
            try {
                byteOut.close();
            } catch(IOException error) {
            }
        }
        
        return result;
    }

    /**
     * Sets ProgressListener.progressValue to 0 and stores the current fields; it does not restore
     * defaults itself (resetAll does, without storing).
     */
    public static synchronized boolean resetSettings() {
        ProgressListener.progressValue = 0;
        return writeSettings();
    }

    /**
     * loadSettings and reloadSettings both call readSettings; saveSettings and persistSettings
     * both call writeSettings.
     */
    public static synchronized boolean loadSettings() {
        return readSettings();
    }

    public static synchronized boolean saveSettings() {
        return writeSettings();
    }

    public static synchronized boolean reloadSettings() {
        return readSettings();
    }

    public static synchronized boolean persistSettings() {
        return writeSettings();
    }

    /**
     * Replace is set, so the bookmark store is deleted and rebuilt with this one record. Null data
     * returns false and leaves the store as it was.
     */
    public static synchronized boolean saveBookmarks(byte[] data) {
        return writeBlob(storeNames[1], data, true, -1);
    }

    public static synchronized byte[] loadBookmarks() {
        return readBlob(storeNames[1]);
    }

    /**
     * With overwrite false the store is kept and its highest-id record is overwritten, or a first
     * record is added if it is empty; with overwrite true the store is deleted first.
     */
    public static synchronized boolean saveHistory(byte[] data, boolean overwrite) {
        return writeBlob(storeNames[3], data, overwrite, -1);
    }

    public static synchronized byte[] loadHistory() {
        return readBlob(storeNames[3]);
    }

    public static synchronized boolean saveDataE(byte[] data, boolean overwrite) {
        return writeBlob(storeNames[4], data, overwrite, -1);
    }

    public static synchronized byte[] loadDataE() {
        return readBlob(storeNames[4]);
    }

    public static synchronized boolean saveDataF(byte[] data, boolean overwrite) {
        return writeBlob(storeNames[5], data, overwrite, -1);
    }

    public static synchronized byte[] loadDataF() {
        return readBlob(storeNames[5]);
    }

    /**
     * Changes only the fields in memory; a later saveSettings call is needed to store them.
     */
    public static synchronized void resetAll() {
        resetDefaults();
    }

    private static synchronized void resetDefaults() {
        // Clears the profile strings, including two fields that the settings record never stores.
        AppContext.profileName = "";
        AppContext.profileId = "";
        AppContext.profileToken = "";
        AppContext.profileEmail = "";
        AppContext.profileNote = "";
        AdCache.statMode = 0;
        themeId = 0;
        fontSize = 3;
        layoutMode = 3;
        colorScheme = 0;
        cursorStyle = 1;
        borderStyle = 4;
        loadState = 0;
        scrollMode = 1;
        inputMode = 1;
        vibrateEnabled = true;
        autoLogin = false;
        retryCount = 0;
        soundEnabled = true;
        imagesEnabled = true;
        pageSize = 1;
        linkStyle = 0;
        ratingMode = 1;
        currentTheme = 0;
        sortField = 0;
        // With 4 presets this gives 3. The byte cast keeps only the low eight bits, so more than
        // 128 presets give a negative value.
        lastIndex = (byte)(AppContext.presets.length - 1);
        historyDepth = 0;
        tabStyle = 0;
        zoomLevel = 1;
        wrapMode = 0;
        fontWeight = 0;
        cacheEnabled = true;
        // Also resets network state and rebuilds HotkeyMenu.menuItems, whose flag shorts are part
        // of the settings record.
        NetUtil.resetNet();
        HotkeyMenu.initItems();
        ProgressListener.progressValue = 0;
    }

    /**
     * Deletes every record of the entry store and then the store itself; returns true only if the
     * store deletion succeeds.
     */
    public static synchronized boolean clearEntries() {
        return deleteStore(storeNames[2]);
    }

    /**
     * Returns -1 when the store cannot be opened. Errors while closing are not caught here, which
     * is why RecordStoreException is declared.
     */
    public static synchronized int getAvailableSize(String storeName) throws RecordStoreException {
        int sizeAvailable = -1;
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                sizeAvailable = recordStore.getSizeAvailable();
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                closeStore(recordStore);
            }
        }
        
        return sizeAvailable;
    }

    /**
     * Returns -1 when the store cannot be opened or counted; errors while closing are ignored.
     */
    public static synchronized int getRecordCount(String storeName) {
        int recordCount = -1;
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                recordCount = recordStore.getNumRecords();
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return recordCount;
    }

    /**
     * True for every name except storeNames[2], including null. Blob methods require true and
     * entry methods require false, which keeps the two record layouts in separate stores.
     */
    private static boolean isNotEntryStore(String storeName) {
        return !storeNames[2].equals(storeName);
    }

    /**
     * Any exception from MultiME is rethrown as a plain Exception whose message carries the store
     * name and the original text, so callers see one exception type.
     */
    private static synchronized RecordStore openStore(String storeName) throws Exception {
        if(storeName == null) {
            new IllegalArgumentException("openRMSStore(null)");
        }
        
        RecordStore recordStore = null;
        String errorMessage = null;
        
        try {
            recordStore = MultiME.openRecordStore(storeName, true, 0, false, "al");
        } catch(Exception error) {
            errorMessage = error.toString();
        }
        
        if(errorMessage != null) {
            throw new Exception(new StringBuffer().append("openRecordStore[table:").append(storeName).append("] fail>>").append(errorMessage).toString());
        }
        
        return recordStore;
    }

    /**
     * A null store throws IllegalArgumentException, which is why callers list it among the
     * exceptions they catch when closing.
     */
    private static synchronized void closeStore(RecordStore recordStore) throws RecordStoreException {
        if(recordStore == null) {
            throw new IllegalArgumentException("closeRMS(null)");
        }
        recordStore.closeRecordStore();
    }

    /**
     * A negative reserve becomes 3072 bytes. With 1000 bytes of data and reserve -1, the store
     * needs more than 4072 bytes free; exactly 4072 fails.
     */
    private static synchronized boolean hasSpace(RecordStore recordStore, int dataSize, int reservedBytes) throws RecordStoreException {
        if(recordStore == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        if(reservedBytes < 0) {
            reservedBytes = 3072;
        }
        return recordStore.getSizeAvailable() > dataSize + reservedBytes;
    }

    private static synchronized byte[] readRecord(RecordStore recordStore, int recordId) throws RecordStoreException {
        return recordStore.getRecord(recordId);
    }

    private static synchronized void appendRecord(RecordStore recordStore, byte[] data) throws RecordStoreException {
        // The whole array becomes one new record; the store assigns its id.
        recordStore.addRecord(data, 0, data.length);
    }

    private static synchronized void replaceRecord(RecordStore recordStore, byte[] data, int recordId) throws RecordStoreException {
        // Replaces the record with this id in place.
        recordStore.setRecord(recordId, data, 0, data.length);
    }

    /**
     * Returns false for a null name or when the final store deletion fails; failures while
     * deleting single records are ignored.
     */
    public static synchronized boolean deleteStore(String storeName) {
        if(storeName == null) {
            return false;
        }
        
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                // No filter or comparator, and not kept updated, so the ids are a snapshot taken
                // before any deletion.
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                if(enumeration != null) {
                    // The count is taken once, so the loop visits each record that existed when
                    // the snapshot was made.
                    int recordCount = enumeration.numRecords();
                    for(int index = 0; index < recordCount; index++) {
                        recordStore.deleteRecord(enumeration.nextRecordId());
                    }
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        try {
            // Runs after the finally block has closed the store, because MIDP refuses to delete a
            // record store that is still open.
            MultiME.deleteRecordStore(storeName, "al");
            return true;
        } catch(Exception error) {
            return false;
        }
    }

    /**
     * Refuses the entry store and null data. With replace set, the store is deleted first and the
     * call stops if that fails. A later open or space failure then returns false with the old
     * record already gone.
     */
    private static synchronized boolean writeBlob(String storeName, byte[] data, boolean replace, int reservedBytes) {
        if(!isNotEntryStore(storeName) || data == null) {
            return false;
        }
        
        boolean success = false;
        boolean storeWasDeleted = false;
        
        if(replace) {
            storeWasDeleted = deleteStore(storeName);
        }
        
        if(replace && !storeWasDeleted) {
            return success;
        }
        
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null && hasSpace(recordStore, data.length, reservedBytes)) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                if(enumeration != null) {
                    int recordCount;
                    // An empty store gets a new record. Otherwise the record with the highest id
                    // is overwritten: with ids 3, 7 and 5, record 7 gets the data and 3 and 5
                    // stay.
                    if((recordCount = enumeration.numRecords()) == 0) {
                        appendRecord(recordStore, data);
                    } else {
                        int maxRecordId = 0;
                        for(int index = 0; index < recordCount; index++) {
                            maxRecordId = Math.max(maxRecordId, enumeration.nextRecordId());
                        }
                        replaceRecord(recordStore, data, maxRecordId);
                    }
                }
                // Set only after hasSpace passed and the record was written without an exception.
                success = true;
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return success;
    }

    /**
     * Returns the data of the highest-id record, matching where writeBlob writes. It returns null
     * for the entry store, an empty store or any failure.
     */
    private static synchronized byte[] readBlob(String storeName) {
        if(!isNotEntryStore(storeName)) {
            return null;
        }
        
        byte[] result = null;
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                if(enumeration != null) {
                    int recordCount = enumeration.numRecords();
                    // Record ids start at 1 in RMS, so -1 remaining after the loop means the store
                    // has no records.
                    int maxRecordId = -1;
                    for(int index = 0; index < recordCount; index++) {
                        maxRecordId = Math.max(maxRecordId, enumeration.nextRecordId());
                    }
                    
                    if(maxRecordId != -1) {
                        result = readRecord(recordStore, maxRecordId);
                    }
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return result;
    }

    public static synchronized boolean saveEntries(Hashtable entries) {
        return saveEntriesTo(storeNames[2], entries);
    }

    /**
     * Needs the entry store and a non-empty table. The store is deleted and rebuilt, with one
     * record appended per key. Returns false if deletion fails or the space check fails.
     */
    private static synchronized boolean saveEntriesTo(String storeName, Hashtable entries) {
        if(isNotEntryStore(storeName) || (entries == null || entries.size() == 0)) {
            return false;
        }
        
        boolean success = false;
        
        if(!deleteStore(storeName)) {
            return success;
        }
        
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                CacheNode node;
                int totalSize = 0;
                Enumeration values = entries.elements();
                
                if(values != null) {
                    while(values.hasMoreElements()) {
                        // Only byte[] payloads count toward the space check; keys and the other
                        // fields are covered by the default 3072-byte reserve.
                        if((node = (CacheNode)values.nextElement()).value instanceof byte[]) {
                            totalSize += ((byte[])node.value).length;
                        }
                    }
                }
                
                // The same variable is reused for a second pass over the keys once the space check
                // passes.
                if(hasSpace(recordStore, totalSize, -1) && (values = entries.keys()) != null) {
                    while(values.hasMoreElements()) {
                        String key = (String)values.nextElement();
                        // If encodeEntry returns null, appendRecord throws on data.length. The
                        // catch then ends the loop, keeping the records appended so far and
                        // returning false.
                        appendRecord(recordStore, encodeEntry((CacheNode)entries.get(key), key));
                    }
                    success = true;
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return success;
    }

    /**
     * Returns null if any step throws, for example writeUTF on a null name or label.
     */
    private static byte[] encodeEntry(CacheNode node, String key) {
        byte[] result = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // The record layout is key, name, label, address, time, interval, type, pinned,
            // priority, then an int length and the payload bytes. decodeEntry reads the same
            // layout.
            dataOut.writeUTF(key);
            dataOut.writeUTF(node.name);
            dataOut.writeUTF(node.label);
            // source[0] must be a String and source[1] a Long. Otherwise the cast fails and null is
            // returned.
            dataOut.writeUTF((String)node.source[0]);
            dataOut.writeLong(((Long)node.source[1]).longValue());
            dataOut.writeInt(node.interval);
            dataOut.writeByte(node.type);
            dataOut.writeBoolean(node.pinned);
            dataOut.writeByte(node.priority);
            
            byte[] data;
            // Payloads that are not byte arrays, and all payloads of type 1, are written as a
            // 1-byte placeholder. The caller's node also loses its payload here, because this
            // mutates the node passed in.
            if(node.value == null || !(node.value instanceof byte[]) || node.type == 1) {
                node.value = null;
                data = new byte[1];
            } else {
                data = (byte[])node.value;
            }
            
            // The int length prefix lets decodeEntry size its buffer before reading the payload
            // bytes.
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
            result = byteOut.toByteArray();
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(dataOut != null) {
                try {
                    dataOut.close();
                } catch(IOException error) {
                }
            }
            if(byteOut != null) {
                try {
                    byteOut.close();
                } catch(IOException error) {
                }
            }
        }
        
        return result;
    }

    public static synchronized CacheNode loadEntry(String key) {
        return loadEntryFrom(storeNames[2], key);
    }

    /**
     * Returns null for a blank key or when no record matches. Each record's first field is
     * compared with the key; the scan does not stop at a match, so the last matching record
     * enumerated is decoded.
     */
    private static synchronized CacheNode loadEntryFrom(String storeName, String key) {
        if(isNotEntryStore(storeName) || NetUtil.isBlank(key)) {
            return null;
        }
        
        CacheNode result = null;
        RecordStore recordStore = null;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                if(enumeration != null) {
                    while(enumeration.hasNextElement()) {
                        byte[] data = enumeration.nextRecord();
                        
                        if(key.equals((String)NetUtil.readRecordFields(data, 0)[0])) {
                            result = decodeEntry(data, null);
                        }
                    }
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return result;
    }

    public static synchronized boolean loadAllEntries(Hashtable entries) {
        return loadAllEntriesFrom(storeNames[2], entries);
    }

    /**
     * Decodes every record into the table and returns true once the enumeration is exhausted.
     * Records that fail to decode are skipped silently by decodeEntry.
     */
    private static synchronized boolean loadAllEntriesFrom(String storeName, Hashtable entries) {
        if(isNotEntryStore(storeName) || entries == null) {
            return false;
        }
        
        RecordStore recordStore = null;
        boolean success = false;
        
        try {
            recordStore = openStore(storeName);
            if(recordStore != null) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                if(enumeration != null) {
                    while(enumeration.hasNextElement()) {
                        byte[] data = enumeration.nextRecord();
                        decodeEntry(data, entries);
                    }
                    success = true;
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(recordStore != null) {
                try {
                    closeStore(recordStore);
                } catch(RecordStoreNotOpenException error) {
                } catch(RecordStoreException error) {
                } catch(IllegalArgumentException error) {
                }
            }
        }
        
        return success;
    }

    /**
     * With a table, a key already present keeps its node and only gets the new payload; other keys
     * get a new node that is put into the table. Without a table, a new detached node is returned.
     * Returns null if reading fails before a node is chosen.
     */
    private static CacheNode decodeEntry(byte[] data, Hashtable entries) {
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        CacheNode result = null;
        
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            String key = dataIn.readUTF();
            String name = dataIn.readUTF();
            String label = dataIn.readUTF();
            String address = dataIn.readUTF();
            long time = dataIn.readLong();
            int interval = dataIn.readInt();
            byte type = dataIn.readByte();
            boolean pinned = dataIn.readBoolean();
            byte priority = dataIn.readByte();
            // A type 1 node, or a node whose payload was not bytes, was stored with the 1-byte
            // placeholder, so it comes back as a one-element array holding 0.
            data = new byte[dataIn.readInt()];
            dataIn.read(data);
            
            if(entries != null && entries.containsKey(key)) {
                result = (CacheNode)entries.get(key);
                result.value = data;
            } else {
                result = new CacheNode();
                result.name = name;
                result.label = label;
                // Rebuilt as a String address and a Long time, the shape encodeEntry casts when it
                // writes the entry.
                result.source = new Object[]{address, new Long(time)};
                result.interval = interval;
                result.type = type;
                result.pinned = pinned;
                result.priority = priority;
                result.value = data;
                if(entries != null) {
                    entries.put(key, result);
                }
            }
        } catch(Exception error) {
            // Silently handle error
        } finally {
            if(dataIn != null) {
                try {
                    dataIn.close();
                } catch(IOException error) {
                }
            }
            if(byteIn != null) {
                try {
                    byteIn.close();
                } catch(IOException error) {
                }
            }
        }
        
        return result;
    }

    /**
     * Deletes every store under the "al" tag whose name is not in storeNames; a store named t1
     * stays and one named X is removed. Any Throwable ends the scan, so stores after the failure
     * are left.
     */
    public static void cleanUnknownStores() {
        try {
            String[] existingStores = MultiME.listRecordStores("al");
            
            if(existingStores == null) {
                return;
            }
            
            for(int i = 0; i < existingStores.length; i++) {
                int j = 0;
                
                for(; j < storeNames.length; j++) {
                    if(existingStores[i].equals(storeNames[j])) {
                        break;
                    }
                }
                
                if(j >= storeNames.length) {
                    deleteStore(existingStores[i]);
                }
            }
        } catch(Throwable error) {
            // Silently handle error
        }
    }

    /**
     * Rebuilds the shared page: a title and a back button to extPageUrl, one table for each slot
     * with a theme name, then a second back button. On an exception the partly built page is
     * returned as it stands.
     */
    public static Message buildExtManagerPage() {
        try {
            if(extPage == null) {
                extPage = new Message();
            } else {
                extPage.reset(true);
            }
            
            LayoutEngine layoutEngine = LayoutEngine.create(extPage);
            
            extPage.pageId = "ext_manager_page";
            layoutEngine.setCursor(512, 0);
            layoutEngine.newLine();
            layoutEngine.setTitle(WebClient.dialogMessages[14]);
            layoutEngine.addButton(WebClient.dialogMessages[16], extPageUrl);
            extPage.pageType = 2;
            
            // The slots are built lazily, so the page can be the first caller that reads them.
            if(themeSlots == null) {
                initThemeSlots();
            }
            
            int optionCount = 0;
            
            for(int index = 0; index < themeSlots.length; index++) {
                // Slots with a blank name are free and get no row; optionCount counts only the
                // rows shown.
                if(!NetUtil.isBlank((String)themeSlots[index][1])) {
                    optionCount++;
                    
                    // Shows the first, third and fifth rows with dividers and a pushed background;
                    // the second and fourth rows have none.
                    if((optionCount & 1) == 1) {
                        layoutEngine.addDivider(1, 1, 0xcde9fd);
                        layoutEngine.pushBackground(15201791, true);
                    }
                    
                    layoutEngine.beginTable();
                    layoutEngine.beginRow();
                    layoutEngine.beginCell();
                    
                    Image iconImage = null;
                    
                    try {
                        // A slot with no preview bytes, or bytes the platform cannot decode,
                        // throws here and shows no icon.
                        iconImage = Image.createImage((byte[])themeSlots[index][3], 0, ((byte[])themeSlots[index][3]).length);
                    } catch(Exception error) {
                        
                    }
                    
                    if(iconImage != null) {
                        // The picture is registered under "img" plus the slot index, for example
                        // img3: encoded for the image tag and plain for addPicture, so the two
                        // names must match.
                        layoutEngine.addImage(NetUtil.encode(new StringBuffer().append("img").append(index).toString()), 46, 46, false, -1, null);
                        layoutEngine.addPicture(new StringBuffer().append("img").append(index).toString(), iconImage);
                    }
                    
                    layoutEngine.endCell();
                    layoutEngine.beginCell();
                    layoutEngine.addLabel((String)themeSlots[index][1]);
                    layoutEngine.endTag();
                    
                    // The slot equal to currentTheme shows a label instead of a use button. That
                    // slot, and slots 0 and 1, never get a delete button.
                    if(index == currentTheme) {
                        layoutEngine.addLabel(WebClient.dialogMessages[27]);
                    } else if(((Boolean)themeSlots[index][2]).booleanValue()) {
                        // The action string carries the slot index after the last colon, for
                        // example ext:use_theme:3.
                        layoutEngine.addButton(WebClient.dialogMessages[15], new StringBuffer().append("ext:use_theme:").append(index).toString());
                    }
                    
                    // Slots 0 and 1 hold the bundled themes and never get a delete button.
                    if(index >= 2 && index != currentTheme) {
                        layoutEngine.addButton(WebClient.dialogMessages[38], new StringBuffer().append("ext:delete_theme:").append(index).toString());
                    }
                    
                    layoutEngine.endCell();
                    layoutEngine.endTable();
                    
                    if((optionCount & 1) == 1) {
                        layoutEngine.addDivider(1, 1, 0xcde9fd);
                        layoutEngine.popBackground(true);
                    }
                }
            }
            
            layoutEngine.addButton(WebClient.dialogMessages[16], extPageUrl);
            layoutEngine.relayout(true, true);
            layoutEngine.updateScroll();
            layoutEngine.clearText();
        } catch(Exception error) {
            // Silently handle error
        }
        
        return extPage;
    }

    /**
     * For slots 2 to 4 the store is storeNames[index+4], t0 to t2, the same mapping initThemeSlots
     * records in column 0. An index past 4 throws out of range and returns false. Columns 1 to 3
     * are cleared so storeTheme sees the slot as free.
     */
    public static boolean removeExtTheme(int index) {
        try {
            if(!deleteStore(storeNames[index+4])) {
                return false;
            }
            
            themeCount--;
            themeSlots[index][1] = null;
            themeSlots[index][2] = null;
            themeSlots[index][3] = null;
            return true;
        } catch(Exception error) {
            return false;
        }
    }

    /**
     * Returns the slot index when its theme parses, otherwise falls back to slot 0. Example: slot
     * 3 empty gives -1 from parseThemeData, then resolveTheme(0) returns 0 if the bundled theme
     * parses, or its error code if not. Slot 0 never recurses, so the fallback stops there.
     */
    public static int resolveTheme(int themeId) {
        if(themeId < 0 || themeId > 4) {
            return -1;
        }
        
        int result;
        
        if((result = parseThemeData(readThemeBytes(themeId))) == 1) {
            result = themeId;
        } else if(themeId != 0) {
            result = resolveTheme(0);
        }
        
        return result;
    }

    /**
     * Returns the slot index (2 to 4) on success, -1 for null data, a blank name or a storage
     * failure, -2 for a bad header and -3 when five slots are full. Errors show a message, except
     * a blank name, which returns before the message.
     */
    public static int addTheme(byte[] themeData) {
        int result;
        String errorMessage = "";
        
        if(themeData == null) {
            result = -1;
        } else if(!isValidHeader(themeData)) {
            result = -2;
            errorMessage = new StringBuffer().append(",").append(WebClient.dialogMessages[22]).toString();
        } else if(getThemeCount() >= 5) {
            result = -3;
            errorMessage = new StringBuffer().append(",").append(WebClient.dialogMessages[17]).toString();
        } else {
            if(NetUtil.isBlank(decodeThemeName(themeData))) {
                return -1;
            }
            
            result = storeTheme(themeData);
        }
        
        if(result < 0) {
            WebClient.mainController.showError(new StringBuffer().append(WebClient.dialogMessages[86]).append(errorMessage).toString());
        }
        
        return result;
    }

    /**
     * Takes the first slot from 2 upward whose name is blank, or returns -1 when none is. Replace
     * is off, so an existing store's highest record is overwritten. The 20480-byte reserve is
     * demanded before writing.
     */
    private static int storeTheme(byte[] themeData) {
        byte slotIndex = -1;
        
        try {
            if(themeSlots == null) {
                initThemeSlots();
            }
            
            for(byte index = 2; index < themeSlots.length; index++) {
                if(NetUtil.isBlank((String)themeSlots[index][1])) {
                    slotIndex = index;
                    break;
                }
            }
            
            if(slotIndex == -1) {
                return slotIndex;
            }
            
            if(!writeBlob((String)themeSlots[slotIndex][0], themeData, false, 20480)) {
                return -1;
            }
            
            // Slot columns are filled only after the write succeeds, so a failed store leaves the
            // slot free.
            themeCount++;
            themeSlots[slotIndex][1] = decodeThemeName(themeData);
            themeSlots[slotIndex][2] = new Boolean(isValidHeader(themeData));
            themeSlots[slotIndex][3] = extractThemePreview(themeData);
        } catch(Exception error) {
            return -1;
        }
        
        return slotIndex;
    }

    /**
     * Reads all five slots and counts those with data. A slot with data is filled even when its
     * header is invalid; column 2 records that. extractThemePreview can throw here on malformed
     * lengths.
     */
    private static void initThemeSlots() {
        themeSlots = new Object[5][4];
        
        for(int index = 0; index < themeSlots.length; index++) {
            byte[] themeData = readThemeBytes(index);
            
            // Slots 0 and 1 come from resources, so their column 0 store name stays null.
            if(index >= 2) {
                themeSlots[index][0] = storeNames[index+4];
            }
            
            if(themeData != null && themeData.length > 0) {
                themeCount++;
                themeSlots[index][1] = decodeThemeName(themeData);
                themeSlots[index][2] = new Boolean(isValidHeader(themeData));
                themeSlots[index][3] = extractThemePreview(themeData);
            }
        }
    }

    /**
     * Ids 0 and 1 read a bundled resource named from the id and ".uct", returning null if reading
     * fails. Higher ids read the store storeNames[id+4].
     */
    private static byte[] readThemeBytes(int themeId) {
        if(themeId < 2) {
            try {
                return NetUtil.readResource(NetUtil.joinPath("/", new StringBuffer().append(themeId).append(".uct").toString()), objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
            } catch(Exception error) {
                return null;
            }
        }
        return readBlob(storeNames[themeId + 4]);
    }

    /**
     * Builds the slots on first call, so the count reflects stored themes before any page is
     * shown.
     */
    public static int getThemeCount() {
        if(themeSlots == null) {
            initThemeSlots();
        }
        
        return themeCount;
    }

    /**
     * The result, which may be null, is cached in AppContext under a key built from the index, so
     * each index is resolved once. Indexes below 39 first try an image loaded by number. A failure
     * stores an empty array so the load is not retried. Otherwise bytes from the active theme are
     * decoded.
     */
    public static final Image getLogoImage(int index) {
        Image logoImage;
        String cacheKey = NetUtil.joinPath("ext:li:", String.valueOf(index));
        
        if((logoImage = AppContext.getCachedImage(cacheKey)) == null) {
            if(imageCache[index] == null) {
                if(index < 39) {
                    logoImage = NetUtil.loadImage(String.valueOf(index));
                }
                
                if(logoImage == null) {
                    imageCache[index] = new byte[0];
                }
            } else if(imageCache[index].length != 0) {
                logoImage = Image.createImage(imageCache[index], 0, imageCache[index].length);
            }
            
            AppContext.cacheImage(cacheKey, logoImage);
        }
        
        return logoImage;
    }

    /**
     * Returns 1 on success, -1 for null, empty or bad-header data, -3 for an image flag other than
     * 0 or 1, and -2 for any other error such as truncated data. New tables are built on the side
     * and assigned only at the end, so any failure keeps the current theme.
     */
    private static int parseThemeData(byte[] themeData) {
        if(themeData == null || themeData.length <= 0 || !isValidHeader(themeData)) {
            return -1;
        }
        
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;
        LimitedInputStream limitedIn = null;
        int result = 1;
        
        try {
            byteIn = new ByteArrayInputStream(themeData);
            dataIn = new DataInputStream(byteIn);
            // Skips the three header ints, the three strings and a length-prefixed block (the
            // preview that extractThemePreview copies).
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readUTF();
            dataIn.readUTF();
            dataIn.readUTF();
            dataIn.skip(dataIn.readShort());
            dataIn = null;
            limitedIn = new LimitedInputStream(byteIn);
            limitedIn.limit = Integer.MAX_VALUE;
            dataIn = new DataInputStream(limitedIn);
            // Extra colors are read and dropped: a count of 310 keeps the first 302. Colors the
            // theme omits stay 0.
            short colorCount = dataIn.readShort();
            int[] newColorTable = new int[colorTable.length];
            
            for(int index = 0; index < colorCount; index++) {
                int colorValue = dataIn.readInt();
                
                if(index < newColorTable.length) {
                    newColorTable[index] = colorValue;
                }
            }
            
            byte imageCount = dataIn.readByte();
            byte[][] newImageCache = new byte[imageCache.length][];
            
            for(int index = 0; index < imageCount; index++) {
                byte hasImage;
                
                // Each image entry starts with a flag: 0 means no image, 1 means a short length
                // followed by the bytes.
                if((hasImage = dataIn.readByte()) > 1 || hasImage < 0) {
                    result = -3;
                    return result;
                }
                
                if(hasImage == 1) {
                    // readShort is signed, so a length above 32767 comes out negative. The array
                    // creation then throws and the result is -2.
                    byte[] imageData = new byte[dataIn.readShort()];
                    dataIn.readFully(imageData);
                    
                    // Images past the 45th slot end the loop once read; the remaining entries are
                    // never read.
                    if(index >= newImageCache.length) {
                        break;
                    }
                    
                    newImageCache[index] = imageData;
                }
            }
            
            colorTable = newColorTable;
            imageCache = newImageCache;
            AppContext.glyphIndex = colorTable[247];
        } catch(Throwable error) {
            // Catches Throwable, so errors such as running out of memory also give -2 and leave
            // the tables unchanged.
            result = -2;
        } finally {
            if(dataIn != null) {
                try {
                    dataIn.close();
                } catch(Exception error) {
                }
            }
            if(byteIn != null) {
                try {
                    byteIn.close();
                } catch(Exception error) {
                }
            }
            if(limitedIn != null) {
                try {
                    limitedIn.close();
                } catch(Exception error) {
                }
            }
        }
        
        return result;
    }

    /**
     * Compares the three ints at offsets 0, 4 and 8 with fixed values; these are the same three
     * ints parseThemeData skips.
     */
    private static final boolean isValidHeader(byte[] data) {
        return NetUtil.readInt(data, 0) == 64700 && NetUtil.readInt(data, 4) == 1 && NetUtil.readInt(data, 8) == 1;
    }

    /**
     * Returns null instead of throwing; addTheme treats a null or blank name as invalid.
     */
    private static final String decodeThemeName(byte[] data) {
        try {
            return NetUtil.decodeString(data);
        } catch(Exception error) {
            return null;
        }
    }

    /**
     * Starts after the 12-byte header and steps over three fields, each an unsigned short length
     * plus its bytes. It then copies the length-prefixed block that follows. With string lengths
     * 5, 0 and 10, the offset is 12+7+2+12 = 33 and the preview is copied from offset 35. Lengths
     * running past the array throw.
     */
    private static byte[] extractThemePreview(byte[] themeData) {
        byte[] result;
        int offset = 12;
        int fieldIndex = 0;
        
        while(fieldIndex < 3) {
            offset += NetUtil.readUnsignedShort(themeData, offset) + 2;
            fieldIndex++;
        }
        
        result = new byte[NetUtil.readUnsignedShort(themeData, offset)];
        System.arraycopy(themeData, offset + 2, result, 0, result.length);
        return result;
    }

    public static final boolean isExtActive() {
        return currentTheme == 1;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy lookup in
     * readThemeBytes needs no throws clause.
     */
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
    }

    /**
     * Repeats the static initializer field for field. themeSlots, extPage, extPageUrl, themeCount
     * and objectClass are left as they are.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("al");
        storeNames = new String[]{"A", "B", "G", "D", "E", "F", "t0", "t1", "t2"};
        themeId = 0;
        fontSize = 3;
        layoutMode = 3;
        colorScheme = 0;
        cursorStyle = 1;
        borderStyle = 4;
        alignment = 0;
        scrollMode = 1;
        inputMode = 1;
        zoomLevel = 1;
        vibrateEnabled = true;
        autoLogin = false;
        currentTheme = 0;
        sortField = 0;
        loadState = 0;
        lastIndex = -1;
        retryCount = 0;
        pageSize = 1;
        soundEnabled = true;
        imagesEnabled = true;
        linkStyle = 0;
        ratingMode = 1;
        tabStyle = 0;
        notifyEnabled = true;
        cacheEnabled = true;
        historyDepth = 0;
        lastSyncTime = 0L;
        cacheMaxAge = 86400000L;
        featureFlags = new boolean[]{true, true, true, false, false};
        pageLimit = 30;
        fontWeight = 0;
        wrapMode = 0;
        colorTable = new int[302];
        imageCache = new byte[45][];
    }

    /**
     * Zeroes every field and sets the arrays and slot state to null; storeNames, startCount,
     * netType and settings are left. Until staticClinitSuperClone runs again, getLogoImage and
     * parseThemeData would dereference null arrays.
     */
    public static void staticSuperCleaningRoutine() {
        themeId = 0;
        fontSize = 0;
        layoutMode = 0;
        colorScheme = 0;
        cursorStyle = 0;
        borderStyle = 0;
        alignment = 0;
        scrollMode = 0;
        inputMode = 0;
        zoomLevel = 0;
        vibrateEnabled = false;
        autoLogin = false;
        currentTheme = 0;
        sortField = 0;
        loadState = 0;
        lastIndex = 0;
        retryCount = 0;
        pageSize = 0;
        soundEnabled = false;
        imagesEnabled = false;
        linkStyle = 0;
        ratingMode = 0;
        tabStyle = 0;
        notifyEnabled = false;
        cacheEnabled = false;
        historyDepth = 0;
        lastSyncTime = 0L;
        cacheMaxAge = 0L;
        featureFlags = null;
        pageLimit = 0;
        fontWeight = 0;
        wrapMode = 0;
        themeSlots = null;
        extPage = null;
        extPageUrl = null;
        themeCount = 0;
        colorTable = null;
        imageCache = null;
        objectClass = null;
    }
}
