/*
 * Checks that bookmarks added to FavoriteStore are kept and read back. It adds three entries and
 * empties the static list and its flag, then reloads. It then checks the order, that a repeated
 * URL does not add an entry, the sibling lookup, and the URL and favorites views.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

// Bookmarks: an added page is in the list, kept on the phone, and read back by a fresh load.
public class FavoriteStoreTest {

    @BeforeClass
    public static void recordStores() {
        TestDevice.recordStores();
    }

    @Test
    public void addedBookmarkSurvivesAFreshLoad() {
        FavoriteStore store = new FavoriteStore(null, null, 4);
        store.addEntry(0, "Example", "http://example.com/");
        store.addEntry(4, "Other", "http://other.example/a");
        // This uses the same URL as the first entry, so the reload expects two entries with this
        // newer title first: the repeated URL does not add a third entry.
        store.addEntry(0, "Example again", "http://example.com/");

        // With the static list emptied and the flag cleared, whatever the assertions see can only
        // come from what load() reads back.
        FavoriteStore.entries.removeAllElements();
        FavoriteStore.initialized = false;
        FavoriteStore.load();

        assertEquals(2, FavoriteStore.entries.size());
        HistoryEntry first = (HistoryEntry) FavoriteStore.entries.elementAt(0);
        assertEquals("Example again", first.title);
        assertEquals("http://example.com/", first.url);
        assertEquals(4, ((HistoryEntry) FavoriteStore.entries.elementAt(1)).kind);
        // Offset 1 from the first entry gives the next entry in list order; offset -1 gives null
        // because nothing comes before the first.
        assertSame(FavoriteStore.entries.elementAt(1), FavoriteStore.getSibling(first, 1));
        assertNull(FavoriteStore.getSibling(first, -1));
        assertEquals("http://other.example/a", FavoriteStore.getUrls().elementAt(1));
        // Each favorite is the title and the URL joined by a tab.
        assertEquals("Other\thttp://other.example/a", FavoriteStore.getFavorites()[1]);
    }
}
