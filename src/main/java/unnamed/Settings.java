package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The settings kept on the phone (record stores via Storage): preferences, lists, build info, key bindings, tasks, themes, colours.
public final class Settings {

    /** The address of the product's own service (the stand-in on this machine). */
    public static final String SERVICE_URL = "http://127.0.0.1:8800/";
    /**
     * A prefs record whose first byte differs is ignored as a whole and the defaults stay. Change
     * this when the record layout changes.
     */
    private static final byte VERSION = 1;

    // ---- preferences, by settings form key (the applier writes prefN) ----------------------
    public static byte pref1, pref2, pref3, pref7, pref10 = 1, pref12, pref13, pref14 = 1, pref15, pref18 = 1,
            pref20, pref23, pref28, pref29, pref33, pref36 = 1, pref37 = 2, pref38 = 2, pref39, pref42, prefBhBt;
    public static boolean pref6 = true, pref24, pref25, pref26, pref30, prefBhUz;
    public static String pref16 = "", pref17 = "";
    /** Key 11, the text encoding choice (applyMode). */
    public static byte choice11;
    /**
     * These initial values must match resetSection, which restores them.
     */
    public static byte lastNonZeroPref3 = 1;
    public static boolean pref18Changed;

    // The same settings as read by the settings pages (kept equal to prefN by mirror()).
    public static byte choice1, choice2, choice3, choice10, choice14, choice18, choice28, choice36;
    public static byte flag7, flag15, flag20, flag23, flag33, flag38, flag40, mode37, mode39, mode42;
    public static boolean flag6, flag24, flag25, flag26;
    public static String text16, text17;

    // ---- display --------------------------------------------------------------------------
    public static byte theme, colorScheme, displayMode, dimLevel, layoutKind, scrollButtons, touchMode;
    public static int layoutMode, screenMode, imageMode, storageMode = 1, dragMode;
    /** Full screen; toggleMode writes backgroundColor, which mirror() copies here, to wideMode (the layout without bars) and largeLabels (the "#" menu line). */
    public static boolean fullScreen, backgroundColor, wideMode, hideBottomBar, largeLabels;
    /** The colour table of the theme; values, sizes and palette are the same table. */
    public static int[] colors, values, sizes, palette;
    /** The table for text drawn on the focus highlight, which stays light in the Dark theme: there its Light colours. */
    public static int[] onHighlight;
    /** Skin images (tab tiles), filled by reloadSkin. */
    public static Image[] icons = new Image[132];
    /** Imported themes: each the text of a .uct file ("index=RRGGBB" lines). */
    public static Vector themes = new Vector();

    // ---- behaviour ------------------------------------------------------------------------
    public static byte mode, savedMode = 1, privateBrowsing, syncMode, syncOnValue = 1, browsingMode;
    public static boolean clearOnExit, scanBeforeDownload = true, useAltMode, suggestionsEnabled = true,
            promptUrgent, languageFixed, languageChanged, needsReload, resetRequested, exiting, entered;
    public static int options, preRead, speedTipCount, launchCount, savedTaskCount, historyMode, welcomeCount;
    /** Key 14 (network type), 2 being GPRS. */
    public static int networkMode = 1;
    public static final int gprsMode = 2;
    /**
     * One day in milliseconds (86,400,000).
     */
    public static long lastPromptTime, promptInterval, urgentPromptInterval = 24L * 3600 * 1000;
    /** [0] last resource update, [1] last key press (resetIdle). */
    public static long[] timestamps = new long[4];
    public static String language, languageOverride, languageName, savedVersion = "";
    /** The service address (a setting); serviceUrl is the same value for TransferWorker. */
    public static String sessionUrl = SERVICE_URL;
    public static String serviceUrl = SERVICE_URL;
    public static String startUrl = SERVICE_URL + "feedback";
    /** The clear-data choices, also the target of the choice list. */
    public static boolean[] selectionFlags = {false, true, true, false, false, false, false, false, false};
    /**
     * The same array as selectionFlags, so resetDefaults copies into it rather than replacing it.
     */
    public static boolean[] menuItems = selectionFlags;

    // ---- lists (each Vector is one list reached under several names) ----------------------
    /** The clipboard list. */
    public static Vector clipboard = new Vector();
    /**
     * Same Vector as clipboard: a change here changes clipboard, and it is saved once under that
     * name.
     */
    public static Vector favorites = clipboard;
    public static Vector pendingItems = clipboard;
    /** Addresses typed in the address bar (newest first). */
    public static Vector recentUrls = new Vector();
    /**
     * Same Vector as recentUrls.
     */
    public static Vector bookmarks = recentUrls;
    public static Vector historyContent = recentUrls;
    public static Vector recentFiles = recentUrls;
    /** Search words (newest first). */
    public static Vector historyList = new Vector();
    /**
     * Same Vector as historyList.
     */
    public static Vector urlHistory = historyList;
    public static Vector bookmarkContent = historyList;
    /** Visited pages (HistoryEntry, oldest first). */
    public static Vector historyEntries = new Vector();
    /**
     * Same Vector as historyEntries.
     */
    public static Vector savedPages = historyEntries;
    /** Other stored key/value pairs. */
    private static final Hashtable store = new Hashtable();

    static {
        // Builds the colour table before mirror() copies the field defaults, so screens never read
        // null colours.
        applyScheme(0);
        mirror();
    }

    private Settings() {
    }

    /** Copies each setting written under its form name to the names the pages read. */
    private static void mirror() {
        choice1 = pref1;
        choice2 = pref2;
        choice3 = pref3;
        dimLevel = pref3;
        choice10 = pref10;
        choice14 = pref14;
        // networkMode is overwritten from key 14 whenever this runs.
        networkMode = pref14;
        choice18 = pref18;
        choice28 = pref28;
        choice36 = pref36;
        flag6 = pref6;
        flag7 = pref7;
        flag15 = pref15;
        flag20 = pref20;
        flag23 = pref23;
        flag24 = pref24;
        flag25 = pref25;
        flag26 = pref26;
        flag33 = pref33;
        flag38 = pref38;
        // Key 38 ticked (1): the bottom bar stays shown; key handling reads it as hideBottomBar,
        // which stops the navigation keys from moving the bar out of view.
        hideBottomBar = pref38 == 1;
        flag40 = syncMode;
        mode37 = pref37;
        mode39 = pref39;
        mode42 = pref42;
        text16 = pref16;
        text17 = pref17;
        // One setting drives all four names.
        fullScreen = largeLabels = wideMode = backgroundColor;
        layoutMode = displayMode;
        serviceUrl = sessionUrl;
    }

    // ---- saving and loading ---------------------------------------------------------------

    /** Saves preferences and lists. */
    public static void save() {
        // mirror() runs first, so the saved hideBottomBar and wideMode are the values derived from
        // pref38 and backgroundColor.
        mirror();
        savePrefs();
        saveLists();
    }

    public static void flush() {
        save();
    }

    /** On exit: the lists. */
    public static void saveState() {
        saveLists();
    }

    /** On exit: the preferences, with this version recorded as the one the data belongs to. */
    public static void saveConfig() {
        // Set before both saves so each records the running build.
        savedVersion = AppContext.buildNumber;
        saveBuildInfo();
        savePrefs();
    }

    private static void savePrefs() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: version byte, then each group as a short count followed by its values. The
            // order must equal loadPrefs.
            out.writeByte(VERSION);
            // loadPrefs reads fixed positions 0 to 32. Add new values at the end and never
            // reorder. A record holding fewer values stops loading at the first missing one.
            byte[] b = {pref1, pref2, pref3, pref7, pref10, pref12, pref13, pref14, pref15, pref18, pref20, pref23, pref28,
                    pref29, pref33, pref36, pref37, pref38, pref39, pref42, prefBhBt, choice11, lastNonZeroPref3, theme,
                    colorScheme, displayMode, mode, savedMode, privateBrowsing, syncMode, browsingMode,
                    scrollButtons, layoutKind};
            out.writeShort(b.length);
            out.write(b);
            boolean[] z = {pref6, pref24, pref25, pref26, pref30, prefBhUz, backgroundColor, clearOnExit, languageFixed,
                    scanBeforeDownload, useAltMode, wideMode, hideBottomBar, suggestionsEnabled, promptUrgent, entered};
            out.writeShort(z.length);
            for (int i = 0; i < z.length; i++) {
                out.writeBoolean(z[i]);
            }
            int[] n = {options, preRead, speedTipCount, launchCount, savedTaskCount, storageMode, imageMode, screenMode,
                    dragMode, welcomeCount};
            out.writeShort(n.length);
            for (int i = 0; i < n.length; i++) {
                out.writeInt(n[i]);
            }
            // Only timestamps[0] and [1] are kept.
            long[] l = {lastPromptTime, promptInterval, timestamps[0], timestamps[1]};
            out.writeShort(l.length);
            for (int i = 0; i < l.length; i++) {
                out.writeLong(l[i]);
            }
            // These may be null; writeString records that.
            String[] s = {pref16, pref17, language, languageOverride, sessionUrl, startUrl};
            out.writeShort(s.length);
            for (int i = 0; i < s.length; i++) {
                writeString(out, s[i]);
            }
            // loadPrefs fills the existing 9-slot array, so this count must not exceed its length.
            out.writeShort(selectionFlags.length);
            for (int i = 0; i < selectionFlags.length; i++) {
                out.writeBoolean(selectionFlags[i]);
            }
            writeList(out, themes);
            // Written only once the whole record is built, so an exception while building leaves
            // the previous record as it was.
            Storage.write("prefs", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void saveLists() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order must match loadLists. writeList casts each element to String, so these
            // lists may hold only strings or null.
            writeList(out, clipboard);
            writeList(out, recentUrls);
            writeList(out, historyList);
            out.writeInt(historyEntries.size());
            for (int i = 0; i < historyEntries.size(); i++) {
                HistoryEntry e = (HistoryEntry) historyEntries.elementAt(i);
                writeString(out, e.title);
                writeString(out, e.url);
                out.writeByte(e.kind);
            }
            // Values are saved through toString and come back as Strings.
            out.writeInt(store.size());
            for (Enumeration e = store.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                writeString(out, k.toString());
                writeString(out, store.get(k).toString());
            }
            Storage.write("lists", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Reads everything saved, each part over its defaults; a part never saved keeps them. */
    public static void load() {
        // applyDefaults comes last so the loaded values take effect. Its mirror() replaces the
        // loaded hideBottomBar and wideMode with the derived values.
        loadPrefs();
        loadLists();
        loadBuildInfo();
        back();
        applyDefaults();
    }

    private static void loadPrefs() {
        DataInputStream in = open("prefs");
        if (in == null) {
            return;
        }
        try {
            // A record written under another version is skipped whole and the current values stay.
            if (in.readByte() != VERSION) {
                return;
            }
            byte[] b = new byte[in.readShort()];
            in.readFully(b);
            pref1 = b[0]; pref2 = b[1]; pref3 = b[2]; pref7 = b[3]; pref10 = b[4]; pref12 = b[5]; pref13 = b[6];
            pref14 = b[7]; pref15 = b[8]; pref18 = b[9]; pref20 = b[10]; pref23 = b[11]; pref28 = b[12];
            pref29 = b[13]; pref33 = b[14]; pref36 = b[15]; pref37 = b[16]; pref38 = b[17]; pref39 = b[18];
            pref42 = b[19]; prefBhBt = b[20]; choice11 = b[21]; lastNonZeroPref3 = b[22]; theme = b[23];
            colorScheme = b[24]; displayMode = b[25]; mode = b[26]; savedMode = b[27];
            privateBrowsing = b[28]; syncMode = b[29]; browsingMode = b[30]; scrollButtons = b[31]; layoutKind = b[32];
            boolean[] z = new boolean[in.readShort()];
            for (int i = 0; i < z.length; i++) {
                z[i] = in.readBoolean();
            }
            pref6 = z[0]; pref24 = z[1]; pref25 = z[2]; pref26 = z[3]; pref30 = z[4]; prefBhUz = z[5];
            backgroundColor = z[6]; clearOnExit = z[7]; languageFixed = z[8]; scanBeforeDownload = z[9];
            useAltMode = z[10]; wideMode = z[11]; hideBottomBar = z[12]; suggestionsEnabled = z[13];
            promptUrgent = z[14]; entered = z[15];
            int[] n = new int[in.readShort()];
            for (int i = 0; i < n.length; i++) {
                n[i] = in.readInt();
            }
            options = n[0]; preRead = n[1]; speedTipCount = n[2]; launchCount = n[3]; savedTaskCount = n[4];
            storageMode = n[5]; imageMode = n[6]; screenMode = n[7]; dragMode = n[8]; welcomeCount = n[9];
            long[] l = new long[in.readShort()];
            for (int i = 0; i < l.length; i++) {
                l[i] = in.readLong();
            }
            lastPromptTime = l[0]; promptInterval = l[1]; timestamps[0] = l[2]; timestamps[1] = l[3];
            String[] s = new String[in.readShort()];
            for (int i = 0; i < s.length; i++) {
                s[i] = readString(in);
            }
            pref16 = s[0]; pref17 = s[1]; language = s[2]; languageOverride = s[3]; sessionUrl = s[4]; startUrl = s[5];
            // This count indexes the fixed 9-slot selectionFlags.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                selectionFlags[i] = in.readBoolean();
            }
            // The themes list is emptied and refilled from the record.
            readList(in, themes);
        } catch (Exception e) {
        }
    }

    private static void loadLists() {
        DataInputStream in = open("lists");
        if (in == null) {
            return;
        }
        // A damaged record stops here. Values read so far stay set, and the lists not yet reached
        // keep their contents.
        try {
            readList(in, clipboard);
            readList(in, recentUrls);
            readList(in, historyList);
            historyEntries.removeAllElements();
            for (int i = in.readInt(); i > 0; i--) {
                HistoryEntry e = new HistoryEntry();
                e.title = readString(in);
                e.url = readString(in);
                e.kind = in.readByte();
                historyEntries.addElement(e);
            }
            store.clear();
            for (int i = in.readInt(); i > 0; i--) {
                String k = readString(in);
                store.put(k, readString(in));
            }
        } catch (Exception e) {
        }
    }

    private static DataInputStream open(String name) {
        byte[] data = Storage.read(name);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // A presence flag comes before the text, so null comes back as null rather than "".
        out.writeBoolean(s != null);
        if (s != null) {
            // writeUTF fails on text over 65535 encoded bytes. The IOException ends the whole
            // save, so nothing of that record is written.
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeList(DataOutputStream out, Vector v) throws IOException {
        out.writeInt(v.size());
        for (int i = 0; i < v.size(); i++) {
            writeString(out, (String) v.elementAt(i));
        }
    }

    private static void readList(DataInputStream in, Vector v) throws IOException {
        v.removeAllElements();
        // A count of zero or less reads nothing and leaves the list empty.
        for (int i = in.readInt(); i > 0; i--) {
            v.addElement(readString(in));
        }
    }

    // ---- build info, key bindings, tasks ------------------------------------------------

    public static boolean hasBuildInfo() {
        return Storage.read("build") != null;
    }

    /** Keeps the build values read from /data, so later starts need not read them. */
    public static void saveBuildInfo() {
        // Falls back to the running build when no version was recorded.
        if (savedVersion == null || savedVersion.length() == 0) {
            savedVersion = AppContext.buildNumber;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, AppContext.channel2);
            writeString(out, AppContext.bType);
            writeString(out, AppContext.productCode);
            writeString(out, AppContext.bidCode);
            writeString(out, savedVersion);
            Storage.write("build", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void loadBuildInfo() {
        DataInputStream in = open("build");
        if (in == null) {
            return;
        }
        try {
            AppContext.channel2 = readString(in);
            AppContext.bType = readString(in);
            AppContext.productCode = readString(in);
            AppContext.bidCode = readString(in);
            savedVersion = StreamUtil.nullToEmpty(readString(in));
        } catch (Exception e) {
        }
    }

    /** Saves the key bindings of KeyMappingScreen. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The mode comes before the table; back() reads them in that order.
            out.writeInt(KeyMappingScreen.getMode());
            KeyMappingScreen.writeKeyTable(out);
            Storage.write("keys", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Reads the saved key bindings back, dropping unsaved changes. */
    public static void back() {
        // With no saved bindings the current ones stay.
        DataInputStream in = open("keys");
        if (in == null) {
            return;
        }
        try {
            KeyMappingScreen.setMode(in.readInt());
            KeyMappingScreen.readKeyTable(in);
        } catch (Exception e) {
        }
    }

    /** The saved download task list (TransferScreen's format), or null. */
    public static byte[] loadTaskData() {
        return Storage.read("tasks");
    }

    /** Saves the task list; its first byte is the task count (unsigned, 255 from 255 tasks on). */
    public static void saveTaskData(byte[] data, boolean fromAnimation) {
        if (Storage.write("tasks", data)) {
            // The first byte is read unsigned: 0xC8 gives 200, not -56. An empty array gives 0.
            savedTaskCount = data.length > 0 ? data[0] & 0xFF : 0;
            // From the animation only the count in memory changes; it reaches storage with the
            // next savePrefs.
            if (!fromAnimation) {
                savePrefs();
            }
        }
    }

    /** Number of download tasks saved. */
    public static int getLevel() {
        return savedTaskCount;
    }

    // ---- themes and colours -------------------------------------------------------------

    /**
     * Imports a theme file (.uct: "index=RRGGBB" lines setting entries of the colour table);
     * returns the new theme's number, or -1 when the data holds no entry.
     */
    public static int importFile(byte[] data, String path) {
        String text = StreamUtil.decodeUtf8(data);
        // The table only tests the text; the stored text is parsed again by applyScheme when the
        // theme is used.
        int[] table = new int[colors.length];
        if (text == null || applyTheme(text, table) == 0) {
            return -1;
        }
        themes.addElement(text);
        savePrefs();
        // The theme just appended is the last, hence count minus one.
        return Strings.themeCount() - 1;
    }

    /** Drops imported theme number index. */
    public static void deleteTheme(int index) {
        // Theme numbers below BUILT_IN_THEMES are built in and never dropped.
        int i = index - Strings.BUILT_IN_THEMES;
        if (i >= 0 && i < themes.size()) {
            themes.removeElementAt(i);
            // A current theme past the new end falls back to 0. The colours are rebuilt only by
            // reloadAll or applyDefaults.
            if (theme >= Strings.themeCount()) {
                theme = 0;
            }
            savePrefs();
        }
    }

    private static int applyTheme(String text, int[] table) {
        int count = 0;
        String[] lines = StreamUtil.split(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // A line without '=' (eq -1), a bad number or an index outside the table throws and is
            // skipped uncounted.
            int eq = line.indexOf('=');
            try {
                int index = Integer.parseInt(line.substring(0, eq).trim());
                String v = line.substring(eq + 1).trim();
                // Accepts "#RRGGBB", "0xRRGGBB" or bare hex: "3=#FF0000" sets entry 3 to 0xFF0000.
                // A repeated index counts twice and the last one wins.
                v = v.startsWith("#") ? v.substring(1) : v.startsWith("0x") ? v.substring(2) : v;
                table[index] = Integer.parseInt(v, 16);
                count++;
            } catch (Exception e) {
            }
        }
        return count;
    }

    /** Builds the colour table of the current theme; scheme 1 is high contrast. */
    public static void applyScheme(int scheme) {
        // Any entry not set below stays 0x333333. Indexes must be below 500.
        int[] t = new int[500];
        for (int i = 0; i < t.length; i++) {
            t[i] = 0x333333;
        }
        set(t, 0x2f6fb5, new int[]{3, 151});
        set(t, 0xffffff, new int[]{4, 27, 32, 37, 52, 163, 175, 176, 185, 203, 428, 439, 441});
        set(t, 0x3385d1, new int[]{18, 25, 217, 326, 401, 418});
        set(t, 0xf7f7f7, new int[]{26, 30, 215});
        set(t, 0x8899aa, new int[]{28, 38, 162, 440, 442, 483});
        set(t, 0x999999, new int[]{31, 39, 397});
        set(t, 0x222222, new int[]{33, 34, 150, 195, 196, 219});
        set(t, 0xe8e8e8, new int[]{43, 46, 49, 213});
        set(t, 0xffffff, new int[]{44, 47, 50});
        set(t, 0x444444, new int[]{45, 48, 51, 267, 324});
        set(t, 0x0033cc, new int[]{142, 403});
        set(t, 0xcc3300, new int[]{445, 399});
        set(t, 0xcccccc, new int[]{197, 202, 194, 438});
        set(t, 0x2e8b57, new int[]{398});
        set(t, 0xe1760b, new int[]{400});
        // Gradients fill consecutive entries and run after set(), so they win. This one covers 29
        // and 30, replacing the 0xf7f7f7 set at 30.
        gradient(t, 29, new int[]{0x6fa8e0, 0x5c9ad8});
        gradient(t, 53, new int[]{0x4a8cd0, 0x3f82c8, 0x3478c0});
        gradient(t, 152, new int[]{0x5a8fcc, 0x5589c8, 0x5083c3, 0x4b7ebf, 0x4679bb, 0x4274b7, 0x3e70b3, 0x3a6caf,
                0x3668ab, 0x3264a7});
        gradient(t, 164, new int[]{0xb0c4de, 0x8fa8c8, 0x6f8fb8});
        gradient(t, 177, new int[]{0x6fa8e0, 0x68a2dc, 0x619cd8, 0x5a96d4, 0x5390d0, 0x4c8acc, 0x4584c8});
        gradient(t, 190, new int[]{0xfffbe0, 0xfff4c0, 0xffeda0});
        gradient(t, 198, new int[]{0xf6f6f6, 0xefefef, 0xe7e7e7, 0xe0e0e0});
        if (theme == 1) {
            for (int i = 0; i < t.length; i++) {
                // not the text drawn on pages, whose background stays white: links (142), message and
                // form text (149, 150), the file manager's rows (250)
                if (i != 142 && i != 149 && i != 150 && i != 250) {
                    // Inverts each channel: 0x333333 becomes 0xcccccc.
                    t[i] = 0xffffff - t[i];
                }
            }
        } else if (theme >= Strings.BUILT_IN_THEMES && theme < Strings.themeCount()) {
            // File entries are laid over the built table; entries the file omits keep the built-in
            // colours.
            applyTheme((String) themes.elementAt(theme - Strings.BUILT_IN_THEMES), t);
        }
        if (scheme == 1) {
            for (int i = 0; i < t.length; i++) {
                // Averages the channels, after any theme. For example 0x2f6fb5 gives
                // (47+111+181)/3 = 113, below 128, so black.
                int g = ((t[i] >> 16 & 255) + (t[i] >> 8 & 255) + (t[i] & 255)) / 3;
                t[i] = g < 128 ? 0 : 0xffffff;
            }
        }
        colorScheme = (byte) scheme;
        // All four names share one array, so a write through any of them shows in all.
        colors = values = sizes = palette = t;
        onHighlight = t;
        if (theme == 1) {
            onHighlight = new int[t.length];
            for (int i = 0; i < t.length; i++) {
                // Inverting again restores the Light colours: 0xcccccc goes back to 0x333333. The
                // four entries kept above come out inverted.
                onHighlight[i] = 0xffffff - t[i];
            }
        }
    }

    private static void set(int[] t, int color, int[] at) {
        for (int i = 0; i < at.length; i++) {
            t[at[i]] = color;
        }
    }

    private static void gradient(int[] t, int from, int[] colors) {
        // from plus the colour count must not pass 500.
        System.arraycopy(colors, 0, t, from, colors.length);
    }

    public static boolean isHighContrast() {
        return colorScheme == 1;
    }

    public static boolean isGlossEnabled() {
        return Platform.isBlendEnabled();
    }

    public static boolean isOverlayEnabled() {
        return Platform.isBlendEnabled();
    }

    /** Loads the skin images of the tab bar. */
    public static void reloadSkin() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = Strings.getImage(i);
        }
    }

    /** Reads the themes and colours again (after a theme was dropped). */
    public static void reloadAll() {
        // Clamped before applyScheme, which would otherwise index past the end of themes.
        if (theme >= Strings.themeCount()) {
            theme = 0;
        }
        applyScheme(colorScheme);
        mirror();
    }

    // ---- defaults -------------------------------------------------------------------------

    /** Section 0 browsing preferences, 3 display, 5 privacy and sync, to their defaults. */
    public static void resetSection(byte section) {
        if (section == 0) {
            // These values match the field initialisers.
            pref1 = pref2 = pref3 = pref7 = pref12 = pref13 = pref15 = pref20 = pref23 = pref28 = pref29 = pref33 = 0;
            pref39 = pref42 = prefBhBt = choice11 = 0;
            pref10 = pref14 = pref18 = pref36 = 1;
            pref37 = pref38 = 2;
            pref6 = true;
            pref24 = pref25 = pref26 = pref30 = prefBhUz = false;
            pref16 = pref17 = "";
            lastNonZeroPref3 = 1;
            options = preRead = 0;
            scanBeforeDownload = suggestionsEnabled = true;
        } else if (section == 3) {
            // The colours change only when applyScheme runs, as applyDefaults does.
            theme = colorScheme = displayMode = layoutKind = scrollButtons = 0;
            backgroundColor = wideMode = hideBottomBar = false;
            mode = 0;
            savedMode = 1;
        } else if (section == 5) {
            syncMode = privateBrowsing = 0;
            clearOnExit = false;
            historyMode = 0;
        }
    }

    /** The remaining values to their defaults: language choice and the clear-data choices. */
    public static void resetDefaults() {
        languageOverride = null;
        languageFixed = false;
        sessionUrl = SERVICE_URL;
        startUrl = SERVICE_URL + "feedback";
        boolean[] d = {false, true, true, false, false, false, false, false, false};
        // Copies into the existing array so menuItems keeps pointing at it.
        System.arraycopy(d, 0, selectionFlags, 0, d.length);
    }

    /** Every setting to its default. */
    public static void restoreDefaults() {
        resetSection((byte) 0);
        resetSection((byte) 3);
        resetSection((byte) 5);
        resetDefaults();
        // Runs last so the colours and the names pages read follow the defaults. Nothing is
        // written to storage here.
        applyDefaults();
    }

    /** Makes the current values take effect: colours, the names pages read, fonts. */
    public static void applyDefaults() {
        // Clamped before applyScheme, which would otherwise index past the end of themes.
        if (theme >= Strings.themeCount()) {
            theme = 0;
        }
        applyScheme(colorScheme);
        mirror();
        StreamUtil.reset();
    }

    /** Deletes the saved preferences and key bindings. */
    public static void clearRecords() {
        // Lists, build info and tasks stay.
        Storage.delete("prefs");
        Storage.delete("keys");
    }

    /** Empties visited pages and search words. */
    public static void clearHistory() {
        // These Vectors are also savedPages, urlHistory and bookmarkContent, which empty with
        // them.
        historyEntries.removeAllElements();
        historyList.removeAllElements();
        saveLists();
    }

    /** Empties the other stored values. */
    public static void clearStoredData() {
        store.clear();
        saveLists();
    }

    /** Drops cached page images. */
    public static void clearCache() {
        ResourceCache.purge(3, null);
    }

    public static Hashtable getStore() {
        return store;
    }

    /** The room left for saved settings, or null when there is no record store. */
    public static StorageInfo getStorage() {
        RecordStore rs = Storage.get("prefs");
        return rs == null ? null : new StorageInfo(rs);
    }

    // ---- single settings ------------------------------------------------------------------

    /** Key 11: the text encoding. */
    public static void applyMode(byte m) {
        choice11 = m;
    }

    public static boolean isChoice11Hidden() {
        return false;
    }

    /** Keys 21 and 22: option bit n on. */
    public static void setOption(int n) {
        // Java shifts by n mod 32, so n must be 0 to 31 to mean its own bit.
        options |= 1 << n;
    }

    public static void setOptionAlt(int n) {
        options &= ~(1 << n);
    }

    public static boolean isFlag22() {
        // Bit 1, the one setOption(1) sets.
        return (options & 2) != 0;
    }

    public static void enablePreRead(int bit) {
        preRead |= bit;
    }

    public static void disablePreRead(int bit) {
        preRead &= ~bit;
    }

    /** Sub pages load by themselves in a new tab (key 29) or on return (key 30). */
    public static boolean autoLoadOnNew() {
        return pref29 != 0;
    }

    public static boolean autoLoadOnReturn() {
        return pref30;
    }

    /** The browsing mode chosen (also the one the mode toggle returns to). */
    public static void selectMode(int m) {
        mode = (byte) m;
        // Mode 0 is not remembered, so the toggle returns to the last nonzero mode.
        if (m != 0) {
            savedMode = (byte) m;
        }
        save();
    }

    public static void enter(boolean on) {
        entered = on;
        save();
    }

    public static void resetIdle() {
        timestamps[1] = System.currentTimeMillis();
    }

    /** A page size in KB, rounded up. */
    public static long convertSize(long bytes) {
        // Rounds up: 0 gives 0, 1 and 1024 give 1, 1025 gives 2.
        return (bytes + 1023) / 1024;
    }

    /** The download page gets its type (3 or 5, with 8 or 32). */
    public static void apply(Page page, int type) {
        page.setType(type);
    }

    /** The lines of the service message: its address unless the service sent other text. */
    public static String[] getMenuItems() {
        Object msg = store.get("msg");
        // Text sent by the service is shown one line per newline.
        return msg == null ? new String[]{sessionUrl} : StreamUtil.split(msg.toString(), "\n");
    }

    /** The lines of the setup notice. */
    public static String[] getDefaultMenu() {
        return new String[]{Strings.get(566), Strings.get(75)};
    }

    /** The typed addresses as a list to pick from. */
    public static ActionForm createBookmarkList() {
        ActionForm list = new ActionForm(Strings.get(341));
        for (int i = 0; i < bookmarks.size(); i++) {
            String s = (String) bookmarks.elementAt(i);
            // Entries are cut to 100 characters for the list.
            list.append(s.length() > 100 ? s.substring(0, 100) : s, null);
        }
        return list;
    }

    public static Image getImage(int id) {
        return Strings.getImage(id);
    }

    public static Image getIcon(int id) {
        return Strings.getImage(id);
    }
}
