package unnamed;

import java.io.ByteArrayOutputStream;

// One entry of the download manager: a download, a cloud task, a saved page or a .uct import.
public final class TransferTask {

    public String url;
    public String referer;
    public String extra;
    public String name;
    public String fileName;
    public String directory;
    public String contentType;
    public int id;
    /** Bit 1: stop without asking; bit 2: ":lnk" download; bit 8: POST download. */
    public byte options;
    /** Local: -1 queued, 0 running, 1 paused, 2 finished, 3 failed; cloud: server state + 4 and the pending states. */
    public byte state = -1;
    /** 0 download, 1 cloud task, 2 saved page, 3 .uct import. */
    public byte type;
    public int downloaded;
    public int totalSize;
    /** Bytes per millisecond. */
    public int speed;
    public long sessionBytes;
    public long startTime;
    public int remainingSeconds;
    public int percent;
    public long reportedSize;
    public byte[] postData;
    public FileHandle file;
    /**
     * The TransferWorker of a running local task; for a cloud task an Object[4] of
     * {int[]{wait time}, byte[]{request type, retry count, delete-file flag, progress}, path, cloud id}.
     */
    public Object attachment;
    /** The body of a .uct import. */
    public ByteArrayOutputStream data;
    private int kind;

    /** A cloud task. */
    public TransferTask() {
        // The cloud constructor fills all four slots so the cloud getters can cast without checks.
        // A local task's attachment is a TransferWorker or null, so getCloudId and the
        // request-byte getters throw ClassCastException on it.
        attachment = new Object[]{new int[1], new byte[4], null, null};
    }

    public TransferTask(byte type) {
        this.type = type;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getCloudId() {
        return (String) ((Object[]) attachment)[3];
    }

    public int getRequestType() {
        return requestBytes()[0];
    }

    public int getRetryCount() {
        return requestBytes()[1];
    }

    public void setRetryCount(int count) {
        // The cast keeps the low 8 bits, so a count above 127 reads back negative.
        requestBytes()[1] = (byte) count;
    }

    /** The progress byte the service gives a cloud task; 0 for other tasks. */
    public int getProgress() {
        // Only this getter checks the attachment's type, so it alone is callable on any task.
        return attachment instanceof Object[] ? requestBytes()[3] : 0;
    }

    private byte[] requestBytes() {
        return (byte[]) ((Object[]) attachment)[1];
    }
}
