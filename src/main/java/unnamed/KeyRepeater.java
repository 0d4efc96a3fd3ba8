package unnamed;

// Sends key repeats for a held key on phones that do not: after 500 ms, one every 100 ms until the key is let go.
public final class KeyRepeater implements Runnable {
    private static KeyRepeater instance = null;
    private BaseScreen2 screen = null;
    private int gameCode, keyCode;
    /** Counts the presses, so that a thread of an earlier press stops by itself. */
    private int press = 0;

    public static synchronized KeyRepeater getInstance() {
        if (instance == null) {
            instance = new KeyRepeater();
        }
        return instance;
    }

    public synchronized void start(BaseScreen2 screen, int gameCode, int keyCode) {
        this.screen = screen;
        this.gameCode = gameCode;
        this.keyCode = keyCode;
        // Bumping press makes the thread of an earlier press see press != mine when it next wakes
        // and return, so only the newest thread repeats.
        press++;
        new Thread(this).start();
    }

    public synchronized void stop() {
        // Bumping here ends the running thread even if a later start sets screen again.
        press++;
        screen = null;
    }

    public void run() {
        int mine;
        synchronized (this) {
            mine = press;
        }
        // The first repeat comes after 500 ms, then one every 100 ms.
        long delay = 500L;
        while (true) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            BaseScreen2 s;
            synchronized (this) {
                if (press != mine || screen == null) {
                    return;
                }
                s = screen;
            }
            // Called outside the lock, so start and stop are not held up while the screen handles
            // the repeat.
            s.sendKeyRepeat(gameCode, keyCode);
            delay = 100L;
        }
    }
}
