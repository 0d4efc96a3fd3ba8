package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import cn.uc.application.app.WebClient;

// The on-screen keypad of touch phones without a keyboard: shown at the bottom while the inline text input is open, its keys type into it.
public final class DeviceProfile extends Request {
    /**
     * Key codes are the characters drawn on the keys: 1–9, *, 0, # in four rows of three.
     */
    private static final int[] KEYS = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    private static DeviceProfile instance = null;
    /** The height the keypad takes at the bottom of the screen, 0 while hidden. */
    public int height = 0;
    private boolean shown = false;
    private final Hashtable labels = new Hashtable();

    public static synchronized DeviceProfile getInstance() {
        if (instance == null) {
            instance = new DeviceProfile();
            // Stays hidden until show() finds a touch screen with no keyboard.
            instance.visible = false;
            instance.activate();
        }
        return instance;
    }

    public static boolean isShown() {
        return instance != null && instance.shown;
    }

    /** Shows the keypad where typing needs it: a touch screen and no keyboard. */
    public void show() {
        if (Platform.isTouchUi() && !Platform.isQwerty()) {
            shown = visible = true;
            refresh();
        }
    }

    public void close() {
        shown = visible = false;
        height = 0;
        WebClient.canvas.postEvent(2359418);
    }

    /** The text shown on a key instead of its character. */
    public void setLabel(int key, String label) {
        labels.put(new Integer(key), label);
    }

    /** Lays the keypad out again for the screen's size: four rows of three keys. */
    public void refresh() {
        if (!shown) {
            return;
        }
        int w = WebClient.canvas.getWidth(), h = WebClient.canvas.getHeight();
        // Four rows, each a font line plus 10 pixels. A 16-pixel font gives 104.
        height = 4 * (Font.getDefaultFont().getHeight() + 10);
        setBounds(0, h - height, w, height);
        WebClient.canvas.postEvent(2359418);
    }

    /** Settings changed: the keypad follows them. */
    public void apply() {
        refresh();
    }

    public void paint(GfxContext g) {
        if (!shown) {
            return;
        }
        // Integer division: the pixels left over at the right and bottom belong to no key.
        int kw = bounds[2] / 3, kh = bounds[3] / 4;
        g.setColor(0xDDEBF7);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        for (int i = 0; i < KEYS.length; i++) {
            int kx = bounds[0] + i % 3 * kw, ky = bounds[1] + i / 3 * kh;
            g.fillPanel(kx + 2, ky + 2, kw - 4, kh - 4, 0xF7FCFF, 0x3385D1, 1);
            String label = (String) labels.get(new Integer(KEYS[i]));
            g.setColor(0x3385D1);
            g.drawString(label != null ? label : String.valueOf((char) KEYS[i]), kx, ky, kw, kh, 2, 2);
        }
    }

    /** A tap on a key types it into the open input. */
    public boolean handlePointer(int px, int py, int type) {
        if (!shown || !contains(px, py)) {
            return false;
        }
        if (type == 2) {
            // Row times three plus column. A tap in the second row, third column gives 5, the '6'
            // key. Taps in the bottom leftover strip give 12 or more and are ignored.
            int i = (py - bounds[1]) / (bounds[3] / 4) * 3 + (px - bounds[0]) / (bounds[2] / 3);
            if (i >= 0 && i < KEYS.length) {
                Profiles.get().handle(KEYS[i], 0);
            }
        }
        // Every pointer event inside the keypad is consumed, so it never reaches the page below.
        return true;
    }

    public static DeviceProfile get() {
        return getInstance();
    }

    public static boolean isEnabled() {
        return isShown();
    }

    public static boolean isSupported() {
        return isShown();
    }
}
