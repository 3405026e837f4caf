/*
 * Shows a browser screen for the device file system: it lists a directory's entries in a ListModel
 * and handles soft keys, menu actions and key presses to move between folders. navigateTo builds
 * the next path, loadPath lists it through FileHandle, writes one row per entry with
 * PageTypesetter and hands the model to the canvas, and only then commits currentPath. The kind
 * chosen in the constructor picks a full manager with copy, paste, rename and attribute views (0),
 * a folder picker (1) or a file picker (2). Instances share the static lastPath; action 23 fills
 * the pending copy fields that pasteFile reads later, and the rename form fills renameArgs for
 * renamePending.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class FileBrowser extends BrowserCanvas2
{
    /**
     * Shared by all instances: kind 0 browsers start here, rememberPath writes it, the static
     * initializer sets it to "/" and staticSuperCleaningRoutine clears it to null.
     */
    public static String lastPath;

    /**
     * 0 builds the file manager with its File submenu, 1 and 2 call buildMenu with the same mode;
     * any other value sets no commands or menu and keeps the "/" start path.
     */
    private byte kind;
    /**
     * Five slots filled by loadRoots; slots whose path was null stay null and are skipped when the
     * root is listed.
     */
    private Bookmark[] rootShortcuts;
    /**
     * Created only for kind 0; it is the left soft key of the rename form, and pressing it submits
     * that form in setCommandsFor.
     */
    private Command2 renameCommand = null;
    /**
     * Created only for kind 0; shown on the rename form and the attributes view, and pressing it
     * restores the normal soft keys.
     */
    private Command2 refreshCommand = null;
    /**
     * Holds a String[] of {entered name, old full path} taken from the rename form; renamePending
     * reads it.
     */
    private Object renameArgs = null;
    /**
     * Together with pendingPath, set by action 23 (mark for copy) and read by action 3 and
     * pasteFile; an empty or null name means nothing is marked.
     */
    private String pendingName = null;
    private String pendingPath = null;

    public FileBrowser(final Config config, final Navigator navigator,
            final int kind)
    {
        super(config, navigator);

        // The int is narrowed to a byte, so only small values keep their meaning in the kind
        // checks below.
        this.kind = (byte) kind;
        this.currentPath = "/";

        if(this.kind == 0)
        {
            // The kind 0 manager resumes in the folder that a browser last saved with
            // rememberPath.
            this.currentPath = FileBrowser.lastPath;

            this.leftCommand = new Command2(WebClient.commandLabels[0], (short) -1);
            this.rightCommand = new Command2(WebClient.commandLabels[7], (short) -1);
            this.renameCommand = new Command2(WebClient.commandLabels[5], (short) -1);
            this.refreshCommand = new Command2(WebClient.commandLabels[1], (short) -1);

            final String[] m = WebClient.fileStrings;

            // The -121 code given here is the same one passed to dispatch by action 21 and tested
            // as the row kind in onKeyCode.
            this.menu = new Menu(10, -121, this.navigator);

            // Parent entry with action 0; its children carry the action codes 21, 23, 24 and 25
            // that onAction handles.
            final Bookmark fileMenu = this.menu.add(m[8], (byte) 0, null);

            this.menu.add(m[4], (byte) 21, fileMenu);
            this.menu.add(m[5], (byte) 23, fileMenu);
            this.menu.add(m[7], (byte) 24, fileMenu);
            this.menu.add(m[9], (byte) 25, fileMenu);

            // Action 3 pastes the marked file into the current folder; action 101 saves the path
            // and leaves.
            this.menu.add(m[6], (byte) 3, null);
            this.menu.add(m[20], (byte) 101, null);

            this.setCommands(this.leftCommand, this.rightCommand);
        }
        else if(this.kind == 1)
        {
            this.currentPath = Settings.startPath;

            this.leftCommand = new Command2(WebClient.commandLabels[0], (short) -1);
            this.rightCommand = new Command2(WebClient.commandLabels[7], (short) -1);

            this.buildMenu(1);

            this.setCommands(this.leftCommand, this.rightCommand);
        }
        else if(this.kind == 2)
        {
            this.currentPath = Settings.startPath;
            this.leftCommand = new Command2(WebClient.commandLabels[0], (short) -1);
            this.rightCommand = new Command2(WebClient.commandLabels[7], (short) -1);

            this.buildMenu(2);

            this.setCommands(this.leftCommand, this.rightCommand);
        }

        // Root shortcuts are read once per instance, so later changes to system properties are not
        // picked up.
        this.rootShortcuts = this.loadRoots();
    }

    public final void setCommands(final Command2 left, final Command2 right)
    {
        // At the root only the right key is set, so the left command has no soft key there;
        // loadPath calls this after each listing so the keys follow the path.
        if(this.isRoot())
        {
            this.browserCanvas.setSoftKeys(null, right);
            return;
        }

        this.browserCanvas.setSoftKeys(left, right);
    }

    public final void reload(final ListModel filesModel)
    {
        // Lists currentPath again into the given model instead of a new one.
        loadPath(filesModel, this.currentPath);
    }

    private final boolean isRoot()
    {
        // Exact match only, so a root that is written in another form counts as a subfolder.
        return "/".equals(this.currentPath);
    }

    /**
     * Lists a path and shows it, falling back to the device roots when the path cannot be listed.
     * Example: "/e/" with entries "music/" and "a.mp3" shows "..", then a folder row "music" with
     * kind 1 and a file row "a.mp3" with kind 0. currentPath changes only on success; on failure
     * the old path is kept, saved to lastPath, and an error is shown.
     */
    private void loadPath(ListModel filesModel, String path)
    {
        FileHandle handle = null;
        String[] entries = null;
        PageTypesetter writer;
        try
        {
            if(!"/".equals(path))
            {
                // Mode 3 is the same mode used for all the other file opens in this code.
                handle = FileHandle.open(path, 3);

                try
                {
                    if(handle != null)
                    {
                        entries = handle.list();
                    }

                    // A directory that opens but gives no listing is treated like a failure and
                    // replaced by the root listing.
                    if(entries == null)
                        path = "/";
                }
                catch(final Exception ex)
                {
                    path = "/";
                }
            }

            if("/".equals(path))
            {
                // The root is never opened by name; roots come from listRoots on a handle opened
                // with a null path.
                final FileHandle rootHandle = FileHandle.open(null, -1);

                if(rootHandle != null)
                    entries = rootHandle.listRoots();
            }

            if(entries == null)
            {
                // Without file API support the user gets a specific message instead of the generic
                // failure.
                if(Config.supportsFileApi())
                {
                    this.navigator.showFailure();
                }
                else
                {
                    this.navigator.showError(WebClient.strings[50] + WebClient.fileStrings[33]);
                }

                this.rememberPath();

                return;
            }

            // Committed only after a listing was obtained, so a failed navigation leaves the
            // browser in its previous folder.
            this.currentPath = path;

            // navigateTo passes null, so each navigation builds a fresh model; reload passes the
            // existing one.
            if(filesModel == null)
                filesModel = new ListModel();

            // The "ext:fls" command name is the base that the rename and attribute forms extend
            // with a suffix.
            filesModel.setCommandName("ext:fls");
            filesModel.pathBytes = FileUtil.toBytes(this.currentPath);
            filesModel.type = 4;
            filesModel.flags |= 8;

            writer = PageTypesetter.create(filesModel);
            writer.setSize(512, 2);
            writer.layoutFlow();

            // Subfolders start with a ".." row of kind 3, while the root instead starts with the
            // non-null shortcuts from loadRoots.
            if(!this.isRoot())
            {
                writer.addTextField(makeShortcut("..", "..", (byte) 3));
            }
            else
            {
                for(int i = 0; i < this.rootShortcuts.length; i++)
                {
                    if(this.rootShortcuts[i] != null)
                        writer.addTextField(this.rootShortcuts[i]);
                }
            }

            // Each new listing starts with the first row selected and scrolled to the top.
            filesModel.selectedIndex = 0;
            filesModel.topIndex = 0;

            for(int i = 0; entries != null && i < entries.length; i++)
            {
                final String name = entries[i];

                // 0 marks a directory (name ends with '/'), 1 a file; the slash is cut off for
                // display only on directories.
                int spaceIndex = 0;

                if(!name.endsWith("/"))
                    spaceIndex++;

                String displayName;
                if(spaceIndex == 0)
                {
                    displayName = name.substring(0, name.length() - 1);
                }
                else
                {
                    displayName = name;
                }

                final byte kind;
                if(spaceIndex != 0)
                {
                    kind = 0;
                }
                else
                {
                    kind = 1;
                }

                // Title and path are both the display name, so folders are stored without their
                // trailing slash and navigateTo adds it back.
                writer.addTextField(makeShortcut(displayName, displayName, kind));
            }

            writer.clampScroll();

            writer.releaseBuffer();

            // Commands are set again after the reload because the path may have switched between
            // root and subfolder.
            this.browserCanvas.reload(filesModel);
            this.setCommands(this.leftCommand, this.rightCommand);
        }
        catch(final Exception ex)
        {
            this.rememberPath();

            // Detects a SecurityException from the exception text, so any exception whose text
            // contains that word also gets the permission message.
            if(ex.toString().toLowerCase().indexOf("securityexception") != -1)
                this.navigator.showError(WebClient.strings[50] + WebClient.fileStrings[33]);
            else
                this.navigator.showFailure();
        }
        finally
        {
            try
            {
                // Closes the handle opened for a non-root path; errors while closing are ignored.
                if(handle != null && !handle.isClosed())
                    handle.close();
            }
            catch(final Exception ex)
            {
            }
        }
    }

    /**
     * Routes a soft key command. Left hands the canvas to the popup menu; right closes an open
     * popup, else goes up one folder, else at the root saves the path and leaves; refresh restores
     * the soft keys; rename submits the rename form and reloads the folder.
     */
    public final void setCommandsFor(final Command2 command)
    {
        if(command == null)
            return;

        if(command == this.leftCommand)
        {
            this.browserCanvas.popupMenu.browserCanvasRef(this.browserCanvas);
            this.browserCanvas.repaint();

            return;
        }

        if(command == this.rightCommand)
        {
            // A popup selectedIndex of 1 is read here and in onKeyCode as the popup being open.
            if(this.browserCanvas.popupMenu != null
                    && this.browserCanvas.popupMenu.selectedIndex == 1)
            {
                this.browserCanvas.popupMenu.dismiss();
                this.browserCanvas.repaint();

                return;
            }

            if(!this.isRoot())
            {
                this.navigateTo(null);
                return;
            }

            // The path is saved before leaving so the next kind 0 browser reopens here.
            this.rememberPath();
            this.navigator.back();

            return;

        }

        if(command == this.refreshCommand)
        {
            this.setCommands(this.leftCommand, this.rightCommand);
            this.browserCanvas.action((byte) -1, true);

            return;
        }

        if(command == this.renameCommand)
        {
            final ListModel currentList = this.browserCanvas.currentList();
            final Hashtable params = FileUtil.parseArgs(currentList);

            // The rename starts only when the current list is the form built by action 24; the
            // folder is reloaded in either case.
            if(currentList.commandName.equals("ext:fls-rename"))
            {
                // "n" is the name typed in the form and "h" the hidden full path of the file being
                // renamed.
                final String newPath = (String) params.get("n");
                final String oldPath = (String) params.get("h");

                if(newPath != null && oldPath != null)
                {
                    this.renameArgs = new String[] { newPath, oldPath };

                    // Runs on its own task; the folder reload below does not wait for it to
                    // finish.
                    new RenameTask(this).start();
                }
            }

            this.navigateTo("");
            return;
        }

        if(command == null)
            return;

        // Any other command goes to the canvas.
        if(this.browserCanvas != null)
            this.browserCanvas.handleCommand(command);
    }

    /**
     * Called before leaving and after a failed listing so lastPath matches the folder on screen.
     */
    private final void rememberPath()
    {
        FileBrowser.lastPath = this.currentPath;
        this.browserCanvas.refresh();
    }

    private boolean hasSelection()
    {
        final ListModel currentList = this.browserCanvas.currentList();

        // A selectedIndex of -1 means no row is selected.
        return currentList.selectedIndex != -1;
    }

    private String currentFullPath()
    {
        // Relies on currentPath ending in '/', as the paths built by navigateTo and parentPath do;
        // e.g. "/e/music/" plus "a.mp3".
        return this.currentPath + this.currentName();
    }

    private String currentName()
    {
        final ListModel currentList = this.browserCanvas.currentList();
        // selectedIndex is a display position; itemOrder maps it to the index in items. A
        // selection must exist, or the lookup fails.
        final int itemIndex = currentList.itemOrder[currentList.selectedIndex];
        final ListItem listItem = (ListItem) currentList.items.elementAt(itemIndex);

        return listItem.name;
    }

    /**
     * Runs a menu or key action code on the selected row. The codes come from the menus built in
     * the constructor and buildMenu, and from onKeyCode.
     */
    public final void onAction(final byte action)
    {
        switch(action)
        {
            case 21:
                if(!this.hasSelection())
                    return;

                if(!this.canModify())
                    return;

                // When the canvas dispatch handles the action, ListTask is not started.
                if(this.browserCanvas.dispatch((byte) -121, action, null))
                    break;

                new ListTask(this).start();
                break;

            case 23:
                final int flags = (int) this.selectedFlags();
                boolean allowed = false;

                if(flags == -1)
                    allowed = false;

                // Marking for copy needs flag bit 1 of the row clear; otherwise a failure is
                // shown.
                if(!FileUtil.testFlag(flags, 1))
                    allowed = true;

                if(!allowed)
                {
                    this.navigator.showFailure();
                    break;
                }

                // Stores both the full source path and the bare name, so a later paste can build
                // the target as currentPath + pendingName.
                this.pendingPath = this.currentFullPath();
                this.pendingName = this.currentName();

                this.navigator.showError(WebClient.fileStrings[17]);
                break;

            case 24:
                if(!this.hasSelection())
                    return;

                if(!this.canModify())
                    return;

                final ListModel renameForm = new ListModel();
                try
                {
                    renameForm.setMode(7);
                    // This command name is what setCommandsFor checks before it reads the form
                    // fields.
                    renameForm.setCommandName("ext:fls" + "-rename");
                    renameForm.type = 4;
                    renameForm.pathBytes = FileUtil.toBytes(WebClient.fileStrings[7]);

                    final PageTypesetter writer = PageTypesetter.create(renameForm);
                    writer.setSize(512, 2);
                    writer.layoutFlow();

                    writer.addText2(this.currentFullPath(), -1);
                    writer.closeBlock();

                    final byte[] nameKey = FileUtil.toBytes("n");

                    // Editable field "n", prefilled with the current name for the user to change.
                    writer.addFormControl(nameKey, FileUtil.toBytes(this.currentName()), nameKey, 4, 0, 512, 18, -1, -1, false, false, false);

                    final byte[] pathKey = FileUtil.toBytes("h");

                    // Hidden item "h" carries the full path of the file being renamed back to
                    // setCommandsFor.
                    writer.addFormItem(pathKey, FileUtil.toBytes(this.currentFullPath()), -1, pathKey);
                    writer.clampScroll();

                    writer.releaseBuffer();

                    this.browserCanvas.reload(renameForm);
                    // The rename command becomes the left soft key so the form can be submitted;
                    // refresh cancels it.
                    this.browserCanvas.setSoftKeys(this.renameCommand, this.refreshCommand);
                }
                catch(final Exception ex)
                {
                }
                finally
                {
                    // Build errors are ignored, but the screen is always repainted.
                    this.browserCanvas.repaint();
                }

                break;

            case 25:
                if(!this.hasSelection())
                    return;

                if(!this.canModify())
                    return;

                final ListModel attributesForm = new ListModel();
                FileHandle handle = null;
                try
                {
                    attributesForm.setMode(7);
                    attributesForm.setCommandName("ext:fls" + "-attribute");
                    attributesForm.type = 4;
                    attributesForm.pathBytes = FileUtil.toBytes(WebClient.fileStrings[9]);

                    final PageTypesetter writer = PageTypesetter.create(attributesForm);
                    writer.setSize(512, 0);
                    writer.layoutFlow();

                    writer.openGroup(1602765, true);
                    writer.addText2(WebClient.fileStrings[16] + ':', -1);
                    writer.closeGroup(true);

                    writer.addText2(this.currentName(), -1);
                    writer.closeBlock();

                    writer.openGroup(5215437, true);
                    writer.addText2(WebClient.fileStrings[10] + ':', -1);
                    writer.closeGroup(true);

                    writer.addText2(this.currentPath, -1);
                    writer.closeBlock();

                    final String fullPath = this.currentFullPath();

                    // The attributes are read through a handle opened on the selected item's full
                    // path.
                    handle = FileHandle.open(fullPath, 3);

                    writer.openGroup(6535423, true);
                    writer.addText2(WebClient.fileStrings[11] + ':', -1);
                    writer.closeGroup(true);

                    long size = -1;

                    // Folders report size() and files fileSize(); the long is cut to int before
                    // formatting.
                    if(handle.isDirectory())
                        size = handle.size();
                    else
                        size = handle.fileSize();

                    writer.addText2(FileUtil.formatSize((int) size), -1);
                    writer.addRule();

                    writer.addText2(WebClient.fileStrings[12] + ':', -1);
                    writer.addText2(FileUtil.formatTime(-1, 0, handle.lastModified()), -1);
                    writer.addRule();

                    writer.addText2(WebClient.fileStrings[13] + ':', -1);
                    writer.addText2(handle.isHidden() ? "YES" : "NO", -1);
                    writer.closeBlock();

                    writer.addText2(WebClient.fileStrings[14] + ':', -1);
                    writer.addText2(handle.canRead() ? "YES" : "NO", -1);
                    writer.closeBlock();

                    writer.addText2(WebClient.fileStrings[15] + ':', -1);
                    writer.addText2(handle.canWrite() ? "YES" : "NO", -1);
                    writer.closeBlock();

                    writer.clampScroll();
                    writer.releaseBuffer();

                    this.browserCanvas.reload(attributesForm);
                    this.browserCanvas.setSoftKeys(null, this.refreshCommand);

                    // Returns on success so the finally repaint runs; the break below is reached
                    // only after a failure.
                    return;
                }
                catch(final Exception ex)
                {
                    this.navigator.showFailure();
                }
                finally
                {
                    try
                    {
                        if(handle != null && !handle.isClosed())
                            handle.close();
                    }
                    catch(final Exception ex)
                    {
                    }

                    this.browserCanvas.repaint();
                }

            break;

            case 100:
                // Folder picker: the current folder is added to the canvas favorites and becomes
                // the start path; other kinds just leave.
                if(this.kind == 1)
                {
                    this.browserCanvas.favorites.add(this.currentPath);

                    this.rememberPath();
                    Settings.startPath = this.currentPath;
                }

                this.navigator.back();
                break;

            case 101:
                this.rememberPath();
                this.navigator.back();
                break;

            // File picker: the selected row must pass canModify and have flag bit 1 clear before
            // it is accepted.
            case 102:
                if(!this.hasSelection())
                    return;

                if(!this.canModify())
                    return;

                boolean selectable = false;
                final int itemFlags = (int) this.selectedFlags();

                if(itemFlags == -1)
                    selectable = false;
                else if(!FileUtil.testFlag(itemFlags, 1))
                    selectable = true;

                if(!selectable)
                    return;

                if(this.kind == 2)
                {
                    if(this.navigator != null)
                    {
                        // Adds the selected item's full path, while the start path is set to the
                        // folder holding it.
                        this.navigator.favorites().add(this.currentFullPath());
                        Settings.startPath = this.currentPath;
                    }

                    this.rememberPath();
                }

                this.navigator.back();
                break;

            case 1:
                // Acts like pressing key 8, the select key.
                this.onKeyCode(8);
                break;

            case 3:
                // Paste needs a file marked by action 23; otherwise a message is shown.
                if(this.pendingName == null || this.pendingName.length() == 0)
                {
                    this.navigator.showError(WebClient.fileStrings[18]);
                }
                else
                {
                    new CopyTask(this).start();
                }
        }
    }

    /**
     * Copies a file's bytes into a stream given by the caller in 10 KB chunks. Nothing is written
     * for a directory or a missing path, every error is swallowed, and the output stream is left
     * open for the caller.
     */
    public final static void copyFileTo(final String pendingName,
            final OutputStream out)
    {
        FileHandle handle = null;
        InputStream in = null;

        try
        {
            handle = FileHandle.open(pendingName, 3);

            if(!handle.isDirectory() && handle.exists())
            {
                in = handle.openInputStream();

                final byte[] buffer = new byte[10240];
                int read;
                while((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);

                // The input is closed here and again in finally; an error from the second close is
                // ignored.
                in.close();
                FileUtil.flushStore();
            }
        }
        catch(final Throwable ex)
        {
        }
        finally
        {
            try
            {
                if(in != null)
                    in.close();
            }
            catch(final Exception ex)
            {
            }

            try
            {
                if(handle != null && !handle.isClosed())
                {
                    handle.close();
                }
            }
            catch(final Exception ex)
            {
            }
        }
    }

    /**
     * Copies the marked file into the current folder under its marked name and reports success.
     * Example: pendingPath "/e/a/x.txt", pendingName "x.txt", currentPath "/e/b/" gives target
     * "/e/b/x.txt". It does nothing at the root or when no file is marked.
     */
    private final boolean pasteFile()
    {
        boolean copied = false;

        if(this.pendingName == null || this.pendingName.length() == 0 || this.isRoot())
            return copied;

        FileHandle target = null;
        FileHandle source = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            target = FileHandle.open(this.currentPath + this.pendingName, 3);
            source = FileHandle.open(this.pendingPath, 3);

            // Creates the target if needed; an existing target is opened as is.
            if(!target.exists())
                target.create();

            in = source.openInputStream();
            out = target.openOutputStream();

            final byte[] buffer = new byte[1024];
            int read;
            // The loop stops on a read of 0 as well as at end of stream (-1).
            while((read = in.read(buffer, 0, buffer.length)) > 0)
                out.write(buffer, 0, read);

            in.close();
            out.close();

            // Set only after both streams closed without an exception.
            copied = true;

            return copied;
        }
        catch(final Exception ex)
        {
            copied = false;
        }
        finally
        {
            try
            {
                if(in != null)
                    in.close();
            }
            catch(final Exception ex)
            {
            }

            try
            {
                if(out != null)
                    out.close();
            }
            catch(final Exception ex)
            {
            }

            try
            {
                if(source != null && !source.isClosed())
                    source.close();
            }
            catch(final Exception ex)
            {
            }

            try
            {
                if(target != null && !target.isClosed())
                {
                    target.close();
                }
            }
            catch(final Exception ex)
            {
            }
        }

        return copied;
    }

    /**
     * Opens the path in the first argument and renames it to the second, after both pass
     * FileUtil.isValidPath. Returns false on an invalid name or an exception.
     */
    public final static boolean renameFile(final String newName,
            final String oldName)
    {
        boolean renamed = false;
        FileHandle handle = null;

        try
        {
            if(!FileUtil.isValidPath(newName) || !FileUtil.isValidPath(oldName))
                return renamed;

            handle = FileHandle.open(newName, 3);
            handle.rename(oldName);
            renamed = true;
        }
        catch(final Exception ex)
        {
            renamed = false;
        }
        finally
        {
            try
            {
                if(handle != null && !handle.isClosed())
                {
                    handle.close();
                }
            }
            catch(final Exception ex)
            {
                // A failing close still returns the rename result from the try block.
                return renamed;
            }
        }

        return renamed;
    }

    /**
     * Deletes the item at the given path. An Exception gives false; a normal delete gives true,
     * and so does a Throwable that is not an Exception.
     */
    public final static boolean deleteFile(final String name)
    {
        FileHandle handle = null;

        try
        {
            handle = FileHandle.open(name, 3);
            handle.delete();
        }
        catch(final Exception ex)
        {
            return false;
        }
        catch(final Throwable ex)
        {
            return true;
        }
        finally
        {
            try
            {
                if(handle != null && !handle.isClosed())
                {
                    handle.close();
                }
            }
            catch(final Exception ex)
            {
            }
        }

        return true;
    }

    /**
     * Handles a key. An open popup or context menu gets it first; keys -6, -7 and -8 map to
     * commands or actions, 8 and 53 open or pick the selected row, and every other key falls
     * through to the canvas.
     */
    public final void onKeyCode(final int key)
    {
        if(this.browserCanvas.popupMenu != null
                && this.browserCanvas.popupMenu.selectedIndex == 1)
        {
            this.browserCanvas.popupMenu.onKey(key);
            return;
        }

        if(this.browserCanvas.contextMenu != null
                && this.browserCanvas.contextMenu.selectedIndex == 1)
        {
            this.browserCanvas.contextMenu.onKey(key);
            return;
        }

        switch(key)
        {
            // -6 runs the canvas's right command and -7 its left command.
            case -6:
                this.setCommandsFor(this.browserCanvas.rightCommand());
                break;

            case -8:
                // Runs action 21 and then leaves the screen at once.
                this.onAction((byte) 21);
                this.navigator.back();
                break;

            case -7:
                this.setCommandsFor(this.browserCanvas.leftCommand());
                break;

            case 8:
            case 53:
                boolean handled = true;

                final ListModel currentList = this.browserCanvas.currentList();
                final int index = currentList.selectedIndex;

                // With no selection, handled stays true and the key is dropped without reaching
                // the canvas.
                if(index >= 0)
                {
                    // Rows with any kind other than -121 are not this browser's rows, so the
                    // canvas handles the key.
                    if(currentList.itemKind[index] != -121)
                    {
                        handled = false;
                    }
                    else
                    {
                        // itemKind and itemAction are indexed by display position, but the item is
                        // found through itemOrder.
                        final byte action = currentList.itemAction[index];
                        final int order = currentList.itemOrder[index];
                        final ListItem item = (ListItem) currentList.items.elementAt(order);

                        if(action == 1)
                        {
                            // Rows with flag bit 2 set go to the parent folder, like the ".." row;
                            // other folder rows open by name.
                            if(FileUtil.testFlag(item.flags[0], 2))
                                this.navigateTo(null);
                            else
                                this.navigateTo(item.name);
                        }
                        else if(action == 0)
                        {
                            // A file row finishes the pick: kind 1 runs action 100, kind 2 action
                            // 102, and kind 0 does nothing.
                            if(this.kind == 1)
                                this.onAction((byte) 100);
                            else if(this.kind == 2)
                                this.onAction((byte) 102);
                        }
                    }
                }

                if(handled)
                    return;
                break;
        }

        this.browserCanvas.handleKey(key);
    }

    /**
     * False when nothing is selected or the row has flag bit 2 set, the same bit that marks
     * parent-navigation rows.
     */
    private final boolean canModify()
    {
        final int flags = (int) this.selectedFlags();

        if(flags == -1)
            return false;

        return !FileUtil.testFlag(flags, 2);
    }

    private final int selectedFlags()
    {
        final ListModel currentList = this.browserCanvas.currentList();
        final int index = currentList.selectedIndex;

        // -1 stands for no selection; callers test for it before testing bits.
        if(index < 0)
            return -1;

        final int order = currentList.itemOrder[index];
        final ListItem item = (ListItem) currentList.items.elementAt(order);

        // Only the first flag word is used.
        return item.flags[0];
    }

    /**
     * null goes up one folder (nothing happens at the root), "" reloads the current folder, and a
     * name opens that subfolder. Example: currentPath "/e/" with "music" gives "/e/music/", since
     * the trailing slash is added when missing.
     */
    private void navigateTo(final String names)
    {
        final StringBuffer sb = new StringBuffer(30);

        if(names == null)
        {
            if(this.isRoot())
                return;

            sb.append(parentPath(this.currentPath));
        }
        else
        {
            sb.append(this.currentPath).append(names);

            if(!"".equals(names) && !names.endsWith("/"))
                sb.append('/');
        }

        this.loadPath(null, sb.toString());
        this.browserCanvas.repaint();
    }

    /**
     * Cuts the path after its second-to-last slash. Example: "/e/music/" gives mark 1 at index 8,
     * then mark 2 at index 2, so the result is "/e/"; "/e/" gives "/".
     */
    private static String parentPath(final String path)
    {
        String result = path;
        int mark = 0;

        // Counts slashes from the end; at the second one keeps its index.
        for(int i = path.length() - 1; i >= 0; i--)
        {
            if(path.charAt(i) == '/')
            {
                if(mark == 1)
                {
                    mark = i;
                    break;
                }

                mark++;
            }
        }

        // When only one slash is found, mark stays 1, so "e/" comes back unchanged.
        if(mark >= 0)
            result = result.substring(0, mark + 1);

        return result;
    }

    /**
     * Draws one file row: a highlight when it is selected, an icon chosen by item type and flag
     * bit 2, then the name cut with ".." to fit the width left after the 12 + 2 pixel icon margin.
     */
    public final static void paintItem(final Graphics2 g,
            final ListModel list, final int index, final int color,
            final Config config)
    {
        final int order = list.itemOrder[index];
        final ListItem item = (ListItem) list.items.elementAt(order);

        final int selected = index == list.selectedIndex ? 1 : 0;

        final int x = list.itemX[index];
        final int y = list.itemY[index];
        final int height = list.itemHeight[index];
        // Centres a 16-pixel icon in the row; a height of 20 gives y + 2.
        final int iconY = y + (height - 16 >> 1);

        if(selected != 0)
        {
            g.save();
            g.setColor(color);
            g.fillRect(x + 12 + 2, y, list.itemWidth[index]
                    - 12 - 2, height);
            g.restore();
        }

        Image icon = null;

        if(item.type == 1)
        {
            // Type 1 rows use icon 23 when flag bit 2 is set and 22 otherwise; type 0 uses 24, and
            // any other type draws a null image.
            if(FileUtil.testFlag(item.flags[0], 2))
                icon = config.getIcon(23);
            else
                icon = config.getIcon(22);
        }
        else if(item.type == 0)
            icon = config.getIcon(24);

        g.drawImage(icon, x, iconY, 20);

        if(selected != 0)
            g.setColor(16777215);
        else
            g.setColor(1869550);

        String label = null;
        try
        {
            label = FileUtil.fromBytes(item.nameBytes);
        }
        catch(final IOException ex)
        {
        }

        // fitPrefix returns how many characters fit; a shorter count means the label is cut and
        // ".." is added.
        final int fitLength = FileUtil.fitPrefix(label, list.itemWidth[index] - 12 - 2, list.font);

        if(fitLength != label.length())
        {
            final String prefix = label.substring(0, fitLength);
            label = FileUtil.appendSuffix(prefix, "..");
        }

        g.setFont(FileUtil.getFont(list.font));
        g.drawString(label, x + 12 + 2, y, list.itemWidth[index] - 12
                - 2, height, 1, 2, true);
    }

    /**
     * Builds the picker menu: mode 1 offers action 100 to accept the current folder, mode 2 offers
     * action 102 to accept the selected file, and both offer 101 to leave.
     */
    private final void buildMenu(final int mode)
    {
        final Bookmark noParent = null;
        final String[] labels = WebClient.fileStrings;
        this.menu = new Menu(10, -121, this.navigator);

        if(mode == 1)
        {
            this.menu.add(labels[19], (byte) 100, noParent);
            this.menu.add(labels[20], (byte) 101, noParent);
        }
        else if(mode == 2)
        {
            this.menu.add(labels[21], (byte) 102, noParent);
            this.menu.add(labels[20], (byte) 101, noParent);
        }
    }

    private Bookmark[] loadRoots()
    {
        // Fixed at five slots; a slot left with a null path gives a null shortcut.
        final Bookmark[] shortcuts = new Bookmark[5];
        final String[] names = new String[5];
        final String[] paths = new String[5];

        // fileConnApi values 0 and 3 reach the system-property branch, except 3 with root mode 1,
        // which takes the built-in folder shortcuts. Other values produce no root shortcuts.
        if(FileUtil.fileConnApi != 0 && (FileUtil.fileConnApi != 3 || FileUtil.rootMode == 1))
        {
            if(FileUtil.fileConnApi == 3 && FileUtil.rootMode == 1)
            {
                names[0] = WebClient.fileStrings[41];
                paths[0] = "Nand/picture/";

                names[1] = WebClient.fileStrings[42];
                paths[1] = "Nand/music/";

                names[2] = WebClient.fileStrings[45];
                paths[2] = "Nand/video/";
            }
        }
        else
        {
            names[0] = FileUtil.getSystemProperty("fileconn.dir.graphics.name");
            paths[0] = FileUtil.getSystemProperty("fileconn.dir.graphics");

            names[1] = FileUtil.getSystemProperty("fileconn.dir.music.name");
            paths[1] = FileUtil.getSystemProperty("fileconn.dir.music");

            names[2] = FileUtil.getSystemProperty("fileconn.dir.tones.name");
            paths[2] = FileUtil.getSystemProperty("fileconn.dir.tones");

            names[3] = FileUtil.getSystemProperty("fileconn.dir.photos.name");
            paths[3] = FileUtil.getSystemProperty("fileconn.dir.photos");

            names[4] = FileUtil.getSystemProperty(
                    "fileconn.dir.videos.name");
            paths[4] = FileUtil
                    .getSystemProperty("fileconn.dir.videos");

            try
            {
                String prefix = "file://";

                for(int i = 0; i < names.length; i++)
                {
                    // Turns a full directory property into its last path part, e.g. "/e/Images/"
                    // into "Images".
                    names[i] = FileBrowser.baseName(names[i]);

                    // A missing name, or one whose first character code is 256 or lower, is
                    // replaced by the localized string at index i + 41.
                    if(names[i] == null || names[i] != null
                            && names[i].charAt(0) <= 256)
                    {
                        names[i] = WebClient.fileStrings[i + 41];
                    }
                }

                final int prefixLength = prefix.length();

                for(int i = 0; i < paths.length; i++)
                {
                    if(paths[i] != null && paths[i].startsWith(prefix))
                        paths[i] = paths[i].substring(prefixLength + 1);
                }
            }
            catch(final Exception ex)
            {
            }
        }

        for(int i = 0; i < names.length; i++)
            shortcuts[i] = FileBrowser.makeShortcut(names[i], paths[i], (byte) 1);

        return shortcuts;
    }

    /**
     * Returns null when the path is null, so slots without a path disappear from the root listing.
     */
    private static Bookmark makeShortcut(final String title,
            final String path, final byte kind)
    {
        if(path == null)
            return null;

        final Bookmark shortcut = new Bookmark();

        shortcut.path = path;
        shortcut.title = title;
        shortcut.kind = kind;

        return shortcut;
    }

    private static String baseName(final String path)
    {
        // null, empty and one-character paths are returned unchanged.
        if(path == null || path.length() <= 1)
            return path;

        String name = path;

        try
        {
            if(name.endsWith("/"))
                name = name.substring(0, name.length() - 1);

            final int slash = name.lastIndexOf(47);

            // Keeps the text after the last '/', or the whole name if it has no slash.
            if(slash >= 0 && slash < name.length())
                name = name.substring(slash + 1);
        }
        catch(final Exception ex)
        {
        }

        return name;
    }

    /**
     * Gives the task classes in this package access to the private paste step.
     */
    static boolean paste(final FileBrowser browser)
    {
        return browser.pasteFile();
    }

    /**
     * An empty name makes navigateTo reload the current folder.
     */
    static void reopen(final FileBrowser browser)
    {
        browser.navigateTo("");
    }

    static boolean renamePending(final FileBrowser browser)
    {
        final String[] args = (String[]) browser.renameArgs;

        // args[1] is the old full path from field "h" and args[0] the typed name from "n", so the
        // file at the old path gets the typed name.
        return renameFile(args[1], args[0]);
    }

    static boolean deleteSelected(final FileBrowser browser)
    {
        // Deletes the selected row; a selection must exist, because currentName reads it.
        return deleteFile(browser.currentFullPath());
    }

    static {
        // Registers this class with MultiME under "p" and starts lastPath at the root.
        MultiME.classLoaded("p");
        FileBrowser.lastPath = "/";
    }

    public static void staticClinitSuperClone() {
    	// When called, performs the same two steps as the static initializer.
    	MultiME.classLoaded("p");
        FileBrowser.lastPath = "/";
    }

    public static void staticSuperCleaningRoutine() {
    	// Clears the shared start path; a kind 0 browser built after this call starts with a null
    	// path.
    	FileBrowser.lastPath = null;
    }
}
