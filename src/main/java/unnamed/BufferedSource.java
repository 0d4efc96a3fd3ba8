/*
 * Wraps another InputStream and serves reads from a 2048-byte array, going back to the source only
 * once every buffered byte has been used.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// An InputStream that reads its source in blocks of 2 KB (CLDC has no BufferedInputStream).
public final class BufferedSource extends InputStream {

    private final InputStream in;
    private final byte[] buf = new byte[2048];
    private int pos;
    private int count;

    public BufferedSource(InputStream in) {
        this.in = in;
    }

    private boolean fill() throws IOException {
        if (pos < count) {
            return true;
        }
        pos = 0;
        // On end of stream this sets count to -1, so the next check of pos < count fails and the
        // source is asked again.
        count = in.read(buf, 0, buf.length);
        return count > 0;
    }

    public int read() throws IOException {
        return fill() ? buf[pos++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A call never spans a refill: with 100 bytes requested and 30 buffered, it returns 30.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        // Buffered bytes plus what the source itself reports.
        return count - pos + in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
