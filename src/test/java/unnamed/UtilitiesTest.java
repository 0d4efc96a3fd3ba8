/*
 * Exercises settings saved to and loaded back from in-memory record stores, lookups in the string
 * table, and URL normalization. The class installs the stores before any test runs and resets
 * settings, clipboard and storage when done.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Settings through the record store, the string table, and the URL parser of StreamUtil.
public class UtilitiesTest {

    @BeforeClass
    public static void recordStores() {
        TestDevice.recordStores();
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
        // Non-default values are saved, then overwritten, then loaded, so each assertion sees the
        // loaded value and not the one set last.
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
        // The load also sets choice36 from pref36, and the saved clipboard comes back in
        // pendingItems rather than in clipboard.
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
        // Ids outside the table, above or below, give an empty string rather than failing.
        assertEquals("", Strings.get(9999));
        assertEquals("", Strings.get(-1));
        assertFalse(Strings.get(158).length() == 0);
    }

    @Test
    public void urlParserNormalizes() {
        StreamUtil abs = new StreamUtil("HTTP://Example.COM:80/a/./b/../c.html?q=1#top", false);
        assertEquals("http://example.com/a/c.html?q=1", abs.normalizedUrl());
        // The position ends after scheme, host and port: 7 + 11 + 3 = 21 characters.
        assertEquals("HTTP://Example.COM:80".length(), abs.position);
        // A non-default port is kept and an empty path becomes "/". With one argument the fragment
        // stays, as on the last line, while the false form drops it.
        assertEquals("http://example.com:8080/", new StreamUtil("http://example.com:8080").normalizedUrl());
        assertEquals("a/c.html", new StreamUtil("a/b/../c.html#x", false).normalizedUrl());
        assertEquals("/x/y.html#x", new StreamUtil("/x/./y.html#x").normalizedUrl());
    }
}
