package unnamed;

// The key tutorial over the canvas (its steps go on with each key let go), and the one-time hints for the '*'/'#' keys and the digit keys.
public final class Tutorial {
    public static boolean keyHintPending = false;
    public static boolean digitHintPending = false;
    private static final int STEPS = 3;
    private static Tutorial current = null;
    private int step = 1;

    public static boolean isEnabled() {
        return current != null;
    }

    public static boolean isActive() {
        return current != null && current.step <= STEPS;
    }

    public static int getStep() {
        return current == null ? 0 : current.step;
    }

    /** The keys with a hint of their own: '*' and '#'. */
    public static boolean isHintKey(int key) {
        return key == '*' || key == '#';
    }

    /** Dims the screen under the step's message, and shows how far the tutorial is. */
    public void paint(GfxContext g) {
        if (!isActive()) {
            return;
        }
        int w = g.getClipWidth(), h = g.getClipHeight();
        g.setColor(0x80000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        // Shows the step out of STEPS, such as "2/3".
        g.drawString(step + "/" + STEPS, 0, 0, w, h, 3, 3);
    }

    /** A key let go moves to the next step; after the last one the tutorial ends. */
    public void handleKey(int gameCode, int action) {
        // Only action 2, a key let go, counts. Starting at step 1, the third release makes step 4,
        // past STEPS, and current turns null, which ends the tutorial.
        if (action == 2 && ++step > STEPS) {
            current = null;
        }
    }
}
