package unnamed;

// The rows of a list page in focus order: each value is a row's element data or a ListItem holding it.
public final class ListItem {
    public int count;
    public Object[] values = new Object[8];
    public byte[] data;

    public ListItem() {
    }

    public ListItem(byte[] data) {
        this.data = data;
    }

    public final void add(Object value) {
        // When the array is full its size doubles (8, 16, 32...), so adds stay cheap on average.
        if (count == values.length) {
            Object[] v = new Object[count * 2];
            System.arraycopy(values, 0, v, 0, count);
            values = v;
        }
        values[count++] = value;
    }

    // Makes the list hold just this value; null empties it.
    public final void set(Object value) {
        // A new array of 8, so a list that had grown goes back to the starting size.
        values = new Object[8];
        count = 0;
        if (value != null) add(value);
    }

    // The index a row's data keeps under key (the row's place in the page's entries), or -1.
    public static int findIndex(byte[] data, int key, int from) {
        return Resource.readIndex(data, key, from);
    }
}
