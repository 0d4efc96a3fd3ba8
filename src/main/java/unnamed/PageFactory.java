package unnamed;

import java.util.Hashtable;

/**
 * Builds the task arrays that AppContext.startTask runs. task: [0] address, [2] target window,
 * [3] referer, [5]/[6] field names and values, [7]/[8] extra header names and values,
 * [9] int[]{mode or request id, type1 (2: no local page), type2, encoding (-1 GET, 0 urlencoded,
 * 1 multipart)}, [10] charset, [11] upload helper (TransferScreen), [13] a list the reply fills.
 * taskDetail: [0] tab, [1] source page, [2] int[]{place}, [3] page the reply goes to.
 */
public final class PageFactory {

    private static int lastId;
    /** Request ids by address: a page asked for again keeps its id. */
    private static final Hashtable ids = new Hashtable();

    private PageFactory() {
    }

    /** A GET of an address; mode 1 when it was typed as an address. */
    public static Object[] create(String url, int mode) {
        Object[] task = new Object[14];
        task[0] = url;
        task[2] = "";
        // Each task gets its own array, so buildRequest can change type1 without touching other
        // tasks.
        task[9] = new int[]{mode, 0, 0, -1};
        task[10] = Page.charset;
        return task;
    }

    /** A request to the service with these fields (GET), from the page at referer. */
    public static Object[] buildRequest(String[] names, String[] values, String referer) {
        // Encoding stays -1, so the fields are sent as a GET.
        Object[] task = create(Settings.serviceUrl, 0);
        task[3] = referer;
        task[5] = names;
        task[6] = values;
        ((int[]) task[9])[1] = 2;
        return task;
    }

    public static Object[] buildParams(String[] names, String[] values, String referer) {
        return buildRequest(names, values, referer);
    }

    /** The page a reply is read into (for a request of any mode), in the font of the text size setting. */
    public static Page createPage(int mode) {
        Page page = Page.create();
        page.font = AppContext.currentFont;
        return page;
    }

    public static Page create(int mode) {
        return createPage(mode);
    }

    /** Where the reply goes: a tab, the place of the request (taskDetail[2]) and the page. */
    public static Object[] buildTarget(BrowserTab tab, int place, Page page) {
        return new Object[]{tab, tab == null ? null : tab.getPage(), new int[]{place}, page};
    }

    /** Where the reply of an address opened from the tab goes; the tab's shown page is the source. */
    public static Object[] make(BrowserTab tab, int place, Page page) {
        return link(tab, tab == null ? null : tab.getPage(), place, page);
    }

    /** Where the reply of a sub page of source goes. */
    public static Object[] link(BrowserTab tab, Page source, int place, Page page) {
        Object[] d = buildTarget(tab, place, page);
        // Replaces the tab's shown page that buildTarget put there.
        d[1] = source;
        return d;
    }

    /** The value of a field name, "" when it is missing. */
    public static String findValue(String[] names, String[] values, String name) {
        // Stops at the shorter of the two arrays; with a duplicate name the first one wins.
        for (int i = 0; names != null && values != null && i < names.length && i < values.length; i++) {
            if (name.equals(names[i])) {
                return values[i] == null ? "" : values[i];
            }
        }
        return "";
    }

    public static String lookup(String[] names, String[] values, String name) {
        return findValue(names, values, name);
    }

    /**
     * The id of a request: the id the address had before, else a new one; a request for a window
     * that is open keeps the id it has.
     */
    public static int buildId(int id, String url, boolean windowOpen, byte type2) {
        // An open window keeps the id it was given; no new id is used and the address is not
        // recorded.
        if (windowOpen) {
            return id;
        }
        synchronized (ids) {
            // A null address never matches and is never stored, so each such request gets a new
            // id. For example, a first call for "a" gives 1, a second call for "a" gives 1 again,
            // and a call with a null address then gives 2.
            Integer known = url == null ? null : (Integer) ids.get(url);
            if (known != null) {
                return known.intValue();
            }
            int n = ++lastId;
            if (url != null) {
                ids.put(url, new Integer(n));
            }
            return n;
        }
    }

    /** Puts s in the first free slot of list. */
    public static void appendEntry(Object[] list, String s) {
        // When the list is null or has no free slot, s is dropped.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == null) {
                list[i] = s;
                return;
            }
        }
    }

    /** Forgets the addresses asked for. */
    public static void clearAll() {
        synchronized (ids) {
            ids.clear();
        }
    }

    /** Request ids start again from 1. */
    public static void reset() {
        // The address map is left as it is, so an address asked for before still gets its old id.
        lastId = 0;
    }
}
