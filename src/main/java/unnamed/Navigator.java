package unnamed;

// The canvas's page navigation state: whether a page is being loaded.
public final class Navigator {
    /**
     * Public and written directly: isLoading only reads it back.
     */
    public boolean loading = false;

    public boolean isLoading() {
        return loading;
    }
}
