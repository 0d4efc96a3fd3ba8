package unnamed;

// One visited page, bookmark or local page found by Searcher: its title, address, kind and flags.
public final class HistoryEntry {
    /**
     * Plain holder: no code here checks or fills its fields.
     */
    public String title;
    public String url;
    /** The page's kind (for a local page found by Searcher: 0 a page, 1 a section). */
    public byte kind;
    /** Bit 1: disabled, bit 2: a folder (bookmarks). */
    public int flags;
}
