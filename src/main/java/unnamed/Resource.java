package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A block of a page's document tree. Its children are element data (byte[]: the element kind at
 * [0], then attributes as key, 2-byte length, value) or nested blocks.
 */
public final class Resource {

    public Object[] children = new Object[16];
    public int count;
    // the page whose tree this is
    public Page page;

    public Resource(Page page) {
        this.page = page;
    }

    public final int add(Object child) {
        // A full array doubles, e.g. 16 slots become 32 and then 64.
        if (count == children.length) {
            Object[] c = new Object[count * 2];
            System.arraycopy(children, 0, c, 0, count);
            children = c;
        }
        children[count] = child;
        // Returns the index the child was stored at.
        return count++;
    }

    public final void clear() {
        children = new Object[16];
        count = 0;
    }

    public final byte[] elementAt(int index) {
        return index >= 0 && index < count && children[index] instanceof byte[]
                ? (byte[]) children[index] : null;
    }

    /**
     * Walks the tree in document order from the position in block[0]/index[0] (index -1 = before
     * the first child) and returns the next element the key selects, leaving its place in
     * block[0]/index[0]. For the anchor key it returns the anchor's name, otherwise the element
     * data. Null at the end.
     */
    public final byte[] findAttribute(Resource from, long key, Object filter, Resource[] block, int[] index, int step) {
        // A null block[0] starts the walk at from. Index -1 there means before its first child.
        Resource b = block[0] == null ? from : block[0];
        int i = index[0];
        for (;;) {
            i++;
            if (i >= b.count) {
                // a nested block ends: go on after it in its parent
                Resource parent = b == from ? null : parentOf(from, b);
                if (parent == null) {
                    return null;
                }
                // Resumes at the finished block's own place in its parent, so the next i++ moves
                // to the sibling after it.
                i = indexIn(parent, b);
                b = parent;
                continue;
            }
            Object c = b.children[i];
            if (c instanceof Resource) {
                b = (Resource) c;
                i = -1;
                continue;
            }
            byte[] d = (byte[]) c;
            // The anchor key selects only anchor elements and answers with their name. Any other
            // key selects every content element.
            if (key == Page.anchorKey ? d[0] == Page.ANCHOR : Page.isContent(d[0])) {
                block[0] = b;
                index[0] = i;
                return key == Page.anchorKey ? textOf(d, Page.A_NAME) : d;
            }
        }
    }

    public final byte[] nextImage(Resource from, long key, int[] size, Resource[] block, int[] index, int step) {
        return findAttribute(from, key, size, block, index, step);
    }

    private static Resource parentOf(Resource root, Resource b) {
        for (int i = 0; i < root.count; i++) {
            if (root.children[i] == b) return root;
            if (root.children[i] instanceof Resource) {
                Resource r = parentOf((Resource) root.children[i], b);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static int indexIn(Resource parent, Object child) {
        for (int i = 0; i < parent.count; i++) {
            if (parent.children[i] == child) return i;
        }
        return -1;
    }

    /** The request task of a sub page whose source is kept as a task array. */
    public final Object[] findTask(Object source, int type) {
        return source instanceof Object[] ? (Object[]) source : null;
    }

    public final int indexOf(Object element) {
        return indexIn(this, element);
    }

    /** The bytes an element holds: its image for an image, else its data. */
    public final int sizeOf(int index) {
        byte[] d = elementAt(index);
        if (d == null) return 0;
        int src = findAttribute(d, Page.A_SRC, 0);
        byte[] img = src >= 0 ? getBytes(src) : null;
        // An image element counts its loaded image bytes. Without a source, or before the image is
        // loaded, it counts its own data.
        return img != null ? img.length : d.length;
    }

    /** The image bytes of a page image source, or null while it is not loaded. */
    public final byte[] getBytes(int source) {
        return page == null ? null : page.imageOf(source);
    }

    public final int getWidth(Page p, int index) {
        int[] r = p.boundsOf(index);
        return r == null ? 0 : r[2];
    }

    public final int getHeight(Page p, int index) {
        int[] r = p.boundsOf(index);
        return r == null ? 0 : r[3];
    }

    // ---- element data

    /** Element data of a kind with attributes: pairs of an Integer key and an Integer, String or byte[] value. */
    public static byte[] pack(int kind, Object[] pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        // Pairs with a null value are skipped. A trailing key without a value is ignored.
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v == null) continue;
            byte[] b;
            if (v instanceof Integer) {
                int n = ((Integer) v).intValue();
                // Integers are stored big-endian in 4 bytes, e.g. 300 becomes 00 00 01 2C.
                b = new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
            } else if (v instanceof byte[]) {
                b = (byte[]) v;
            } else {
                b = encode(v.toString());
            }
            // A value longer than 65535 bytes is cut to 65535, because the length field has only
            // two bytes.
            int len = Math.min(b.length, 0xffff);
            // Each key is a single byte, since write keeps only the low 8 bits. The length that
            // follows takes two bytes, high byte first.
            out.write(((Integer) pairs[i]).intValue());
            out.write(len >> 8);
            out.write(len);
            out.write(b, 0, len);
        }
        return out.toByteArray();
    }

    /** Element data with one integer attribute. */
    public static byte[] pack(int kind, int key, int value) {
        return pack(kind, new Object[]{new Integer(key), new Integer(value)});
    }

    // offset of the value of key in d, or -1
    private static int locate(byte[] d, int key, int from) {
        // Scanning starts at offset 1 at the earliest, because byte 0 of element data is the
        // element kind and not an attribute key.
        int p = from > 1 ? from : 1;
        // The 3 header bytes (key and length) must be there. Data ending inside a header ends the
        // search with -1.
        while (d != null && p + 3 <= d.length) {
            int k = d[p] & 0xff;
            int len = ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
            if (k == key) return p;
            p += 3 + len;
        }
        return -1;
    }

    /** The integer attribute key of element data, or -1. */
    public static int findAttribute(byte[] d, int key, int from) {
        int p = locate(d, key, from);
        // Only a value exactly 4 bytes long counts as an integer, so a text attribute under the
        // same key gives -1. A stored value of -1 reads the same as an absent one.
        if (p < 0 || ((d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff)) != 4) return -1;
        return (d[p + 3] & 0xff) << 24 | (d[p + 4] & 0xff) << 16 | (d[p + 5] & 0xff) << 8 | (d[p + 6] & 0xff);
    }

    public static int readIndex(byte[] d, int key, int from) {
        return findAttribute(d, key, from);
    }

    /** The bytes of attribute key, or null. */
    public static byte[] textOf(byte[] d, int key) {
        int p = locate(d, key, 0);
        if (p < 0) return null;
        // The copy is as long as the length in the header says.
        byte[] b = new byte[((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff)];
        System.arraycopy(d, p + 3, b, 0, b.length);
        return b;
    }

    public static String stringOf(byte[] d, int key) {
        byte[] b = textOf(d, key);
        return b == null ? null : (String) decode(b, Page.charset, 0);
    }

    /** The style index of an element (its entry in the page's style table), or -1. */
    public static int getElementType(byte[] d) {
        return findAttribute(d, Page.A_STYLE, 0);
    }

    /** A length property of style type on the page in pixels, or def. */
    public static int getAttribute(int prop, int type, Page p, int def) {
        int v = p.attributeTable.lookup(type, prop);
        // The style table gives -1 when the type does not set the property.
        return v == -1 ? def : v;
    }

    /**
     * Bytes to text: with a charset name the bytes from offset are decoded in it; any other table
     * is not one of this program's formats and the bytes are given back as they are.
     */
    public static Object decode(byte[] b, Object table, int offset) {
        if (b == null) return null;
        // A table that is not a charset name gives back the same array, and offset plays no part
        // then.
        if (!(table instanceof String)) return b;
        try {
            return new String(b, offset, b.length - offset, (String) table);
        } catch (Exception e) {
            // A charset the phone lacks falls back to its default encoding.
            return new String(b, offset, b.length - offset);
        }
    }

    public static byte[] encode(String s) {
        try {
            return s.getBytes(Page.charset);
        } catch (Exception e) {
            return s.getBytes();
        }
    }
}
