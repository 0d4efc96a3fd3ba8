// Stand-in for the browser's own service (resource update, bookmark sync, "save to", network disk, offline cloud downloads, chunked upload and the form it belongs to, update prompt, image zoom, feedback, theme page): a small HTTP server on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.DataNode;
import unnamed.NodeCodec;

/**
 * Start: {@code java -cp target/classes server.Service [port] [folder]} (port 8800, folder
 * "service-files" by default). Everything is kept in memory, files in the folder:
 * <ul>
 * <li>{@code ?command=favo_fn|uploadfavo_fn|downloadfavo_fn}: bookmark sync (favoData, favoData2..);</li>
 * <li>{@code ?command=saveto} ("save to": page_url, img_url/link_url) and {@code ?command=uclx}
 * (network disk: link_url, link_ref, page_url): the URL is stored and the list shown, with an
 * {@code ext:dwo_new:} link that adds the URL as an offline cloud download;</li>
 * <li>{@code ?t=cp:} / {@code ?t=acp:}: the update/ad prompt, which has nothing to offer;</li>
 * <li>{@code ?command=delck}: cookies deleted (the phone keeps and deletes them);</li>
 * <li>{@code ?command=uc_resource}: the resource update, the page templates kept as files in the
 * folder's "resources" (file name = template name, in Mode's template format);</li>
 * <li>POST of a body starting with "UCLX": the offline cloud downloads ({@link Cloud});</li>
 * <li>POST {@code /upload?sn=&session=&boundary=&seq=&end=}: the chunked upload, joined into a file;</li>
 * <li>POST {@code /form?url=}: a form naming uploaded files, sent on to its site with the files in place;</li>
 * <li>{@code /files/<name>}: the stored files (with Range);</li>
 * <li>{@code ?command=fullimg&url=&zoom=}: image zoom, the image scaled on the service;</li>
 * <li>{@code /feedback}: a form; the messages sent with it are added to the folder's feedback.txt;</li>
 * <li>{@code /} with no command: the theme page, the folder's "themes" (.uct files) under {@code /themes/<name>}.</li>
 * </ul>
 */
public final class Service implements HttpHandler {

    final File folder;
    private final Cloud cloud;
    private final List<String> favorites = new ArrayList<String>();
    private final List<String[]> saved = new ArrayList<String[]>();
    private final List<String[]> netdisk = new ArrayList<String[]>();
    /** Upload session -> {file name, bytes so far, next seq}. */
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();
    private HttpServer server;

    public Service(File folder) {
        this.folder = folder;
        folder.mkdirs();
        this.cloud = new Cloud(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        File folder = new File(args.length > 1 ? args[1] : "service-files");
        new Service(folder).start(port);
        System.out.println("service on http://127.0.0.1:" + port + "/ files in " + folder.getAbsolutePath());
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
        return port();
    }

    int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        cloud.stop();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/files/")) {
                // the client appends its play parameters with '&' to a file's address
                String name = path.substring(7);
                sendFile(ex, new File(folder, new File(name.indexOf('&') < 0 ? name : name.substring(0, name.indexOf('&'))).getName()));
            } else if (path.startsWith("/themes/")) {
                sendFile(ex, new File(new File(folder, "themes"), new File(path.substring(8)).getName()));
            } else if (path.endsWith("/upload")) {
                upload(ex, params(query, null, null), body);
            } else if (path.endsWith("/form")) {
                form(ex, params(query, null, null), body);
            } else if (path.endsWith("/feedback")) {
                feedback(ex, params(query, ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (body.length >= 4 && new String(body, 0, 4, "ISO-8859-1").equalsIgnoreCase("UCLX")) {
                send(ex, 200, "application/octet-stream", cloud.answer(body));
            } else {
                Map<String, String> p = params(query, ex.getRequestHeaders().getFirst("Content-Type"), body);
                answer(ex, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Map<String, String> p) throws IOException {
        String command = p.get("command");
        String t = p.get("t");
        if (t != null) {
            if (t.startsWith("acp:")) {
                // the automatic prompt: no ad, nothing to show
                send(ex, 204, "text/html", new byte[0]);
            } else if (t.startsWith("cp:")) {
                page(ex, "Update", "<p>No update is available.</p>");
            } else {
                page(ex, "Unknown", "<p>Unknown request " + esc(t) + "</p>", 404);
            }
        } else if ("favo_fn".equals(command)) {
            page(ex, "Bookmark sync", "<p>" + favorites.size() + " bookmarks kept on the service.</p>"
                    + "<p><a href=\"u:bsu\">Upload bookmarks</a></p><p><a href=\"u:bsd\">Download bookmarks</a></p>");
        } else if ("uploadfavo_fn".equals(command)) {
            List<String> got = new ArrayList<String>();
            if (p.containsKey("favoData") && p.get("favoData").length() > 0) {
                got.add(p.get("favoData"));
            }
            for (int i = 2; p.containsKey("favoData" + i); i++) {
                got.add(p.get("favoData" + i));
            }
            synchronized (favorites) {
                favorites.clear();
                favorites.addAll(got);
            }
            page(ex, "Bookmark sync", "<p>" + got.size() + " bookmarks uploaded.</p>" + favoriteList());
        } else if ("downloadfavo_fn".equals(command)) {
            page(ex, "Bookmarks", favoriteList());
        } else if ("saveto".equals(command)) {
            String url = p.containsKey("img_url") ? p.get("img_url") : p.get("link_url");
            if (url == null) {
                url = p.get("page_url");
            }
            synchronized (saved) {
                saved.add(new String[] { url, p.get("page_url") });
            }
            page(ex, "Saved", "<p>Saved: " + esc(url) + "</p>" + cloudLink(url, p.get("page_url")) + urlList(saved));
        } else if ("uclx".equals(command)) {
            synchronized (netdisk) {
                netdisk.add(new String[] { p.get("link_url"), p.get("page_url") });
            }
            page(ex, "Network disk", "<p>Added: " + esc(p.get("link_url")) + "</p>"
                    + cloudLink(p.get("link_url"), p.get("link_ref")) + urlList(netdisk));
        } else if ("delck".equals(command)) {
            // the cookies are kept on the phone, which deletes them as it sends this
            page(ex, "Cookies", "<p>Cookies deleted.</p>");
        } else if ("fullimg".equals(command)) {
            fullImage(ex, p.get("url"), Integer.parseInt(p.get("zoom")));
        } else if ("uc_resource".equals(command)) {
            send(ex, 200, "application/octet-stream", resources());
        } else if (command == null) {
            themes(ex);
        } else {
            page(ex, "Unknown", "<p>Unknown command " + esc(command) + "</p>", 404);
        }
    }

    /**
     * Image zoom [111-115]: the image at url scaled by zoom (1, 3 or 5 times; 999 zooms in to twice and
     * 99 out to half the size), as PNG. A fixed zoom of an image zoomed before starts from its original.
     */
    private void fullImage(HttpExchange ex, String url, int zoom) throws IOException {
        while (zoom != 999 && zoom != 99 && url.indexOf("command=fullimg") >= 0) {
            url = params(new java.net.URL(url).getQuery(), null, null).get("url");
        }
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.net.URL(url));
        if (img == null) {
            page(ex, "Image", "<p>No image at " + esc(url) + "</p>", 404);
            return;
        }
        double f = zoom == 999 ? 2 : zoom == 99 ? 0.5 : zoom;
        int w = Math.max(1, (int) (img.getWidth() * f)), h = Math.max(1, (int) (img.getHeight() * f));
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(out, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }

    /** Feedback [95]: a form, and each message sent with it added to the folder's feedback.txt. */
    private void feedback(HttpExchange ex, Map<String, String> p) throws IOException {
        String text = p.get("text");
        if (text == null || text.trim().length() == 0) {
            page(ex, "Feedback", "<form method=\"post\" action=\"/feedback\"><p>Your message:</p>"
                    + "<input type=\"text\" name=\"text\"/><br/><input type=\"submit\" value=\"Send\"/></form>");
            return;
        }
        FileOutputStream out = new FileOutputStream(new File(folder, "feedback.txt"), true);
        out.write((text + "\n").getBytes("UTF-8"));
        out.close();
        page(ex, "Feedback", "<p>Thank you, your message was received.</p>");
    }

    /**
     * The theme page (the service's address, which the theme note offers to visit): the built-in light
     * (0) and dark (1) themes with their ext:use_theme: links, then each .uct file of the folder's
     * "themes" with a link that downloads it (the phone imports a .uct file it downloads) and the use
     * and ext:delete_theme: links of the number it gets when the files are imported in this order.
     */
    private void themes(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<p><a href=\"ext:use_theme:0\">Light</a></p><p><a href=\"ext:use_theme:1\">Dark</a></p>");
        File[] files = new File(folder, "themes").listFiles();
        java.util.Arrays.sort(files == null ? new File[0] : files);
        for (int i = 0, n = 2; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".uct")) {
                String name = esc(files[i].getName());
                sb.append("<p>").append(name).append(": <a href=\"/themes/").append(name).append("\">Import</a> <a href=\"ext:use_theme:")
                        .append(n).append("\">Use</a> <a href=\"ext:delete_theme:").append(n++).append("\">Delete</a></p>");
            }
        }
        page(ex, "Themes", sb.toString());
    }

    /** The resource update: the files of the folder "resources" as a NodeCodec chain of {name, bytes}. */
    private byte[] resources() throws IOException {
        File[] files = new File(folder, "resources").listFiles();
        List<DataNode> chain = new ArrayList<DataNode>();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                chain.add(new DataNode(new DataNode[] { new DataNode(files[i].getName()),
                        new DataNode(readFile(files[i])) }));
            }
        }
        for (int i = 0; i + 1 < chain.size(); i++) {
            chain.get(i).next = chain.get(i + 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        NodeCodec.write(data, chain.isEmpty() ? null : chain.get(0));
        data.flush();
        return out.toByteArray();
    }

    private String favoriteList() {
        StringBuilder sb = new StringBuilder("<ul>");
        synchronized (favorites) {
            for (String f : favorites) {
                // FavoriteStore sends "title<TAB>url"
                int tab = f.indexOf('\t');
                if (tab < 0) {
                    sb.append("<li>").append(esc(f)).append("</li>");
                } else {
                    sb.append("<li><a href=\"").append(esc(f.substring(tab + 1))).append("\">")
                            .append(esc(f.substring(0, tab))).append("</a></li>");
                }
            }
        }
        return sb.append("</ul>").toString();
    }

    /** The link that adds an offline cloud download of url: ext:dwo_new:kind|url|name|size|extra|referer. */
    private static String cloudLink(String url, String referer) throws IOException {
        String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
        String link = "ext:dwo_new:0|" + URLEncoder.encode(url, "UTF-8") + "|" + name + "|0||"
                + URLEncoder.encode(referer == null ? "" : referer, "UTF-8");
        return "<p><a href=\"" + esc(link) + "\">Cloud download</a></p>";
    }

    private static String urlList(List<String[]> list) {
        StringBuilder sb = new StringBuilder("<ul>");
        synchronized (list) {
            for (String[] e : list) {
                sb.append("<li><a href=\"").append(esc(e[0])).append("\">").append(esc(e[0])).append("</a></li>");
            }
        }
        return sb.append("</ul>").toString();
    }

    // ---- the chunked upload

    private static final String MARK = "\r\n-----Ajzlizbchdz\r\n";

    /** One chunk: the first starts with the mark and [u16 len][u8 n][UTF key][UTF value]..., the last ends with the mark. */
    private void upload(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String session = p.get("session");
        int seq = Integer.parseInt(p.get("seq"));
        boolean end = "1".equals(p.get("end"));
        byte[] mark = MARK.getBytes("ISO-8859-1");
        int from = 0;
        int to = body.length;
        Object[] up;
        synchronized (uploads) {
            up = uploads.get(session);
            if (seq == 0) {
                if (!startsWith(body, mark, 0)) {
                    send(ex, 200, "text/plain", new byte[0], "upload_rst", "1");
                    return;
                }
                int pos = mark.length;
                int len = ((body[pos] & 0xff) << 8) | (body[pos + 1] & 0xff);
                java.io.DataInputStream in = new java.io.DataInputStream(
                        new java.io.ByteArrayInputStream(body, pos + 2, len - 2));
                String name = "upload";
                for (int n = in.readUnsignedByte(); n > 0; n--) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    if (key.equals("filename")) {
                        name = new File(value).getName();
                    }
                }
                from = pos + len;
                up = new Object[] { name, new ByteArrayOutputStream(), 0 };
                uploads.put(session, up);
            }
        }
        if (up == null || ((Integer) up[2]).intValue() != seq) {
            // a chunk sent again is accepted once more without being joined twice
            boolean repeat = up != null && ((Integer) up[2]).intValue() == seq + 1;
            send(ex, 200, "text/plain", new byte[0], "upload_rst", repeat ? "0" : "1");
            return;
        }
        if (end) {
            if (to - from < mark.length || !startsWith(body, mark, to - mark.length)) {
                send(ex, 200, "text/plain", new byte[0], "upload_rst", "1");
                return;
            }
            to -= mark.length;
        }
        ((ByteArrayOutputStream) up[1]).write(body, from, to - from);
        up[2] = seq + 1;
        if (end) {
            FileOutputStream out = new FileOutputStream(unique((String) up[0]));
            try {
                ((ByteArrayOutputStream) up[1]).writeTo(out);
            } finally {
                out.close();
            }
            // (the session stays, for the form that names it)
        }
        send(ex, 200, "text/plain", new byte[0], "upload_rst", "0");
    }

    /**
     * POST /form?url=: a multipart form whose file fields hold "file|upload://sn:session:0"; each
     * such value becomes the file uploaded in that session (name, type, bytes), and the form goes on
     * to url. Its reply (code, type, Location, body) is the answer.
     */
    private void form(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String[] parts = new String(body, "ISO-8859-1").split(java.util.regex.Pattern.quote(boundary), -1);
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int head = part.indexOf("\r\n\r\n");
            String value = head < 0 ? "" : part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            Object[] up;
            synchronized (uploads) {
                up = value.startsWith("file|upload://") ? uploads.get(value.split(":")[2]) : null;
            }
            if (up != null) {
                String name = (String) up[0];
                String mime = java.net.URLConnection.guessContentTypeFromName(name);
                part = part.substring(0, head) + "; filename=\"" + name + "\"\r\nContent-Type: "
                        + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n"
                        + new String(((ByteArrayOutputStream) up[1]).toByteArray(), "ISO-8859-1") + "\r\n";
            }
            form.write(((i > 0 ? boundary : "") + part).getBytes("ISO-8859-1"));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(p.get("url")).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        for (String h : new String[] { "Content-Type", "User-Agent", "Referer", "Cookie" }) {
            if (ex.getRequestHeaders().getFirst(h) != null) {
                c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
            }
        }
        c.getOutputStream().write(form.toByteArray());
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] reply = in == null ? new byte[0] : readAll(in);
        String location = c.getHeaderField("Location");
        if (location != null) {
            ex.getResponseHeaders().set("Location", new java.net.URL(c.getURL(), location).toString());
        }
        send(ex, code, c.getContentType() == null ? "text/html" : c.getContentType(), reply);
    }

    /** A file of the folder with this name, or name(1), name(2) ... when it is taken. */
    File unique(String name) {
        File f = new File(folder, name);
        int dot = name.lastIndexOf('.');
        for (int i = 1; f.exists(); i++) {
            f = new File(folder, dot > 0 ? name.substring(0, dot) + "(" + i + ")" + name.substring(dot) : name + "(" + i + ")");
        }
        return f;
    }

    private static boolean startsWith(byte[] b, byte[] prefix, int at) {
        if (at < 0 || at + prefix.length > b.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (b[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // ---- files

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            page(ex, "Not found", "<p>No file " + esc(f.getName()) + "</p>", 404);
            return;
        }
        long size = f.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), size);
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (start > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, size - start == 0 ? -1 : size - start);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            in.seek(start);
            byte[] buf = new byte[8192];
            OutputStream out = ex.getResponseBody();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    // ---- HTTP helpers

    private static void page(HttpExchange ex, String title, String html) throws IOException {
        page(ex, title, html, 200);
    }

    private static void page(HttpExchange ex, String title, String html, int code) throws IOException {
        String doc = "<html><head><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>"
                + html + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", doc.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, String... headers) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The query's fields and those of an urlencoded or multipart body. */
    static Map<String, String> params(String query, String type, byte[] body) throws UnsupportedEncodingException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decodeFields(query, p);
        if (type != null && body != null && body.length > 0) {
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decodeFields(new String(body, "ISO-8859-1"), p);
            } else if (type.startsWith("multipart/form-data") && type.indexOf("boundary=") > 0) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String all = new String(body, "ISO-8859-1");
                for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                    int head = part.indexOf("\r\n\r\n");
                    int name = part.indexOf("name=\"");
                    if (head < 0 || name < 0 || name > head) {
                        continue;
                    }
                    String key = part.substring(name + 6, part.indexOf('"', name + 6));
                    String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                    p.put(key, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
                }
            }
        }
        return p;
    }

    private static void decodeFields(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }
}
