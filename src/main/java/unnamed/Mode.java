package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.WebClient;

/**
 * The browser's local pages and search engines (AppContext's field browser): the templates of the
 * ext:lp: pages shipped in /lp.txt and updated from the service (command=uc_resource), the start
 * page, the search engines, and the request and reply trees of the cloud download service.
 * <p>
 * A template is UTF-8 lines: "title T", "text T", "link URL LABEL", "history" (the visited pages),
 * "entries NAME" (the start page entries; template NAME holds the first ones),
 * "section NAME" (another template), "version LABEL" (LABEL and the build), "engine ICON NAME URL-WITH-%s"; "#" starts a
 * comment. /lp.txt holds several, each after a "[name]" line. The service answers uc_resource
 * with a NodeCodec chain of list nodes {name (String), template (byte[])}.
 */
public final class Mode {

    /** The address of the cloud download service (the service stand-in). */
    public static String cloudServer = Settings.serviceUrl;
    /** Calls placed from pages (tel: and wtai:) and SMS sent from pages. */
    public static int counter, smsCount;
    /** 1 while sharing a page by SMS is offered. */
    public static int current = 1;
    /** Address prefixes (a String[]) whose loads keep the page's menu open; null for none. */
    public static Object pattern;
    /** Completions the address bar offers (sorted): starts of an address, and ends after a typed ".". */
    public static String[] prefixes = {"http://", "https://", "wap.", "www."};
    public static String[] suffixes = {"com", "net", "org"};

    private final AppContext context;
    /** Resource packages by name: "lp" (shipped templates), "uc_resource" (the service's). */
    public final Hashtable resources = new Hashtable();
    /** Templates by name (byte[]), searched by Searcher. */
    public final Hashtable store = new Hashtable();
    /** Pages and data kept for the session (AppContext.getCacheTable). */
    public final Hashtable cache = new Hashtable();
    /** The tab opened at start. */
    public BrowserTab startTab;
    /** A tab whose soft keys AppContext replaces by Back alone (none is opened here). */
    public BrowserTab homeTab;
    /** The search engines: Object[]{name, URL template with %s, Image}. */
    public final Vector entries = new Vector();
    /** The same engines for the engine submenu. */
    public final Vector windows = entries;
    /** The name of an engine picked from the menu for the next search, or null. */
    public String label;
    private int selected;
    /**
     * volatile because update's thread writes it and isLoading reads it from another thread.
     */
    private volatile boolean updating;

    public Mode(AppContext context) {
        this.context = context;
        // If /lp.txt is missing there is no "lp" entry, and the store holds only the service's
        // templates, if any.
        byte[] shipped = StreamUtil.readResource("/lp.txt", WebClient.midlet);
        if (shipped != null) {
            resources.put("lp", new ResourceEntry("lp", shipped));
        }
        // Templates saved by an earlier update are used from start-up, before any fetch.
        byte[] saved = Storage.read("uc_resource");
        if (saved != null) {
            resources.put("uc_resource", new ResourceEntry("uc_resource", saved));
        }
        // Builds the store and engines now, so local pages can render before an update.
        applyState(false);
    }

    // ---- the resource update

    /** Readies the update: the store goes back to the shipped templates. */
    public final void prepare() {
        ResourceEntry r = (ResourceEntry) resources.get("uc_resource");
        // Only an entry with no data is dropped. Saved service templates stay in the store.
        if (r != null && r.data == null) {
            resources.remove("uc_resource");
        }
        applyState(false);
        context.setStartupStage(10);
    }

    /**
     * Fetches the service's templates on a thread of its own, keeps them (also on the phone), and
     * when open is set shows the start page; a failed update leaves the shipped templates.
     */
    public final void update(final boolean progress, final boolean open) {
        // Set before the thread starts, so isLoading is true as soon as update returns.
        updating = true;
        new Thread(new Runnable() {
            public void run() {
                byte[] body = fetchResources();
                // The body is parsed into a throwaway table just to check it. Only a body that
                // parses is kept and written, so a bad reply leaves the last good package.
                if (body != null && readPackage(body, new Hashtable())) {
                    resources.put("uc_resource", new ResourceEntry("uc_resource", body));
                    Storage.write("uc_resource", body);
                    // Records the time of the last good update.
                    Settings.timestamps[0] = System.currentTimeMillis();
                }
                // Runs even when the update failed, rebuilding from whatever the resources hold.
                applyState(false);
                // Cleared before the start page opens, so it is already false when the page is
                // drawn.
                updating = false;
                if (progress) {
                    context.setStartupStage(90);
                }
                if (open) {
                    Mode.this.open(false);
                    context.setStartupStage(99);
                }
            }
        }).start();
    }

    private static byte[] fetchResources() {
        HttpConnection c = null;
        InputStream in = null;
        try {
            String s = Settings.serviceUrl;
            // A service URL with no '?' gets "?command=uc_resource"; one that already has a query
            // gets "&command=uc_resource".
            c = (HttpConnection) Connector.open(s + (s.indexOf('?') < 0 ? "?" : "&") + "command=uc_resource");
            // Any status but 200 counts as a failed update.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            return StreamUtil.readAll(in, -1, 1024);
        } catch (Throwable t) {
            return null;
        } finally {
            // Both are closed on every path, including the early return.
            StreamUtil.close(in);
            StreamUtil.close(c);
        }
    }

    // a NodeCodec chain of {name, bytes} into to; false when it is not one
    private static boolean readPackage(byte[] body, Hashtable to) {
        try {
            DataNode n = new DataNode();
            NodeCodec.read(new DataInputStream(new ByteArrayInputStream(body)), n);
            // Walks the chain until a node's status is not 0. Nodes whose name is not a String or
            // whose data is not a byte[] are skipped.
            for (; n != null && n.status == 0; n = n.next) {
                Object name = NodeCodec.getChild(n, 0).value;
                Object data = NodeCodec.getChild(n, 1).value;
                if (name instanceof String && data instanceof byte[]) {
                    to.put(name, data);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // "[name]" sections of a text into to
    private static void readSections(byte[] text, Hashtable to) {
        String[] lines = StreamUtil.split(utf8(text), "\n");
        String name = null;
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Lines are trimmed, and lines before the first "[name]" are dropped. If a name
            // repeats, the later section replaces the earlier. For example, "[a]\ntext x\n[b]"
            // gives a = "text x\n" and b = "".
            String line = lines[i].trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                if (name != null) {
                    to.put(name, toBytes(body.toString()));
                }
                name = line.substring(1, line.length() - 1);
                body.setLength(0);
            } else {
                body.append(line).append('\n');
            }
        }
        // The last section has no "[...]" line after it, so it is saved here.
        if (name != null) {
            to.put(name, toBytes(body.toString()));
        }
    }

    /** Rebuilds the template store and the search engines from the resources; reopen shows the start page again. */
    public final void applyState(boolean reopen) {
        Hashtable t = new Hashtable();
        ResourceEntry r = (ResourceEntry) resources.get("lp");
        if (r != null && r.data != null) {
            readSections(r.data, t);
        }
        // Read after the shipped templates, so a service template with the same name replaces the
        // shipped one.
        r = (ResourceEntry) resources.get("uc_resource");
        if (r != null && r.data != null) {
            readPackage(r.data, t);
        }
        // Parsing is done in t outside the lock; the store is only refilled under it.
        synchronized (store) {
            store.clear();
            for (java.util.Enumeration e = t.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                store.put(k, t.get(k));
            }
        }
        // Engines come from the store's "search_engines" template, so they must be read after the
        // store is refilled.
        readEngines();
        if (reopen) {
            context.showNavi();
        }
    }

    /** Shows the start page (ext:lp:lp_navi) in the first tab, opening it when there is none. */
    public final void open(boolean reload) {
        // A new start tab is made when none is kept or every tab is closed. reload only reselects
        // an existing one.
        if (startTab == null || context.openTabs.size() == 0) {
            context.initItems();
            startTab = context.newStartTab();
        } else if (reload) {
            context.selectTab(context.openTabs.indexOf(startTab));
        }
        context.showNavi();
        if (startTab != null) {
            startTab.relayout();
        }
        context.refreshLayout();
    }

    // ---- local pages

    /** An entry for Searcher to fill. */
    public final HistoryEntry newEntry() {
        return new HistoryEntry();
    }

    /** The template of a name, or null. */
    public final Object get(String name) {
        return name == null ? null : store.get(name);
    }

    /** Builds the page from the template the entry names. */
    public final void render(Page page, HistoryEntry entry) {
        page.disableCache(); // built anew each time it is opened: the history or the entries may have changed
        page.beginBody();
        // entry.title names the template; if there is none, the page body stays empty.
        apply(page, (byte[]) store.get(entry.title), 0);
        page.endBody();
    }

    /** Appends the template of a name to a page being built; nothing when there is none. */
    public final void appendSection(Page page, String name) {
        // Starts at depth 1, since the section sits inside a page already being built.
        apply(page, (byte[]) store.get(name), 1);
    }

    public final void appendSection(Page page, String name, AppContext owner) {
        appendSection(page, name);
    }

    /** The visited pages, newest first, each a link; a link to clear them at the end. */
    public final void fillHistory(Page page) {
        page.beginBody();
        history(page);
        page.endBody();
    }

    private static void history(Page page) {
        Vector v = Settings.historyEntries;
        // With no history, one text line is shown and there is no clear link.
        if (v.size() == 0) {
            page.addText(Strings.get(79));
            page.newLine();
        }
        // Walked from the end, so the last-added entry comes first.
        for (int i = v.size() - 1; i >= 0; i--) {
            HistoryEntry e = (HistoryEntry) v.elementAt(i);
            // An entry without a title shows its URL.
            link(page, e.url, StreamUtil.isEmpty(e.title) ? e.url : e.title);
        }
        if (v.size() > 0) {
            link(page, "ext:clear_history", Strings.get(339));
        }
    }

    // the start page entries (DeviceInfo) as rows of kind 54, those that are off in grey; the
    // template named starts a list never kept
    private static void entries(Page page, byte[] first) {
        DeviceInfo d = DeviceInfo.getInstance();
        d.startWith(first == null ? "" : utf8(first));
        for (int i = 0; i < d.entries.size(); i++) {
            // Each row adds an id and carries its position in ids. For example, with 3 ids
            // already, row 0 carries 3.
            page.ids.addElement(new Integer(i));
            page.addItem(Resource.pack(54, new Object[]{new Integer(Page.A_TEXT), ((Object[]) d.entries.elementAt(i))[0],
                    new Integer(BrowserTab.offsets), new Integer(page.ids.size() - 1), new Integer(Page.A_FLAGS),
                    d.getCode(i) == DeviceInfo.SHOWN ? null : new Integer(Page.F_OFF)}), page.width, BrowserTab.getItemHeight());
        }
    }

    private static void link(Page page, String url, String label) {
        page.beginLink(url, null);
        page.addText(label);
        page.endLink();
        page.newLine();
    }

    // the lines of a template into the page; depth stops sections that include themselves
    private void apply(Page page, byte[] template, int depth) {
        // Depths 0..4 are built, and deeper ones are skipped. A section that names itself
        // therefore stops after five levels instead of recursing forever.
        if (template == null || depth > 4) {
            return;
        }
        String[] lines = StreamUtil.split(utf8(template), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int sp = line.indexOf(' ');
            // The command is the text before the first space and arg is the trimmed rest. Unknown
            // commands, "#" lines, blank lines and "engine" lines add nothing.
            String cmd = sp < 0 ? line : line.substring(0, sp);
            String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
            if ("title".equals(cmd)) {
                page.setTitle(arg);
            } else if ("text".equals(cmd)) {
                page.addText(arg);
                page.newLine();
            } else if ("link".equals(cmd)) {
                int q = arg.indexOf(' ');
                // "link ext:x Home" gives url "ext:x" and label "Home". With no label, the URL is
                // also the label.
                link(page, q < 0 ? arg : arg.substring(0, q), q < 0 ? arg : arg.substring(q + 1).trim());
            } else if ("history".equals(cmd)) {
                history(page);
            } else if ("entries".equals(cmd)) {
                entries(page, (byte[]) store.get(arg));
            } else if ("section".equals(cmd)) {
                apply(page, (byte[]) store.get(arg), depth + 1);
            } else if ("anchor".equals(cmd)) {
                page.addAnchor(arg);
            } else if ("version".equals(cmd)) {
                // An empty label shows only the build number.
                page.addText(arg.length() > 0 ? arg + " " + AppContext.buildNumber : AppContext.buildNumber);
                page.newLine();
            }
        }
    }

    // ---- rows of action 60 (links drawn by Mode on pages of screens)

    /** Adds a link row (action 60) to a page; its data is {label, url, target}. */
    public static void addLink(Page page, String url, Object target, String label, int lines, int fontHeight) {
        // Height is fontHeight times lines (at least 1) plus 4. For example, font 12 with 2 lines
        // gives 28.
        BrowserTab.addAction(page, 60, page.width, fontHeight * Math.max(1, lines) + 4,
                new Object[]{label, url, target});
    }

    /** The data {label, url, target} of a link row; open also opens its address. */
    public final Object[] fetch(boolean open, Page page, byte[] action, Object unused) {
        int i = Resource.readIndex(action, BrowserTab.actionKey, 0);
        // An index out of range gives three nulls, so callers can always read d[0..2].
        if (i < 0 || i >= page.actionData.size()) {
            return new Object[]{null, null, null};
        }
        Object[] d = (Object[]) page.actionData.elementAt(i);
        if (open && d[1] != null) {
            context.openUrl((String) d[1]);
        }
        return d;
    }

    /** Select on a link row opens its address. */
    public final void handleAction(Page page, byte[] action, Object data) {
        // Data that is not an Object[], or has no URL, does nothing.
        if (data instanceof Object[] && ((Object[]) data)[1] != null) {
            context.openUrl((String) ((Object[]) data)[1]);
        }
    }

    /** Draws a link row: its label in the link colour, on the focus colour when focused. */
    public final void drawItem(GfxContext g, Page page, byte[] action, int[] r, Object data) {
        if (page.itemState(data) == 1) {
            BrowserTab.drawHighlight(g, r[0], r[1], r[2], r[3]);
        }
        String text = data instanceof Object[] ? (String) ((Object[]) data)[0] : null;
        if (text != null) {
            g.setColor(0x0033cc);
            g.drawString(text, r[0] + 2, r[1] + 2);
        }
    }

    // ---- search engines

    private void readEngines() {
        Vector v = new Vector();
        byte[] t = (byte[]) store.get("search_engines");
        String[] lines = StreamUtil.split(t == null ? "" : utf8(t), "\n");
        for (int i = 0; i < lines.length; i++) {
            String[] w = StreamUtil.split(lines[i].trim(), " ");
            // Only lines with at least four words, "engine" first, and a URL containing %s become
            // engines.
            if (w.length >= 4 && "engine".equals(w[0]) && w[3].indexOf("%s") >= 0) {
                Image icon = null;
                try {
                    // A non-numeric icon leaves the icon null, but the engine is still kept.
                    icon = Strings.getIcon(Integer.parseInt(w[1]));
                } catch (Exception ex) {
                }
                v.addElement(new Object[]{w[2], w[3], icon});
            }
        }
        // Refilled in place under its lock, because windows is this same Vector.
        synchronized (entries) {
            entries.removeAllElements();
            for (int i = 0; i < v.size(); i++) {
                entries.addElement(v.elementAt(i));
            }
        }
        try {
            selected = Integer.parseInt((String) Settings.getStore().get("engine"));
        } catch (Exception e) {
            selected = 0;
        }
        // A stored choice that is missing, not a number or beyond the list (the engines changed)
        // falls back to 0. With no engines, engine() then gives null.
        if (selected < 0 || selected >= entries.size()) {
            selected = 0;
        }
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final int getActiveIndex() {
        return selected;
    }

    /** The resource update is running. */
    public final boolean isLoading() {
        return updating;
    }

    /** Selects an engine and keeps the choice in the settings. */
    public final void setSelectedIndex(int i) {
        // An index out of range is ignored, so setSelection with an unknown engine (indexOf -1)
        // changes nothing.
        if (i >= 0 && i < entries.size()) {
            selected = i;
            Settings.getStore().put("engine", String.valueOf(i));
        }
    }

    public final Image getSelectedIcon() {
        Object[] e = engine();
        return e == null ? null : (Image) e[2];
    }

    private Object[] engine() {
        return selected < entries.size() ? (Object[]) entries.elementAt(selected) : null;
    }

    /** The engine to search with: the one named by label (picked from the menu, used once), else the selected one. */
    public final Object defaultSelection() {
        // label is cleared whether or not it is found. An unknown name falls back to the selected
        // engine.
        if (label != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (label.equals(((Object[]) entries.elementAt(i))[0])) {
                    label = null;
                    return entries.elementAt(i);
                }
            }
            label = null;
        }
        return engine();
    }

    public final void setSelection(Object engine) {
        setSelectedIndex(entries.indexOf(engine));
    }

    /** The URL template (with %s) of the selected engine, or null when there is none. */
    public final String getSearchTemplate() {
        Object[] e = engine();
        return e == null ? null : (String) e[1];
    }

    // ---- the floating button (touch screens)

    public final boolean hasFloatButton() {
        return Platform.isTouchDevice();
    }

    /** The floating button opens the options menu. */
    public final void showFloatMenu() {
        context.showCurrentMenu(-1, -1, false);
    }

    // ---- addresses

    /** Whether a page may change settings: a local page or one of the service. */
    public static boolean isKnown(String url) {
        return url != null && (url.startsWith("ext:") || url.startsWith(Settings.serviceUrl));
    }

    /** Whether url starts with one of the prefixes in pattern (a String[]). */
    public static boolean matches(Object pattern, String url) {
        // A pattern that is not a String[], including null, matches nothing. Null prefixes are
        // skipped.
        if (!(pattern instanceof String[]) || url == null) {
            return false;
        }
        String[] p = (String[]) pattern;
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null && url.startsWith(p[i])) {
                return true;
            }
        }
        return false;
    }

    // ---- the cloud download service (requests as the service stand-in reads them)

    /** The request tree: child 0 is the chain of requests starting at body. */
    public static DataNode createRequest(DataNode body) {
        return new DataNode(new DataNode[]{body});
    }

    /** An empty tree for NodeCodec.read to fill with a reply. */
    public static DataNode createResponse() {
        return new DataNode();
    }

    /**
     * Children are [type, id, args...]. For example, createDeleteRequest gives {3, id, cloudId,
     * deleteFile}.
     */
    private static DataNode request(int type, String id, Object[] args) {
        DataNode[] c = new DataNode[2 + args.length];
        c[0] = new DataNode(new Integer(type));
        c[1] = new DataNode(id);
        for (int i = 0; i < args.length; i++) {
            c[2 + i] = new DataNode(args[i]);
        }
        return new DataNode(c);
    }

    public static DataNode createListRequest(String id, String cursor, String token, int version) {
        return request(1, id, new Object[]{cursor, token, new Integer(version)});
    }

    public static DataNode createAddRequest(String id, byte[] url, byte[] extra, byte[] referer, byte[] name,
            long size, long reportedSize, int kind) {
        return request(2, id, new Object[]{url, extra, referer, name, new Long(size), new Long(reportedSize),
                new Integer(kind)});
    }

    public static DataNode createDeleteRequest(String id, Object cloudId, byte deleteFile) {
        // The byte is widened to an Integer for the tree.
        return request(3, id, new Object[]{cloudId, new Integer(deleteFile)});
    }

    public static DataNode createResumeRequest(String id, Object cloudId) {
        return request(4, id, new Object[]{cloudId});
    }

    public static DataNode createPauseRequest(String id, Object cloudId) {
        return request(5, id, new Object[]{cloudId});
    }

    public static DataNode createRenameRequest(String id, Object cloudId, byte[] name) {
        return request(6, id, new Object[]{cloudId, name});
    }

    // ---- text

    static String utf8(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }
}
