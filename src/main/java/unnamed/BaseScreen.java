package unnamed;

// A controller that fills a page inside a tab and takes its keys, soft keys and menu choices (FileBrowser, TransferScreen).
public abstract class BaseScreen {
    public AppContext context;
    /** The tab the screen's page is shown in (null when the screen makes its own). */
    public BrowserTab target;
    /** The page the screen fills, set by attach. */
    public Page page;
    public String path = null;
    public Menu optionsMenu = null;
    /** The soft keys AppContext shows while the screen's page is up. */
    public SoftKey leftCommand = null;
    public SoftKey rightCommand = null;
    public SoftKey menuCmd = null;
    public SoftKey backCmd = null;
    /** The row to focus when the page is built again, -1 for none. */
    public int focusIndex = -1;

    public BaseScreen(AppContext context, BrowserTab target) {
        this.context = context;
        this.target = target;
    }

    /** Binds the screen to its page and fills it. */
    public void attach(Page page) {
        this.page = page;
        // The page is set before reload, so reload may use either the argument or this.page.
        reload(page);
    }

    /** Fills the page with the screen's content. */
    public void reload(Page page) {
    }

    /** A message for the screen (a menu choice): handed to handleAction. */
    public void dispatch(byte message, Object data) {
        // The data is dropped here; a screen that needs it overrides dispatch.
        handleAction(message);
    }

    public void handleAction(byte action) {
    }

    /** A key (action 0 press, 1 repeat, 2 release); true when the screen took it. */
    public boolean handleKey(int keyCode, int action) {
        // The default of false passes every key on to the tab.
        return false;
    }

    /** An event the screen does not take goes on to its tab. */
    public void dispatchEvent(int code, int action, int[] extra) {
        // With no target the event is dropped.
        if (target != null) {
            target.dispatchEvent(code, action, extra);
        }
    }

    /** Called after AppContext showed the screen's soft keys; a screen whose keys change with its state sets them here. */
    public void updateKeys() {
    }

    /** A soft key the screen does not take goes on to its tab. */
    public void onCommand(SoftKey command) {
        if (target != null) {
            target.onCommand(command);
        }
    }

    public void setPage(Page page) {
        // Setting a page always fills it again through reload.
        attach(page);
    }
}
