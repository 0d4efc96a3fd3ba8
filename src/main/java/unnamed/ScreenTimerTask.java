package unnamed;

import java.util.TimerTask;

// A timer job for a screen: code 1 closes AppContext's toast, code 3 is TransferScreen's refresh tick.
public final class ScreenTimerTask extends TimerTask {
    private final int code;
    private final Object target;

    public ScreenTimerTask(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    public void run() {
        // A failure is swallowed, since an exception thrown from a TimerTask ends the Timer's
        // thread and later jobs. Codes other than 1 and 3 do nothing.
        try {
            if (code == 1) {
                ((AppContext) target).hidePopup();
            } else if (code == 3) {
                ((TransferScreen) target).onTimer();
            }
        } catch (Throwable ignored) {
        }
    }
}
