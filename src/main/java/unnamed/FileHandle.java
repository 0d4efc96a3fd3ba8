package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

// The phone's file API: the operations MidpFileConnection implements, and the file-name helpers.
public abstract class FileHandle {

    public abstract boolean isNotOpen();

    public abstract String[] listEntries() throws IOException;

    public abstract boolean exists();

    public abstract long getFileSize() throws IOException;

    public abstract InputStream openInput() throws IOException;

    public abstract OutputStream openOutput() throws IOException;

    public abstract OutputStream openOutputAt(long position) throws IOException;

    public abstract void closeConnection() throws IOException;

    public abstract void deleteFile() throws IOException;

    public abstract void createFile() throws IOException;

    public abstract boolean isDirectory();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract long getLastModified();

    public abstract void renameTo(String newName) throws IOException;

    public abstract String[] listRoots();

    public abstract void makeDirectory() throws IOException;

    public abstract long getAvailableSize();

    /**
     * Opens a path such as "/root1/dir/name" (or a whole "file://" URL) with a Connector mode.
     * A null path gives a handle with no connection, which can only list the roots.
     */
    public static FileHandle open(String path, int mode) throws IOException {
        if (path == null) {
            return new MidpFileConnection();
        }
        if (!path.startsWith("file:")) {
            path = (path.startsWith("/") ? "file://" : "file:///") + path;
        }
        return new MidpFileConnection(path, mode);
    }

    protected static String[] enumerationToArray(Enumeration e) {
        Vector v = new Vector();
        // A null enumeration gives an empty array.
        while (e != null && e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /**
     * The name under which a new file goes into dir. A name that no file in dir has yet is kept;
     * a taken one throws Exception("exist"), or with numbered becomes "a(1).zip", "a(2).zip", ...
     * An empty name becomes "unknow_file_<n>". clean runs the name through cleanupName first. With
     * no dir (an import kept in memory) nothing is checked. The task, when given, gets dir as its
     * directory and keeps the open handle of the chosen name.
     */
    public static String uniqueName(String dir, String name, boolean clean, boolean numbered, TransferTask task)
            throws Exception {
        // A null name is always cleaned, so it becomes "" rather than failing below.
        if (clean || name == null) {
            name = cleanupName(name);
        }
        if (dir == null) {
            return name.length() == 0 ? "unknow_file_1" : name;
        }
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0: a name starting with a dot, like ".profile", has no extension, and its numbered
        // copies become ".profile(1)".
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        for (int n = 0; ; n++) {
            // An empty name tries "unknow_file_1", "unknow_file_2", ... and never throws, because
            // the check below skips empty names.
            String candidate = name.length() == 0 ? "unknow_file_" + (n + 1)
                    : n == 0 ? name : base + "(" + n + ")" + ext;
            // Mode 3 is Connector.READ_WRITE.
            FileHandle file = open(dir + candidate, 3);
            if (!file.exists()) {
                if (task != null) {
                    // The task's previous handle is closed before it is replaced.
                    if (task.file != null) {
                        task.file.closeConnection();
                    }
                    task.directory = dir;
                    task.file = file;
                } else {
                    file.closeConnection();
                }
                return candidate;
            }
            // The handle of a taken name is closed before the next try.
            file.closeConnection();
            if (!numbered && name.length() > 0) {
                throw new Exception("exist");
            }
        }
    }

    /**
     * Drops the characters a file name may not hold (path separators, control characters and
     * \:*?"<>|) and the spaces around it.
     */
    public static String cleanupName(String name) {
        if (name == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // c >= ' ' drops the control characters below the space.
            if (c >= ' ' && "/\\:*?\"<>|".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        // Trimmed after filtering, so a name made only of dropped characters and spaces becomes
        // "".
        return sb.toString().trim();
    }

    /**
     * The extension of the last name in a path, with its dot, as written: "/a/b.Zip" gives
     * ".Zip"; "" when there is none (or no path).
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must follow the last '/': "/a.b/c" gives "", and a path with no dot gives ""
        // too.
        return dot > slash ? path.substring(dot) : "";
    }
}
