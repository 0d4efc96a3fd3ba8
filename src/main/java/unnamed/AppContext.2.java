package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Main browser screen: manages the open tabs, the start-page entries, the option menus
 * and the positions of the bars on screen.
 */
public final class AppContext extends BaseScreen2
        implements CommandListener, Callback {

    /**
     * Page shown as the start page; created on first use.
     */
    private Page currentEntry = null;

    private static Object cachedImage = null;

    /**
     * Cleared when a popup tab is closed.
     */
    private static boolean popupOpen = false;

    public static int unsetValue = -99999;

    public int selectedIndex = -1;

    public Vector menuItems = new Vector(3);

    public byte mode = 0;

    /**
     * The WebClient this screen belongs to.
     */
    public WebClient webClient = null;

    public BrowserTab currentView = null;

    /**
     * State of the download manager view: -1 = not created, 0 = created, 1 = its tab was closed.
     */
    private byte pageState = -1;

    /**
     * Index of the focused tab in pendingItems.
     */
    public byte focusIndex = -1;

    /**
     * Open browser tabs (BrowserTab objects).
     */
    public Vector pendingItems = new Vector(4);

    /**
     * Font setting the layout was last computed for; -1 before the first read.
     */
    public static byte activeKind = -1;

    private int retryCount = 0;

    /**
     * Set to 1 when the font setting changes.
     */
    public byte flags;

    /**
     * Bar layout: 0 or 4 when the bottom bar takes screen space; depends on touch and wide mode.
     */
    public static byte layoutMode = 0;

    /**
     * Reset to 0 when a popup tab is closed.
     */
    public static byte popupKind = 0;

    public static byte viewMode = 0;

    public static int backgroundColor = 16777215;

    /**
     * Menu listing the start-page entries.
     */
    public Menu activeMenu = null;

    /**
     * Menu shown below the focused tab.
     */
    private Menu activeCanvas = null;

    /**
     * Start-page entries. Each entry is an Object[] with [key, image, page].
     */
    public Vector history = null;

    public byte[] pageBytes = null;

    public static Page cachedPage = null;

    private static boolean pendingAction = false;

    public Hashtable attributes = null;

    public int[] focusedHandler = new int[2];

    public SoftKey closeItem;

    public SoftKey exitItem;

    public SoftKey backButton;

    public SoftKey aboutPanel;

    public SoftKey downButton;

    public SoftKey backKey;

    public SoftKey pasteItem;

    public SoftKey backCommand8;

    public Command backCommand3;

    /**
     * Set when the screen areas have to be positioned again.
     */
    private boolean dirty;

    public byte inputMode = 2;

    public AppConfig browser = null;

    /**
     * Stack of tabs shown on top of the normal tabs.
     */
    public Stack pageStack = new Stack();

    public static String buildType = "release";

    public Bar alertScreen;

    /**
     * When 0, the top bar is placed below the content height.
     */
    public byte barLayout = 2;

    /**
     * Row height of the current font plus a margin.
     */
    private static short cachedWidth;

    private short availableWidth;

    public short contentHeight;

    /** Left edge of the focused tab in the tab bar. */
    private int activeRow = 0;

    /** Width of the last tab in the tab bar. */
    private int lastRowHeight = 0;

    public Bar keyHandler;

    public short downloadFlags;

    /**
     * Height of the viewport available for content (screen height minus bottom bar if it takes space).
     */
    public short contentHeight2;

    public Bar bottomBar;

    /**
     * Screen callback triggered when the display becomes visible.
     */
    public final void showNotify() {
        // Any error here is swallowed so the screen still shows.
        try {
            inputMode = 2;
            updateState();
            postEvent(2359418);
        } catch (Throwable e) {
        }
    }

    /**
     * Screen callback triggered when the canvas is resized; recalculates the layout and redraws.
     */
    public final void sizeChanged(int width, int height) {
        // The worker state is reset and the layout redone before the icon cache is dropped and the
        // redraw event is sent.
        TransferWorker.state = 0;
        layoutComponents(false);
        clearIconCache();
        sendEvent(2359418);
    }

    public final void setCursor(int cursor) {
        // Does nothing until the client and its canvas exist.
        if (webClient != null && webClient.canvas != null) {
            webClient.canvas.setCursor(cursor);
        }
    }

    public final void setViewInfo(TransferWorker viewInfo) {
        if (webClient != null && webClient.canvas != null) {
            webClient.canvas.viewInfo = viewInfo;
        }
    }

    public final void setLayoutMode(byte layoutMode) {
        if (webClient != null && webClient.canvas != null) {
            webClient.canvas.layoutMode = layoutMode;
        }
    }

    /**
     * Opens the page in a new tab without selecting it.
     *
     * @param page the page to display
     * @return the BrowserTab containing the page, or null if no tab could be opened
     */
    public final BrowserTab addPage(Page page) {
        // Flag 1 keeps focus on the current tab. At the tab limit this returns null without a
        // message.
        return createTab((byte) 2, page, (byte) 1);
    }

    /**
     * Builds the start-page entries (navigation, download manager, favorites).
     * Each gets an Object[] entry in `history` and an item in `activeMenu`.
     * Does nothing if three or more entries already exist.
     */
    public final void initItems() {
        try {
            if (history == null) {
                history = new Vector();
            } else if (history.size() >= 3) {
                return;
            } else {
                history.removeAllElements();
            }
            this.activeMenu = null;
            this.activeMenu = new Menu(-124);

            // Navigation
            Image img = Strings.getImage(9);
            String title = "ext:lp:lp_navi";
            Page p = Page.createEmpty();
            Page cp = p;
            p.options |= 0x04;
            FavoriteStore fs;
            writeNaviPage(cp);
            Object[] entry = { title, img, cp };
            history.addElement(entry);
            // The menu item carries the entry's position at insertion time, before sortItems
            // reorders history.
            activeMenu.addPlainItem(Strings.getString(271), (byte) (history.size() - 1));

            // Download manager
            img = Strings.getImage(77);
            title = "ext:lp:lp_dw_manager";
            p = Page.createEmpty();
            p.setName(title);
            p.options |= 0x04;
            p.setLayout(9);
            getCurrentTab();
            PageScreen bs = new TransferScreen(this, (byte) 0);
            // Records that the download manager view exists, which detachTab later checks.
            this.pageState = (byte) 0;
            bs.setPage(p);
            p.setScreen(bs);
            entry = new Object[] { title, img, p };
            history.addElement(entry);
            activeMenu.addPlainItem(Strings.getString(297), (byte) (history.size() - 1));

            // Favorites
            img = Strings.getImage(10);
            title = "ext:lp:lp_favor";
            p = Page.createEmpty();
            cp = p;
            p.options |= 0x04;
            fs = new FavoriteStore(this, null, 4);
            fs.setPage(cp);
            cp.setScreen(fs);
            entry = new Object[] { title, img, cp };
            history.addElement(entry);
            activeMenu.addPlainItem(Strings.getString(1), (byte) (history.size() - 1));

            sortItems();

        } catch (Exception e) {
        }
    }

    /**
     * Reorders the start-page entries to put navigation first and favorites second.
     * Rebuilds the history Vector and the pageBytes index array.
     */
    public final void sortItems() {
        // pageBytes always has at least 5 slots, so this early return only fires once history
        // holds 5 or more entries. With the three start entries the sort runs on every call.
        if (pageBytes != null && pageBytes.length == history.size()) {
            return;
        }
        Vector o = new Vector();
        for (int i = 0; i < history.size(); i++) {
            Object[] entry = (Object[]) history.elementAt(i);
            String URL = (String) entry[0];
            if ("ext:lp:lp_navi".equals(URL)) {
                o.insertElementAt(entry, 0);
            } else if ("ext:lp:lp_favor".equals(URL)) {
                // Navigation must already be in o here, because insertElementAt(…, 1) on an empty
                // Vector throws. From initItems' order, the result is navigation, favorites,
                // download manager.
                o.insertElementAt(entry, 1);
            } else {
                o.addElement(entry);
            }
        }
        history = o;
        if (currentEntry != null) {
            // The start page holds a reference to the old Vector, so it must be pointed at the new
            // one after every rebuild.
            currentEntry.tabs = history;
        }
        pageBytes = new byte[Math.max(history.size(), 5)];
        for (int i = 0; i < pageBytes.length; i++) {
            pageBytes[i] = (byte) i;
        }
    }

    /**
     * Creates (on first use) and returns the start page wrapping the history collection,
     * scrolled to the top.
     *
     * @return the start Page
     */
    public final Page getStartPage() {
        if (this.currentEntry == null) {
            this.currentEntry = null;
            this.currentEntry = Page.create(2, 4);
            this.currentEntry.setLayout(9);
            this.currentEntry.setName("ext:startpage");
            // Shares the history Vector itself, not a copy.
            this.currentEntry.tabs = history;
            this.currentEntry.options = 1;
        }
        // Every call scrolls back to the top, whether the page is new or cached.
        this.currentEntry.scrollTop = 0;
        return this.currentEntry;
    }

    /**
     * Refreshes the favorites page to reflect current bookmarks.
     *
     * @param flush if true, flush favorites before refresh
     */
    public final void refreshFavorites(boolean flush) {
        String title = "ext:lp:lp_favor";
        int historySize = history.size();
        for (int j = 0; j < historySize; j++) {
            Object[] entry = (Object[]) history.elementAt(j);
            String URL = (String) entry[0];
            if (title.equals(URL) && entry[2] != null) {
                Page p = (Page) entry[2];
                if (p.attachment != null) {
                    FavoriteStore fs = (FavoriteStore) p.attachment;
                    if (flush) {
                        FavoriteStore.flush();
                    }
                    fs.refresh();
                }
                // Only the first favorites entry is refreshed. The static flush runs before the
                // refresh.
                break;
            }
        }
    }

    /**
     * Binds a page to the start-page entry with the given key. If the entry holds
     * another page, that page is closed and replaced.
     *
     * @param title the entry key
     * @param p     the page to bind
     * @return index of the entry, or -1 if not found or the page is null
     */
    public final int bindPage(String title, Page p) {
        if (p == null) {
            return -1;
        }
        int historySize = history.size();
        int index = -1;
        Object[] entry = null;
        for (int j = 0; j < historySize; j++) {
            Object[] candidate = (Object[]) history.elementAt(j);
            String URL = (String) candidate[0];
            if (title.equals(URL)) {
                entry = candidate;
                index = j;
                break;
            }
        }

        // The page is replaced only when the entry already holds a different page, and the old one
        // is closed first. An entry with no page keeps none, yet its index is still returned.
        if (entry != null && entry[2] != null && p != entry[2]) {
            ((Page) entry[2]).close();
            entry[2] = null;
            entry[2] = p;
            p.setLayout(9);
        }
        return index;
    }

    private void buildOptionsMenu() {
        Menu menu = new Menu(1);
        // Item 6 is offered only on non-touch devices.
        if (!Platform.isTouchDevice()) {
            addMenuItems(menu, new int[] { 6 });
        }
        addMenuItems(menu, new int[] { 42, 35, 38, 44, 40, 101 });
        showMenu(menu, (Page) null);
        sendEvent(2359418);
    }

    /**
     * Shows the tab menu below the focused tab in the tab bar.
     */
    private void layoutOverlay(boolean showWelcome) {
        // Layout mode 2 (non-touch, wide) is switched to layout state 0 before the tab menu is
        // shown.
        if (layoutMode == 2) {
            setLayoutState(0);
        }

        {
            if (activeCanvas == null) {
                activeCanvas = new Menu(4);
                addMenuItems(activeCanvas, new int[] { 23, 24, 25 });
                activeCanvas.showArrows = true;
            }

            activeCanvas.font = activeKind;
            activeCanvas.layout();
            int itemCount = pendingItems.size();
            int w = this.availableWidth;

            int divisor = itemCount == 2 ? 2 : itemCount * 3 + 3;
            int cellW = (itemCount == 2 ? w - 4 : 3 * (w - 4)) / divisor;
            lastRowHeight = (w - 4) - cellW * (itemCount - 1);
            // Each tab gets cellW pixels and the last one gets the remainder. With w = 244: 2 tabs
            // give cellW 120 and last 120; 3 tabs give divisor 12, cellW 60 and last 120; 4 tabs
            // give divisor 15, cellW 48 and last 96. activeRow is the focused tab's left edge, 2
            // px in from the screen edge.
            activeRow = 0 + focusIndex * cellW + 2;

            int menuX;
            int align;
            int totalItems = pendingItems.size();
            // Tabs in the left half get a left-aligned menu. The middle tab of an odd count gets a
            // centred one. The rest get a menu whose right edge sits at activeRow + lastRowHeight.
            if (focusIndex < totalItems / 2) {
                menuX = activeRow + 2;
                align = 0;
            } else if (totalItems % 2 == 1 && focusIndex == totalItems / 2) {
                menuX = (this.availableWidth - activeCanvas.width) / 2;
                align = 1;
            } else {
                menuX = activeRow + lastRowHeight - activeCanvas.width;
                align = 2;
            }

            activeCanvas.align = (byte) align;
            showMenuAt(activeCanvas, menuX, 0 + contentHeight + 2);
        }
        // The welcome screen is shown only while welcomeCount is 0 or less, and the counter is
        // then raised.
        if (showWelcome && Settings.welcomeCount <= 0) {
            showScreen(Strings.getString(566), (Displayable) null);
            Settings.welcomeCount = Settings.welcomeCount + 1;
        }
        sendEvent(2359418);
    }

    /**
     * Adds the menu entries for the given command ids.
     */
    private static void addMenuItems(Menu menu, int[] ids) {
        if (menu == null) {
            return;
        }

        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case 13:
                    menu.addPlainItem(Strings.getString(293), 13);
                    break;
                case 82:
                    menu.addPlainItem(Strings.getString(290), 82);
                    break;
                case 95:
                    menu.addPlainItem(Strings.getString(322), 95);
                    break;
                case 83:
                    menu.addPlainItem(Strings.getString(316), 83);
                    break;
                case 54:
                    menu.addPlainItem(Strings.getString(575), 54);
                    break;
                case 87:
                    menu.addPlainItem(Strings.getString(319), 87);
                    break;
                case 64:
                    menu.addPlainItem(Strings.getString(631), 64);
                    break;
                case 36:
                    menu.addPlainItem(Strings.getString(300), 36);
                    break;
                case 99:
                    menu.addPlainItem(Strings.getString(431), 99);
                    break;
                case 7:
                    menu.addPlainItem(Strings.getString(314), 7);
                    break;
                case 101:
                    menu.addPlainItem(Strings.getString(56), 101);
                    break;
                case 33:
                    menu.addPlainItem(Strings.getString(73), 33);
                    break;
                case 5:
                    addWindowMenu(menu);
                    break;
                case 23:
                    menu.addPlainItem(Strings.getString(289), 23);
                    break;
                case 24:
                    menu.addPlainItem(Strings.getString(309), 24);
                    break;
                case 25:
                    menu.addPlainItem(Strings.getString(307), 25);
                    break;
                case 6:
                    menu.addPlainItem(Strings.getString(433), 6);
                    break;
                case 38:
                    menu.addPlainItem(Strings.getString(68), 38);
                    break;
                case 35:
                    menu.addPlainItem(Strings.getString(299), 35);
                    break;
                case 60:
                    // This submenu is added only when the platform supports media.
                    if (Platform.supportsMedia()) {
                        Menu m9 = menu.addSubmenu(Strings.getString(308), -1);
                        m9.addPlainItem(Strings.getString(303), 61);
                        m9.addPlainItem(Strings.getString(304), 48);
                    }
                    break;
                case 63:
                // Ids 63 and 32 build the same submenu.
                case 32:
                    Menu m8 = menu.addSubmenu(Strings.getString(403), -1);
                    m8.addPlainItem(Strings.getString(404), -12);
                    m8.addPlainItem(Strings.getString(552), -13);
                    m8.addPlainItem(Strings.getString(315), 63);
                    break;
                case 84:
                    menu.addPlainItem(Strings.getString(317), 84);
                    break;
                case 47:
                    Menu m6 = menu.addSubmenu(Strings.getString(280), -1);
                    m6.addPlainItem(Strings.getString(303), 47);
                    m6.addPlainItem(Strings.getString(304), 48);
                    break;
                case 86:
                    menu.addPlainItem(Strings.getString(320), 86);
                    break;
                case 28:
                    menu.addPlainItem(Strings.getString(290), 28);
                    break;
                case 40:
                    Menu m3 = menu.addSubmenu(Strings.getString(471), 40);
                    m3.addTextItem(Strings.getString(294), 41);
                    m3.addTextItem(Strings.getString(305), 81);
                    break;
                case 30:
                    Menu sub = menu.addSubmenu(Strings.getString(553), 0);
                    sub.addTextItem(Strings.getString(321), 89);
                    sub.addTextItem(Strings.getString(296), 91);
                    break;
                case 44:
                    menu.addPlainItem(Strings.getString(651), 44);
                    break;
                case 42:
                    // The label depends on whether sync is currently enabled.
                    menu.addPlainItem(Strings.getString(isSyncEnabled() ? 558 : 557), 42);
                    break;
                case 85:
                    menu.addPlainItem(Strings.getString(318), 85);
                    break;
                // Unknown ids add nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Populates a Menu with submenu entries for each open browser window.
     *
     * @param parentMenu Menu to add window entries to
     */
    public static void addWindowMenu(Menu parentMenu) {

        try {
            AppConfig bs = WebClient.appContext.getSettings();
            Vector windows = bs.windows;
            if (windows != null && windows.size() != 0) {
                int currentIndex;
                Menu subMenu = parentMenu.addSubmenu(Strings.getString(274), 0);
                // The active window is listed first, and the loop below skips it. When there is no
                // active window (index below 0), nothing is skipped.
                if ((currentIndex = bs.getActiveIndex()) >= 0) {
                    addWindowEntry(windows, subMenu, currentIndex);
                }
                for (int i = 0; i < windows.size(); ++i) {
                    if (currentIndex == i)
                        continue;
                    addWindowEntry(windows, subMenu, i);
                }
                // Command 5 goes at the end of the window submenu, or straight into the parent
                // menu when no windows exist.
                subMenu.addPlainItem(Strings.getString(275), 5);
                return;
            }
            parentMenu.addPlainItem(Strings.getString(275), 5);
        } catch (Exception e) {
        }
    }

    /**
     * Helper to add a single window entry to a submenu based on its data.
     *
     * @param windows    Vector of window data entries
     * @param subMenu    Menu to add the entry to
     * @param windowData Index in the vector to use
     */
    private static void addWindowEntry(Vector windows, Menu subMenu, int windowData) {

        Object[] windowInfo = (Object[]) windows.elementAt(windowData);
        // Window data layout: [0] is the title and [2] the image.
        subMenu.addItem((String) windowInfo[0], 51, (Image) windowInfo[2]);
    }

    /**
     * Reads the current font and layout settings into the cached row height and layout mode.
     */
    private final void refreshLayout2() {
        {
            // flags is raised only when the font changes after the first read. The initial change
            // from -1 does not count.
            if (activeKind != Sleeper.defaultMode) {
                if (activeKind != -1) {
                    this.flags = 1;
                }
                activeKind = Sleeper.defaultMode;
            }
            retryCount = Sleeper.defaultRows;
            // Row height plus a 5 px margin, so a 16 px row gives 21.
            short newWidth = (short) (Sleeper.rowHeight(activeKind)
                    + 5);
            if (newWidth != cachedWidth) {
                cachedWidth = newWidth;
            }
            // Touch devices use 4, or 1 in wide mode. Other devices use 0, or 2 in wide mode.
            layoutMode = Platform.isTouchDevice()
                    ? (Settings.wideMode ? (byte) 1 : (byte) 4)
                    : (Settings.wideMode ? (byte) 2 : (byte) 0);
        }
    }

    /**
     * Marks the layout dirty so the next pass repositions all screen areas.
     */
    public final void requestRedraw() {
        // Only marks the layout; positions change on the next layoutAll pass.
        dirty = true;
    }

    /**
     * Positions the top bar, bottom bar, alert bar, current tab, popup tab and
     * loading overlay. Skips work if the dirty flag is not set.
     *
     * @param forceRecreate if true, lays out even when not dirty
     */
    private void layoutAll(boolean forceRecreate) {
        if (!dirty && !forceRecreate) {
            return;
        }
        dirty = false;
        int targetY = 0;

        // With barLayout 0 the key handler bar starts below contentHeight instead of at the top.
        if (barLayout == 0) {
            targetY += contentHeight;
        }

        if (keyHandler.state == 0) {
            if (keyHandler.state == 0) {
                keyHandler.reset();
            }
            keyHandler.setX(0);
            keyHandler.setY(targetY);
        }

        if (bottomBar.state == 0) {
            bottomBar.reset();
            bottomBar.setX(0);
            bottomBar.setY(WebClient.appContext.getHeight() - bottomBar.getHeight());
        }

        // Must run after the bottom bar is positioned, because the alert sits 3 px above its top
        // edge.
        if (alertScreen.state == 0) {
            if (Platform.isTouchDevice()) {
                alertScreen.setX(6);
                alertScreen
                        .setY(bottomBar.getY() - (3 + alertScreen.getHeight()));
            } else {
                alertScreen.setX(6);
                alertScreen.setY(bottomBar.getY() - alertScreen.getHeight() - 3);
            }
            alertScreen.reset();
        }

        // The bottom bar is taken out of the content height only in layout modes 0 and 4, the
        // non-wide modes. In wide modes it overlays the content.
        this.contentHeight2 = (short) WebClient.appContext.getHeight();
        if ((layoutMode == 0 || layoutMode == 4)
                && bottomBar.state == 0) {
            this.contentHeight2 -= bottomBar.getHeight();
        }

        // Layout the active tab
        BrowserTab browserTab = getCurrentTab();
        if (browserTab != null) {
            browserTab.setViewHeight(Math.min(this.downloadFlags, browserTab.contentHeight));
            browserTab.relayout();
        }

        if (hasOpenPages()) {
            final BrowserTab browserWindow = (BrowserTab) pageStack.peek();

            if (browserWindow.kind == 1) {
                // Popup tab above the bottom bar, or centered on touch devices
                browserWindow.setState(4);
                if (Platform.isTouchDevice()) {
                    browserWindow.setY((getHeight() - browserWindow.height) / 2);
                } else {
                    // On non-touch devices the popup's bottom edge sits 4 px above the bottom bar.
                    browserWindow.setY(getHeight() - browserWindow.height - bottomBar.getHeight() - 4);
                }
            } else {
                // Full tab at the top edge
                browserWindow.setState(0);
                browserWindow.setY(0);
            }
            browserWindow.relayout();
        }

        if (isLoadingPage()) {
            KeyUtil loadingDrawer = KeyUtil.getInstance();
            loadingDrawer.overlay.setState(6);
            // Also depends on the bottom bar's Y, so it has to come after the bottom bar is
            // placed.
            loadingDrawer.overlay
                    .setY(loadingDrawer.owner.bottomBar
                            .getY() - loadingDrawer.overlay.height - 3);
            loadingDrawer.overlay.relayout();
        }
    }

    /**
     * Opens a new browser tab showing the start page and selects it.
     *
     * @return the newly opened BrowserTab, or null if the tab limit was reached
     */
    public final BrowserTab newStartTab() {
        // Flag 0: the new tab is selected. The limit message is shown if 8 tabs are open.
        return createTab((byte) 1, null, (byte) 0);
    }

    /**
     * Creates a browser tab of the given kind. At the limit of 8 tabs, shows a
     * message (except for kind 2) and returns null unless flag 4 is set, in which
     * case the last tab is reused.
     *
     * @param kind  0 or 3 = cached page, 1 = start page, 2 = the given page
     * @param entry page for kind 2
     * @param flags bit 1: do not select the tab; bit 4: reuse the last tab at the limit
     * @return the tab, or null if the tab limit was reached
     */
    private BrowserTab createTab(byte kind, Page entry, byte flags) {

        getCurrentTab();
        int n = pendingItems.size();
        // Tab limit of 8. Kind 2 (addPage) fails without a message, and all other kinds show one
        // with the limit appended.
        if (n >= 8 && !Sleeper.hasFlag(flags, (byte) 4)) {
            if (kind != 2) {
                String message = Strings.getString(99)
                        + 8;
                pushMenuWithTitle(null, new String[] { message });
            }
            return null;
        }

        BrowserTab window = null;

        // at the limit, reuse the last tab
        if ((n >= 8) && Sleeper.hasFlag(flags, (byte) 4)) {
            window = (BrowserTab) pendingItems.elementAt(n - 1);
            n--;
            selectTab(n);
        } else {
            window = new BrowserTab(this);
            // Any other kind leaves the new tab without a page.
            switch (kind) {
                case 1:
                    window.setPage(getStartPage());
                    break;
                case 0:
                case 3:
                    window.setPage(cachedPage);
                    break;
                case 2:
                    window.setPage(entry);
                    break;
            }

            pendingItems.insertElementAt(window, n);
        }

        // Flag bit 1 leaves focus unchanged. On the reuse path the last tab is still selected by
        // the branch above.
        if (!Sleeper.hasFlag(flags, (byte) 1)) {
            selectTab(n);
        }

        return window;
    }

    /**
     * Appends a fully-prepared BrowserTab into the open-tabs list and
     * switches focus to it.
     *
     * @param window the BrowserTab to open
     */
    public final void addTab(BrowserTab window) {
        int n = pendingItems.size();

        // Appends without the 8-tab limit check that createTab applies.
        pendingItems.insertElementAt(window, n);
        selectTab(n);
    }

    /**
     * Creates a tab and immediately starts loading the given URL or text in it.
     *
     * @param title URL (or search query) to load in the new tab
     * @return the newly opened BrowserTab
     */
    private BrowserTab createLabeledTab(String title) {
        BrowserTab window = createTab((byte) 0, cachedPage,
                (byte) 0);
        int i = 0;

        // Mode 1 is passed when the text is a URL, otherwise 0.
        if (title != null && Sleeper.isUrl(title)) {
            i = 1;
        }

        openUrlIn(title, i, 11, window);
        return window;
    }

    /**
     * Opens a new tab on the cached page without selecting it.
     *
     * @return the newly opened BrowserTab, or null if the tab limit was reached
     */
    public final BrowserTab newEmptyTab() {
        // Kind 0 with no page opens the cached page. Flag 1 leaves focus unchanged.
        return createTab((byte) 0, null, (byte) 1);
    }

    /**
     * Opens the link of the current page in a new tab.
     * Returns without opening if no tab could be created.
     *
     * @param flags bit flags passed to createTab
     */
    private void openEntry(byte flags) {

        // get the page from the current view
        BrowserTab browserWindow = getCurrentTab();
        if (browserWindow == null) {
            return;
        } // if
        Page currentPage = browserWindow.getPage();
        if (currentPage == null) {
            return;
        } // if

        // check if a link is present
        byte[] edge = currentPage.getCommandBytes();

        // Returns without opening a tab unless the page has a command of a recognised type.
        if (edge == null || !Page.isCommandType(edge[0])) {

            return;
        }

        if (edge[0] == 14) {
            // Type 14 commands also need a valid decoded value before a tab is opened.
            if (!Sleeper.isValidValue(Resource.decode(edge, Page.keyTable, 0))) {

                return;
            }
        }

        // open a new tab
        BrowserTab browserWindow2 = createTab((byte) 0, null,
                flags);

        if (browserWindow2 == null) {

            return;
        }

        // The tab is created before the link handler runs. If the handler takes it, nothing more
        // is done here.
        if (currentPage.attachedLink.handle(browserWindow2, edge)) {

            return;
        }

        // Only type 60 loads a URL here. For other types the new tab stays on the cached page.
        switch (edge[0]) {
            case 60: {
                Object[] resp = browser.fetch(false,
                        currentPage, edge, null);
                String url = (String) resp[1];
                int j = 0;
                // Mode 1 is passed when the fetched text is a URL, otherwise 0.
                if (url != null && Sleeper.isUrl(url)) {
                    j = 1;
                } // if
                openUrlIn(url, j, 10,
                        browserWindow2);
            } // case
                break;
        } // switch
    }

    /**
     * Closes the current tab.
     */
    public final void closeCurrentTab() {
        closeTab(getCurrentTab(), true);
    }

    /**
     * Closes the specified tab by index. No-op if index is out of range or only 1 tab exists.
     *
     * @param index the tab index to close
     */
    public final void closeTab(int index) {
        if ((index < 0) || (index >= pendingItems.size())) {
            return;
        }
        // The only open tab is never closed.
        if (pendingItems.size() == 1) {
            return;
        }

        BrowserTab browserWindow = (BrowserTab) pendingItems.elementAt(index);
        detachTab(browserWindow, true);
    }

    /**
     * Removes the specified tab from the tab list.
     *
     * @param browserWindow the tab to close
     */
    private void removeTab(BrowserTab browserWindow) {
        detachTab(browserWindow, true);
    }

    /**
     * Releases a tab's resources and removes it from the tab list,
     * keeping the focus index valid.
     *
     * @param browserWindow tab to detach
     * @param switchActive  if true, select the focused tab after removal
     */
    public final void detachTab(BrowserTab browserWindow, boolean switchActive) {

        // closing a popup tab resets the popup state
        if (hasOpenPages() && pageStack.contains(browserWindow)
                && ((BrowserTab) pageStack.pop()).kind == 1) {
            popupKind = 0;
            popupOpen = false;
        }

        // remove from tab list
        int index = pendingItems.indexOf(browserWindow);
        if (index != -1) {
            // The last remaining tab is never detached. Returning here also skips the release and
            // the reselect.
            if (pendingItems.size() < 2) {
                return;
            }
            pendingItems.removeElementAt(index);
            // Keeps focus on the same tab when an earlier one is removed. Example: with 3 tabs and
            // focus 2, removing index 0 gives focus 1, and removing index 2 clamps focus to 1.
            if (index < focusIndex) {
                focusIndex--;
            } else if (focusIndex >= pendingItems.size()) {
                focusIndex = (byte) (pendingItems.size() - 1);
            }
        }

        // the current view is kept and only marked; other tabs are released
        if (browserWindow == currentView) {
            if (pageState != -1) {
                pageState = 1;
            }
        } else {
            if (browserWindow != null) {
                browserWindow.release();
            }
        }

        if (switchActive) {
            selectTab(focusIndex);
        }
    }

    /**
     * Closes every tab except the focused one. No-op if only one tab is open.
     */
    private void closeOtherTabs() {
        if (pendingItems.size() <= 1) {
            return;
        }

        // Counting down keeps the unvisited indices stable. Tabs after the focus go first without
        // moving it. Each later removal below the focus decrements focusIndex, so i always stays
        // below it.
        for (int i = pendingItems.size() - 1; i >= 0; i--) {
            if (i == focusIndex) {
                continue;
            }
            closeTab(i);
        }
    }

    /**
     * Replaces the focused tab with a fresh tab pointed at the start page,
     * then closes every other tab.
     */
    private void replaceWithNewTab() {
        // closeCurrentTab does nothing when only one tab is open. The empty tab then survives
        // until closeOtherTabs.
        if (getCurrentTab().isEmpty()) {
            closeCurrentTab();
        }

        BrowserTab newTab = new BrowserTab(this);
        newTab.setPage(getStartPage());

        int index = pendingItems.size();
        pendingItems.insertElementAt(newTab, index);
        // The new tab must be focused before closeOtherTabs, which keeps only the focused tab.
        selectTab(index);

        closeOtherTabs();
    }

    /**
     * Returns the top popup tab if one is open, else the focused tab.
     *
     * @return the current tab, or null if the focus index is out of range
     */
    public final BrowserTab getCurrentTab() {
        // Popup tabs on pageStack take precedence over the focused tab.
        if (this.hasOpenPages()) {
            return (BrowserTab) pageStack.peek();
        }
        return getTab(focusIndex);
    }

    /**
     * Returns the tab at the specified index. Returns null if out of range.
     *
     * @param index the position in the tab list
     * @return BrowserTab at the given index, or null if index is out of bounds
     */
    public final BrowserTab getTab(int index) {

        if (index >= 0 && index < pendingItems.size()) {
            return (BrowserTab) pendingItems.elementAt(index);
        }
        return null;
    }

    /**
     * Activates the next tab after the currently focused tab.
     */
    private void selectNextTab() {
        // Any index out of range is ignored by selectTab.
        selectTab(indexOfWindow(1));
    }

    /**
     * Activates the previous tab before the currently focused tab.
     */
    private void selectPreviousTab() {
        selectTab(indexOfWindow(-1));
    }

    /**
     * Activates the tab at the given index, marks the layout dirty, and
     * clears the image cache when several tabs are open.
     *
     * @param index the index of the tab to select
     */
    public final void selectTab(int index) {

        // Out-of-range indices are ignored, which covers indexOfWindow results past either end.
        if (index < 0 || index > pendingItems.size() - 1) {
            return;
        }

        focusIndex = (byte) index;
        dirty = true;

        // While a popup is on pageStack, getCurrentTab returns the popup, so the popup is
        // activated rather than the tab at index.
        getCurrentTab().activate();

        // The image cache is cleared only when several tabs are open. Switching within a single
        // tab keeps it.
        if (pendingItems.size() > 1) {
            ImageLoader.clearCache();
        }

    }

}
