package unnamed;

import javax.microedition.lcdui.Canvas;

// The phone's special keys (soft keys, arrows, select): game actions, and which keys bindings may not take over.
public final class AccessRules {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private AccessRules() {
    }

    /** The game action of an arrow or select key; soft keys and other keys stay as they are. */
    public static int toGameKey(int keyCode) {
        // Only the five negative codes of the arrows and select are mapped. Every other code, soft
        // keys included, comes back unchanged.
        switch (keyCode) {
            case -1:
                return Canvas.UP;
            case -2:
                return Canvas.DOWN;
            case -3:
                return Canvas.LEFT;
            case -4:
                return Canvas.RIGHT;
            case -5:
                return Canvas.FIRE;
            default:
                return keyCode;
        }
    }

    public static boolean isLeftSoftKey(int keyCode) {
        return keyCode == LEFT_SOFT;
    }

    public static boolean isRightSoftKey(int keyCode) {
        return keyCode == RIGHT_SOFT;
    }

    /** Arrows, select, soft keys and clear keep their own meaning whatever the bindings say. */
    public static boolean isReserved(int keyCode) {
        // The range -1 to -8 covers the five codes above, both soft keys (-6, -7) and -8; codes
        // outside it may be bound.
        return keyCode <= -1 && keyCode >= -8;
    }
}
