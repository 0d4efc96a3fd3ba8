package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// The bookmarks: the list kept on the phone, and the screen that shows it as the page "ext:lp:lp_favor".
public final class FavoriteStore extends BaseScreen {

    /** The bookmarks in their order, as HistoryEntry (title, url, kind). */
    public static Vector entries = new Vector();

    /** Whether entries holds what is kept on the phone. */
    public static boolean initialized = false;

    /** The record the list is kept in. */
    private static final String RECORD = "favorites";

    public FavoriteStore(AppContext app, BrowserTab owner) {
        super(app, owner);
    }

    /** The start page's instance (mode 4) shows the same list. */
    public FavoriteStore(AppContext app, BrowserTab owner, int mode) {
        this(app, owner);
    }

    /** Reads the list kept on the phone. */
    public static void load() {
        // Cleared first, so loading again never doubles the list. On a broken record the bookmarks
        // read before the failure stay.
        entries.removeAllElements();
        byte[] data = Storage.read(RECORD);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readInt(); n > 0; n--) {
                    HistoryEntry e = new HistoryEntry();
                    e.title = in.readUTF();
                    e.url = in.readUTF();
                    e.kind = in.readByte();
                    entries.addElement(e);
                }
            } catch (IOException e) {
            }
        }
        // Set even when nothing was stored or reading failed, so the next flush() overwrites the
        // record.
        initialized = true;
    }

    /** Keeps the list on the phone. */
    public static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: int count, then for each bookmark title and url as UTF and kind as a byte.
            // load() reads the same order.
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                HistoryEntry e = (HistoryEntry) entries.elementAt(i);
                out.writeUTF(e.title);
                out.writeUTF(e.url);
                out.writeByte(e.kind);
            }
            Storage.write(RECORD, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void ensureLoaded() {
        if (!initialized) {
            load();
        }
    }

    /**
     * Bookmarks a page (kind 4 for pages of flag 1, else 0); an address already kept gets the new
     * title. Called on the layer pushed for it, which is closed again.
     */
    public final void addEntry(int kind, String title, String url) {
        if (StreamUtil.isEmpty(url)) {
            return;
        }
        ensureLoaded();
        // An address already kept is updated in place and keeps its position.
        HistoryEntry e = find(url);
        if (e == null) {
            e = new HistoryEntry();
            e.url = url;
            entries.addElement(e);
        }
        // An empty title falls back to the address.
        e.title = StreamUtil.isEmpty(title) ? url : title;
        e.kind = (byte) kind;
        flush();
        // Without a target only the list is saved; no tab is closed and no message shown.
        if (target != null) {
            context.closeCurrentTab();
            context.refreshFavorites(false);
            context.showMessage(Strings.get(95), false);
        }
    }

    private static HistoryEntry find(String url) {
        for (int i = 0; i < entries.size(); i++) {
            HistoryEntry e = (HistoryEntry) entries.elementAt(i);
            if (e.url.equals(url)) {
                return e;
            }
        }
        return null;
    }

    /** The addresses kept, for the URL bar's completions. */
    public static Vector getUrls() {
        ensureLoaded();
        Vector urls = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            urls.addElement(((HistoryEntry) entries.elementAt(i)).url);
        }
        return urls;
    }

    /** The list as the upload sends it: one "title TAB url" value a bookmark, at least one value. */
    public static String[] getFavorites() {
        ensureLoaded();
        if (entries.size() == 0) {
            // The upload needs at least one value, so an empty list sends one empty string.
            return new String[]{""};
        }
        String[] favs = new String[entries.size()];
        for (int i = 0; i < favs.length; i++) {
            HistoryEntry e = (HistoryEntry) entries.elementAt(i);
            favs[i] = e.title + "\t" + e.url;
        }
        return favs;
    }

    /** The bookmark before (-1) or after (1) the given one, or null. */
    public static HistoryEntry getSibling(HistoryEntry e, int step) {
        int i = entries.indexOf(e);
        // Out of the list, or past either end, gives null.
        if (i < 0 || i + step < 0 || i + step >= entries.size()) {
            return null;
        }
        return (HistoryEntry) entries.elementAt(i + step);
    }

    /** The bookmark of the focused link of the list page, or null. */
    public final HistoryEntry getCurrent() {
        String url = page == null ? null : page.getLinkUrl();
        // Addresses are unique in the list, since addEntry updates an existing one, so the first
        // match is the one.
        return url == null ? null : find(url);
    }

    /** Shows a start-page entry's page: the bookmark page is filled again from the list. */
    public static void activate(Page page) {
        if (page != null && page.attachment instanceof FavoriteStore) {
            ((FavoriteStore) page.attachment).refresh();
        }
    }

    /** Fills the list page again. */
    public final void refresh() {
        if (page != null) {
            reload(page);
        }
    }

    /** Fills the list page: the sync link, then a link for each bookmark; the menu soft key goes with it. */
    public final void reload(Page p) {
        ensureLoaded();
        // The menu and its soft key are built once, on the first fill.
        if (menuCmd == null) {
            menuCmd = new SoftKey(Strings.get(323), (short) -1);
            optionsMenu = new Menu(-120);
            optionsMenu.addPlainItem(Strings.get(290), 12);
            optionsMenu.addPlainItem(Strings.get(316), 3);
            optionsMenu.addPlainItem(Strings.get(317), -35);
            leftCommand = menuCmd;
        }
        // The page is emptied before refilling, so repeated fills do not pile up.
        p.reset();
        p.setUrl("ext:lp:lp_favor");
        p.setTitle(Strings.get(1));
        p.beginBody();
        p.beginLink("u:bsc", null);
        p.appendText(Strings.get(561));
        p.endLink();
        p.newLine();
        if (entries.size() == 0) {
            p.appendText(Strings.get(79));
            p.newLine();
        }
        for (int i = 0; i < entries.size(); i++) {
            HistoryEntry e = (HistoryEntry) entries.elementAt(i);
            p.beginLink(e.url, null);
            p.appendText(e.title);
            p.endLink();
            p.newLine();
        }
        p.endBody();
        p.setScreen(this);
    }

    /** The bookmark menu's items: open in a new tab, move down, delete. */
    public final void handleAction(byte id) {
        HistoryEntry e = getCurrent();
        if (e == null) {
            return;
        }
        // i is never -1 here: getCurrent() found e in entries.
        int i = entries.indexOf(e);
        switch (id) {
            case 12: {
                BrowserTab tab = context.newStartTab();
                // No tab could be opened: nothing happens, and the list is neither saved nor
                // redrawn.
                if (tab != null) {
                    context.openUrlIn(e.url, 0, 0, tab);
                }
                return;
            }
            case 3:
                // The last bookmark cannot move down.
                if (i < entries.size() - 1) {
                    entries.removeElementAt(i);
                    entries.insertElementAt(e, i + 1);
                }
                break;
            case -35:
                entries.removeElementAt(i);
                break;
            default:
                return;
        }
        // Only moving and deleting reach here: both are saved, then the page is filled again and
        // redrawn.
        flush();
        refresh();
        context.postEvent(2359418);
    }

    /** The menu key (-2003, as the menu bar's item and key '1' send it) opens the bookmark menu. */
    public final boolean handleKey(int keyCode, int action) {
        if (keyCode == -2003 && optionsMenu != null) {
            context.showMenu(optionsMenu, page);
            return true;
        }
        return false;
    }

    public final void onCommand(SoftKey command) {
        if (command != null && command == menuCmd) {
            context.showMenu(optionsMenu, page);
        } else {
            super.onCommand(command);
        }
    }
}
