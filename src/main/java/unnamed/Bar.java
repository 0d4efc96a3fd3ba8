package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bar of items on the main canvas: the bottom soft-key bar (type 0: left, middle and right
 * slot), the address/search key bar (1), the menu grid (2, or 4 on touch screens) and the touch
 * tab bar (3). An item is a SoftKey, or an entry Object[]{label, null, Integer icon, Byte event
 * code, Boolean enabled}; choosing an entry runs its event code on the owner.
 */
public final class Bar {
    private static final int BACKGROUND = 0xF7FCFF, TEXT = 0x3385D1, DISABLED = 0x878787, SELECTED = 0xDDEBF7;

    public final BaseScreen2 owner;
    public final byte type;
    /** 0 shown, 2 hidden; the menu grid is open in 4. Starts as the type. */
    public byte mode;
    /** The mode a navigation key's press replaced, -1 for none; reset() puts it back on release. */
    public byte restMode = -1;
    /** 0 while the owner's layout places the bar. */
    public byte state = 0;
    public byte selectedIndex = -1;
    public int focus = 0;
    public int subState = 0;
    private final Vector items;
    private int x, y, width, height;
    /** The item under a pressed pointer, -1 for none. */
    private int pressedIndex = -1;
    /** The item chosen last, the one setValue changes. */
    private int lastChosen = -1;

    public Bar(BaseScreen2 owner, int type, int capacity) {
        this.owner = owner;
        this.type = (byte) type;
        this.mode = (byte) type;
        this.items = new Vector(capacity);
        // The bar registers itself in the owner's bars slot for its type, so type must be 0 to 4.
        // A second bar of the same type takes the slot for touches.
        owner.bars[type] = this;
    }

    // ---- items ----

    /** Adds an entry: icon id (Strings.getIcon), label (or null) and the event code it runs. */
    public void addItem(int icon, Object label, int code) {
        // Entries start enabled; slot 1 is always null here.
        items.addElement(new Object[]{label, null, new Integer(icon), new Byte((byte) code), Boolean.TRUE});
    }

    public void addCommand(SoftKey key) {
        items.addElement(key);
    }

    public void setItem(int index, SoftKey key) {
        // Gaps are padded with nulls so index is valid. Null slots are skipped by itemAt and
        // paint, and are never enabled, so choose ignores them.
        while (items.size() <= index) {
            items.addElement(null);
        }
        items.setElementAt(key, index);
    }

    public void clearItem(int index) {
        if (index < items.size()) {
            items.setElementAt(null, index);
        }
    }

    public Object getItem(int index) {
        // An index out of range, such as selectedIndex -1, gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    public void clear() {
        items.removeAllElements();
        selectedIndex = -1;
        pressedIndex = -1;
    }

    /** The index of the entry running the event code, -1 if none. */
    public int indexOfCommand(byte code) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            // Only entries are searched; a SoftKey never matches a code.
            if (o instanceof Object[] && ((Byte) ((Object[]) o)[3]).byteValue() == code) {
                return i;
            }
        }
        return -1;
    }

    public void setEnabled(int index, boolean enabled) {
        Object o = getItem(index);
        if (o instanceof Object[]) {
            ((Object[]) o)[4] = enabled ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private boolean isEnabled(Object o) {
        // A SoftKey is always enabled; null is never enabled.
        return o instanceof SoftKey || o instanceof Object[] && ((Boolean) ((Object[]) o)[4]).booleanValue();
    }

    /** Gives the item chosen last a new icon (e.g. the full-screen entry after a toggle). */
    public void setValue(Integer icon) {
        // Before any choice lastChosen is -1, so nothing changes.
        Object o = getItem(lastChosen);
        if (o instanceof Object[]) {
            ((Object[]) o)[2] = icon;
        }
    }

    // ---- mode and geometry ----

    /** Returns whether the mode changed. */
    public boolean setMode(int m) {
        if (mode == m) {
            return false;
        }
        mode = (byte) m;
        return true;
    }

    public void close() {
        setMode(2);
        selectedIndex = -1;
    }

    /** Back to rest: no pressed item, and the mode from before a navigation key's press. */
    public void reset() {
        pressedIndex = -1;
        // A restMode of -1 means there is nothing to put back.
        if (restMode >= 0) {
            setMode(restMode);
            restMode = -1;
        }
    }

    /** The items changed: drop a selection that no longer points at a usable item. */
    public void commit() {
        // A selection of -1, a null slot and a disabled entry all end as -1.
        if (!isEnabled(getItem(selectedIndex))) {
            selectedIndex = -1;
        }
        pressedIndex = -1;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setWidth(int w) {
        width = w;
    }

    public void setHeight(int h) {
        height = h;
    }

    public int getHeight() {
        return height;
    }

    public boolean contains(int px, int py) {
        return mode != 2 && px >= x && py >= y && px < x + width && py < y + height;
    }

    private int columns() {
        int n = Math.max(1, items.size());
        // Grids wrap at three columns; the other bars put every item in one row.
        return type == 2 || type == 4 ? Math.min(n, 3) : n;
    }

    /** The cell of item i: x, y, width, height (screen coordinates). */
    private int[] cell(int i) {
        int cols = columns();
        // This is ceiling division: 7 grid items in 3 columns give (7 + 2) / 3 = 3 rows.
        int rows = (Math.max(1, items.size()) + cols - 1) / cols;
        // Integer division leaves the leftover pixels unused. On a 240 px grid each cell is 80
        // wide, and item 4 sits at x + 80, y + h.
        int w = width / cols, h = height / rows;
        return new int[]{x + i % cols * w, y + i / cols * h, w, h};
    }

    /** The index of the item under the point, -1 if none. */
    public int itemAt(int px, int py) {
        if (!contains(px, py)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            int[] c = cell(i);
            if (items.elementAt(i) != null && px >= c[0] && py >= c[1] && px < c[0] + c[2] && py < c[1] + c[3]) {
                return i;
            }
        }
        return -1;
    }

    // ---- input ----

    /** Runs an item: a soft key goes to the owner's commandAction, an entry runs its event code. */
    private boolean choose(int index) {
        Object o = getItem(index);
        if (!isEnabled(o)) {
            return false;
        }
        // The index is set before the item runs, so a setValue called from its event changes this
        // item.
        lastChosen = index;
        if (o instanceof SoftKey) {
            if (owner instanceof CommandListener) {
                ((CommandListener) owner).commandAction((Command) o, owner);
            }
        } else {
            byte code = ((Byte) ((Object[]) o)[3]).byteValue();
            // An entry with code -1 is drawn and chosen but runs nothing.
            if (code != -1 && owner instanceof Callback) {
                ((Callback) owner).handleEvent(code, (byte) -128, null);
            }
        }
        return true;
    }

    /**
     * A touch (0 press, 1 drag, 2 release): the pressed item is selected, and releasing on it
     * chooses it. Returns true when the bar took the touch.
     */
    public boolean handlePointer(int px, int py, int type) {
        int i = itemAt(px, py);
        if (type == 0) {
            // A press outside the bar is refused, so BaseScreen2 offers it to the next bar or the
            // page.
            if (!contains(px, py)) {
                return false;
            }
            pressedIndex = i;
            if (i >= 0) {
                // A press on the bar but between items keeps the old selection and is still taken.
                selectedIndex = (byte) i;
            }
            owner.postEvent(8);
            return true;
        }
        // With no pressed item, a drag or release is taken only when it falls inside the bar.
        if (pressedIndex == -1) {
            return contains(px, py);
        }
        if (type == 2) {
            int p = pressedIndex;
            pressedIndex = -1;
            owner.postEvent(8);
            // Releasing over another item, or off the bar, chooses nothing.
            if (p == i) {
                choose(i);
                // The mode is read after choose, since the chosen event may itself change it.
                if (mode == 4 && owner instanceof AppContext) {
                    // a touched item of the open menu grid closes it, as select does
                    ((AppContext) owner).processEventInput(-7);
                }
            }
            if (this.type == 1) {
                // a touched key bar keeps no selection that would take the next select key
                selectedIndex = -1;
            }
        }
        return true;
    }

    /**
     * A key on the menu grid: 0 asks to open or close it (true); while open (mode 4) the arrows
     * move the selection, select or the left soft key choose it and the right soft key closes it
     * (true: the grid is done).
     */
    public boolean handleKey(int key) {
        if (key == 0) {
            return true;
        }
        if (mode != 4) {
            return false;
        }
        // Codes 8 and -6 are Canvas.FIRE and the raw left soft key; -7 is the raw right soft key.
        if (key == 8 || key == -6) {
            choose(selectedIndex);
            return true;
        }
        if (key == -7) {
            return true;
        }
        move(key);
        // Arrows return false even after moving, so the grid stays open.
        return false;
    }

    /** A key on the key bar (action 0 press): left and right move the selection, select chooses it. */
    public boolean handleKey(int key, int action, int[] flags) {
        // Only presses are handled, and only while an item is selected; an unselected key bar
        // leaves keys to the page.
        if (action != 0 || selectedIndex < 0) {
            return false;
        }
        if (key == 8) {
            choose(selectedIndex);
            flags[0] |= 4;
            return true;
        }
        return move(key);
    }

    private boolean move(int key) {
        int cols = columns(), n = items.size();
        // These are Canvas game actions: LEFT 2 and RIGHT 5 step one item, UP 1 and DOWN 6 step
        // one row. With 3 columns, UP from item 4 reaches item 1.
        int step = key == 2 ? -1 : key == 5 ? 1 : key == 1 ? -cols : key == 6 ? cols : 0;
        if (step == 0 || n == 0) {
            return false;
        }
        // With nothing selected, any arrow selects item 0 instead of stepping.
        int i = selectedIndex < 0 ? 0 : selectedIndex + step;
        // There is no wrapping: a move past either end fails and keeps the selection.
        if (i < 0 || i >= n) {
            return false;
        }
        // selectedIndex is a byte, so item indexes must stay below 128.
        selectedIndex = (byte) i;
        owner.postEvent(112);
        return true;
    }

    // ---- paint ----

    public void paint(GfxContext g) {
        // A bar not yet given a size is not painted.
        if (mode == 2 || width <= 0 || height <= 0) {
            return;
        }
        // The clip is set inside save/restore so it does not reach what is painted after the bar.
        g.save();
        g.clipRect(x, y, width, height);
        g.setColor(BACKGROUND);
        g.fillRect(x, y, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o == null) {
                continue;
            }
            int[] c = cell(i);
            if (i == selectedIndex || i == pressedIndex) {
                g.setColor(SELECTED);
                g.fillRect(c[0], c[1], c[2], c[3]);
            }
            g.setColor(isEnabled(o) ? TEXT : DISABLED);
            // A SoftKey shows its Command label. An entry with a null label shows its icon
            // instead.
            String label = o instanceof Command ? ((Command) o).getLabel() : (String) ((Object[]) o)[0];
            Image icon = o instanceof Object[] ? Strings.getIcon(((Integer) ((Object[]) o)[2]).intValue()) : null;
            // the soft-key bar puts its left label at the left edge and its right label at the right
            int align = type == 0 && i == 0 ? 1 : type == 0 && i == 2 ? 3 : 2;
            if (label != null) {
                // The label is inset 2 px on each side of its cell.
                g.drawClippedString(label, c[0] + 2, c[1], c[2] - 4, c[3], align, 2, "...", false, 0);
            } else if (icon != null) {
                g.drawImage(icon, c[0] + c[2] / 2, c[1] + c[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.restore();
    }

    public void addEntry(int icon, Object label, int code) {
        addItem(icon, label, code);
    }

    public int getBarHeight() {
        return height;
    }

    public int height() {
        return height;
    }

    public void refresh() {
        commit();
    }

    public void handleEvent(GfxContext g) {
        paint(g);
    }
}
