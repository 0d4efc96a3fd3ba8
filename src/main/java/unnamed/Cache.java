package unnamed;

import java.util.Hashtable;

// The process-wide store of data kept between page visits (cleared from the clear-data form).
public final class Cache {
    /**
     * One instance, made at class load, shared by every page.
     */
    private static final Cache instance = new Cache();

    /**
     * Hashtable locks each call, but not a sequence of calls.
     */
    public final Hashtable entries = new Hashtable();

    public static Cache get() {
        return instance;
    }

    public final void clear() {
        entries.clear();
    }
}
