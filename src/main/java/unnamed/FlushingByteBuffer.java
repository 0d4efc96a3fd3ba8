/*
 * A ByteArrayOutputStream whose internal array can be read directly and which, when built around a
 * sink stream, writes its contents to that sink and empties itself once 10240 or more bytes are
 * held. Both write methods grow the array by doubling and then check the threshold. flushBuffer
 * sends whatever is left.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FlushingByteBuffer extends ByteArrayOutputStream {
    private OutputStream sink = null;
    /**
     * Only the sink constructor sets this to 1, so buffers from the other constructors never flush
     * on their own.
     */
    private byte autoFlush;
    
    public FlushingByteBuffer () {}
    
    public FlushingByteBuffer (int size)
    { super (size); }
    
    public FlushingByteBuffer (OutputStream stream) {
        sink = stream;
        autoFlush = 1;
    }
    
    /**
     * Returns the live array itself; only the first size() bytes are valid, and later writes may
     * replace it with a larger one.
     */
    public final byte[] getBuffer()
    { return buf; }
    
    public final void write (int b) {
        int newCount = count + 1;
        ensureCapacity (newCount);
        buf[count] = (byte) b;
        count = newCount;
        
        if (autoFlush == 1 && sink != null) {
            // A flush error reaches the caller, whose stream has failed.
            try { flushIfFull(); }
            catch (IOException e) { throw new RuntimeException(e.toString()); }
        }
    }
    
    public final void write (byte data[], int offset, int length) {
        
        // The last test catches an offset + length sum that overflows int into a negative value.
        if ( offset < 0 || offset > data.length
        ||  length < 0 || offset + length > data.length || offset + length < 0)
            throw new IndexOutOfBoundsException();
        if (length == 0)
            return;
        
        int newCount = count + length;
        ensureCapacity (newCount);
        System.arraycopy (data, offset, buf, count, length);
        count = newCount;
        
        if (autoFlush == 1 && sink != null) {
            try { flushIfFull(); }
            catch (IOException e) { throw new RuntimeException(e.toString()); }
        }
    }
    
    /**
     * Grows to twice the current size or to the needed size, whichever is larger; a 32-byte array
     * needing 33 becomes 64. If doubling fails for lack of memory, it retries with only the needed
     * size plus 1024.
     */
    private void ensureCapacity (int minCapacity){
        if (minCapacity > buf.length) {
            byte tmp[];
            try {
                tmp = new byte[Math.max (buf.length << 1, minCapacity)];
            } catch (OutOfMemoryError e) {
                tmp = new byte[minCapacity + 1024];}
            System.arraycopy (buf, 0, tmp, 0, count);
            buf = tmp;
        }
    }
    
    private void flushIfFull() throws IOException {
        // Checked only after a whole write, so one large write can send far more than 10240 bytes
        // in one call.
        if (count >= 10240) {
            sink.write (buf, 0, count);
            count = 0;
        }
    }
    
    /**
     * Needs a sink whenever bytes are pending.
     */
    public final void flushBuffer() throws IOException {
        if (count > 0) {
            sink.write (buf, 0, count);
            count = 0;
        }
    }
}
