package unnamed;

import java.util.Vector;

// Highlights laid over the page (page coordinates), such as found text: a marker holds its bounds and the markers under it.
public final class Marker {
    public int[] bounds = new int[4];
    /** ARGB; translucent by default. */
    public int color = 0x60FFD700;
    private final Vector items = new Vector();

    public int size() {
        return items.size();
    }

    public Marker get(int i) {
        return (Marker) items.elementAt(i);
    }

    public void paintAll(GfxContext g) {
        for (int i = 0; i < items.size(); i++) {
            Marker m = get(i);
            // Each child is drawn at its own bounds in its own colour. This marker's own bounds
            // and colour are not painted here.
            m.paintAt(g, m.bounds);
        }
    }

    /** Paints the highlight over region (x, y, width, height). */
    public void paintAt(GfxContext g, int[] region) {
        g.setColor(color);
        // region must hold at least four ints: x, y, width, height.
        g.fillRect(region[0], region[1], region[2], region[3]);
    }
}
