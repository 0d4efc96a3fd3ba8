package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// The start page entries kept on the phone with the entry menu's actions, and the device's touch and alpha abilities.
public final class DeviceInfo {

    /** Code of an entry: off and the user's own, off and given, or on. */
    public static final int USER = 0, GIVEN = 1, SHOWN = 2;

    private static DeviceInfo instance;

    /**
     * The start page entries, as Object[]{String title, String url, int[]{on 0/1, user's own 0/1}}: the
     * start page lists them, an entry that is off in grey; the user's own can be deleted or removed,
     * the given ones moved down.
     */
    public final Vector entries = new Vector();

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public static DeviceInfo get() {
        return getInstance();
    }

    public static boolean isTouch() {
        return Platform.isTouchDevice();
    }

    public static boolean supportsAlpha() {
        return Platform.hasAlpha();
    }

    /** The entries can be kept (the phone has record stores). */
    public boolean isSupported() {
        return true;
    }

    /** The entry of the focused item of an entry list page, or -1. */
    public static int findIndex(Page page) {
        try {
            byte[] data = Page.getRowData(page.row, page.col);
            // An empty array throws on data[0] and lands in the catch, giving -1 too.
            if (data == null || data[0] != 54) {
                return -1;
            }
            // An index outside page.ids also throws and gives -1.
            int i = Resource.readIndex(data, BrowserTab.offsets, 0);
            return ((Integer) page.ids.elementAt(i)).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private int[] state(int index) {
        return (int[]) ((Object[]) entries.elementAt(index))[2];
    }

    public int getCode(int index) {
        if (index < 0 || index >= entries.size()) {
            return -1;
        }
        int[] s = state(index);
        // An entry that is on gives SHOWN whatever its second flag says.
        return s[0] == 1 ? SHOWN : s[1] == 1 ? USER : GIVEN;
    }

    /** The address of an entry, or null. */
    public String getUrl(int index) {
        return index < 0 || index >= entries.size() ? null : (String) ((Object[]) entries.elementAt(index))[1];
    }

    /** Turns the entry on (1) or off (0). */
    public void setEnabled(int index, int shown) {
        if (index >= 0 && index < entries.size()) {
            // Changes the state array held in entries in place.
            state(index)[0] = shown;
            save();
            showChanges();
        }
    }

    /** Takes the entry off the list; reset() brings it back until the list is next saved (deleteAt saves at once). */
    public void removeAt(int index) {
        if (index >= 0 && index < entries.size()) {
            // Not saved: load() from reset() still finds the entry in the store.
            entries.removeElementAt(index);
            showChanges();
        }
    }

    /** Deletes the entry from the list kept on the phone. */
    public void deleteAt(int index) {
        removeAt(index);
        save();
    }

    public void moveDown(int index) {
        // The last entry cannot move down.
        if (index >= 0 && index < entries.size() - 1) {
            Object e = entries.elementAt(index);
            entries.removeElementAt(index);
            entries.insertElementAt(e, index + 1);
            save();
            showChanges();
        }
    }

    /** A list never kept on the phone starts with the template's "entry OWN URL LABEL" lines (OWN 1: the user's). */
    public void startWith(String template) {
        // Seeds only when the list is empty and nothing was ever stored, so a kept list is never
        // overwritten by the template.
        if (!entries.isEmpty() || Storage.read("entries") != null) {
            return;
        }
        String[] lines = StreamUtil.split(template, "\n");
        for (int i = 0; i < lines.length; i++) {
            String[] w = StreamUtil.split(lines[i].trim(), " ");
            if (w.length >= 4 && "entry".equals(w[0])) {
                // The label is the rest of the trimmed line after three words and their single
                // spaces. "entry 1 u Home page" gives url "u" and label "Home page".
                String label = lines[i].trim().substring(w[0].length() + w[1].length() + w[2].length() + 3);
                // Template entries start on.
                entries.addElement(new Object[]{label, w[2], new int[]{1, "1".equals(w[1]) ? 1 : 0}});
            }
        }
        // Writes nothing when the template gave no entries, since save() skips an empty list that
        // was never kept.
        save();
    }

    // the start page is built again with the entries as they are now
    private static void showChanges() {
        AppContext app = AppContext.getInstance();
        if (app != null) {
            app.showNavi();
        }
    }

    /** Reads the entries again (reload) after the start page layout changed. */
    public void refresh(boolean reload) {
        if (reload) {
            load();
        }
    }

    /** Back to the entries kept on the phone, dropping removals not saved yet. */
    public void reset() {
        load();
    }

    /** Back to the given entries: the list kept is deleted, so the start page starts it again from its template. */
    public void clear() {
        // With the record gone, startWith() seeds the list again.
        entries.removeAllElements();
        Storage.delete("entries");
        showChanges();
    }

    public void save() {
        // An empty list is still written when a record exists, so removing every entry keeps an
        // empty list.
        if (entries.isEmpty() && Storage.read("entries") == null) {
            return; // nothing was ever kept: the start page still starts the list
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: int count, then for each entry title and url as UTF and the on and
            // user's-own flags as bytes. load() reads the same order.
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                Object[] e = (Object[]) entries.elementAt(i);
                out.writeUTF((String) e[0]);
                out.writeUTF((String) e[1]);
                out.writeByte(((int[]) e[2])[0]);
                out.writeByte(((int[]) e[2])[1]);
            }
            Storage.write("entries", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public void load() {
        byte[] data = Storage.read("entries");
        // With nothing stored, the list in memory is left as it is.
        if (data == null) {
            return;
        }
        entries.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                String title = in.readUTF();
                String url = in.readUTF();
                // Java evaluates the arguments left to right, so the first byte is the on flag and
                // the second the user's-own flag. Entries read before a failure stay.
                entries.addElement(new Object[]{title, url, new int[]{in.readByte(), in.readByte()}});
            }
        } catch (IOException e) {
        }
    }
}
