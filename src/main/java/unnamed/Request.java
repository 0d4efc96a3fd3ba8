package unnamed;

import java.util.Vector;

// A screen widget with bounds, a colour and children; once activated it is drawn over its screen and takes touches.
public class Request {
    public int[] bounds = new int[4];
    public int color = 0;
    public Vector children = new Vector();
    public Callback listener = null;
    public boolean visible = true;
    /** True while a pointer is down on it. */
    public boolean pressed = false;
    /** The widgets drawn over the screen and asked first about touches, in activation order. */
    private static final Vector active = new Vector();

    public final void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    public final void activate() {
        // A widget is listed once. Activating it again keeps its place in the drawing order.
        if (!active.contains(this)) {
            active.addElement(this);
        }
    }

    public final void add(Request child) {
        if (child != null && !children.contains(child)) {
            children.addElement(child);
        }
    }

    public final void remove(Request child) {
        if (child != null) {
            children.removeElement(child);
        }
    }

    public static void setVisible(Request r, boolean visible) {
        if (r != null) {
            r.visible = visible;
        }
    }

    public final boolean contains(int x, int y) {
        // Right and bottom edges are exclusive: bounds 10,10,20,20 contain x 10 to 29.
        return x >= bounds[0] && y >= bounds[1] && x < bounds[0] + bounds[2] && y < bounds[1] + bounds[3];
    }

    /** Draws the widget's children; widgets with a look of their own override it. */
    public void paint(GfxContext g) {
        for (int i = 0; i < children.size(); i++) {
            Request c = (Request) children.elementAt(i);
            if (c.visible) {
                c.paint(g);
            }
        }
    }

    /**
     * A touch (0 press, 1 drag, 2 release) on this widget or a child: the child on top gets it
     * first; a widget with a listener reports a press (0) and a release on it (2).
     */
    public boolean handlePointer(int x, int y, int type) {
        if (!visible) {
            return false;
        }
        // Children added last are drawn on top, so they are asked first.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (((Request) children.elementAt(i)).handlePointer(x, y, type)) {
                return true;
            }
        }
        if (listener == null) {
            return false;
        }
        boolean inside = contains(x, y);
        if (type == 0 && inside) {
            pressed = true;
            return listener.onButtonEvent(this, 0);
        }
        // After a press on this widget, drags stay with it even outside its bounds.
        if (!pressed) {
            return false;
        }
        if (type == 2) {
            pressed = false;
            // A release outside clears the press and is used up without reporting it.
            return inside ? listener.onButtonEvent(this, 2) : true;
        }
        return true;
    }

    static void paintActive(GfxContext g) {
        for (int i = 0; i < active.size(); i++) {
            Request r = (Request) active.elementAt(i);
            if (r.visible) {
                r.paint(g);
            }
        }
    }

    static boolean dispatchPointer(int x, int y, int type) {
        // The widget activated last is drawn on top and gets the touch first.
        for (int i = active.size() - 1; i >= 0; i--) {
            if (((Request) active.elementAt(i)).handlePointer(x, y, type)) {
                return true;
            }
        }
        return false;
    }

    public final void init() {
        activate();
    }
}
