package unnamed;

import javax.microedition.rms.RecordStore;

// The room left in one of the phone's record stores (Settings.getStorage()).
public final class StorageInfo {

    private final RecordStore store;

    public StorageInfo(RecordStore store) {
        this.store = store;
    }

    /** Bytes the store can still take; -1 when the phone cannot tell. */
    public int size() {
        try {
            // Fails once the store is closed; that case also reports -1.
            return store.getSizeAvailable();
        } catch (Exception e) {
            return -1;
        }
    }
}
