package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

// The string table of the current language, the language list, icons and images (blank placeholder where art is missing), themes.
public final class Strings {

    /** Languages as triples: code, display name, string table resource. */
    private static final String[] LANGUAGES = {"en-US", "English", "/lang/en-US.txt"};
    /** Themes built in: 0 light, 1 dark; imported ones follow (Settings.themes). */
    public static final int BUILT_IN_THEMES = 2;

    /**
     * Null until the first get or after reset; get then loads the table of Settings.language.
     */
    private static String[] table;
    private static final Hashtable images = new Hashtable();

    private Strings() {
    }

    /** The text of string id, "" when the table has none. */
    public static String get(int id) {
        if (table == null) {
            loadLanguage(Settings.language);
        }
        // Ids below zero, past the end, or absent from the resource all come back as "".
        String s = id >= 0 && id < table.length ? table[id] : null;
        return s == null ? "" : s;
    }

    public static String getString(int id) {
        return get(id);
    }

    /** Loads the table of the language matching locale ("en", "en-US"), else the first one. */
    public static void loadLanguage(String locale) {
        // Stays 0, the first language, when locale is null or nothing matches.
        int pick = 0;
        // Steps by 3 because LANGUAGES holds triples; i always points at a code.
        for (int i = 0; locale != null && i < LANGUAGES.length; i += 3) {
            String code = LANGUAGES[i].toLowerCase();
            String l = locale.toLowerCase();
            // "en" matches "en-US" by the "-" prefix, and "en-GB" matches it through the shared
            // first two letters.
            if (code.equals(l) || code.startsWith(l + "-") || l.startsWith(code.substring(0, 2))) {
                pick = i;
                break;
            }
        }
        String[] t = read(LANGUAGES[pick + 2]);
        // A failed read keeps the table already loaded; an empty table is set only when none
        // exists, so get never indexes null.
        if (t != null || table == null) {
            table = t != null ? t : new String[0];
        }
    }

    private static String[] read(String resource) {
        byte[] data = StreamUtil.readResource(resource, null);
        if (data == null) {
            return null;
        }
        String[] lines = StreamUtil.split(StreamUtil.decodeUtf8(data), "\n");
        // Grows to id + 256 when an id does not fit, so id 1500 gives a length of 1756.
        String[] t = new String[1024];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int eq = line.indexOf('=');
            // Skips "#" lines and lines with no key before '=' (no '=' at all, or '=' first).
            if (line.startsWith("#") || eq <= 0) {
                continue;
            }
            try {
                // A key that is not a number drops the line through the catch below.
                int id = Integer.parseInt(line.substring(0, eq).trim());
                if (id >= t.length) {
                    String[] bigger = new String[id + 256];
                    System.arraycopy(t, 0, bigger, 0, t.length);
                    t = bigger;
                }
                String text = line.substring(eq + 1);
                // Lines are split on "\n" only, so a trailing "\r" from CRLF files is cut; any
                // later '=' stays in the text.
                t[id] = text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            } catch (NumberFormatException e) {
            }
        }
        return t;
    }

    /** The languages offered, as triples: code, display name, table resource. */
    public static String[] getLanguages() {
        return LANGUAGES;
    }

    public static String[] getPages() {
        return getLanguages();
    }

    /** The language chosen in the settings, used from the next start on. */
    public static void setPendingPage(String language) {
        Settings.languageOverride = language;
    }

    /** Drops the imported theme whose number is key (the "delete theme" confirmation). */
    public static void setLocaleString(String key) {
        Settings.deleteTheme(StreamUtil.parseCode(key));
    }

    /** Forgets the loaded table and images; both are read again when next needed. */
    public static void reset() {
        table = null;
        images.clear();
    }

    /** Frees the loaded images (low memory). */
    public static void clearCache() {
        images.clear();
    }

    // ---- images ---------------------------------------------------------------------------

    /** Image id from the resources ("/id.png" or "/id"), or a blank 16x16 placeholder. */
    public static Image getImage(int id) {
        // The placeholder is cached too, so missing art is not looked up again until reset or
        // clearCache.
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            img = loadImage(String.valueOf(id));
            images.put(key, img);
        }
        return img;
    }

    public static Image getIcon(int id) {
        return getImage(id);
    }

    public static Image loadImage(int id) {
        return getImage(id);
    }

    /**
     * The image of a resource name ("30" finds "/30.png" or "/30") or of a file URL
     * ("file:///..."); a blank 16x16 placeholder when there is none.
     */
    public static Image loadImage(String name) {
        Image img = null;
        // Any failure opening or decoding the file leaves img null and yields the placeholder.
        if (name != null && name.startsWith("file:")) {
            InputStream in = null;
            try {
                in = Connector.openInputStream(name);
                img = Image.createImage(in);
            } catch (Throwable t) {
            } finally {
                StreamUtil.close(in);
            }
        } else if (name != null) {
            // "30" is tried as "/30.png" first, then as "/30".
            String path = name.startsWith("/") ? name : "/" + name;
            byte[] data = StreamUtil.readResource(path + ".png", null);
            if (data == null) {
                data = StreamUtil.readResource(path, null);
            }
            if (data != null) {
                img = StreamUtil.createImage(data, data.length);
            }
        }
        return img != null ? img : StreamUtil.blank(16, 16);
    }

    // ---- themes ---------------------------------------------------------------------------

    public static int themeCount() {
        // The two built-in themes come before the imported ones, so imported theme k has index k +
        // 2.
        return BUILT_IN_THEMES + Settings.themes.size();
    }

    public static int getCount() {
        return themeCount();
    }

    /** index when it names a theme, else -1. */
    public static int themeIndex(int index) {
        return index >= 0 && index < themeCount() ? index : -1;
    }
}
