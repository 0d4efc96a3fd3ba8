package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// The start page entries kept on the phone with the entry menu's actions, and the device's touch and alpha abilities.
public final class DeviceInfo {

    /** Code of an entry: hidden and added by the user, hidden and given, or shown. */
    public static final int USER = 0, GIVEN = 1, SHOWN = 2;

    private static DeviceInfo instance;

    /** Entries as Object[]{String title, String url, int[]{shown 0/1, user 0/1}}. */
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
            if (data == null || data[0] != 54) {
                return -1;
            }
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
        return s[0] == 1 ? SHOWN : s[1] == 1 ? USER : GIVEN;
    }

    /** Shows (1) or hides (0) the entry on the start page. */
    public void setEnabled(int index, int shown) {
        if (index >= 0 && index < entries.size()) {
            state(index)[0] = shown;
            save();
        }
    }

    /** Takes the entry off the list for now; it comes back with reset(). */
    public void removeAt(int index) {
        if (index >= 0 && index < entries.size()) {
            entries.removeElementAt(index);
        }
    }

    /** Deletes the entry from the list kept on the phone. */
    public void deleteAt(int index) {
        removeAt(index);
        save();
    }

    public void moveDown(int index) {
        if (index >= 0 && index < entries.size() - 1) {
            Object e = entries.elementAt(index);
            entries.removeElementAt(index);
            entries.insertElementAt(e, index + 1);
            save();
        }
    }

    /** Reads the entries again (reload) after the start page layout changed. */
    public void refresh(boolean reload) {
        if (reload) {
            load();
        }
    }

    /** Back to the entries kept on the phone, dropping removals not deleted. */
    public void reset() {
        load();
    }

    /** Deletes every entry. */
    public void clear() {
        entries.removeAllElements();
        save();
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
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
        if (data == null) {
            return;
        }
        entries.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                String title = in.readUTF();
                String url = in.readUTF();
                entries.addElement(new Object[]{title, url, new int[]{in.readByte(), in.readByte()}});
            }
        } catch (IOException e) {
        }
    }
}
