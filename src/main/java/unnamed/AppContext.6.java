package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// browser controller: tabs, pages, lists and their commands
public final class AppContext extends BaseScreen2 implements CommandListener, Callback {

    private Page currentEntry = null;
    private static Object savedState = null;
    public static int unsetValue = -99999;
    public int selectedIndex = -1;
    public Vector menuItems = new Vector(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    public BrowserTab currentView = null;
    public byte focusIndex = -1;
    public Vector pendingItems = new Vector(4);
    public static byte activeKind = -1;
    private int retryCount = 0;
    public byte flags;
    public static byte layoutMode = 0;
    public static int[] colorTable = null;
    public static int[] colorTable2 = null;
    public static byte viewMode = 0;
    public static int backgroundColor = 0xffffff;
    private String currentUrl;
    public Menu activeMenu = null;
    private Menu activeCanvas = null;
    public Vector history = null;
    public byte[] pageBytes = null;
    public static String lastUrl = "";
    private static long lastTickTime = 0L;
    public Hashtable attributeMap = null;
    public static Image[] icons = new Image[25];
    public int scrollOffset = 0;
    public int scrollY = 0;
    public static long startTime = 0L;
    public static boolean enabled = true;
    private static long startTime2;
    public SoftKey leftButton;
    public SoftKey bookmarkLabel;
    public SoftKey bookmarkItem;
    public SoftKey exitItem;
    public SoftKey backButton;
    public SoftKey downButton;
    public SoftKey closeItem;
    public SoftKey aboutPanel;
    public SoftKey backCommand8;
    private Command backCommand5;
    public Command backCommand;
    public Command backCommand3;
    public SoftKey helpCommand;
    public static final int[] alphaSteps = new int[]{0, 51, 102, 153, 204};

    public boolean busy2 = false;
    private static Timer refreshTimer = null;
    public Stack pageStack = new Stack();
    public static String channelCode = "";
    public static String appVersion2 = "3.1";
    public static String buildType = "release";
    public static String buildNumber = "9.1.0.291";
    public Bar alertScreen;
    public ProgressBar headerBar;
    public KeyMappingScreen dialogManager = null;

    private void showPage(final Object arg) {
        applyTheme(Sleeper.parseCode((String)arg), 0x1f);
    }

    private void showMenu() {
        pushMenu(Settings.getMenuItems(), new SoftKey(Strings.get(48), (short)-25), new SoftKey(Strings.get(432), (short)-24));
    }

    public final void showSetup() {
        this.pushMenu(Settings.getDefaultMenu(), this.downButton, new SoftKey(Strings.get(432), (short)(-24)));
    }

    private void savePage() {
        try {
            final BrowserTab currentTab = this.currentTab();
            final Page currentPage = currentTab.currentPage();
            if (currentPage == null) {
                return;
            }
            final byte[] bytes = Sleeper.toBytes(Strings.get(631));
            String name2;
            // The name falls back from the page name, to the current URL, to a fixed string when
            // normalizing leaves nothing.
            if (Sleeper.isEmpty(name2 = currentPage.getName())) {
                name2 = this.currentUrl;
            }
            if (Sleeper.isEmpty(name2 = Sleeper.normalize(name2))) {
                name2 = Strings.get(610);
            }
            final byte[] nameBytes = Sleeper.toBytes(name2);
            // The page is kept on the tab so the later save step can read it back through
            // savePage.
            currentTab.savePage = currentPage;
            this.buildDownloadForm(bytes, nameBytes, TransferScreen.MODE_SAVE, "ext:pagesave", new SoftKey(Strings.get(325), (short)108), new SoftKey(Strings.get(324), (short)24), false, null);
        }
        catch (Exception ex) {}
    }

    private void startDownload() {
        final String[][] values = this.currentTab().currentPage().currentView.getValues();
        // An empty file name shows a message and starts no worker.
        if (PageFactory.lookup(values[0], values[1], "dwfn").length() <= 0) {
            this.showScreen(Strings.get(610), (Displayable)null);
            return;
        }
        new Worker(12, this).start();
    }

    public final void openHtmlPage() {
        final String[][] values = this.currentTab().currentPage().currentView.getValues();
        final String lookup = PageFactory.lookup(values[0], values[1], "dwfn");
        if (Sleeper.isEmpty(lookup)) {
            this.showScreen(Strings.get(610), (Displayable)null);
            return;
        }
        // Reads savePage from the focused tab, as filled by savePage(), and appends ".uhtml" to
        // the chosen name.
        new TransferScreen(this).run(TransferScreen.MODE_SAVE, Sleeper.appendSuffix(lookup, ".uhtml"), (Page)this.getTab(this.focusIndex).savePage);
    }

    public final void pushPage(final String s) {
        final String join = Sleeper.join("t:ppff", "|", s);
        // The flush runs before the joined "t:ppff" address is opened in mode 7.
        Sleeper.flush();
        this.openUrlAt(join, 7);
    }

    public final void readPage(final String name, final Page page, final BrowserTab tab) {
        FileBase file = null;
        InputStream stream = null;
        DataInputStream dataInputStream = null;
        try {
            if (!(file = FileBase.open(name, 3)).exists() && file.canRead()) {
                stream = file.openStream();
            }
            final BufferedSource bufferedSource = new BufferedSource(stream);
            dataInputStream = new DataInputStream(bufferedSource);
            // The page is attached before reading, and the tab is notified only after reading and
            // both finish steps succeed; any exception ends the read without notice.
            tab.attach(page);
            page.readFrom(dataInputStream);
            page.finishRead();
            page.finishLoad();
            this.sendMessage(tab.getId(), this.backButton);
        }
        catch (Exception ex) {}
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException ex) {}
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {}
            // Each close sits in its own try so one failing close does not skip the next;
            // runAction shares the last try, so it is skipped when file.close throws.
            try {
                if (file != null) {
                    file.close();
                }
                this.runAction(131072);
            }
            catch (IOException ex) {}
        }
    }

    private void stopLoadingPage() {
        final BrowserTab currentTab = this.currentTab();
        // No tab means nothing to stop.
        if (currentTab == null) {
            return;
        }
        currentTab.currentPage().stop();
    }

    private final void sendMessage(final int n, final Object o) {
        BrowserTab currentTab = this.currentTab();
        // A tab of kind 1 forwards the message to its parent tab.
        if (currentTab != null && currentTab.kind == 1) {
            currentTab = currentTab.parent;
        }
        // Narrowing to byte wraps values above 127, e.g. 200 becomes -56.
        final byte message = (byte)n;
        BaseScreen currentView;
        if (currentTab.isBlank()) {
            currentView = currentTab.currentView;
        }
        else {
            final Page currentPage = currentTab.currentPage();
            // A page that is not open gets no message.
            if (!currentPage.isOpen()) {
                return;
            }
            currentView = currentPage.screen;
        }
        currentView.dispatch(message, o);
    }

    private void saveState() {
        final BrowserTab currentTab = this.currentTab();
        if (currentTab.isBlank()) {
            return;
        }
        currentTab.store(this.activePage());
        this.refresh(2359418);
    }

    /**
     * Always returns true, whether or not the navigation page was found or rebuilt.
     */
    public final boolean showNavi() {
        int i = 0;
        while (i < this.history.size()) {
            // Each history entry is an Object[] holding the page at index 2; the scan stops at the
            // first navigation page found.
            final String url = ((Page)((Object[])this.history.elementAt(i))[2]).url;
            if (!"ext:lp:lp_navi".equals(url)) {
                ++i;
            }
            else {
                final Page buildPage = this.buildPage(url);
                if (buildPage != null) {
                    this.bindPage("ext:lp:lp_navi", buildPage);
                }
                break;
            }
        }
        return true;
    }

    private final void showAttributes() {
        Platform.resetTimers();
        final Page page = createBlankPage();
        page.kind = AppContext.activeKind;
        final Page currentPage = this.currentTab().currentPage();
        page.setId("ext:pg_attribute");
        page.setTitle(Strings.get(73));
        final int n = Settings.sizes[150];
        final StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.setStyle(4, n, (byte)17);
        page.addItems(styleBuilder);
        page.append(Strings.get(83));
        final String name = currentPage.getName();
        // A null name is shown as a single space so the row still has a value.
        page.append((name == null) ? " " : name);
        page.endSection();
        String s;
        // Placeholder addresses and descriptions are dropped so their rows are not written; the
        // title row has no such check.
        if ((s = currentPage.url) != null && Sleeper.isPlaceholder(s)) {
            s = null;
        }
        if (Sleeper.hasText(s)) {
            this.writeCopyLink(page, Strings.get(80), s, n);
        }
        String s2;
        if (Sleeper.hasText(s2 = currentPage.getTitle())) {
            this.writeCopyLink(page, Strings.get(81), s2, n);
        }
        String s3;
        if ((s3 = currentPage.getDescription()) != null && Sleeper.isPlaceholder(s3)) {
            s3 = null;
        }
        if (Sleeper.hasText(s3)) {
            this.writeCopyLink(page, Strings.get(82), s3, n);
        }
        this.writeRow(page, Strings.get(84), String.valueOf(currentPage.getLength()), n);
        this.writeRow(page, Strings.get(86), Sleeper.formatBytes(Platform.totalMemory()), n);
        this.writeRow(page, Strings.get(87), Sleeper.formatBytes(Platform.freeMemory()), n);
        this.writeRow(page, Strings.get(74), String.valueOf(AppConfig.convertSize((long)currentPage.getSize())), n);
        finishPage(page);
        this.addPageWithoutButtons(page);
    }

    public final void addNewPage(final BrowserTab tab, final byte[] array, final String title) {
        try {
            Page page;
            // A null array builds a loading screen instead of an image; a null page attaches
            // nothing.
            if (array == null) {
                page = FileBrowser.buildLoadingScreen();
            }
            else {
                page = FileBrowser.buildImageScreen(title, array);
            }
            if (page == null) {
                return;
            }
            page.setTitle(title);
            tab.attach(page);
            this.refresh(2359418);
        }
        catch (Exception ex) {}
    }

    private static void buildSettings() {
        final Vector vector = new Vector();
        vector.addElement(new Object[] { Strings.get(90), "", new int[] { Settings.selectionFlags[0] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(91), "", new int[] { Settings.selectionFlags[1] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(92), "", new int[] { Settings.selectionFlags[2] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(93), "", new int[] { Settings.selectionFlags[3] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(94), "", new int[] { Settings.selectionFlags[4] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(229), "", new int[] { Settings.selectionFlags[5] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(485), "", new int[] { Settings.selectionFlags[6] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(486), "", new int[] { Settings.selectionFlags[7] ? 1 : 0 } });
        vector.addElement(new Object[] { Strings.get(484), "", new int[] { Settings.selectionFlags[8] ? 1 : 0 } });
        BrowserTab.showOptions(Strings.get(283), vector, 5, 26);
    }

    private final void showUrlInput2() {
        this.showTextBox("");
    }

    private final void showTextBox(final String s) {
        final String safeText = Sleeper.safeText(s);
        final int maxChars = Platform.get().getMaxChars(25);
        TextBox setCommandListener = new TextBox(Strings.get(402), (safeText == null) ? "" : safeText, maxChars, 3);
        setCommandListener.addCommand(new SoftKey(Strings.get(305), (short)800));
        setCommandListener.addCommand(this.backCommand3);
        setCommandListener.setCommandListener(this);
        this.display.setCurrent(setCommandListener);
    }

    private final void openFromArray(final Object o) {
        // Anything but a String[] becomes three nulls; a String[] with fewer than three entries
        // throws.
        final String[] sms = (o != null && o instanceof String[]) ? ((String[])o) : new String[3];
        this.sendSms(sms[0], sms[1], sms[2]);
    }

    private final void showBookmarks() {
        if (Settings.bookmarks.size() == 0) {
            WebClient.notifier.showScreen(Strings.get(79), (Displayable)null);
            return;
        }
        final ActionForm createBookmarkList = Settings.createBookmarkList();
        createBookmarkList.setSelectedIndex(0, true);
        createBookmarkList.addCommand(new SoftKey(Strings.get(69), (short)700, 4, 1));
        createBookmarkList.addCommand(new SoftKey(Strings.get(72), (short)603, 3, 4));
        createBookmarkList.setCommandListener(this);
        this.display.setCurrent(createBookmarkList);
    }

    private final void showHistory() {
        if (Settings.historyList.size() == 0) {
            this.showScreen(Strings.get(79), (Displayable)null);
            return;
        }
        final ActionForm list = new ActionForm(Strings.get(341));
        for (int i = 0; i < Settings.historyList.size(); ++i) {
            String s;
            // Entries over 100 chars are cut to their first 100; an empty list shows a message
            // instead.
            if ((s = (String)Settings.historyList.elementAt(i)).length() > 100) {
                s = s.substring(0, 100);
            }
            list.append(s, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new SoftKey(Strings.get(69), (short)900, 4, 1));
        list.addCommand(new SoftKey(Strings.get(72), (short)603, 3, 4));
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    public final void showPageList() {
        this.showPageListAt(0);
    }

    private void showPageListAt(final int n) {
        if (Settings.favorites.size() == 0) {
            this.showScreen(Strings.get(67), (Displayable)null);
            return;
        }
        final ActionForm list = new ActionForm(Strings.get(68));
        for (int i = 0; i < Settings.favorites.size(); ++i) {
            String entryText;
            if ((entryText = Sleeper.formatEntry((String)Settings.favorites.elementAt(i))).length() > 100) {
                entryText = entryText.substring(0, 100);
            }
            list.append(entryText, null);
        }
        list.setSelectedIndex(0, true);
        // Only mode 0 gets the open command and command 603 as its back key; other modes use
        // backCommand3.
        if (n == 0) {
            list.addCommand(new SoftKey(Strings.get(69), (short)600, 4, 1));
        }
        list.addCommand(new SoftKey(Strings.get(96), (short)604, 4, 1));
        list.addCommand(new SoftKey(Strings.get(70), (short)601, 4, 1));
        list.addCommand(new SoftKey(Strings.get(71), (short)602, 4, 1));
        ActionForm list2;
        Command addCommand;
        if (n == 0) {
            list2 = list;
            addCommand = new SoftKey(Strings.get(72), (short)603, 3, 1);
        }
        else {
            list2 = list;
            addCommand = this.backCommand3;
        }
        list2.addCommand(addCommand);
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    private final void startSearch() {
        final Page currentPage = this.currentTab().currentPage();
        int n;
        // Pages with flag value 1 are stored with entry type 4, all others with 0.
        if (currentPage.getFlags() == 1) {
            n = 4;
        }
        else {
            n = 0;
        }
        final String name = currentPage.getName();
        final String url = currentPage.url;
        // Placeholder addresses return before any menu is pushed.
        if (Sleeper.isPlaceholder(url)) {
            return;
        }
        this.pushMenu(Page.empty(), (SoftKey)null, (SoftKey)null);
        // Stack.peek throws EmptyStackException when the stack is empty.
        final BrowserTab currentView = (BrowserTab)this.pageStack.peek();
        final FavoriteStore currentView2 = new FavoriteStore(this, currentView);
        if (!FavoriteStore.initialized) {
            currentView2.load();
            FavoriteStore.initialized = false;
        }
        currentView.currentView = currentView2;
        currentView2.addEntry(n, name, url);
    }

    public final void reloadPage(final Page page) {
        final BrowserTab currentTab = this.currentTab();
        if (!currentTab.isBlank()) {
            // Blank tabs and null or invalid pages are ignored.
            if (page == null || !page.isValid()) {
                return;
            }
            BrowserTab.prepare(page);
            // Option 2 and flags 9 and 23 are set before the flags are read into the worker below.
            page.options = Sleeper.withOption(page.options, 2);
            page.setFlag(9);
            page.setFlag(23);
            final TransferWorker worker = new TransferWorker(this, currentTab, page, page.url, 0, null, null, null, null, null, page.getFlags(), null, 0);
            // The worker is registered with the tab before it starts.
            currentTab.setWorker(worker);
            worker.start();
        }
    }

    private void reloadCurrent() {
        this.reloadPage(this.currentTab().currentPage());
    }

    private final void setZoom(int n) {
        final BrowserTab currentTab = this.currentTab();
        final Page currentPage = currentTab.currentPage();
        SoftKey savedKey = null;
        switch (n) {
            case 0: {
                savedKey = new SoftKey("100%", (short)(-1));
                break;
            }
            case 1: {
                savedKey = new SoftKey("300%", (short)(-1));
                break;
            }
            case 2: {
                savedKey = new SoftKey("500%", (short)(-1));
                break;
            }
            case 3: {
                savedKey = new SoftKey(Strings.get(102), (short)(-1));
                break;
            }
            case 4: {
                savedKey = new SoftKey(Strings.get(101), (short)(-1));
                break;
            }
            default: {
                break;
            }
        }
        // The label is stored on the tab before the address check, so it stays even when the call
        // returns early; an unknown choice stores null.
        currentTab.savedKey = savedKey;
        String resolve;
        // The first data element is decoded as the image address; an empty result ends the call
        // before any task is started.
        if (Sleeper.hasText(resolve = Sleeper.decodeString((byte[])currentPage.data.elementAt(0))) && Sleeper.isAbsolute(resolve)) {
            resolve = Sleeper.resolve(currentPage.baseUrl, resolve);
        }
        if (Sleeper.isEmpty(resolve)) {
            return;
        }
        // Choice 3 is sent as 999 and any choice of 4 or more as 99, so both skip the doubling
        // below; for example choice 2 gives zoom 5 and choice 3 gives 999.
        if (n == 3) {
            n = 999;
        }
        else if (n >= 4) {
            n = 99;
        }
        // levels 0..2 become factors 1, 3, 5; 99 and 999 pass through
        final int zoom = (n != 99 && n != 999) ? 1 + (n << 1) : n;
        final Object[] create = PageFactory.buildParams(new String[] { "command", "url", "zoom" }, new String[] { "fullimg", resolve, String.valueOf(zoom) }, null);
        final Page page = PageFactory.createPage(0);
        page.setType(3);
        page.setTitle(Strings.get(39));
        this.startTask(create, PageFactory.make(this.currentTab(), 3, page));
        this.refreshLayout();
    }

    public final void applyReset(final boolean[] array) {
        try {
            // The array needs at least nine entries; a shorter one throws here, before
            // Strings.reset, and the catch below swallows it, so nothing is reset.
            final boolean b = array[0];
            final boolean b2 = array[1];
            final boolean b3 = array[2];
            final boolean b4 = array[3];
            final boolean b5 = array[4];
            final boolean b6 = array[5];
            final boolean b7 = array[6];
            // b8 reads slot 8 and b9 reads slot 7, and the checks below run in variable order, so
            // the slot 8 settings reset comes before the slot 6 stored-data clear and the slot 7
            // device clear.
            final boolean b8 = array[8];
            final boolean b9 = array[7];
            // b10 ends false only when all nine choices are false; only then are the confirmation
            // screen and the pending-count reset skipped.
            boolean b10 = true;
            if (!b && !b2 && !b3 && !b4 && !b5 && !b6 && !b8 && !b7 && !b9) {
                b10 = false;
            }
            Strings.reset();
            if (b) {
                for (int size = this.pendingItems.size(), i = 0; i < size; ++i) {
                    final BrowserTab browserTab = (BrowserTab)this.pendingItems.elementAt(i);
                    // These flag checks do not depend on the tab, so every pending tab gets the
                    // same clears.
                    if (Sleeper.hasFlag(1, 1)) {
                        browserTab.clearSessionData();
                    }
                    if (Sleeper.hasFlag(1, 2)) {
                        browserTab.clearBuffers();
                    }
                    if (Sleeper.hasFlag(1, 4)) {
                        browserTab.clearInputs();
                    }
                }
            }
            if (b2) {
                Settings.clearHistory();
            }
            if (b3) {
                clearCache();
            }
            if (b4) {
                AppConfig.timestamps[0] = 0L;
            }
            if (b5) {
                Cache.get().clear();
                this.openUrlIn("u:cc", 0, 0, this.obtainTab((byte)1, null, (byte)0));
            }
            if (b6) {
                PageFactory.clearAll();
                PageFactory.reset();
            }
            if (b8) {
                TransferWorker.enqueue(TransferWorker.current, 1L, true);
                Settings.clearRecords();
                Settings.restoreDefaults();
                this.clearIconCache();
                this.closeSession();
                Settings.save();
            }
            if (b7) {
                Settings.clearStoredData();
            }
            if (b9) {
                DeviceInfo.get().clear();
            }
            if (b10) {
                this.showScreen(Strings.get(95), this);
                TransferWorker.pendingCount = 0;
            }
        }
        catch (Throwable t) {}
    }

    private void resetAll() {
        clearCache();
        this.showScreen(Strings.get(95), this);
    }

    private static void clearCache() {
        AppContext.lastUrl = "";
        Settings.recentFiles.removeAllElements();
        // trimToSize also releases the emptied list's capacity.
        Settings.recentFiles.trimToSize();
    }

    private final void saveHistory() {
        boolean b = Platform.hasFeature() && !WebClient.notifier.currentTab().isOffline() && (Platform.isNetworked() || !KeyMappingScreen.isMode1());
        // On high-density devices BrowserState must also allow it.
        if (Platform.isHighDensity()) {
            b = (b && BrowserState.isAllowed());
        }
        // The state is marked dirty and the background updated even when saving is not allowed;
        // only the save itself depends on b and a non-empty cleaned URL.
        BrowserState.dirty = true;
        final String cleanUrl = Sleeper.cleanUrl(this.currentTab().currentPage().url);
        Background.get().update(b, (byte)0, null);
        if (b && !Sleeper.isEmpty(cleanUrl)) {
            BrowserState.get().save(cleanUrl);
        }
    }

    private final void updateStatus() {
        // Unlike saveHistory, this requires an active network, with no fallback on the key mapping
        // mode.
        boolean b = Platform.hasFeature() && !this.currentTab().isOffline() && Platform.isNetworked();
        if (Platform.isHighDensity()) {
            b = (b && BrowserState.isAllowed());
        }
        final String title2 = this.getTitle2();
        Background.get().update(b, (byte)1, title2);
    }

    private String getTitle2() {
        String s;
        // Dialog text wins; the page's display title is the fallback, and null becomes "".
        if (Sleeper.isEmpty(s = DialogManager.get().getText())) {
            s = this.currentTab().currentPage().getDisplayTitle();
        }
        if (Sleeper.isEmpty(s)) {
            s = "";
        }
        // Text longer than 1024 chars is cut to 1023, e.g. 1025 becomes 1023, while exactly 1024
        // is kept.
        if (s.length() > 1024) {
            s = s.substring(0, 1023);
        }
        return s;
    }

    public final void recordUrl(final String s) {
        // With sync enabled the term is not added to local history.
        if (!isSyncEnabled()) {
            this.addToHistory(s, Settings.historyList);
        }
        this.getSettings().setSelection(this.getSettings().defaultSelection());
        final String template;
        // No search template means nothing is opened; otherwise the URL-encoded term replaces %s.
        if ((template = this.getSettings().getSearchTemplate()) != null) {
            this.openUrlIn(Sleeper.format(template, "%s", Sleeper.encodeUrl(s)), 0, 9, this.obtainTab((byte)0, null, (byte)4));
        }
    }

    private void toggleMode() {
        Settings.backgroundColor = !Settings.backgroundColor;
        // Only a type-4 alert screen gets the new value, 102 or 97 depending on the new state.
        if (this.alertScreen != null && this.alertScreen.type == 4) {
            final int n = Settings.backgroundColor ? 102 : 97;
            this.alertScreen.setValue(new Integer(n));
        }
        // Settings are saved before the session is closed and icons cleared.
        Settings.save();
        this.closeSession();
        this.clearIconCache();
        this.refreshLayout();
        this.refresh(2359418);
    }

    public final void openUrl(final String s) {
        this.openUrlAt(s, 0);
    }

    public final void openUrlAt(final String s, final int n) {
        this.openUrlIn(s, n, 0, this.currentTab());
    }

    public final void openUrlIn(final String s, final int n, final int n2, final BrowserTab browserTab) {
        this.startTask(PageFactory.create(s, n), PageFactory.make(browserTab, n2, PageFactory.createPage(n)));
    }
}
