/*
 * Maps the FileHandle operations onto a platform FileConnection opened through Connector,
 * forwarding each call directly to that connection. Results from the connection's list and the
 * registry's listRoots, which come as enumerations, are turned into string arrays by
 * enumerationToArray. The no-argument constructor leaves no connection, so on such an instance
 * only isNotOpen and listRoots can be used; the path constructor opens the connection, and
 * closeConnection ends it.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class MidpFileConnection extends FileHandle {
    
    /**
     * Null until the path constructor opens it.
     */
    private FileConnection connection;
    
    public MidpFileConnection() {
    }
    
    public MidpFileConnection(String path, int mode) throws IOException {
        // The field is always null while the constructor runs, so the open always happens; mode
        // takes the Connector access constants.
        if (isNotOpen())
            connection = (FileConnection) Connector.open(path, mode);
    }
    
    public final boolean isNotOpen() {
        return connection == null;
    }
    
    /**
     * Lists the entries of the directory this connection points to.
     */
    public final String[] listEntries() throws IOException {
        return enumerationToArray(connection.list());
    }
    
    public final boolean exists() {
        return connection.exists();
    }
    
    public final long getFileSize() throws IOException {
        return connection.fileSize();
    }
    
    public final InputStream openInput() throws IOException {
        return connection.openInputStream();
    }
    
    public final OutputStream openOutput() throws IOException {
        return connection.openOutputStream();
    }
    
    /**
     * Writing starts at the given byte offset in the file instead of at its start.
     */
    public final OutputStream openOutputAt(long position) throws IOException {
        return connection.openOutputStream(position);
    }
    
    public final void closeConnection() throws IOException {
        connection.close();
    }
    
    public final void deleteFile() throws IOException {
        connection.delete();
    }
    
    public final void createFile() throws IOException {
        connection.create();
    }
    
    public final boolean isDirectory() {
        return connection.isDirectory();
    }
    
    public final boolean canRead() {
        return connection.canRead();
    }
    
    public final boolean canWrite() {
        return connection.canWrite();
    }
    
    public final boolean isHidden() {
        return connection.isHidden();
    }
    
    public final long getLastModified() {
        return connection.lastModified();
    }
    
    public final void renameTo(String newName) throws IOException {
        connection.rename(newName);
    }
    
    public final String[] listRoots() {
        // Uses the static registry rather than the connection, so it works even when nothing is
        // open.
        return enumerationToArray(FileSystemRegistry.listRoots());
    }
    
    public final void makeDirectory() throws IOException {
        connection.mkdir();
    }
    
    public final long getAvailableSize() {
        return connection.availableSize();
    }
}
