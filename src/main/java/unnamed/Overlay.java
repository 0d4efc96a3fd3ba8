package unnamed;

// A layer painted over the whole canvas: a translucent colour over bounds.
public final class Overlay {
    /**
     * x, y, width and height, passed unchanged to fillRect.
     */
    public int[] bounds = new int[4];
    public int color = 0x80000000;

    public void paint(GfxContext g) {
        g.setColor(color);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
}
