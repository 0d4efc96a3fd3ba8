package unnamed;

// The text selected on the current page, for copying to the clipboard.
public final class InputHandler {
    private static InputHandler instance = null;
    /** Characters of a copied text that are not counted against the clipboard's limits. */
    public int reservedLength = 0;

    /**
     * Created on first use; synchronized so two threads cannot each make one.
     */
    public static synchronized InputHandler getInstance() {
        if (instance == null) {
            instance = new InputHandler();
        }
        return instance;
    }

    public String getSelectedText() {
        BrowserTab tab = AppContext.getInstance().getCurrentTab();
        // No tab or no page gives null instead of an exception, so callers must allow for null.
        Page page = tab == null ? null : tab.getPage();
        return page == null ? null : page.getSelectedText();
    }

    /** Keys go to the tab: selecting is done by the page itself, so nothing is taken here. */
    public boolean interceptKey(BrowserTab tab, int action, int gameCode) {
        return false;
    }
}
