package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;

// Named blobs kept in MIDP record stores (one store per name, the blob in its first record), open until close().
public final class Storage {

    private static final Hashtable open = new Hashtable();

    private Storage() {
    }

    private static RecordStore store(String name) throws Exception {
        RecordStore rs = (RecordStore) open.get(name);
        if (rs == null) {
            // Opening creates a missing store, so an unknown name reads as an empty store (null)
            // rather than failing.
            rs = RecordStore.openRecordStore(name, true);
            open.put(name, rs);
        }
        return rs;
    }

    /** The blob saved under name, or null. */
    public static synchronized byte[] read(String name) {
        try {
            RecordStore rs = store(name);
            // The blob is always record 1, the first id a new store hands out.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    /** Saves data under name, replacing what was there; false when the phone refused it. */
    public static synchronized boolean write(String name, byte[] data) {
        try {
            RecordStore rs = store(name);
            // The first write adds record 1; later writes replace it. Null data fails and returns
            // false.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops the blob saved under name. */
    public static synchronized void delete(String name) {
        try {
            // A store must be closed before deleteRecordStore, which refuses an open one; dropping
            // it from the cache makes the next use open a new store.
            RecordStore rs = (RecordStore) open.remove(name);
            if (rs != null) {
                rs.closeRecordStore();
            }
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** The open record store of name, or null when the phone refuses it. */
    public static synchronized RecordStore get(String name) {
        try {
            return store(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Closes every open store; called last on exit. */
    public static synchronized void close() {
        // Failures are ignored so one store that fails to close does not keep the rest open.
        for (Enumeration e = open.elements(); e.hasMoreElements();) {
            try {
                ((RecordStore) e.nextElement()).closeRecordStore();
            } catch (Exception ex) {
            }
        }
        open.clear();
    }
}
