package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;

// The queue of key events (0 press, 1 repeat, 2 release) that AppContext handles one by one between frames, through Display.callSerially.
public final class MessageQueue implements Runnable {
    /** While true the queue keeps the screen as it is (render draws nothing new). */
    public static boolean paused = false;
    private static MessageQueue instance = null;
    private final Vector events = new Vector();

    public static synchronized MessageQueue getInstance() {
        if (instance == null) {
            instance = new MessageQueue();
        }
        return instance;
    }

    public void enqueue(int action, int gameCode, int keyCode) {
        // keyCode is stored with the event, but run passes only gameCode on.
        events.addElement(new int[]{action, gameCode, keyCode});
        // Every enqueue schedules a run. The first run drains all waiting events, and later ones
        // find the queue empty.
        Display.getDisplay(WebClient.midlet).callSerially(this);
    }

    public static void pause() {
        paused = true;
    }

    /** A key was let go: the queue goes on. */
    public void update(Object source, int action) {
        if (action == 2) {
            paused = false;
        }
    }

    /** While the queue owns the screen it keeps it blank. */
    public void render(GfxContext g) {
        // Paused: nothing is drawn, so the last frame stays on screen.
        if (!paused) {
            g.setColor(AppContext.backgroundColor);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public void run() {
        while (!events.isEmpty()) {
            int[] e = (int[]) events.firstElement();
            // Events are taken from the front, so they are handled in the order they came.
            events.removeElementAt(0);
            AppContext c = AppContext.getInstance();
            // With no context the event is dropped, not kept for later.
            if (c == null) {
                continue;
            }
            if (e[0] == 0) {
                c.tapKey(e[1]);
            } else if (e[0] == 1) {
                c.handleKeyRepeat(e[1]);
            } else {
                c.handleKeyRelease(e[1]);
            }
        }
    }
}
