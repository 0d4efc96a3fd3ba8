// Stand-in for the offline cloud download service: answers the UCLX requests of the download manager's cloud tab and fetches the files itself.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataNode;
import unnamed.NodeCodec;

/**
 * A request is "UCLX", version, 1, 10 bytes, then the encoded NodeCodec tree of Mode.createRequest:
 * its child 0 is the chain of requests, each a list {type, id, arguments...}: 1 list(cursor, token,
 * version), 2 add(url, extra, referer, name, size, reported size, kind), 3 delete(cloud id, delete
 * file), 4 resume(cloud id), 5 pause(cloud id), 6 rename(cloud id, name). The reply is "UCLX" 2 1,
 * 10 bytes, a 2-byte header and the tree {list block, result chain} that TransferScreen reads.
 * A task's own states: 0 finished, 2 downloading, 3 failed, 4 paused. The list gives the client
 * (which adds 4) state 3 for a failed task and 0 for the others, with child 2 the own state while
 * the file is not complete: the client offers Pause and Resume for state 0 with a non-zero child 2,
 * and its row reads running (2), paused or, with child 2 = 0, finished.
 */
final class Cloud {

    static final int FINISHED = 0, RUNNING = 2, FAILED = 3, PAUSED = 4;

    /** One offline download. */
    final class Task implements Runnable {
        final String cloudId;
        String url, extra, referer, name;
        int kind;
        volatile int state = RUNNING;
        volatile long size = -1, done;
        long started = System.currentTimeMillis();
        File file;
        Thread thread;

        Task(String cloudId) {
            this.cloudId = cloudId;
        }

        /** Fetches the URL into the service folder, continuing after the bytes already there. */
        public void run() {
            try {
                if (file == null) {
                    file = service.unique(name.length() > 0 ? new File(name).getName() : "file" + cloudId);
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (referer.length() > 0) {
                    c.setRequestProperty("Referer", referer);
                }
                if (done > 0) {
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = c.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                if (code != 206) {
                    done = 0;
                }
                long length = c.getContentLengthLong();
                size = length < 0 ? -1 : done + length;
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                InputStream in = c.getInputStream();
                try {
                    out.setLength(done);
                    out.seek(done);
                    byte[] buf = new byte[8192];
                    int n;
                    while (state == RUNNING && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (state == RUNNING) {
                    size = done;
                    state = FINISHED;
                }
            } catch (Exception e) {
                if (state == RUNNING) {
                    state = FAILED;
                }
            }
        }

        void startFetch() {
            state = RUNNING;
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private final Service service;
    private final List<Task> tasks = new ArrayList<Task>();
    private int lastId;

    Cloud(Service service) {
        this.service = service;
    }

    void stop() {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.state == RUNNING) {
                    t.state = PAUSED;
                }
            }
        }
    }

    /** The reply to one request body. */
    byte[] answer(byte[] body) throws IOException {
        DataNode request = new DataNode();
        NodeCodec.read(new DataInputStream(new ByteArrayInputStream(decode(body, 16))), request);
        boolean listed = false;
        List<DataNode> results = new ArrayList<DataNode>();
        for (DataNode r = NodeCodec.getChild(request, 0); r != null && r.status == 0; r = r.next) {
            int type = number(NodeCodec.getChild(r, 0));
            String id = text(NodeCodec.getChild(r, 1));
            int code = 0;
            synchronized (tasks) {
                switch (type) {
                    case 1:
                        listed = true;
                        break;
                    case 2: {
                        Task t = new Task(String.valueOf(++lastId));
                        t.url = bytes(NodeCodec.getChild(r, 2));
                        t.extra = bytes(NodeCodec.getChild(r, 3));
                        t.referer = bytes(NodeCodec.getChild(r, 4));
                        t.name = bytes(NodeCodec.getChild(r, 5));
                        t.kind = number(NodeCodec.getChild(r, 8));
                        if (t.url.length() == 0) {
                            code = 4;
                            break;
                        }
                        tasks.add(0, t);
                        t.startFetch();
                        break;
                    }
                    case 3: {
                        Task t = find(text(NodeCodec.getChild(r, 2)));
                        if (t == null) {
                            code = 5;
                            break;
                        }
                        t.state = FAILED;
                        tasks.remove(t);
                        if (number(NodeCodec.getChild(r, 3)) == 1 && t.file != null) {
                            t.file.delete();
                        }
                        break;
                    }
                    case 4: {
                        Task t = find(text(NodeCodec.getChild(r, 2)));
                        if (t == null) {
                            code = 5;
                        } else if (t.state == PAUSED || t.state == FAILED) {
                            t.startFetch();
                        }
                        break;
                    }
                    case 5: {
                        Task t = find(text(NodeCodec.getChild(r, 2)));
                        if (t == null) {
                            code = 5;
                        } else if (t.state == RUNNING) {
                            t.state = PAUSED;
                        }
                        break;
                    }
                    case 6: {
                        Task t = find(text(NodeCodec.getChild(r, 2)));
                        String name = bytes(NodeCodec.getChild(r, 3));
                        if (t == null || name.length() == 0) {
                            code = 7; // "The request failed.": no string says that the name is empty
                            break;
                        }
                        t.name = name;
                        break;
                    }
                    default:
                        code = 7;
                        break;
                }
            }
            results.add(new DataNode(new DataNode[] { new DataNode(Integer.valueOf(type)),
                    new DataNode(Integer.valueOf(code)), new DataNode(id), null, new DataNode(Integer.valueOf(1)) }));
        }
        DataNode response = new DataNode(new DataNode[] { listed ? listBlock() : null, chain(results) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write("UCLX".getBytes("ISO-8859-1"));
        data.writeByte(2);
        data.writeByte(1);
        data.write(new byte[10]);
        data.write(new byte[2]);
        NodeCodec.write(data, response);
        data.flush();
        return out.toByteArray();
    }

    /** {item chain, token, link, cursor}; every task is listed. */
    private DataNode listBlock() throws IOException {
        List<DataNode> items = new ArrayList<DataNode>();
        synchronized (tasks) {
            for (Task t : tasks) {
                long seconds = (System.currentTimeMillis() - t.started) / 1000;
                long speed = seconds > 0 ? t.done / seconds : 0;
                int remaining = t.state == RUNNING && t.size > 0 && speed > 0 ? (int) ((t.size - t.done) / speed) : 0;
                String url = t.state == FINISHED && t.file != null
                        ? "http://127.0.0.1:" + service.port() + "/files/" + t.file.getName() : t.url;
                items.add(new DataNode(new DataNode[] {
                        new DataNode(t.cloudId), new DataNode(Integer.valueOf(t.state == FAILED ? FAILED : FINISHED)),
                        new DataNode(Integer.valueOf(t.state == FINISHED ? 0 : t.state)),
                        new DataNode(utf8(t.file == null ? "" : t.file.getName())), new DataNode(utf8(url)),
                        new DataNode(utf8(t.extra)), new DataNode(utf8(t.referer)), new DataNode(utf8(t.name)),
                        new DataNode(Integer.valueOf((int) Math.max(t.size, t.done))),
                        new DataNode(Integer.valueOf((int) (t.started / 1000))), new DataNode(Integer.valueOf(remaining)),
                        new DataNode(Integer.valueOf(t.kind)), new DataNode(Integer.valueOf(0)), null, null,
                        new DataNode(String.valueOf(Math.max(t.size, t.done))) }));
            }
        }
        return new DataNode(new DataNode[] { chain(items), items.isEmpty() ? null : new DataNode("all"), null, null });
    }

    private Task find(String cloudId) {
        for (Task t : tasks) {
            if (t.cloudId.equals(cloudId)) {
                return t;
            }
        }
        return null;
    }

    private static DataNode chain(List<DataNode> nodes) {
        for (int i = 0; i + 1 < nodes.size(); i++) {
            nodes.get(i).next = nodes.get(i + 1);
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The request body after the header, with the client's payload encoding undone. */
    private static byte[] decode(byte[] body, int from) {
        byte[] b = new byte[body.length - from];
        System.arraycopy(body, from, b, 0, b.length);
        return b;
    }

    private static int number(DataNode n) {
        return n.value instanceof Number ? ((Number) n.value).intValue() : 0;
    }

    private static String text(DataNode n) {
        return n.value instanceof String ? (String) n.value : n.value instanceof byte[] ? bytesText(n) : "";
    }

    private static String bytes(DataNode n) throws IOException {
        return n.value instanceof byte[] ? new String((byte[]) n.value, "UTF-8") : text(n);
    }

    private static String bytesText(DataNode n) {
        try {
            return new String((byte[]) n.value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static byte[] utf8(String s) throws IOException {
        return (s == null ? "" : s).getBytes("UTF-8");
    }
}
