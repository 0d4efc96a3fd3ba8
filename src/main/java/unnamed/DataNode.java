package unnamed;

// One node of a NodeCodec tree: a value (Integer, Long, String or byte[]) or a list of child nodes, and the next node of its chain.
public final class DataNode {

    /** 0 when the node holds something, -1 when it is absent. */
    public int status = -1;

    /** Integer, Long, String or byte[] for a leaf; null for a list node. */
    public Object value;

    /** Child nodes of a list node; a slot may hold a chain or be null (absent). */
    public DataNode[] children;

    /** The next node of the same chain (sibling), or null. */
    public DataNode next;

    /** An absent node. */
    public DataNode() {
    }

    /** A leaf; a null value gives an absent node. */
    public DataNode(Object value) {
        this.value = value;
        // Only a null value leaves the node absent; any object, even an empty string, makes it
        // present.
        this.status = value == null ? -1 : 0;
    }

    /** A list node with these children. */
    public DataNode(DataNode[] children) {
        // Counts as present even when children is null or empty.
        this.children = children;
        this.status = 0;
    }
}
