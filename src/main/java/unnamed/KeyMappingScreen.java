package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Key mapping screen: a scrollable list of actions with their current key bindings.
 *
 * <h3>Navigation</h3>
 * <ul>
 *   <li><b>Up/Down</b>: Move selection up/down by one row</li>
 *   <li><b>Left/Right</b>: Scroll the list by one page</li>
 *   <li><b>Other keys</b> (positive codes except 8): Rebind the selected action to
 *       this key; in mode 0 a preceding '#' selects the '#'-prefixed variant</li>
 *   <li><b>Drag (touch)</b>: Scroll through the list</li>
 * </ul>
 *
 * <p>Mappings are kept as an int[32][2] table of {action id, key code} pairs.</p>
 *
 * @see KeyUtil#getName(int, boolean)
 */
public final class KeyMappingScreen {
    /**
     * Current keyboard mode: -1 until set, otherwise 0 or 1.
     * Selects which default key table loadKeyTable() installs.
     */
    private static int mode = -1;

    public static boolean inputEnabled = false;

    public static boolean useDefaults = true;

    public static boolean enabled = true;

    /**
     * Number of persisted key-table entries.
     * While 0, ensureKeyTable() installs the defaults of the current mode.
     */
    private static int entryCount = 0;

    /**
     * Key mapping table: [entry_index][action_id, key_code].
     * A key code of -99999 means the action has no key.
     */
    private static int[][] keyTable = null;

    /**
     * Lazily built table pairing each action id with its command id
     * (-8888: none). Built in loadCommandTable().
     */
    private static int[][] commandTable = null;

    /** Whether the one-time key hint is still to be shown. */
    private static boolean firstHint = true;

    /** Canvas that hosts this screen. */
    private AppContext owner;

    /** Index of the currently selected (highlighted) action row. */
    private int selected = 0;

    /** First visible row index (scroll offset). */
    private int scrollTop = 0;

    /** Number of rows that fit on screen at once. */
    private int visibleRows = 0;

    /** Font height in pixels, used as the text height of a row. */
    private int rowHeight;

    /** Screen width in pixels. */
    private int width;

    /** Screen height in pixels. */
    private int height;

    /** Whether '#' was just pressed (shift layer active). */
    private boolean shifted = false;

    /** Time of the last '#' press; the shift expires after 50 seconds. */
    private long shiftTime;

    /** Whether this screen is currently visible. */
    public static boolean visible = false;

    /** Left soft key. */
    public SoftKey leftSoftKey;

    /** Right soft key. */
    public SoftKey rightSoftKey;

    /** Last pointer press Y coordinate (for drag calculations). */
    private int pressY = 0;

    /** Set on pointer press, cleared on pointer release. */
    private boolean pointerDown = true;

    /**
     * Ensures the key table is loaded. If not, initializes it with defaults.
     */
    public static void ensureKeyTable() {
        // A table read from storage with at least one entry is kept. Only an empty or missing
        // table gets the defaults.
        if (entryCount > 0) return;
        loadKeyTable();
    }

    /**
     * Initializes the key table with the defaults of the current keyboard mode (0 or 1).
     */
    public static void loadKeyTable() {
        // Nothing is installed while mode is -1 or any value other than 0 or 1, so keyTable may
        // stay null.
        switch (mode) {
            case 0:
                if (keyTable == null) keyTable = new int[32][2];
                keyTable[0]  = new int[]{-2001, 48};        // [0-9] digit keys (48=0 ... 57=9)
                keyTable[1]  = new int[]{-2003, 49};
                keyTable[2]  = new int[]{-2031, 50};
                keyTable[3]  = new int[]{-2010, 51};
                keyTable[4]  = new int[]{-2033, 52};
                keyTable[5]  = new int[]{-2035, 53};
                keyTable[6]  = new int[]{-2034, 54};
                keyTable[7]  = new int[]{-2005, 55};
                keyTable[8]  = new int[]{-2032, 56};
                keyTable[9]  = new int[]{-2004, 57};
                keyTable[10] = new int[]{-2002, 42};        // '*' key
                // '#'-prefixed keys are stored as -1000 - key code
                keyTable[11] = new int[]{-2006, -1048};     // '#' then '0'
                keyTable[12] = new int[]{-2007, -1049};     // '#' then '1'
                keyTable[13] = new int[]{-2008, -1050};     // '#' then '2'
                keyTable[14] = new int[]{-2009, -1051};     // '#' then '3'
                keyTable[15] = new int[]{-2012, -1052};     // '#' then '4'
                keyTable[16] = new int[]{-2013, -1053};     // '#' then '5'
                keyTable[17] = new int[]{-2011, -1054};     // '#' then '6'
                keyTable[18] = new int[]{-2014, -1055};     // '#' then '7'
                keyTable[19] = new int[]{-2015, -1056};     // '#' then '8'
                keyTable[20] = new int[]{-2016, -1057};     // '#' then '9'
                keyTable[21] = new int[]{-2017, -1042};     // '#' then '*'
                keyTable[22] = new int[]{-2018, -1035};     // '#' then '#'
                keyTable[23] = new int[]{-2019, -99999};    // (disabled)
                keyTable[24] = new int[]{-2021, -99999};    // (disabled)
                keyTable[25] = new int[]{-2020, -99999};    // (disabled)
                keyTable[26] = new int[]{-2022, -99999};    // (disabled)
                keyTable[27] = new int[]{-2023, -99999};    // (disabled)
                keyTable[28] = new int[]{-2024, -99999};    // (disabled)
                keyTable[29] = new int[]{-2026, -99999};    // (disabled)
                keyTable[30] = new int[]{-2029, -99999};    // (disabled)
                keyTable[31] = new int[]{-2036, -99999};    // (disabled)
                break;
            case 1:
                if (keyTable == null) keyTable = new int[32][2];
                // Key codes are letter characters in mode 1.
                keyTable[0]  = new int[]{-2001, 109};   // m
                keyTable[1]  = new int[]{-2003, 114};   // r
                keyTable[2]  = new int[]{-2031, 116};   // t
                keyTable[3]  = new int[]{-2010, 121};   // y
                keyTable[4]  = new int[]{-2033, 102};   // f
                keyTable[5]  = new int[]{-2035, 103};   // g
                keyTable[6]  = new int[]{-2034, 104};   // h
                keyTable[7]  = new int[]{-2005, 118};   // v
                keyTable[8]  = new int[]{-2032, 98};    // b
                keyTable[9]  = new int[]{-2004, 110};   // n
                keyTable[10] = new int[]{-2002, 117};   // u
                keyTable[11] = new int[]{-2036, 105};   // i
                keyTable[12] = new int[]{-2006, 111};   // o
                keyTable[13] = new int[]{-2007, 106};   // j
                keyTable[14] = new int[]{-2008, 107};   // k
                keyTable[15] = new int[]{-2009, -99999}; // (disabled)
                keyTable[16] = new int[]{-2012, 97};    // a
                keyTable[17] = new int[]{-2013, 115};   // s
                keyTable[18] = new int[]{-2011, -99999}; // (disabled)
                keyTable[19] = new int[]{-2014, -99999}; // (disabled)
                keyTable[20] = new int[]{-2015, 99};    // c
                keyTable[21] = new int[]{-2016, -99999}; // (disabled)
                keyTable[22] = new int[]{-2017, 108};   // l
                keyTable[23] = new int[]{-2018, 113};   // q
                keyTable[24] = new int[]{-2019, 101};   // e
                keyTable[25] = new int[]{-2021, 112};   // p
                keyTable[26] = new int[]{-2022, -99999}; // (disabled)
                keyTable[27] = new int[]{-2023, 100};   // d
                keyTable[28] = new int[]{-2024, -99999}; // (disabled)
                keyTable[29] = new int[]{-2026, -99999}; // (disabled)
                keyTable[30] = new int[]{-2020, -99999}; // (disabled)
                keyTable[31] = new int[]{-2029, -99999}; // (disabled)
                break;
        }
    }

    /**
     * Reads the key table saved with the settings, or installs the defaults of the current mode
     * (the digit keys' until a mode is chosen, as restartSession sets it).
     */
    public static void load() {
        Settings.back();
        if (isModeUnset()) {
            setMode(0);
        }
        ensureKeyTable();
    }

    /** Drops the saved bindings: the defaults of the current mode are installed and saved. */
    public static void reset() {
        entryCount = 0;
        loadKeyTable();
        Settings.saveSettings();
    }

    /** Sets the keyboard mode. */
    public static void setMode(int m) { mode = m; }

    /** Returns the current keyboard mode. */
    public static int getMode() { return mode; }

    /** Returns true if in mode 1. */
    public static boolean isMode1() { return mode == 1; }

    /** Returns true if in mode 0. */
    public static boolean isMode0() { return mode == 0; }

    /** Returns true if mode has not yet been set. */
    public static boolean isModeUnset() { return mode == -1; }

    /** Deserializes the key table. */
    public static void readKeyTable(DataInputStream in) throws IOException {
        if (in == null) return;
        // The count is trusted as stored. The table has 32 rows, so a count above 32 throws
        // ArrayIndexOutOfBoundsException. Rows at or above the count keep their current contents.
        entryCount = in.readInt();
        if (entryCount != 0) {
            if (keyTable == null) keyTable = new int[32][2];
            for (int i = 0; i < entryCount; i++) {
                keyTable[i][0] = in.readInt();
                keyTable[i][1] = in.readInt();
            }
        }
    }

    /** Serializes the key table. */
    public static void writeKeyTable(DataOutputStream out) throws IOException {
        if (out == null) return;
        out.writeInt(entryCount);
        // Only the first entryCount rows are written, which is none until resetEntries() or
        // readKeyTable() sets the count.
        for (int i = 0; i < entryCount; i++) {
            out.writeInt(keyTable[i][0]);
            out.writeInt(keyTable[i][1]);
        }
    }

    /**
     * Marks all 32 entries as in use and saves the settings.
     */
    private static void resetEntries() {
        entryCount = 32;
        Settings.saveSettings();
    }

    /**
     * Lazily initializes the table pairing action ids with command ids.
     */
    private static void loadCommandTable() {
        if (commandTable == null) {
            commandTable = new int[][]{
                {-2001, 1},
                {-2003, 102},
                {-2031, -8888},
                {-2010, 21},
                {-2033, -8888},
                {-2035, -8888},
                {-2034, -8888},
                {-2005, 12},
                {-2032, -8888},
                {-2004, 11},
                {-2002, 14},
                {-2006, 2},
                {-2007, 28},
                {-2008, 4},
                {-2009, 22},
                {-2012, 13},
                {-2013, 5},
                {-2011, 24},
                {-2014, 44},
                {-2015, 89},
                {-2016, 122},
                {-2017, 123},
                {-2018, 124},
                {-2019, -100},
                {-2021, 33},
                {-2022, 34},
                {-2023, 45},
                {-2024, 53},
                {-2026, 61},
                {-2020, -93},
                {-2029, -12},
                {-2036, 23},
            };
        }
    }

    /**
     * Maps a key code to the action id bound to it in the key table.
     */
    private static int findActionForKey(int keyCode) {
        if (keyTable != null) {
            for (int i = 0; i < keyTable.length; i++) {
                // The first matching entry wins. Bindings stay unique through rebinding in
                // keyPressed().
                if (keyTable[i][1] == keyCode) return keyTable[i][0];
            }
        }
        return -9999; // not found
    }

    /**
     * Returns the name of the key currently bound to the action with the given
     * command id, or null if the command id is unknown.
     */
    public static String getKeyName(int commandId) {
        // Given a commandId, this method first looks up that id in the second column of
        // commandTable. It then names the key bound to the matching action.
        if (commandTable == null) loadCommandTable();
        int action = -9999;
        if (commandTable != null) {
            for (int i = 0; i < commandTable.length; i++) {
                if (commandTable[i][1] == commandId) {
                    action = commandTable[i][0];
                    break;
                }
            }
        }
        if (action != -9999) {
            int customKey = -99999;
            if (keyTable != null) {
                for (int i = 0; i < keyTable.length; i++) {
                    if (keyTable[i][0] == action) {
                        customKey = keyTable[i][1];
                        break;
                    }
                }
            }
            // An action with no row in keyTable is named as -99999, the same as an action with no
            // key.
            return KeyUtil.getName(customKey, false);
        }
        return null;
    }

    /** Checks if a key code is bound to an action. */
    public static boolean hasKey(int keyCode) {
        // -99999 is the no-key marker, not a real key, so it never counts as bound.
        if (keyTable == null || keyCode == -99999) return false;
        for (int i = 0; i < keyTable.length; i++) {
            if (keyTable[i][1] == keyCode) return true;
        }
        return false;
    }

    /**
     * Maps a keyCode to its logical action using the current keyTable.
     * Falls back to the raw keyCode if no mapping exists.
     * Mode-specific remaps for # (mode 0) and for 32 and -8 (mode 1).
     */
    public static int mapKeyCode(int keyCode) {
        int action = findActionForKey(keyCode);
        // Unbound keys pass through unchanged. Callers can then tell actions, which are -2001 to
        // -2036, from raw key codes.
        if (action == -9999) action = keyCode;

        // These overrides apply even when the key is bound in the table.
        if (mode == 0 && keyCode == 35 /* # */) {
            action = -2025;
        }
        if (mode == 1) {
            if (keyCode == 32) {
                action = -2034;
            } else if (keyCode == -8) {
                action = -2011;
            }
        }
        return action;
    }

    /**
     * Adds an entry for each '#'-prefixed key ('#' then 0-9, '*' or '#')
     * with the name of its bound action.
     */
    public static void addKeyEntries(Menu menu) {
        if (menu == null || keyTable == null) return;

        // '#' followed by a digit 0-9 (key codes -1048 down to -1057)
        for (int i = -1048; i >= -1057; i--) {
            int action = findActionForKey(i);
            String name = getActionName(action);
            // As its name says, a key code is passed here. The method first maps it to
            // its action and then returns that action's command id.
            int commandId = findCommandForKey(i);
            menu.addPlainItem((-1048 - i) + "." + name, commandId);
        }
        int action = findActionForKey(-1042);
        menu.addTextItem("*." + getActionName(action), findCommandForKey(-1042));
        action = findActionForKey(-1035);
        menu.addTextItem("#." + getActionName(action), findCommandForKey(-1035));
    }

    /**
     * The command (event code) a key runs through the key table: its action's command id, the
     * '#' shortcut menu (120) for -2025, else -8888.
     */
    public static int getCommand(int keyCode) {
        int action = mapKeyCode(keyCode);
        if (action == -2025) {
            return 120;
        }
        if (commandTable == null) loadCommandTable();
        for (int i = 0; i < commandTable.length; i++) {
            if (commandTable[i][0] == action) {
                return commandTable[i][1];
            }
        }
        return -8888;
    }

    /** Returns the command id of the action bound to a key code, or -8888. */
    private static int findCommandForKey(int keyCode) {
        // A key with no action yields -9999, which matches no row, so -8888 is returned.
        int action = findActionForKey(keyCode);
        if (commandTable == null) loadCommandTable();
        if (commandTable != null) {
            for (int i = 0; i < commandTable.length; i++) {
                if (commandTable[i][0] == action) {
                    return commandTable[i][1];
                }
            }
        }
        return -8888;
    }

    /** Looks up the localized name for an action id. */
    private static String getActionName(int actionId) {
        String name = null;

        switch (actionId) {
            case -2036:
                name = Strings.getString(355);
                break;
            case -2035:
                name = Strings.getString(328);
                break;
            case -2034:
                name = Strings.getString(348);
                break;
            case -2033:
                name = Strings.getString(346);
                break;
            case -2032:
                name = Strings.getString(350);
                break;
            case -2031:
                name = Strings.getString(344);
                break;
            case -2029:
                name = Strings.getString(405);
                break;
            case -2028:
                name = Strings.getString(405);
                break;
            case -2027:
                name = Strings.getString(213);
                break;
            case -2026:
                name = Strings.getString(535);
                break;
            case -2024:
                name = Strings.getString(433);
                break;
            case -2023:
                name = Strings.getString(297);
                break;
            case -2022:
                name = Strings.getString(283);
                break;
            case -2021:
                name = Strings.getString(73);
                break;
            case -2020:
                name = Strings.getString(323);
                break;
            case -2019:
                name = Strings.getString(281);
                break;
            case -2018:
                // This is the only action whose label depends on a setting.
                if (Settings.largeLabels) {
                    name = Strings.getString(401);
                } else {
                    name = Strings.getString(361);
                }
                break;
            case -2017:
                name = Strings.getString(360);
                break;
            case -2016:
                name = Strings.getString(359);
                break;
            case -2015:
                name = Strings.getString(358);
                break;
            case -2014:
                name = Strings.getString(573);
                break;
            case -2013:
                name = Strings.getString(274);
                break;
            case -2012:
                name = Strings.getString(572);
                break;
            case -2011:
                name = Strings.getString(357);
                break;
            case -2010:
                name = Strings.getString(345);
                break;
            case -2009:
                name = Strings.getString(356);
                break;
            case -2008:
                name = Strings.getString(571);
                break;
            case -2007:
                name = Strings.getString(354);
                break;
            case -2006:
                name = Strings.getString(353);
                break;
            case -2005:
                name = Strings.getString(349);
                break;
            case -2004:
                name = Strings.getString(351);
                break;
            case -2003:
                name = Strings.getString(343);
                break;
            case -2002:
                name = Strings.getString(352);
                break;
            case -2001:
                name = Strings.getString(342);
                break;
        }
        return name;
    }

    /** Shows a one-time key hint for certain command ids. */
    public static void showHintOnce(int key) {
        // No hints before the mode is set
        if (isModeUnset()) return;

        // At most one hint is ever shown, so later matching commands show nothing.
        if (!firstHint) return;

        int[] matchKeys;     // command ids that trigger a hint
        int[] hintIds;  // matching hint message IDs

        if (isMode1()) {
            // Mode 1 hints
            matchKeys = new int[]{ 1, 11, 12, 14, 23, 28, 21 };
            // hintIds must stay in step with matchKeys, index by index.
            hintIds = new int[]{ 371, 373, 374, 372, 375, 376, 377 };
        } else {
            // Mode 0 hints
            matchKeys = new int[]{ 1, 11, 12, 14, 23, 21, 4, 28, 13 };
            hintIds = new int[]{ 362, 363, 364, 365, 366, 367, 368, 369, 370 };
        }

        boolean found = false;
        int idx = -1;
        for (int i = 0; i < matchKeys.length; i++) {
            if (key == matchKeys[i]) {
                found = true;
                idx = i;
                break;
            }
        }

        if (found) {
            AppContext.getHintDisplay().showHint(Strings.getString(hintIds[idx]));
            firstHint = false;
        }
    }


    public KeyMappingScreen(AppContext owner) {
        this.owner = owner;
        rightSoftKey = new SoftKey(Strings.getString(324), (short) -1);
        leftSoftKey = new SoftKey(Strings.getString(69), (short) -1);
    }

    /**
     * Positions and sizes for the screen.
     * Computes visible row count from available height.
     */
    public final void setSize(int w, int h) {
        visible = true;
        width = w;
        height = h;
        rowHeight = StreamUtil.fontHeight(AppContext.currentFont);
        // Rows are laid out below a header of rowHeight + 15 pixels. Each row takes rowHeight + 10
        // pixels: 5 above the text, the text, then 5 below it.
        visibleRows = (height - rowHeight - 15) / (rowHeight + 10);
        // A partial row is counted as well when more than rowHeight + 5 pixels are left over. With
        // a rowHeight of 12 and a height of 200 the space is 173, giving 7 rows and a remainder of
        // 19. Since 19 is over 17, an eighth row is counted.
        if ((height - rowHeight - 15) % (rowHeight + 10) > rowHeight + 5) {
            visibleRows++;
        }
    }

    /**
     * Hides this screen, resets its state and drops the soft keys.
     */
    public final void hide() {
        visible = false;
        shifted = false;
        selected = 0;
        scrollTop = 0;
        leftSoftKey = null;
        rightSoftKey = null;
        // The shared input state is cleared along with this screen's own state.
        owner.resetInput();
        owner.postEvent(2359418);
    }

    /**
     * Draws the key mapping screen:
     *   - Background and header with a centered title
     *   - Scrollable list of entries, each showing:
     *     key name (boxed) + action name
     *   - Frame around the selected entry
     */
    public final void paint(GfxContext g) {
        if (!visible) return;
        g.save();
        g.setClip(0, 0, width, height);
        g.setFont(AppContext.currentFont);
        int charWidth = StreamUtil.stringWidth(AppContext.currentFont, "#");
        g.setColor(AppContext.highlightColor);
        g.fillRect(0, 0, width, height);

        // Header background
        g.setColor(Settings.colors[3]);
        g.fillRect(0, 0, width, rowHeight + 10);

        // Header title, centered
        g.setColor(Settings.colors[4]);
        String title = Strings.getString(451);
        int titleWidth = StreamUtil.stringWidth(AppContext.currentFont, title);
        g.drawString(Strings.getString(451),
                     (width - titleWidth) / 2,
                     5);

        // Row colors (dark variant in high contrast)
        int selectedBg   = 0xEEEEEE;
        int selectedBdr  = 0xC8C8C8;
        int labelText    = 0x4B4B4B;
        int separatorCol = 0xEDEDED;

        if (Settings.isHighContrast()) {
            selectedBg   = 0x12151A;
            selectedBdr  = 0x1E2229;
            labelText    = 0x404E59;
            separatorCol = 0x1B1E24;
        }

        // Draw list starting below header
        int baseY = 0;
        int startY = baseY + rowHeight + 15;
        int y = startY;

        // Rows are drawn from scrollTop to the end of the table. Rows below the screen are left to
        // the clip set above.
        for (int i = scrollTop; i < keyTable.length; i++) {
            int keyCode = keyTable[i][1];

            // Get key name for this entry
            String keyDisplay = KeyUtil.getName(keyCode, true);
            // A key with no name is drawn as an empty single box.
            if (keyDisplay == null) keyDisplay = "";

            // Draw the key name (in one or two small boxes)
            y += 5;
            g.setColor(0xEEEEEE);

            // Names shorter than 2 characters use one box of 4 character widths plus 1. Longer
            // names show only their first two characters, each in a box of 2 character widths.
            if (keyDisplay.length() < 2) {
                // Single character: draw a large centered box
                int boxWidth = charWidth * 4 + 1;
                g.fillPanel(4, y, boxWidth, rowHeight,
                            selectedBg, selectedBdr, 0);
                g.setColor(labelText);
                g.drawString(keyDisplay,
                             4 + (boxWidth - StreamUtil.stringWidth(AppContext.currentFont, keyDisplay)) / 2,
                             y);
            } else {
                // Two or more characters: draw the first two in separate boxes
                int boxWidth = charWidth * 2;
                int box2Left = 4 + boxWidth + 1;

                // First character box
                g.fillPanel(4, y, charWidth * 2, rowHeight,
                            selectedBg, selectedBdr, 0);
                g.setColor(labelText);
                g.drawChar(keyDisplay.charAt(0),
                           4 + (charWidth * 2 - StreamUtil.charWidth(AppContext.currentFont, keyDisplay.charAt(0))) / 2,
                           y);

                // Second character box
                g.setColor(0xEEEEEE);
                g.fillPanel(box2Left, y, charWidth * 2, rowHeight,
                            selectedBg, selectedBdr, 0);
                g.setColor(labelText);
                g.drawChar(keyDisplay.charAt(1),
                           box2Left + (charWidth * 2 - StreamUtil.charWidth(AppContext.currentFont, keyDisplay.charAt(1))) / 2,
                           y);
            }

            // Draw the action name
            int actionLeft = 4 + (charWidth * 4 + 1) + 10;
            int actionWidth = width - actionLeft;
            String actionName = getActionName(keyTable[i][0]);
            g.setColor(labelText);
            g.drawClippedString(actionName,
                                 actionLeft,
                                 y,
                                 actionWidth,
                                 rowHeight, 1, 2, "...", false, 0);

            // Separator line
            y += rowHeight + 5;
            g.setColor(separatorCol);
            g.drawLine(2, y, width - 4, y);

            // Highlight the selected row
            if (selected == i) {
                g.setColor(Settings.colors[25]);
                g.drawRoundRect(2, y - (rowHeight + 10),
                            width - 4, rowHeight + 10, 1);
                g.drawRoundRect(3, y - (rowHeight + 10) + 1,
                            width - 6, rowHeight + 10 - 2, 1);
            }
        }

        // Draw hint overlay
        AppContext.getHintDisplay();
        AppContext.paintOverlay(g, 0, 0, width, height);
        g.restore();
    }

    /**
     * Handles key input:
     *   UP/DOWN      → move selection
     *   LEFT/RIGHT   → page scroll
     *   '#' (mode 0) → prefix the next key
     *   Other keys   → assign the pressed key code to the selected action
     */
    public final void keyPressed(int keyCode, int modifiers) {
        // Events of type 2 are ignored
        if (modifiers == 2) return;

        boolean wasShifted = shifted;

        // The '#' prefix expires after 50 seconds
        if (System.currentTimeMillis() - shiftTime > 50000L) {
            shifted = false;
            wasShifted = false;
        }

        // Shift activation: '#' in mode 0 prefixes the next key
        if (!shifted && keyCode == 35 && isMode0()) {
            shifted = true;
            shiftTime = System.currentTimeMillis();
            return;
        }

        // Any key other than a first '#' uses up the prefix, including navigation keys.
        shifted = false;
        int gameAction = keyCode;
        // Only non-positive codes are translated to game actions. A positive character code that
        // equals 1, 2, 5 or 6 is therefore also treated as navigation.
        if (keyCode <= 0) {
            gameAction = owner.getGameAction(keyCode);
        }

        if (gameAction == 6 /* DOWN */) {
            moveSelection(1);
        } else if (gameAction == 1 /* UP */) {
            moveSelection(-1);
        } else if (gameAction == 2 /* LEFT */) {
            scrollPage(-1);
        } else if (gameAction == 5 /* RIGHT */) {
            scrollPage(1);
        } else if (keyCode > 0 && keyCode != 8) {
            // Rebind the selected action to this key
            int newKey = keyCode;

            // '#'-prefixed key: stored as -1000 - key code
            if (wasShifted) {
                // This matches the default table. '#' then '5' (code 53) is stored as -1053.
                newKey = -1000 + (-keyCode);
            }

            // Swap: the entry that held the new key gets the selected entry's old key
            int index = selected;
            int oldKey = keyTable[index][1];
            for (int i = 0; i < keyTable.length; i++) {
                if (keyTable[i][1] == newKey) {
                    keyTable[i][1] = oldKey;
                    break;
                }
            }
            keyTable[index][1] = newKey;
        }

        owner.postEvent(2359418);
    }

    /**
     * Handles touch input:
     *   Press   → remember the press position
     *   Release → clear the pressed state
     *   Drag    → while pressed and drag mode 1, page by screen half;
     *             otherwise scroll proportional to the drag distance
     */
    public final void handlePointer(int y, int type) {
        int dragDist;
        switch (type) {
            case 0: // press
                pressY = y;
                pointerDown = true;
                break;

            case 1: // release
                pointerDown = false;
                break;

            case 2: // drag
                // With drag mode 1, a drag jumps a full page toward the half of the screen the
                // pointer is in. It moves forward only while more than a page of rows follows
                // scrollTop.
                if (pointerDown) {
                    // Page scroll depending on the screen half
                    if (Settings.dragMode == 1) {
                        if (y > height / 2 && keyTable.length - scrollTop - 1 > visibleRows) {
                            scrollBy(visibleRows);
                        }
                        if (y <= height / 2 && scrollTop > 0) {
                            scrollBy(-visibleRows);
                        }
                    } else {
                        // Proportional scroll (drag distance drives scroll rows)
                        dragDist = pressY - y;
                        scrollBy(2 * dragDist / rowHeight);
                        // the next step counts from where the rows scrolled here end
                        pressY -= 2 * dragDist / rowHeight * rowHeight / 2;
                    }
                }

                owner.postEvent(2359418);
                break;
        }
    }

    /**
     * Handles a command:
     *   0 → save the table and show the screen titled by string 534
     *   1 → restore the mode's defaults, save and repaint
     *   2 → go back if a saved table exists, else reload the defaults
     * Except for 1, the screen is closed afterwards.
     */
    public final void handleCommand(int action) {
        switch (action) {
            case 0:
                // Setting entryCount to 32 makes all entries persistent. After that,
                // ensureKeyTable() no longer replaces them with defaults.
                resetEntries();
                owner.showScreen(Strings.getString(534), owner);
                break;

            case 1:
                // Restore default key assignments
                loadKeyTable();
                resetEntries();
                owner.repaint();
                return;

            case 2:
                // With no saved entries, the defaults of the current mode are installed again,
                // undoing any unsaved rebinding.
                if (entryCount > 0) {
                    Settings.back();
                } else {
                    loadKeyTable();
                }
                break;
            default:
                return;
        }
        // Commands 0 and 2 close the screen. Command 1 returns before this point, and unknown
        // commands return without any change.
        hide();
        owner.keyMappingScreen = null;
        owner.refreshLayout(); // the soft keys of the screen underneath come back
    }

    /**
     * Moves the selection cursor up or down by one row.
     * Auto-scrolls the list when the cursor goes out of view.
     */
    private void moveSelection(int dir) {
        if (dir == 1) { // DOWN
            selected++;
            if (selected >= keyTable.length) {
                scrollTop = 0;
                selected = 0;
            }
            // Scrolls only once the cursor reaches the row just past the visible page, so the page
            // advances by exactly visibleRows; wrapping to row 0 keeps scrollTop at 0.
            if (selected - scrollTop < visibleRows) return;
            scrollTop += visibleRows;
        } else if (dir == -1) { // UP
            selected--;
            if (selected < 0) {
                selected = keyTable.length - 1;
                // Wrapping from the top shows the last page. The table has 32 rows, so with
                // visibleRows 5 this gives 32 - 32 % 5 = 30, and rows 30 and 31 are on screen.
                scrollTop = keyTable.length - keyTable.length % visibleRows;
                // When visibleRows divides the length, the formula gives the length itself, as
                // with 4 rows giving 32. That page would be empty, so the last full page starts at
                // length - visibleRows, which is 28.
                if (scrollTop < keyTable.length) return;
                scrollTop = keyTable.length - visibleRows;
                return;
            }
            // The cursor is still on screen. Otherwise the view moves back one page, and the
            // previous page always contains the row above.
            if (selected >= scrollTop) return;
            scrollTop -= visibleRows;
        }
    }

    /**
     * Scrolls by one full page (visibleRows entries).
     * Also follows the scroll position with the selection cursor.
     */
    private void scrollPage(int dir) {
        if (dir == 1) { // DOWN
            // The rows after scrollTop number length - scrollTop - 1. The view pages forward only
            // while they fill at least a page; otherwise it wraps to the start.
            if (keyTable.length - scrollTop - 1 >= visibleRows) {
                scrollTop += visibleRows;
            } else {
                scrollTop = 0;
            }
        } else if (dir == -1) { // UP
            if (scrollTop == 0) {
                // Paging up from the top wraps to the last page, using the same rule as wrapping
                // the cursor upward.
                scrollTop = keyTable.length - keyTable.length % visibleRows;
                if (scrollTop >= keyTable.length) {
                    scrollTop = keyTable.length - visibleRows;
                }
            } else {
                scrollTop -= visibleRows;
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
        }
        // Paging always puts the selection on the first row of the new page.
        selected = scrollTop;
    }

    /** Scrolls the list by `delta` rows, clamping to valid range. */
    private void scrollBy(int delta) {
        // Only forward steps are capped at one page; negative deltas are bounded below by the
        // clamp to 0.
        if (delta > visibleRows) delta = visibleRows;
        scrollTop += delta;

        // pageSize is the number of rows on the last page: length % visibleRows, or a full page
        // when that is 0. The largest scrollTop is length - pageSize, which is 30 with 5 visible
        // rows and 28 with 4.
        int pageSize = keyTable.length % visibleRows;
        if (pageSize == 0) pageSize = visibleRows;
        if (scrollTop > keyTable.length - pageSize) {
            scrollTop = keyTable.length - pageSize;
        }
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        // The test allows selected == scrollTop + visibleRows, so the row just past the page still
        // counts as in view.
        if (selected < scrollTop || selected > scrollTop + visibleRows) {
            selected = scrollTop;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void attach(Menu menu) {
        addKeyEntries(menu);
    }

    public final void handleKey(byte action) {
        handleCommand(action);
    }
}
