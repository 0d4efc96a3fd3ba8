package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The lcdui Canvas under AppContext and LoadingScreen: posted repaint masks, keys handed on as game codes, touch for bars and widgets, a GfxContext to paint with.
public abstract class BaseScreen2 extends Canvas {
    /** The parts to redraw: the OR of the masks posted since the last frame took them. */
    public int pendingFlags = 0;
    /** What a frame redraws when the system asks for a paint nobody posted. */
    private int eventMask = 0x24007A;
    private GfxContext gfx = null;
    /** The bars that take touches, by Bar.type. */
    final Bar[] bars = new Bar[5];

    /** Paints the frame with the parts in pendingFlags. */
    public abstract void render(GfxContext g);

    protected final void paint(Graphics g) {
        // One GfxContext is kept and rebound to each paint's Graphics, which may differ from call
        // to call.
        if (gfx == null) {
            gfx = new GfxContext(g);
        } else {
            gfx.setGraphics(g);
        }
        // postEvent ORs into pendingFlags under the same lock, so a mask posted during this check
        // is not lost.
        synchronized (this) {
            // A paint the system asks for with nothing posted redraws the parts in eventMask.
            if (pendingFlags == 0) {
                pendingFlags = eventMask;
            }
        }
        render(gfx);
        gfx.setGraphics(g);
        // Active requests are painted after the frame, on top of it.
        Request.paintActive(gfx);
    }

    /** The one repaint/event request: mask names the parts to redraw. */
    public final void postEvent(int mask) {
        synchronized (this) {
            // Masks accumulate until a frame takes them, so several posts before a paint give one
            // frame.
            pendingFlags |= mask;
        }
        repaint();
    }

    public final void setEventMask(int mask) {
        eventMask = mask;
    }

    /** Ends a frame or a key: what was posted meanwhile gets its own frame. */
    public final void flushFrame() {
        if (pendingFlags != 0) {
            repaint();
        }
    }

    // ---- keys: 0 press, 1 repeat, 2 release, as game codes (AccessRules.toGameKey) ----

    /** The key pressed last, until a key is released. */
    private int heldKey;

    protected void keyPressed(int keyCode) {
        heldKey = keyCode;
        int gameCode = AccessRules.toGameKey(keyCode);
        // When the device sends no repeats, KeyRepeater makes them from the press.
        if (!hasRepeatEvents()) {
            KeyRepeater.getInstance().start(this, gameCode, keyCode);
        }
        sendKeyDown(gameCode, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode != heldKey) {
            // a repeat of a key not held is a press: the emulator releases '*' and '#' (Shift and a digit)
            // as the digit, and keeps the key itself as held, so each later press of it comes as a repeat
            keyPressed(keyCode);
            return;
        }
        sendKeyRepeat(AccessRules.toGameKey(keyCode), keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Clearing heldKey makes the next keyRepeated of any key count as a press.
        heldKey = 0;
        KeyRepeater.getInstance().stop();
        sendKeyUp(AccessRules.toGameKey(keyCode), keyCode);
    }

    public void sendKeyDown(int gameCode, int keyCode) {
        // handleKey gets the raw key code, not the game code.
        handleKey(keyCode);
    }

    public void sendKeyRepeat(int gameCode, int keyCode) {
    }

    public void sendKeyUp(int gameCode, int keyCode) {
    }

    /** A key press for screens that take raw key codes. */
    public void handleKey(int keyCode) {
    }

    // ---- touch: 0 press, 1 drag, 2 release ----

    protected void pointerPressed(int x, int y) {
        pointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, 2);
    }

    private void pointer(int x, int y, int type) {
        // An active Request takes touches before any bar.
        if (Request.dispatchPointer(x, y, type)) {
            return;
        }
        // Bars are tried from type 4 down, so the grid and the tab bar get a touch before the key
        // bar and the soft-key bar.
        for (int i = bars.length - 1; i >= 0; i--) {
            if (i == 1 && (bars[0] == null || !bars[0].contains(x, y)) && UrlBarPanel.getInstance().handlePointer(x, y, type)) {
                return; // the open address or search bar lies over the key bar and the page (not the soft keys)
            }
            if (bars[i] != null && bars[i].handlePointer(x, y, type)) {
                return;
            }
        }
    }
}
