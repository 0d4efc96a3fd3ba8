package unnamed;

// A named resource kept by the browser (a local page template or service data) with its bytes.
public final class ResourceEntry {
    public String name;
    public byte[] data;

    /**
     * Keeps the given array itself, not a copy.
     */
    public ResourceEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
