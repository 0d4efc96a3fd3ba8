/*
 * Keeps a process-wide key-to-object cache in a static Hashtable that is created on the first
 * non-null put, so get returns null until then. Every member is static, and the singleton instance
 * carries no state. Purge drops entries by mode, telling external entries apart by a key prefix,
 * and swallows any exception it hits.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static ResourceCache instance = new ResourceCache();
    private static Hashtable cache;

    private ResourceCache() {}

    public static ResourceCache getInstance() {
        return instance;
    }

    public static Object get(Object key) {
        return (key != null && cache != null) ? cache.get(key) : null;
    }

    // type 1: drop non-external entries not used by the page, 2: drop external entries, 3: drop everything
    public static void purge(int type, Page page) {
        try {
            if (cache == null || cache.isEmpty()) return;

            Hashtable keepKeys = null;
            if (type == 1) {
                ImageLoader.getInstance();
                // These are the keys the page still needs, and mode 1 keeps only these among
                // non-external entries.
                keepKeys = ImageLoader.buildKeyTable(page);
            }

            Enumeration e = cache.keys();
            Object key = null;
            String sKey = null;
            while (e.hasMoreElements()) {
                key = e.nextElement();
                boolean isExternal = false;

                if (key instanceof String) {
                    sKey = (String) key;
                    // Non-String keys always count as non-external.
                    isExternal = sKey.startsWith("ext:li:");
                }

                if (type == 1 && !isExternal) {
                    // A null key table removes every non-external entry.
                    boolean shouldRemove = keepKeys == null || !keepKeys.containsKey(key);
                    if (shouldRemove) {
                        cache.remove(key);
                    }
                    continue;
                }
                if (type == 2 && isExternal) {
                    cache.remove(key);
                    continue;
                }
                if (type == 3) {
                    cache.remove(key);
                }
            }
            if (keepKeys != null) {
                keepKeys.clear();
            }
        } catch (Exception e) {}
    }

    public static Object put(Object key, Object value) {
        // Null keys or values are not stored, but the value is still returned so callers can use
        // put inline.
        if (key == null || value == null) return value;
        if (cache == null) cache = new Hashtable();
        cache.put(key, value);
        return value;
    }

    public static Image getImage(Object key) {
        if (key == null) return null;
        return (Image) get(key);
    }
}
