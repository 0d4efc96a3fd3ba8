package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// MidpFileConnection over Connector.open("file:///...") and the file-system stand-in under a temporary root.
public class MidpFileConnectionTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * The value is read when the test object is built, before open() changes it. It is put back
     * after each test only if it was set, because setProperty rejects a null value.
     */
    private final String appRoot = System.getProperty("fileroot");

    @After
    public void restoreRoot() {
        if (appRoot != null) {
            System.setProperty("fileroot", appRoot);
        }
    }

    private MidpFileConnection open(String path) throws Exception {
        // Every connection is made after the property names the temporary folder, so root1 paths
        // resolve inside it.
        System.setProperty("fileroot", root.getRoot().getPath());
        return new MidpFileConnection("file:///root1/" + path, Connector.READ_WRITE);
    }

    private static String read(MidpFileConnection f) throws Exception {
        InputStream in = f.openInput();
        // The buffer is sized from getFileSize(), and one read must fill all of it; for "hello
        // world" that is 11 bytes.
        byte[] b = new byte[(int) f.getFileSize()];
        assertEquals(b.length, in.read(b));
        in.close();
        return new String(b, "UTF-8");
    }

    @Test
    public void fileAndFolderLifeCycle() throws Exception {
        MidpFileConnection dir = open("docs/");
        assertFalse(dir.exists());
        dir.makeDirectory();
        assertTrue(dir.exists() && dir.isDirectory());
        assertTrue(Arrays.asList(new MidpFileConnection().listRoots()).contains("root1/"));

        MidpFileConnection file = open("docs/a.txt");
        file.createFile();
        OutputStream out = file.openOutput();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        // Writing at offset 5 starts just after "hello", so the file becomes "hello world", 5 + 6
        // = 11 bytes.
        out = file.openOutputAt(5);
        out.write(" world".getBytes("UTF-8"));
        out.close();
        assertEquals("hello world", read(file));
        assertEquals(Arrays.asList(new String[]{"a.txt"}), Arrays.asList(dir.listEntries()));

        file.renameTo("b.txt");
        file.closeConnection();
        // A new connection to the old name must find nothing after the rename.
        assertFalse(open("docs/a.txt").exists());
        MidpFileConnection renamed = open("docs/b.txt");
        assertEquals("hello world", read(renamed));
        assertEquals(Arrays.asList(new String[]{"b.txt"}), Arrays.asList(open("docs/").listEntries()));

        renamed.deleteFile();
        // The folder is deleted only after its listing is empty.
        assertEquals(0, open("docs/").listEntries().length);
        dir.deleteFile();
        assertFalse(open("docs/").exists());
    }
}
