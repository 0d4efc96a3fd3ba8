// Stand-in for the Siemens phone API com.siemens.mp.io.file.FileConnection (JSR-75 style), over java.io.File under one root folder.
package com.siemens.mp.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * A connection to "file:///root1/dir/name": the path after "file://" is taken below the root
 * folder, which is the system property "fileroot" or ~/.microemulator/filesystem. The root folder
 * gets a folder "root1" when it has no folder yet.
 */
public class FileConnection implements Connection {

    private File file;
    private final int mode;
    private boolean closed;

    public static File rootFolder() {
        String dir = System.getProperty("fileroot");
        File root = dir != null ? new File(dir)
                : new File(System.getProperty("user.home"), ".microemulator/filesystem");
        if (!root.isDirectory() || root.list().length == 0) {
            new File(root, "root1").mkdirs();
        }
        return root;
    }

    public FileConnection(String url, int mode) throws IOException {
        if (!url.startsWith("file://")) {
            throw new IllegalArgumentException(url);
        }
        String path = url.substring(7);
        if (path.startsWith("localhost/")) {
            path = path.substring(9);
        }
        if (!path.startsWith("/") || path.indexOf("/../") >= 0 || path.endsWith("/..")) {
            throw new IllegalArgumentException(url);
        }
        int slash = path.indexOf('/', 1);
        File root = rootFolder();
        if (slash < 0 || !new File(root, path.substring(1, slash)).isDirectory()) {
            throw new ConnectionNotFoundException("no such root: " + url);
        }
        this.file = new File(root, path.substring(1));
        this.mode = mode;
    }

    private File target() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        return file;
    }

    private void checkWrite() throws IOException {
        if (mode == Connector.READ) {
            throw new IOException("opened read-only");
        }
    }

    /** Names in the folder, folders ending with "/"; hidden ones are left out. */
    public Enumeration list() throws IOException {
        File[] files = target().listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + file);
        }
        Vector names = new Vector();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isHidden()) {
                names.addElement(files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName());
            }
        }
        return names.elements();
    }

    public boolean exists() {
        return !closed && file.exists();
    }

    public long fileSize() throws IOException {
        if (target().isDirectory()) {
            throw new IOException("a folder has no file size");
        }
        return file.exists() ? file.length() : -1;
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(target());
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    /** Writes from byteOffset on; the file must exist (create() first), as on the phone. */
    public OutputStream openOutputStream(long byteOffset) throws IOException {
        checkWrite();
        if (!target().isFile()) {
            throw new IOException("no such file: " + file);
        }
        final RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.seek(Math.min(byteOffset, out.length()));
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public void close() {
        closed = true;
    }

    public void delete() throws IOException {
        checkWrite();
        if (!target().delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    public void create() throws IOException {
        checkWrite();
        if (!target().createNewFile()) {
            throw new IOException("exists already: " + file);
        }
    }

    public boolean isDirectory() {
        return !closed && file.isDirectory();
    }

    public boolean canRead() {
        return !closed && file.canRead();
    }

    public boolean canWrite() {
        return !closed && file.canWrite();
    }

    public boolean isHidden() {
        return !closed && file.isHidden();
    }

    public long lastModified() {
        return closed ? 0 : file.lastModified();
    }

    /** Renames within the same folder; the connection then points at the new name. */
    public void rename(String newName) throws IOException {
        checkWrite();
        if (newName.indexOf('/') >= 0) {
            throw new IllegalArgumentException(newName);
        }
        File renamed = new File(target().getParentFile(), newName);
        if (renamed.exists() || !file.renameTo(renamed)) {
            throw new IOException("cannot rename " + file + " to " + newName);
        }
        file = renamed;
    }

    public void mkdir() throws IOException {
        checkWrite();
        if (!target().mkdir()) {
            throw new IOException("cannot make folder " + file);
        }
    }

    /** Free bytes on the disk that holds the root folder. */
    public long availableSize() {
        return file.getUsableSpace();
    }
}
