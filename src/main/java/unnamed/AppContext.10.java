package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements CommandListener, Callback {
    private Page currentEntry = null;
    private static Object savedState = null;
    public static int unsetValue = -99999;
    public int selectedIndex = -1;
    public Vector menuItems = new Vector(3);
    private int cachedScale = 0;
    public WebClient webClient = null;
    public Display display = null;
    public BrowserTab currentView = null;
    public Vector pendingItems = new Vector(4);
    public static byte activeKind = (byte)-1;
    public byte flags;
    public static byte layoutMode = 0;
    public static int backgroundColor = 0x00FFFFFF;
    public Vector history = null;
    public byte[] pageBytes = null;
    public static String lastUrl = "";
    private static long lastTickTime = 0L;
    private static boolean actionPending = false;
    public int scrollOffset = 0;
    public int scrollY = 0;
    public static boolean enabled = true;
    public static long elapsedTime;
    private static long startTime2;
    public SoftKey homeItem;
    public SoftKey bookmarkItem;
    public SoftKey backButton;
    public SoftKey downButton;
    public SoftKey backCommand8;
    public Command backCommand;
    public SoftKey helpCommand;
    public SoftKey aboutItem;
    private static byte animState = 0;
    public static String locale = "en-us";
    public static String buildType = "release";
    public static String channel2 = null;
    public static String productCode = "P3W";
    public static String buildNumber = "9.1.0.291";
    private static byte maxHistory = 20;
    private static String labelText;
    public Bar alertScreen;
    public Bar bottomBar;
    public KeyMappingScreen dialogManager = null;

    /**
     * Any exception while building is swallowed, so the page may be left half written with no
     * error reported.
     */
    public static void writeNaviPage(Page page) {
        try {
            page.setUrl("ext:lp:lp_navi");
            page.setLayout(14);
            page.displayMode = 2;
            page.beginBody();
            page.beginLink("ext:lp:lp_history", null);
            page.appendText(Strings.get(310));
            page.endLink();
            page.newLine();
            page.beginLink("ext:lp:lp_help", null);
            page.appendText(Strings.get(2));
            page.endLink();
            page.endBody();
        } catch (Exception e) {
        }
    }

    /**
     * Writes label, value, then a tappable action whose link is "ext:cp:" followed by the value;
     * for value "123" the link is "ext:cp:123".
     */
    private static void writeCopyLink(Page page, String label, String value, int color) {
        String blank = " ";
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(4, color, (byte) 17);
        page.setStyle(styleBuilder);
        // A null label becomes a single space, so the value still starts after a text run.
        if (label == null) {
            label = blank;
        }
        page.appendText(label);
        page.setStyle(styleBuilder);
        page.appendText(value);
        page.appendText(" ");
        page.beginLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
        // The action text uses the theme color Settings.colors[142] rather than the caller's
        // color, so it stands apart from the value.
        styleBuilder.set(4, Settings.colors[142], (byte) 17);
        page.setStyle(styleBuilder);
        page.appendText(Strings.get(295));
        page.endLink();
        page.newLine();
    }

    private static void writeRow(Page page, String label, String value, int color) {
        String text;
        String blank = " ";
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(4, color, (byte) 17);
        page.setStyle(styleBuilder);
        if (label == null) {
            label = blank;
        }
        page.appendText(label);
        page.setStyle(styleBuilder);
        // Unlike writeCopyLink, a null value is replaced by a space here too.
        if (value == null) {
            text = blank;
        } else {
            text = value;
        }
        page.appendText(text);
        page.newLine();
    }

    /**
     * Builds the message form and shows it in the current tab. Any exception skips the rest
     * silently, so the form and the soft keys may not appear.
     */
    private final void sendSms(String number, String text, String url) {
        try {
            BrowserTab currentTab = getCurrentTab();
            Page page = Page.create();
            page.setUrl("ext:sms");
            page.beginBody();
            page.kind = activeKind;
            page.startContent();
            page.setTitle(Strings.get(63));
            int formId = page.addForm(Sleeper.toBytes("ext:sms"), 0, 0, null, null);
            page.appendText(Strings.get(59));
            page.newLine();
            // The number field is capped at 25 characters and the message field at 1024.
            page.addInput(formId, "ext:num", null, number, null, activeKind, 1, 25, -1, 1, 4, false);
            page.appendText(Strings.get(60));
            page.newLine();
            page.addInput(formId, "txt", null, text, null, activeKind, 4, 1024, -1, 2, 1, false);
            // The hidden url field is only added when a non-empty url is given.
            if (Sleeper.isNotEmpty(url)) {
                page.addHiddenField(Sleeper.toBytes("url"), null, Sleeper.toBytes(url), formId);
            }
            page.addSubmitButton(formId, "send", Strings.get(61), activeKind);
            page.newLine();
            page.appendText(Strings.get(64));
            page.newLine();
            page.appendText(Strings.get(125));
            page.appendFooter();
            page.endBody();
            currentTab.showPage(page);
            // Soft keys are set only after the page has been shown in the tab.
            setSoftKeys(homeItem, backButton);
            requestRepaint(2359418);
        } catch (Exception e) {
        }
    }

    /**
     * The dialog manager is created on first use. It gets the full height when layoutMode is 2;
     * otherwise the bottom bar's height is subtracted, so bottomBar must be set by then.
     */
    private void updateLayout() {
        if (this.dialogManager == null) {
            this.dialogManager = new KeyMappingScreen(this);
        }
        this.dialogManager.setSize(getWidth(), getHeight() - (layoutMode == 2 ? 0 : this.bottomBar.getHeight()));
        updateSoftKeys();
    }

    private void buildMainMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(216));
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        Image icon = Strings.getImage(36);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(284), icon, (byte) 116, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(285), icon, (byte) 117, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(286), icon, (byte) 118, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(287), icon, (byte) 119, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(451), Strings.getImage(36), (byte) -103, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(2), icon, (byte) -108, (byte) 0);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(575), icon, (byte) 54, (byte) 1);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(282), icon, (byte) 46, (byte) 1);
        endMenu(page);
        pushPageFull(page, null, new SoftKey(Strings.get(432), (short) 24), null, null);
    }

    private void buildBackMenu() {
        Page page = Page.create();
        page.kind = activeKind;
        page.setLayout(25);
        fillHelpPage(page);
        pushPageFull(page, null, new SoftKey(Strings.get(432), (short) 24), null, null);
    }

    /**
     * Must be paired with endMenu, which closes the block and body opened here.
     */
    private static void beginMenu(Page page, String title) {
        page.kind = activeKind;
        page.setAlignment(2);
        page.clearContent();
        page.setLayout(25);
        page.setTitle(title);
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(22, 5000, (byte) 9).set(23, 10000, (byte) 9).set(24, 5000, (byte) 9).set(25, 10000, (byte) 9);
        page.beginBody();
        page.setStyle(styleBuilder);
        page.beginBlock();
    }

    private static void endMenu(Page page) {
        page.endBlock();
        page.endBody();
    }

    private void buildSettingsMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(284));
        BrowserTab.addCheckbox(page, Strings.get(215), "6", Settings.flag6);
        if (!Platform.isSpecialModel()) {
            BrowserTab.addCheckbox(page, Strings.get(313), "33", Settings.flag33 == 1);
        }
        BrowserTab.addCheckbox(page, Strings.get(226), "7", Settings.flag7 == 1);
        Image icon = Strings.getImage(36);
        String[] options = new String[]{Strings.get(198), Strings.get(199), Strings.get(200)};
        BrowserTab.addChoice(page, Strings.get(197), "1", null, icon, options, Settings.choice1);
        String[] options2 = new String[]{Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398)};
        BrowserTab.addChoice(page, Strings.get(393), "36", null, icon, options2, Settings.choice36);
        if (!Settings.isChoice11Hidden()) {
            String[] options3 = new String[]{Strings.get(543), Strings.get(544), Strings.get(545), Strings.get(546), Strings.get(547), Strings.get(548), Strings.get(549), Strings.get(550), Strings.get(551)};
            BrowserTab.addChoice(page, Strings.get(542), "11", null, icon, options3, Settings.choice11, 1);
        }
        String[] options4 = new String[]{Strings.get(219), "8K", "15K", "25K", "50K", "100K", "200K"};
        BrowserTab.addChoice(page, Strings.get(210), "2", null, icon, options4, Settings.choice2);
        String[] options5 = new String[]{Strings.get(202), Strings.get(203), Strings.get(204), Strings.get(205), Strings.get(206)};
        BrowserTab.addChoice(page, Strings.get(201), "3", null, icon, options5, Settings.choice3);
        if (DeviceInfo.getInstance().isSupported()) {
            String[] options6 = new String[]{Strings.get(243), Strings.get(244)};
            // The stored choice10 is one-based and the choice list is zero-based, so 1 is shown as
            // the first option.
            BrowserTab.addChoice(page, Strings.get(242), "10", null, icon, options6, Settings.choice10 - 1);
        }
        endMenu(page);
        pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    private void buildSpeedMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(285));
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        BrowserTab.addCheckbox(page, Strings.get(493), "25", !Settings.flag25);
        BrowserTab.addCheckbox(page, Strings.get(220), "20", Settings.flag20 == 1);
        Object o = null;
        Image icon = Strings.getImage(36);
        if (Platform.supportsSizeLimit()) {
            String[] sizes = new String[]{"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M"};
            // fall back to the second entry when the stored index is out of range
            byte selected = Settings.choice18 % sizes.length == Settings.choice18 ? Settings.choice18 : (byte) 1;
            BrowserTab.addChoice(page, Strings.get(211), "18", null, icon, sizes, selected);
        }
        // choice14 is also stored one-based and shifted to a zero-based index.
        BrowserTab.addChoice(page, Strings.get(218), "14", null, icon, new String[]{Strings.get(473), Strings.get(474)}, Settings.choice14 - 1);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(221), icon, (byte) -109, (byte) 0);
        endMenu(page);
        pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    private void buildLanguageMenu() {
        String[] names;
        Page page = Page.create();
        beginMenu(page, Strings.get(286));
        Image icon = Strings.getImage(36);
        // languages come in triples: code, display name, third value
        String[] languages = Strings.getLanguages();
        int selected = 0;
        if (languages != null) {
            // Integer division drops any trailing incomplete triple; nine entries give three
            // names.
            int count = languages.length / 3;
            names = new String[count];
            for (int i = 0; i < count; i++) {
                String code = languages[i * 3];
                names[i] = languages[(i * 3) + 1];
                // The match is case-insensitive. If no code matches the locale, the first language
                // stays selected; if several match, the last one wins.
                if (Sleeper.equalsIgnoreCase(code, locale)) {
                    selected = i;
                }
            }
        } else {
            // Without a language table only one name is offered, with index 0 selected.
            names = new String[]{"English"};
        }
        BrowserTab.addChoice(page, Strings.get(233), "35", Strings.get(234), icon, names, selected);
        String[] modes = new String[]{Strings.get(438), Strings.get(437)};
        BrowserTab.addChoice(page, Strings.get(436), "34", null, icon, modes, KeyMappingScreen.getMode(), 2);
        if (Platform.isSpecialModel()) {
            BrowserTab.addCheckbox(page, Strings.get(478), "37", Settings.mode37 < 2);
        }
        BrowserTab.addCheckbox(page, Strings.get(213), "22", Settings.isFlag22());
        page.newLine();
        BrowserTab.addCheckbox(page, Strings.get(214), "24", Settings.flag24);
        if (Platform.supportsFlag26()) {
            BrowserTab.addCheckbox(page, Strings.get(225), "26", Settings.flag26);
        }
        BrowserTab.addCheckbox(page, Strings.get(222), "23", Settings.flag23 == 1);
        if (Platform.isSpecialModel()) {
            BrowserTab.addCheckbox(page, Strings.get(536), "39", Settings.mode39 % 2 == 1);
        }
        BrowserTab.addCheckbox(page, Strings.get(570), "42", Settings.mode42 % 2 == 1);
        endMenu(page);
        pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    private void buildDisplayMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(287));
        BrowserTab.addCheckbox(page, Strings.get(533), "38", Settings.flag38 == 1);
        BrowserTab.addCheckbox(page, Strings.get(561), "40", Settings.flag40 == 1);
        page.newLine();
        BrowserTab.addChoice(page, Strings.get(229), "28", null, Strings.getImage(36), new String[]{Strings.get(230), Strings.get(231), Strings.get(232)}, Settings.choice28);
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(528), Strings.getImage(36), (byte) 17, (byte) 1);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(283), Strings.getImage(36), (byte) 34, (byte) 0);
        page.endBlock();
        endMenu(page);
        pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    private void buildHelpMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(2));
        StyleBuilder styleBuilder = new StyleBuilder();
        styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        Image icon = Strings.getImage(36);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(322), icon, (byte) 95, (byte) 1);
        page.setStyle(styleBuilder);
        BrowserTab.addMenuItem(page, Strings.get(569), icon, (byte) 18, (byte) 0);
        endMenu(page);
        pushPageFull(page, null, new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    private void buildAdvancedMenu() {
        Page page = Page.create();
        beginMenu(page, Strings.get(221));
        new StyleBuilder().set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        StyleBuilder fieldStyle = new StyleBuilder().set(41, 10000, (byte) 9).set(39, 1000, (byte) 9).set(40, 1000, (byte) 9).set(38, 1000, (byte) 9);
        // Each single-line field is the font height plus 4 pixels tall and 6 pixels narrower than
        // the page. The second field is three such lines tall.
        int fieldHeight = Sleeper.getFontHeight(activeKind) + 4;
        int fieldWidth = page.width - 6;
        BrowserTab.addCheckbox(page, Strings.get(221), "15", Settings.flag15 != 0);
        page.setStyle(fieldStyle);
        page.beginBlock();
        byte[] name16 = Sleeper.toBytes("16");
        page.setStyle(fieldStyle);
        // When no text is stored, a default localized string is placed in the field.
        page.addTextField(0, name16, name16, Sleeper.toBytes(Sleeper.isEmpty(Settings.text16) ? Strings.get(247) : Settings.text16), null, fieldWidth, fieldHeight, 64, 1, 1, 0);
        page.appendText(Strings.get(248));
        page.newLine();
        StyleBuilder noteStyle = new StyleBuilder();
        noteStyle.set(4, 16711680, (byte) 17);
        page.setStyle(noteStyle);
        page.appendText(Strings.get(249));
        page.newLine();
        page.appendText(Strings.get(250));
        page.newLine();
        byte[] name17 = Sleeper.toBytes("17");
        page.addTextField(0, name17, name17, Sleeper.toBytes(Sleeper.isEmpty(Settings.text17) ? Strings.get(251) : Settings.text17), null, fieldWidth, fieldHeight * 3, 1024, 2, 1, 0);
        page.appendText(Strings.get(252));
        page.newLine();
        page.setStyle(noteStyle);
        page.appendText(Strings.get(253));
        page.newLine();
        page.endBlock();
        endMenu(page);
        pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
    }

    /**
     * Keeps a most-recent-first list of at most 10 strings and ignores empty items. An item
     * already at the front leaves the list unchanged; one found further down is moved to the
     * front. Adding "c" to [a, b, c] gives [c, a, b].
     */
    public static void addToHistory(String item, Vector list) {
        if (Sleeper.isEmpty(item)) {
            return;
        }
        int size = list.size();
        int i = 0;
        // Elements are cast to String, so the list must hold only strings.
        while (i < size) {
            if (!item.equals((String) list.elementAt(i))) {
                i++;
                continue;
            }
            if (i == 0) {
                return;
            }
            list.removeElementAt(i);
            break;
        }
        list.insertElementAt(item, 0);
        // Only one element is dropped, which is enough because at most one is added per call.
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }

    /**
     * Appends to Settings.historyEntries with the oldest entry at index 0, the reverse of
     * addToHistory. The URL comes from the page, or from fallbackUrl when the page or its URL is
     * null.
     */
    public static void recordHistory(Page page, String fallbackUrl) {
        HistoryEntry historyEntry;
        Vector entries = Settings.historyEntries;
        String url = (page == null || page.url == null) ? fallbackUrl : page.url;
        // Empty, "t:" prefixed, local and command URLs are never recorded.
        if (Sleeper.isEmpty(url) || url.startsWith("t:") || Sleeper.isLocalUrl(url) || url.startsWith("http://command/command=")) {
            return;
        }
        String title = null;
        try {
            title = page.getTitle();
        } catch (Exception e) {
        }
        historyEntry = new HistoryEntry();
        // An entry with no title uses its URL as the title.
        if (Sleeper.isEmpty(title)) {
            title = url;
        }
        historyEntry.title = title;
        historyEntry.url = url;
        historyEntry.kind = (byte) ((int[]) page.attributes[9])[0];
        // The scan runs backwards so removing an entry does not skip the one after it. Every
        // earlier entry with the same URL is removed, so a revisit moves to the end.
        for (int i = entries.size() - 1; i >= 0; i--) {
            HistoryEntry existing = (HistoryEntry) entries.elementAt(i);
            if (!(existing == null || existing.url == null || !existing.url.equals(historyEntry.url))) {
                entries.removeElementAt(i);
            }
        }
        // The cap is maxHistory (20). Because duplicates were removed first, the oldest entry is
        // dropped only when the list is still full.
        if (entries.size() >= maxHistory) {
            entries.removeElementAt(0);
        }
        entries.addElement(historyEntry);
    }

    public final void openExternal(String url) {
        // The app quits only when the request asks for exit and the platform quits on platform
        // requests; a failed request is ignored here.
        if (platformRequest(url) == 1 && Platform.quitsOnPlatformRequest()) {
            quitApp();
        }
    }

    public final void handleCommand(String url) {
        int result = platformRequest(url);
        // A failed request shows an alert. The exit path is taken only when the platform closes on
        // requests.
        if (result == 2) {
            showScreen(Strings.get(124), null);
        } else if (result == 1 && Platform.closesOnPlatformRequest()) {
            handleExit();
        }
    }

    private void handleExit() {
        // The app quits immediately only when pushMenuWithCode returns false, and browsing flags
        // are applied before quitting.
        if (!pushMenuWithCode(new String[]{Strings.get(530)}, (byte) -77)) {
            applyBrowsingFlags();
            quitApp();
        }
    }

    public static void releaseCaches() {
        // Pending data is flushed before the references are cleared, so nothing queued is dropped.
        Sleeper.flush(Sleeper.pendingKeys, Sleeper.pendingValues);
        Sleeper.pendingKeys = null;
        Sleeper.pendingValues = null;
    }

    // 1: request accepted and the application should exit, 0: accepted, 2: failed
    private final int platformRequest(String url) {
        try {
            return this.webClient.platformRequest(url) ? 1 : 0;
        } catch (Throwable th) {
            return 2;
        }
    }

    public final void showScreen(String message, Displayable displayable) {
        // With no displayable given, the alert returns to whatever is on screen now.
        Sleeper.showAlert(this.display, message, displayable != null ? displayable : this.display.getCurrent());
    }

    public final void showUrl(String message) {
        showScreen(message, null);
    }

    public final void showIfIdle(String message) {
        // Messages are dropped rather than queued while animState is not 0.
        if (animState == 0) {
            showScreen(message, null);
        }
    }

    public final void showHelp() {
        showScreen(Strings.get(75), null);
    }

    public final void showAbout() {
        showScreen(Strings.get(77), null);
    }

    private void showBrowserInfo() {
        // A message from DialogManager takes precedence over sharing the current page address.
        if (DialogManager.getInstance().hasMessage()) {
            sendSms(null, DialogManager.getInstance().getMessage(), null);
            return;
        }
        String url = getCurrentTab().getPage().url;
        AppContext appContext = this;
        StringBuffer buffer = new StringBuffer();
        // An empty page URL is replaced by a fixed address; the text sent is the address, a space,
        // and "(Web Browser)".
        buffer.append(Sleeper.isEmpty(url) ? "http://wap.example" : url).append(" ").append("(Web Browser)");
        appContext.sendSms(null, buffer.toString(), null);
    }

    public final void goStartPage() {
        BrowserTab currentTab = getCurrentTab();
        if (currentTab != null && currentTab.isLoading()) {
            currentTab.stopLoading();
        }
        String url = currentTab.getPage().url;
        // When flags is 1, the navigation page is shown and flags reset, and the start page is
        // still opened. Otherwise, being on the navigation page already ends the call without
        // opening it.
        if (flags == 1) {
            showNavi();
            flags = 0;
        } else if ("ext:lp:lp_navi".equals(url)) {
            return;
        }
        openUrlAt("ext:startpage", 0);
    }

    /**
     * Returns true at once when memory is not low; only then is the staged release skipped.
     */
    public final boolean runAction(int required) {
        TransferWorker.increment(TransferWorker.lowMemoryCounter, 1L, true);
        boolean ok = true;
        if (Platform.getInstance().isMemoryLow(required)) {
            ok = dispatchAction(required);
        }
        return ok;
    }

    // Frees memory in stages until enough is available; after a failure, retries are blocked for 8 seconds.
    private boolean dispatchAction(int required) {
        boolean freed = false;
        long currentTimeMillis = System.currentTimeMillis();
        // While the previous attempt failed less than 8000 ms ago, this returns false without
        // freeing anything.
        if (actionPending && currentTimeMillis - lastTickTime < 8000L) {
            return false;
        }
        actionPending = false;
        int stage = 0;
        while (true) {
            switch (stage) {
                case 0: {
                    Page page = null;
                    try {
                        page = getCurrentTab().getPage();
                    } catch (Exception e) {
                    }
                    // Cache 1 is purged with the current page passed in, which may be null if the
                    // tab lookup threw.
                    ResourceCache.purge(1, page);
                    ResourceCache.purge(2, null);
                    Strings.clearCache();
                    Platform.collectGarbage();
                    break;
                }
                case 1: {
                    // ask the tabs, smallest first, to release memory
                    boolean tabFreed = false;
                    int size = pendingItems.size();
                    int[][] sizes = new int[2][size];
                    for (int i = 0; i < size; i++) {
                        BrowserTab browserTab = (BrowserTab) pendingItems.elementAt(i);
                        sizes[0][i] = i;
                        sizes[1][i] = browserTab.pages.size();
                    }
                    int[] order = Sleeper.sortPairs(sizes)[0];
                    for (int i = 0; i < order.length; i++) {
                        BrowserTab candidate = (BrowserTab) pendingItems.elementAt(order[i]);
                        // The first tab that reports success stops the loop; the rest are left
                        // alone.
                        if (candidate != null && (tabFreed = candidate.freeMemory(required))) {
                            break;
                        }
                    }
                    freed = tabFreed;
                    break;
                }
                case 2:
                    clearIconCache();
                    Page.imageCache.clear();
                    Platform.collectGarbage();
                    break;
                default:
                    break;
            }
            // The assignment inside the condition makes the method return true as soon as memory
            // is no longer low after any stage.
            if (freed || (freed = !Platform.getInstance().isMemoryLow(required))) {
                return freed;
            }
            // Stage 3 frees nothing and is only one last memory check before giving up.
            if (stage == 3) {
                break;
            }
            stage++;
        }
        // Only reached when every stage failed; this arms the 8-second block.
        actionPending = true;
        lastTickTime = System.currentTimeMillis();
        return freed;
    }

    public final boolean handleBack() {
        // Uses the same staged memory release as runAction, with 131072 as the required amount.
        return runAction(131072);
    }

    private int adjustForLayout(int keyCode) {
        boolean remap = false;
        // Codes pass through unchanged while input is locked. When mapping is enabled, only
        // reserved keys are remapped, and only while no menu is shown and alertScreen.state is not
        // 0. When mapping is disabled, every unlocked key is remapped.
        if (!(InputState.isLocked() || (KeyMappingScreen.isEnabled() && (!AccessRules.isReserved(keyCode) || isMenuShown() || this.alertScreen.state == 0)))) {
            remap = true;
        }
        return remap ? KeyMappingScreen.mapKeyCode(keyCode) : keyCode;
    }
}
