package unnamed;

// What the options menu asks before offering items 89 and 94: whether the service is there and how many items it holds.
public final class Presence {
    private static Presence instance;

    public static Presence getInstance() {
        if (instance == null) {
            instance = new Presence();
        }
        return instance;
    }

    /** Nothing in the program provides or fills the service, so it is always there and empty. */
    public boolean isAvailable() {
        return true;
    }

    public int getCount() {
        // Always 0, matching isAvailable: the service is reported present but holds no items.
        return 0;
    }
}
