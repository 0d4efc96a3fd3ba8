package unnamed;

import java.util.Vector;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One tab of the browser, or a layer shown over the tabs (kind 1 a dialog, kind 2 a full-screen
 * page): its pages with back and forward, the workers loading into it, its place on the screen,
 * its soft keys and the screen (FileBrowser, TransferScreen, bookmarks) that owns it. The statics
 * build the rows of list pages and draw them.
 */
public final class BrowserTab {

    // ---- keys of row data (Resource.readIndex): the row's place in the page's vectors
    /** Index into page.entries (rows of FileBrowser and list pages). */
    public static final int keyField = 16;
    /** Index into page.actionData (rows of TransferScreen and Mode). */
    public static final int actionKey = 17;
    /** Index into page.ids (menu rows; bookmark rows). */
    public static final int offsets = 18;
    /**
     * This key marks a menu row's flag; 1 detaches the layer before the row's event.
     */
    private static final int flagKey = 19;
    /** Row kind of a menu item of a menu page (addMenuItem). */
    private static final int MENU_ROW = 58;

    /**
     * Ids count up from 1 across all tabs and are never reused.
     */
    private static int lastId;

    public AppContext context;
    /** 0 a tab, 1 a dialog, 2 a full-screen layer. */
    public byte kind;
    public SoftKey leftSoftKey, rightSoftKey, middleSoftKey;
    /** The tab under this layer. */
    public BrowserTab parent;
    /** The screen that owns this tab's page and gets its keys first. */
    public BaseScreen overlay;
    /** True while the screen has a key of this tab (a key it hands back is the tab's own). */
    private boolean inScreen;
    /** A context menu open on the tab. */
    public Menu popup;

    /** The pages in visiting order; index is the one shown. */
    public final Vector pages = new Vector();
    /**
     * The index is -1 exactly while no page is held.
     */
    private int index = -1;

    /** The worker loading a page into this tab, one waiting for it, one whose reply is a file. */
    public TransferWorker loader, pendingWorker, download;
    /** 0 idle, 1 loading, 2 shown, 3 stopped. */
    public int loadState;
    /** Layout state: 0 full, 4 popup. */
    public int state;
    /** Data of the download form shown in this tab (String[] of the file, or the list of a batch). */
    public Object pendingDownload;
    public Object formData;
    public byte[] downloadData;
    /** The page the save-page form saves. */
    public Page savePage;
    /** The zoom label chosen for the page's image. */
    public SoftKey savedKey;

    // ---- geometry (screen pixels)
    public int top, height, width = 240;
    /** Width the content asks for (the view gets the smaller of it and the screen). */
    public int contentHeight = 240;
    /** Height of the frame around the page (title bar and border) of a layer. */
    public int size;
    /** Where the page area starts: x, y, the title bar above it, and its screen y. */
    public int offsetX, offsetY, marginY, topOffset;
    /** The frame's top-left on the screen (the border of a popup is drawn around it). */
    public int x, y;
    /** The tab shows the bottom command bar. */
    public boolean showsBar;
    private boolean visible = true;
    private final int id;

    public BrowserTab(AppContext context) {
        this(context, (byte) 0, null, null, null);
    }

    public BrowserTab(AppContext context, byte kind, SoftKey left, SoftKey right) {
        this(context, kind, left, right, null);
    }

    public BrowserTab(AppContext context, byte kind, SoftKey left, SoftKey right, SoftKey middle) {
        this.context = context;
        this.kind = kind;
        this.leftSoftKey = left;
        this.rightSoftKey = right;
        this.middleSoftKey = middle;
        // Only plain tabs show the bottom bar.
        this.showsBar = kind == 0;
        this.id = ++lastId;
        if (context != null) {
            width = contentHeight = context.getWidth();
            height = context.getHeight();
            // A viewportHeight of 0 means the canvas is not laid out yet, so the tab keeps top 0
            // and the full screen height.
            if (kind == 0 && context.viewportHeight > 0) {
                // a tab takes the content area between the top bars and the bottom bar
                top = context.getContentHeight();
                height = context.viewportHeight - top;
            }
        }
        relayout();
    }

    private static AppContext app(BrowserTab t) {
        // A tab without a context falls back to the canvas static.
        return t != null && t.context != null ? t.context : WebClient.canvas;
    }

    // ---- pages

    /** The page shown (for the start page, the entry it shows). */
    public final Page getPage() {
        Page p = index >= 0 && index < pages.size() ? (Page) pages.elementAt(index) : null;
        // A page with tabs (the start page) yields the Page in slot 2 of its selected entry. A
        // selection out of range yields the page itself.
        if (p != null && p.tabs != null && p.selectedEntry >= 0 && p.selectedEntry < p.tabs.size()) {
            Object[] e = (Object[]) p.tabs.elementAt(p.selectedEntry);
            if (e.length > 2 && e[2] instanceof Page) {
                return (Page) e[2];
            }
        }
        return p;
    }

    public final Page currentPage() {
        return getPage();
    }

    public final Page getCurrentPage() {
        return getPage();
    }

    /** The page before the shown one, or null. */
    public final Page getPreviousPage() {
        // This is the raw element of pages, never an entry of the start page.
        return index > 0 ? (Page) pages.elementAt(index - 1) : null;
    }

    /** The page of an address among the tab's pages that may be shown again as it is, or null. */
    public final Page findPage(String url) {
        // The search runs newest first, so the latest visit of the address wins. A null url finds
        // nothing.
        for (int i = pages.size() - 1; url != null && i >= 0; i--) {
            Page p = (Page) pages.elementAt(i);
            if (url.equals(p.url) && p.cacheable) {
                return p;
            }
        }
        return null;
    }

    /** Shows a page as the newest of the tab: the pages after the shown one are dropped. */
    public final void setPage(Page page) {
        if (page == null) {
            return;
        }
        // Writes to pages lock the Vector, as freeMemory does.
        synchronized (pages) {
            // Showing the page already shown adds nothing; only layout and soft keys refresh.
            if (index >= 0 && index < pages.size() && pages.elementAt(index) == page) {
                changed();
                return;
            }
            if (index >= 0 && index < pages.size() && !((Page) pages.elementAt(index)).historyKept) {
                // For example, with [A, B, C] and B shown and not kept, B goes, index becomes 0,
                // the loop drops C, and P is added: [A, P].
                pages.removeElementAt(index--); // a page kept out of the history (the waiting page) gives its place
            }
            // Forward pages are dropped: showing P over A in [A, B, C] leaves [A, P].
            while (pages.size() > index + 1) {
                pages.removeElementAt(pages.size() - 1);
            }
            pages.addElement(page); // a page the tab already holds keeps its earlier visits too
            index = pages.size() - 1;
        }
        loadState = 2;
        // Only plain tabs record visits, and none while isSyncEnabled is true.
        if (kind == 0 && !AppContext.isSyncEnabled()
                && (page.url == null || !page.url.startsWith(Settings.serviceUrl))) {
            // a page shown in a browsing tab is a visit (local pages and the service's replies,
            // the commands, are not recorded)
            AppContext.recordHistory(page, null);
        }
        changed();
    }

    /** Shows a page as the newest of the tab, one it has already too (a new visit: only Back and Forward move within the pages). */
    public final void attach(Page page) {
        setPage(page);
    }

    public final void loadPage(Page page) {
        setPage(page);
    }

    public final void showPage(Page page) {
        setPage(page);
    }

    public final void show(Page page) {
        setPage(page);
    }

    public final void store(Page page) {
        setPage(page);
    }

    /** Ends showing p (null when nothing was found): the tab is laid out again. */
    public final void assignPage(Page p) {
        if (p != null) {
            attach(p);
        }
        changed();
    }

    /** Adds a page about to be loaded from url (its address is set). */
    public final void addPage(Page page, String url) {
        // An address the page already has is kept.
        if (page.url == null) {
            page.setUrl(url);
        }
        setPage(page);
    }

    /** Shows the start page on its entry i. */
    public final void setPageAt(Page page, int i) {
        page.selectedEntry = i;
        attach(page);
    }

    /** The page whose entries the start-page menu switches. */
    public final Object currentItem() {
        // Unlike getPage, this is the raw page, not the start page's entry.
        return index >= 0 ? pages.elementAt(index) : null;
    }

    public final void applyToItem(Object item, int entry) {
        if (item instanceof Page) {
            setPageAt((Page) item, entry);
        }
    }

    public final boolean canGoBack() {
        return index > 0;
    }

    public final boolean canGoForward() {
        return index >= 0 && index < pages.size() - 1;
    }

    public final boolean hasHistory() {
        return canGoBack();
    }

    /** Back: the page before is shown again. */
    public final void refreshContent() {
        // Back moves only the index; the later pages stay for Forward.
        if (canGoBack()) {
            index--;
            changed();
        }
    }

    public final boolean hasPendingAction() {
        return canGoForward();
    }

    /** Forward: the page after is shown again. */
    public final void runPendingAction() {
        if (canGoForward()) {
            index++;
            changed();
        }
    }

    /** Goes to the shown page's address again. */
    public final void reload() {
        Page p = getPage();
        if (p != null && p.url != null) {
            app(this).reloadPage(p);
        }
    }

    // ---- state

    public final boolean isStartPage() {
        Page shown = index >= 0 && index < pages.size() ? (Page) pages.elementAt(index) : null;
        Page p = getPage();
        // The raw page has tabs, or the page shown has the address of the local navigation page.
        return shown != null && shown.tabs != null || p != null && "ext:lp:lp_navi".equals(p.url);
    }

    /** Shows a web page (not the start page, not a layer). */
    public final boolean isBrowsing() {
        // the touch layout's state (its tab bar of entries and page buttons): keys keep the soft-key bar
        return kind == 0 && getPage() != null && !isStartPage() && Platform.isTouchUi();
    }

    /** Shows no page with anything in it. */
    public final boolean isBlank() {
        Page p = getPage();
        return p == null || !p.isValid();
    }

    /** Nothing was visited: no page, or just the start page. */
    public final boolean isEmpty() {
        // A tab holding only the start page still counts as empty.
        return pages.size() == 0 || pages.size() == 1 && isStartPage();
    }

    /** The page shown is not from the web (a local or saved page, or none). */
    public final boolean isOffline() {
        Page p = getPage();
        // Only http and https addresses count as the web; a null address is offline.
        return p == null || p.url == null || !(p.url.startsWith("http://") || p.url.startsWith("https://"));
    }

    public final boolean hasContent() {
        Page p = getPage();
        return p != null && p.hasContent();
    }

    public final boolean isBusy() {
        // A waiting worker counts as busy as much as the loader does.
        return loader != null && loader.isActive() || pendingWorker != null && pendingWorker.isActive();
    }

    public final boolean isLoading() {
        return isBusy();
    }

    public final boolean isFailed() {
        return loadState == 3;
    }

    public final boolean isReady() {
        return isReady(true);
    }

    /** The shown page is complete; idle also asks that nothing is loading. */
    public final boolean isReady(boolean idle) {
        Page p = getPage();
        return p != null && p.isLoaded() && (!idle || !isBusy());
    }

    public final boolean isEditing() {
        Page p = getPage();
        return p != null && p.editing;
    }

    public final int getId() {
        return id;
    }

    /** The tab's name in the tab bar: the page's title, else its address. */
    public final String getLabel() {
        Page p = getPage();
        if (p == null) {
            return "";
        }
        String t = p.getTitle();
        return StreamUtil.isEmpty(t) ? (p.url == null ? "" : p.url) : t;
    }

    // ---- workers

    /** The worker now loading into the tab. */
    public final void addWorker(TransferWorker worker) {
        loader = worker;
        // A new loader drops the tab's reference to a waiting worker; it is not stopped here.
        pendingWorker = null;
        loadState = 1;
    }

    public final void setWorker(TransferWorker worker) {
        addWorker(worker);
    }

    public final void setPendingState(int s) {
        loadState = s;
    }

    /** Stops what is loading into the tab. */
    public final void stopLoading() {
        TransferWorker w = loader;
        if (w != null) {
            w.stop(1);
        }
        if (pendingWorker != null) {
            pendingWorker.stop(1);
        }
        loader = pendingWorker = null;
        // The state is 3 (stopped) even when nothing was loading.
        loadState = 3;
    }

    /** Readies the tab for a page shown by its screen: a load in progress stops. */
    public final void prepare() {
        if (isBusy()) {
            stopLoading();
        }
    }

    /** After a page was found among the tab's pages: nothing is loading any more. */
    public final void reset() {
        pendingWorker = null;
        loadState = 2;
    }

    /** Frees the pages before the shown one; true when one was freed. */
    public final boolean freeMemory(int required) {
        boolean freed = false;
        synchronized (pages) {
            // Pages go from the front until the shown one is first, so index ends at 0 and forward
            // pages stay. required is not read.
            while (index > 0) {
                pages.removeElementAt(0);
                index--;
                freed = true;
            }
        }
        return freed;
    }

    /** The tab is closed: its loads stop and its pages go. */
    public final void release() {
        stopLoading();
        pages.removeAllElements();
        index = -1;
        overlay = null;
        // A released tab paints nothing until show, restore or activate makes it visible again.
        visible = false;
    }

    public final void clearSessionData() {
        pendingDownload = formData = null;
        downloadData = null;
        savePage = null;
        download = null;
    }

    public final void clearBuffers() {
        freeMemory(0);
    }

    public final void clearInputs() {
        for (int i = 0; i < pages.size(); i++) {
            ((Page) pages.elementAt(i)).formData = null;
        }
    }

    // ---- geometry

    public final void setState(int s) {
        state = s;
    }

    public final void setTop(int y) {
        top = y;
        relayout();
    }

    public final void setY(int y) {
        setTop(y);
    }

    public final void setHeight(int h) {
        height = h;
        relayout();
    }

    /** The width; a dialog is centred on the screen. */
    public final void setWidth(int w) {
        width = contentHeight = w;
        if (kind == 1) {
            // The dialog is centred: on a 240 px screen a width of 200 gives layout(20), and
            // offsetX 22 inside its 2 px border.
            layout((screenWidth() - w) / 2);
        }
        relayout();
    }

    /** The width the view gets (the callers pass the smaller of the screen and the content's). */
    public final void setViewHeight(int w) {
        width = w;
        relayout();
    }

    /** Places the tab at x. */
    public final void layout(int x) {
        offsetX = x + (kind == 1 ? 2 : 0);
        relayout();
    }

    /** Places the page area under the title bar of a layer and lays the page out to its width. */
    public final void relayout() {
        int pad = kind == 1 ? 2 : 0;
        // Layers get a title bar one line plus 2 px tall, plus the dialog border; plain tabs get
        // none. With a 16 px line, a dialog has marginY 20 and size 22.
        marginY = kind != 0 ? StreamUtil.lineHeight(-1) + 2 + pad : 0;
        size = marginY + pad;
        offsetY = top;
        topOffset = top + marginY;
        x = offsetX - pad;
        y = top;
        Page p = getPage();
        // The page is laid out again only when its width differs, and never to zero or less; a 240
        // px dialog gives the page 236.
        if (p != null && width - 2 * pad > 0 && p.width != width - 2 * pad) {
            p.setWidth(width - 2 * pad);
        }
    }

    public final void show() {
        visible = true;
        relayout();
    }

    /** A dialog is complete: the focus goes to its first item. */
    public final void finish() {
        Page p = getPage();
        // A focus already set is kept.
        if (p != null && p.focusIndex < 0) {
            p.setIndex(0);
        }
        relayout();
    }

    /** Back to the geometry of a tab at rest after something covered it. */
    public final void restore() {
        state = 0;
        visible = true;
        relayout();
        repaint();
    }

    /** The tab became the one shown. */
    public final void activate() {
        visible = true;
        relayout();
        AppContext a = app(this);
        // Before the canvas has its bottom bar, no layout is refreshed.
        if (a != null && a.bottomBar != null) {
            a.refreshLayout(); // its soft keys, e.g. those of a menu again when a page over it closed
        }
        repaint();
    }

    public final void refresh() {
        relayout();
        repaint();
    }

    private void changed() {
        relayout();
        AppContext a = app(this);
        // Soft keys follow only the tab now on screen.
        if (a != null && a.bottomBar != null && a.getCurrentTab() == this) {
            a.updateSoftKeys(); // e.g. Back once a page was loaded or followed
        }
        if (a != null && kind == 0 && a.getTab(a.focusIndex) == this) {
            // the URL bar opens with the address of the web page shown (else string 158)
            Page p = getPage();
            AppContext.currentUrl = p != null && p.url != null && !StreamUtil.isLocal(p.url) ? p.url : Strings.get(158);
        }
        repaint();
    }

    public final void repaint() {
        AppContext a = app(this);
        if (a != null) {
            // This is the same value as BaseScreen2's default eventMask, 0x24007A.
            a.postEvent(2359418);
        }
    }

    private int screenWidth() {
        AppContext a = app(this);
        // The width is 240 when there is no canvas.
        return a != null ? a.getWidth() : 240;
    }

    // ---- drawing

    /** Draws the tab: a layer's frame and title bar, then its page. */
    public final void paint(GfxContext g, int flags) {
        if (!visible) {
            return;
        }
        Page p = getPage();
        int pad = kind == 1 ? 2 : 0;
        int x = offsetX - pad;
        // The graphics state is restored in finally, so a page paint that throws does not leave
        // its changes behind.
        g.save();
        try {
            // A dialog fills its whole frame in the frame colour; the page drawn over it leaves a
            // 2 px border.
            if (kind == 1) {
                g.setColor(0x3385d1);
                g.fillRect(x, top, width, height);
            }
            if (marginY > 0) {
                g.setColor(kind == 1 ? 0x3385d1 : 0xdde8f5);
                g.fillRect(x, top, width, marginY);
                g.setFont(StreamUtil.getFont(-1));
                g.setColor(kind == 1 ? 0xffffff : 0);
                String t = p == null ? null : p.getTitle();
                if (t != null) {
                    g.drawString(t, x + 4, top + pad + 1);
                }
            }
            // For example, a 200 by 150 dialog with marginY 20 and size 22 gives a page area of
            // 196 by 128.
            int w = width - 2 * pad, h = height - size;
            if (p != null && w > 0 && h > 0) {
                p.paint(g, offsetX, topOffset, w, h);
            } else if (w > 0 && h > 0) {
                g.setColor(0xffffff);
                g.fillRect(offsetX, topOffset, w, h);
            }
        } finally {
            g.restore();
        }
    }

    /** The single tab: the focused tab skin across the bar and its label centred on it. */
    public static void drawLabel(GfxContext g, short w, short h, String label) {
        if (label == null) {
            return;
        }
        Font f = StreamUtil.getFont(-1);
        g.tileImage(Settings.icons, 1, 1, w - 2, h - 1, 93, 8);
        g.setFont(f);
        g.setColor(0);
        // The label is centred, but no nearer than 2 px to the left when it is wider than the bar.
        int x = Math.max(2, (w - f.stringWidth(label)) / 2);
        g.drawString(label, x, Math.max(0, (h - f.getHeight()) / 2));
    }

    /** The focus bar behind a row. */
    public static void drawHighlight(GfxContext g, int x, int y, int w, int h) {
        g.setColor(Page.FOCUS_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(Page.FOCUS_BORDER);
        // The -1 keeps the border inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A list row at r {x, y, w, h}: the focus bar (state 1), the icon, then prefix and name in the
     * theme's colour color; true when drawn.
     */
    public static boolean drawItem(GfxContext g, int[] r, int color, String prefix, Image icon, String name,
            int state) {
        if (r == null) {
            return false;
        }
        if (state == 1) {
            drawHighlight(g, r[0], r[1], r[2], r[3]);
        }
        int x = r[0] + 2;
        if (icon != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, with the icon centred vertically in the
            // row.
            g.drawImage(icon, x, r[1] + (r[3] - icon.getHeight()) / 2, 20);
            x += icon.getWidth() + 4;
        }
        Font f = StreamUtil.getFont(-1);
        g.setFont(f);
        g.setColor(color);
        String text = (prefix == null ? "" : prefix) + (name == null ? "" : name);
        g.drawString(text, x, r[1] + (r[3] - f.getHeight()) / 2);
        return true;
    }

    // ---- sizes

    /** A size given for a 24 px line, grown with the phone's font. */
    public static int scale(int v) {
        // The result is never less than v. A 16 px font keeps v; a 22 px font turns 24 into 24 *
        // 30 / 24 = 30.
        return Math.max(v, v * (StreamUtil.fontHeight(-1) + 8) / 24);
    }

    public static int lineHeight(int v) {
        return scale(v);
    }

    public static int getLineHeight(int v) {
        return scale(v);
    }

    /** The height of a list row with an icon. */
    public static int getItemHeight() {
        return scale(24) + 4;
    }

    // ---- rows of list pages

    /** A row whose entry {name, value, data} is drawn by the page's screen (entries, keyField). */
    public static void addRow(Page page, int action, int w, int h, Object[] entry) {
        page.entries.addElement(entry);
        // The row stores the entry's index at the time it is added, so entries must not be removed
        // from before it.
        page.addItem(Resource.pack(action, new Object[]{new Integer(Page.A_TEXT), entry.length > 0 ? entry[0] : null,
                new Integer(keyField), new Integer(page.entries.size() - 1)}), w, h);
    }

    /** A row whose data is drawn and handled by its screen (actionData, actionKey). */
    public static void addAction(Page page, int action, int w, int h, Object data) {
        page.actionData.addElement(data);
        page.addItem(Resource.pack(action, actionKey, page.actionData.size() - 1), w, h);
    }

    /** An item of a menu page: select raises event id; flag 1 closes the menu first. */
    public static void addMenuItem(Page page, String label, Image icon, byte id, byte flag) {
        // The row stores the id's index in page.ids, read back through offsets when it is
        // selected.
        page.ids.addElement(new Integer(id));
        page.addItem(Resource.pack(MENU_ROW, new Object[]{new Integer(Page.A_TEXT), label,
                new Integer(offsets), new Integer(page.ids.size() - 1), new Integer(flagKey), new Integer(flag)}),
                page.width, getItemHeight());
    }

    /** A ticked or unticked box named key ("1" when ticked) and its label. */
    public static void addCheckbox(Page page, String label, String key, boolean checked) {
        byte[] k = StreamUtil.toBytes(key);
        // The box has value "1"; syncEntries counts any non-empty value as ticked.
        page.addCheckbox(0, k, StreamUtil.toBytes(label), StreamUtil.toBytes("1"), 18, 18, checked, false, false,
                false);
        page.addText(" " + label);
        page.newLine();
    }

    public static void addChoice(Page page, String label, String key, String hint, Image icon, String[] options,
            int selected) {
        addChoice(page, label, key, hint, icon, options, selected, 0);
    }

    /** A label and a choice named key whose value is the index of the option; style (how it is offered) is not varied. */
    public static void addChoice(Page page, String label, String key, String hint, Image icon, String[] options,
            int selected, int style) {
        page.addText(label);
        page.newLine();
        StringBuffer o = new StringBuffer();
        for (int i = 0; options != null && i < options.length; i++) {
            // Options are packed as label and index lines: {"A", "B"} becomes "A\n0\nB\n1\n".
            o.append(options[i]).append('\n').append(i).append('\n');
        }
        // A negative selection starts at the first option.
        page.addField(Page.SELECT, 0, key, String.valueOf(Math.max(0, selected)), 0, 0, 0, null,
                o.toString());
        page.newLine();
        if (hint != null) {
            page.addText(hint);
            page.newLine();
        }
    }

    /**
     * A page of boxes, one for each item {label, value, int[]{ticked}} (the page's entries); with an
     * event, its soft keys are OK (that event) and Cancel.
     */
    public static Page createListPage(String title, Vector items, int font, int event) {
        Page page = Page.create();
        page.font = font;
        page.setTitle(title);
        page.beginBody();
        for (int i = 0; items != null && i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            page.entries.addElement(item);
            // Each box is named by its index in items, which syncEntries parses back.
            addCheckbox(page, (String) item[0], String.valueOf(i), ((int[]) item[2])[0] != 0);
        }
        page.endBody();
        if (event >= 0) {
            page.leftSoftKey = new SoftKey(Strings.get(328), (short) event);
            page.rightSoftKey = new SoftKey(Strings.get(324), (short) 24);
        }
        return page;
    }

    /** Shows a list page of boxes over the tabs. */
    public static void showOptions(String title, Vector items, int font, int event) {
        Page page = createListPage(title, items, font, event);
        WebClient.canvas.pushPageFull(page, page.leftSoftKey, page.rightSoftKey, null, null);
    }

    // the boxes of a list page back into its entries
    private static void syncEntries(Page page) {
        if (page == null || page.entries.size() == 0) {
            return;
        }
        // A field whose name is not a number, or is out of range, throws and is skipped, so other
        // fields of the page leave the entries alone.
        String[][] v = page.getFormValues();
        for (int i = 0; i < v[0].length; i++) {
            try {
                int n = Integer.parseInt(v[0][i]);
                Object[] e = (Object[]) page.entries.elementAt(n);
                if (e.length > 2 && e[2] instanceof int[]) {
                    ((int[]) e[2])[0] = v[1][i].length() > 0 ? 1 : 0;
                }
            } catch (Exception ex) {
            }
        }
    }

    /** A page to be loaded again from its address: what it showed goes. */
    public static void prepare(Page page) {
        page.reset();
    }

    // ---- keys

    /**
     * A key for the tab (phase 0 press, 1 repeat, 2 release): a layer's soft keys raise their
     * events, other keys go to the page. flags[0] gets bit 4 when the key is left to the caller.
     */
    public final void handleKey(int gameCode, int phase, int[] flags) {
        if (overlay != null && !inScreen) {
            // the tab's screen sees the key first; what it leaves comes back here through its
            // dispatchEvent (or dispatchKey) and is then the tab's own
            inScreen = true;
            try {
                overlay.dispatchEvent(gameCode, phase, flags);
            } finally {
                inScreen = false;
            }
            return;
        }
        // Soft keys keep their raw codes -6 and -7 after AccessRules.toGameKey.
        if (gameCode == -6 || gameCode == -7) {
            if (kind != 0 && phase == 2) {
                if (AppContext.lastPressedKey != gameCode) {
                    return; // its press went to another screen (a text box's OK): dropped, as runSoftKey does
                }
                SoftKey k = gameCode == -6 ? leftSoftKey : rightSoftKey;
                if (k != null && parent != null && parent.overlay != null) {
                    // a form or dialog of a screen (the file manager's rename, new folder): the
                    // screen takes its soft keys and hands on those it does not know
                    parent.overlay.onCommand(k);
                } else if (k != null) {
                    fire(k);
                }
                return;
            }
            // On a layer only the release acts; press and repeat are taken here without effect. A
            // plain tab leaves soft keys to its caller.
            if (kind == 0 && flags != null) {
                flags[0] |= 4;
            }
            return;
        }
        if (!handlePageKey(gameCode, phase, getPage()) && flags != null) {
            flags[0] |= 4;
        }
    }

    /** A soft key of a layer: its event (Menu opens the layer's menu), with the boxes of a list page taken over first. */
    private void fire(SoftKey k) {
        // The boxes are read first so the event sees the current ticks.
        syncEntries(getPage());
        if (k.id == -89 && app(this).getActiveMenu() != null) {
            // Menu on a layer with a menu of its own (the image zoom levels) opens that menu
            app(this).openMenu(app(this).getActiveMenu());
            return;
        }
        app(this).handleEvent((byte) k.id, (byte) -128, k.data);
    }

    /** An event its screen did not take: handled as a key of the tab. */
    public final void dispatchEvent(int code, int action, int[] extra) {
        // A fresh flags array is made when none is given, so handleKey may set bits without a null
        // check; its result is then dropped.
        handleKey(code, action, extra != null ? extra : new int[]{0});
    }

    /** A soft key its screen did not take raises its event. */
    public final void onCommand(SoftKey command) {
        if (command != null) {
            fire(command);
        }
    }

    /** The tab under this layer (its parent, else the one below it), or this tab. */
    public final BrowserTab getCanvas() {
        if (parent != null) {
            return parent;
        }
        AppContext a = app(this);
        if (a != null) {
            int i = a.pageStack.indexOf(this);
            // The tab is the one below in the page stack, or the focused tab when this layer is
            // first in the stack or not in it.
            BrowserTab t = i > 0 ? (BrowserTab) a.pageStack.elementAt(i - 1) : a.getTab(a.focusIndex);
            if (t != null && t != this) {
                return t;
            }
        }
        return this;
    }

    /** A folder picked for the focused field of the shown page. */
    public final void setPath(String path) {
        Page p = getPage();
        if (p != null && p.focusIndex >= 0) {
            p.setValue(p.focusIndex, path);
            changed();
        }
    }

    /** A key the tab's screen may take first; out[0] is 4 when it did. One the screen hands back is the tab's own. */
    public final void dispatchKey(int action, int phase, int[] out) {
        if (inScreen && action == -2003) {
            // showCurrentMenu's look at the menu key while the screen hands a key back (the key map's
            // menu key in the file manager): the caller opens the menu; run through the key map,
            // the key would open the menu again, without end
        } else if (inScreen) {
            handleKey(action, phase, out);
        } else if (overlay != null && overlay.handleKey(action, phase)) {
            out[0] = 4;
        } else if (overlay == null && getPage() != null && getPage().screen != null
                && getPage().screen.handleKey(action, phase)) {
            // the screen of the page shown (a start page entry's, as the bookmark list's) takes it
            out[0] = 4;
        }
    }

    /** A page action of the key map, for the page shown or the one given. */
    public final void navigate(int action, int phase, Page page) {
        handlePageKey(action, phase, page != null ? page : getPage());
    }

    /**
     * Keys on the page: the page moves its focus and ticks boxes; select opens the focused link,
     * sends the focused form, edits the focused field or runs the focused row. False when not
     * taken.
     */
    public final boolean handlePageKey(int gameCode, int phase, Page page) {
        if (page == null) {
            return false;
        }
        int action = KeyMappingScreen.mapKeyCode(gameCode);
        if (action <= -2031 && action >= -2034) {
            gameCode = action; // a key of the key map's page moves (2, 4, 6, 8), which reaches the tab as its key code
        }
        switch (gameCode) {
            case -2031: // page up
            case -2033: // page down
                // Press and repeat scroll; release does not.
                if (phase != 2) {
                    // A step is the page height less 16 px of overlap, at least 16: a pageHeight
                    // of 200 scrolls 184.
                    page.scrollBy(0, (gameCode == -2031 ? -1 : 1) * Math.max(16, page.pageHeight - 16));
                    changed();
                }
                return true;
            case -2034: // top of page
            case -2032: // bottom of page
                page.scrollTo(0, gameCode == -2034 ? 0 : Integer.MAX_VALUE / 2);
                changed();
                return true;
            case -2035: // select (key 5): only its press reaches the tab
                if (page.handleKey(8, 0)) {
                    changed();
                    return true;
                }
                // Select arrives as a press only, so it is turned into a release of Canvas.FIRE
                // and the action below runs on this press.
                gameCode = 8;
                phase = 2;
                break;
            default:
                break;
        }
        if (page.handleKey(gameCode, phase)) {
            changed();
            return true;
        }
        int command = KeyMappingScreen.getCommand(gameCode);
        // -8888 means the key has no command. Commands run on press only, and not while a menu is
        // showing.
        if (command != -8888 && phase == 0 && !app(this).hasVisibleMenu()) {
            // a key of the key map runs its command
            app(this).handleEvent((byte) command, (byte) -128, null);
            return true;
        }
        // Only select reaches the row actions; its repeats are ignored.
        if (gameCode != 8 || phase == 1) {
            return false;
        }
        byte[] d = page.getCommandBytes();
        if (d == null) {
            return false;
        }
        if (phase == 0) {
            // A press only claims the key; the action runs on release.
            return true;
        }
        // The first byte of the row data is its kind.
        int k = d[0] & 0xff;
        if (k == 54) {
            // a start page entry opens when it is on
            if ((Page.flagsOf(d) & Page.F_OFF) == 0) {
                page.handle(this, d);
            }
            return true;
        }
        if (k == Page.LINK) {
            return page.handle(this, d);
        }
        if (k == Page.SUBMIT) {
            submit(page, d);
            return true;
        }
        if (k == Page.FIELD && "dwurl".equals(Resource.stringOf(d, Page.A_NAME))) {
            // the folder of the download and save-page forms is picked in the file manager
            app(this).openListForPage(page);
            return true;
        }
        if (k == Page.FIELD) {
            edit(page, page.focusIndex, d);
            return true;
        }
        if (k == Page.FILE) {
            app(this).showMain();
            return true;
        }
        if (k == MENU_ROW) {
            int i = Resource.readIndex(d, offsets, 0);
            if (i >= 0 && i < page.ids.size()) {
                if (Resource.readIndex(d, flagKey, 0) == 1) {
                    // With flag 1 the layer is detached before the row's event runs.
                    app(this).detachTab(this, true);
                }
                app(this).notifyEvent((byte) ((Integer) page.ids.elementAt(i)).intValue());
            }
            return true;
        }
        if (k == 60) {
            app(this).getSettings().fetch(true, page, d, null);
            return true;
        }
        return false;
    }

    /** Sends the form of a button: its fields go to the form's address. */
    private void submit(Page page, byte[] d) {
        String[] form = page.getForm(d);
        String[][] v = page.getFormValues();
        Object[] task = PageFactory.create(form[0], 1);
        task[3] = page.url;
        task[5] = v[0];
        task[6] = v[1];
        // a file picked for an upload field goes to the upload service in chunks (TransferScreen.upload,
        // run by the form's worker); the field sends the upload's reference instead of the path
        for (int i = 0; i < page.root.count; i++) {
            byte[] e = page.root.elementAt(i);
            String path = e != null && e[0] == Page.FILE ? page.valueOf(i) : null;
            for (int j = 0; path != null && path.length() > 0 && j < v[0].length; j++) {
                if (v[0][j].equals(Resource.stringOf(e, Page.A_NAME)) && v[1][j].equals(path)) {
                    // One TransferScreen serves every upload field of this submit.
                    if (task[11] == null) {
                        task[11] = new TransferScreen(app(this), page);
                    }
                    v[1][j] = ((TransferScreen) task[11]).queueUpload(path);
                }
            }
        }
        int[] t = (int[]) task[9];
        t[1] = 2;
        // A multipart post gives 1, another post 0, and any method other than "post" gives -1.
        t[3] = "post".equals(form[1]) ? (form[2].startsWith("multipart") ? 1 : 0) : -1;
        app(this).startTask(task, PageFactory.link(this, page, 0, PageFactory.createPage(1)));
    }

    /** A text field is edited in a TextBox; OK puts the text in the field. */
    private void edit(final Page page, final int field, byte[] d) {
        final AppContext a = app(this);
        String value = page.valueOf(field);
        int max = Resource.findAttribute(d, Page.A_SIZE, 0);
        boolean password = (Resource.findAttribute(d, Page.A_FLAGS, 0) & 2) != 0;
        // A field with no size, or size 0, allows 1024 characters.
        final TextBox box = new TextBox(Strings.get(402), null, max > 0 ? max : 1024,
                password ? TextField.PASSWORD : TextField.ANY);
        try {
            // TextBox.setString throws when the value does not fit the size or the constraints,
            // and the box then opens empty.
            box.setString(value);
        } catch (Exception e) {
        }
        final Command ok = new Command(Strings.get(69), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Strings.get(324), Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable s) {
                if (c == ok) {
                    page.setValue(field, box.getString());
                }
                // Both OK and Cancel return to the canvas.
                a.display.setCurrent(a);
                changed();
            }
        });
        a.display.setCurrent(box);
    }

    /** A soft key handed on by the tab's screen. */
    public final void dispatchCommand(SoftKey command) {
        onCommand(command);
    }

    /** A game action pressed on the page shown (8: select its focused item). */
    public final void dispatchAction(int action) {
        Page p = getPage();
        // Only a press is sent to the page.
        if (p != null && p.handleKey(action, 0)) {
            changed();
        }
    }
}
