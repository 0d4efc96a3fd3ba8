/*
 * Starts the program once, along with an HttpServer on a free loopback port. The server's paths
 * redirect with a cookie, serve a titled page, record form posts, or serve a 5000-byte file that
 * honours an open-ended Range. Each test drives the client code against it and waits on tab or
 * task state. The cloud test instead runs its own server.Service and builds the binary request by
 * hand. Server handler threads write the recorded fields that the tests then read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.io.HttpConnection;
import org.junit.BeforeClass;
import org.junit.Test;

// The network thread in the started program against HTTP servers on 127.0.0.1: a page, form posts, a resumed download, the cloud requests of the service stand-in.
public class TransferWorkerTest {

    static AppContext app;
    static String base;
    /**
     * Collects the body of each /form request; every test that checks it resets it first.
     */
    static final ByteArrayOutputStream posted = new ByteArrayOutputStream();
    /**
     * The Content-Type of the last form post and the Range header of the last file request, null
     * when the header is absent.
     */
    static String postedType, range;
    /**
     * Byte i holds i * 7 truncated to a byte, so the content is not uniform and a misplaced offset
     * shows up in the comparisons.
     */
    static final byte[] file = new byte[5000];

    @BeforeClass
    public static void start() throws Exception {
        app = App.start();
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                // Every request body is read before replying, whether or not the path uses it.
                byte[] body = readAll(ex.getRequestBody());
                if (path.equals("/go")) {
                    // Path=/ lets the cookie apply to every path on the host, which the /other
                    // lookup in servedPageLoadsIntoItsTab relies on.
                    ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                    ex.getResponseHeaders().add("Location", "/page");
                    // A length of -1 sends the 302 with no body at all.
                    ex.sendResponseHeaders(302, -1);
                } else if (path.equals("/page")) {
                    reply(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Served page</title></head>"
                            + "<body><p>Hello</p></body></html>").getBytes("UTF-8"));
                } else if (path.equals("/form")) {
                    posted.write(body);
                    postedType = ex.getRequestHeaders().getFirst("Content-Type");
                    reply(ex, 200, "text/html", "<html><head><title>Posted</title></head></html>".getBytes());
                } else {
                    range = ex.getRequestHeaders().getFirst("Range");
                    // Only the start of an open-ended range is used: for "bytes=1000-", the
                    // characters from 6 up to the final dash give 1000.
                    int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                    ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.bin\"");
                    // A resumed request gets 206 with Content-Range "bytes 1000-4999/5000" and the
                    // last 4000 bytes; a start of 0 gets the whole file with 200.
                    if (from > 0) {
                        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-4999/5000");
                    }
                    reply(ex, from > 0 ? 206 : 200, "application/octet-stream", Arrays.copyOfRange(file, from, 5000));
                }
                // Closed here after every branch, including the body-less redirect.
                ex.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        // The type header must be set before sendResponseHeaders, which commits the headers and
        // the fixed body length.
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until the stream reports its end with -1; a zero-length read also stops the loop.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Waits until the current tab shows a page of this title and nothing loads. */
    static Page shown(final String title) throws Exception {
        // Both conditions matter. The title shows that the page arrived, and waiting for the tab
        // to go idle keeps a still-running load from leaking into the next step.
        App.waitFor(title, new App.Check() {
            public boolean done() {
                Page p = app.getCurrentTab().getPage();
                return p != null && title.equals(p.getTitle()) && !app.getCurrentTab().isBusy();
            }
        });
        return app.getCurrentTab().getPage();
    }

    @Test
    public void servedPageLoadsIntoItsTab() throws Exception {
        app.openUrl(base + "/go");
        // /go answers with a redirect, so the page must end up at /page, with the cookie from the
        // 302 kept for other paths of the host.
        assertEquals(base + "/page", shown("Served page").url);
        assertEquals("sid=42", CookieManager.getCookie(base + "/other"));
    }

    @Test
    public void formPostReachesTheServerWithItsFields() throws Exception {
        post(0);
        assertEquals("application/x-www-form-urlencoded", postedType);
        // Fields go in their order, with the ampersand escaped as %26 and the space as +.
        assertEquals("name=Ann&note=a%26b+c", posted.toString("UTF-8"));
        post(1);
        assertTrue(postedType.startsWith("multipart/form-data; boundary="));
        // In multipart the value is sent unescaped, after the part's blank line.
        assertTrue(posted.toString("UTF-8").indexOf("name=\"note\"\r\n\r\na&b c\r\n") > 0);
    }

    /** Submits {name: Ann, note: "a&b c"} as a form does (encoding 0 urlencoded, 1 multipart). */
    static void post(int encoding) throws Exception {
        // Clears the previous post so the assertion sees this body only.
        posted.reset();
        Object[] task = PageFactory.create(base + "/form", 1);
        // Slots 5 and 6 of the task array hold the parallel field names and values.
        task[5] = new String[] { "name", "note" };
        task[6] = new String[] { "Ann", "a&b c" };
        ((int[]) task[9])[1] = 2;
        ((int[]) task[9])[3] = encoding;
        BrowserTab tab = app.getCurrentTab();
        // The response is loaded into the current tab through a link made from the tab's present
        // page.
        app.startTask(task, PageFactory.link(tab, tab.getPage(), 0, PageFactory.createPage(1)));
        shown("Posted");
        // A fresh page replaces "Posted", so the next post's wait cannot be met by this post's
        // page.
        tab.setPage(Page.create());
    }

    @Test
    public void downloadTakesTheServedNameAndResumesFromItsRange() throws Exception {
        TransferScreen screen = new TransferScreen(app, (Page) null);
        // The request names download.bin, but the server's Content-Disposition renames the file to
        // report.bin.
        TransferTask fresh = download(screen, "download.bin", 0);
        assertEquals("report.bin", fresh.fileName);
        assertArrayEquals(file, phoneFile("/root1/report.bin"));

        // Leaves the first 1000 bytes of the file in b.part, as an interrupted download would.
        FileHandle part = FileHandle.open("/root1/b.part", 3);
        part.createFile();
        OutputStream out = part.openOutput();
        out.write(file, 0, 1000);
        out.close();
        part.closeConnection();
        TransferTask resumed = download(screen, "b.part", 1000);
        // Resuming sends "bytes=1000-". The total of 5000 comes from the reply's Content-Range,
        // and the file keeps the name b.part.
        assertEquals("bytes=1000-", range);
        assertEquals(5000, resumed.totalSize);
        assertArrayEquals(file, phoneFile("/root1/b.part"));
    }

    @Test
    public void aFileSentWithItsFormArrivesWhole() throws Exception {
        // 30 bytes more than the 20420 file bytes of the first chunk, which also holds 40 header bytes
        byte[] text = new byte[20450];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ('a' + i % 26);
        }
        FileHandle f = FileHandle.open("/root1/whole.txt", 3);
        f.createFile();
        OutputStream out = f.openOutput();
        out.write(text);
        out.close();
        f.closeConnection();
        posted.reset();
        TransferScreen screen = new TransferScreen(app, (Page) null);
        Object[] task = PageFactory.create(base + "/form", 1);
        task[5] = new String[] { "f" };
        // The field's value is the string queueUpload returns for the file, and slot 11 gives the
        // request the screen that queued it.
        task[6] = new String[] { screen.queueUpload("/root1/whole.txt") };
        task[11] = screen;
        ((int[]) task[9])[1] = 2;
        ((int[]) task[9])[3] = 1;
        BrowserTab tab = app.getCurrentTab();
        app.startTask(task, PageFactory.link(tab, tab.getPage(), 0, PageFactory.createPage(1)));
        shown("Posted");
        tab.setPage(Page.create());
        // ISO-8859-1 maps each byte to one char, so all 20450 bytes followed by CRLF must appear
        // unbroken across the chunk edge.
        assertTrue(posted.toString("ISO-8859-1").indexOf(new String(text, "ISO-8859-1") + "\r\n") > 0);
    }

    @Test
    public void aDownloadStartedJustAfterAnotherMeasuredItsSpeedStillReads() throws Exception {
        TransferScreen screen = new TransferScreen(app, (Page) null);
        screen.bufferLevel = -2; // the other download's first read asked for a 64 KB buffer
        TransferTask t = download(screen, "measured.bin", 0);
        try {
            // The name is read back from the task, since the served Content-Disposition may rename
            // the file.
            assertArrayEquals(file, phoneFile("/root1/" + t.fileName));
        } finally {
            // Deletes the same file by its host path under App.root.
            new java.io.File(App.root, "root1/" + t.fileName).delete();
        }
    }

    static byte[] phoneFile(String path) throws Exception {
        FileHandle f = FileHandle.open(path, 1);
        try {
            // The connection is closed even when reading fails.
            return readAll(f.openInput());
        } finally {
            f.closeConnection();
        }
    }

    /** Downloads /file into /root1/name, which already holds its first done bytes. */
    static TransferTask download(TransferScreen screen, String name, int done) throws Exception {
        final TransferTask task = new TransferTask((byte) 0);
        task.url = base + "/file";
        task.directory = "/root1/";
        task.fileName = name;
        // The count of bytes already on disk: 0 starts afresh, while 1000 makes the worker ask for
        // a range.
        task.downloaded = done;
        task.file = FileHandle.open("/root1/" + name, 3);
        // Created only when missing, so the partial b.part keeps its bytes.
        if (!task.file.exists()) {
            task.file.createFile();
        }
        TransferWorker w = new TransferWorker(app, null, screen, task);
        // The wait below ends once the worker clears this field.
        task.attachment = w;
        w.start();
        App.waitFor("the download", new App.Check() {
            public boolean done() {
                return task.attachment == null;
            }
        });
        app.display.setCurrent(app); // the note of the finished download
        assertEquals(2, task.state);
        return task;
    }

    @Test
    public void cloudListRequestAndReplyRoundTrip() throws Exception {
        // A service of the test's own on a temporary folder; start(0) returns the port it bound.
        server.Service service = new server.Service(Files.createTempDirectory("service").toFile());
        String url = "http://127.0.0.1:" + service.start(0) + "/";
        try {
            // The first argument, "1" here and "2" in the list request, comes back in the reply,
            // as the last assertion checks for the list.
            DataNode add = Mode.createAddRequest("1", (base + "/file").getBytes(), new byte[0], new byte[0],
                    "report.bin".getBytes("UTF-8"), 5000, 0, 0);
            DataNode reply = cloud(url, add);
            assertEquals(0, ((Integer) NodeCodec.getChild(NodeCodec.getChild(reply, 1), 1).value).intValue());
            reply = cloud(url, Mode.createListRequest("2", null, null, 0));
            // The first listed item sits under child 0, and its child 7 must carry the name given
            // in the add.
            DataNode item = NodeCodec.getChild(NodeCodec.getChild(reply, 0), 0);
            assertEquals(0, item.status);
            assertEquals("report.bin", new String((byte[]) NodeCodec.getChild(item, 7).value, "UTF-8"));
            assertEquals("2", NodeCodec.getChild(NodeCodec.getChild(reply, 1), 2).value);
        } finally {
            service.stop();
        }
    }

    /** One UCLX exchange as TransferScreen makes it: header, NodeCodec request, header, NodeCodec reply. */
    static DataNode cloud(String server, DataNode request) throws Exception {
        // The request header is 16 bytes: "UCLX", the bytes 2 and 1, and ten zeros, followed by
        // the encoded request node.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.write("UCLX".getBytes());
        out.writeByte(2);
        out.writeByte(1);
        out.write(new byte[10]);
        NodeCodec.write(out, Mode.createRequest(request));
        String[] address = StreamUtil.splitAddress(server);
        HttpConnection c = TransferWorker.openConnection("http://", address[0], address[1]);
        c.setRequestMethod(HttpConnection.POST);
        OutputStream o = c.openOutputStream();
        // The whole body, header included, goes through StreamUtil.encode before sending.
        o.write(StreamUtil.encode(body.toByteArray()));
        o.close();
        assertEquals(200, c.getResponseCode());
        assertEquals("application/octet-stream", c.getHeaderField("Content-Type"));
        byte[] raw = readAll(TransferWorker.openResponse(c, new int[1]));
        c.close();
        // The reply starts with the same four-byte magic, and its node is parsed from byte 18 on.
        assertEquals("UCLX", new String(raw, 0, 4));
        DataNode reply = Mode.createResponse();
        NodeCodec.read(new DataInputStream(new ByteArrayInputStream(raw, 18, raw.length - 18)), reply);
        return reply;
    }
}
