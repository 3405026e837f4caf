/*
 * Runs a file browser screen over FileHandle connections. loadDirectory lists a folder, or the
 * storage roots at "/", into a Message page built with LayoutEngine. Keys and soft keys flow
 * through onKey and onCommand into onAction, which opens folders, builds the rename and attribute
 * pages, records a copy source, or starts a FileTask. FileTask codes 0, 1 and 2 are used for
 * paste, rename and delete; finishPaste, finishRename and finishDelete do that work and reload the
 * listing. currentPath drives every operation, and the static lastPath carries the last folder
 * into the next view-mode browser. streamFile is a separate static helper that copies a file or
 * cached image bytes to a stream while reporting progress.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A single instance serves one mode, save, select or view, fixed at construction; the popup menu
 * item ids added here are the ids that onAction switches on.
 */
public final class FileManager extends BaseView {

    /**
     * Written only by rememberPath. It is reset to "/" by the static initializer and by
     * staticClinitSuperClone, and set to null by staticSuperCleaningRoutine.
     */
    public static String lastPath; // last visited path, shared across all instances
    private byte mode = 0; // 0=view, 1=save, 2=select
    private byte storage = 0; // 1 lists only folders and .uhtml files
    /**
     * Built once per instance. An entry is null when its folder path is unknown, and loadDirectory
     * skips null entries when it lists the root.
     */
    private CacheNode[] storageRoots; // storage root entries shown at "/"
    private SoftKey renameCommand; // rename confirm button
    private SoftKey cancelCommand; // closes the rename / attribute page
    /**
     * Filled by the rename soft key only when both form values are present, and cast back to
     * String[] by finishRename, which therefore needs it set first.
     */
    private Object renameArgs; // [String newName, String oldPath] for the rename task
    /**
     * Set together with pendingName by action 23 from the selected row. pasteFile reads this as
     * the source and appends pendingName to the current folder to build the target. Neither is
     * cleared after a paste, so the same file can be pasted again elsewhere.
     */
    private String pendingPath; // full path of the file copied for pasting
    private String pendingName; // name of the file copied for pasting

    static {
        MultiME.classLoaded("ag");
        // The first browser of the session starts at the root listing.
        lastPath = "/";
    }

    /**
     * The start path depends on mode and storage: view mode with storage 0 resumes at the shared
     * lastPath, save mode uses the saved path for its storage, and select mode always uses
     * Settings.savedPath. Any other mode keeps "/" and sets no soft keys.
     */
    public FileManager(AppContext controller, Display view, int initialMode, int storageType) {
        super(controller, view);
        renameCommand = null;
        cancelCommand = null;
        renameArgs = null;
        pendingPath = null;
        pendingName = null;
        mode = (byte) initialMode;
        storage = (byte) storageType;
        // Kept for any unknown mode, and in view or save mode for storage values other than 0 or
        // 1.
        currentPath = "/";
        if (mode == 0) {
            if (storage == 0) {
                currentPath = lastPath;
            } else if (storage == 1) {
                currentPath = Settings.savedNandPath;
            }
            // Every mode uses the same two labels; the -1 code means these keys are told apart by
            // identity in onCommand, not by code.
            selectCommand = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            backCommand = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            renameCommand = new SoftKey(WebClient.buttonLabels[5], (short) -1);
            cancelCommand = new SoftKey(WebClient.buttonLabels[1], (short) -1);
            String[] menuLabels = WebClient.fileMenuLabels;
            // The -121 passed here is the same value that onKey compares row element types with
            // and that action 21 hands to tryAction.
            popupMenu = new PopupMenu(10, -121, mainController);
            // The open item (20) exists only for storage 1, matching onKey, which opens a file on
            // activation only in view mode with storage 1.
            if (storage == 1) {
                popupMenu.addItem(menuLabels[3], (byte) 20, null);
            }
            popupMenu.addItem(menuLabels[4], (byte) 21, null);
            popupMenu.addItem(menuLabels[5], (byte) 23, null);
            popupMenu.addItem(menuLabels[7], (byte) 24, null);
            popupMenu.addItem(menuLabels[9], (byte) 25, null);
            popupMenu.addItem(menuLabels[6], (byte) 3, null);
            popupMenu.addItem(menuLabels[20], (byte) 101, null);
            setSoftKeys(selectCommand, backCommand);
        } else if (mode == 1) { // MODE_SAVE
            if (storage == 0) {
                currentPath = Settings.savedPath;
            } else if (storage == 1) {
                currentPath = Settings.savedNandPath;
            }
            selectCommand = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            backCommand = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            buildMenu(1); // MENU_SAVE
            setSoftKeys(selectCommand, backCommand);
        } else if (mode == 2) { // MODE_SELECT
            currentPath = Settings.savedPath;
            selectCommand = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            backCommand = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            buildMenu(2); // MENU_SELECT
            setSoftKeys(selectCommand, backCommand);
        }
        // The constructor shows nothing; refresh must be called to list currentPath.
        storageRoots = loadStorageRoots();
    }

    /**
     * At the root the left key is withheld, so the popup menu can't be opened from the soft key
     * while only roots are listed; onCommand ignores the null key that onKey then passes.
     */
    public final void setSoftKeys(SoftKey left, SoftKey right) {
        if (isRoot()) {
            display.setCommands(null, right);
        } else {
            display.setCommands(left, right);
        }
    }

    /**
     * Reuses the given message object for the listing, or a new one if msg is null.
     */
    public final void refresh(Message msg) {
        loadDirectory(msg, currentPath);
    }

    private final boolean isRoot() {
        return "/".equals(currentPath);
    }

    /**
     * Lists path into a page and shows it. currentPath changes only after a listing succeeds, so a
     * failed step keeps the old folder. A non-root folder that can't be listed falls back to the
     * root listing, not to an error.
     */
    private void loadDirectory(Message msg, String path) {
        FileHandle conn = null;
        String[] children = null;
        try {
            // The root "/" is never opened as a file connection; it is listed through listRoots
            // below.
            if (!"/".equals(path)) {
                conn = FileHandle.open(path, Connector.READ_WRITE);
                try {
                    if (conn != null) {
                        children = conn.list();
                    }
                } catch (Exception e) {
                    // Example: entering "E:/locked/" where list throws makes path "/", so the
                    // roots are shown and currentPath becomes "/".
                    path = "/";
                }
                if (children == null) {
                    path = "/";
                }
            }
            if ("/".equals(path)) {
                FileHandle roots;
                children = (roots = FileHandle.open(null, -1)) != null ? roots.listRoots() : null;
            }
            // Reached only when even the root listing failed. The first message is shown when no
            // file API is present; other failures get the generic one.
            if (children == null) {
                if (!AppContext.hasFileApi()) {
                    mainController.showError(new StringBuffer().append(WebClient.dialogMessages[50]).append(WebClient.fileMenuLabels[33]).toString());
                } else {
                    mainController.showFailure();
                }
                // currentPath still holds the previous folder here, so that folder is what gets
                // remembered before the screen is dismissed.
                rememberPath();
                return;
            }
            currentPath = path;
            if (msg == null) {
                msg = new Message();
            }
            // The "ext:fls" id is what the rename page id extends; onCommand checks the "-rename"
            // form of it.
            msg.pageId = "ext:fls";
            msg.pageType = 4;
            msg.flags |= 8;
            LayoutEngine writer = LayoutEngine.create(msg);
            writer.setCursor(512, 2);
            writer.setTitle(currentPath);
            writer.newLine();
            // A non-root folder starts with a ".." row. The root starts with the storage shortcut
            // rows, and the roots from listRoots are appended after them.
            if (!isRoot()) {
                writer.addFileRow(createEntry("..", "..", (byte) 3));
            } else {
                for (int ri = 0; ri < storageRoots.length; ri++) {
                    if (storageRoots[ri] != null) {
                        writer.addFileRow(storageRoots[ri]);
                    }
                }
            }
            // A new listing always starts with the first row selected and unscrolled.
            msg.selectedIndex = 0;
            msg.scrollY = 0;
            if (storage == 1) {
                // folders and .uhtml files only, nested paths skipped
                for (int idx = 0; children != null && idx < children.length; idx++) {
                    String name = children[idx];
                    // Names ending in "/" are folders.
                    boolean isFile = !name.endsWith("/");
                    int slash;
                    if ((!isFile || name.endsWith(".uhtml"))
                            && ((slash = name.indexOf('/', 0)) < 0 || slash >= name.length() - 1)) {
                        if (!isFile) {
                            // Rows carry bare folder names; navigateTo adds the slash back when
                            // entering.
                            name = name.substring(0, name.length() - 1);
                        }
                        writer.addFileRow(createEntry(name, name, isFile ? (byte) 0 : (byte) 1));
                    }
                }
            } else {
                // first pass lists folders, second pass lists files
                for (int pass = 0; pass < 2; pass++) {
                    for (int idx = 0; children != null && idx < children.length; idx++) {
                        String name = children[idx];
                        boolean isFile = !name.endsWith("/");
                        int slash;
                        // Pass 0 admits only folders and pass 1 only files, so all folders come
                        // first, each group in listing order.
                        if ((!isFile || pass != 0)
                                && (isFile || pass != 1)
                                && ((slash = name.indexOf('/', 0)) < 0 || slash >= name.length() - 1)) {
                            if (!isFile) {
                                name = name.substring(0, name.length() - 1);
                            }
                            writer.addFileRow(createEntry(name, name, isFile ? (byte) 0 : (byte) 1));
                        }
                    }
                }
            }
            writer.updateScroll();
            writer.clearText();
            display.show(msg);
            setSoftKeys(selectCommand, backCommand);
        } catch (Exception ex) {
            rememberPath();
            // The exception is classified by its text, so a security failure shows the same
            // message as a missing file API; any other error shows the generic failure.
            if (ex.toString().toLowerCase().indexOf("securityexception") != -1) {
                mainController.showError(new StringBuffer().append(WebClient.dialogMessages[50]).append(WebClient.fileMenuLabels[33]).toString());
            } else {
                mainController.showFailure();
            }
        } finally {
            try {
                // conn stays null for the root, which is listed through a separate handle.
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception ignored) {}
        }
    }

    public final void onCommand(SoftKey cmd) {
        if (cmd == null) return;
        // The left key only opens the popup menu; menu picks come back through onAction.
        if (cmd == selectCommand) {
            (display.popupMenu = popupMenu).show(display);
            display.repaint();
        } else if (cmd == backCommand) {
            // Back first closes an open menu, then climbs one folder, and leaves the screen only
            // from the root.
            if (display.popupMenu != null && display.popupMenu.showState == 1) {
                display.popupMenu.close();
                display.repaint();
            } else if (!isRoot()) {
                navigateTo(null);
            } else {
                rememberPath();
                mainController.closeScreen();
            }
        } else if (cmd == cancelCommand) {
            setSoftKeys(selectCommand, backCommand);
            // Returns from the rename or attribute page to the listing, after restoring the list
            // keys.
            display.back((byte) -1);
        } else if (cmd == renameCommand) {
            Message msg = display.getMessage();
            Hashtable params = NetUtil.parseForm(msg);
            // The form is read only when the rename page is showing; "n" holds the new name and
            // "h" the old full path, as written by action 24.
            if (msg.pageId.equals("ext:fls-rename")) {
                String newName = (String) params.get("n");
                String oldPath = (String) params.get("h");
                if (newName != null && oldPath != null) {
                    renameArgs = new String[]{newName, oldPath};
                    new FileTask(1, this).start();
                }
            }
            // An empty name reloads currentPath itself, leaving the rename page; finishRename
            // reloads again when it runs.
            navigateTo("");
        } else {
            if (cmd != null && display != null) {
                // Any other key is forwarded to the display by its code.
                display.onCommand(cmd.code);
            }
        }
    }

    /**
     * Saves the folder for the next view-mode browser and dismisses the display. It runs on normal
     * exits and also on listing failures.
     */
    private final void rememberPath() {
        lastPath = currentPath;
        display.dismiss();
    }

    public boolean hasSelection() {
        return display.getMessage().selectedIndex != -1;
    }

    /**
     * Folder rows hold bare names, so a folder's full path has no trailing slash. Example:
     * "E:/docs/" plus "a.txt" gives "E:/docs/a.txt".
     */
    private String currentFullPath() {
        return new StringBuffer().append(currentPath).append(currentName()).toString();
    }

    private String currentName() {
        Message msg = display.getMessage();
        // Follows the selected element to its item, then to its control, whose text is the row
        // name. It needs selectedIndex >= 0, or the array lookup fails.
        short idx = msg.itemLinks[msg.elementItems[msg.selectedIndex]];
        return ((Control) msg.controls.elementAt(idx)).text;
    }

    public final void onAction(byte id) {
        switch (id) {
            case 1:
                // Treated exactly like the activation key.
                onKey(8);
                return;
            case 3:
                // Paste needs a prior copy (action 23); without one an error message is shown and
                // no task starts.
                if (!hasPendingName()) {
                    mainController.showError(WebClient.fileMenuLabels[18]);
                    return;
                }
                new FileTask(0, this).start();
                return;
            case 20: {
                String path = currentFullPath();
                // Remembers the folder before opening the file, so the next view-mode browser
                // resumes here.
                rememberPath();
                mainController.open(path);
                return;
            }
            case 21:
                if (!hasSelection()) return;
                // canModify refuses the ".." style rows whose flags have bit 2, and rows when
                // nothing is selected.
                if (!canModify()) return;
                // The delete task starts only when tryAction returns false; when it returns true
                // nothing more happens here.
                if (!display.tryAction((byte) -121, id, null)) {
                    new FileTask(2, this).start();
                    return;
                }
                break;
            case 23: {
                int flags = selectedFlags();
                boolean ok = false;
                if (flags == -1) {
                    ok = false;
                }
                // The copy is recorded when NetUtil.hasFlag(flags, 1) is false; otherwise the
                // generic failure is shown.
                if (!NetUtil.hasFlag(flags, 1)) {
                    ok = true;
                }
                if (ok) {
                    pendingPath = currentFullPath();
                    pendingName = currentName();
                    // The copied message is shown through showError, the same dialog call used for
                    // error texts.
                    mainController.showError(WebClient.fileMenuLabels[17]);
                    return;
                }
                mainController.showFailure();
                return;
            }
            case 24: {
                if (!hasSelection()) return;
                if (!canModify()) return;
                Message renameMsg = new Message();
                try {
                    renameMsg.setAction(7);
                    // This id is what the rename soft key checks before reading the form.
                    renameMsg.pageId = new StringBuffer().append("ext:fls").append("-rename").toString();
                    renameMsg.pageType = 4;
                    LayoutEngine w = LayoutEngine.create(renameMsg);
                    w.setCursor(512, 2);
                    w.setTitle(WebClient.fileMenuLabels[7]);
                    w.newLine();
                    w.addTextAt(currentFullPath(), -1);
                    w.endTag();
                    byte[] nKey = NetUtil.encode("n");
                    // Field "n" starts with the current name and is the editable new name.
                    // Example: selecting "a.txt" in "E:/docs/" gives n = "a.txt" and hidden h =
                    // "E:/docs/a.txt".
                    w.addFormField(nKey, NetUtil.encode(currentName()), nKey, 4, 0, 512, 18, -1, false);
                    byte[] hKey = NetUtil.encode("h");
                    w.addHidden(hKey, NetUtil.encode(currentFullPath()), -1, hKey);
                    w.updateScroll();
                    w.clearText();
                    display.show(renameMsg);
                    // The confirm and cancel keys stay until cancelCommand or renameCommand
                    // restores the list keys.
                    display.setCommands(renameCommand, cancelCommand);
                } catch (Exception e) {
                    // A failure while building the page returns quietly; the finally block still
                    // repaints.
                    return;
                } finally {
                    display.repaint();
                }
                return;
            }
            case 25: {
                if (!hasSelection()) return;
                if (!canModify()) return;
                Message attrMsg = new Message();
                FileHandle conn = null;
                try {
                    attrMsg.setAction(7);
                    attrMsg.pageId = new StringBuffer().append("ext:fls").append("-attribute").toString();
                    attrMsg.pageType = 4;
                    LayoutEngine w = LayoutEngine.create(attrMsg);
                    w.setCursor(512, 0);
                    w.setTitle(WebClient.fileMenuLabels[9]);
                    w.newLine();
                    w.pushBackground(1602765, true);
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[16]).append(':').toString(), -1);
                    w.popBackground(true);
                    w.addTextAt(currentName(), -1);
                    w.endTag();
                    w.pushBackground(5215437, true);
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[10]).append(':').toString(), -1);
                    w.popBackground(true);
                    w.addTextAt(currentPath, -1);
                    w.endTag();
                    // Opened only after the name and folder rows are laid out, so a failed open
                    // shows the failure dialog and the page is never shown.
                    conn = FileHandle.open(currentFullPath(), Connector.READ_WRITE);
                    w.pushBackground(6535423, true);
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[11]).append(':').toString(), -1);
                    w.popBackground(true);
                    // Folders report the total size of their contents and files their own size;
                    // the long is cast to int before formatting.
                    w.addTextAt(NetUtil.formatSize((int) (conn.isDirectory() ? conn.directorySize() : conn.fileSize())), -1);
                    w.addDivider();
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[12]).append(':').toString(), -1);
                    w.addTextAt(NetUtil.formatDate(-1, 0, conn.lastModified()), -1);
                    w.addDivider();
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[13]).append(':').toString(), -1);
                    // Each of the three permission rows shows one of a fixed pair of strings,
                    // chosen by the boolean the connection returns.
                    w.addTextAt(conn.canRead() ? "\u0414\u0430" : "\u041d\u0435\u0442", -1);
                    w.endTag();
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[14]).append(':').toString(), -1);
                    w.addTextAt(conn.canWrite() ? "\u0414\u0430" : "\u041d\u0435\u0442", -1);
                    w.endTag();
                    w.addTextAt(new StringBuffer().append(WebClient.fileMenuLabels[15]).append(':').toString(), -1);
                    w.addTextAt(conn.isHidden() ? "\u0414\u0430" : "\u041d\u0435\u0442", -1);
                    w.endTag();
                    w.updateScroll();
                    w.clearText();
                    display.show(attrMsg);
                    // Only cancel is offered, which returns to the listing.
                    display.setCommands(null, cancelCommand);
                } catch (Exception e) {
                    mainController.showFailure();
                    return;
                } finally {
                    try {
                        if (conn != null && !conn.isClosed()) {
                            conn.close();
                        }
                    } catch (Exception ignored) {}
                    display.repaint();
                }
                return;
            }
            case 100:
                // Only save mode saves, into the current folder, and stores that folder for its
                // storage type; every mode then closes the screen.
                if (mode == 1) {
                    display.fileRequest.saveImage(currentPath);
                    rememberPath();
                    // Storage 0 and storage 1 keep separate saved folders, which the constructor
                    // reads back for save mode.
                    if (storage == 0) Settings.savedPath = currentPath;
                    else if (storage == 1) Settings.savedNandPath = currentPath;
                }
                mainController.closeScreen();
                return;
            case 101:
                rememberPath();
                mainController.closeScreen();
                return;
            case 102: {
                if (!hasSelection()) return;
                if (!canModify()) return;
                int flags;
                boolean ok;
                if ((flags = selectedFlags()) == -1) {
                    ok = false;
                } else {
                    // Only entries with bit 1 clear can be chosen, and only select mode fills the
                    // file field and stores the folder.
                    ok = !NetUtil.hasFlag(flags, 1);
                }
                // Only entries with bit 1 clear can be chosen, and only select mode fills the file
                // field and stores the folder.
                if (!ok) return;
                if (mode == 2) {
                    if (mainController != null) {
                        mainController.getFileRequest().fillField(currentFullPath());
                        // Updated only when mainController is set; this is also the folder that
                        // select mode opens with next time.
                        Settings.savedPath = currentPath;
                    }
                    rememberPath();
                }
                mainController.closeScreen();
                return;
            }
            case 103:
                if (mainController != null) {
                    // Hands an empty pick to the requester (the file field is cleared); rememberPath
                    // then leaves the screen.
                    mainController.getFileRequest().fillField("");
                }
                rememberPath();
                // Breaks instead of returning, which ends the method the same way; there is no
                // closeScreen call on this path.
                break;
            default:
                break;
        }
    }

    public final void finishPaste() {
        // The listing is reloaded on success or failure, so a newly pasted file shows up before
        // the result dialog.
        if (pasteFile()) {
            navigateTo("");
            mainController.showSuccess();
            return;
        }
        navigateTo("");
        mainController.showFailure();
    }

    public final boolean hasPendingName() {
        return pendingName != null && pendingName.length() > 0;
    }

    /**
     * Copies bytes to out without closing it. With fromCache the bytes come from
     * pageContent.imageData; otherwise a file is opened. Errors close the streams and return
     * silently, so callers can't tell a failed copy from a finished one.
     */
    public static final void streamFile(String sourcePath, OutputStream out, ProgressListener listener, Message pageContent, int downloadIndex, int totalDownloads, boolean fromCache) {
        FileHandle fc = null;
        ByteArrayInputStream bais = null;
        InputStream in = null;
        int totalBytes = 0;
        long lastTime = 0L;
        byte[] data = null;
        try {
            if (fromCache) {
                if (pageContent != null && pageContent.imageData != null) {
                    int frameIndex = Integer.parseInt(sourcePath.substring("photo://UC_Photo_".length(), sourcePath.indexOf(".png")));
                    data = (byte[]) pageContent.imageData.elementAt(frameIndex);
                }
                if (data != null) {
                    bais = new ByteArrayInputStream(data);
                    in = new DataInputStream(bais);
                }
            } else if (!(fc = FileHandle.open(sourcePath, Connector.READ_WRITE)).isDirectory() && fc.exists()) {
                in = fc.openInputStream();
            }
            if (in != null) {
                byte[] buf = new byte[10240];
                StringBuffer statusBuf = new StringBuffer(WebClient.downloadLabels[24]);
                // With fromCache, data is non-null here because in was only created from it.
                long totalSize = fromCache ? data.length : fc.fileSize();
                int nRead;
                // Stops at end of stream, or as soon as the listener goes inactive, so a cancelled
                // transfer leaves out partly written.
                while ((nRead = in.read(buf)) != -1 && listener.isActive()) {
                    out.write(buf, 0, nRead);
                    totalBytes += nRead;
                    // refresh the progress text at most once a second
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        // Cuts the buffer back to the label before each update. Example: with a
                        // total of 5 and index 1 the text reads label plus " [2/5] " plus bytes so
                        // far slash total.
                        statusBuf.setLength(WebClient.downloadLabels[24].length());
                        if (totalDownloads > 1) {
                            statusBuf.append(" [").append(downloadIndex + 1).append('/').append(totalDownloads).append("] ");
                        }
                        statusBuf.append(NetUtil.formatSize(totalBytes)).append('/').append(NetUtil.formatSize(totalSize));
                        String status = statusBuf.toString();
                        if (listener.isActive()) {
                            listener.setStatus(status);
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                // Runs once the loop ends, whether by end of stream or by the listener stopping.
                NetUtil.endTransfer();
            }
        } catch (Throwable t) {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (bais != null) try { bais.close(); } catch (IOException ignored) {}
            if (fc != null && !fc.isClosed()) {
                fc.close();
            }
            return;
        }
        if (in != null) try { in.close(); } catch (Exception ignored) {}
        if (bais != null) try { bais.close(); } catch (IOException ignored) {}
        if (fc != null && !fc.isClosed()) {
            fc.close();
        }
    }

    /**
     * Copies pendingPath to pendingName inside the current folder. It returns false with no
     * pending copy or at the root, since the root is not a writable folder.
     */
    private final boolean pasteFile() {
        if (pendingName == null || pendingName.length() == 0) return false;
        if (isRoot()) return false;
        FileHandle dest = null;
        FileHandle src = null;
        OutputStream out = null;
        InputStream in = null;
        boolean success = false;
        try {
            String destPath = new StringBuffer().append(currentPath).append(pendingName).toString();
            dest = FileHandle.open(destPath, Connector.READ_WRITE);
            src = FileHandle.open(pendingPath, Connector.READ_WRITE);
            // A missing target file is created first, because an output stream is opened on an
            // existing file.
            if (!dest.exists()) dest.create();
            in = src.openInputStream();
            out = dest.openOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read returns 0 or -1.
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            // Closed here so a close failure counts as failure; the finally block closes again and
            // ignores errors.
            in.close();
            out.close();
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (src != null && !src.isClosed()) src.close(); } catch (Exception ignored) {}
            try { if (dest != null && !dest.isClosed()) dest.close(); } catch (Exception ignored) {}
        }
        return success;
    }

    public final void finishRename() {
        // renameArgs holds [newName, oldPath], as stored by the rename soft key.
        String[] args = (String[]) renameArgs;
        String oldPath = args[1];
        String newName = args[0];
        if (renameEntry(oldPath, newName)) {
            navigateTo("");
            mainController.showSuccess();
            return;
        }
        navigateTo("");
        mainController.showFailure();
    }

    /**
     * The rename happens through the connection opened on path; newName is passed to it as given.
     */
    public static boolean renameEntry(String path, String newName) {
        FileHandle conn = null;
        boolean success = false;
        try {
            // Nothing is opened unless both names are non-empty; otherwise the result is
            // false.
            if (NetUtil.notEmpty(path) && NetUtil.notEmpty(newName)) {
                conn = FileHandle.open(path, Connector.READ_WRITE);
                conn.rename(newName);
                success = true;
            }
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {}
        }
        return success;
    }

    /**
     * Deletes the row selected when this runs, so the selection must still point at the row the
     * delete was started for.
     */
    public final void finishDelete() {
        if (deleteEntry(currentFullPath())) {
            navigateTo("");
            mainController.showSuccess();
            return;
        }
        navigateTo("");
        mainController.showFailure();
    }

    public static boolean deleteEntry(String path) {
        FileHandle conn = null;
        // Starts true, so only an Exception sets it false; other Throwables are caught and still
        // return true.
        boolean success = true;
        try {
            conn = FileHandle.open(path, Connector.READ_WRITE);
            conn.delete();
        } catch (Exception e) {
            success = false;
        } catch (Throwable t) {
        }
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (Exception ignored) {}
        return success;
    }

    public final void onKey(int keyCode) {
        // An open popup menu gets keys first, then an open dialog; the browser handles keys only
        // when neither is showing.
        if (display.popupMenu != null && display.popupMenu.showState == 1) {
            display.popupMenu.handleKey(keyCode);
            return;
        }
        if (display.dialog != null && display.dialog.state == 1) {
            display.dialog.onKey(keyCode);
            return;
        }
        switch (keyCode) {
            case -8:
                // Runs the delete action for the selected row and then closes the screen.
                onAction((byte) 21);
                mainController.closeScreen();
                return;
            case -7:
                // -7 and -6 act as the right and left soft keys through the display's second and
                // first commands.
                onCommand(display.getSecondCommand());
                return;
            case -6:
                onCommand(display.getFirstCommand());
                return;
            case 8:
            // Both codes activate the selected row. Rows whose element type isn't -121 fall
            // through to dispatchKey, while no selection swallows the key.
            case 53: {
                Message msg = display.getMessage();
                short sel;
                boolean consumed;
                if ((sel = msg.selectedIndex) >= 0) {
                    if (msg.elementTypes[sel] != -121) {
                        consumed = false;
                    } else {
                        byte op = msg.elementKinds[sel];
                        Control item = (Control) msg.controls.elementAt(msg.itemLinks[msg.elementItems[sel]]);
                        if (op == 1) {
                            // A folder row with flag bit 2 steps up to the parent; any other
                            // folder row is entered by its name.
                            if (NetUtil.hasFlag(item.params[0], 2)) {
                                navigateTo(null);
                            } else {
                                navigateTo(item.text);
                            }
                        } else if (op == 0) {
                            // Activating a file depends on mode: save chooses the folder, select
                            // puts it in the file field, and view with storage 1 opens it.
                            if (mode == 1) onAction((byte) 100);
                            else if (mode == 2) onAction((byte) 102);
                            else if (mode == 0 && storage == 1) onAction((byte) 20);
                        }
                        consumed = true;
                    }
                } else {
                    consumed = true;
                }
                if (!consumed) {
                    break;
                }
                return;
            }
            default:
                break;
        }
        display.dispatchKey(keyCode);
    }

    /**
     * Used by delete, rename and attributes. It is false with no selection and for rows whose
     * flags have bit 2, the same rows onKey treats as a step up.
     */
    public final boolean canModify() {
        int flags = selectedFlags();
        if (flags == -1) {
            return false;
        }
        return !NetUtil.hasFlag(flags, 2);
    }

    private final int selectedFlags() {
        Message msg = display.getMessage();
        short sel = msg.selectedIndex;
        // -1 marks no selection; callers test it before reading bits.
        if (sel < 0) return -1;
        return ((Control) msg.controls.elementAt(msg.itemLinks[msg.elementItems[sel]])).params[0];
    }

    /**
     * null goes to the parent, "" reloads currentPath, and any other name enters that subfolder.
     * Example: "E:/docs/" with "pics" loads "E:/docs/pics/".
     */
    private void navigateTo(String name) {
        StringBuffer sb = new StringBuffer(30);
        if (name == null) {
            // At the root there is no parent, so nothing reloads.
            if (isRoot()) return;
            sb.append(parentPath(currentPath));
        } else {
            sb.append(currentPath).append(name);
            if (!"".equals(name) && !name.endsWith("/")) {
                sb.append('/');
            }
        }
        loadDirectory(null, sb.toString());
        display.repaint();
    }

    /**
     * Cuts the path just after its second-to-last slash. Example: "E:/docs/pics/" has the last
     * slash at 12 and the next at 7, giving "E:/docs/"; "E:/docs/" gives "E:/".
     */
    private static String parentPath(String path) {
        String result = path;
        // counts slashes from the end; on the second one it holds that slash's index
        int slashes = 0;
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                if (slashes == 1) {
                    slashes = i;
                    break;
                }
                slashes++;
            }
        }
        // When the second slash isn't found, slashes still holds the count (0 or 1) and is used as
        // the cut index.
        if (slashes >= 0) {
            result = result.substring(0, slashes + 1);
        }
        return result;
    }

    /**
     * Draws one file row: a highlight when selected, an icon by row kind, and the ellipsized name.
     * The 13 + 2 pixel offset reserves the icon column before the highlight and the text.
     */
    public static final void paintItem(Painter g, Message msg, int index, int highlightColor) {
        Control item = (Control) msg.controls.elementAt(msg.itemLinks[index]);
        boolean selected = msg.selectedIndex >= 0 && index == msg.elementItems[msg.selectedIndex];
        short x = msg.itemX[index];
        int y = msg.itemY[index];
        int h = msg.itemHeight[index];
        // Centers a 15-pixel icon in the row. Example: h = 25 gives y + 5; the name itself is
        // drawn from y over the full height.
        int textY = y + (h - 15 >> 1);

        if (selected) {
            g.pushColor();
            g.setColor(highlightColor);
            g.fillRect(x + 13 + 2, y, msg.itemWidth[index] - 13 - 2, h);
            g.popColor();
        }

        Image icon = null;
        // Folder rows (sub 1) get image 27 when flag bit 2 is set and image 26 otherwise, file
        // rows (sub 0) get image 28, and any other sub draws a null icon.
        if (item.sub == 1) {
            if (NetUtil.hasFlag(item.params[0], 2)) {
                icon = CacheUtil.getLogoImage(27);
            } else {
                icon = CacheUtil.getLogoImage(26);
            }
        } else if (item.sub == 0) {
            icon = CacheUtil.getLogoImage(28);
        }
        g.drawImage(icon, x, textY, 20);

        if (selected) {
            g.setColor(CacheUtil.colorTable[249]);
        } else {
            g.setColor(CacheUtil.colorTable[250]);
        }

        // The stored name is decoded and then shortened with ".." to the text width left of the
        // icon column.
        String displayName = NetUtil.decode(item.name);

        displayName = NetUtil.ellipsize(displayName, msg.itemWidth[index] - 13 - 2, msg.baseFont, "..");
        g.setFont(NetUtil.getFont(msg.baseFont));
        g.drawString(displayName, x + 13 + 2, y, msg.itemWidth[index] - 13 - 2, h, 1, 2, true);
    }

    private final void buildMenu(int menuType) {
        String[] menuLabels = WebClient.fileMenuLabels;
        // Replaces any existing menu, so each call starts from an empty list.
        popupMenu = new PopupMenu(10, -121, mainController);
        // Menu 1 has the save and close items; menu 2 adds the choose and clear items before close.
        if (menuType == 1) {
            popupMenu.addItem(menuLabels[19], (byte) 100, null);
            popupMenu.addItem(menuLabels[20], (byte) 101, null);
            return;
        }
        if (menuType == 2) {
            popupMenu.addItem(menuLabels[21], (byte) 102, null);
            popupMenu.addItem(menuLabels[46], (byte) 103, null);
            popupMenu.addItem(menuLabels[20], (byte) 101, null);
        }
    }

    /**
     * Builds five shortcut rows for the root listing; an entry is null wherever no path was found.
     */
    private static CacheNode[] loadStorageRoots() {
        CacheNode[] roots = new CacheNode[5];
        String[] names = new String[5];
        String[] paths = new String[5];

        // The else branch runs for platform type 0, or type 3 with a variant other than 1. Type 3
        // variant 1 gets three fixed Nand folders in slots 0, 1 and 2; every other type gets no
        // shortcuts.
        if (NetUtil.platformType != 0 && (NetUtil.platformType != 3 || NetUtil.platformVariant == 1)) {
            if (NetUtil.platformType == 3 && NetUtil.platformVariant == 1) {
                names[0] = WebClient.fileMenuLabels[41];
                paths[0] = "Nand/picture/";
                names[1] = WebClient.fileMenuLabels[42];
                paths[1] = "Nand/music/";
                names[2] = WebClient.fileMenuLabels[45];
                paths[2] = "Nand/video/";
            }
        } else {
            // Platforms 0 and 3 (but 3 with variant 1) read the JSR 75 fileconn.dir system
            // properties for folder names and URLs.
            names[0] = NetUtil.getSystemProperty("fileconn.dir.graphics.name");
            paths[0] = NetUtil.getSystemProperty("fileconn.dir.graphics");
            names[1] = NetUtil.getSystemProperty("fileconn.dir.music.name");
            paths[1] = NetUtil.getSystemProperty("fileconn.dir.music");
            names[2] = NetUtil.getSystemProperty("fileconn.dir.tones.name");
            paths[2] = NetUtil.getSystemProperty("fileconn.dir.tones");
            names[3] = NetUtil.getSystemProperty("fileconn.dir.photos.name");
            paths[3] = NetUtil.getSystemProperty("fileconn.dir.photos");
            names[4] = NetUtil.getSystemProperty("fileconn.dir.videos.name");
            paths[4] = NetUtil.getSystemProperty("fileconn.dir.videos");

            String prefix = "file://";
            try {
                for (int i = 0; i < names.length; i++) {
                    // Reduces each property value to its last path segment before the fallback
                    // check.
                    names[i] = baseName(names[i]);
                    // missing or non-localized names fall back to the built-in labels
                    if (names[i] == null || names[i] != null && names[i].charAt(0) <= '\u0100') {
                        names[i] = WebClient.fileMenuLabels[i + 41];
                    }
                }
                int offset = prefix.length();
                for (int j = 0; j < paths.length; j++) {
                    if (paths[j] != null && paths[j].startsWith(prefix)) {
                        paths[j] = paths[j].substring(offset + 1);
                    }
                }
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < names.length; i++) {
            // A slot with a null path becomes a null entry.
            roots[i] = createEntry(names[i], paths[i], (byte) 1);
        }

        return roots;
    }

    /**
     * The path goes into title and the display name into url; listing rows pass the same string
     * for both. A null path yields no entry at all.
     */
    private static CacheNode createEntry(String name, String path, byte type) {
        if (path == null) {
            return null;
        } else {
            CacheNode entry = new CacheNode();
            entry.title = path;
            entry.url = name;
            entry.flags = type;
            return entry;
        }
    }

    private static String baseName(String path) {
        if (path != null && path.length() > 1) {
            String result = path;
            try {
                if (result.endsWith("/")) {
                    result = result.substring(0, result.length() - 1);
                }

                int lastSlash = result.lastIndexOf(47); // '/'
                if (lastSlash >= 0 && lastSlash < result.length()) {
                    result = result.substring(lastSlash + 1);
                }
            } catch (Exception e) {
            }
            return result;
        } else {
            return path;
        }
    }

    /**
     * Repeats the static initializer's two steps, restoring lastPath to "/".
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ag");
        lastPath = "/";
    }

    public static void staticSuperCleaningRoutine() {
        // Until lastPath is reset, a new view-mode browser with storage 0 would start with a null
        // path.
        lastPath = null;
    }
}
