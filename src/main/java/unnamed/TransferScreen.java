package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Screen that lists downloads, finished files, saved pages and cloud tasks in four tabs, runs
 * local downloads through TransferWorker, sends queued uploads in chunks and talks to the cloud
 * service on its own thread. Most task state lives in static fields, so every instance works on
 * the same task list.
 */
public final class TransferScreen extends BaseScreen implements CommandListener {

    /**
     * Shared instance made with the plain constructor. The full constructor replaces it, so code
     * that reaches the screen through this field gets the one that was built last.
     */
    public static TransferScreen instance = new TransferScreen(AppContext.getInstance());

    /**
     * Every task of every kind, in display order. Local downloads are type 0, cloud tasks type 1,
     * saved pages type 2 and imports type 3. Index 0 is the newest entry, because finished and
     * added tasks are inserted at the front.
     */
    public static Vector tasks = new Vector();

    /**
     * Each entry is a String[2] of { session, file path }. queueUpload appends to it and upload
     * walks it in order.
     */
    private Vector uploadQueue = new Vector();
    private Page page = null;
    private TransferWorker uploadWorker = null;
    private byte uploadState = 0;

    /**
     * Only set while upload runs. It holds CRLF, the boundary marker and CRLF again, and it is
     * sent before the first chunk and after the last one.
     */
    private byte[] boundaryPrefix = null;
    /**
     * Upper bound in bytes for one upload POST body, boundary and header included.
     */
    public static int chunkSize = 20 * 1024;

    private Menu[] taskMenus = null;

    private Object renameArgs = null;

    /**
     * Open tab. 1 is downloading, 2 is finished, 3 is saved pages, 4 is cloud, and 0 means every
     * tab is collapsed. buildPage lists tabs in the order 1, 2, 4, 3.
     */
    public static byte currentTab = 1;

    private byte previousTab = 0;

    /**
     * Cached by countFinished. drawItem reads it for the tab headers, so it is only current after
     * buildPage or setState has run.
     */
    private static short finishedCount = 0;
    private static short savedPageCount = 0;
    /**
     * Source of per-upload keys in uploadSpeeds. It is a short and starts again from 0 when it
     * reaches Short.MAX_VALUE.
     */
    private static short uploadTaskCounter = 0;
    /**
     * Latest measured speed of each running upload, keyed by the task id as a string. The stored
     * upload speed is the sum of all entries.
     */
    private static Hashtable uploadSpeeds = new Hashtable();

    private final Command confirmCommand = new Command(Strings.getString(328), Command.OK, 1);
    /**
     * Buffer size state for transfer. 0 means the first read has not been measured yet. -1, -2 and
     * -3 ask for a 40, 64 or 128 KB buffer on the next pass. A positive value means the buffer is
     * already chosen. transfer flips the sign on entry, so a level chosen in an earlier download
     * is used again.
     */
    public byte bufferLevel = 0;
    private static String uploadSn = null;
    private static String uploadPath = null;
    private static String uploadHost = null;
    /**
     * Last id handed out to any task. It is saved with the task list, which keeps ids unique
     * across restarts.
     */
    private static int lastTaskId = 0;
    // The file manager's two folders ("/" until one is picked): downloadPath for saved pages (its
    // storage 1, event 71), savePath for downloads, received files and upload picks (storage 0).
    public static String downloadPath = "/";
    public static String savePath = "/";
    /**
     * Cloud requests waiting for runCloudLoop. It is also the lock and the wait object for that
     * thread.
     */
    private Vector cloudRequests;
    private Vector pendingCloudTasks;
    /**
     * Cloud task list taken from the last server reply. Its entries are also copied into tasks
     * while the user is logged in.
     */
    private static Vector cloudTasks;
    /**
     * Bit flags. 1 means logged in, 2 keeps the cloud loop running, 4 means a request is in
     * flight, 8 means a request has succeeded at least once, 16 means requests failed before any
     * success, and 32 means the slow download hint has been shown.
     */
    private static byte cloudFlags;
    private String cloudLoginUrl;
    private String cloudToken;
    private String cloudCursor;
    private int cloudVersion;
    private String cloudLinkText;
    private String cloudLinkUrl;
    private Thread cloudThread;
    private Timer refreshTimer;
    /**
     * Time of the last user action on the cloud tab. onTimer stops the refresh timer after 60 s
     * without one.
     */
    private long lastCloudActivity;

    // (the shared instance may be made before the canvas exists: then there is no browser object yet)
    private Mode mode = context == null ? null : context.getSettings();

    /**
     * Builds the upload helper for a page. The upload host, path and serial number are read from
     * TransferWorker.uploadConfig. The screen only listens to the page view when the focused
     * element has an action whose first byte is not 14.
     */
    public TransferScreen(AppContext app, Page page) {
        super(app, null);
        // Expects at least three '|' fields, and a third field with at least three ',' parts.
        // Shorter input throws ArrayIndexOutOfBoundsException.
        if ((TransferWorker.uploadConfig != null) && (TransferWorker.uploadConfig.length() != 0)) {
            // format: "...|sn|ip,port,path"
            String array[] = StreamUtil.split(TransferWorker.uploadConfig, "|");
            uploadSn = array[1];
            array = StreamUtil.split(array[2], ",");
            String eip = array[0];
            String eport = array[1];
            String epath = array[2];
            uploadPath = epath;
            String eips = eip + ":" + eport;
            uploadHost = eips;
        }
        this.page = page;

        // With no page, or a page that is loading or cancelled, the screen is never registered as
        // a listener.
        if (this.page == null) return;
        if (page.isLoading() || page.isCancelled()) return;

        int index = page.focusedIndex;
        byte[] linkTarget = Page.getAction(page.body, index);
        if (linkTarget == null || linkTarget[0] == 14)
            return;

        page.view.addListener(this);
    }

    public final boolean isUploading() {
        if (this.uploadState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sends every queued file, one after another, as a series of POST chunks. Each chunk goes in
     * one HTTP request. The first chunk begins with the boundary and a filename header, the last
     * ends with the boundary, and each request carries sn, session, seq and end in its URL. It
     * stops between chunks as soon as the worker is no longer running.
     */
    public final void upload(TransferWorker worker, Page params) {
        TransferWorker.addStat(TransferWorker.statUploadCount, 1L, true);

        this.uploadWorker = worker;
        if (!this.uploadWorker.isRunning()) {
            return;
        }

        // The size is read once. Files queued while the loop runs are not sent in this call.
        int uploadQueueSize = this.uploadQueue.size();
        boundaryPrefix = buildBoundary();

        for (int idx = 0; idx < uploadQueueSize && this.uploadWorker.isRunning(); idx++) {
            String session = ((String[]) uploadQueue.elementAt(idx))[0];
            String fileHandle = ((String[]) uploadQueue.elementAt(idx))[1];

            // Entries whose path is null are skipped without any request.
            if (fileHandle == null) {
                continue;
            }

            int finished = 0;
            int uploaded = 0;
            int seq = 0;
            FileHandle file = null;
            InputStream uploadStream = null;
            ByteArrayInputStream photoStream = null;
            byte[] photoBytes = null;
            String path = fileHandle;
            int headerLength = 0;
            long lastNotifyUITime = 0L;

            // Paths with this prefix stand for in-memory photos of the page. The number after the
            // prefix and before ".png" is the index into params.photos.
            boolean isPhoto = fileHandle.startsWith("photo://UC_Photo_");

            StringBuffer tmpSb = new StringBuffer();

            short taskID = 0;
            // When the counter is at Short.MAX_VALUE, it is reset and this upload uses taskID 0.
            // That key can be shared with another upload that also got 0.
            if (uploadTaskCounter == Short.MAX_VALUE) {
                uploadTaskCounter = 0;
            } else {
                taskID = ++uploadTaskCounter;
            }
            try {
                while (finished != 1 && this.uploadWorker.isRunning()) {
                    // Space left for file bytes after the closing boundary that the last chunk may
                    // carry. With the 20480-byte default and a 20-byte boundary, that is 20460.
                    int maxChunkSize = chunkSize - boundaryPrefix.length;
                    byte[] chunkData = null;
                    try {
                        long startReadTime = System.currentTimeMillis();

                        if (isPhoto) {
                            if (uploadStream == null) {
                                path = fileHandle.substring(8);
                                if (params != null && params.photos != null) {
                                    // Throws NumberFormatException when there is no number before
                                    // ".png". The outer catch ends this file's upload.
                                    int index = Integer.parseInt(fileHandle.substring("photo://UC_Photo_".length(),
                                            fileHandle.indexOf(".png")));
                                    photoBytes = (byte[]) params.photos.elementAt(index);
                                }
                                if (photoBytes != null) {
                                    photoStream = new ByteArrayInputStream(photoBytes);
                                    uploadStream = new DataInputStream(photoStream);
                                }
                            }
                        } else {
                            if (file == null) {
                                // Mode 3 is the open mode used for every FileHandle.open in this
                                // class.
                                file = FileHandle.open(path, 3);
                            }
                            if (uploadStream == null) {
                                uploadStream = file.openInput();
                            }
                        }
                        // The header is built only for the first chunk. headerLength stays
                        // non-zero afterwards, and chunkData stays null for the later chunks.
                        if (headerLength == 0) {
                            String filename = path.substring(path.lastIndexOf('/') + 1, path.length());
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            // Parameter block: a count byte of 1, then the key and the value as
                            // writeUTF strings, each with a 2-byte length in front.
                            dos.writeByte(1);
                            dos.writeUTF("filename");
                            dos.writeUTF(filename);
                            byte[] reqParamsEncoded = baos.toByteArray();
                            dos.close();
                            baos.close();

                            byte[] data = reqParamsEncoded;
                            baos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(baos);
                            // The length prefix counts its own 2 bytes. For "a.txt" the block is 1
                            // + (2+8) + (2+5) = 18 bytes, the prefix holds 20, and the header is
                            // 20 bytes long.
                            dos.writeShort(data.length + 2);
                            dos.write(data);
                            data = baos.toByteArray();
                            dos.close();
                            baos.close();
                            reqParamsEncoded = data;

                            // The first chunk also gives up room for the header and the leading
                            // boundary. With the 20-byte header above it has 20460 - 20 - 20 =
                            // 20420 bytes for file data.
                            maxChunkSize = maxChunkSize - reqParamsEncoded.length - boundaryPrefix.length;

                            chunkData = StreamUtil.concatBytes(boundaryPrefix, reqParamsEncoded);
                            headerLength = chunkData.length;
                        }

                        if (!this.uploadWorker.isRunning()) {
                            break;
                        }

                        // Returns the header, when there is one, followed by up to maxChunkSize
                        // bytes of the file. A read failure inside readChunk just ends the chunk
                        // early.
                        byte[] data = readChunk(chunkData, uploadStream, maxChunkSize);
                        if (data != null) {
                            // This count includes the header bytes on the first chunk, so it is
                            // lowered by the header's length just below.
                            uploaded += data.length;
                            if (chunkData != null) uploaded -= chunkData.length;

                            // The file is done once the count reaches the photo length or the file
                            // size. Only then is the closing boundary appended and end=1 sent.
                            if (isPhoto && (photoBytes != null & uploaded < photoBytes.length)
                                    || (file != null && uploaded < file.getFileSize())) {
                                finished = 0;
                                // No file bytes came although the file is not done (its read failed
                                // or it ended early): this file's upload stops here.
                                if (data.length == (chunkData == null ? 0 : chunkData.length)) break;
                            } else {
                                finished = 1;
                                data = StreamUtil.concatBytes(data, boundaryPrefix);
                            }
                        }

                        int isLast = finished == 1 ? 1 : 0;
                        // The sequence starts at 0 for each file and goes up by one per chunk,
                        // including chunks that failed.
                        int sn = seq++;

                        StringBuffer postUrl = new StringBuffer(40);
                        postUrl.append(uploadPath).append('?');
                        postUrl.append("sn=").append(uploadSn).append('&');
                        postUrl.append("session=").append(session).append('&');
                        // This literal must match the marker inside buildBoundary, because the
                        // server splits the body on it.
                        postUrl.append("boundary=").append("-----Ajzlizbchdz").append('&');
                        postUrl.append("seq=").append(sn).append('&');
                        if (isLast != 0) {
                            postUrl.append("end=1");
                        } else {
                            postUrl.append("end=0");
                        }
                        String actionUrl = postUrl.toString();
                        // up to three attempts per chunk
                        if (!this.uploadWorker.isRunning() || !postChunk(actionUrl, data) && this.uploadWorker.isRunning()
                                && !postChunk(actionUrl, data) && this.uploadWorker.isRunning()
                                && !postChunk(actionUrl, data) && this.uploadWorker.isRunning()
                                || !this.uploadWorker.isRunning()) {
                            break;
                        }

                        // The "[i/n]" prefix only appears when more than one file is queued.
                        int count = uploadQueue.size();

                        // The status text and repaint are limited to one update per 500 ms.
                        if (System.currentTimeMillis() - lastNotifyUITime > 500L) {
                            tmpSb.setLength(0);
                            if (count > 1)
                                tmpSb.append('[').append(idx + 1).append('/').append(count).append("] ");
                            tmpSb.append(StreamUtil.formatSize((long) uploaded)).append(" / ")
                                    .append(StreamUtil.formatSize(isPhoto ? photoBytes.length : file.getFileSize()));
                            String msg = tmpSb.toString();
                            this.uploadWorker.setStatus(msg);
                            context.postEvent(112);
                            context.repaint();
                            lastNotifyUITime = System.currentTimeMillis();
                        }
                        if (data != null) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Bytes per millisecond, which is about KB per second. The time is
                            // floored at 1 ms so it never divides by zero. For example, 20480
                            // bytes in 400 ms gives 51.
                            long bps = data.length / Math.max(currentTimeMillis - startReadTime, 1L);
                            long currentBps;

                            // When stat 106 already holds a value, the new total is averaged with
                            // it to smooth the figure shown.
                            if (TransferWorker.getStat(106) > 0L) {
                                currentBps = (sumSpeeds(taskID, bps) + TransferWorker.getStat(106)) / 2L;
                            } else {
                                currentBps = sumSpeeds(taskID, bps);
                            }

                            TransferWorker.addStat(TransferWorker.statUploadSpeed, currentBps, false);
                        }
                    } catch (OutOfMemoryError e) {
                        // After an out-of-memory error the loop tries the same step again,
                        // following the garbage collection below.
                        AppContext.getInstance().showMessage("Out Of Memory");
                    } catch (Exception e) {
                        break;
                    }

                    Platform.collectGarbage();
                }
            } finally {
                // Removes this upload from the speed sum and closes its streams, on every exit
                // path.
                removeSpeed(taskID);
                StreamUtil.closeInput(uploadStream);
                StreamUtil.closeInput(photoStream);
                StreamUtil.closeFile(file);
            }
        }

        // Released so that isUploading callers and later uploads start again from a fresh
        // boundary.
        boundaryPrefix = null;

        Platform.collectGarbage();
    }

    /**
     * Stores this upload's latest speed and returns the sum over every upload listed in
     * uploadSpeeds.
     */
    private static long sumSpeeds(short taskID, long speed) {
        uploadSpeeds.put(String.valueOf(taskID), new Long(speed));
        Enumeration elements = uploadSpeeds.elements();
        long totalSpeed = 0;
        while (elements.hasMoreElements()) {
            Long s = (Long) elements.nextElement();
            totalSpeed += s.longValue();
        }
        return totalSpeed;
    }

    private static void removeSpeed(short taskID) {
        uploadSpeeds.remove(String.valueOf(taskID));
    }

    /**
     * Sends one chunk and reads the "upload_rst" response header. Only a value of "0" counts as
     * success. Every exception counts as failure. The connection is opened again at most once,
     * when the reply is a WML page.
     */
    private final boolean postChunk(String actionUrl, byte[] data) {
        boolean success = false;

        HttpConnection connection = null;
        OutputStream st = null;

        boolean needRedirect = true;
        boolean httpRedirected = false;
        while (needRedirect && !success) {
            try {
                needRedirect = false;
                connection = TransferWorker.openConnection("http://", uploadHost, actionUrl);
                // A null connection counts as failure, and the caller may retry it.
                if (connection == null) return success;

                connection.setRequestMethod(HttpConnection.POST);

                st = connection.openOutputStream();
                // The body is written before the running check, so a stop during the write still
                // leaves this request unsent as far as the result goes.
                st.write(data);

                if (!this.uploadWorker.isRunning()) {
                    return success;
                }

                st.close();

                // Counts bytes as sent before the response is checked, so failed attempts are
                // counted as well.
                TransferWorker.addStat(TransferWorker.statUploadBytes, data.length, true);

                String contentType = connection.getHeaderField("Content-Type");
                if (contentType != null) {
                    String mime = contentType.toLowerCase();
                    // a WAP gateway page instead of the server reply: send once more
                    if (!httpRedirected && (mime.indexOf("text/vnd.wap.wml") >= 0)) {
                        needRedirect = true;
                        httpRedirected = true;
                    }
                }

                String uploadResult = connection.getHeaderField("upload_rst");
                // A repeat sets needRedirect, but the loop only continues when this attempt did
                // not already succeed.
                success = "0".equals(uploadResult);
            } catch (Throwable t) {
            } finally {
                StreamUtil.closeConnection(connection);
                connection = null;

                StreamUtil.closeOutput(st);
                st = null;
            }
        }

        return success;
    }

    /**
     * CRLF, marker, CRLF. For this 16-character marker the result is 20 bytes.
     */
    private static byte[] buildBoundary() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x0D);
        baos.write(0x0A);
        try {
            // getBytes() uses the platform charset. The marker is ASCII, so every charset gives
            // the same bytes.
            baos.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException e) {
        }
        baos.write(0x0D);
        baos.write(0x0A);
        byte[] ret = baos.toByteArray();
        StreamUtil.closeOutput(baos);
        return ret;
    }

    /**
     * Copies begin, then reads from st until about chunkSize more bytes are collected or the
     * stream ends. The buffer shrinks on the last pass so no more than chunkSize bytes are read.
     * For example, with a limit of 2500 it reads 1024, 1024 and then 452. Exceptions are
     * swallowed, and the bytes read so far are returned.
     */
    private static byte[] readChunk(byte[] begin, InputStream st,
            int chunkSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (begin != null) {
            baos.write(begin);
        }
        byte[] buf = new byte[1024];
        int readed = 0;
        int length = 0;

        // A limit below 1 KB gets a buffer of exactly that size.
        if (buf.length > chunkSize) {
            buf = new byte[chunkSize];
        }

        try {
            // The read happens before the limit check. Once readed reaches chunkSize, one more
            // read is made and its bytes are dropped. On a stream with mark/reset no data is lost
            // this way, but these streams have neither.
            while ((-1 != (length = st.read(buf)))
                    && (readed < chunkSize)) {
                readed += length;
                baos.write(buf, 0, length);

                if ((readed + buf.length) > chunkSize) {
                    buf = new byte[chunkSize - readed];
                }
            }
        } catch (Exception e) {}
        byte[] data = baos.toByteArray();
        return data;
    }

    /**
     * Full screen constructor. It builds the options and back commands and the four context menus,
     * loads the saved tasks and registers itself as the shared instance.
     */
    public TransferScreen(AppContext app, byte flag) {
        super(app, null);
        menuCmd = new SoftKey(Strings.getString(323), (short) -1);
        this.backCmd = new SoftKey(Strings.getString(432), (short) 24);
        buildOptionsMenu();

        // Menu index: 0 for a download that is not finished, 1 for a finished download, 2 for a
        // saved page, 3 for a cloud task. showTaskMenu picks the index from the task.
        taskMenus = new Menu[4];
        taskMenus[0] = new Menu(-115);
        taskMenus[1] = new Menu(-115);
        taskMenus[2] = new Menu(-115);
        taskMenus[3] = new Menu(-115);

        taskMenus[0].addPlainItem(Strings.getString(640), 10);
        taskMenus[0].addPlainItem(Strings.getString(641), 11);
        taskMenus[0].addPlainItem(Strings.getString(669), 19);
        taskMenus[0].addPlainItem(Strings.getString(648), 1);
        taskMenus[0].addPlainItem(Strings.getString(643), 13);

        taskMenus[1].addPlainItem(Strings.getString(666), 34);
        taskMenus[1].addPlainItem(Strings.getString(591), 3);
        taskMenus[1].addPlainItem(Strings.getString(648), 1);
        taskMenus[1].addPlainItem(Strings.getString(643), 13);

        taskMenus[2].addPlainItem(Strings.getString(586), 65);
        taskMenus[2].addPlainItem(Strings.getString(591), 3);
        taskMenus[2].addPlainItem(Strings.getString(592), 68);
        taskMenus[2].addPlainItem(Strings.getString(643), 13);

        taskMenus[3].addPlainItem(Strings.getString(302), 106);
        taskMenus[3].addPlainItem(Strings.getString(303), 4);
        taskMenus[3].addPlainItem(Strings.getString(691), 5);
        taskMenus[3].addPlainItem(Strings.getString(687), 6);
        taskMenus[3].addPlainItem(Strings.getString(689), -99);
        taskMenus[3].addPlainItem(Strings.getString(643), 13);

        super.leftCommand = menuCmd;
        super.rightCommand = this.backCmd;

        // Loads into the static list, so building a new screen replaces any tasks held in memory
        // with the saved copy.
        loadTasks(tasks);
        TransferScreen.instance = this;
    }

    public TransferScreen(AppContext app) {
        super(app, null);
    }

    /**
     * Reads the format written by saveTasks. It is a count byte and the last id, then n records of
     * fixed fields, then n post bodies, each with a length, then one type byte per task. Any read
     * error leaves the list holding whatever was parsed up to that point.
     */
    private static void loadTasks(Vector list) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Settings.loadTaskData();
            // When nothing is stored but tasks were expected, this is counted once and the
            // expectation is reset.
            if (data == null) {
                if (Settings.savedTaskCount > 0) {
                    TransferWorker.addStat(TransferWorker.statLoadEmpty, 1L, true);
                    Settings.savedTaskCount = 0;
                }
                return;
            }

            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            // Cleared only once data exists, so a missing record keeps the tasks already in
            // memory.
            list.removeAllElements();

            // Unsigned byte, or 255 and then the count as a short. A count of 0 loads
            // none.
            int n = dis.readUnsignedByte();
            if (n == 255) n = dis.readUnsignedShort();

            if (Settings.savedTaskCount > 0 && n <= 0) {
                TransferWorker.addStat(TransferWorker.statLoadEmpty, 1L, true);
                Settings.savedTaskCount = 0;
            } else
                TransferWorker.addStat(TransferWorker.statLoadOk, 1L, true);

            lastTaskId = dis.readShort();

            // The order of these fields must match the first loop in saveTasks exactly.
            for (int i = 0; i < n; i++) {
                TransferTask task = new TransferTask((byte) 0);
                task.url = dis.readUTF();
                task.referer = dis.readUTF();
                task.extra = dis.readUTF();
                task.name = dis.readUTF();
                task.id = dis.readShort();
                task.options = dis.readByte();
                task.state = dis.readByte();
                task.fileName = dis.readUTF();
                task.directory = dis.readUTF();

                task.downloaded = dis.readInt();
                task.totalSize = dis.readInt();

                list.addElement(task);
            }

            for (int i = 0; i < n; i++) {
                TransferTask task = (TransferTask) list.elementAt(i);

                // A length of 0 means no body. When it is positive the body is followed by its
                // content type.
                int lenRequest = dis.readInt();
                if (lenRequest > 0) {
                    task.postData = null;
                    task.postData = new byte[lenRequest];
                    // A single read may return fewer bytes than asked for, and the following
                    // fields would then be read out of step.
                    dis.read(task.postData);
                    task.contentType = dis.readUTF();
                }
            }

            // Uses list.size(), which equals n after the first loop, and reads the type written by
            // saveTasks. A stored 1 is ignored and the task keeps the default type from its
            // constructor.
            for (int i = 0; i < list.size(); i++) {
                TransferTask task = (TransferTask) list.elementAt(i);
                byte val = dis.readByte();
                if (val != 1)
                    task.type = val;
            }
            // then the two folders picked in the file manager
            savePath = dis.readUTF().intern();
            downloadPath = dis.readUTF().intern();
        } catch (Exception e) {
        } finally {
            StreamUtil.closeInput(dis);
            StreamUtil.closeInput(bais);
        }
    }

    /**
     * Writes every task except cloud tasks to Settings. fromAnimation is passed through to
     * saveTaskData. Exceptions are swallowed and leave the stored copy as it was.
     */
    public static final void saveTasks(Vector list, boolean fromAnimation) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            if (list == null)
                return;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // The count assumes that every task in cloudTasks is also in list, and that list holds
            // no other type 1 tasks. Otherwise the stored count will not match the records that
            // follow.
            int n = (cloudTasks == null) ? 0 : cloudTasks.size();
            // The count is one unsigned byte, or 255 and then the count as a short from 255
            // tasks on, so that more than 127 tasks do not load back as a
            // negative or wrong count.
            dos.writeByte(Math.min(list.size() - n, 255));
            if (list.size() - n >= 255) dos.writeShort(list.size() - n);

            dos.writeShort(lastTaskId);

            // cloud tasks (type 1) are not stored locally
            for (int i = 0; i < list.size(); i++) {
                TransferTask task = (TransferTask) list.elementAt(i);
                if (task.type != 1) {
                    dos.writeUTF(StreamUtil.nullToEmpty(task.url));
                    dos.writeUTF(StreamUtil.nullToEmpty(task.referer));
                    dos.writeUTF(StreamUtil.nullToEmpty(task.extra));
                    dos.writeUTF(StreamUtil.nullToEmpty(task.name));
                    dos.writeShort(task.id);
                    dos.writeByte(task.options);
                    // States of 0 or less (running or queued) are saved as 1 (paused), so nothing
                    // starts by itself after a restart.
                    dos.writeByte((task.state <= 0) ? 1 : (int) task.state);
                    dos.writeUTF(StreamUtil.nullToEmpty(task.fileName));
                    dos.writeUTF(StreamUtil.nullToEmpty(task.directory));

                    dos.writeInt(task.downloaded);
                    dos.writeInt(task.totalSize);
                }
            }

            for (int i = 0; i < list.size(); i++) {
                TransferTask task = (TransferTask) list.elementAt(i);
                if (task.type != 1) {
                    // Bodies larger than 2048 bytes are not stored. Their length is written as 0
                    // and the body is dropped.
                    dos.writeInt(task.postData != null && task.postData.length <= 2048 ? task.postData.length : 0);
                    // The condition matches the length written above, so loadTasks reads a body
                    // and content type exactly when the length is positive.
                    if (task.postData != null && task.postData.length > 0 && task.postData.length <= 2048) {
                        dos.write(task.postData);
                        dos.writeUTF(StreamUtil.nullToEmpty(task.contentType));
                    }
                }
            }

            for (int i = 0; i < list.size(); i++) {
                TransferTask task = (TransferTask) list.elementAt(i);
                if (task.type != 1)
                    dos.writeByte(task.type);
            }
            dos.writeUTF(savePath);
            dos.writeUTF(downloadPath);

            Settings.saveTaskData(baos.toByteArray(), fromAnimation);
        } catch (Exception e) {
        } finally {
            StreamUtil.closeOutput(dos);
            StreamUtil.closeOutput(baos);
        }
    }

    /**
     * Builds the given page with the downloading tab open.
     */
    public final void showTasks(Page page) {
        buildPage(page, 1);
    }

    /**
     * Sends the touch to the visible menu. Otherwise it only refreshes the soft keys and returns
     * false, so the touch is not handled here.
     */
    public final boolean handlePointer(int xPoint, int yPoint) {
        boolean ret = false;

        if (optionsMenu != null && optionsMenu.visible) {
            ret = optionsMenu.handlePointer(xPoint, yPoint, 2);
        } else if (context.startMenu != null && context.startMenu.visible) {
            ret = context.startMenu.handlePointer(xPoint, yPoint, 2);
        } else {
            updateSoftKeys();
        }

        return ret;
    }

    /**
     * Handles keys and commands. Select (8) on a press (actionid 2) plays, opens a task menu,
     * toggles a tab or passes the item to Mode. When nothing handles it, it falls through to the
     * default branch and goes to the browser view. -8 deletes the selection or closes the screen,
     * and -6 and -7 run the left or right soft command.
     */
    public final void handleCommand(int commandID, int actionid, int[] xys) {
        switch (commandID) {
            case -2035:
            case 8: {
                if (8 == commandID) {
                    // Only presses are handled, and only for the command id currently used for
                    // select.
                    if (actionid != 2) {
                        break;
                    }
                    if (commandID != AppContext.lastPressedKey) {
                        return;
                    }
                }

                boolean handled;
                // Select on a cloud media task starts playback instead of opening the task menu.
                if (8 == commandID && isPlayable()) {
                    playSelected();
                    handled = true;
                } else {
                    handled = false;
                    Page page = context.transferTab.getCurrentPage();
                    byte[] cmdOption = getFocusedAction();
                    if (cmdOption != null) {
                        switch (cmdOption[0]) {
                            case 55:
                                showTaskMenu();
                                handled = true;
                                break;

                            case 56:
                                // The tab number is the single byte stored with the tab header's
                                // action.
                                switchTab(((byte[]) getActionData(getFocusedAction()))[0]);
                                handled = true;
                                break;

                            case 60: {
                                Object cmd2 = getActionData(cmdOption);
                                AppContext.getInstance().getSettings().handleAction(page, cmdOption, cmd2);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }

                // Unhandled select falls through into default on purpose, so the browser view
                // still gets the key.
                if (handled) {
                    return;
                }
            }
            default:
                context.getBrowserView().dispatchKey(commandID, actionid, xys);
                updateSoftKeys();
                break;
            case -2003:
                showTaskMenu();
                return;
            case -8:
                // With no task selected the screen closes. Otherwise the key asks to delete the
                // task, through action 13.
                if (!hasSelection()) {
                    context.closeCurrent();
                    AppContext.getInstance().postEvent(2359418);
                    context.repaint();
                    return;
                }
                performAction((byte) 13);
                return;
            case -7:
                if (actionid == 2) {
                    onCommand(context.getSoftKey(3));
                    return;
                }
                break;
            case -6:
                if (actionid == 2) {
                    onCommand(context.getSoftKey(1));
                    return;
                }
                break;
        }
    }

    /**
     * True only for a cloud task whose name ends in .mp3, .3gp or .mp4.
     */
    public final boolean isPlayable() {
        TransferTask task = getSelectedTask();
        String infos[] = describe(task);
        if (task != null && task.type == 1
                && isMediaFile(infos[3]))
            return true;
        else
            return false;
    }

    /**
     * On the cloud tab, with a media task focused, the middle soft key becomes a play command.
     * Everywhere else the middle key is removed.
     */
    public final void updateSoftKeys() {
        byte[] cmd = getFocusedAction();

        if (cmd != null && cmd[0] == 55 && currentTab == 4) {
            if (isMediaFile(describe(getSelectedTask())[3])) {
                SoftKey command = new SoftKey(Strings.getString(302), (short) -1);
                context.setThreeSoftKeys(context.getSoftKey(1), command, context.getSoftKey(3));
                context.postEvent(8);
            } else {
                context.setThreeSoftKeys(context.getSoftKey(1), null, context.getSoftKey(3));
            }
        } else {
            context.setThreeSoftKeys(context.getSoftKey(1), null, context.getSoftKey(3));
        }

        context.repaint();
    }

    private byte[] getFocusedAction() {
        Page page = context.transferTab == null ? null : context.transferTab.getCurrentPage();
        if (page == null)
            return null;

        return page.getFocusedAction();
    }

    /**
     * Resolves an action's argument object. The index stored in the action bytes points into the
     * current page's actionData.
     */
    private Object getActionData(byte[] action) {
        Page page = context.transferTab.getCurrentPage();

        int index = Resource.readIndex(action, BrowserTab.actionKey, 0);
        return page.actionData.elementAt(index);
    }

    /**
     * Shows the context menu for the focused task. Cloud tasks get a menu only while logged in,
     * and a saved page gets its own menu whatever its state.
     */
    public final void showTaskMenu() {
        TransferTask task = getSelectedTask();
        if (task != null) {
            Page page = context.getBrowserView().getCurrentPage();
            if (task.type == 1) {
                if (StreamUtil.hasFlag(cloudFlags, 1)) {
                    context.showMenu(taskMenus[3], page);
                }
            } else {
                int index;
                if (task.type == 2) {
                    index = 2;
                } else if (task.state == 2) {
                    index = 1;
                } else {
                    index = 0;
                }
                context.showMenu(taskMenus[index], page);
            }

            repaintIfVisible();
        }
    }

    private static boolean isMediaFile(String fileFmt) {
        if (StreamUtil.endsWithIgnoreCase(fileFmt, ".mp3") ||
                StreamUtil.endsWithIgnoreCase(fileFmt, ".3gp") || StreamUtil.endsWithIgnoreCase(fileFmt, ".mp4")) {
            return true;
        }
        return false;
    }

    /**
     * Counts finished type 0 tasks, stores the result in the static cache and returns it.
     */
    private static short countFinished() {
        finishedCount = 0;
        for (int i = 0; i < tasks.size(); i++) {
            TransferTask task = (TransferTask) tasks.elementAt(i);
            if (task.state == 2 && task.type == 0) {
                finishedCount++;
            }
        }
        return finishedCount;
    }

    /**
     * Fills page with the four tab headers, expands only the tab equal to menuid, and works out
     * which item gets the focus. Any exception leaves the page partly built.
     */
    private final void buildPage(Page page, int menuid) {
        try {
            countFinished();
            // Recounted here from tasks, so values changed elsewhere (savePage, removeSavedPage)
            // are corrected on every rebuild.
            savedPageCount = 0;
            for (int i = 0; i < tasks.size(); i++) {
                if (((TransferTask) tasks.elementAt(i)).type == 2) {
                    savedPageCount++;
                }
            }

            currentTab = (byte) menuid;

            page.removeFeature(11);
            page.removeFeature(9);
            page.removeFeature(15);
            page.removeFeature(25);

            page.styleFlags |= 8;

            page.setLayout(2);
            page.beginBody();

            Resource[] root = { page.root };
            int[] position = { -1 };

            int screenWidth = AppContext.getInstance().getWidth();
            int fontHeight = BrowserTab.getLineHeight(24);

            // Display order of the tabs: downloading, finished, cloud, saved pages.
            byte[] tabOrder = { 1, 2, 4, 3 };
            for (int i = 0; i < tabOrder.length; i++) {
                Style col = new Style();
                col.set(60, 115, (byte) 16);

                page.addStyle(col);
                BrowserTab.addAction(page, 56, screenWidth, fontHeight, new byte[] { tabOrder[i] });
                // With no focus to restore, the focus goes to the open tab's header. When every
                // tab is closed (menuid 0) it goes to the header of the tab that was open before.
                if (focusIndex == -1 && (menuid == tabOrder[i] || (menuid == 0 && previousTab == tabOrder[i])) && position[0] == -1) {
                    position[0] = page.root.count - 1;
                }

                if (menuid == tabOrder[i]) {
                    byte current = tabOrder[i];
                    page.font = AppContext.currentFont;
                    if (tasks != null) {
                        // While not logged in, the cloud tab shows only the login link, and
                        // nothing at all when no login URL is known.
                        if (current == 4 && !StreamUtil.hasFlag(cloudFlags, 1)) {
                            // not logged in to the cloud: offer the login link
                            if (StreamUtil.isNotEmpty(cloudLoginUrl)) {
                                Style loginStyle = new Style();
                                loginStyle.set(0, Settings.colors[403], (byte) 17);
                                page.addStyle(loginStyle);
                                page.beginParagraph();
                                page.addText(StreamUtil.join(Strings.getString(692), " "));
                                page.beginLink(new StringBuffer().append("ext:wo:").append(cloudLoginUrl).toString(), null);
                                page.addText(StreamUtil.joinThree(Strings.getString(693), "/", Strings.getString(694)));
                                page.endLink();
                                page.addText(StreamUtil.join(" ", Strings.getString(696)));
                                page.newLine();
                            }
                        } else {
                            int count = tasks.size();
                            int width = AppContext.getInstance().getWidth();
                            int add = 0;
                            for (int j = 0; j < count; j++) {
                                TransferTask task = (TransferTask) tasks.elementAt(j);
                                if (task != null) {
                                    // Which tab lists a task. Unfinished downloads go in tab 1,
                                    // finished downloads in tab 2, cloud tasks in tab 4 and saved
                                    // pages in tab 3. Type 3 imports are never listed.
                                    if (task.type == 0 && (current == 1 && task.state != 2 || current == 2 && task.state == 2)
                                            || task.type == 1 && current == 4 || task.type == 2 && current == 3) {
                                        // Finished rows are 1.5 lines plus 4 px high. For example,
                                        // a 16 px font gives (48+8)/2 = 28. Other rows are two
                                        // lines plus 12 px, or 44 for the same font.
                                        int first = (task.state == 2)
                                                ? ((StreamUtil.getFontHeight(AppContext.currentFont) * 3) + 8) / 2
                                                : (StreamUtil.getFontHeight(AppContext.currentFont) << 1) + 12;

                                        Style tmpStyle = new Style();
                                        tmpStyle.set(60, 115, (byte) 16);
                                        tmpStyle.set(32, 1000, (byte) 9);
                                        tmpStyle.set(36, 29, (byte) 16);
                                        tmpStyle.set(28, Settings.colors[215], (byte) 17);

                                        page.addStyle(tmpStyle);
                                        // The action argument is the task id, not its index, so
                                        // rows stay valid when tasks are reordered.
                                        BrowserTab.addAction(page, 55, width, first, new int[] { task.id });
                                        add++;
                                    }

                                    // Restores a saved focus index once the row at that index
                                    // exists. focusIndex is then cleared so it is used only once.
                                    if (focusIndex != -1 && focusIndex == page.root.count - 1) {
                                        position[0] = focusIndex;
                                        focusIndex = -1;
                                    }
                                }
                            }

                            // When the saved focus is past the last row, for example after the
                            // last task was deleted, the last row is focused.
                            if (focusIndex != -1 && position[0] == -1 && add > 0)
                                position[0] = page.root.count - 1;

                            if (current == 4 && StreamUtil.isNotEmpty(cloudLinkUrl) && StreamUtil.isNotEmpty(cloudLinkText)) {
                                page.beginBlock();
                                page.beginLink(new StringBuffer().append("ext:wo:").append(cloudLinkUrl).toString(), null);
                                page.addText(cloudLinkText);
                                page.endLink();
                            }
                        }
                    }
                }
            }

            // Falls back to the first item when the chosen index is unset, out of range or not
            // focusable.
            if (position[0] == -1 || position[0] >= page.root.count
                    || !Page.isFocusable(Page.getAction(page.root, position[0])[0])) {
                position[0] = 0;
            }

            focusIndex = -1;

            if (this.context.getSettings().get("nlp_dlpage") != null) {
                Style tmpStyle = new Style();
                tmpStyle.set(60, 115, (byte) 16);
                page.addStyle(tmpStyle);

                Mode.addLink(page, "ext:lp:92", null, Strings.getString(472), 1, fontHeight);
                Mode sectionMode = this.context.getSettings();
                this.context.getBrowserView();
                sectionMode.appendSection(page, "nlp_dlpage", this.context);
                page.newLine();
            }

            Mode sectionMode = this.context.getSettings();
            this.context.getBrowserView();
            sectionMode.appendSection(page, "lp_download", this.context);

            page.endBody();

            page.setTitle(Strings.getString(639));
            page.setUrl("ext:lp:lp_dw_manager");

            page.view.setFocus(root[0], position[0], 0);
        } catch (Exception e) {
        }
    }

    /**
     * Draws a custom page item. Action 55 is a task row with a progress bar, an icon, a name, a
     * status and sizes. Action 56 is a tab header with a count and an open or closed marker.
     * Action 60 is handed to Mode. screen is the action's argument: an int[] task id for 55, a
     * byte[] tab number for 56.
     */
    public static final void drawItem(GfxContext gfx, Page page, byte[] action, int[] position, Object screen) {
        switch (action[0]) {
            case 55: {
                GfxContext w1 = gfx;
                w1.save();
                try {
                    int x = position[0];
                    int y = position[1];
                    int width = position[2];
                    // One pixel is left for the gap between rows.
                    int height = position[3] - 1;

                    int nameTop = y + 6;
                    int nameHeight = height - 12;
                    int halfHeight = nameHeight >> 1;

                    TransferTask task = findTask(((int[]) screen)[0]);
                    if (task != null) {
                        int[] colors = Settings.colors;
                        final String[] infos = describe(task);
                        long progressValue = 0;
                        int progressColor = colors[217];
                        int backgroundColor = colors[213];

                        switch (task.type) {
                            case 0:
                                if (task.state != 2 && task.totalSize > 0) {
                                    // Both sizes are divided by 4 before the ratio. This keeps a
                                    // task whose size is near Integer.MAX_VALUE from overflowing,
                                    // at a cost of up to 3 bytes of precision. For example, 5 MB
                                    // of 20 MB in a 200 px row gives 50 px.
                                    int downSize = task.downloaded >> 2;
                                    int totalSize = task.totalSize >> 2;
                                    // For files under 4 bytes the quarter size would be 0. It is
                                    // raised to 1 so the division cannot fail.
                                    if (totalSize == 0)
                                        totalSize = 1;
                                    progressValue = (long) width * downSize / totalSize;
                                }
                                break;

                            case 1:
                                if (task.state != 4) {
                                    // Cloud progress is a percentage set from the server reply.
                                    progressValue = task.percent * width / 100;
                                }
                                break;

                            default:
                                break;
                        }

                        if (progressValue > 0) {
                            w1.setColor(progressColor);
                            w1.fillRect(x, y, (int) progressValue, height);
                        }
                        w1.setColor(backgroundColor);
                        w1.fillRect(x + (int) progressValue, y, width - (int) progressValue, height);
                        // The focused row is highlighted as the tab headers are, beside the progress.
                        if (page.isFocused(screen)) {
                            BrowserTab.drawHighlight(w1, x + (int) progressValue, y, width - (int) progressValue, height);
                            colors = Settings.onHighlight;
                        }

                        // Download icons are numbered by state + 1, so state -1 uses icon 0. Cloud
                        // tasks use 65 or 66 by kind, and saved pages use 28.
                        int idx = task.state + 1;
                        if (task.type == 1) {
                            idx = task.getKind() == 0 ? 65 : 66;
                        }
                        if (task.type == 2) {
                            idx = 28;
                        }
                        Image icon = Strings.getIcon(idx);
                        if (icon != null) {
                            int iconWidth = icon.getWidth() + 2;
                            int iconTop = (icon.getHeight() > height) ? y : y + ((height - icon.getHeight()) >> 1);

                            w1.drawImage(icon, AppContext.getImageContext(), x + 2, iconTop, 20);
                            x += iconWidth;
                            width -= iconWidth;
                        }

                        int statusWidth = 0;
                        if (infos != null) {
                            // The name is cut to the screen width minus 100 px before it is
                            // measured, leaving room for the status on the same line.
                            infos[0] = StreamUtil.truncate(infos[0], AppContext.getInstance().getWidth() - 100,
                                    StreamUtil.toFontId(w1.getFont()), "");
                            statusWidth = StreamUtil.stringWidth(StreamUtil.toFontId(w1.getFont()), infos[0]);
                        }

                        statusWidth += 12;

                        int color = colors[219];
                        if (task.type == 1) {
                            switch (task.state) {
                                case 4:
                                    color = colors[399];
                                    break;
                                case 6:
                                case 8:
                                    color = colors[398];
                                    break;
                                case 7:
                                case 10:
                                    color = colors[401];
                                    break;
                                case 11:
                                case 13:
                                    color = colors[400];
                                    break;
                                default:
                                    break;
                            }
                        }

                        w1.setColor(color);
                        w1.setFont(AppContext.currentFont);
                        // Finished rows use the full height for the name. Other rows use the top
                        // half, and the sizes and time go in the bottom half.
                        w1.drawString(infos[0], x, nameTop, width - 12,
                                task.state == 2 ? nameHeight : halfHeight, 3, 2);
                        w1.setColor(colors[219]);
                        if (infos[3] != null) {
                            String s = infos[3];
                            int nameMaxWidth = width - statusWidth - 4;
                            String s1 = "";
                            // For names longer than 5 characters, the text shown when clipping
                            // ends in "..." and the last 5 characters, so the extension stays
                            // visible.
                            if (s.length() > 5)
                                s1 = StreamUtil.join("...", s.substring(s.length() - 5));
                            w1.drawClippedString(s, x + 4, nameTop, nameMaxWidth,
                                    task.state == 2 ? nameHeight : halfHeight, 1, 2, s1, true, 0);
                        }
                        if (task.state != 2) {
                            w1.drawString(infos[1], x + 4, y, width - 4, height, 1, 3);

                            if (StreamUtil.isNotEmpty(infos[2])) {
                                StreamUtil.stringWidth(StreamUtil.toFontId(w1.getFont()), infos[2]);

                                w1.drawString(infos[2], x, y, width - 12, height, 3, 3);
                                if (task.type == 1
                                        && task.state == 4
                                        && isMediaFile(infos[3])) {
                                    int size = StreamUtil.getFontHeight(AppContext.currentFont) + 2;
                                    int sizeWidth = StreamUtil.stringWidth(StreamUtil.toFontId(w1.getFont()), infos[1]);
                                    w1.setColor(colors[399]);
                                    w1.drawPlayIcon(x + 4 + sizeWidth + 2, nameTop + size, size, size);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    w1.restore();
                }
                return;
            }
            case 56: {
                GfxContext world = gfx;
                try {
                    int x = position[0];
                    int y = position[1];
                    int width = position[2];
                    int height = position[3];

                    world.saveClip();
                    // The clip is wider than the item so the highlight can reach the screen edge.
                    world.setClip(x - world.translateX, y - 2, AppContext.getInstance().getWidth(), height + 2);

                    byte status = ((byte[]) screen)[0];

                    int[] settings = Settings.colors;

                    world.setFont(AppContext.currentFont);
                    world.setColor(settings[197]);
                    world.drawLine(x, y, x + width - 1, y);

                    world.fillGradient(settings, x, y + 1, width, height - 3, 198, 4);
                    world.setColor(settings[202]);
                    world.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
                    world.setColor(settings[203]);
                    world.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

                    int hintColor = Settings.colors[397];
                    if (page.isFocused(screen)) {
                        BrowserTab.drawHighlight(world, 0 - world.translateX, y - 4, AppContext.getInstance().getWidth(), height + 4);
                        settings = Settings.onHighlight;
                        hintColor = settings[326];
                    }

                    world.setColor(Settings.colors[267]);
                    world.drawDot(x + 4, y + ((height - 2) >> 1), 2, 2);

                    // Tab numbers 1 to 4 pick both the icon and the title string. Any other number
                    // throws, and the catch skips the header.
                    Image image = Strings.getIcon(new int[] { 5, 6, 26, 64 }[status - 1]);
                    int lx = x + 10;
                    if (image != null) {
                        int top = (image.getHeight() > height) ? y
                                : y + ((height - image.getHeight()) >> 1);
                        world.drawImage(image, AppContext.getImageContext(), lx, top, 20);
                    }
                    String header = Strings.getString(new int[] { 657, 658, 435, 669 }[status - 1]);
                    int cloudCount = cloudTasks == null ? 0 : cloudTasks.size();

                    int buffer[] = new int[4];
                    // Only type 0 tasks count toward the downloading and finished numbers. The
                    // downloading count is all downloads minus the cached finished count.
                    int down = tasks.size();
                    for (int i = 0; i < tasks.size(); i++) {
                        switch (((TransferTask) tasks.elementAt(i)).type) {
                            case 1:
                            case 2:
                            case 3:
                                down--;
                                break;
                            default:
                                break;
                        }
                    }
                    buffer[0] = down - finishedCount;
                    buffer[1] = finishedCount;
                    buffer[2] = savedPageCount;
                    buffer[3] = cloudCount;

                    String title = new StringBuffer().append(header).append("[").append(buffer[status - 1]).append("]").toString();

                    int dx = lx + ((image == null) ? 0 : image.getWidth()) + 4;
                    world.setColor(settings[196]);
                    world.drawString(title, dx, y, width - (dx - x), height, 1, 2);

                    Image bullet;

                    // While a cloud request is in flight the cloud header shows a busy image.
                    // After requests that never succeeded it shows a hint text next to the title.
                    if (currentTab == 4 && status == 4 && StreamUtil.hasFlag(cloudFlags, 4)) {
                        bullet = Settings.getImage(67);
                    } else {
                        bullet = Settings.getImage(currentTab != status ? 36 : 34);

                        if (currentTab == 4 && status == 4 && StreamUtil.hasFlag(cloudFlags, 16)) {
                            String hint = new StringBuffer().append(Strings.getString(695)).append("...").toString();
                            int hintX = dx + StreamUtil.stringWidth(AppContext.currentFont, title) + 10;
                            world.setColor(hintColor);
                            world.drawString(hint, hintX, y, width - (hintX - x) - (bullet.getWidth() + 20), height, 3, 2);
                        }
                    }

                    int bulletX = x + width - 4;
                    int bulletY = y + (height >> 1);
                    if (bullet != null) {
                        world.drawImage(bullet, bulletX, bulletY, 10);
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    world.restoreClip();
                }
                return;
            }
            case 60: {
                AppContext.getInstance().getSettings().drawItem(gfx, page, action, position, screen);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the four texts of a row: status, size, time left and file name. A null task gives
     * four nulls.
     */
    private final static String[] describe(TransferTask task) {
        String[] result = new String[4];
        if (task != null) {
            String left_info;
            if (task.type == 0) {
                switch (task.state) {
                    case -1:
                        left_info = Strings.getString(644);
                        break;
                    case 0:
                        // task.speed is in bytes per ms, which is shown as K/S.
                        left_info = new StringBuffer().append(task.speed).append("K/S").toString();
                        break;
                    case 1:
                        left_info = Strings.getString(645);
                        break;
                    case 2:
                        left_info = StreamUtil.formatSize((long) task.totalSize);
                        break;
                    default:
                        left_info = Strings.getString(646);
                        break;
                }
            } else if (task.type == 1) {
                switch (task.state) {
                    case 4:
                        left_info = Strings.getString(670);
                        // A non-zero child 2, which offers Pause and Resume, is a task the service has not
                        // finished: 2 while it fetches the file, else paused. Only a finished one reads 670.
                        if (task.getProgress() != 0)
                            left_info = task.getProgress() == 2 ? Strings.getString(671) + "..." : Strings.getString(645);
                        break;
                    case 5:
                        left_info = new StringBuffer().append(Strings.getString(671)).append("...").toString();
                        break;
                    case 6:
                        left_info = new StringBuffer().append(Strings.getString(672)).append("...").toString();
                        break;
                    case 7: {
                        // Cloud state 7 shows the progress byte from the attachment. A value of 2
                        // selects a separate message.
                        byte progress = ((byte[]) ((Object[]) task.attachment)[1])[3];
                        left_info = progress == 2 ? Strings.getString(699)
                                : StreamUtil.joinFour(Strings.getString(673), "(", String.valueOf(progress), ")");
                        break;
                    }
                    case 8:
                        left_info = new StringBuffer().append(Strings.getString(698)).append("...").toString();
                        break;
                    case 9:
                        left_info = new StringBuffer().append(Strings.getString(674)).append("...").toString();
                        break;
                    case 11:
                        left_info = new StringBuffer().append(Strings.getString(676)).append("...").toString();
                        break;
                    case 12:
                        left_info = new StringBuffer().append(Strings.getString(677)).append("...").toString();
                        break;
                    case 13:
                        left_info = new StringBuffer().append(Strings.getString(678)).append("...").toString();
                        break;
                    default:
                        left_info = Strings.getString(675);
                        break;
                }
            } else {
                left_info = "";
            }
            result[0] = left_info;

            String left_add_info;
            if (task.type == 0) {
                if (task.state != 2) {
                    left_add_info = new StringBuffer().append(StreamUtil.formatSize((long) task.downloaded))
                            .append(task.totalSize > 0 ? "/" : "")
                            .append(task.totalSize > 0 ? StreamUtil.formatSize((long) task.totalSize) : "")
                            .append(' ').toString();
                } else {
                    left_add_info = "";
                }
            } else if (task.type == 1) {
                // Uses the larger of the local and the server-reported size. 0 or less shows the
                // "unknown" text.
                long fileSize = Math.max(task.totalSize, task.reportedSize);
                String sizeText = fileSize <= 0L ? Strings.getString(697) : StreamUtil.formatSize(fileSize);
                left_add_info = new StringBuffer().append(sizeText).append(" ").toString();
            } else {
                left_add_info = "";
            }
            result[1] = left_add_info;

            int seconds = task.remainingSeconds;
            String right_info;
            if (task.type == 0) {
                // The time left only appears for running downloads of known size, on screens at
                // least 240 px wide.
                if (task.state == 0 && AppContext.getInstance().getWidth() >= 240 && task.totalSize > 0) {
                    StringBuffer sb = new StringBuffer();

                    // For example, 3725 s gives 1h2min and 125 s gives 2min5s. Under a minute only
                    // the seconds are shown.
                    int hour = seconds / 3600;
                    int minute = (seconds / 60) % 60;
                    int second = (seconds % 3600) % 60;

                    if (hour > 0) {
                        sb.append(hour);
                        sb.append("h");
                        sb.append(minute);
                        sb.append("min");
                    } else if (minute > 0) {
                        sb.append(minute);
                        sb.append("min");
                        sb.append(second);
                        sb.append("s");
                    } else if (second >= 0) {
                        sb.append(second);
                        sb.append("s");
                    }

                    right_info = sb.toString();
                } else {
                    right_info = "";
                }
            } else if (task.type == 1) {
                if (task.state == 6) {
                    if (seconds == 0) {
                        right_info = StreamUtil.joinFour(Strings.getString(697), " : ", Strings.getString(697), " ");
                    } else {
                        // splitDuration returns at least four parts. The branches below show only
                        // the largest unit that is not zero. -1 in the first part prints as 99 of
                        // that unit.
                        int[] parts = StreamUtil.splitDuration(seconds);
                        if (parts[0] == -1) {
                            right_info = StreamUtil.joinThree(Strings.getString(680), " 99 ", Strings.getString(683));
                        } else if (parts[0] > 99) {
                            right_info = StreamUtil.joinFive(Strings.getString(680), " ",
                                    String.valueOf(parts[0]), " ", Strings.getString(683));
                        } else if (parts[1] > 0 && parts[1] <= 59) {
                            right_info = StreamUtil.joinFive(Strings.getString(681), " ",
                                    String.valueOf(parts[1]), " ", Strings.getString(683));
                        } else if (parts[2] > 0 && parts[2] <= 59) {
                            right_info = StreamUtil.joinFive(Strings.getString(681), " ",
                                    String.valueOf(parts[2]), " ", Strings.getString(684));
                        } else if (parts[3] >= 0 && parts[3] <= 59) {
                            right_info = StreamUtil.joinFive(Strings.getString(681), " ",
                                    String.valueOf(parts[3]), " ", Strings.getString(685));
                        } else {
                            right_info = "";
                        }
                    }
                } else if (task.state == 4) {
                    if (task.getKind() == 0) {
                        right_info = new StringBuffer().append(Strings.getString(679)).append(" ").toString();
                    } else if (task.getKind() == 1) {
                        int[] waittime = StreamUtil.splitDuration(((int[]) ((Object[]) task.attachment)[0])[0]);
                        right_info = waittime[0] > 0
                                ? StreamUtil.joinFive(Strings.getString(686), " ",
                                        String.valueOf(waittime[0] + (waittime[1] + 23) / 24), " ", Strings.getString(682))
                                : waittime[1] > 0
                                        ? StreamUtil.joinFive(Strings.getString(686), " ",
                                                String.valueOf(waittime[1] + (waittime[2] + 59) / 60), " ", Strings.getString(683))
                                        : StreamUtil.joinFour(Strings.getString(697), " : ", Strings.getString(697), " ");
                    } else {
                        right_info = "";
                    }
                } else {
                    right_info = "";
                }
            } else {
                right_info = "";
            }
            result[2] = right_info;

            // Downloads and saved pages show their file name and cloud tasks their name. Type 3
            // shows none.
            result[3] = task.type != 0 && task.type != 2 ? (task.type == 1 ? task.name : null) : task.fileName;
        }

        return result;
    }

    private static final TransferTask findTask(int tid) {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            TransferTask task = (TransferTask) tasks.elementAt(i);
            if (task.id == tid) {
                return task;
            }
        }
        return null;
    }

    /**
     * Choosing the open tab again closes it (0). The page is rebuilt on a worker thread.
     */
    private void switchTab(int state) {
        previousTab = currentTab;
        currentTab = (currentTab == state) ? (byte) 0 : (byte) state;
        refreshAsync();
    }

    public final void handleTabEvent(int state) {
        if (state == 2) {
            switchTab(1);
        }
    }

    /**
     * Called when a download's worker ends. It releases the worker and the file handle, imports
     * finished .uct files, tries to open other finished files, and starts queued tasks to fill the
     * free slots. It is synchronized with rebuild, showTab and scheduleTasks.
     */
    public synchronized final void onTaskFinished(TransferTask task) {
        try {
            TransferWorker.detach(task);
            // Worker flag 1 means the file is to be deleted as the task ends.
            if (task != null && task.attachment != null
                    && StreamUtil.hasFlag(((TransferWorker) task.attachment).flags, 1)) {
                FileBrowser.deleteFile(new StringBuffer().append(task.directory).append(task.fileName).toString());
            }
            if (task.attachment != null)
                task.attachment = null;
            // When the server gave no size, the size of the finished file is used instead.
            if (task != null && task.totalSize < 0
                    && task.state == 2 && task.file != null) {
                task.totalSize = (int) task.file.getFileSize();
            }
            if (task.file != null) {
                task.file.closeConnection();
                task.file = null;
            }
            // A failed import is removed and reported. A failed ordinary download stays in the
            // list.
            if (task.state != 2) {
                if (task.type == 3) {
                    tasks.removeElement(task);
                    String message = Strings.getString(52);
                    WebClient.context.showMessage(message);
                }
            } else {
                if (task.type == 3) {
                    tasks.removeElement(task);
                    importData(task.data.toByteArray(), null);
                } else if (isUctFile(task)) {
                    openTask(task);
                } else {
                    context.showAlert(Strings.getString(622), false);
                }
            }
        } catch (Exception e) {
        } finally {
            // In a finally block, so a free slot is refilled even when the handling above fails.
            scheduleTasks(null);
        }

        // Only finished tasks mark the saved list dirty and refresh the view.
        if (task.state == 2) {
            AppContext.markDirty(true);
            refreshAsync();
        }
        if (task.type == 3) {
            context.uctImportPending = false;
        }
    }

    private void refreshAsync() {
        new Worker(3, this).start();
    }

    public final void yieldAndRefresh() {
        Thread.yield();
        showTab(currentTab);
    }

    private final synchronized void showTab(int state) {
        rebuild(state, true);
    }

    /**
     * Rebuilds the page for a tab on a new Page. Entering the cloud tab (firstEnter) asks for the
     * cloud list, and leaving it stops the refresh timer. Nothing happens when there is no browser
     * view yet.
     */
    private final synchronized void rebuild(int state, boolean firstEnter) {
        if (context.transferTab == null) {
            return;
        }

        Page page = Page.create();
        page.setOwner(this);

        if (state == 4 && firstEnter)
            requestCloudList();
        if (state != 4)
            cancelTimer();
        buildPage(page, state);
        context.transferTab.showPage(page);
        context.getBrowserView().repaint();
    }

    /**
     * The options command is rebuilt every time because its items depend on the focused row and
     * the open tab.
     */
    public final void onCommand(SoftKey command) {
        if (command == null) {
            return;
        }

        if (command == menuCmd) {
            buildOptionsMenu();
            context.openMenu(optionsMenu);
            return;
        }

        context.getBrowserView().dispatchCommand(command);
    }

    private boolean hasSelection() {
        if (context.transferTab.getCurrentPage().focusedIndex != -1 && getSelectedTask() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the task of the focused row, or null when the focus is on a header or another item.
     */
    public final TransferTask getSelectedTask() {
        Page page = context.transferTab.getCurrentPage();

        if (page != null && page.focusedIndex != -1) {
            byte[] action = getFocusedAction();
            if (!isTaskFocused()) {
                return null;
            }
            return findTask(((int[]) getActionData(action))[0]);
        }
        return null;
    }

    /**
     * Runs a menu action. Negative and positive codes are the item ids given in buildOptionsMenu
     * and taskMenus. Unknown codes do nothing.
     */
    public final void performAction(byte action) {
        switch (action) {
            // Opens a dialog with one "fn" field. Its confirm command (-99) ends in submitRename.
            case -99: {
                Page page = Page.create();
                page.setTitle(Strings.getString(690));
                page.beginBody();
                page.beginParagraph();
                // Room left after the page margins. The 12, 8 and 4 are padding values.
                int width = page.width - 12 - 8 - 4;
                String fieldName = "fn";
                String value = getSelectedTask().name;
                Style style = new Style();
                style.set(22, 5000, (byte) 9);
                style.set(24, 5000, (byte) 9);
                style.set(25, 6000, (byte) 9);
                page.addStyle(style);
                page.addInput(fieldName, fieldName, value, width, AppContext.currentFont);
                page.newLine();
                page.endBody();
                context.pushPageWithButtons(page, new SoftKey(Strings.getString(69), (short) -99),
                        new SoftKey(Strings.getString(107), (short) 24), null);
                return;
            }
            case 1: {
                TransferTask task = getSelectedTask();
                if (task == null) {
                    return;
                }
                if (task.type == 0) {
                    TransferTask detail = getSelectedTask();
                    if (detail != null) {
                        Page page = Page.create();
                        page.font = AppContext.currentFont;
                        page.flags |= 2;
                        page.setTitle(Strings.getString(648));
                        page.beginBody();
                        page.beginParagraph();
                        Style style = new Style();
                        style.set(0, 1602765, (byte) 17);
                        page.addStyle(style);
                        if (detail.url != null && !StreamUtil.isBlank(detail.url)) {
                            page.beginBold();
                            page.addText("URL:");
                            page.newLine();
                            page.addText(detail.url);
                            addCopyLink(page, detail.url);
                        }
                        page.addStyle(style);
                        if (detail.referer != null && !StreamUtil.isBlank(detail.referer)) {
                            page.beginBold();
                            page.addText("REF");
                            page.newLine();
                            page.addText(detail.referer);
                            addCopyLink(page, detail.referer);
                        }
                        page.addStyle(style);
                        page.beginBold();
                        page.addText(StreamUtil.join(Strings.getString(649), ":"));
                        page.newLine();
                        String path = StreamUtil.join(detail.directory, detail.fileName);
                        page.addText(path);
                        addCopyLink(page, path);
                        page.addStyle(style);
                        page.beginBold();
                        page.addText(StreamUtil.join(Strings.getString(650), ":"));
                        page.newLine();
                        page.addText(StreamUtil.formatSize((long) detail.downloaded));
                        page.addStyle(style);
                        page.beginBold();
                        page.addText(StreamUtil.join(Strings.getString(652), ":"));
                        page.newLine();
                        page.addText(Strings.getString(StreamUtil.hasFlag(detail.options, 1) ? 137 : 138));
                        page.newLine();
                        page.endBody();
                        context.showDetailPage(page);
                    }
                    return;
                }
                if (task.type == 1) {
                    return;
                }
                break;
            }
            case 2:
                context.openScreen((byte) 44);
                return;
            case 3: {
                if (!hasSelection()) {
                    return;
                }
                TransferTask task = getSelectedTask();
                if (task != null && task.state == 2) {
                    String fileAlias = StreamUtil.nullToEmpty(task.fileName);
                    int aliasMax = Platform.getInstance().getMaxTextLength(2048);
                    TextBox box = new TextBox(StreamUtil.nullToEmpty(task.directory), fileAlias, aliasMax, 0);
                    box.addCommand(confirmCommand);
                    box.addCommand(context.clearCommand);
                    box.addCommand(context.cancelCommand);
                    box.setCommandListener(this);
                    context.display.setCurrent(box);
                }
                return;
            }
            case 4: {
                TransferTask task = getSelectedTask();
                context.openUrl(AppContext.buildUrl("ext:add_dl/",
                        new String[] { task.url, task.referer, task.extra, task.name, null, null }));
                return;
            }
            case 5:
                lastCloudActivity = System.currentTimeMillis();
                sendCloudRequest(null, (byte) 4, (byte) 13);
                return;
            case 6:
                lastCloudActivity = System.currentTimeMillis();
                sendCloudRequest(null, (byte) 5, (byte) 12);
                return;
            case 10: {
                if (!hasSelection()) {
                    return;
                }
                TransferTask task = getSelectedTask();
                boolean deferred;
                // A running task that has a worker, and no option flag 1, must be confirmed first.
                // The action is then stored and run again after the reply. All other cases stop
                // the task at once.
                if (task.state != 0 && task.state != -1 || task.attachment == null
                        || StreamUtil.hasFlag(task.options, 1)
                        || !context.pushMenuWithCode(new String[] { Strings.getString(623) }, (byte) -122)) {
                    deferred = false;
                } else {
                    AppContext.setSavedObject(new Byte((byte) 10));
                    deferred = true;
                }
                if (deferred) {
                    return;
                }
                context.closeDialog();
                stopSelected();
                return;
            }
            case 11: {
                if (!hasSelection()) {
                    return;
                }
                try {
                    TransferTask task = getSelectedTask();
                    // && binds tighter than ||, so state 3 is tested even when task is null.
                    if (task != null && task.state == 1 || task.state == 3) {
                        setState(task, (byte) -1);
                        scheduleTasks(task);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 13:
                if (hasSelection()) {
                    TransferTask task = getSelectedTask();
                    if (task != null) {
                        // Cloud tasks that are not in the finished state 4 are deleted at once.
                        // All other tasks are confirmed first.
                        if (task.type == 1 && task.state != 4) {
                            deleteCloudTask(task, false);
                            return;
                        }
                        showConfirm(-22);
                    }
                    return;
                }
                break;
            case 14:
                showConfirm(-21);
                return;
            case 16:
                context.openScreen((byte) 106);
                return;
            case 17:
                startAll();
                return;
            case 18:
                stopAll();
                return;
            case 19: {
                TransferTask task = getSelectedTask();
                // A task that is running or queued is stopped before it is handed to the network
                // disk link.
                if (task.state == -1 || task.state == 0) {
                    stopSelected();
                    context.showMessage(Strings.getString(700));
                }
                String lptarget = StreamUtil.joinFour("ext:wo:",
                        StreamUtil.joinSix("ext:dl_by_netdisk:", task.url, "|", task.name, "|", task.extra),
                        "|", task.referer);
                context.openUrl(lptarget);
                return;
            }
            case 20:
                requestCloudList();
                return;
            case 32:
                if (!hasSelection()) {
                    return;
                }
                restartSelected();
                return;
            case 33: {
                if (!hasSelection()) {
                    return;
                }
                TransferTask task = getSelectedTask();
                if (task != null && task.state != 0 && task.state != -1) {
                    if (!StreamUtil.isEmpty(task.url)) {
                        context.openLink(task.url);
                    }
                    return;
                }
                return;
            }
            case 34:
                openTask(getSelectedTask());
                return;
            case 50:
                context.getBrowserView().dispatchAction(8);
                return;
            case 61:
                switchTab(2);
                return;
            case 62:
                switchTab(1);
                return;
            case 64:
                context.openScreen((byte) 12);
                return;
            case 65: {
                TransferTask task = getSelectedTask();
                openFile(new StringBuffer().append(task.directory).append(task.fileName).toString(), (FileBrowser) null);
                return;
            }
            case 68: {
                TransferTask task = getSelectedTask();
                Page page = Page.create();
                page.flags |= 2;
                FileBrowser.showAttributes(page, task.directory, task.fileName);
                return;
            }
            case 99:
                context.closeCurrent();
                break;
            case 106:
                playSelected();
                return;
            default:
                break;
        }
    }

    /**
     * Handles the rename TextBox. An empty name reports a failure. A new name is applied on a
     * worker thread through applyRename. Other commands go to the context.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == context.cancelCommand) {
            context.restoreDisplay();
            return;
        }
        if (cmd == confirmCommand) {
            String newName = ((TextBox) displayable).getString();
            context.restoreDisplay(); // the canvas comes back first: the failure is shown over it
            if (StreamUtil.isEmpty(newName)) {
                context.showRenameFailed();
                return;
            }

            TransferTask task = getSelectedTask();

            if (!newName.equals(task.fileName)) {
                String oldName = new StringBuffer().append(task.directory).append(task.fileName).toString();
                // Stored as { task, new name, old full path } for applyRename. The new name is
                // relative to the task directory.
                renameArgs = new Object[] { task, newName, oldName };
                new Worker(4, this).start();
            }
            return;
        }
        context.commandAction(cmd, displayable);
    }

    private static void addCopyLink(Page page, String url) {
        page.addText("  ");
        page.beginLink(new StringBuffer().append("ext:cp:").append(url).toString(), null);
        page.addText(Strings.getString(295));
        page.endLink();
    }

    /**
     * Runs on a worker thread. The task's name changes only when the file rename succeeds.
     */
    public final void applyRename() {
        TransferTask task = (TransferTask) ((Object[]) this.renameArgs)[0];
        String filename = (String) ((Object[]) this.renameArgs)[1];
        if (FileBrowser.renameFile((String) ((Object[]) this.renameArgs)[2], filename)) {
            task.fileName = filename;
            refreshAsync();
            return;
        }
        context.showRenameFailed();
    }

    /**
     * Confirmation dialog. Its OK command carries cmd (-21 to clear a tab, -22 to delete one task)
     * along with the page and this screen.
     */
    private void showConfirm(int cmd) {
        Vector listItems = new Vector();
        listItems.addElement(new Object[] { Strings.getString(647), "", new int[] { 0 } });
        AppContext app = AppContext.getInstance();
        Page page = BrowserTab.createListPage(Strings.getString(64), listItems, 5, -1);
        app.pushPageWithButtons(page,
                new SoftKey(Strings.getString(328), (byte) cmd, new Object[] { page, this }),
                new SoftKey(Strings.getString(324), (short) 24), null);
    }

    /**
     * Removes every finished download from tab 2, or every saved page from tab 3, walking
     * backwards so that removals keep the remaining indexes valid. remove also deletes the files.
     */
    public final void clearTab(boolean remove) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            TransferTask task = (TransferTask) tasks.elementAt(i);
            if ((currentTab == 2 && task.state == 2 && task.type != 2) ||
                    (currentTab == 3 && task.type == 2)) {
                removeTask(task, remove);
            }
        }
        AppContext.markDirty(true);
        refreshAsync();
    }

    public final void deleteSelected(boolean remove) {
        TransferTask task = getSelectedTask();
        if (task.type != 0 && task.type != 2) {
            if (task.type == 1) {
                deleteCloudTask(task, remove);
            }
        } else {
            removeTask(task, remove);
            refreshAsync();
        }
        AppContext.markDirty(true);
    }

    /**
     * A running task gets worker flag 1 so its file is deleted when the worker ends. Any other
     * task has its file deleted here.
     */
    private void removeTask(TransferTask task, boolean remove) {
        if (task == null) {
            return;
        }
        if (remove) {
            if (task.state == 0) {
                ((TransferWorker) task.attachment).flags = 1;
            } else
                FileBrowser.deleteFile(new StringBuffer().append(task.directory).append(task.fileName).toString());
        }
        // Saved so buildPage can put the focus back near the removed row.
        focusIndex = context.getBrowserView().getCurrentPage().focusedIndex;

        if (task.state == 0) {
            // This stops the selected task, which is the removed task when it comes from the task
            // menu.
            stopSelected();
        }

        tasks.removeElement(task);

        context.getBrowserView().getCurrentPage().view.setFocus(
                context.getBrowserView().getCurrentPage().root, -1, 2);
    }

    /**
     * Sends a paused, finished or failed task back to the queue, from the start. Up to five checks
     * 200 ms apart allow for a task still moving out of a transient state.
     */
    private void restartSelected() {
        try {
            TransferTask task = getSelectedTask();
            if (task == null || task.state == 0 || task.state == -1)
                return;
            int i = 0;
            while (i++ < 5) {
                if (task != null
                        && (task.state == 1
                                || task.state == 2
                                || task.state == 3)) {
                    task.downloaded = 0;
                    if (task.state == 2) {
                        setState(task, (byte) -1);
                        // A finished task moves to the end of the list and the view switches to
                        // the downloading tab.
                        tasks.removeElement(task);
                        tasks.addElement(task);
                        showTab(1);
                    } else {
                        setState(task, (byte) -1);
                    }
                    scheduleTasks(task);
                    repaintIfVisible();
                    return;
                }
                StreamUtil.sleep(200L);
            }
        } catch (Exception e) {
        }
    }

    private void stopSelected() {
        stopTask(getSelectedTask());
        saveTasks(tasks, true);
    }

    /**
     * Closes a running task's file and cancels its worker. A queued task (-1) becomes paused (1).
     */
    private void stopTask(TransferTask task) {
        if (task != null) {
            if (task.state == 0) {
                try {
                    if (task.file != null && !task.file.isNotOpen()) {
                        task.file.closeConnection();
                        task.file = null;
                    }
                    if (task.attachment != null)
                        ((TransferWorker) task.attachment).cancel();
                } catch (Exception ex) {}
            }

            if (task.state == -1) {
                setState(task, (byte) 1);
            }
        }
    }

    private void stopAll() {
        for (int i = 0; i < tasks.size(); i++) {
            stopTask((TransferTask) tasks.elementAt(i));
        }
        repaintIfVisible();

        saveTasks(tasks, true);
    }

    /**
     * Queues every paused or failed task. The 200 ms pause lets each start before the next one is
     * scheduled.
     */
    private void startAll() {
        for (int i = 0; i < tasks.size(); i++) {
            TransferTask task = (TransferTask) tasks.elementAt(i);

            if (task.state == 1 || task.state == 3) {
                task.state = -1;
                scheduleTasks(task);
                StreamUtil.sleep(200L);
            }
        }
        repaintIfVisible();
    }

    /**
     * Creates a download or saved-page task from { url, referer, extra, name, flags, method, body,
     * headers } and appends it. Type 0 also creates an empty file under a unique name.
     */
    public static TransferTask addTask(String[] task, String parentNode, byte type) throws Exception {
        TransferTask ret = new TransferTask((byte) 0);
        ret.id = ++lastTaskId;
        ret.url = StreamUtil.nullToEmpty(task[0]);
        ret.referer = StreamUtil.nullToEmpty(task[1]);
        ret.extra = StreamUtil.nullToEmpty(task[2]);
        ret.name = StreamUtil.nullToEmpty(task[3]);
        ret.type = type;

        // uniqueName receives ret and may set fields on it, such as directory and file, that are
        // used just below.
        ret.fileName = FileHandle.uniqueName(parentNode, ret.name, true, false, ret);
        if (ret.type == 0) {
            ret.fileName = FileHandle.uniqueName(parentNode, ret.name, true, false, ret);
            if (ret.file == null)
                ret.file = FileHandle.open(new StringBuffer().append(ret.directory).append(ret.fileName).toString(), 3);
            if (!ret.file.exists()) {
                ret.file.createFile();
                ret.downloaded = 0;
            }
            ret.file.closeConnection();
            ret.file = null;
            // directory is set only after the file was opened with the path chosen by uniqueName.
            ret.directory = StreamUtil.nullToEmpty(parentNode);
        }

        // Option flag 2 marks a download whose flags contain ":lnk".
        if ((task[4] != null) && (task[4].indexOf(":lnk") != -1))
            ret.options = (byte) StreamUtil.setFlag(ret.options, 2);
        // Option flag 8 marks a POST download. The body is stored as bytes and the Content-Type
        // value is taken from the headers.
        if (StreamUtil.isNotEmpty(task[5]) && (StreamUtil.equalsIgnoreCase(task[5], "post"))
                && StreamUtil.isNotEmpty(task[6])) {
            ret.options = (byte) StreamUtil.setFlag(ret.options, 8);
            ret.postData = StreamUtil.toBytes(task[6].toCharArray());
            String temp = task[7];
            if (StreamUtil.isNotEmpty(temp)) {
                String key = "content-type:";
                int keyIdx = temp.toLowerCase().indexOf(key);
                if (keyIdx != -1) {
                    // The value runs up to the next CRLF or to the end. For example,
                    // "Content-Type: text/plain\r\nX: 1" gives "text/plain".
                    int separatorIdx = temp.toLowerCase().indexOf("\r\n", keyIdx);
                    separatorIdx = (separatorIdx > keyIdx) ? separatorIdx : temp.length();
                    ret.contentType = temp.substring(key.length() + keyIdx, separatorIdx).trim();
                }
            }
        }
        tasks.addElement(ret);
        return ret;
    }

    public final void resumeTasks() {
        TransferWorker.addStat(TransferWorker.statResumeCount, 1L, true);
        saveTasks(tasks, true);
        scheduleTasks(null);
        showTab(1);
    }

    /**
     * Running tasks are left alone. Imports (type 3) need no file. For other tasks the file is
     * created when missing and downloaded is reset, so a deleted file starts again from 0.
     */
    private void startTask(TransferTask task) throws Exception {
        if (task.state == 0) {
            return;
        }
        if (task.type != 3) {
            if (task.file == null) {
                task.file = FileHandle.open(new StringBuffer().append(task.directory).append(task.fileName).toString(), 3);
            }
            if (!task.file.exists()) {
                task.file.createFile();
                task.downloaded = 0;
            }
        }
        TransferWorker worker = new TransferWorker(context, context.getBrowserView(), this, task);
        task.attachment = worker;
        worker.start();
    }

    /**
     * Copies in to out until the end of the stream or until the worker stops, updating the byte
     * counts, the speed, the time left and the shared stats. Any Throwable is rethrown unchanged
     * without declaring it.
     */
    public final void transfer(InputStream in, OutputStream out, TransferTask task, TransferWorker worker) {
        try {
            byte[] bs = null;
            long measureStart = 0L;
            // A level stored as positive by an earlier download becomes negative, so the block
            // below makes its buffer again.
            bufferLevel = (byte) (-bufferLevel);
            long time = System.currentTimeMillis();
            int rate = 0;
            long currentTime = 0L;
            boolean change = true;
            while (true) {
                // pick a buffer size from the speed measured on the first read
                if (bufferLevel <= 0) {
                    try {
                        // Levels -2 and 0 get 64 KB, and -3 gets 128 KB. A failed allocation, or
                        // level -1, falls back to 40 KB at level 1.
                        if (bufferLevel != -2 && bufferLevel != 0) {
                            if (bufferLevel == -3) {
                                bs = new byte[128 * 1024];
                                bufferLevel = (byte) (-bufferLevel);
                            }
                        } else {
                            bs = new byte[64 * 1024];
                            // Flipping the sign stores the level as "buffer made" and keeps the
                            // level, so the measurement below does not run again.
                            bufferLevel = (byte) (-bufferLevel);
                        }
                    } catch (Throwable e) {}
                    if (bs == null || bufferLevel == -1) {
                        bs = new byte[40 * 1024];
                        bufferLevel = 1;
                    }
                    measureStart = System.currentTimeMillis();
                }
                // Another download may have made the shared level positive before this one had a
                // buffer: it then reads with 40 KB.
                if (bs == null) bs = new byte[40 * 1024];

                // On GPRS the buffer size is fixed at 40 KB, or at 10 KB with a 2 s pause before
                // each read when bandwidth is low. This replaces any size chosen above.
                if (Settings.networkMode == Settings.gprsMode) {
                    int readLength;
                    if (context.isLowBandwidth()) {
                        StreamUtil.sleep(2000L);
                        readLength = 10240;
                    } else {
                        readLength = 40960;
                    }
                    byte[] data = bs;
                    if (bs != null && data.length != readLength) {
                        data = new byte[readLength];
                    }
                    bs = data;
                }

                int bytesRead;
                if ((bytesRead = in.read(bs)) == -1 || !worker.isRunning()) {
                    break;
                }

                if (bufferLevel == 0) {
                    // Reused as the elapsed time of the first read, floored at 1 ms. For example,
                    // 64 KB in 1000 ms gives 65 bytes/ms, which asks for a 128 KB buffer.
                    measureStart = Math.max(System.currentTimeMillis() - measureStart, 1L);
                    int speed = (int) (bytesRead / measureStart);
                    // Under 33 bytes/ms asks for 40 KB, under 65 asks for 64 KB, and faster asks
                    // for 128 KB.
                    if (speed < 33) {
                        bufferLevel = -1;
                    } else if (speed < 65) {
                        bufferLevel = -2;
                    } else {
                        bufferLevel = -3;
                    }
                }

                TransferWorker.addStat(TransferWorker.statDownloadBytes, bytesRead, false);
                out.write(bs, 0, bytesRead);
                task.downloaded += bytesRead;
                task.sessionBytes += bytesRead;
                rate += bytesRead;

                long elapse = (currentTime = System.currentTimeMillis()) - time;
                // Speeds are worked out about every 300 ms. time moves forward by the elapsed time
                // so that no interval is lost.
                if (elapse > 300L) {
                    task.speed = rate / (int) elapse;

                    long savedSpeed = TransferWorker.getStat(105);
                    long currentBps = savedSpeed > 0L ? (savedSpeed + totalDownloadSpeed()) / 2L : totalDownloadSpeed();
                    TransferWorker.addStat(TransferWorker.statDownloadSpeed, currentBps, false);

                    time += elapse;
                    rate = 0;

                    if (task.totalSize > 0 && task.downloaded > 0 && task.speed > 0) {
                        // speed is in bytes per ms, so multiplying by 1000 gives bytes per second.
                        // For example, 1 MB left at 50 B/ms gives 20 s.
                        task.remainingSeconds = (task.totalSize - task.downloaded) / (task.speed * 1000);
                    }

                    int averageRate = (int) (task.sessionBytes / (currentTime - task.startTime));

                    // The interval speed is pulled back to the session average when it is below
                    // it, or more than twice the buffer size in KB above it.
                    if (task.speed < averageRate
                            || task.speed > averageRate + ((bs.length << 1) >> 10)) {
                        task.speed = averageRate;
                    }

                    if (task.type != 3) {
                        repaintIfVisible();
                    }
                    change = false;
                }

                long costtime = System.currentTimeMillis() - task.startTime;
                // large file downloading slowly for 30s: tell the user once
                if (costtime >= 30000L
                        && !StreamUtil.hasFlag(cloudFlags, 32)
                        && Settings.speedTipCount < 5
                        && task.totalSize >= 10 * 1024 * 1024
                        && task.speed < 50) {
                    cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 32);
                    Settings.speedTipCount++;
                    context.showMessage(Strings.getString(701));
                    Settings.save();
                    change = true;
                }
            }
            if (change) {
                // A final speed from the whole session is set when the last interval was not
                // measured.
                task.speed = (int) (task.sessionBytes / (currentTime - task.startTime));
                repaintIfVisible();
            }
        } catch (Throwable exception) {
            throw TransferScreen.<RuntimeException>rethrow(exception);
        }
    }

    /**
     * Sum of the bytes-per-ms speeds of every running task.
     */
    private static long totalDownloadSpeed() {
        int size = tasks.size();
        int total = 0;
        for (int i = 0; i < size; i++) {
            TransferTask task = (TransferTask) tasks.elementAt(i);
            if (task.state == 0) {
                total += task.speed;
            }
        }
        return total;
    }

    /**
     * Repaints only when this screen's view is the one on display. The change counter makes the
     * page draw again.
     */
    public final void repaintIfVisible() {
        if (context.getBrowserView() == AppContext.getInstance().transferTab) {
            context.getBrowserView().getCurrentPage().changeCount++;
            context.getBrowserView().repaint();
        }
    }

    /**
     * Items depend on whether a task row is focused and on the open tab. With no row focused only
     * the general items appear.
     */
    private final void buildOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new Menu(-122);
        } else {
            optionsMenu.clearItems();
        }
        byte[] action = getFocusedAction();
        if (action != null && action[0] == 55) {
            switch (currentTab) {
                case 1: {
                    optionsMenu.addPlainItem(Strings.getString(640), 10);
                    optionsMenu.addPlainItem(Strings.getString(641), 11);
                    optionsMenu.addPlainItem(Strings.getString(648), 1);
                    optionsMenu.addPlainItem(Strings.getString(643), 13);
                    optionsMenu.addPlainItem(Strings.getString(669), 19);
                    Menu sub = optionsMenu.addSubmenu(Strings.getString(642), 0);
                    sub.addPlainItem(Strings.getString(661), 32);
                    sub.addPlainItem(Strings.getString(662), 33);
                    optionsMenu.addPlainItem(Strings.getString(659), 17);
                    optionsMenu.addPlainItem(Strings.getString(660), 18);
                    return;
                }
                case 2: {
                    optionsMenu.addPlainItem(Strings.getString(666), 34);
                    optionsMenu.addPlainItem(Strings.getString(591), 3);
                    optionsMenu.addPlainItem(Strings.getString(648), 1);
                    optionsMenu.addPlainItem(Strings.getString(643), 13);
                    Menu sub = optionsMenu.addSubmenu(Strings.getString(642), 0);
                    sub.addPlainItem(Strings.getString(661), 32);
                    sub.addPlainItem(Strings.getString(662), 33);
                    optionsMenu.addPlainItem(Strings.getString(653), 14);
                    return;
                }
                case 3: {
                    optionsMenu.addPlainItem(Strings.getString(586), 65);
                    optionsMenu.addPlainItem(Strings.getString(591), 3);
                    optionsMenu.addPlainItem(Strings.getString(592), 68);
                    optionsMenu.addPlainItem(Strings.getString(643), 13);
                    optionsMenu.addPlainItem(Strings.getString(653), 14);
                    break;
                }
                case 4: {
                    optionsMenu.addPlainItem(Strings.getString(302), 106);
                    optionsMenu.addPlainItem(Strings.getString(303), 4);
                    optionsMenu.addPlainItem(Strings.getString(691), 5);
                    optionsMenu.addPlainItem(Strings.getString(688), 20);
                    optionsMenu.addPlainItem(Strings.getString(687), 6);
                    optionsMenu.addPlainItem(Strings.getString(689), -99);
                    optionsMenu.addPlainItem(Strings.getString(643), 13);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        optionsMenu.addPlainItem(Strings.getString(656), 16);
        optionsMenu.addPlainItem(Strings.getString(651), 2);
    }

    // reads the total from a "start-end/total" range value
    public static long parseTotalSize(String range) {
        // A missing header gives 0 and an unreadable one gives -1. For example, "bytes 0-99/1234"
        // gives 1234, and a trailing "/" or a "*" total gives -1.
        if (range == null) {
            return 0L;
        }
        long total = -1L;
        try {
            int index;
            if ((index = range.indexOf('/')) != -1 && index != range.length() - 1) {
                total = Long.parseLong(range.substring(index + 1, range.length()));
            }
        } catch (Exception e) {}
        return total;
    }

    /**
     * Takes the filename of an "attachment" Content-Disposition and removes one leading and one
     * trailing quote. For example, attachment; filename="a.zip" gives a.zip. It returns "" for
     * empty input and null when there is no attachment filename.
     */
    public static String parseFileName(String disposition) {
        if (StreamUtil.isEmpty(disposition)) {
            return "";
        }
        String name = null;
        String lower = disposition.toLowerCase();
        int index;
        if (lower.indexOf("attachment") != -1 && (index = lower.indexOf("filename=")) != -1) {
            String value = disposition.substring(index + 9, disposition.length());
            StringBuffer buffer = new StringBuffer(value.trim());
            // An empty value after "filename=", or a lone quote, gives no name.
            if (buffer.length() == 0) return name;
            if (buffer.charAt(0) == '"' || buffer.charAt(0) == '\'') {
                buffer.deleteCharAt(0);
            }
            if (buffer.length() == 0) return name;
            if (buffer.charAt(buffer.length() - 1) == '"' || buffer.charAt(buffer.length() - 1) == '\'') {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            name = buffer.toString();
            buffer.setLength(0);
        }
        return name;
    }

    /**
     * Renames the task's file to a unique form of name. A second attempt is made after cleanupName
     * when the first throws. Generated "unknow_file_" names are not used.
     */
    public static void renameTask(TransferTask task, String name) {
        if (task != null && !task.fileName.equals(name)) {
            int attempt = 0;
            while (++attempt <= 2) {
                try {
                    String newName = FileHandle.uniqueName(task.directory, name, false, true, null);
                    if (newName.startsWith("unknow_file_")) {
                        return;
                    }
                    if (task.file != null) {
                        task.file.renameTo(newName);
                    }
                    task.fileName = newName;
                    if (!task.file.exists()) {
                        task.file.createFile();
                    }
                    return;
                } catch (Exception e) {
                    name = FileHandle.cleanupName(name);
                }
            }
        }
    }

    public static boolean hasActiveDownloads() {
        for (int i = 0; i < tasks.size(); i++) {
            if (((TransferTask) tasks.elementAt(i)).state == 0) {
                return true;
            }
        }
        return false;
    }

    public final String queueUpload(String filename) {
        if (filename != null && filename.length() > 0) {
            uploadState = 1;
        }

        String session = new StringBuffer().append(Long.toString(
                System.currentTimeMillis())).append(
                uploadQueue.size()).toString();

        String[] element = new String[2];
        element[0] = session;
        element[1] = filename;
        uploadQueue.addElement(element);

        StringBuffer sb = new StringBuffer(20);
        sb.append("file|upload://");
        sb.append(uploadSn).append(':');
        sb.append(session).append(':');
        sb.append('0');

        return sb.toString();
    }

    /**
     * Writes data to a new file at to + from. A name starting with "/" is refused, and an existing
     * file is left as it is with a message.
     */
    public final void saveFile(String to, String from, byte[] data) {
        FileHandle file = null;
        OutputStream out = null;
        try {
            if (from.startsWith("/")) {
                throw new Exception(Strings.getString(615));
            }

            String path = new StringBuffer().append(to).append(from).toString();
            file = FileHandle.open(path, 3);
            if (!file.exists()) {
                file.createFile();
                out = file.openOutput();
                out.write(data);
                out.close();

                file.closeConnection();

                context.showMessage(Strings.getString(75));
                context.refreshFileList();
                return;
            }
            context.showMessage(Strings.getString(616));
        } catch (Exception e) {
            context.showFileError();
        } finally {
            // after a failed write, and for a file that was there already
            StreamUtil.close(out);
            StreamUtil.close(file);
        }
    }

    /**
     * Saves page to a new file through a buffered stream and records it as a saved-page task. An
     * existing file is not overwritten.
     */
    public final void savePage(String to, String from, Page page) {
        FileHandle filehandle = null;
        OutputStream os = null;
        DataOutputStream dos = null;
        FlushingByteBuffer fbos = null;
        try {
            filehandle = FileHandle.open(new StringBuffer().append(to).append(from.trim()).toString(), 3);
            if (!filehandle.exists()) {
                filehandle.createFile();
                context.refreshFileList();
                os = filehandle.openOutput();
                fbos = new FlushingByteBuffer(os);
                dos = new DataOutputStream(fbos);
                page.writeTo(dos);
                // Everything must be flushed before the task is added, so the listed file is
                // complete.
                fbos.flushBuffer();
                TransferScreen.instance.addLocalTask(to, from, 0, (byte) 2);
                savedPageCount++;
                // the form closes, as the download form does, and the message says it was saved
                context.resetDownloadState();
                context.showMessage(Strings.getString(637));
            } else {
                context.showMessage(Strings.getString(616));
            }
        } catch (Exception e) {
            context.showFileError();
        } finally {
            if (dos != null) {
                try { dos.close(); } catch (IOException e) { }
            }

            if (fbos != null) {
                try { fbos.close(); } catch (IOException e) { }
            }

            if (os != null) {
                try { os.close(); } catch (IOException e) { }
            }

            if (filehandle != null) {
                StreamUtil.close(filehandle);
            }
        }
    }

    /**
     * Sets a task's state. A finished task moves to the front of the list, and once more than 50
     * downloads are finished the oldest are dropped, scanning from the back.
     */
    public final void setState(TransferTask task, byte state) {
        task.state = state;
        if (task.state == 2) {
            tasks.removeElement(task);
            tasks.insertElementAt(task, 0);
            int finished = countFinished();
            // keep at most 50 finished downloads
            for (int index = tasks.size() - 1; finished > 50 && index >= 0; index--) {
                // Index 0 is the task that just finished, so the scan starts from the end, where
                // the oldest finished downloads are. Saved pages and imports are not counted.
                if (((TransferTask) tasks.elementAt(index)).type != 0) continue;
                if (((TransferTask) tasks.elementAt(index)).state == 2) {
                    tasks.removeElementAt(index);
                    finished--;
                }
            }
        }
        if (task.type != 3)
            repaintIfVisible();
    }

    /**
     * Keeps at most two downloads running. With task given, only that task is started when it is
     * queued. With null, up to two queued tasks are started in list order. A start that fails
     * marks the task as failed (3).
     */
    private synchronized void scheduleTasks(TransferTask task) {
        int running = 0;
        int[] queuedIndexes = new int[2];
        for (int i = 0; i < 2; i++)
            queuedIndexes[i] = -1;
        int count = 0;
        TransferTask t = null;
        for (int i = 0; i < tasks.size(); i++) {
            // Running imports do not use up a slot.
            if ((t = (TransferTask) tasks.elementAt(i)).state == 0 && t.type != 3) {
                running++;
            } else if (t.state == -1 && count < 2) {
                queuedIndexes[count++] = i;
            }
            if (running >= 2) {
                return;
            }
        }
        if (task != null) {
            if (task.state == -1) {
                try {
                    startTask(task);
                    return;
                } catch (Exception ex) {
                    task.state = 3;
                    return;
                }
            }
        } else {
            for (int i = 0; i < 2 - running; i++) {
                try {
                    // The state is checked again because the task may have changed since the scan.
                    if (queuedIndexes[i] >= 0 && (t = (TransferTask) tasks.elementAt(queuedIndexes[i])).state == -1) {
                        startTask((TransferTask) tasks.elementAt(queuedIndexes[i]));
                    }
                } catch (Exception ex1) {
                    t.state = 3;
                }
                t = null;
            }
        }
    }

    public static String getFileName(TransferTask task) {
        if (task == null)
            return "";
        return task.fileName;
    }

    public final String getSelectedFileName() {
        TransferTask task = getSelectedTask();
        if (task == null) {
            return "";
        }
        return task.fileName;
    }

    /**
     * A null task means the focused task.
     */
    public final boolean isUctFile(TransferTask task) {
        if (task == null)
            task = getSelectedTask();
        if (task == null) {
            return false;
        }
        return isUctPath(task.fileName);
    }

    public static boolean isUctPath(String path) {
        if (path == null)
            return false;
        String suffix;
        if (StreamUtil.isNotEmpty(suffix = FileHandle.getExtension(path))
                && suffix.toLowerCase().equals(".uct")) {
            return true;
        }
        return false;
    }

    /**
     * Imports the bytes through Settings. A non-negative result is the index to select.
     */
    private void importData(byte[] result, String param) {
        String mes;

        int idx = Settings.importFile(result, param);

        if (idx >= 0) {
            context.selectImported(idx);
            mes = Strings.getString(51);
        } else {
            mes = Strings.getString(52);
        }
        WebClient.context.showMessage(mes);
    }

    /**
     * Reads a whole file, or returns null when it is larger than the platform limit or when
     * reading fails.
     */
    public static byte[] readFile(String path) {
        InputStream in = null;
        FileHandle handle = null;
        byte[] temp = null;
        try {
            handle = FileHandle.open(path, 3);
            if (handle.getFileSize() > Platform.getInstance().getMaxFileSize()) {
                return null;
            }
            in = handle.openInput();
            temp = StreamUtil.readAll(in, -1, 2048);
        } catch (Exception ex) {
        } finally {
            StreamUtil.closeInput(in);
            StreamUtil.closeFile(handle);
        }
        return temp;
    }

    public final void openTask(TransferTask task) {
        if (task == null) {
            return;
        }
        openFile(new StringBuffer().append(task.directory).append(task.fileName).toString(), (FileBrowser) null);
    }

    /**
     * .uct files are imported, .uhtml pages open in the browser and images open in a viewer. Other
     * files go to the platform content handler when there is one.
     */
    public final void openFile(String path, FileBrowser browser) {
        if (StreamUtil.isEmpty(path)) {
            return;
        }

        if (isUctPath(path)) {
            if (path != null) {
                importData(readFile(path), path);
            }
            return;
        }
        if (FileHandle.getExtension(path).equals(".uhtml")) {
            if (browser != null)
                browser.restoreCurrentPath();
            context.openLocalPage(path);
            return;
        }
        if (isImage(path)) {
            if (browser != null) {
                browser.showImageViewer((byte) 0);
                return;
            }
            BrowserTab l1 = new BrowserTab(context);
            byte[] data = readFile(path);
            context.loadImage(l1, data, path);

            l1.rightSoftKey = new SoftKey(Strings.getString(432), (short) 24);
            l1.context = null;
            context.pushLayer(l1, (Menu) null, (Object) null);
            return;
        }
        if (Platform.hasContentHandler()) {
            if (Platform.useLaunchHandler()) {
                new ZUCContentHandler();
                ZUCContentHandler.handleContent(path);
                return;
            }
            if (Platform.useOpenHandler()) {
                new ZUCContentHandler();
                ZUCContentHandler.openContent(path);
            }
        }
    }

    public static boolean isImage(String path) {
        String suffix = FileHandle.getExtension(path);
        if (StreamUtil.endsWithIgnoreCase(suffix, "png") || StreamUtil.endsWithIgnoreCase(suffix, "gif")
                || StreamUtil.endsWithIgnoreCase(suffix, "bmp")
                || ((StreamUtil.endsWithIgnoreCase(suffix, "jpg") || StreamUtil.endsWithIgnoreCase(suffix, "jpeg"))
                        && Platform.supportsJpeg())) {
            return true;
        }

        return false;
    }

    public final boolean isTaskFocused() {
        byte[] action;
        if ((action = getFocusedAction()) != null && action[0] == 55) {
            return true;
        } else
            return false;
    }

    /**
     * Type 3 asks about saved pages. 1 and 2 ask about unfinished or finished tasks of any other
     * type.
     */
    public static boolean hasTasks(int taskType) {
        for (int i = 0; i < tasks.size(); i++) {
            TransferTask task = (TransferTask) tasks.elementAt(i);
            if (taskType == 3) {
                if (task != null && task.type == 2) {
                    return true;
                }
            } else {
                if (task != null && task.type != 2) {
                    if ((taskType == 1 && task.state != 2)
                            || (taskType == 2 && task.state == 2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isCloudLoggedIn() {
        return StreamUtil.hasFlag(cloudFlags, 1);
    }

    /**
     * Adds a cloud task from an "ext:dwo_new:" link carrying kind|url|name|size|extra|referer,
     * with url, extra and referer URL-encoded. It is shown at once and sent as an add request
     * (type 2, state 9).
     */
    public final void addCloudTask(String lp) {
        ensureCloudThread();
        lastCloudActivity = System.currentTimeMillis();
        TransferTask task = new TransferTask();
        task.id = ++lastTaskId;
        String[] fields = StreamUtil.split(lp.substring(lp.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|");
        task.setKind(StreamUtil.parseNumber(fields[0]));
        task.url = decode(fields[1]);
        task.name = fields[2];
        task.totalSize = StreamUtil.parseNumber(fields[3]);
        task.extra = decode(fields[4]);
        task.referer = decode(fields[5]);
        task.type = 1;
        pendingCloudTasks.addElement(task);
        cloudTasks.addElement(task);
        tasks.insertElementAt(task, 0);
        sendCloudRequest(task, (byte) 2, (byte) 9);
        // Setting the count to 5 stops the slow download hint from being shown again.
        Settings.speedTipCount = 5;
        Settings.save();
    }

    /**
     * Returns the input unchanged when it cannot be decoded.
     */
    private static String decode(String param) {
        try {
            return StreamUtil.urlDecode(param, "UTF-8");
        } catch (Exception e1) {
            return param;
        }
    }

    /**
     * Stores the delete-file choice in the request bytes, then sends a delete request (type 3,
     * state 11) for the focused task.
     */
    private void deleteCloudTask(TransferTask task, boolean remove) {
        lastCloudActivity = System.currentTimeMillis();
        if (task == null) {
            return;
        }
        ((byte[]) ((Object[]) task.attachment)[1])[2] = (byte) (remove ? 1 : 0);
        sendCloudRequest(null, (byte) 3, (byte) 11);
    }

    /**
     * Asks for the list only when no request is waiting, so the timer cannot pile up list
     * requests.
     */
    private void requestCloudList() {
        ensureCloudThread();
        if (cloudRequests.size() == 0) {
            TransferTask task = new TransferTask();
            task.id = ++lastTaskId;
            sendCloudRequest(task, (byte) 1, (byte) 5);
        }
    }

    /**
     * With no task given, the request is for the focused task. The request type is byte 0 of the
     * attachment's byte array, and state is what the row shows until the reply.
     */
    private void sendCloudRequest(TransferTask task, byte type, byte state) {
        TransferTask target = task == null ? getSelectedTask() : task;
        ((byte[]) ((Object[]) target.attachment)[1])[0] = type;
        target.state = state;
        synchronized (cloudRequests) {
            cloudRequests.addElement(target);
            cloudRequests.notifyAll();
        }
    }

    /**
     * Cloud thread body. It waits for requests, sends up to 10 in one POST and tries up to 3
     * times. It runs until flag 2 is cleared, then removes every cloud task and resets the cloud
     * fields.
     */
    public final void runCloudLoop() {
        while (StreamUtil.hasFlag(cloudFlags, 2)) {
            try {
                int size;
                synchronized (cloudRequests) {
                    // A single wait. notifyAll from sendCloudRequest or a spurious wakeup both
                    // lead to a fresh size check.
                    if (cloudRequests.size() == 0) {
                        cloudRequests.wait();
                    }
                    size = cloudRequests.size();
                }
                if (!StreamUtil.hasFlag(cloudFlags, 2)) {
                    break;
                }
                cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 4);
                refreshCloudTab();
                byte attempts = 0;
                HttpConnection connection = null;
                OutputStream stream = null;
                ResponseStream response = null;
                DataInputStream input = null;
                int count = size > 10 ? 10 : size;
                byte[] body = buildCloudRequest(count);
                while (attempts < 3) {
                    try {
                        String[] server = StreamUtil.splitAddress(Mode.cloudServer);
                        (connection = TransferWorker.openConnection("http://", server[0], server[1])).setRequestMethod("POST");
                        connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                        (stream = connection.openOutputStream()).write(body);
                        int responseCode = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        // Only a 200 reply of application/octet-stream counts. Anything else uses
                        // up an attempt.
                        if (responseCode != 200 || !"application/octet-stream".equals(contentType)) {
                            attempts++;
                            continue;
                        }
                        response = TransferWorker.openResponse(connection, new int[1]);
                        input = new DataInputStream(response);
                        parseCloudResponse(input);
                        break;
                    } catch (Exception e) {
                        attempts++;
                    } finally {
                        StreamUtil.closeResponse(response);
                        StreamUtil.closeInput(input);
                        StreamUtil.closeOutput(stream);
                        StreamUtil.closeConnection(connection);
                    }
                }
                // After three failures the sent requests are dropped and marked with state 10.
                // Flag 16 is set only when no request has ever succeeded.
                if (attempts >= 3) {
                    // Removes from the front count entries, which are the ones that were sent.
                    // Requests added meanwhile are at the end and stay queued.
                    for (int i = count - 1; i >= 0; i--) {
                        TransferTask task = (TransferTask) cloudRequests.elementAt(i);
                        cloudRequests.removeElementAt(i);
                        task.state = 10;
                    }
                    this.cloudCursor = null;
                    if (!StreamUtil.hasFlag(cloudFlags, 8)) {
                        cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 16);
                    }
                } else {
                    cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 8);
                    cloudFlags = (byte) StreamUtil.clearFlag(cloudFlags, 16);
                }
                int remaining;
                if ((remaining = cloudRequests.size()) > 0) {
                    for (int i = remaining - 1; i >= 0; i--) {
                        // Requests sent three times or more are dropped, whatever the outcome.
                        if (((TransferTask) cloudRequests.elementAt(i)).getRetryCount() >= 3) {
                            cloudRequests.removeElementAt(i);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                cloudFlags = (byte) StreamUtil.clearFlag(cloudFlags, 4);
                refreshCloudTab();
            }
        }
        removeCloudTasks(tasks);
        this.cloudCursor = null;
        this.cloudToken = null;
        this.cloudLinkText = null;
        this.cloudLinkUrl = null;
        cloudTasks = null;
        this.pendingCloudTasks = null;
        this.cloudRequests = null;
    }

    /**
     * Builds "UCLX", version 2, 1 and 10 zero bytes, followed by the encoded node chain for the
     * first count requests. Each request sent counts as one more try. Any failure returns null.
     */
    private byte[] buildCloudRequest(int count) {
        try {
            ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(headerStream);
            header.write(StreamUtil.getBytes("UCLX"));
            header.writeByte(2);
            header.writeByte(1);
            header.write(new byte[10]);
            byte[] head = headerStream.toByteArray();
            StreamUtil.closeOutput(headerStream);
            StreamUtil.closeOutput(header);
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bodyStream);
            DataNode request = null;
            try {
                TransferTask first = (TransferTask) cloudRequests.elementAt(0);
                first.setRetryCount(first.getRetryCount() + 1);
                DataNode node = createCloudNode(first);
                request = Mode.createRequest(node);
                for (int i = 1; i < count; i++) {
                    TransferTask task = (TransferTask) cloudRequests.elementAt(i);
                    task.setRetryCount(task.getRetryCount() + 1);
                    DataNode next = createCloudNode(task);
                    node.next = next;
                    node = next;
                }
                NodeCodec.write(body, request);
            } catch (IOException e) {
            } finally {
                StreamUtil.releaseNode(request);
            }
            byte[] payload = StreamUtil.encode(bodyStream.toByteArray());
            StreamUtil.closeOutput(bodyStream);
            StreamUtil.closeOutput(body);
            return StreamUtil.concatBytes(head, payload);
        } catch (Throwable t) {
            return null;
        }
    }

    private DataNode createCloudNode(TransferTask task) {
        if (task != null) {
            // Request types 1 to 6 are list, add, delete, resume, pause and rename.
            switch ((byte) task.getRequestType()) {
                case 1:
                    return Mode.createListRequest(String.valueOf(task.id), cloudCursor, cloudToken, cloudVersion);
                case 2:
                    return Mode.createAddRequest(String.valueOf(task.id), StreamUtil.getBytes(task.url),
                            StreamUtil.getBytes(task.extra), StreamUtil.getBytes(task.referer),
                            StreamUtil.getBytes(task.name), task.totalSize, task.reportedSize, task.getKind());
                case 3:
                    return Mode.createDeleteRequest(String.valueOf(task.id), task.getCloudId(),
                            ((byte[]) ((Object[]) task.attachment)[1])[2]);
                case 4:
                    return Mode.createResumeRequest(String.valueOf(task.id), task.getCloudId());
                case 5:
                    return Mode.createPauseRequest(String.valueOf(task.id), task.getCloudId());
                case 6:
                    return Mode.createRenameRequest(String.valueOf(task.id), task.getCloudId(), StreamUtil.getBytes(task.name));
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Reads a reply that starts with the header used in buildCloudRequest. It updates the token,
     * the cursor, the task list, the link and the login state, then copies the tasks into tasks
     * and starts or stops the 10 s refresh. Errors end parsing and leave whatever was already
     * applied.
     */
    private void parseCloudResponse(DataInputStream stream) {
        ByteArrayOutputStream rawStream = null;
        ByteArrayInputStream bodyStream = null;
        try {
            byte[] magic = new byte[4];
            stream.read(magic);
            if (!new String(magic).toUpperCase().equals("UCLX")) {
                return;
            }
            byte version = stream.readByte();
            if (stream.readByte() != 1) {
                return;
            }
            stream.skip(10L);
            if (version == 2 || version == 1) {
                rawStream = new ByteArrayOutputStream();
                int read;
                while ((read = stream.read()) >= 0) {
                    rawStream.write(read);
                }
                byte[] raw = rawStream.toByteArray();
                int headerSize = StreamUtil.detectHeaderLength(raw);
                // For versions 1 and 2 the rest of the reply is read whole and its leading header
                // removed. A 10-byte header means 8 bytes are skipped, and any other size means 2.
                int offset = headerSize == 10 ? 8 : 2;
                bodyStream = new ByteArrayInputStream(raw, offset, raw.length - headerSize);
                stream = new DataInputStream(bodyStream);
            }
            DataNode response = Mode.createResponse();
            NodeCodec.read(stream, response);
            DataNode list;
            if ((list = NodeCodec.getChild(response, 0)).status == 0) {
                cloudToken = readText(NodeCodec.getChild(list, 1));
                DataNode item;
                // The list is rebuilt from scratch when the reply has items, or when it has none
                // and no token.
                if ((item = NodeCodec.getChild(list, 0)).status == 0 || item.status == -1 && StreamUtil.isEmpty(cloudToken)) {
                    cloudTasks.removeAllElements();
                }
                for (; item != null && item.status == 0; item = item.next) {
                    TransferTask task = new TransferTask();
                    task.id = ++lastTaskId;
                    task.type = 1;
                    DataNode idNode;
                    TransferTask parsed;
                    if ((idNode = NodeCodec.getChild(item, 0)) != null && idNode.value != null) {
                        String cloudId = (String) idNode.value;
                        ((Object[]) task.attachment)[3] = cloudId;
                        DataNode stateNode = NodeCodec.getChild(item, 1);
                        // Server states are stored offset by 4 so they do not clash with the
                        // download states -1 to 3. A missing state becomes 4.
                        task.state = stateNode != null && stateNode.value != null
                                ? (byte) (((Integer) stateNode.value).intValue() + 4)
                                : (byte) 4;
                        DataNode progressNode;
                        if ((progressNode = NodeCodec.getChild(item, 2)) != null && progressNode.value != null) {
                            byte progress = ((Integer) progressNode.value).byteValue();
                            ((byte[]) ((Object[]) task.attachment)[1])[3] = progress;
                        }
                        String path = readString(NodeCodec.getChild(item, 3), null);
                        ((Object[]) task.attachment)[2] = path;
                        task.url = readString(NodeCodec.getChild(item, 4), null);
                        task.extra = readString(NodeCodec.getChild(item, 5), null);
                        task.referer = readString(NodeCodec.getChild(item, 6), null);
                        task.name = readString(NodeCodec.getChild(item, 7), null);
                        task.totalSize = readInt(NodeCodec.getChild(item, 8), 0);
                        task.startTime = readInt(NodeCodec.getChild(item, 9), 0);
                        task.remainingSeconds = readInt(NodeCodec.getChild(item, 10), 0);
                        task.setKind((byte) readInt(NodeCodec.getChild(item, 11), task.getKind()));
                        DataNode timeNode = NodeCodec.getChild(item, 12);
                        int waitTime = readInt(timeNode, 0);
                        ((int[]) ((Object[]) task.attachment)[0])[0] = waitTime;
                        // percent is read from the same node as the wait time.
                        task.percent = readInt(timeNode, 0);
                        task.reportedSize = StreamUtil.toNumber(readText(NodeCodec.getChild(item, 15)));
                        parsed = task;
                    } else {
                        parsed = null;
                    }
                    if (parsed != null) {
                        cloudTasks.addElement(parsed);
                    }
                }
                this.cloudCursor = readText(NodeCodec.getChild(list, 3));
                DataNode linkNode;
                if ((linkNode = NodeCodec.getChild(list, 2)).status == 0) {
                    cloudLinkText = readString(NodeCodec.getChild(linkNode, 0), cloudLinkText);
                    cloudLinkUrl = readString(NodeCodec.getChild(linkNode, 1), cloudLinkUrl);
                } else if (StreamUtil.isEmpty(this.cloudCursor)) {
                    cloudLinkText = null;
                    cloudLinkUrl = null;
                }
            }
            DataNode result = NodeCodec.getChild(response, 1);
            while (result != null && result.status == 0) {
                int code;
                // Result code 2 means logged out. Cloud tasks are removed and the login URL is
                // kept. Any other code marks the session as logged in.
                if ((code = ((Integer) NodeCodec.getChild(result, 1).value).intValue()) == 2) {
                    // logged out
                    removeCloudTasks(tasks);
                    cloudTasks.removeAllElements();
                    cloudFlags = (byte) StreamUtil.clearFlag(cloudFlags, 1);
                    cloudLoginUrl = readString(NodeCodec.getChild(result, 3), cloudLoginUrl);
                } else {
                    cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 1);
                }
                String requestId = (String) NodeCodec.getChild(result, 2).value;
                // Codes 1 and 3 allow the request to be sent again, up to two further tries. Other
                // codes remove it.
                if (code != 1 && code != 3) {
                    removeById(cloudRequests, requestId);
                } else {
                    TransferTask request;
                    if ((request = findById(cloudRequests, requestId)) != null) {
                        if (request.getRetryCount() >= 2) {
                            removeById(cloudRequests, requestId);
                        } else {
                            request.setRetryCount(request.getRetryCount() + 1);
                        }
                    }
                }
                switch (code) {
                    case 4:
                        AppContext.getInstance().showMessage(Strings.getString(702));
                        break;
                    case 5:
                        AppContext.getInstance().showMessage(Strings.getString(703));
                        break;
                    case 6:
                        AppContext.getInstance().showMessage(Strings.getString(704));
                        break;
                    case 7:
                        AppContext.getInstance().showMessage(Strings.getString(705));
                        break;
                    default:
                        break;
                }
                removeById(pendingCloudTasks, requestId);
                cloudVersion = readInt(NodeCodec.getChild(result, 4), cloudVersion);
                result = result.next;
            }
            int pending;
            // Added tasks not yet listed by the server stay at the top while logged in. Ones that
            // failed (state 10) are dropped.
            if ((pending = pendingCloudTasks.size()) > 0) {
                for (int i = pending - 1; i >= 0; i--) {
                    TransferTask task;
                    if ((task = (TransferTask) pendingCloudTasks.elementAt(i)).state == 10) {
                        pendingCloudTasks.removeElementAt(i);
                    } else if (StreamUtil.hasFlag(cloudFlags, 1) && cloudTasks.indexOf(task) < 0) {
                        cloudTasks.insertElementAt(task, 0);
                    }
                }
            }
            int requestCount = cloudRequests.size();
            for (int i = 0; i < requestCount; i++) {
                TransferTask request;
                TransferTask match;
                // Rows with a request waiting show the request's state rather than the server's.
                if ((request = (TransferTask) cloudRequests.elementAt(i)).getRequestType() != 2
                        && (match = findByCloudId(cloudTasks, request.getCloudId())) != null) {
                    match.state = request.state;
                }
            }
            if (StreamUtil.hasFlag(cloudFlags, 1)) {
                removeCloudTasks(tasks);
                int count = cloudTasks.size();
                boolean active = false;
                for (int i = 0; i < count; i++) {
                    TransferTask task;
                    // States other than 4 and 7 mean work is still going on, which keeps the
                    // refresh timer running.
                    if ((task = (TransferTask) cloudTasks.elementAt(i)).state != 4 && task.state != 7) {
                        active = true;
                    }
                    tasks.addElement(task);
                }
                if (active) {
                    // The timer starts only while the cloud tab is open and logged in, every 10 s
                    // after a 10 s delay.
                    if (currentTab == 4 && StreamUtil.hasFlag(cloudFlags, 1) && refreshTimer == null) {
                        refreshTimer = new Timer();
                        lastCloudActivity = System.currentTimeMillis();
                        refreshTimer.schedule(new ScreenTimerTask(3, this), 10000L, 10000L);
                    }
                } else {
                    cancelTimer();
                }
            }
        } catch (Exception e) {
        } finally {
            StreamUtil.closeInput(bodyStream);
            StreamUtil.closeOutput(rawStream);
        }
    }

    /**
     * Removes every cloud task, walking backwards so indexes stay valid.
     */
    private static void removeCloudTasks(Vector list) {
        int size;
        if (list != null && (size = list.size()) > 0) {
            size--;
            for (; size >= 0; size--) {
                if (((TransferTask) list.elementAt(size)).type == 1) {
                    list.removeElementAt(size);
                }
            }
        }
    }

    /**
     * Byte values are read as UTF-8. A missing node or value gives defaultValue.
     */
    private static String readString(DataNode node, String defaultValue) {
        if (node != null && node.value != null) {
            return StreamUtil.decodeUtf8((byte[]) node.value);
        }
        return defaultValue;
    }

    private static String readText(DataNode node) {
        if (node != null && node.value != null) {
            return (String) node.value;
        }
        return null;
    }

    private static int readInt(DataNode node, int defaultValue) {
        if (node != null && node.value != null) {
            return ((Integer) node.value).intValue();
        }
        return defaultValue;
    }

    private static TransferTask findByCloudId(Vector list, String cloudId) {
        if (StreamUtil.isEmpty(cloudId)) {
            return null;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TransferTask task = (TransferTask) list.elementAt(i);
            if (cloudId.equals(task.getCloudId())) {
                return task;
            }
        }
        return null;
    }

    private static TransferTask findById(Vector list, String id) {
        if (StreamUtil.isEmpty(id)) {
            return null;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TransferTask task = (TransferTask) list.elementAt(i);
            if (id.equals(String.valueOf(task.id))) {
                return task;
            }
        }
        return null;
    }

    /**
     * Removes only the first task whose id matches.
     */
    private static boolean removeById(Vector list, String id) {
        if (StreamUtil.isEmpty(id)) {
            return false;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (id.equals(String.valueOf(((TransferTask) list.elementAt(i)).id))) {
                list.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    private void cancelTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Creates the cloud lists once and starts the loop thread again when it is missing or has
     * ended, setting flag 2 so the loop keeps running.
     */
    private void ensureCloudThread() {
        if (cloudRequests == null) {
            cloudRequests = new Vector();
            pendingCloudTasks = new Vector();
            cloudTasks = new Vector();
        }

        if (cloudThread == null || !cloudThread.isAlive()) {
            cloudFlags = (byte) StreamUtil.setFlag(cloudFlags, 2);
            cloudThread = new Worker(23, this);
            cloudThread.start();
        }
    }

    /**
     * Timer tick. The timer is stopped after 60 s with no cloud activity. No refresh is made while
     * the save page is showing.
     */
    public final void onTimer() {
        try {
            if (System.currentTimeMillis() - lastCloudActivity >= 60000L) {
                cancelTimer();
                return;
            }

            // Compared by reference, so only this interned literal matches.
            if (context.getBrowserView().getCurrentPage().url == "ext:dwsave") {
                return;
            }
            requestCloudList();
        } catch (Exception err) {
        }
    }

    public final void showCloudTab() {
        showTab(4);
    }

    /**
     * The play code is the URL encoded as hex, sent along with the URL itself.
     */
    private void playSelected() {
        TransferTask task = getSelectedTask();
        char[] coder = StreamUtil.toHexChars(StreamUtil.encode(StreamUtil.encodeString(task.url, "utf-8")));
        StringBuffer sb = new StringBuffer();
        sb.append(task.url).append("&").append("play_code=").append(String.valueOf(coder))
                .append("&").append("play_from=java");

        context.playMedia(sb.toString());
    }

    /**
     * Reads the "fn" field of the rename dialog, sets it on the focused task and sends a rename
     * request.
     */
    public final void submitRename() {
        Page page = context.getBrowserView().getCurrentPage();
        if (page == null)
            return;
        String[][] args = page.view.getFormValues();

        for (int i = 0; i < args[0].length; i++) {
            if ("fn".equals(args[0][i])) {
                String newName = args[1][i];
                lastCloudActivity = System.currentTimeMillis();
                getSelectedTask().name = newName;
                sendCloudRequest(null, (byte) 6, (byte) 9);
                return;
            }
        }
    }

    /**
     * Rebuilds the cloud tab only while it is open. The focused row is kept unless the focus is on
     * a tab header.
     */
    private void refreshCloudTab() {
        if (currentTab == 4) {
            Page page = context.getBrowserView().getCurrentPage();

            byte[] cmd = page.getFocusedAction();
            if (cmd != null && cmd[0] != 56)
                focusIndex = page.focusedIndex;
            rebuild(4, false);
        }
    }

    /**
     * Records an existing file as a finished task of the given type, at the front of the list, and
     * saves the list.
     */
    public final void addLocalTask(String action, String filehandle, int size, byte fileType) {
        TransferTask task = new TransferTask((byte) 0);
        task.id = ++TransferScreen.lastTaskId;
        task.type = fileType;
        task.fileName = filehandle;
        task.directory = action;
        task.totalSize = size;
        task.state = 2;
        TransferScreen.tasks.insertElementAt(task, 0);
        saveTasks(tasks, true);
        refreshAsync();
    }

    /**
     * Matches on the directory plus the file name. Only the first match is removed.
     */
    public final boolean removeSavedPage(String path) {
        TransferTask task = null;
        int taskSize = TransferScreen.tasks.size();

        for (int i = 0; i < taskSize; i++) {
            task = (TransferTask) TransferScreen.tasks.elementAt(i);
            if (task.type == 2) {
                StringBuffer action = new StringBuffer();
                action.append(task.directory).append(task.fileName);
                if (path.equals(action.toString())) {
                    TransferScreen.tasks.removeElement(task);
                    TransferScreen.savedPageCount--;
                    saveTasks(tasks, true);
                    refreshAsync();
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean renameSavedPage(String src, String dst) {
        TransferTask task;
        int taskSize = TransferScreen.tasks.size();
        for (int i = 0; i < taskSize; i++) {
            task = (TransferTask) TransferScreen.tasks.elementAt(i);
            if (task.type == 2) {
                StringBuffer action = new StringBuffer();
                action.append(task.directory).append(task.fileName);
                if (src.equals(action.toString())) {
                    task.fileName = dst;
                    saveTasks(tasks, true);
                    refreshAsync();
                    return true;
                }
            }
        }
        return false;
    }

    // lets checked exceptions from the stream pass through an undeclared method
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** addTask for callers that declare no exception: a failure (such as "exist") still passes out unchanged. */
    public static TransferTask enqueue(String[] task, String dir, byte type) {
        try {
            return addTask(task, folder(dir), type);
        } catch (Exception e) {
            throw TransferScreen.<RuntimeException>rethrow(e);
        }
    }

    /** Queues a task made elsewhere (event 74, download anyway) and starts it when a slot is free. */
    public final void addTask(TransferTask task) {
        if (!tasks.contains(task)) {
            tasks.addElement(task);
        }
        setState(task, (byte) -1);
        scheduleTasks(task);
        refreshAsync();
    }

    public final void saveFileToFolder(String to, String from, byte[] data) {
        saveFile(folder(to), from, data);
    }

    public final void addLocalTaskInFolder(String dir, String name, int size, byte type) {
        addLocalTask(folder(dir), name, size, type);
    }

    public final void savePageToFolder(String to, String from, Page page) {
        savePage(folder(to), from, page);
    }

    /** The folder a path stands for: "/", the default shown as "Phone memory", is the phone's first root. */
    static String folder(String path) {
        if ("/".equals(path)) {
            String[] roots = new MidpFileConnection().listRoots();
            return roots.length > 0 ? "/" + roots[0] : path;
        }
        return path;
    }

    /**
     * At exit the list is written as it is then (finished, deleted, renamed tasks and the folders
     * too), not only while a download runs: whenever the manager's screen read it in.
     */
    public static boolean tasksLoaded() {
        return instance.taskMenus != null;
    }

    // ---- BaseScreen's hooks: the tab hands this screen its page, keys and menu keys ----

    /** Fills the page with the four tabs, the open one expanded. */
    public final void reload(Page page) {
        buildPage(page, currentTab);
    }

    /** A key of the tab: handleCommand; what it leaves goes back to the tab. */
    public final void dispatchEvent(int code, int action, int[] extra) {
        handleCommand(code, action, extra);
    }

    /** While a menu of this screen is up it takes the keys. */
    public final boolean handleKey(int keyCode, int action) {
        Menu menu = context.getDialog();
        if (menu == null || !menu.visible) {
            menu = context.overlayMenu;
        }
        return menu != null && menu.visible && menu.handleKey(keyCode, action);
    }
}
