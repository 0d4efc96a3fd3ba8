package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Finds a local page template by name in the template store of Mode.
public final class Searcher {

    private Searcher() {
    }

    /**
     * The templates of store (a Hashtable of name to template) named name ("ext:lp:" may lead it):
     * entry is filled with the name (title), its ext:lp: address and kind 0 and is the one result;
     * an empty Vector when there is none.
     */
    public static Vector search(Object store, String name, HistoryEntry entry, AppContext context) {
        Vector found = new Vector();
        // A null name or a store that is not a Hashtable gives an empty result.
        if (name == null || !(store instanceof Hashtable)) {
            return found;
        }
        // The prefix is 7 characters: "ext:lp:home" looks up "home".
        if (name.startsWith("ext:lp:")) {
            name = name.substring(7);
        }
        if (((Hashtable) store).get(name) != null) {
            // A given entry is filled in and returned instead of a new one, so the caller's object
            // changes.
            HistoryEntry e = entry != null ? entry : new HistoryEntry();
            e.title = name;
            e.url = "ext:lp:" + name;
            e.kind = 0;
            found.addElement(e);
        }
        return found;
    }
}
