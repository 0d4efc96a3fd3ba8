package unnamed;

// The copy of the user's lists kept for sync while sync is on.
public final class SettingsStore {

    private static SettingsStore instance;

    private SettingsStore() {
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /** Keeps the current lists (saved by Settings) as the data to sync. */
    public void save() {
        // Saved first, so the copy below takes the current lists.
        Settings.save();
        byte[] lists = Storage.read("lists");
        // With no saved lists the old sync copy stays as it was.
        if (lists != null) {
            Storage.write("sync", lists);
        }
    }

    /** Drops the data kept for sync. */
    public void reset() {
        Storage.delete("sync");
    }
}
