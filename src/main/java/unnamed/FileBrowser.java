/*
 * Runs a storage browser that lists device folders and lets the user open, copy, paste, rename,
 * delete and inspect entries; in two picker modes it instead hands a chosen folder or file back to
 * another screen. Moving between folders goes through navigateTo, which builds a path and gives
 * this screen, a page and the path to a Worker. openDirectory lists a folder, or the storage roots
 * at "/" or when the folder cannot be read, into a list page whose rows are Object[]{label, name,
 * byte[]{kind, attributes}}. Menu codes and key events arrive through handleAction and
 * dispatchEvent, and slower file operations start on Workers with their argument left in
 * pendingValue for createFolder or renameSelected to read. The static currentPath, entryNames and
 * entryIndex are shared with the image viewer so cycleEntry can step through the pictures of the
 * last folder listed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Kind 1 marks a folder and 0 a file; listed folders and root shortcuts carry attribute byte 1,
 * files 0 and the '...' row 3. canDelete and the copy action refuse rows that pass
 * hasAttribute(…,1), while canEdit, openSelectedEntry and drawEntry treat rows passing
 * hasAttribute(…,2) as the way up.
 */
public final class FileBrowser extends BaseScreen {
    /**
     * OK key of the rename form; onCommand recognises it by identity and then reads the form's
     * values.
     */
    private SoftKey renameCommand = null;
    /**
     * Cancel key of the rename form; onCommand simply goes back on it.
     */
    private SoftKey exitCommand = null;
    /**
     * Created anew every time the new-folder form is built, so onCommand only reacts to the key of
     * the latest form.
     */
    private SoftKey newFolderCommand = null;

    /**
     * Argument left for a background operation: the typed folder name for createFolder, or
     * String[]{newName, oldPath} for renameSelected.
     */
    private Object pendingValue = null;
    /**
     * Full path of the copied entry, the source pasteFile reads from.
     */
    private String clipboardPath = null;
    /**
     * Name under which pasteFile creates the copy in the current folder; hasClipboard tests only
     * this field.
     */
    private String clipboardName = null;

    /**
     * Folder openDirectory was last asked to list, set back to this.path by restoreCurrentPath;
     * createFolder, cycleEntry and the next mode-0 browser all start from it.
     */
    public static String currentPath = "/";

    /**
     * 0 is the full file manager, 1 picks a folder, 2 picks a file for the current form page.
     */
    private byte browseMode = 0;
    /**
     * 0 or 1; chooses which TransferScreen path the browser starts from and, in folder-picker
     * mode, which one it updates; 1 also limits listings to folders and .uhtml files.
     */
    private byte storageType = 0;
    /**
     * Shortcut rows shown at the root, built once per browser by buildRootEntries.
     */
    private Vector rootEntries;

    /**
     * Names indexed by list row, so the list's selectedIndex maps straight to a name; slots for
     * the leading shortcut or '...' rows stay null.
     */
    public static String[] entryNames = null;
    /**
     * Row position of the image being viewed; cycleEntry moves it and reads entryNames at it.
     */
    public static int entryIndex = 0;
    /**
     * Viewer mode used by the file picker's view action; showImageViewer chooses its left soft key
     * by comparing against it.
     */
    private static byte secondaryMode = 1;

    /**
     * Sets the start path and soft keys by mode and builds that mode's options menu, then the root
     * shortcuts; the folder itself is not listed here, reload does that.
     */
    public FileBrowser(AppContext app, BrowserTab owner, int mode, int storage) {
        super(app, owner);
        this.browseMode = (byte) mode;
        this.storageType = (byte) storage;
        this.path = "/";

        // Full manager: each menu item carries the code handleAction switches on.
        if (this.browseMode == 0) {
            if (this.storageType == 0) {
                this.path = currentPath;
            } else if (this.storageType == 1) {
                this.path = TransferScreen.downloadPath;
            }

            menuCmd = new SoftKey(Strings.getString(323), (short) -1);
            backCmd = new SoftKey(Strings.getString(329), (short) -1);
            renameCommand = new SoftKey(Strings.getString(328), (short) -1);
            exitCommand = new SoftKey(Strings.getString(324), (short) -1);
            this.optionsMenu = new Menu(-121);
            this.optionsMenu.addPlainItem(Strings.getString(586), 117);
            this.optionsMenu.addPlainItem(Strings.getString(587), 26);
            this.optionsMenu.addPlainItem(Strings.getString(588), 21);
            this.optionsMenu.addPlainItem(Strings.getString(589), 23);
            this.optionsMenu.addPlainItem(Strings.getString(591), 24);
            this.optionsMenu.addPlainItem(Strings.getString(592), 25);
            this.optionsMenu.addPlainItem(Strings.getString(590), 3);
            this.optionsMenu.addPlainItem(Strings.getString(603), 101);
        } else if (this.browseMode == 1) {
            if (this.storageType == 0) {
                this.path = TransferScreen.savePath;
            } else if (this.storageType == 1) {
                this.path = TransferScreen.downloadPath;
            }

            menuCmd = new SoftKey(Strings.getString(323), (short) -1);
            backCmd = new SoftKey(Strings.getString(329), (short) -1);
            buildMenu(1);
        } else if (this.browseMode == 2) {
            this.path = TransferScreen.savePath;
            menuCmd = new SoftKey(Strings.getString(323), (short) -1);
            backCmd = new SoftKey(Strings.getString(329), (short) -1);
            buildMenu(2);
            // The file picker shows its hint only on its first three openings; the count is stored
            // through Settings.save so later openings keep counting.
            if (Settings.launchCount < 3) {
                Settings.launchCount++;
                Settings.save();
                app.showMessage(Strings.getString(490));
            }
        }

        // Called after the path is chosen, because updateCommands hides the left key when the path
        // is the root.
        this.updateCommands(menuCmd, backCmd);
        rootEntries = buildRootEntries();
    }

    /**
     * The left key is withheld at the root, where there is no current folder to act on; the right
     * key is always set.
     */
    private void updateCommands(SoftKey left, SoftKey right) {
        this.leftCommand = isRootPath() ? null : left;
        this.rightCommand = right;
    }

    /**
     * Re-lists the current path in the background, on the given page or a fresh one.
     */
    public final void reload(Page page) {
        this.loadInBackground(page, this.path);
    }

    private final boolean isRootPath() {
        return "/".equals(this.path);
    }

    private void loadInBackground(Page page, String dir) {
        // A null page is replaced before the worker starts, so the worker always has a page to
        // fill.
        if (page == null) {
            page = Page.create();
        }

        // The worker receives the browser, the page and the target path in this order.
        Object[] data = new Object[]{this, page, dir};
        new Worker(20, data).start();
    }

    /**
     * Lists dir into page and shows it. A non-root folder that throws or gives no listing falls
     * back to the roots, and when even the roots fail the browser closes through
     * restoreCurrentPath, so this.path only changes to a folder whose listing succeeded.
     */
    public final void openDirectory(Page page, String dir) {
        // Recorded before listing; on failure restoreCurrentPath sets it back to this.path, the
        // previous folder.
        currentPath = dir;
        String[] names = null;
        FileHandle handle = null;
        int extraCount = 0;

        try {
            if (!"/".equals(dir)) {
                try {
                    handle = FileHandle.open(dir, 3);
                    if (handle != null) {
                        names = handle.listEntries();
                    }
                } catch (Exception e) {
                    this.context.showError();
                    dir = "/";
                }

                // A folder that opened but gave no listing is treated like one that failed to
                // open.
                if (names == null) {
                    dir = "/";
                }
            }

            // At the root the list comes from the file system roots, through a handle opened with
            // a null path.
            if ("/".equals(dir)) {
                FileHandle fileHandle = FileHandle.open((String) null, -1);
                names = fileHandle != null ? fileHandle.listRoots() : null;
            }

            // With no listing at all the browser closes; the message differs when the platform
            // lacks the file API.
            if (names == null) {
                if (!Platform.isFileApiSupported()) {
                    this.context.showMessage(Strings.getString(77) + Strings.getString(618));
                } else {
                    this.context.showError();
                }

                this.restoreCurrentPath();
                return;
            }

            this.path = dir;
            if (page == null) {
                page = Page.create();
            }

            page.setId("ext:fls");
            page.setAlignment(10);
            page.setAlignment(9);
            page.setAlignment(15);
            page.flags |= 8;
            page.setColumns(2);
            page.setTitle(this.path);
            page.beginBuild();
            page.beginForm();
            // Row width is the canvas width less the page margin on both sides.
            int rowWidth = this.context.canvasWidth - (page.margin << 1);
            int rowHeight = BrowserTab.getItemHeight();
            // Scroll is reset so a newly listed folder starts at its top.
            page.scrollPos = 0;

            // Leading rows: inside a folder one '...' row flagged {1,3}, the way up; at the root
            // the shortcut rows. extraCount counts them so entryNames stays aligned with list
            // positions.
            if (!this.isRootPath()) {
                BrowserTab.addRow(page, 57, rowWidth, rowHeight,
                        new Object[]{"...", "...", new byte[]{1, 3}});
                page.nextItem();
                ++extraCount;
            } else {
                for (int position = 0; position < this.rootEntries.size(); ++position) {
                    BrowserTab.addRow(page, 57, rowWidth, rowHeight, (Object[]) this.rootEntries.elementAt(position));
                    page.nextItem();
                    ++extraCount;
                }
            }

            // Sized for the leading rows plus every listed name; names skipped below leave null
            // slots at the end. A folder with 4 names under one '...' row gives 5 slots.
            entryNames = new String[extraCount + names.length];

            // Storage type 1 lists, in one pass and in listing order, only folders and .uhtml
            // files, and leaves entryNames unfilled.
            if (this.storageType == 1) {
                for (int i = 0; names != null && i < names.length; ++i) {
                    String name = names[i];
                    // In the listing a trailing slash marks a folder.
                    int isFile = !name.endsWith("/") ? 1 : 0;
                    if (isFile == 0 || name.endsWith(".uhtml")) {
                        // Names with a slash before their last character are skipped, so only
                        // direct children show: 'a/' passes, 'a/b' does not.
                        int slash = name.indexOf('/', 0);
                        if (slash < 0 || slash >= name.length() - 1) {
                            if (isFile == 0) {
                                // The trailing slash is dropped for display; navigateTo adds one
                                // back when descending.
                                name = name.substring(0, name.length() - 1);
                            }

                            // Files get flags {0,0} and folders {1,1}, so folders are refused by
                            // canDelete and copy.
                            BrowserTab.addRow(page, 57, rowWidth, rowHeight,
                                    new Object[]{name, name, new byte[]{
                                            isFile != 0 ? (byte) 0 : (byte) 1,
                                            isFile != 0 ? (byte) 0 : (byte) 1
                                    }});
                            page.nextItem();
                        }
                    }
                }
            } else {
                // Counts kept names so each one lands in the slot after the leading rows.
                int added = 0;

                // first pass lists directories, second pass lists files
                for (int pass = 0; pass < 2; ++pass) {
                    for (int i = 0; names != null && i < names.length; ++i) {
                        String name = names[i];
                        int isFile = !name.endsWith("/") ? 1 : 0;
                        // Pass 0 accepts only names ending in '/', pass 1 only names without it.
                        if ((isFile == 0 || pass != 0) && (isFile != 0 || pass != 1)) {
                            int slash = name.indexOf('/', 0);
                            if (slash < 0 || slash >= name.length() - 1) {
                                if (isFile == 0) {
                                    name = name.substring(0, name.length() - 1);
                                }

                                ++added;
                                // With one '...' row (extraCount 1) the first kept name goes to
                                // slot 1, the list position its row gets.
                                entryNames[added + extraCount - 1] = name;
                                BrowserTab.addRow(page, 57, rowWidth, rowHeight,
                                        new Object[]{name, name, new byte[]{
                                                isFile != 0 ? (byte) 0 : (byte) 1,
                                                isFile != 0 ? (byte) 0 : (byte) 1
                                        }});
                                page.nextItem();
                            }
                        }
                    }
                }
            }

            page.endList();
            page.end();
            page.setListMode(true, -1);
            // Re-evaluated now that this.path holds the new folder, so the left key shows or hides
            // for it.
            this.updateCommands(menuCmd, backCmd);
            page.setOwner(this);
            this.target.show(page);
            this.context.refresh();
            this.context.refreshLayout(); // the soft keys of the folder shown
        } catch (Exception e) {
            this.restoreCurrentPath();
            String s = e.toString();
            // A security refusal is recognised by the exception text and gets the same message as
            // a missing file API.
            if (s.toLowerCase().indexOf("securityexception") != -1) {
                this.context.showMessage(Strings.getString(77) + Strings.getString(618));
                return;
            }

            this.context.showError();
            return;
        } finally {
            // Runs on every outcome: bumps the page counter, restores the owner tab and closes the
            // folder handle.
            ++page.counter;
            this.target.restore();
            StreamUtil.close(handle);
        }

    }

    /**
     * Handles this screen's own soft keys by identity and passes any other command to the owner
     * tab.
     */
    public final void onCommand(SoftKey command) {
        if (command != null) {
            Page currentPage;
            String[][] values;
            if (command == this.menuCmd) {
                this.context.showMenu(this.optionsMenu);
                this.context.hideMenu();
                return;
            }

            if (command == this.backCmd) {
                // Back first closes a visible dialog; at the root it leaves the browser, elsewhere
                // it goes up one folder.
                if (this.context.getDialog() != null && this.context.getDialog().visible) {
                    this.context.getDialog().dismiss();
                    this.target.restore();
                    return;
                }

                if (this.isRootPath()) {
                    this.restoreCurrentPath();
                    this.context.hideMenu();
                    return;
                }

                navigateTo((String) null);
                return;
            }

            if (command == this.exitCommand) {
                this.context.back();
                return;
            }

            if (command == this.renameCommand) {
                currentPage = AppContext.getInstance().getCurrentTab().currentPage();
                values = currentPage.selection.getValues();
                // Only a page built by the rename action counts; values[0] holds the field names
                // {"n","h"} and values[1] their values {new name, old path}.
                if (currentPage.id.equals("ext:fls-rename")) {
                    if (values != null && values[0][0] != null && values[0][0].equals("n")
                            && values[0][1] != null && values[0][1].equals("h")
                            && values[1][0] != null && values[1][1] != null) {
                        String newName = values[1][0];
                        String oldPath = values[1][1];
                        // An unchanged name starts nothing; otherwise the pair is stored in
                        // pendingValue in the order renameSelected reads it.
                        if (!baseName(oldPath).equals(newName)) {
                            this.pendingValue = new String[]{newName, oldPath};
                            (new Worker(6, this)).start();
                        }
                    }
                }

                // The form closes whether or not a rename started.
                this.context.back();
                return;
            }

            if (command != null && command == this.newFolderCommand) {
                // Row 1 of the form values holds what was typed into the name field; it waits in
                // pendingValue for createFolder.
                this.pendingValue = this.context.getCurrentTab().currentPage().selection.getValues()[1][0];
                (new Worker(29, this)).start();
                this.context.back();
                return;
            }

            if (command != null && this.target != null) {
                this.target.onCommand(command);
            }

        }
    }

    /**
     * Puts the shared currentPath back to the folder this browser last showed, then leaves the
     * screen.
     */
    public final void restoreCurrentPath() {
        currentPath = this.path;
        this.context.back();
    }

    /**
     * True when the current page has a list and some row is selected.
     */
    public final boolean hasSelection() {
        Page currentPage = this.target.currentPage();
        return currentPage.list != null && currentPage.selectedIndex != -1;
    }

    public final String selectedPath() {
        // Folder paths built by navigateTo and parentPath end in '/', so the name appends
        // directly: '/a/' plus 'b.txt' gives '/a/b.txt'.
        return this.path + this.selectedName();
    }

    /**
     * Label of the selected row, reached through its id bytes and entryFor.
     */
    public final String selectedName() {
        byte[] idBytes = this.selectedEntryData();
        Object[] entry = (Object[]) this.entryFor(idBytes);
        return (String) entry[0];
    }

    /**
     * Makes folder pendingValue inside the shared currentPath; an existing entry of that name
     * stops with a message, and on success currentPath is re-listed on a new page before the
     * success message.
     */
    public final void createFolder() {
        String folderName = (String) this.pendingValue;
        FileHandle fileHandle = null;

        try {
            fileHandle = FileHandle.open(currentPath + folderName, 3);
            if (fileHandle.exists()) {
                this.context.showMessage(Strings.getString(616));
                return;
            }

            fileHandle.makeDirectory();
            this.openDirectory(Page.create(), currentPath);
            this.context.showMessage(Strings.getString(75));
        } catch (Exception e) {
            this.context.showFailure();
        } finally {
            // Closed directly rather than through StreamUtil.close, with any failure while closing
            // ignored.
            if (fileHandle != null) {
                try {
                    fileHandle.closeConnection();
                } catch (Exception e) {
                    ;
                }
            }

        }

    }

    /**
     * Runs an options-menu or internal action by its code; most codes act only when a row is
     * selected and the row's flags allow it.
     */
    public final void handleAction(byte action) {
        switch (action) {
            case 1:
                this.dispatchEvent(8, 0, new int[1]);
                break;
            case 3:
                // Paste is refused with a message until a copy has stored a name; otherwise worker
                // 5 is started.
                if (!this.hasClipboard()) {
                    this.context.showMessage(Strings.getString(601));
                } else {
                    (new Worker(5, this)).start();
                }
                break;
            case 21:
                if (this.hasSelection()) {
                    if (this.canEdit()) {
                        // When pushMenuWithCode reports true the action code 21 is stored with
                        // setSavedObject; otherwise the dialog is closed and worker 7 starts at
                        // once.
                        if (this.context.pushMenuWithCode(new String[]{Strings.getString(76)}, (byte) -121)) {
                            AppContext.setSavedObject(new Byte((byte) 21));
                        } else {
                            AppContext context = AppContext.getInstance();
                            context.closeDialog();
                            (new Worker(7, this)).start();
                        }
                    }
                }
                break;
            case 23: {
                int flags = this.selectedFlags();
                boolean allowed = false;
                if (flags == -1) {
                    allowed = false;
                }

                // Folders, root shortcuts and the '...' row carry attribute 1 and are refused;
                // copy only records the path and name, and bytes move at paste time.
                if (!StreamUtil.hasAttribute(flags, 1)) {
                    allowed = true;
                }

                if (allowed) {
                    this.clipboardPath = this.selectedPath();
                    this.clipboardName = this.selectedName();
                    this.context.showMessage(Strings.getString(600));
                } else {
                    this.context.showError();
                }
                break;
            }
            case 24: {
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.canEdit()) {
                    return;
                }
                // Builds the rename form: text field 'n' prefilled with the current name and
                // hidden field 'h' with the full old path, with renameCommand and exitCommand as
                // its keys.
                String oldPath = selectedPath();
                BrowserTab owner = this.target;
                Page form = Page.create();
                String oldName = selectedName();
                SoftKey okCommand = this.renameCommand;
                SoftKey cancelCommand = this.exitCommand;
                try {
                    form.setId("ext:fls" + "-rename");
                    form.beginBuild();
                    form.beginForm();
                    form.setTitle(Strings.getString(591));
                    form.addText(oldPath);
                    form.endLine();
                    form.addTextField(0, "n",
                            null, oldName, null, AppContext.currentFont, 4, 512, -1, 2, 1, false);
                    // The hidden 'h' value carries the old path back to onCommand, which compares
                    // its base name with the typed one.
                    form.addHidden(StreamUtil.encode("h"), null, StreamUtil.encode(oldPath), 0);
                    form.setListMode(true, -1);
                    form.endCell();
                    form.end();
                    BrowserTab shown = AppContext.getInstance().pushPage(form, okCommand, cancelCommand);
                    shown.parent = owner;
                } catch (Exception e) {
                    return;
                } finally {
                    // The owner tab is restored whether the form was pushed or building it failed.
                    owner.restore();
                }
                break;
            }
            case 25:
                if (this.hasSelection()) {
                    if (this.canEdit()) {
                        // Attributes are read for the selected name inside this browser's folder.
                        showAttributes(Page.create(), this.path, this.selectedName());
                    }
                }
                break;
            case 26: {
                // New-folder form showing the shared currentPath above an empty name field 'n'.
                Page form = Page.create();
                form.beginBuild();
                form.beginForm();
                form.setTitle(Strings.getString(587));
                form.addText(currentPath);
                form.endLine();
                form.addTextField(0, "n",
                        null, null, null, AppContext.currentFont, 4, 512, -1, 2, 1, false);
                form.endCell();
                form.end();
                // Kept in a field so onCommand can match this exact key when the form is
                // confirmed.
                this.newFolderCommand = new SoftKey(Strings.getString(328), (short) 22);
                AppContext.getInstance().pushPage(form, this.newFolderCommand,
                        new SoftKey(Strings.getString(324), (short) 24)).parent = this.target;
                this.context.hideMenu();
                break;
            }
            case 100:
                // Only the folder picker acts: the current folder goes into the canvas and into
                // the TransferScreen path chosen by storageType.
                if (this.browseMode == 1) {
                    this.target.getCanvas().setPath(this.path);
                    this.restoreCurrentPath();
                    if (this.storageType == 0) {
                        TransferScreen.savePath = this.path;
                    } else if (this.storageType == 1) {
                        TransferScreen.downloadPath = this.path;
                    }
                }

                this.context.hideMenu();
                break;
            case 101:
                this.restoreCurrentPath();
                this.context.hideMenu();
                break;
            case 102:
                if (this.hasSelection()) {
                    if (this.canEdit()) {
                        if (this.canDelete()) {
                            // Only mode 2 uses a file: a size above the page limit or an extension
                            // missing from its filter is refused with a message; otherwise the
                            // path becomes the page's selection and this folder the next start
                            // folder.
                            if (this.browseMode == 2) {
                                if (this.target != null) {
                                    Page page = this.target.getCanvas().currentPage();
                                    String filter = page.getText();
                                    int maxSize = page.getMaxSize();
                                    String filePath = this.selectedPath();
                                    // maxSize -1 means no limit; fileSize gives -1 when the size
                                    // cannot be read, which never exceeds a limit.
                                    if (maxSize != -1 && maxSize < fileSize(filePath)) {
                                        String message = StreamUtil.format(
                                                Strings.getString(145), StreamUtil.formatSize((long) maxSize));
                                        this.context.pushMenuWithTitle((String) null, new String[]{message});
                                    } else if (StreamUtil.isNotEmpty(filter)
                                            && StreamUtil.indexOf(filter,
                                            FileHandle.getExtension(filePath).substring(1), 0) == -1) {
                                        this.context.pushMenuWithTitle((String) null,
                                                new String[]{Strings.getString(146)});
                                    } else {
                                        page.setSelection(filePath.toCharArray());
                                        TransferScreen.savePath = this.path;
                                        this.restoreCurrentPath();
                                    }
                                } else {
                                    this.restoreCurrentPath();
                                }
                            }

                            this.context.hideMenu();
                        }
                    }
                }
                break;
            case 103:
                if (this.context != null) {
                    // The current tab's path is cleared before the browser closes.
                    this.context.getCurrentTab().setPath("");
                }

                this.restoreCurrentPath();
                break;
            case 104:
                this.openSelectedEntry();
                break;
            case 105:
                this.showImageViewer(secondaryMode);
                break;
            case 117:
                // Mode 0 gives the viewer the left key of the full manager.
                this.showImageViewer((byte) 0);
                break;
            default:
                break;
        }

    }

    public static void nextEntry() {
        cycleEntry(1);
    }

    public static void previousEntry() {
        cycleEntry(-1);
    }

    /**
     * Steps entryIndex round entryNames in the given direction until a name that isReads as an
     * image can be shown, and gives up after a full round back to the start index.
     */
    private static void cycleEntry(int direction) {
        int start = entryIndex;

        do {
            // Wraps both ways: with 5 names, 0 stepping -1 gives -1 and then 4, and 4 stepping +1
            // gives 5 % 5 = 0.
            entryIndex = (entryIndex += direction) < 0 ? entryIndex + entryNames.length : entryIndex % entryNames.length;
            if (TransferScreen.isImage(entryNames[entryIndex])) {
                BrowserTab linkTarget = AppContext.getInstance().getCurrentTab();
                linkTarget.prepare();
                Page page = null;

                try {
                    // Reads from the shared currentPath, the folder whose names fill entryNames.
                    byte[] data = TransferScreen.readFile(currentPath + entryNames[entryIndex]);
                    page = data == null ? buildLoadingScreen()
                            : buildImageScreen(entryNames[entryIndex], data);
                    // An image whose size cannot be read is skipped; continue still tests the loop
                    // condition, so the round ends at the start index.
                    if (page == null) {
                        continue;
                    }
                } catch (OutOfMemoryError | Exception e) {
                    page = buildLoadingScreen();
                }

                page.setTitle(entryNames[entryIndex]);
                linkTarget.show(page);
                return;
            }
        } while (start != entryIndex);

    }

    /**
     * Builds a page holding only message 492, with a style built from px, half of the page width
     * left after one font height.
     */
    public static Page buildLoadingScreen() {
        Page page = Page.create();
        page.beginBuild();
        int px = (page.width - StreamUtil.fontHeight(AppContext.currentFont)) / 2;
        Style style = new Style();
        style.set(16, 8, (byte) 16);
        style.set(38, px * 1000, (byte) 9);
        page.addStyle(style);
        page.beginForm();
        page.addText(Strings.getString(492));
        page.endCell();
        page.end();
        return page;
    }

    /**
     * Returns null when imageSize reports a zero or negative width or height, which
     * showImageViewer turns into a message and cycleEntry into a skip; otherwise a page holding
     * the bytes under the given name with its width recorded.
     */
    public static Page buildImageScreen(String name, byte[] data) {
        Page page = null;
        int[] imageData = StreamUtil.imageSize(data);
        if (imageData[0] <= 0 || imageData[1] <= 0) {
            return null;
        }

        page = Page.create(2, 4);
        page.setAlignment(3);
        page.beginBuild();
        page.addImageType("img", null);
        page.addImage(name.getBytes(), null, data);
        page.finishImage();
        page.end();
        page.imageWidth = (short) imageData[0];
        return page;
    }

    /**
     * Reads the selected file and pushes a viewer page; unreadable data shows the loading page,
     * while data of unknown size shows only a message and pushes nothing.
     */
    public final void showImageViewer(byte mode) {
        String fileName = this.selectedPath();
        byte[] entryData = null;
        Page page = null;

        try {
            entryData = TransferScreen.readFile(fileName);
            if (entryData == null) {
                page = buildLoadingScreen();
            } else {
                // Set only when the file was read, so later cycling starts from this row.
                entryIndex = this.target.currentPage().selectedIndex;
                page = buildImageScreen(fileName, entryData);
                if (page == null) {
                    this.context.showMessage(Strings.getString(491));
                    return;
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            page = buildLoadingScreen();
        }

        SoftKey command = null;
        // Mode 0 and secondaryMode get different left keys; any other mode gets none.
        if (mode == 0) {
            command = new SoftKey(Strings.getString(332), (short) 125);
        } else if (mode == secondaryMode) {
            command = new SoftKey(Strings.getString(331), (short) 110);
        }

        SoftKey rightCommand = new SoftKey(Strings.getString(489), (short) 107);
        SoftKey extraCommand = new SoftKey(Strings.getString(487), (short) 109);
        BrowserTab shown = this.context.pushPage(page, command, rightCommand);
        // The title is set after pushing, on the page object that is now shown.
        page.setTitle(selectedName());
        shown.middleSoftKey = extraCommand;
        this.context.refresh();
        this.context.refreshLayout(); // the viewer's soft keys
    }

    /**
     * Static form of the mode-2 check in handleAction, applied to the current tab's page; an
     * accepted path becomes that page's selection and the screen goes back.
     */
    public static final void chooseUploadFile(String filePath) {
        AppContext app = AppContext.getInstance();
        Page page = app.getCurrentTab().getCanvas().currentPage();
        String filter = page.getText();
        int maxSize = page.getMaxSize();
        if (maxSize != -1 && maxSize < fileSize(filePath)) {
            String message = StreamUtil.format(Strings.getString(145), StreamUtil.formatSize((long) maxSize));
            app.pushMenuWithTitle((String) null, new String[]{message});
        } else {
            if (StreamUtil.isNotEmpty(filter)) {
                // The first character of the extension is dropped before it is looked up in the
                // filter; an empty filter accepts any file.
                String bareName = FileHandle.getExtension(filePath).substring(1);
                if (StreamUtil.indexOf(filter, bareName, 0) == -1) {
                    app.pushMenuWithTitle((String) null, new String[]{Strings.getString(146)});
                    return;
                }
            }

            page.setSelection(filePath.toCharArray());
            app.back();
        }
    }

    /**
     * The folder is re-listed either way; navigateTo("") rebuilds the same path and reloads it.
     */
    public final void pasteClipboard() {
        if (this.pasteFile()) {
            this.navigateTo("");
            this.context.showMessage(Strings.getString(607));
        } else {
            this.navigateTo("");
            this.context.showError();
        }
    }

    /**
     * True only when copy has stored a non-empty name.
     */
    public final boolean hasClipboard() {
        return this.clipboardName != null && this.clipboardName.length() > 0;
    }

    /**
     * Writes one file, or with index 1 one image held by the page, to out while reporting progress
     * on worker; running out of memory shows a message, and any other failure is rethrown as a
     * RuntimeException.
     */
    public static final void streamFileTo(String name, OutputStream out, TransferWorker worker, Page page,
                                          int item, int selectedCount, int index) {
        FileHandle fileHandle = null;
        ByteArrayInputStream byteInput = null;
        InputStream input = null;
        byte[] imageBytes = null;

        try {
            if (index == 1) {
                if (page != null && page.images != null) {
                    int imageIndex = Integer.parseInt(name.substring("photo://UC_Photo_".length(),
                            name.indexOf(".png")));
                    imageBytes = (byte[]) page.images.elementAt(imageIndex);
                }

                if (imageBytes != null) {
                    byteInput = new ByteArrayInputStream(imageBytes);
                    input = new DataInputStream(byteInput);
                }
            } else {
                fileHandle = FileHandle.open(name, 3);
                // Folders and missing files leave input null, so nothing is written and no
                // progress is shown.
                if (!fileHandle.isDirectory() && fileHandle.exists()) {
                    input = fileHandle.openInput();
                }
            }

            if (input != null) {
                byte[] buffer = new byte[10240];
                StringBuffer progressText = new StringBuffer();
                int written = 0;
                // Total is the in-memory image length or the file size, shown as the second half
                // of the progress text.
                long total = index == 1 ? (long) imageBytes.length : fileHandle.getFileSize();
                int bytesRead;

                // Copying stops early once the worker reports it is no longer running.
                while ((bytesRead = input.read(buffer)) != -1 && worker.isRunning()) {
                    out.write(buffer, 0, bytesRead);
                    written += bytesRead;
                    progressText.setLength(0);
                    // With several files the text starts ' [2/3] ' for item 1 of 3, followed by
                    // written and total sizes.
                    if (selectedCount > 1) {
                        progressText.append(" [").append(item + 1).append('/').append(selectedCount).append("] ");
                    }

                    progressText.append(StreamUtil.formatSize((long) written)).append('/')
                            .append(StreamUtil.formatSize(total));
                    String s = progressText.toString();
                    if (worker.isRunning()) {
                        worker.setProgress(s);
                    }
                }

                // Reached only when something was streamed.
                Platform.endTransfer();
            }

            return;
        } catch (OutOfMemoryError e) {
            AppContext.getInstance().showMessage("Out Of Memory");
        } catch (Throwable e) {
            // a failed read stops the form, which would otherwise go with part of the file
            throw new RuntimeException(e.toString());
        } finally {
            StreamUtil.close(input);
            StreamUtil.close(byteInput);
            StreamUtil.close(fileHandle);
        }

    }

    /**
     * Copies clipboardPath to clipboardName inside this browser's folder and reports whether the
     * copy finished; any failure while opening, reading or writing gives false.
     */
    private final boolean pasteFile() {
        if (this.clipboardName != null && this.clipboardName.length() != 0) {
            // The root view lists storage roots rather than a folder, so nothing is pasted there.
            if (this.isRootPath()) {
                return false;
            }

            FileHandle sourceHandle = null;
            FileHandle dest = null;
            OutputStream fos = null;
            InputStream fis = null;

            try {

                dest = FileHandle.open(this.path + this.clipboardName, 3);
                sourceHandle = FileHandle.open(this.clipboardPath, 3);
                // If the destination is missing, an empty file is made at the target path
                // before the bytes are copied into it.
                if (!dest.exists()) {
                    dest.createFile();
                }

                fis = sourceHandle.openInput();
                fos = dest.openOutput();
                byte[] buffer = new byte[1024];

                int read;
                // Copied in 1024-byte chunks until read returns 0 or -1.
                while ((read = fis.read(buffer, 0, buffer.length)) > 0) {
                    fos.write(buffer, 0, read);
                }

                fis.close();
                fos.close();
                return true;

            } catch (Exception e) {
                return false;
            } finally {
                StreamUtil.close(fis);
                StreamUtil.close(fos);
                StreamUtil.close(sourceHandle);
                StreamUtil.close(dest);

            }
        } else {
            return false;
        }
    }

    /**
     * Builds and pushes a page of the entry's name, folder, size for files only, last-modified
     * time and readable, writable and hidden states; any failure drops the page without a message,
     * and the menu is hidden in every case.
     */
    public static final void showAttributes(Page page, String entryPath, String selectedPartner) {
        FileHandle fileHandle = null;

        try {
            page.setId("ext:fls" + "-attribute");
            page.beginBuild();
            page.beginForm();
            page.setTitle(Strings.getString(592));
            Style styl = new Style();
            styl.set(0, 1602765, (byte) 17);
            page.addStyle(styl);
            page.beginCell();
            page.addText(StreamUtil.format(Strings.getString(599), ":"));
            page.endCell();
            page.addText(selectedPartner);
            page.endLine();
            page.addStyle(styl);
            page.beginCell();
            page.addText(StreamUtil.format(Strings.getString(593), ":"));
            page.endCell();
            page.addText(entryPath);
            page.endLine();
            fileHandle = FileHandle.open(entryPath + selectedPartner, 3);
            // Only files get a size row.
            if (!fileHandle.isDirectory()) {
                styl = new Style();
                styl.set(0, 6535423, (byte) 17);
                page.addStyle(styl);
                page.beginCell();
                page.addText(StreamUtil.format(Strings.getString(594), ":"));
                page.endCell();
                page.addText(StreamUtil.formatSize(fileHandle.getFileSize()));
            }

            page.nextItem();
            page.addText(StreamUtil.format(Strings.getString(595), ":"));
            // A -1 first argument selects the date format formatDate applies to the last-modified
            // time.
            page.addText(StreamUtil.formatDate(-1, fileHandle.getLastModified()));
            page.addStyle(styl);
            page.nextItem();
            page.addText(StreamUtil.format(Strings.getString(596), ":"));
            page.addText(Strings.getString(fileHandle.canRead() ? 137 : 138));
            page.endLine();
            page.addText(StreamUtil.format(Strings.getString(597), ":"));
            page.addText(Strings.getString(fileHandle.canWrite() ? 137 : 138));
            page.endLine();
            page.addText(StreamUtil.format(Strings.getString(598), ":"));
            page.addText(Strings.getString(fileHandle.isHidden() ? 137 : 138));
            page.endLine();
            page.endCell();
            page.end();
            AppContext.getInstance().pushPageWithoutButtons(page);
        } catch (Exception e) {
            ;
        } finally {
            StreamUtil.close(fileHandle);
            AppContext.getInstance().hideMenu();
        }

    }

    /**
     * Uses the pendingValue {newName, oldPath} stored by onCommand; on success the TransferScreen
     * saved-page record is renamed to match, and the folder is re-listed either way.
     */
    public final void renameSelected() {
        String[] names = (String[]) this.pendingValue;
        if (renameFile(((String[]) this.pendingValue)[1], ((String[]) this.pendingValue)[0])) {
            TransferScreen.instance.renameSavedPage(names[1], names[0]);
            this.navigateTo("");
            this.context.showSuccess();
        } else {
            this.navigateTo("");
            this.context.showError();
        }
    }

    /**
     * Renames the entry at path to newName and reports true only when the rename call returned
     * without throwing.
     */
    public static boolean renameFile(String path, String newName) {
        boolean isSuccess = false;
        FileHandle fileHandle = null;

        try {
            // Skips the rename, and reports failure, when either string is empty or the name is
            // unchanged.
            if (StreamUtil.isNotEmpty(path) && StreamUtil.isNotEmpty(newName)
                    && !baseName(path).equals(newName)) {
                // names are limited to 200 characters
                if (newName.length() > 200) {
                    // A 250-character name keeps only its first 200 characters.
                    newName = newName.substring(0, 200);
                }

                fileHandle = FileHandle.open(path, 3);
                fileHandle.renameTo(newName);
                isSuccess = true;
            }

            // Returns false here when a string was empty or the name unchanged.
            return isSuccess;
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            StreamUtil.close(fileHandle);
        }

        return isSuccess;
    }

    public final void deleteSelected() {
        // The path is taken before deleting because the TransferScreen record is removed by that
        // path after success.
        String sourcePath = this.selectedPath();
        if (deleteFile(this.selectedPath())) {
            TransferScreen.instance.removeSavedPage(sourcePath);
            this.navigateTo("");
            this.context.showSuccess();
        } else {
            this.navigateTo("");
            this.context.showError();
        }
    }

    /**
     * Reports success unless opening or deleting throws.
     */
    public static boolean deleteFile(String filePath) {
        boolean isSuccess = true;
        FileHandle fileServ = null;

        try {
            fileServ = FileHandle.open(filePath, 3);
            fileServ.deleteFile();
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            StreamUtil.close(fileServ);
        }

        return isSuccess;
    }

    /**
     * Keys go to a visible dialog first, then to a visible overlay menu; with neither the key is
     * reported unhandled.
     */
    public final boolean handleKey(int keyCode, int action) {
        return this.context.getDialog() != null && this.context.getDialog().visible
                ? this.context.getDialog().handleKey(keyCode, action) :
                (this.context.overlayMenu != null && this.context.overlayMenu.visible ?
                        this.context.overlayMenu.handleKey(keyCode, action) : false);
    }

    /**
     * Maps raw events to actions: -8 deletes, -7 and -6 press soft keys 3 and 1, 8 and -2035 open
     * the selection, and the rest go to the owner tab.
     */
    public final void dispatchEvent(int code, int action, int[] extra) {
        switch (code) {
            case -8:
                this.handleAction((byte) 21);
                this.context.hideMenu();
                return;
            case -7:
                // Soft keys act only on action 2; other actions are swallowed here without
                // reaching the owner tab.
                if (action == 2) {
                    this.onCommand(this.context.getSoftKey(3));
                    return;
                }
                break;
            case -6:
                if (action == 2) {
                    this.onCommand(this.context.getSoftKey(1));
                    return;
                }
                break;
            case -2035:
            case 8:
                // Select (8) opens only on action 2, while -2035 opens on any action; when
                // openSelectedEntry declines the row the event falls through to the owner tab.
                if (8 == code && action != 2) {
                    return;
                }

                if (this.openSelectedEntry()) {
                    return;
                }
            default:
                this.target.dispatchEvent(code, action, extra);
                break;
        }
    }

    /**
     * False when the selection yields -1 and for the '...' row, whose attributes pass
     * hasAttribute(…,2).
     */
    public final boolean canEdit() {
        int flags = this.selectedFlags();
        if (flags == -1) {
            return false;
        } else {
            return !StreamUtil.hasAttribute(flags, 2);
        }
    }

    /**
     * False for -1 and for rows whose attributes pass hasAttribute(…,1): folders, root shortcuts
     * and the '...' row.
     */
    public final boolean canDelete() {
        int flags = this.selectedFlags();
        if (flags == -1) {
            return false;
        } else {
            return !StreamUtil.hasAttribute(flags, 1);
        }
    }

    /**
     * Returns the attribute byte, the second flag, of the selected row's entry.
     */
    private final int selectedFlags() {
        byte[] idBytes = this.selectedEntryData();
        Object[] entry = (Object[]) this.entryFor(idBytes);
        byte[] flags = (byte[]) entry[2];
        return flags[1];
    }

    /**
     * Returns the id bytes of the selected row, or null when there is no list, the index is out of
     * range or the row is hidden; a list value is either the bytes themselves or a ListItem
     * holding them.
     */
    private byte[] selectedEntryData() {
        Page page = this.target.currentPage();
        ListItem list = page.list;
        int selected = page.selectedIndex;
        if (list != null && selected >= 0 && selected < list.count && page.isItemVisible(list, selected)) {
            byte[] data = null;
            if (list != null && selected != -1) {
                data = list.values[selected] instanceof byte[]
                        ? (byte[]) list.values[selected]
                        : ((ListItem) list.values[selected]).data;
            }

            return data;
        } else {
            return null;
        }
    }

    /**
     * Maps id bytes to this page's entry array via ListItem.findIndex on the tab's key field.
     */
    private Object entryFor(byte[] idBytes) {
        Page page = this.target.currentPage();
        int index = ListItem.findIndex(idBytes, BrowserTab.keyField, 0);
        Object[] entry = (Object[]) page.entries.elementAt(index);
        return entry;
    }

    /**
     * Returns true when the event is used: no selection counts as used, and a row whose first id
     * byte is not 57, the type every row here is added with, is declined.
     */
    private boolean openSelectedEntry() {
        byte[] idBytes = this.selectedEntryData();
        if (idBytes == null) {
            return true;
        } else if (idBytes[0] != 57) {
            return false;
        } else {
            Object[] entry = (Object[]) this.entryFor(idBytes);
            byte[] flags = (byte[]) entry[2];
            // Folders: the '...' row goes up, any other descends by entry[1], the listed name or a
            // shortcut's folder path.
            if (flags[0] == 1) {
                if (StreamUtil.hasAttribute(flags[1], 2)) {
                    this.navigateTo((String) null);
                } else {
                    this.navigateTo((String) entry[1]);
                }
            } else if (flags[0] == 0) {
                if (this.browseMode == 1) {
                    this.handleAction((byte) 100);
                } else if (this.browseMode == 2) {
                    this.handleAction((byte) 102);
                } else if (this.browseMode == 0) {
                    TransferScreen transfer = new TransferScreen(this.context);
                    transfer.openFile(this.selectedPath(), this);
                }
            }

            return true;
        }
    }

    // null goes up one level, anything else descends into the named directory
    private void navigateTo(String name) {
        // Null at root does nothing; otherwise the parent of '/a/b/' is '/a/'.
        StringBuffer stringBuffer = new StringBuffer(30);
        if (name == null) {
            if (this.isRootPath()) {
                return;
            }

            stringBuffer.append(parentPath(this.path));
        } else {
            stringBuffer.append(this.path).append(name);
            // "" adds nothing, so the same folder is reloaded; 'c' under '/a/b/' gives '/a/b/c/',
            // and 'c/' is not given a second slash.
            if (!"".equals(name) && !name.endsWith("/")) {
                stringBuffer.append('/');
            }
        }

        this.loadInBackground((Page) null, stringBuffer.toString());
    }

    /**
     * Cuts a folder path after its second slash from the end: '/a/b/' gives '/a/', and '/a/' gives
     * '/'.
     */
    private static String parentPath(String dir) {
        int cut;
        String result;
        scan:
        {
            result = dir;
            cut = 0;
            int i = dir.length() - 1;

            while (true) {
                if (i < 0) {
                    break scan;
                }

                if (dir.charAt(i) == '/') {
                    // The first slash met is the path's own trailing one; the second is where the
                    // parent ends.
                    if (cut == 1) {
                        cut = i;
                        break;
                    }

                    ++cut;
                }

                --i;
            }
        }

        if (cut >= 0) {
            result = result.substring(0, cut + 1);
        }

        return result;
    }

    /**
     * Draws one row with an icon chosen from its flags: 27 for the '...' row, 26 for other
     * folders, 28 for files, indented by setting 250.
     */
    public static boolean drawEntry(GfxContext gfx, Page page, int[] bounds, Object item) {
        Object[] entry = (Object[]) item;
        String name = (String) entry[0];
        byte[] flags = (byte[]) entry[2];
        int indent = Settings.values[250];
        int iconId;
        Image icon = null;
        boolean drawn;
        if (flags[0] == 1) {
            iconId = StreamUtil.hasAttribute(flags[1], 2)
                    ? 27
                    : 26;

            icon = Strings.getImage(iconId);
        } else if (flags[0] == 0) {
            iconId = 28;
            icon = Strings.getImage(iconId);
        }

        drawn = BrowserTab.drawItem(gfx, bounds, indent, (String) null, icon, name, page.itemState(item));
        return drawn;
    }

    /**
     * Folder-picker menu (kind 1) offers choose and close; file-picker menu (kind 2) offers
     * choose, clear, view and close.
     */
    private final void buildMenu(int kind) {
        this.optionsMenu = new Menu(-121);
        if (kind == 1) {
            this.optionsMenu.addPlainItem(Strings.getString(602), 100);
            this.optionsMenu.addPlainItem(Strings.getString(603), 101);
        } else if (kind == 2) {
            this.optionsMenu.addPlainItem(Strings.getString(604), 102);
            this.optionsMenu.addPlainItem(Strings.getString(630), 103);
            this.optionsMenu.addPlainItem(Strings.getString(605), 105);
            this.optionsMenu.addPlainItem(Strings.getString(603), 101);
        }

    }

    /**
     * Builds up to five root shortcut rows from the platform's standard-folder properties, or
     * three fixed NAND folders, keeping only slots that have a folder path.
     */
    private static Vector buildRootEntries() {
        Vector vector = new Vector(5);
        String[] labels = new String[5];
        String[] dirs = new String[5];
        int i;

        if (Platform.hasFileConnection()) {
            // fileconn.dir.* are the JSR-75 system properties naming the standard folders and
            // their display labels.
            labels[0] = StreamUtil.getProperty("fileconn.dir.graphics.name");
            dirs[0] = StreamUtil.getProperty("fileconn.dir.graphics");
            labels[1] = StreamUtil.getProperty("fileconn.dir.music.name");
            dirs[1] = StreamUtil.getProperty("fileconn.dir.music");
            labels[2] = StreamUtil.getProperty("fileconn.dir.tones.name");
            dirs[2] = StreamUtil.getProperty("fileconn.dir.tones");
            labels[3] = StreamUtil.getProperty("fileconn.dir.photos.name");
            dirs[3] = StreamUtil.getProperty("fileconn.dir.photos");
            labels[4] = StreamUtil.getProperty("fileconn.dir.videos.name");
            dirs[4] = StreamUtil.getProperty("fileconn.dir.videos");
            String prefix = "file://";

            int j;

            try {
                int[] defaultLabels = new int[]{
                        625, 626, 627,
                        628, 629
                };

                // fall back to built-in labels when the platform gives none or a non-localized one
                for (j = 0; j < labels.length; ++j) {
                    labels[j] = baseName(labels[j]);
                    // A label whose first character code is 256 or less, such as one starting with
                    // 'I' (73), is replaced with built-in string 625 to 629 for its slot.
                    if (labels[j] == null || labels[j] != null && labels[j].charAt(0) <= 256) {
                        labels[j] = Strings.getString(defaultLabels[j]);
                    }
                }

                int prefixLength = prefix.length();

                for (j = 0; j < dirs.length; ++j) {
                    if (dirs[j] != null && dirs[j].startsWith(prefix)) {
                        dirs[j] = dirs[j].substring(prefixLength + 1);
                    }
                }
            } catch (Exception e) {
                ;
            }
        } else if (Platform.hasNand()) {
            // Without the file API but with NAND storage, three fixed folders are offered.
            labels[0] = Strings.getString(625);
            dirs[0] = "Nand/picture/";
            labels[1] = Strings.getString(626);
            dirs[1] = "Nand/music/";
            labels[2] = Strings.getString(629);
            dirs[2] = "Nand/video/";
        }

        for (i = 0; i < labels.length; ++i) {
            // Each kept slot becomes a row flagged {1,1}: a folder carrying attribute 1, like
            // listed folders.
            if (dirs[i] != null) {
                vector.addElement(new Object[]{labels[i], dirs[i],
                        new byte[]{1, 1}});
            }
        }

        return vector;
    }

    /**
     * Returns the last path segment, ignoring one trailing slash: '/a/b/' gives 'b' and '/a/c.txt'
     * gives 'c.txt'; null and one-character strings come back unchanged.
     */
    private static String baseName(String name) {
        if (name != null && name.length() > 1) {
            try {
                if (name.endsWith("/")) {
                    String trimmed = name.substring(0, name.length() - 1);
                    name = trimmed;
                }

                int lastSlash = name.lastIndexOf(47);
                if (lastSlash >= 0 && lastSlash < name.length()) {
                    name = name.substring(lastSlash + 1);
                }
            } catch (Exception e) {
                ;
            }
        }

        return name;
    }

    /**
     * Returns the file's size, or -1 when it cannot be opened or measured.
     */
    private static long fileSize(String filePath) {
        long result = -1L;

        FileHandle handle = null;
        try {
            handle = FileHandle.open(filePath, 3);
            result = handle.getFileSize();
        } catch (Exception e) {
            ;
        } finally {
            StreamUtil.close(handle);
        }

        return result;
    }
}
