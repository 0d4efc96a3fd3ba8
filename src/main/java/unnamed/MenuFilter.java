package unnamed;

// Which items of the text-input menu (type -126) may be chosen.
public final class MenuFilter {
    private static MenuFilter instance;

    /**
     * Created on first use and kept for the rest of the run.
     */
    public static MenuFilter getInstance() {
        if (instance == null) {
            instance = new MenuFilter();
        }
        return instance;
    }

    /** Every item of the input menu can be chosen; each action checks its own state when run. */
    public boolean isEnabled(int id) {
        return true;
    }
}
