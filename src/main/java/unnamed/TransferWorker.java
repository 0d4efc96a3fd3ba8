package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// The network thread: loads a page (GET, or POST urlencoded or multipart) straight from its URL into its tab, or downloads a task of the download manager; also the network statistics.
public final class TransferWorker implements Runnable {

    // statistics keys (addStat/getStat)
    public static final int statUploadCount = 100;
    public static final int statUploadBytes = 101;
    /** Loads of the saved download list that found it empty or read it. */
    public static final int statLoadEmpty = 102;
    public static final int statLoadOk = 103;
    public static final int statResumeCount = 104;
    public static final int statDownloadSpeed = 105;
    public static final int statUploadSpeed = 106;
    public static final int statDownloadBytes = 107;
    public static final int imageErrors = 108;
    public static final int lowMemoryCounter = 109;
    /** Settings resets. */
    public static final int current = 110;

    /**
     * Numeric statistics use Integer keys and setTask uses String keys, both in this one table.
     */
    private static final Hashtable stats = new Hashtable();

    /** "x|sn|host,port,path" of the chunked upload service (TransferScreen.upload). */
    public static String uploadConfig = uploadConfigOf(serviceUrl());

    /** Reset when the screen size changes. */
    public static int state = 0;
    public static int pendingCount = 0;
    /** Navigation reports of visited pages ("a\nurl\nb"). */
    public static Vector pendingReports = new Vector();

    /**
     * The fixed boundary must not occur inside any part's content, or the receiver splits the body
     * there.
     */
    private static final String BOUNDARY = "----------MIDPFormBoundary7";

    public String refererUrl;
    public byte priority;
    /** The upload helper that sends the form's files first. */
    public TransferScreen transferScreen;
    /** Bit 1: delete the download's file when the task ends. */
    public int flags;
    /** The page the reply is read into. */
    public Page page;
    /** The body of a reply that is not a page (a file offered for download). */
    public byte[] data;
    /** The last status text (upload or file progress). */
    public String statusText;
    /** Load progress in percent. */
    public int progress;

    private final AppContext context;
    private final BrowserTab tab;
    private final String url;
    private final String[] names;
    private final String[] values;
    private final String[] headerNames;
    private final String[] headerValues;
    private String charset = "UTF-8";
    private String contentType = "";
    private final Page source;
    private final TransferScreen screen;
    private final TransferTask task;

    /**
     * Volatile because stop() writes it from another thread while the worker thread loops on it.
     */
    private volatile boolean running;
    private Thread thread;
    private HttpConnection connection;

    /**
     * A request: url (empty: the service), the form or command fields names/values, extra
     * request headers, ctx = {charset, content type ("" GET, urlencoded or multipart), target}.
     */
    public TransferWorker(AppContext context, BrowserTab tab, Page page, String url, int type2,
            String[] names, String[] values, String[] headerNames, String[] headerValues,
            String[] ctx, int id, Page source, int type1) {
        this.context = context;
        this.tab = tab;
        this.page = page;
        this.url = url;
        this.names = names;
        this.values = values;
        this.headerNames = headerNames;
        this.headerValues = headerValues;
        if (ctx != null) {
            if (ctx[0] != null && ctx[0].length() > 0) {
                this.charset = ctx[0];
            }
            if (ctx[1] != null) {
                this.contentType = ctx[1];
            }
        }
        this.source = source;
        this.screen = null;
        this.task = null;
    }

    /** A download of the download manager. */
    public TransferWorker(AppContext context, BrowserTab tab, TransferScreen screen, TransferTask task) {
        this.context = context;
        this.tab = tab;
        this.screen = screen;
        this.task = task;
        this.url = task.url;
        this.names = this.values = this.headerNames = this.headerValues = null;
        this.source = null;
    }

    // ---- statistics

    /** Adds value to the statistic key, or sets it when add is false. */
    public static void addStat(int key, long value, boolean add) {
        // The lock makes get-add-put one step, so concurrent workers lose no additions.
        synchronized (stats) {
            Integer k = new Integer(key);
            Long old = (Long) stats.get(k);
            // With add false, or no earlier value, the value replaces the total; adding 500 twice
            // to 107 gives 1000.
            stats.put(k, new Long(add && old != null ? old.longValue() + value : value));
        }
    }

    public static long getStat(int key) {
        Long v = (Long) stats.get(new Integer(key));
        return v == null ? 0L : v.longValue();
    }

    public static void increment(int key, long value, boolean add) {
        addStat(key, value, add);
    }

    public static void enqueue(int key, long value, boolean add) {
        addStat(key, value, add);
    }

    /** Counts one use of the named statistic. */
    public static void setTask(String name, int count) {
        synchronized (stats) {
            Long old = (Long) stats.get(name);
            stats.put(name, new Long((old == null ? 0L : old.longValue()) + count));
        }
    }

    /** Counts a visit of the page at position key. */
    public static void track(int key, int value) {
        // Adds 1 + value; track(k, 2) adds 3.
        addStat(key, 1L + value, true);
    }

    // ---- connections

    /** Opens an HTTP connection to scheme + host + path ("http://", "127.0.0.1:8800", "/x?a=1"). */
    public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
        // "" or null becomes "/", and "x?a=1" becomes "/x?a=1".
        if (path == null || path.length() == 0) {
            path = "/";
        } else if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return (HttpConnection) Connector.open(scheme + host + path, Connector.READ_WRITE, true);
    }

    /** The reply body of a connection; info[0] gets the announced length (-1 if none). */
    public static ResponseStream openResponse(HttpConnection connection, int[] info) throws IOException {
        long length = connection.getLength();
        if (info != null && info.length > 0) {
            // getLength() is -1 when the reply announces no length.
            info[0] = (int) length;
        }
        return new ResponseStream(connection.openInputStream(), length);
    }

    /** Closes the connection of a download's worker when the task ends. */
    public static void detach(TransferTask task) {
        if (task != null && task.attachment instanceof TransferWorker) {
            ((TransferWorker) task.attachment).closeConnection();
        }
    }

    /** The address of the service (a setting): "http://127.0.0.1:8800/". */
    static String serviceUrl() {
        String s = Settings.serviceUrl;
        return s == null || s.length() == 0 ? "http://127.0.0.1:8800/" : s;
    }

    static String uploadConfigOf(String service) {
        String host = CookieManager.hostOf(service);
        int start = service.indexOf("://") + 3;
        int colon = service.indexOf(':', start);
        int slash = service.indexOf('/', start);
        String port = colon > 0 && (slash < 0 || colon < slash)
                ? service.substring(colon + 1, slash < 0 ? service.length() : slash) : "80";
        String path = slash < 0 ? "/" : service.substring(slash);
        // "upload" is appended to the path as is, so a service path without a trailing '/' yields
        // e.g. "/apiupload".
        return "0|1|" + host + "," + port + "," + path + "upload";
    }

    // ---- the thread

    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /** Whether this worker may load now: its tab is not busy with another worker. */
    public final boolean canRunNow() {
        // Another worker holding the tab blocks this one only while it is still active.
        return tab == null || tab.loader == null || tab.loader == this || !tab.loader.isActive();
    }

    public final boolean isActive() {
        return running;
    }

    public final boolean isRunning() {
        return running;
    }

    /** Stops the transfer; a stop by the user marks the task paused. */
    public final void stop(boolean byUser) {
        running = false;
        closeConnection();
        // Only a running task (state 0) becomes paused; a queued, finished or failed one keeps its
        // state.
        if (byUser && task != null && task.state == 0 && screen != null) {
            screen.setState(task, (byte) 1);
        }
    }

    /** Stops the load (1) or also what it carries (2). */
    public final void stop(int level) {
        // Level 1 stops silently; level 2 and up counts as a user stop, which pauses a running
        // download.
        stop(level > 1);
    }

    /** Sends the same request again, once the running attempt has ended. */
    public final void restart(boolean keepData) {
        stop(false);
        Thread old = thread;
        // The old thread's finally sets running to false and releases tab.loader. Starting before
        // it ends would let it clear the new attempt. Joining the current thread would never
        // return, so that case is skipped.
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join();
            } catch (InterruptedException e) {
            }
        }
        if (!keepData) {
            data = null;
        }
        progress = 0;
        start();
    }

    public final void cancel() {
        stop(false);
    }

    public final void setStatus(String text) {
        statusText = text;
        repaint();
    }

    public final void setProgress(String text) {
        setStatus(text);
    }

    /**
     * Shares the lock with open(), so a stop from another thread closes either the old connection
     * or the new one, never an unassigned one.
     */
    private synchronized void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    public final void run() {
        if (task != null) {
            download();
        } else {
            load();
        }
    }

    // ---- page loads

    private void load() {
        ResponseStream in = null;
        try {
            // Waits in 100 ms steps while the tab is busy. A stop during the wait ends the load
            // before any request.
            while (running && !canRunNow()) {
                Thread.sleep(100L);
            }
            if (!running) {
                return;
            }
            report(1, 10);
            if (transferScreen != null) {
                transferScreen.upload(this, source);
            }
            // no address (a command) and the internal "t:" requests go to the service
            boolean internal = url == null || url.length() == 0 || url.startsWith("t:");
            String target = internal ? serviceUrl() : url;
            if (transferScreen != null) {
                // its files went to the service in chunks: the form goes through the service, which
                // puts each file in place of its reference and sends the form on to the site
                target = serviceUrl() + "form?url=" + StreamUtil.encodeUrl(target);
            }
            // "t:abc" adds "?t=abc"; "t:" alone adds nothing.
            if (internal && url != null && url.length() > 2) {
                target = target + "?t=" + StreamUtil.encodeUrl(url.substring(2));
            }
            boolean service = target.startsWith(serviceUrl());
            // Any non-empty content type means POST. The fields of a GET go into the query, after
            // '&' when the address already has '?'.
            boolean post = contentType.length() > 0;
            if (!post && names != null && names.length > 0) {
                target = target + (target.indexOf('?') < 0 ? '?' : '&') + encodeFields();
            }
            // Cookies are cleared before setHeaders builds this request's headers.
            if (service && "delck".equals(field("command"))) {
                CookieManager.clear();
            }
            report(2, 15);
            // A one-element array so send() can hand back the address after redirects.
            String[] at = { target };
            HttpConnection c = send(at, post, refererUrl);
            target = at[0];
            if (target.startsWith(serviceUrl() + "form?")) {
                target = url; // the site's reply, as the service passed it on
            }
            int code = c.getResponseCode();
            report(50, 30);
            String type = c.getType();
            type = type == null ? "" : type.toLowerCase();
            in = openResponse(c, null);
            // a file that is no page is kept in memory only when it is small
            byte[] body = readBody(in, c.getLength(), isPage(type) ? -1 : KEEP_LIMIT);
            // A stop during the read shows nothing; the finally block still cleans up.
            if (!running) {
                return;
            }
            report(51, 90);
            // Only an error status with an empty body fails; an error page with content is shown
            // like any reply.
            if (code >= 400 && body != null && body.length == 0) {
                throw new IOException("HTTP " + code);
            }
            if (service && body != null && body.length == 0) {
                // the service has nothing to show (e.g. no update prompt)
                return;
            }
            Page image;
            if (isPage(type)) {
                show(body, charsetOf(type), target);
            } else if (type.startsWith("image/") && tab != null && body != null
                    && (image = FileBrowser.buildImageScreen(target, body)) != null) {
                // an image is shown as an image page, which the zoom menu [36] works on
                image.setUrl(target);
                image.title = page == null ? null : page.title; // the title of the page it stands for (the zoom's "Image")
                tab.setPage(image);
            } else {
                // A non-page reply over KEEP_LIMIT arrives here as null, so data is null.
                offerDownload(body, c, target);
            }
        } catch (Throwable t) {
            // Failures after a stop stay silent; only a running load marks the tab failed (3) and
            // shows the message.
            if (running) {
                if (tab != null) {
                    tab.loadState = 3;
                }
                if (context != null) {
                    context.showMessage(Strings.get(MSG_FAILED), true);
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            closeConnection();
            running = false;
            progress = 100;
            // The tab is released only if it still points to this worker; a newer loader may have
            // replaced it.
            if (tab != null && tab.loader == this) {
                tab.loader = null;
            }
            if (tab != null && tab.loadState == 3 && context != null) {
                context.closeWaitingTab(tab); // a new tab whose address failed does not stay blank
            }
            repaint();
        }
    }

    /** "Connection failed." in the string table. */
    private static final int MSG_FAILED = 399;
    /** The largest reply that is not a page kept in data. */
    private static final int KEEP_LIMIT = 102400;

    private static boolean isPage(String type) {
        // A reply with no content type counts as a page.
        return type.length() == 0 || type.startsWith("text/") || type.indexOf("html") >= 0
                || type.indexOf("wml") >= 0 || type.indexOf("xml") >= 0;
    }

    static String charsetOf(String contentType) {
        // The index from the lowercased copy is valid on the original, as both have the same
        // length. With no "charset=" the result is null.
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        if (i < 0) {
            return null;
        }
        // `text/html; Charset="UTF-8"; q=1` gives `"UTF-8"; q=1`, then `"UTF-8"` after the cut at
        // ';', then UTF-8.
        String cs = contentType.substring(i + 8).trim();
        int end = cs.indexOf(';');
        if (end >= 0) {
            cs = cs.substring(0, end);
        }
        // The length check keeps a lone '"' from reaching substring(1, 0), which would throw.
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.trim();
    }

    /** Reads the reply into the page and shows it in the tab. */
    private void show(byte[] body, String bodyCharset, String finalUrl) {
        if (page == null) {
            page = Page.create();
        }
        page.setUrl(finalUrl);
        page.load(body, bodyCharset);
        if (tab != null) {
            tab.setPage(page);
        }
    }

    /** A reply that is not a page: kept in data and offered through the download form. */
    private void offerDownload(byte[] body, HttpConnection c, String target) throws IOException {
        data = body;
        String name = TransferScreen.parseFileName(c.getHeaderField("Content-Disposition"));
        if (name == null || name.length() == 0) {
            String path = target;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        if (tab != null) {
            tab.download = this;
        }
        if (context != null) {
            context.downloadWithInfo(tab, new String[] { target, refererUrl, null, name, null, null });
        }
    }

    private String field(String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }

    private String encodeFields() throws IOException {
        StringBuffer sb = new StringBuffer();
        // Null names are skipped and null values sent empty: {"q","n"} with {"a b",null} gives
        // "q=a+b&n=".
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(names[i], charset)).append('=')
                    .append(urlEncode(values[i] == null ? "" : values[i], charset));
        }
        return sb.toString();
    }

    /**
     * Sends the request to address[0] and follows redirects (at most 5, a POST going on as GET
     * except after 307/308); address[0] ends as the address of the reply returned.
     */
    private HttpConnection send(String[] address, boolean post, String referer) throws IOException {
        for (int hops = 0;; hops++) {
            HttpConnection c = open(address[0]);
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            setHeaders(c, address[0], referer);
            // The Range header is set on every hop, so a redirected resume still asks for the
            // remaining bytes.
            if (task != null && task.type != 3 && task.downloaded > 0) {
                c.setRequestProperty("Range", "bytes=" + task.downloaded + "-");
            }
            if (post) {
                report(3, 20);
                writeBody(c);
            }
            int code = c.getResponseCode();
            // Cookies are stored per hop under that hop's address, so a redirecting host keeps its
            // cookies.
            keepCookies(c, address[0]);
            String location = c.getHeaderField("Location");
            // Returns on any non-redirect status, on 304, on a redirect without Location, and on
            // the redirect after the fifth follow. At most 6 requests go out.
            if (code < 301 || code > 308 || code == 304 || location == null || hops == 5) {
                return c;
            }
            address[0] = StreamUtil.resolve(address[0], location);
            // 301, 302 and 303 go on as GET without the body; only 307 and 308 resend the POST.
            post = post && (code == 307 || code == 308);
        }
    }

    private void writeBody(HttpConnection c) throws IOException {
        if (task != null) {
            if (task.contentType != null && task.contentType.length() > 0) {
                c.setRequestProperty("Content-Type", task.contentType);
            }
            OutputStream body = c.openOutputStream();
            // download() asks for a POST only when postData is not null.
            body.write(task.postData);
            body.close();
            return;
        }
        boolean multipart = contentType.startsWith("multipart");
        c.setRequestProperty("Content-Type",
                multipart ? contentType + "; boundary=" + BOUNDARY : contentType);
        OutputStream out = c.openOutputStream();
        try {
            if (!multipart) {
                // encodeFields yields only ASCII, so the default encoding of getBytes() does not
                // change the bytes.
                out.write(names == null ? new byte[0] : encodeFields().getBytes());
                return;
            }
            // Files are counted first so streamFileTo can report item n of the total.
            int files = 0;
            for (int i = 0; i < names.length; i++) {
                if (isFileValue(values[i])) {
                    files++;
                }
            }
            int item = 0;
            // A stop ends the parts loop, but the closing boundary is still written.
            for (int i = 0; i < names.length && running; i++) {
                if (names[i] == null) {
                    continue;
                }
                String v = values[i] == null ? "" : values[i];
                StringBuffer head = new StringBuffer("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(names[i]).append('"');
                if (isFileValue(v)) {
                    head.append("; filename=\"").append(v.substring(v.lastIndexOf('/') + 1))
                            .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes(charset));
                    FileBrowser.streamFileTo(v, out, this, source, item++, files,
                            v.startsWith("photo://") ? 1 : 0);
                } else {
                    head.append("\r\n\r\n");
                    out.write(head.toString().getBytes(charset));
                    out.write(v.getBytes(charset));
                }
                out.write("\r\n".getBytes());
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes());
        } finally {
            out.close();
        }
    }

    /** A form value naming a file to send: a photo of the page or a file on the phone. */
    private static boolean isFileValue(String v) {
        // Photo references pass unchecked. A path counts only if it exists and is not a directory;
        // any failure sends the value as plain text.
        if (v == null || !(v.startsWith("/") || v.startsWith("file:///") || v.startsWith("photo://"))) {
            return false;
        }
        if (v.startsWith("photo://")) {
            return true;
        }
        FileHandle f = null;
        try {
            f = FileHandle.open(v, Connector.READ);
            return f.exists() && !f.isDirectory();
        } catch (Throwable t) {
            return false;
        } finally {
            StreamUtil.close(f);
        }
    }

    /** The reply body; null when it is longer than max (max -1: no limit). */
    private byte[] readBody(InputStream in, long length, int max) throws IOException {
        // A known length over max returns null before reading; max -1 disables the limit.
        if (max >= 0 && length > max) {
            return null;
        }
        // Capacity comes from the announced length, or 4096 when it is -1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length > 0 ? (int) length : 4096);
        byte[] buf = new byte[4096];
        int n;
        int got = 0;
        while (running && (n = in.read(buf)) > 0) {
            // A reply with a missing or wrong length is still cut off at max while reading.
            if (max >= 0 && got + n > max) {
                return null;
            }
            bytes.write(buf, 0, n);
            got += n;
            // A known length maps to 30–90: 500 of 1000 bytes gives 60. An unknown length adds 1
            // per 2 KB from 30, capped at 85: 40 KB gives 50.
            report(50, length > 0 ? 30 + (int) (60L * got / length) : Math.min(85, 30 + got / 2048));
        }
        return bytes.toByteArray();
    }

    /** Progress to the tab's progress bar and, while it shows, the loading screen. */
    private void report(int status, int percent) {
        // Downloads report through their screen, never through the tab's bar.
        if (task != null) {
            return;
        }
        progress = percent;
        LoadingScreen ls = WebClient.midlet == null ? null : WebClient.midlet.loadingScreen;
        if (ls != null) {
            ls.connected = true;
            ls.setStatus(status);
            ls.addProgress(percent);
        }
        repaint();
    }

    private void repaint() {
        if (context != null) {
            if (context.headerBar != null) {
                context.headerBar.progress = progress;
            }
            context.postEvent(2359418);
        }
    }

    // ---- downloads

    private void download() {
        InputStream in = null;
        OutputStream out = null;
        try {
            task.startTime = System.currentTimeMillis();
            task.sessionBytes = 0;
            screen.setState(task, (byte) 0);
            // A .uct import goes to memory, so it always starts from zero.
            boolean resume = task.type != 3 && task.downloaded > 0;
            boolean post = (task.options & 8) != 0 && task.postData != null;
            HttpConnection c = send(new String[] { task.url }, post, task.referer);
            int code = c.getResponseCode();
            // 416 on a resume means the file was already complete.
            if (code == 416 && resume) {
                // nothing is left after the bytes already written
                task.totalSize = task.downloaded;
                screen.setState(task, (byte) 2);
                return;
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            long length = c.getLength();
            if (code == 206 || "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"))) {
                task.options |= 1; // resumable: pausing needs no question
            }
            if (code == 206) {
                long total = TransferScreen.parseTotalSize(c.getHeaderField("Content-Range"));
                // Prefers the Content-Range total, else downloaded + length (1000 + 500 gives
                // 1500), else -1 for unknown.
                task.totalSize = (int) (total > 0 ? total : length > 0 ? task.downloaded + length : -1);
            } else {
                // A 200 to a ranged request means the bytes already written are discarded.
                if (resume) {
                    // the server sends the whole file again: start the file over
                    task.file.deleteFile();
                    task.file.createFile();
                    task.downloaded = 0;
                }
                task.totalSize = (int) (length > 0 ? length : -1);
            }
            // Only a fresh download takes the server's name, so a resumed file keeps its own.
            if (task.downloaded == 0 && task.type != 3) {
                String name = TransferScreen.parseFileName(c.getHeaderField("Content-Disposition"));
                if (name != null && name.length() > 0) {
                    TransferScreen.renameTask(task, name);
                }
            }
            if (task.type == 3) {
                // The import body stays in task.data and is not closed in finally, so it remains
                // readable.
                out = task.data = new ByteArrayOutputStream();
            } else {
                out = task.file.openOutputAt(task.downloaded);
            }
            in = openResponse(c, null);
            screen.transfer(in, out, task, this);
            out.flush();
            // Stopped gives paused; short of a known total gives failed; otherwise finished, with
            // an unknown total set to the bytes received.
            if (!running) {
                screen.setState(task, (byte) 1);
            } else if (task.totalSize > 0 && task.downloaded < task.totalSize) {
                screen.setState(task, (byte) 3);
            } else {
                if (task.totalSize <= 0) {
                    task.totalSize = task.downloaded;
                }
                screen.setState(task, (byte) 2);
            }
        } catch (Throwable t) {
            // An error while running means failed; one caused by a stop means paused.
            screen.setState(task, running ? (byte) 3 : (byte) 1);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null && task.type != 3) {
                    out.close();
                }
            } catch (Exception e) {
            }
            closeConnection();
            running = false;
            screen.onTaskFinished(task);
        }
    }

    // ---- shared request parts

    private synchronized HttpConnection open(String target) throws IOException {
        // Closes the previous hop's connection. It throws when stopped, so a stop between hops
        // ends the redirect chain.
        closeConnection();
        if (!running) {
            throw new IOException("stopped");
        }
        connection = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
        return connection;
    }

    private void setHeaders(HttpConnection c, String target, String referer) throws IOException {
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (MIDP-2.0; CLDC-1.1)");
        c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/vnd.wap.wml,*/*");
        if (referer != null && referer.length() > 0) {
            c.setRequestProperty("Referer", referer);
        }
        String cookie = CookieManager.getCookie(target);
        if (cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
        // The extra headers are set last, so they can replace User-Agent, Accept, Referer or
        // Cookie.
        for (int i = 0; headerNames != null && headerValues != null && i < headerNames.length; i++) {
            if (headerNames[i] != null && headerValues[i] != null) {
                c.setRequestProperty(headerNames[i], headerValues[i]);
            }
        }
    }

    private static void keepCookies(HttpConnection c, String target) throws IOException {
        // A null key at index 0 is passed over, since index 0 can be the status line; a later null
        // ends the list. At most 100 headers are read.
        for (int i = 0; i < 100; i++) {
            String key = c.getHeaderFieldKey(i);
            if (key == null) {
                if (i > 0) {
                    break;
                }
                continue;
            }
            if (key.equalsIgnoreCase("set-cookie")) {
                CookieManager.setCookie(target, c.getHeaderField(i));
            }
        }
    }

    /** Percent-encodes s in charset, as forms send their values. */
    public static String urlEncode(String s, String charset) throws IOException {
        // A null charset means UTF-8. Letters, digits and -_.* stay, a space becomes '+', other
        // bytes become %XX: "é" in UTF-8 gives "%C3%A9".
        byte[] b = s.getBytes(charset == null ? "UTF-8" : charset);
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
