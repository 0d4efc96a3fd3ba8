package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;

// Facts about the phone: from MIDP where it tells them, else those of a 240x320 phone without touch; memory; /data values.
public final class Platform {

    private static Platform instance;

    /** Names the device in the profile string, e.g. "MicroEmulator". */
    public String deviceCode;
    private int width = 240;
    private int height = 320;
    private int alphaLevels = -1;
    private int renderLevel;
    private int flags;
    private final Hashtable props = new Hashtable();

    private Platform() {
        // The profile string is cut at the first '/', e.g. "MicroEmulator/2.0" gives
        // "MicroEmulator". A leading '/' (index 0) leaves the string whole.
        deviceCode = property("microedition.platform", "MIDP");
        int i = deviceCode.indexOf('/');
        if (i > 0) {
            deviceCode = deviceCode.substring(0, i);
        }
    }

    /**
     * Synchronized so that two threads asking first still share one instance.
     */
    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    public static Platform get() {
        return getInstance();
    }

    private static String property(String key, String fallback) {
        String v = System.getProperty(key);
        // An empty property counts as missing and also gets the fallback.
        return v == null || v.length() == 0 ? fallback : v;
    }

    /** The canvas' size as the screen reports it (its pointer support picks no layout: see isTouchDevice). */
    public void setScreenSize(int w, int h, boolean hasPointer) {
        // Zero or negative sizes are ignored and the previous size stays, at first 240x320.
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    /** Drawing abilities: 1 pointer, 3 without blending, 15 with effects. */
    public void setRenderLevel(int level) {
        renderLevel = level;
    }

    /** A platform event; 18 (the session restarted) frees memory. */
    public void dispatch(int event) {
        if (event == 18) {
            collectGarbage();
        }
    }

    /**
     * Applies the settings string of the application property: "name=value" pairs separated
     * by ';' or line ends; "flags" sets the feature flags, "device" the device code.
     */
    public void applySettings(String settings) {
        // Line ends become ';' before splitting. Pairs without '=' or with an empty name (eq 0)
        // are skipped, and a later pair with the same name replaces an earlier one.
        String[] pairs = StreamUtil.split(StreamUtil.replace(StreamUtil.nullToEmpty(settings), "\n", ";"), ";");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                // Values stay in props across calls. A later call without "flags" or "device"
                // applies the earlier values again.
                props.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
            }
        }
        if (props.get("flags") != null) {
            flags = StreamUtil.parseNumber((String) props.get("flags"));
        }
        if (props.get("device") != null) {
            deviceCode = (String) props.get("device");
        }
    }

    /** The value of key in a "key=value" per line resource such as /data, or null. */
    public static String readValue(String key, byte[] data) {
        if (data == null) {
            return null;
        }
        // Each line is trimmed, so a '\r' left by CRLF line ends is dropped. The first line with
        // the key wins, and the key must match exactly, case included.
        String[] lines = StreamUtil.split(StreamUtil.decodeUtf8(data), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public String getDeviceSuffix() {
        return property("microedition.profiles", "MIDP-2.0");
    }

    // ---- memory -----------------------------------------------------------------------------

    public static void collectGarbage() {
        System.gc();
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public boolean isMemoryLow(int required) {
        // Required is in bytes and is compared with free memory as it is now, without collecting
        // first.
        return freeMemory() < required;
    }

    public static boolean isLowMemory() {
        // A heap under 1 MiB (1048576 bytes) counts as low memory.
        return totalMemory() < 1024 * 1024;
    }

    /** The size of text box the phone allows for wanted characters. */
    public int clampSize(int wanted) {
        // E.g. 20000 wanted gives 10000. Smaller values pass unchanged.
        return Math.min(wanted, 10000);
    }

    public int textCapacity(int wanted) {
        return clampSize(wanted);
    }

    public int maxTextSize(int wanted) {
        return clampSize(wanted);
    }

    public int getMaxChars(int wanted) {
        return clampSize(wanted);
    }

    public int getMaxTextLength(int wanted) {
        return clampSize(wanted);
    }

    /** The largest file read whole into memory: a quarter of the heap. */
    public long getMaxFileSize() {
        // E.g. a 2 MiB heap allows files up to 512 KiB.
        return totalMemory() / 4;
    }

    /** After a file transfer: frees its buffers. */
    public static void endTransfer() {
        collectGarbage();
    }

    public static void refresh() {
        collectGarbage();
    }

    /** Before memory figures are shown: frees what can be freed. */
    public static void resetTimers() {
        collectGarbage();
    }

    // ---- screen and input -------------------------------------------------------------------

    private static int alphaLevels() {
        Platform p = getInstance();
        // -1 means the display was not asked yet, and the answer is cached for every later call.
        if (p.alphaLevels < 0) {
            try {
                p.alphaLevels = Display.getDisplay(WebClient.midlet).numAlphaLevels();
            } catch (Throwable t) {
                // Any failure to ask the display assumes 256 levels, so blending counts as
                // available.
                p.alphaLevels = 256;
            }
        }
        return p.alphaLevels;
    }

    public static boolean hasAlpha() {
        // MIDP reports at least 2 levels. More than 2 means partial transparency can be drawn.
        return alphaLevels() > 2;
    }

    public static boolean hasAlphaSupport() {
        return hasAlpha();
    }

    public static boolean supportsEffects() {
        return hasAlpha();
    }

    public static boolean isBlendEnabled() {
        // A render level of 0 means none was set and blending is allowed. Otherwise bit 4 decides:
        // 15 has it, 3 does not.
        return hasAlpha() && (getInstance().renderLevel == 0 || (getInstance().renderLevel & 4) != 0);
    }

    public static boolean isEffectsDisabled() {
        return false;
    }

    /**
     * Whether the touch layout (no tab bar, a floating menu button) is used. As with isTouchUi it is
     * not: the key-pad layout the start builds, with its tab bar, stays when a setting lays the screen
     * out again; pointer presses work in it.
     */
    public static boolean isTouchDevice() {
        return false;
    }

    /**
     * The touch layout (bars of icons only) needs the product's art, which is not shipped: the
     * key-pad layout the start builds is kept, also when a setting rebuilds the bars; touches work.
     */
    public static boolean isTouchUi() {
        return false;
    }

    public static boolean isQwerty() {
        return false;
    }

    public static boolean isWideScreen() {
        // At the default 240 the screen is neither wide nor narrow. At 320 it is both wide and
        // large.
        return getInstance().width > 240;
    }

    public static boolean isNarrowScreen() {
        return getInstance().width < 176;
    }

    public static boolean isLargeScreen() {
        return getInstance().width >= 320;
    }

    public static boolean isCompact() {
        return isNarrowScreen();
    }

    public static boolean isTallScreen() {
        // At the default height of 320 the screen is neither tall nor short.
        return getInstance().height > 320;
    }

    public static boolean isShortScreen() {
        return getInstance().height < 220;
    }

    public static boolean isHighDensity() {
        return false;
    }

    /** The user's full screen setting, which hides the bottom bar. */
    public static boolean isFullScreen() {
        return Settings.fullScreen;
    }

    /** The canvas runs in full screen and draws its own soft keys. */
    public static boolean useFullScreen() {
        return true;
    }

    public static boolean usesCommands() {
        return false;
    }

    public static boolean isStandardDevice() {
        return true;
    }

    public static boolean isSpecialModel() {
        return false;
    }

    public static boolean limitsKeyRepeat() {
        return false;
    }

    public static boolean mapsFunctionKeys() {
        return false;
    }

    /** Text longer than 2048 characters cannot be copied. */
    public static boolean isLengthLimited() {
        return true;
    }

    /** A feature flag of the settings string (e.g. 0x40000). */
    public static boolean isFlagSet(int mask) {
        // Any set bit of the mask counts. Until a settings string with "flags" is applied, flags
        // is 0 and no flag is set.
        return (getInstance().flags & mask) != 0;
    }

    // ---- what the phone offers ------------------------------------------------------------

    public static boolean isNetworked() {
        return true;
    }

    public static boolean hasFeature() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean needsStartup() {
        return true;
    }

    public static boolean needsBackgroundInit() {
        return false;
    }

    public static boolean needsSafeNames() {
        return false;
    }

    public static boolean closesOnPlatformRequest() {
        return false;
    }

    public static boolean quitsOnPlatformRequest() {
        return false;
    }

    public static boolean supportsMedia() {
        return true;
    }

    public static boolean supportsInstall() {
        return false;
    }

    public static boolean supportsDownloadList() {
        return true;
    }

    public static boolean supportsSizeLimit() {
        return true;
    }

    public static boolean supportsFlag26() {
        return true;
    }

    public static boolean supportsJpeg() {
        return true;
    }

    /** Files are handed to the phone by ZUCContentHandler, launched rather than opened. */
    public static boolean hasContentHandler() {
        return true;
    }

    public static boolean useLaunchHandler() {
        return true;
    }

    public static boolean useOpenHandler() {
        return false;
    }

    /** The phone's file system (the Siemens file API) is there. */
    public static boolean isFileApiSupported() {
        return true;
    }

    public static boolean hasFileAccess() {
        return true;
    }

    /** JSR-75 folder properties (fileconn.dir.*) are offered. */
    public static boolean hasFileConnection() {
        // The photos folder property stands for the whole JSR-75 folder set.
        return System.getProperty("fileconn.dir.photos") != null;
    }

    public static boolean hasNand() {
        return false;
    }

    // ---- the text editor over a page field -------------------------------------------------

    /** The field data of the focused element. */
    public static Object decode(byte[] element) {
        return element;
    }

    /** The font id the page draws the field with. */
    public static int measure(Page view, Object field) {
        return view.font;
    }

    /** Width of the editor for a field at x: the rest of the page width. */
    public static int left(Page view, int x, int y) {
        // At least 40 pixels wide, even for a field near or past the right edge.
        return Math.max(view.width - x, 40);
    }

    /** Height of the editor: one line of the page font with a margin. */
    public static int top(Page view, int x, int y) {
        return StreamUtil.fontHeight(view.font) + 4;
    }
}
