/*
 * Runs the whole app against a local HTTP server that titles every page "Page " plus its path. The
 * tests then drive bookmark, history and start-page events and read the shown page's elements back
 * as a single string. Some assertions reload the bookmarks or the start-page entries from storage
 * to show they were written. The bookmark list is emptied and flushed after the class so it
 * doesn't carry into other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Bookmarks and history: a bookmarked page is listed and kept; a visited address is offered by the URL bar and recorded.
public class BookmarkJobsTest {
    private static HttpServer http;
    private static String base;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 asks the system for a free port, which is read back into base below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // substring(1) drops the leading slash, so a request for /kept produces the title
                // "Page kept" that the assertions look for.
                byte[] b = ("<html><head><title>Page " + x.getRequestURI().getPath().substring(1)
                        + "</title></head><body>hello</body></html>").getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
        FavoriteStore.entries.removeAllElements(); // no bookmarks left for other tests
        // The emptied list is flushed as well, so the stored copy is empty too and not just the
        // one in memory.
        FavoriteStore.flush();
    }

    private static Page shown(AppContext app) {
        return app.getCurrentTab().getPage();
    }

    /** The page's text and link targets in order. */
    private static String text(Page p) {
        StringBuffer sb = new StringBuffer();
        // Each element is a byte record whose first byte gives its kind. A text element adds its
        // text and "|", and a link adds its target in angle brackets, so a link followed by its
        // label reads "<url>Page kept|".
        for (int i = 0; i < p.root.count; i++) {
            byte[] d = p.root.elementAt(i);
            if (d != null && d[0] == Page.TEXT) sb.append(Resource.stringOf(d, Page.A_TEXT)).append('|');
            if (d != null && d[0] == Page.LINK) sb.append('<').append(Resource.stringOf(d, Page.A_HREF)).append('>');
        }
        return sb.toString();
    }

    private static void waitShown(final AppContext app, final String url) throws Exception {
        App.waitFor(url, new App.Check() {
            public boolean done() {
                // Both conditions are checked: the address must match and the page must have
                // finished loading.
                return url.equals(shown(app).url) && shown(app).isLoaded();
            }
        });
    }

    @Test
    public void bookmarkIsListedAndSurvivesARestart() throws Exception {
        AppContext app = App.start();
        app.openUrl(base + "kept");
        waitShown(app, base + "kept");
        app.notifyEvent((byte) 13); // add bookmark
        app.notifyEvent((byte) 4); // the bookmark list
        // The page text is passed as the assertion message, so a failure shows what was actually
        // listed.
        assertTrue(text(shown(app)), text(shown(app)).indexOf("<" + base + "kept>Page kept|") >= 0);

        FavoriteStore.entries.removeAllElements(); // a restart: read again from the phone
        FavoriteStore.initialized = false;
        FavoriteStore.load();
        app.notifyEvent((byte) 4);
        assertTrue(text(shown(app)), text(shown(app)).indexOf("<" + base + "kept>Page kept|") >= 0);
    }

    @Test
    public void visitedAddressIsOfferedAndRecorded() throws Exception {
        AppContext app = App.start();
        app.openUrl(base + "visited");
        waitShown(app, base + "visited");
        app.openUrl(base + "other");
        waitShown(app, base + "other");

        app.notifyEvent((byte) 2); // the URL bar
        for (int i = 0; i < 60; i++) {
            App.key(-8);
        }
        String typed = base.substring(7) + "vis";
        for (int i = 0; i < typed.length(); i++) {
            App.key(typed.charAt(i));
        }
        // The bar completes the earlier visit base+"visited", so the suffix it offers is the rest,
        // "ited".
        assertEquals("ited", Profiles.get().suffix);
        App.key(-5);
        waitShown(app, base + "visited");
        // The newest visit is the last element of historyEntries.
        HistoryEntry newest = (HistoryEntry) Settings.historyEntries.lastElement();
        assertEquals(base + "visited", newest.url);

        app.notifyEvent((byte) 8); // the history page
        // startsWith holds only if the history page lists the most recent visit first.
        assertTrue(text(shown(app)), text(shown(app)).startsWith("<" + base + "visited>Page visited|"));
    }

    @Test
    public void historyTakesTheAddressGivenWithNoPage() throws Exception {
        // With a null page, the given address alone is what gets recorded.
        AppContext.recordHistory(null, base + "nopage");
        assertEquals(base + "nopage", ((HistoryEntry) Settings.historyEntries.lastElement()).url);
    }

    /** Start page entries (rows after its four links): off, moved down, on again; the user's own deleted; all kept. */
    @Test
    public void startPageEntriesAreTurnedOffMovedAndDeleted() throws Exception {
        AppContext app = App.start();
        app.notifyEvent((byte) 1); // the start page, on its navigation entry
        app.handleEvent((byte) -124, (byte) 0, null);
        DeviceInfo d = DeviceInfo.getInstance();
        String given = d.getUrl(0), own = d.getUrl(2);
        int[][] steps = {{4, 85}, {4, 83}, {5, 87}, {6, 85}, {6, 84}}; // {focused row, event}
        for (int i = 0; i < steps.length; i++) {
            shown(app).setIndex(steps[i][0]);
            app.notifyEvent((byte) steps[i][1]);
            // The code check is made only after the first step.
            if (i == 0) {
                assertEquals(DeviceInfo.GIVEN, d.getCode(0)); // off: its menu offers move down and enable
            }
        }
        d.reset(); // a restart: read again from the phone
        // The entry that started at index 0 is now at index 1 and shown again. Only three entries
        // are left, and the user's own entry, taken from index 2 before the steps, appears at no
        // index.
        assertEquals(given, d.getUrl(1));
        assertEquals(DeviceInfo.SHOWN, d.getCode(1));
        assertEquals(3, d.entries.size());
        for (int i = 0; i < d.entries.size(); i++) {
            assertTrue(!own.equals(d.getUrl(i)));
        }
    }
}
