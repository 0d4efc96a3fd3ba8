/*
 * Checks that a Bar maps pointer coordinates to item indexes, and that a tap on an item sends that
 * item's event code to its owner. The first test lays out a nine-item grid, and the second a
 * soft-key bar of three slots. Owner keeps the last command byte it received so that each test can
 * read it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// A Bar laid out at a width: the item under a pointer is hit, and a tap on it runs its event code on the owner.
public class BarTest {
    /**
     * A screen that does nothing but store the cmd byte of its latest handleEvent call in code,
     * which starts at 0.
     */
    static class Owner extends BaseScreen2 implements Callback {
        int code = 0;

        public void render(GfxContext g) {
        }

        public boolean onButtonEvent(Request button, int event) {
            return false;
        }

        public void handleEvent(byte cmd, byte arg, Object data) {
            code = cmd;
        }
    }

    @BeforeClass
    public static void device() {
        // Runs once before any Bar is built, because both tests create Bars.
        TestDevice.setUp();
    }

    @Test
    public void gridHitsTheItemUnderThePointer() {
        Owner owner = new Owner();
        Bar grid = new Bar(owner, 2, 9);
        for (int i = 0; i < 9; i++) {
            grid.addItem(80 + i, "item" + i, 10 + i);
        }
        grid.setX(6);
        grid.setY(100);
        grid.setWidth(228);
        grid.setHeight(120);
        // Before setMode(4), a point inside the bar's bounds still returns -1.
        assertEquals(-1, grid.itemAt(120, 150));
        grid.setMode(4);
        // 3 columns of 76 px, 3 rows of 40 px
        assertEquals(0, grid.itemAt(6, 100));
        // x 120 gives column (120-6)/76 = 1, and y 150 gives row (150-100)/40 = 1, so the index is
        // 1*3+1 = 4.
        assertEquals(4, grid.itemAt(120, 150));
        // The last pixel inside the grid: column 227/76 = 2 and row 119/40 = 2 give index 8.
        assertEquals(8, grid.itemAt(233, 219));
        // 234 is 6+228, one pixel past the right edge, just as 220 is one past the bottom edge at
        // 100+120.
        assertEquals(-1, grid.itemAt(234, 150));
        assertEquals(-1, grid.itemAt(120, 220));

        // The point (120,190) lies in column 1, row 2, which is item 7, so its event code is 10+7
        // = 17. Pointer event 0 followed by event 2 at the same point makes the owner receive that
        // code.
        grid.handlePointer(120, 190, 0);
        grid.handlePointer(120, 190, 2);
        assertEquals(17, owner.code);
    }

    @Test
    public void softKeyBarHitsItsRightSlot() {
        Owner owner = new Owner();
        Bar bar = new Bar(owner, 0, 3);
        bar.addCommand(new SoftKey("Menu", (short) -1));
        // This item sits between the two commands, so Menu fills slot 0 and Back fills slot 2.
        bar.addItem(1, null, -1);
        bar.addCommand(new SoftKey("Back", (short) -1));
        bar.setY(300);
        bar.setWidth(240);
        bar.setHeight(20);
        // On a bar 240 wide, x 230 falls in slot 2 (Back) and x 5 falls in slot 0 (Menu). y 299 is
        // one pixel above the bar's top at 300.
        assertEquals(2, bar.itemAt(230, 310));
        assertEquals(0, bar.itemAt(5, 310));
        assertEquals(-1, bar.itemAt(230, 299));
    }
}
