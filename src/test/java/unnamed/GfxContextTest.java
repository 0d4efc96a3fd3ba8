/*
 * Draws into white 200x30 lcdui Images and compares their pixel arrays. A clipped string must
 * equal a hand-cut head plus "..." and leave every column right of its box white. Restoring the
 * clip must bring back the full width, and a translated progress bar must draw the same as one
 * placed at that x.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// GfxContext's clipped string and its clip stack, drawn into an lcdui Image.
public class GfxContextTest {
    /**
     * The text must be wider than the 100-pixel box, which the test asserts before drawing.
     */
    private static final String TEXT = "a long line of text that is wider than its box";

    @BeforeClass
    public static void device() {
        TestDevice.setUp();
    }

    /**
     * The white fill makes every untouched pixel read 0xFFFFFFFF.
     */
    private static Image blank() {
        Image img = Image.createImage(200, 30);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 30);
        return img;
    }

    private static int[] pixels(Image img) {
        int[] px = new int[200 * 30];
        // With a scan length of 200, pixel (x, y) lands at index y * 200 + x.
        img.getRGB(px, 0, 200, 0, 0, 200, 30);
        return px;
    }

    @Test
    public void longTextIsCutWithEllipsisInsideItsWidth() {
        Image img = blank();
        GfxContext g = new GfxContext(img.getGraphics());
        int w = 100;
        assertTrue(g.getFont().stringWidth(TEXT) > w);
        g.setColor(0);
        g.drawClippedString(TEXT, 10, 0, w, 30, 1, 1, "...", false, 0);

        // the longest head that fits with "..." in w, then "..."
        int n = TEXT.length();
        // This rebuilds the expected cut: characters are dropped from the end until the head plus
        // "..." fits in w.
        while (g.getFont().stringWidth(TEXT.substring(0, n) + "...") > w) {
            n--;
        }
        Image expected = blank();
        Graphics e = expected.getGraphics();
        e.setColor(0);
        e.drawString(TEXT.substring(0, n) + "...", 10, 0, Graphics.TOP | Graphics.LEFT);
        // n must lie strictly between 0 and the length: the text was cut, but not to nothing.
        assertTrue(n > 0 && n < TEXT.length());
        assertArrayEquals(pixels(expected), pixels(img));
        int[] px = pixels(img);
        // Every column from 10 + w (110) to 199 must stay white, so nothing is drawn past the box.
        for (int y = 0; y < 30; y++) {
            for (int x = 10 + w; x < 200; x++) {
                assertEquals(0xFFFFFFFF, px[y * 200 + x]);
            }
        }
    }

    @Test
    public void restoreGivesBackTheClip() {
        Image img = blank();
        GfxContext g = new GfxContext(img.getGraphics());
        g.save();
        // The clip now spans x 0 to 49, so a fill at x 100 to 109 falls outside it and pixel 105
        // (row 0, x 105) stays white.
        g.clipRect(0, 0, 50, 30);
        assertEquals(50, g.getClipWidth());
        g.setColor(0);
        g.fillRect(100, 0, 10, 10);
        assertEquals(0xFFFFFFFF, pixels(img)[105]);
        g.restore();
        // After restore the clip is the full 200 wide again, so the same fill turns pixel 105
        // black.
        assertEquals(200, g.getClipWidth());
        g.fillRect(100, 0, 10, 10);
        assertEquals(0xFF000000, pixels(img)[105]);
    }

    /** A progress bar away from the left edge draws as the same bar at 0 moved there: its strips too. */
    @Test
    public void progressBarAwayFromTheLeftEdgeDrawsItsStrips() {
        Image atZero = blank();
        Image moved = blank();
        ProgressBar bar = new ProgressBar();
        bar.progress = 100;
        bar.setBounds(0, 20, 100, 3);
        GfxContext g = new GfxContext(atZero.getGraphics());
        // Bounds at x 0 under a translation of 40 must draw exactly like bounds at x 40 with no
        // translation.
        g.translate(40, 0);
        bar.draw(g);
        bar.setBounds(40, 20, 100, 3);
        bar.draw(new GfxContext(moved.getGraphics()));
        assertArrayEquals(pixels(atZero), pixels(moved));
    }
}
