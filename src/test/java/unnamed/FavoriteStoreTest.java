package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

// Bookmarks: an added page is in the list, kept on the phone, and read back by a fresh load.
public class FavoriteStoreTest {

    /** RecordStore outside the emulator: MIDletBridge hands out an in-memory store manager. */
    @BeforeClass
    public static void recordStores() {
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @Test
    public void addedBookmarkSurvivesAFreshLoad() {
        FavoriteStore store = new FavoriteStore(null, null, 4);
        store.addEntry(0, "Example", "http://example.com/");
        store.addEntry(4, "Other", "http://other.example/a");
        store.addEntry(0, "Example again", "http://example.com/");

        FavoriteStore.entries.removeAllElements();
        FavoriteStore.initialized = false;
        FavoriteStore.load();

        assertEquals(2, FavoriteStore.entries.size());
        HistoryEntry first = (HistoryEntry) FavoriteStore.entries.elementAt(0);
        assertEquals("Example again", first.title);
        assertEquals("http://example.com/", first.url);
        assertEquals(4, ((HistoryEntry) FavoriteStore.entries.elementAt(1)).kind);
        assertSame(FavoriteStore.entries.elementAt(1), FavoriteStore.getSibling(first, 1));
        assertNull(FavoriteStore.getSibling(first, -1));
        assertEquals("http://other.example/a", FavoriteStore.getUrls().elementAt(1));
        assertEquals("Other\thttp://other.example/a", FavoriteStore.getFavorites()[1]);
    }
}
