package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

// Settings through the record store, the string table, and the URL parser of StreamUtil.
public class UtilitiesTest {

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

    /** Leaves no changed settings or open stores to the tests that follow in this JVM. */
    @AfterClass
    public static void cleanUp() {
        Settings.restoreDefaults();
        Settings.clipboard.removeAllElements();
        Storage.close();
    }

    @Test
    public void settingsSurviveAFreshLoad() {
        Settings.pref36 = 3;
        Settings.theme = 1;
        Settings.applyScheme(0);
        Settings.clipboard.addElement("copied text");
        int[] dark = (int[]) Settings.colors.clone();
        Settings.save();

        Settings.pref36 = 1;
        Settings.theme = 0;
        Settings.applyScheme(0);
        Settings.clipboard.removeAllElements();
        Settings.load();

        assertEquals(3, Settings.pref36);
        assertEquals(3, Settings.choice36);
        assertEquals(1, Settings.theme);
        assertArrayEquals(dark, Settings.colors);
        assertEquals(Settings.colors[150], Settings.sizes[150]);
        assertEquals("copied text", Settings.pendingItems.elementAt(0));
    }

    @Test
    public void stringTable() {
        assertEquals("Cancel", Strings.get(324));
        assertEquals("Cancel", Strings.getString(324));
        assertEquals("", Strings.get(9999));
        assertEquals("", Strings.get(-1));
        assertFalse(Strings.get(158).length() == 0);
    }

    @Test
    public void urlParserNormalizes() {
        StreamUtil abs = new StreamUtil("HTTP://Example.COM:80/a/./b/../c.html?q=1#top", false);
        assertEquals("http://example.com/a/c.html?q=1", abs.normalizedUrl());
        assertEquals("HTTP://Example.COM:80".length(), abs.position);
        assertEquals("http://example.com:8080/", new StreamUtil("http://example.com:8080").normalizedUrl());
        assertEquals("a/c.html", new StreamUtil("a/b/../c.html#x", false).normalizedUrl());
        assertEquals("/x/y.html#x", new StreamUtil("/x/./y.html#x").normalizedUrl());
    }
}
