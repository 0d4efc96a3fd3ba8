package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Reads and writes DataNode trees (the cloud download protocol): a chain is a u16 count of nodes, a node a tag byte (0 absent, 1 int, 2 long, 3 UTF, 4 bytes, 5 list) and its payload, a list a u8 count of child chains.
public final class NodeCodec {

    private static final byte ABSENT = 0, INT = 1, LONG = 2, TEXT = 3, BYTES = 4, LIST = 5;

    private NodeCodec() {
    }

    /** Writes node and every node of its next chain. A null or absent node writes an empty chain. */
    public static void write(DataOutputStream out, DataNode node) throws IOException {
        int count = 0;
        // Counts only the leading run of present nodes: the chain ends at the first node whose
        // status is not 0, even if present nodes follow it.
        for (DataNode n = node; n != null && n.status == 0; n = n.next) {
            count++;
        }
        out.writeShort(count);
        // Walks exactly count nodes, so an absent node and everything linked after it are never
        // written.
        for (DataNode n = node; count-- > 0; n = n.next) {
            writeNode(out, n);
        }
    }

    private static void writeNode(DataOutputStream out, DataNode node) throws IOException {
        Object v = node.value;
        // Children take precedence over value: a list node writes no value even when one is set.
        if (node.children != null) {
            out.writeByte(LIST);
            // The child count is a single byte, so a list must hold at most 255 children to read
            // back.
            out.writeByte(node.children.length);
            for (int i = 0; i < node.children.length; i++) {
                write(out, node.children[i]);
            }
        } else if (v instanceof Integer) {
            out.writeByte(INT);
            out.writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) v).longValue());
        } else if (v instanceof String) {
            out.writeByte(TEXT);
            out.writeUTF((String) v);
        } else if (v instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else {
            out.writeByte(ABSENT);
        }
    }

    /**
     * Reads one chain into node: the first node read fills node, later ones are linked through
     * next. An empty chain leaves node absent.
     */
    public static void read(DataInputStream in, DataNode node) throws IOException {
        int count = in.readUnsignedShort();
        // The node is cleared first, so a count of 0 leaves it absent and no earlier value,
        // children or links survive.
        node.status = -1;
        node.value = null;
        node.children = null;
        node.next = null;
        DataNode n = node;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                n = n.next = new DataNode();
            }
            readNode(in, n);
        }
    }

    private static void readNode(DataInputStream in, DataNode node) throws IOException {
        byte tag = in.readByte();
        // Present unless the tag is ABSENT, which resets the status below.
        node.status = 0;
        switch (tag) {
            case INT:
                node.value = new Integer(in.readInt());
                break;
            case LONG:
                node.value = new Long(in.readLong());
                break;
            case TEXT:
                node.value = in.readUTF();
                break;
            case BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                node.value = b;
                break;
            }
            case LIST: {
                DataNode[] children = new DataNode[in.readUnsignedByte()];
                for (int i = 0; i < children.length; i++) {
                    read(in, children[i] = new DataNode());
                }
                node.children = children;
                break;
            }
            case ABSENT:
                node.status = -1;
                break;
            default:
                // An unknown tag ends the read, because each payload's length depends on its tag
                // and the rest of the stream cannot be located.
                throw new IOException("bad node tag " + tag);
        }
    }

    /** The child at index of a list node; an absent node when there is none. Never null. */
    public static DataNode getChild(DataNode node, int index) {
        if (node != null && node.children != null && index >= 0 && index < node.children.length
                && node.children[index] != null) {
            return node.children[index];
        }
        // A new node on every miss, so callers can change the result without touching the tree.
        return new DataNode();
    }
}
