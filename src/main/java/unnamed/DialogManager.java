package unnamed;

// Notifications: a message the service sent, shown as a dialog with its own soft keys while notifications are on.
public final class DialogManager {
    private static DialogManager instance = null;
    public boolean enabled = true;
    public SoftKey leftKey;
    public SoftKey rightKey;
    private String message = null;
    private boolean showing = false;

    private DialogManager() {
        leftKey = new SoftKey(Strings.get(328), (short) -1);
        rightKey = new SoftKey(Strings.get(324), (short) -1);
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void toggle() {
        enabled = !enabled;
        // Turning off hides a dialog on screen. Turning on again shows nothing until show().
        if (!enabled) {
            showing = false;
        }
    }

    /** Shows the waiting message, if notifications are on. */
    public void show() {
        // Shown only while notifications are on and a message waits.
        showing = enabled && message != null;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean hasMessage() {
        return message != null;
    }

    public String getMessage() {
        return message;
    }

    /** The text of the dialog on screen, or null. */
    public String getText() {
        // The message is returned only while the dialog is showing.
        return showing ? message : null;
    }

    public static DialogManager get() {
        return getInstance();
    }
}
