package unnamed;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements CommandListener, Callback {

    private Page currentEntry = null;

    private static Object savedState = null;

    private static boolean busy3 = false;
    public int selectedIndex = -1;

    public byte mode = 0;

    public byte focusIndex = -1;

    public Vector pendingItems = new Vector(4);

    public static byte activeKind = -1;

    public byte flags;
    public static byte layoutMode = 0;

    public static byte viewMode = 0;
    public static int backgroundColor = 0xFFFFFF;

    public Menu activeMenu = null;
    private Menu activeCanvas = null;

    public Vector history = null;
    public byte[] pageBytes = null;
    private static boolean dialogShown = false;

    public static String lastUrl = "";
    public Stack navStack = new Stack();

    public Hashtable attributeMap = null;

    public static Image[] icons = new Image[25];
    public int scrollOffset = 0;

    public int scrollY = 0;

    public int[] cursor = new int[2];
    public short clickX = 0;

    private boolean destroyed = false;

    public SoftKey bottomButton;

    public SoftKey bookmarkItem;
    public SoftKey backLabel;

    public SoftKey downButton;

    public SoftKey closeItem;
    public SoftKey historyPanel;

    public SoftKey aboutPanel;
    public SoftKey backCommand8;

    public Command backCommand;
    public Command backCommand2;

    public Command backCommand3;
    public SoftKey helpCommand;

    public static final int[] alphaSteps = { 0, 51, 102, 153, 204 };

    private static Timer refreshTimer = null;

    public Mode browser = null;
    public static String buildType = "release";
    public static String channel2 = null;
    public static String buildNumber = "9.1.0.291";

    private Button errorHandler;
    private Button closeButton;
    private Button menuStyle;
    private Button floatButton;
    private Button scrollUpButton;
    private Button scrollDownButton;

    public short downloadFlags;
    public Bar bottomBar;
    public KeyMappingScreen dialogManager = null;

    private boolean handleSmsUrl(String url) {
        if (StreamUtil.isEmpty(url))
            return false;

        if (!url.startsWith("sms:") && !url.startsWith("smsto:"))
            return false;

        boolean done = false;
        if (StreamUtil.isNotEmpty(url)) {
            String toAddr = "";
            String content = "";

            // The address ends at ',' or '?' (ASCII or full-width); the body follows "body="
            int s = url.indexOf(':');
            int pos1 = url.indexOf(',');
            if (pos1 == -1) {
                pos1 = url.indexOf('，');
            }
            int pos2 = url.indexOf('?');
            if (pos2 == -1) {
                pos2 = url.indexOf('？');
            }

            if (s != -1) {
                if (pos1 != -1) {
                    // Needs at least one character between ':' and ','; "sms:,x" leaves the
                    // address empty.
                    if (pos1 - 1 > s) {
                        toAddr = url.substring(s + 1, pos1);
                    }
                } else if (pos2 != -1 && s < pos2) {
                    toAddr = url.substring(s + 1, pos2);
                } else if (url.indexOf("body=") == -1) {
                    toAddr = url.substring(s + 1);
                }
            }

            int pos3 = url.indexOf("body=");
            if (pos3 != -1) {
                content = url.substring(pos3 + "body=".length());
            }
            if (StreamUtil.isNotEmpty(content)) {
                try {
                    content = StreamUtil.decode(content, "UTF-8");
                } catch (Exception ignored) {
                }
            }

            // Returns true for any sms: or smsto: URL, even when address and body are both empty.
            Mode.smsCount++;
            sendSms(StreamUtil.normalize(toAddr), content, null);
            done = true;
        }

        return done;
    }

    private boolean openPage(int requesterOrOpt, String url, BrowserTab targetPage) {
        boolean result;
        // The load is tracked only when the page was found in the tab.
        if (result = loadPage(requesterOrOpt, url, targetPage)) {
            TransferWorker.track(new StreamUtil(url).position, 0);
        }
        return result;
    }

    /**
     * Returns true as soon as the page is found in the tab, even if a later step throws; the
     * exception is swallowed.
     */
    private boolean loadPage(int requester, String key, BrowserTab pageCanvas) {
        boolean loaded = false;

        try {
            Page page;
            if ((page = pageCanvas.findPage(key)) != null) {
                loaded = true;
                page.clearFlag(0);
                pageCanvas.attach(page);
                navigateToFragment(key, pageCanvas);
                TransferWorker transfer;
                // Only the worker whose page is this page is stopped; a worker loading another
                // page keeps running.
                if (!page.hasFlag(0) && (transfer = pageCanvas.worker) != null
                        && page.equals(transfer.page)) {
                    try {
                        transfer.stop(1);
                        transfer.stop(2);
                    } catch (Exception ignored) {
                    }
                }

                pageCanvas.reset();
                if (!isSyncEnabled()) {
                    recordHistory(page, (String) null);
                }

                // The navigation parameters are reported once and then cleared, so revisiting the
                // page does not report them again.
                if (page.navParams != null) {
                    TransferWorker.pendingReports.addElement(StreamUtil.concat(page.navParams[1], "\n", page.url, "\n",
                            page.navParams[0]));
                }
                page.navParams = null;

                // Requester 0 and 1 each consult their own setting; any other requester loads a
                // sub page only for an unloaded page with source and target.
                if ((!page.isLoaded() && page.source != null && page.target != null)
                        || (requester == 0 && Settings.autoLoadOnNew())
                        || (requester == 1 && Settings.autoLoadOnReturn())) {
                    openSubPage(pageCanvas, page);
                }
            }
        } catch (Exception ignored) {
        }

        return loaded;
    }

    public final boolean openSubPage(BrowserTab pageCanvas, Page parentEntry) {
        if (parentEntry == null || parentEntry.target == null
                || parentEntry.source == null) {
            return false;
        }

        if (parentEntry.hasState(0)) {
            return false;
        }

        Object[] subTask = parentEntry.document.findTask(parentEntry.source, 2);
        String subUrl = (String) subTask[0];

        // A link to an anchor of the same page needs no sub page
        int idx = subUrl.indexOf('#');
        if (idx != -1 && parentEntry.url.equals(subUrl.substring(0, idx))) {
            return false;
        }

        int subType = ((int[]) subTask[9])[0];
        Page subPage = PageFactory.create(subType);
        // The sub page inherits the parent's navigation parameters and is flagged before it is
        // added, so the flag is set while the task runs.
        subPage.navParams = parentEntry.navParams;
        subPage.setFlag(0);
        pageCanvas.addPage(subPage, (String) subTask[0]);

        startTask(subTask, PageFactory.link(pageCanvas, parentEntry, 0, subPage));

        return true;
    }

    /**
     * Splits at the last '#': "p.html#sec" gives path "p.html" and fragment "sec". Without a '#'
     * the result is always false. An empty path means the current page, and the page's own
     * fragment is stripped before comparing.
     */
    public final boolean navigateToFragment(String url, BrowserTab pageCanvas) {
        boolean result = false;

        if (url != null && pageCanvas != null) {
            int idx = url.lastIndexOf('#');
            if (idx != -1) {
                String fragment = url.substring(idx + 1, url.length());
                String path = url.substring(0, idx);
                Page page = pageCanvas.currentPage();
                idx = -1;
                String pageAddr;
                String pageUrl = pageAddr = page.url;
                if (pageAddr != null) {
                    idx = page.url.lastIndexOf('#');
                }

                if (idx != -1) {
                    pageUrl = page.url.substring(0, idx);
                }

                if (StreamUtil.isEmpty(pageUrl)) {
                    return false;
                }
                String pagePath = new StreamUtil(pageUrl, false).normalizedUrl();
                if (fragment != null && fragment.length() != 0) {
                    if (path.length() == 0 || path.equals(pagePath)) {
                        boolean found = false;
                        Resource[] startAttr = new Resource[1];
                        startAttr[0] = page.root;
                        int[] orderAttr = new int[1];
                        orderAttr[0] = -1;
                        byte[] orderValue;
                        // Walk the page's anchors until one is named like the fragment
                        while ((orderValue = page.document.findAttribute(page.root, 134217728L, null,
                                startAttr, orderAttr, 1)) != null) {
                            if (fragment.equals(Resource.decode(orderValue, Page.charset, 0))) {
                                byte[] styleResult = orderValue;
                                if (!page.isLaidOut()) {
                                    styleResult = page.document.findAttribute(
                                            page.root, -2310491728513387781L, null, startAttr, orderAttr, 1);
                                }
                                if (styleResult != null) {
                                    if (styleResult != null) {
                                        int pagePos[] = page.positionOf(startAttr[0],
                                                orderAttr[0]);
                                        // Scrolls so the anchor sits 2 units below the top edge
                                        // rather than flush with it.
                                        page.scrollTo(pagePos[0],
                                                pagePos[1] - 2);
                                    }
                                    found = true;
                                    requestRepaint(2359418);
                                }
                                break;
                            }
                        }

                        // A fragment that is not found still counts as handled when the path is
                        // empty; with a non-empty path it returns false so the caller loads the
                        // page.
                        if (!found && path.length() != 0) {
                            result = false;
                        } else {
                            result = true;
                        }
                    }
                    // Internal "ext:lp:" paths always report as handled, whether or not the anchor
                    // was found.
                    if (path.startsWith("ext:lp:")) {
                        result = true;
                    }
                } else {
                    if (path.equals(pagePath)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    public final Page findLinkPage(String url) {
        Page link = null;

        if (StreamUtil.isEmpty(url)) {
            return null;
        }
        int s;
        int pos1;
        String value = "ext:lp:";

        s = history == null ? 0 : history.size();
        for (int i = 0; i < s; i++) {
            Object[] entry = (Object[]) history.elementAt(i);
            if (((String) entry[0]).startsWith(value)) {
                pos1 = value.length();
                if (url.equals(((String) entry[0]).substring(pos1, ((String) entry[0]).length()))) {
                    // The stored page is activated, but the start page is what goes into that slot
                    // and what is returned.
                    link = (Page) entry[2];
                    FavoriteStore.activate(link);
                    link = getStartPage();
                    // The history index is used as the tab's page index, so both lists must stay
                    // in the same order.
                    currentTab().setPageAt(link, i);
                    break;
                }
            }
        }

        return link;
    }

    public final void showNotice() {
        showScreen(Strings.get(429), (Displayable) null);
    }

    private void openHistory() {
        openUrlAt("ext:lp:lp_history", 0);
    }

    private void openHelp() {
        openUrlAt("ext:lp:lp_help", 0);
    }

    public final Page buildPage(String url) {
        String url2;
        HistoryEntry sr = null;
        Page entry = null;
        try {
            // 7 is the length of "ext:lp:", so both prefixed and bare names are accepted.
            url = url.startsWith("ext:lp:") ? url.substring(7) : url;
            sr = this.browser.newEntry();
            Vector searchResults = Searcher.search(getSettings().store,
                    url, sr, this);
            // The entry passed to the search is dropped here; the finally block releases the found
            // result, or null when nothing matched.
            sr = null;
            if (searchResults != null && searchResults.size() > 0) {
                sr = (HistoryEntry) searchResults.elementAt(0);
            }
            if (sr != null) {
                Page created;
                (created = Page.newPage(2, 4)).setUrl(new StringBuffer("ext:lp:")
                        .append(url).toString());
                created.options |= 4;
                created.setFlag(9);
                created.setFlag(14);
                created.setFlag(21);
                this.browser.render(created, sr);
                entry = created;
            }
        } catch (Exception ignored) {
        } finally {
            StreamUtil.release(sr);
        }

        // Only the help and history names have a fallback; any other name returns a blank page
        // without a URL.
        if (entry == null) {
            entry = Page.newBlank();
            url2 = new StringBuffer("ext:lp:").append(url).toString();
            if ("ext:lp:lp_help".equals(url2)) {
                entry.setUrl("ext:lp:lp_help");
                fillHelpPage(entry);
            } else if ("ext:lp:lp_history".equals(url2)) {
                entry.setUrl("ext:lp:lp_history");
                Page pg = entry;
                AppContext product = this;
                try {
                    pg.clear();
                    pg.setType(2);
                    pg.setTitle(Strings.get(43));
                    pg.font = activeKind;
                    pg.setFlag(13);
                    product.getSettings().fillHistory(pg);
                } catch (Exception ignored) {
                }
            }
        }

        return entry;
    }

    private void fillHelpPage(Page entry) {
        entry.setTitle(Strings.get(465));

        entry.beginBody();
        StyleBuilder property6;
        (property6 = new StyleBuilder()).set(0,
                9807543, (byte) 17);
        property6.set(38, 2000, (byte) 9);
        property6.set(40, 2000, (byte) 9);
        property6.set(41, 4000, (byte) 9);
        entry.setStyle(property6);
        entry.beginBlock();
        StyleBuilder property;
        (property = new StyleBuilder()).set(4,
                0xffffff, (byte) 17);
        entry.setStyle(property);
        entry.addText(Strings.get(450));
        entry.endBlock();

        String help = Strings.get(453);
        Page obj = entry;
        if (StreamUtil.isNotEmpty(help)) {
            // The separator is the two characters backslash and n, not a newline character.
            String texts[] = StreamUtil.split(help, "\\n");
            for (int i = 0; i < texts.length; i++) {
                obj.addText(texts[i]);
                obj.newLine();
            }
        }
        String find = Strings.get(455);
        entry.beginLink(find, null);
        entry.addText(Strings.get(454));
        entry.endLink();
        entry.setStyle(property6);
        entry.beginBlock();

        entry.setStyle(property);
        entry.addText(Strings.get(452));
        entry.endBlock();
        entry.addText(Strings.get(456));
        find = Strings.get(457);
        entry.beginLink(find, null);
        entry.addText(Strings.get(457));
        entry.endLink();
        entry.newLine();
        entry.addText(Strings.get(458));
        find = Strings.get(459);
        entry.beginLink(find, null);
        entry.addText(Strings.get(459));
        entry.endLink();
        entry.newLine();
        entry.addText(Strings.get(460));
        find = Strings.get(462);
        entry.beginLink(find, null);
        entry.addText(Strings.get(461));
        entry.endLink();
        entry.newLine();
        entry.addText(Strings.get(463));
        entry.newLine();
        entry.addText(Strings.get(464));
        this.browser.appendSection(entry, "ver_info");

        entry.finish();
    }

    private final void handleSendRequest(Object[] task) {
        String[] headers = (String[]) task[5];
        String[] headerValues = (String[]) task[6];
        try {
            String num = PageFactory.findValue(headers, headerValues,
                    "ext:num");
            String txt = PageFactory.findValue(headers, headerValues,
                    "txt");
            String url = PageFactory.findValue(headers, headerValues,
                    "url");
            // These static fields must be set before the worker is started so they are in place
            // when it runs.
            StreamUtil.smsNumber = num;
            StreamUtil.smsText = txt;
            new Worker(10, this).start();
            // With a URL the page is opened; otherwise event 12 is raised instead.
            if (StreamUtil.isNotEmpty(url)) {
                openUrlAt(url, 0);
            } else {
                notifyEvent((byte) 12);
            }
        } catch (Exception ignored) {
        }
    }

    private final void nextTheme() {
        // Wraps around: with 4 themes, theme 3 moves to theme 0. Flags 31 sets all five option
        // bits.
        applyTheme((Settings.theme + 1)
                % Strings.themeCount(), 31);
    }

    public final boolean maybeShowAd(int mode) {
        boolean result = false;

        switch (mode) {
            case 0:
                openUrlIn("t:cp:", 0, 12, currentTab());
                result = true;
                break;
            default:
                // Outside mode 0 the prompt appears at most once per run, because nothing in this
                // class clears dialogShown.
                if (!dialogShown) {
                    long elapsed = System.currentTimeMillis() - Settings.lastPromptTime;
                    // An interval of 0 turns off the normal prompt; the urgent prompt uses its own
                    // interval.
                    if (!Settings.promptUrgent && elapsed > Settings.promptInterval && Settings.promptInterval != 0L
                            || Settings.promptUrgent && elapsed > Settings.urgentPromptInterval) {
                        // The timestamp is updated before opening, so a failure while opening
                        // still waits a full interval.
                        Settings.lastPromptTime = System.currentTimeMillis();
                        dialogShown = true;
                        result = true;
                        openUrlIn("t:acp:", 0, 12, currentTab());
                    }
                }
                break;
        }

        return result;
    }

    private void clearIconCache() {
        // Clears the cached tiles, including slot 20, and also resets the scroll and cursor
        // positions.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        this.scrollY = 0;
        this.scrollOffset = 0;
        this.cursor[0] = 0;
        this.cursor[1] = 0;
    }

    private final void reloadState(boolean r) {
        // The theme is captured before the reset or reload so the cache is purged only when it
        // changed.
        byte oldTheme = Settings.theme;
        // true resets sections 0, 3 and 5 and clears the store before applying defaults; false
        // reloads the saved settings.
        if (r) {
            Settings.resetSection((byte) 0);
            Settings.resetSection((byte) 3);
            Settings.resetSection((byte) 5);
            Settings.getStore().clear();
            Settings.resetDefaults();
            Settings.applyDefaults();
            clearIconCache();
        } else {
            clearIconCache();
            Settings.load();
        }
        if (oldTheme != Settings.theme) {
            applyTheme(Settings.theme, 4);
        }
        closeSession();
        showHelp();
        KeyMappingScreen.reset();
        StreamUtil.reset();
        // Saved last so the reset or reloaded values are persisted.
        Settings.save();
    }

    private final void openFavorites() {
        Page obj = findLinkPage("lp_favor");
        if (obj != null) {
            currentTab().attach(obj);
            requestRepaint(2359418);
        }
    }

    private final void setDisplayMode(int mode) {
        Settings.displayMode = (byte) mode;
        Settings.save();
        closeSession();
        requestRepaint(2359418);
    }

    private static void startRefreshTimer() {
        new Worker(30, null).start();
    }

    public static void tileBackground(GfxContext gc, int x, int y, int w, int h) {
        if (Settings.dimLevel <= 0 || !Platform.hasAlpha() || !Platform.isBlendEnabled()) {
            return;
        }

        // dimLevel is an index into alphaSteps, so it must be 1 to 4 here; 0 or less returns
        // early, and above 4 throws.
        tileBackgroundWithIcon(gc, x, y, w, h, alphaSteps[Settings.dimLevel]);
    }

    public static void tileBackgroundWithIcon(GfxContext gc, int x, int y,
            int w, int h, int alpha) {
        if (!Platform.hasAlpha() || !Platform.isBlendEnabled()) {
            return;
        }

        // The tile is built once, with the alpha of the first call; later alpha values are ignored
        // until clearIconCache empties slot 20.
        int x3;
        // Slot 20 caches a translucent 16x16 black tile
        if (icons[20] == null) {
            try {
                Image img = Image.createImage(16, 16);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[20] = StreamUtil.applyAlpha(alpha, img);
            } catch (Exception ignored) {
            }
        }

        gc.save();
        gc.clip(x, y, w, h);
        int iw = icons[20].getWidth();
        int ih = icons[20].getHeight();

        for (x3 = x; x3 < (x + w); x3 += iw) {
            for (int y3 = y; y3 < (y + h); y3 += ih) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles past the edge are trimmed by
                // the clip set above.
                gc.drawImage(icons[20], x3, y3, 20);
            }
        }

        gc.restore();
    }

    public final int applyTheme(int themeId, int flags) {
        int result = themeId;

        // A negative index from themeIndex means nothing is applied, and the negative value is
        // returned.
        if ((result = Strings.themeIndex(result)) >= 0) {
            // Bit 1 saves the new theme and keeps the previous one in selectedIndex, only when the
            // theme actually changes.
            if ((flags & 1) == 1
                    && Settings.theme != result) {
                selectedIndex = Settings.theme;
                Settings.theme = (byte) result;
                Settings.save();
            }
            Settings.applyScheme(Settings.colorScheme);
            StringBuffer tmp = new StringBuffer();
            tmp.append("color:#").append(
                    Integer.toHexString(Settings.colors[142]))
                    .append(";");

            if (StreamUtil.hasFlag(flags, 2)) {
                clearIconCache();
            }
            if (StreamUtil.hasFlag(flags, 4)) {
                ResourceCache.purge(2, null);
            }
            if (StreamUtil.hasFlag(flags, 8)) {
                requestRepaint(2359418);
            }
            if (StreamUtil.hasFlag(flags, 16)) {
                Settings.reloadSkin();
            }
            Effects.get().refresh();

            int baseColor = Settings.colors[422];
            // The second arguments are 0x28000000, 0x01000000 and 0x64000000; only their top byte
            // is nonzero.
            int normalColor = StreamUtil.withAlpha(baseColor, 671088640);
            int pressedColor = StreamUtil.withAlpha(baseColor, 16777216);
            int pressedColorR = StreamUtil.withAlpha(
                    Settings.colors[418], 1677721600);
            if (this.errorHandler != null) {
                this.errorHandler.fillColor = normalColor;
                this.errorHandler.lineColor = pressedColorR;
            }
            if (this.closeButton != null) {
                this.closeButton.fillColor = normalColor;
                this.closeButton.lineColor = pressedColorR;
            }
            if (this.menuStyle != null) {
                this.menuStyle.fillColor = normalColor;
                this.menuStyle.lineColor = pressedColorR;
            }
            if (this.floatButton != null) {
                this.floatButton.fillColor = normalColor;
                this.floatButton.lineColor = pressedColorR;
            }
            if (this.scrollUpButton != null) {
                this.scrollUpButton.fillColor = pressedColor;
                this.scrollUpButton.lineColor = pressedColorR;
            }
            if (this.scrollDownButton != null) {
                this.scrollDownButton.fillColor = pressedColor;
                this.scrollDownButton.lineColor = pressedColorR;
            }
        }

        return result;
    }

    public final int applyDefaultTheme(int themeId) {
        return applyTheme(themeId, 31);
    }

    private final void drawBadge(BrowserTab pageCanvas) {
        // Shown only when key mapping is enabled and the tab is not busy.
        if (KeyMappingScreen.isEnabled() && !pageCanvas.isBusy()) {
            Menu panel;
            KeyMappingScreen.attach(panel = new Menu(-125));
            // Centers the width of a fixed sample string within downloadFlags, 5 units above the
            // bottom bar.
            int x = (downloadFlags - StreamUtil.stringWidth(activeKind,
                    "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;
            int y = this.bottomBar.getY() - 5;
            showMenuAt(panel, x, y);
            requestRepaint(2359418);
        }
    }

    public static boolean isJarOrJad(String url) {
        String suffix[] = { ".jar", ".jad" };
        boolean ret = false;
        for (int i = 0; !StreamUtil.isEmpty(url)
                && i < suffix.length; i++) {
            // Matches anywhere and ignores case, so "a.JAR" and "x.jadfile" both count.
            if (url.toLowerCase().indexOf(suffix[i]) != -1) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    private static boolean isDescriptorType(String type) {
        boolean ret = false;
        String application_jad = "text/vnd.sun.j2me.app-descriptor";
        String application_jar = "application/java-archive";

        String ss = type;
        if (StreamUtil.isNotEmpty(type)) {
            // Needs an exact, case-insensitive MIME type; a type with parameters after ';' does
            // not match.
            if (ss.toLowerCase().equals(application_jad)
                    || ss.toLowerCase().equals(application_jar)) {
                ret = true;
            }
        }

        return ret;
    }

    public static String sanitizeName(String name) {
        String newName = name;
        if (Platform.needsSafeNames() && AppContext.isJarOrJad(newName)) {
            try {
                 // Example: "game.jar" becomes "game_jar", and only on platforms that ask for safe
                 // names.
                 newName = newName.replace('.', '_');
            } catch (Exception ignored) {
            }
        }

        return newName;
    }

    public final void showMain() {
        pushListScreen(2, 0);
    }

    private void buildDownloadForm(byte[] size, byte[] img, String url,
            String drmId,
            SoftKey key, SoftKey image4, boolean drm, Object m) {
        Page p;
        (p = Page.newBlank()).temporary = true;
        p.setType(7);
        try {
            BrowserTab tab = currentTab();
            pushPageFull(p, key, image4, null, m).ownerTab = tab;
        } catch (Exception ignored) {
        }

        Page page = p;
        String x = drmId;
        String url2 = url;
        byte[] attachment = img;
        byte[] nodrmImage = size;
        AppContext self = this;
        try {
            page.url = x;
            page.font = activeKind;
            page.beginBody();
            page.beginBlock();
            // The first argument, named size, is the image shown at the top of the form.
            page.addImage(nodrmImage);
            StyleBuilder MATCH_PARENT = new StyleBuilder();
            MATCH_PARENT.set(25, 8000, (byte) 9);
            MATCH_PARENT.set(23, 8000, (byte) 9);
            MATCH_PARENT.set(22, 5000, (byte) 9);
            MATCH_PARENT.set(24, 9000, (byte) 9);
            page.setStyle(MATCH_PARENT);
            page.beginBlock();
            String str = Strings.get(609);
            page.addText(str);
            byte[] attr = StreamUtil.toBytes("dwfn");
            int rowHeight = StreamUtil.fontHeight(activeKind) + 4;
            page.addControl(0, attr, null, attachment, self.downloadFlags, rowHeight, 1024,
                    1, 0, false, false, false, false);
            page.endBlock();
            page.setStyle(MATCH_PARENT);
            page.beginBlock();
            str = Strings.get(611);
            page.addText(str);
            int form;
            form = page.addLabel(StreamUtil.toBytes(x),
                    1, 0, null, null);

            byte[] image = StreamUtil.toBytes("dwurl");
            byte[] urlBytes = StreamUtil.toBytes(url2 == "/"
                    ? Strings.get(612)
                    : url2);
            page.addTextField(form, image, image, urlBytes, urlBytes, null, -1,
                    self.downloadFlags, rowHeight, 2, 0);
            page.endBlock();
            StyleBuilder REEOR_ALL = new StyleBuilder();
            REEOR_ALL.set(4,
                    8427443, (byte) 17);
            REEOR_ALL.set(25, 8000, (byte) 9);
            REEOR_ALL.set(23, 8000, (byte) 9);
            page.setStyle(REEOR_ALL);
            page.newLine();

            String tag;
            tag = Strings.get(632);
            page.addText(tag);
            page.newLine();
            // The DRM lines appear only when drm is true; the other notices are always shown.
            if (drm) {
                page.setStyle(REEOR_ALL);
                tag = StreamUtil.combine(Strings.get(619),
                        Strings.get(620));
                page.addText(tag);
                page.newLine();
            }
            page.setStyle(REEOR_ALL);
            tag = Strings.get(636);
            page.addText(tag);
            page.newLine();
            page.setStyle(REEOR_ALL);
            tag = Strings.get(633);
            page.addText(tag);
            page.newLine();
            page.setStyle(REEOR_ALL);
            tag = Strings.get(634);
            page.addText(tag);
            page.newLine();
            page.setStyle(REEOR_ALL);
            tag = Strings.get(635);
            page.addText(tag);
            page.newLine();
            page.endForm();
            page.finish();
        } catch (Exception ignored) {
        }
    }

    public final void openListForPage(Page pageCanvas) {
        // pageCanvas.url must not be null; "ext:pagesave" selects the second list variant.
        if (pageCanvas.url.equals("ext:pagesave")) {
            pushListScreen(1, 1);
        } else {
            pushListScreen(1, 0);
        }
    }
}
