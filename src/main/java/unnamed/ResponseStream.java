package unnamed;

import java.io.IOException;
import java.io.InputStream;

// The body of an HTTP reply: it ends after the announced Content-Length, or at the end of the connection when none was given.
public final class ResponseStream extends InputStream {

    private InputStream in;
    /** Bytes still announced, or -1 when the length is unknown. */
    private long remaining;

    public ResponseStream(InputStream in, long length) {
        this.in = in;
        this.remaining = length;
    }

    public final int read() throws IOException {
        // Once the announced length is used up, or after close, reads report the end without
        // touching the connection.
        if (remaining == 0 || in == null) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (remaining == 0 || in == null) {
            return -1;
        }
        // Caps the read at the bytes still announced, so bytes after the body stay unread; an
        // unknown length (-1) sets no cap.
        if (remaining > 0 && len > remaining) {
            len = (int) remaining;
        }
        int n = in.read(buf, off, len);
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    /**
     * An unknown length stays -1 and never counts down.
     */
    private void advance(int n) {
        if (remaining > 0) {
            remaining -= n;
        }
    }

    public final int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    /**
     * Clearing the stream makes later reads return -1 and available 0; a second close does
     * nothing.
     */
    public final void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
