package unnamed;

// Key names for menus and the key mapping screen, digit keys, and the loading drawer with its network check.
public final class KeyUtil {

    private static KeyUtil instance;

    /** The drawer shown while a page loads. */
    public BrowserTab overlay;
    public AppContext owner;

    private KeyUtil() {
        owner = AppContext.getInstance();
    }

    public static synchronized KeyUtil getInstance() {
        if (instance == null) {
            instance = new KeyUtil();
        }
        return instance;
    }

    /** Runs the network check now, as the "ext:check_network" link does. */
    public void checkNow() {
        owner.notifyEvent((byte) 39);
    }

    /**
     * The name of a bound key: "0".."9", "*", "#", and "#0".."#9" for a '#' then digit binding
     * (stored as -1000 - key); null for no key. compact asks for the short form drawn in boxes,
     * which for these keys is the same text.
     */
    public static String getName(int keyCode, boolean compact) {
        // A '#' then digit binding is stored as -1000 - key. For example, '#' then '5' (code 53)
        // is -1053, which gives "#5". The inner key lies in 0..127, so the recursion goes at most
        // one level.
        if (keyCode <= -1000 && keyCode > -1000 - 128) {
            String second = getName(-1000 - keyCode, compact);
            return second == null ? null : "#" + second;
        }
        if (isDigitKey(keyCode)) {
            // The key code is the character itself: '7' (55) gives "7".
            return String.valueOf((char) keyCode);
        }
        return null;
    }

    /** The keys of a phone keypad: digits, '*' and '#'. */
    public static boolean isDigitKey(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }
}
