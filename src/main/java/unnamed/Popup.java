package unnamed;

// A popup panel (a tab of its own) over the canvas, and the key groups the canvas sorts game codes by.
public final class Popup {
    private static Popup instance = null;
    public BrowserTab panel = null;
    public BaseScreen2 canvas = null;
    /** The key flags handed to the panel with each key. */
    public int[] state = new int[1];

    public static synchronized Popup getInstance() {
        if (instance == null) {
            instance = new Popup();
        }
        return instance;
    }

    /** The arrows and select. */
    public static boolean isNavigationKey(int key) {
        // MIDP game action codes: 1 up, 6 down, 2 left, 5 right, 8 fire.
        return key == 1 || key == 2 || key == 5 || key == 6 || key == 8;
    }

    public static boolean isUpKey(int key) {
        return key == 1;
    }

    public static boolean isDownKey(int key) {
        return key == 6;
    }

    public static boolean isDigitKey(int key) {
        return key >= '0' && key <= '9';
    }

    public static boolean isLetterKey(int key) {
        // ASCII letters only.
        return key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z';
    }

    /**
     * Profiles takes -6 as confirm and -7 as cancel.
     */
    public static boolean isSoftKey(int key) {
        return key == -6 || key == -7;
    }
}
