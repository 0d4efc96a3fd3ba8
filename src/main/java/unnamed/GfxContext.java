package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The project's drawing wrapper over lcdui Graphics: own translation, clip and state stacks, fonts by id and the drawing helpers the screens use.
public final class GfxContext {
    public Graphics g;
    /** Current origin: every coordinate given to a drawing call is moved by it. */
    public int translateX = 0;
    public int translateY = 0;
    /**
     * The clip is kept in screen coordinates, so a saved clip stays right after the origin
     * changes; only the getters convert it to current coordinates.
     */
    private int clipX, clipY, clipW, clipH;
    private int color = 0;
    private Font font = Font.getDefaultFont();
    private int stroke = Graphics.SOLID;
    /** Where drawIcon draws next. */
    private int penX = 0, penY = 0;
    /**
     * Three separate stacks: restore() undoes save() only, restoreClip() undoes saveClip() only,
     * and popState() undoes pushState() only. Popping an empty stack does nothing.
     */
    private final Vector states = new Vector();
    private final Vector clips = new Vector();
    private final Vector paints = new Vector();

    public GfxContext(Graphics g) {
        setGraphics(g);
    }

    /** Starts drawing on another Graphics: origin 0,0, its clip, stacks emptied. */
    public final void setGraphics(Graphics g) {
        this.g = g;
        // The Graphics may arrive already translated; moving it back to 0,0 makes
        // translateX/translateY the only offset, so the clip read next and all later clips are in
        // screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        translateX = translateY = penX = penY = 0;
        states.removeAllElements();
        clips.removeAllElements();
        paints.removeAllElements();
        // Pushes colour, stroke and font to the new Graphics, which may still hold another owner's
        // settings.
        reset();
    }

    // ---- state ----

    /** Saves origin, clip, colour, font and stroke; restore() brings them back. */
    public final void save() {
        // Slot order is translateX, translateY, clipX, clipY, clipW, clipH, color, stroke, penX,
        // penY, and restore() reads by these indexes, so both must change together. The pen is
        // saved as well.
        states.addElement(new Object[]{new int[]{translateX, translateY, clipX, clipY, clipW, clipH, color, stroke, penX, penY}, font});
    }

    /** Undoes the last save(); with nothing saved it does nothing. */
    public final void restore() {
        if (states.isEmpty()) {
            return;
        }
        Object[] s = (Object[]) states.lastElement();
        states.removeElementAt(states.size() - 1);
        int[] v = (int[]) s[0];
        translateX = v[0];
        translateY = v[1];
        // Only the clip, colour, stroke and font are handed back to g; the origin is never applied
        // to g, which stays at 0,0.
        setAbsoluteClip(v[2], v[3], v[4], v[5]);
        penX = v[8];
        penY = v[9];
        setStroke(v[7]);
        setColor(v[6]);
        setFont((Font) s[1]);
    }

    public final void saveClip() {
        clips.addElement(new int[]{clipX, clipY, clipW, clipH});
    }

    public final void restoreClip() {
        if (clips.isEmpty()) {
            return;
        }
        int[] c = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        setAbsoluteClip(c[0], c[1], c[2], c[3]);
    }

    /** Saves only colour, font and stroke. */
    public final void pushState() {
        paints.addElement(new Object[]{new int[]{color, stroke, penX, penY}, font});
    }

    public final void popState() {
        if (paints.isEmpty()) {
            return;
        }
        Object[] s = (Object[]) paints.lastElement();
        paints.removeElementAt(paints.size() - 1);
        int[] v = (int[]) s[0];
        setColor(v[0]);
        setStroke(v[1]);
        penX = v[2];
        penY = v[3];
        setFont((Font) s[1]);
    }

    /** Starts painting an overlay in screen coordinates; endPaint() returns to the state before. */
    public final void beginPaint() {
        save();
        // The clip is kept; only the origin goes to the screen corner.
        translateX = translateY = 0;
    }

    public final void endPaint() {
        restore();
    }

    /** Starts one tile: its colour, font and stroke are kept apart and the pen goes to the origin. */
    public final void begin() {
        // The origin and clip are not saved here; only colour, stroke, font and pen are.
        pushState();
        penX = penY = 0;
    }

    public final void end() {
        popState();
    }

    /** Ends the tile being drawn: the next icon is drawn at the origin again. */
    public final void flush() {
        penX = penY = 0;
    }

    /** Black, solid, the default font, pen at the origin. */
    public final void reset() {
        setColor(0);
        setStroke(Graphics.SOLID);
        setFont(Font.getDefaultFont());
        penX = penY = 0;
    }

    // ---- origin and clip ----

    public final void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
    }

    /** Sets the origin to an absolute position. */
    public final void setOrigin(int x, int y) {
        translateX = x;
        translateY = y;
        penX = penY = 0;
    }

    /** Narrows the clip to the rectangle (in current coordinates). */
    public final void clipRect(int x, int y, int w, int h) {
        x += translateX;
        y += translateY;
        // Intersects the rectangle with the current clip. Example: clip 0,0,100,100, origin 10,10,
        // clipRect(80,0,50,20) gives clip 90,10,10,20. Disjoint boxes give width or height 0,
        // never negative.
        int x2 = Math.min(x + w, clipX + clipW);
        int y2 = Math.min(y + h, clipY + clipH);
        x = Math.max(x, clipX);
        y = Math.max(y, clipY);
        setAbsoluteClip(x, y, Math.max(0, x2 - x), Math.max(0, y2 - y));
    }

    /** Replaces the clip by the rectangle (in current coordinates). */
    public final void setClip(int x, int y, int w, int h) {
        // Unlike clipRect, this does not intersect with the current clip, so it can widen it.
        setAbsoluteClip(x + translateX, y + translateY, w, h);
    }

    public final int getClipX() {
        return clipX - translateX;
    }

    public final int getClipY() {
        return clipY - translateY;
    }

    public final int getClipWidth() {
        return clipW;
    }

    public final int getClipHeight() {
        return clipH;
    }

    private void setAbsoluteClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        g.setClip(x, y, w, h);
    }

    // ---- colour, font, stroke ----

    /** A colour with a nonzero top byte other than 0xFF is drawn translucent by fillRect. */
    public final void setColor(int rgb) {
        color = rgb;
        // g gets only the RGB part; the full ARGB value stays in color so fillRect can read its
        // alpha.
        g.setColor(rgb & 0xFFFFFF);
    }

    public final int getColor() {
        return color;
    }

    /** An odd mode draws lines dotted, an even one solid. */
    public final void setMode(int mode) {
        // Only the lowest bit of mode counts.
        setStroke((mode & 1) != 0 ? Graphics.DOTTED : Graphics.SOLID);
    }

    private void setStroke(int s) {
        stroke = s;
        g.setStrokeStyle(s);
    }

    public final void setFont(Font f) {
        font = f == null ? Font.getDefaultFont() : f;
        g.setFont(font);
    }

    /** Font by the project's font id (see StreamUtil.getFont). */
    public final void setFont(int id) {
        setFont(StreamUtil.getFont(id));
    }

    public final Font getFont() {
        return font;
    }

    // ---- shapes ----

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x + translateX, y + translateY, w, h);
        penX = x;
        penY = y;
    }

    public final void fillRect(int x, int y, int w, int h) {
        penX = x;
        penY = y;
        int alpha = color >>> 24;
        // Alpha 0 counts as opaque, so a plain 0xRRGGBB colour fills with fillRect; only alpha
        // 1..254 takes the slower path below.
        if (alpha == 0 || alpha == 0xFF) {
            g.fillRect(x + translateX, y + translateY, w, h);
            return;
        }
        // translucent: one row of ARGB pixels drawn h times, only inside the clip
        x += translateX;
        y += translateY;
        // The clip is applied by hand here so the row array covers only visible pixels. For
        // example, a 300-wide box in a 100-wide clip gives a 100-int row.
        int x1 = Math.max(x, clipX), x2 = Math.min(x + w, clipX + clipW);
        int y1 = Math.max(y, clipY), y2 = Math.min(y + h, clipY + clipH);
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        int[] row = new int[x2 - x1];
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        for (int yy = y1; yy < y2; yy++) {
            g.drawRGB(row, 0, row.length, x1, yy, row.length, 1, true);
        }
    }

    /** Outline of a w x h box whose corners are cut by corner + 1 pixels. */
    public final void drawRoundRect(int x, int y, int w, int h, int corner) {
        // Example with corner 2: c is 3, the straight edges stop 3 pixels short of each corner,
        // and the single pixels (1,2) and (2,1) form the diagonal. With corner 0, only the four
        // corner pixels are left out.
        int c = corner + 1;
        drawLine(x + c, y, x + w - 1 - c, y);
        drawLine(x + c, y + h - 1, x + w - 1 - c, y + h - 1);
        drawLine(x, y + c, x, y + h - 1 - c);
        drawLine(x + w - 1, y + c, x + w - 1, y + h - 1 - c);
        for (int i = 1; i < c; i++) {
            int j = c - i;
            drawLine(x + i, y + j, x + i, y + j);
            drawLine(x + w - 1 - i, y + j, x + w - 1 - i, y + j);
            drawLine(x + i, y + h - 1 - j, x + i, y + h - 1 - j);
            drawLine(x + w - 1 - i, y + h - 1 - j, x + w - 1 - i, y + h - 1 - j);
        }
    }

    /** The area inside drawRoundRect's outline with the same corners. */
    public final void fillRoundRect(int x, int y, int w, int h, int corner) {
        int c = corner + 1;
        // A centre column of full height plus two side columns shortened by c at both ends, which
        // leaves a c by c square empty at each corner.
        fillRect(x + c, y, w - 2 * c, h);
        fillRect(x, y + c, c, h - 2 * c);
        fillRect(x + w - c, y + c, c, h - 2 * c);
    }

    /** A box filled with bg and outlined with border, both with cut corners. */
    public final void fillPanel(int x, int y, int w, int h, int bg, int border, int corner) {
        setColor(bg);
        fillRoundRect(x, y, w, h, corner);
        // The border is drawn after the fill so it lies on top; the colour is left at border.
        setColor(border);
        drawRoundRect(x, y, w, h, corner);
    }

    public final void drawDot(int x, int y, int w, int h) {
        g.fillArc(x + translateX, y + translateY, w, h, 0, 360);
    }

    /** The play mark: a triangle in the box pointing right. */
    public final void drawPlayIcon(int x, int y, int w, int h) {
        drawArrow(x, y, w, h, Graphics.RIGHT);
    }

    /** A filled triangle in the box pointing to dir: Graphics.TOP, BOTTOM, LEFT or RIGHT. */
    public final void drawArrow(int x, int y, int w, int h, int dir) {
        x += translateX;
        y += translateY;
        switch (dir) {
            case Graphics.TOP:
                g.fillTriangle(x + w / 2, y, x, y + h, x + w, y + h);
                break;
            case Graphics.BOTTOM:
                g.fillTriangle(x, y, x + w, y, x + w / 2, y + h);
                break;
            case Graphics.LEFT:
                g.fillTriangle(x + w, y, x + w, y + h, x, y + h / 2);
                break;
            // Graphics.RIGHT and any value not listed draw a right-pointing arrow.
            default:
                g.fillTriangle(x, y, x, y + h, x + w, y + h / 2);
                break;
        }
    }

    /** Vertical gradient over the box through the n colours palette[start..start+n-1]. */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, int start, int n) {
        int saved = color;
        // Also keeps h-1 from being zero in the division below; a single colour or single row is
        // filled flat, translucently if it has alpha.
        if (n <= 1 || h <= 1) {
            setColor(palette[start]);
            fillRect(x, y, w, h);
            setColor(saved);
            return;
        }
        for (int i = 0; i < h; i++) {
            // position along the gradient in 1/1024 steps of one colour band
            int pos = i * (n - 1) * 1024 / (h - 1);
            // Example with n 3 and h 5: row 2 gives pos 1024, band 1, f 0, so palette[start+1].
            // Row 4 gives pos 2048, clamped to band 1 with f 1024, so exactly palette[start+2].
            // Without the clamp, the last row would read palette[start+n].
            int band = Math.min(pos >> 10, n - 2);
            int f = pos - (band << 10);
            int a = palette[start + band], b = palette[start + band + 1];
            // Sets g directly so the color field keeps the caller's value; gradient rows are
            // always opaque.
            g.setColor(mix(a >> 16 & 0xFF, b >> 16 & 0xFF, f) << 16 | mix(a >> 8 & 0xFF, b >> 8 & 0xFF, f) << 8 | mix(a & 0xFF, b & 0xFF, f));
            g.drawLine(x + translateX, y + i + translateY, x + w - 1 + translateX, y + i + translateY);
        }
        setColor(saved);
    }

    private static int mix(int a, int b, int f) {
        // f runs from 0 to 1024. Example: mix(0, 255, 512) is 127.
        return a + (b - a) * f / 1024;
    }

    // ---- text ----

    public final void drawString(String s, int x, int y) {
        g.drawString(s, x + translateX, y + translateY, Graphics.TOP | Graphics.LEFT);
    }

    /** Text placed in a box: halign 1 left, 2 centre, 3 right; valign 1 top, 2 middle, 3 bottom. */
    public final void drawString(String s, int x, int y, int w, int h, int halign, int valign) {
        if (s == null) {
            return;
        }
        drawString(s, alignX(x, w, font.stringWidth(s), halign), alignY(y, h, valign));
    }

    private static int alignX(int x, int w, int tw, int halign) {
        // Any halign other than 2 or 3 acts as left; a text wider than w gets a negative offset
        // and starts left of x.
        return halign == 2 ? x + (w - tw) / 2 : halign == 3 ? x + w - tw : x;
    }

    private int alignY(int y, int h, int valign) {
        int fh = font.getHeight();
        return valign == 2 ? y + (h - fh) / 2 : valign == 3 ? y + h - fh : y;
    }

    /**
     * Text in a box, cut to the box width: a text wider than w keeps its longest head that fits
     * together with the ellipsis, then the ellipsis. With keepTail the ellipsis (which then carries
     * the text's end, e.g. "...e.mp3") is pinned to the box's right edge. With clip 1 nothing is
     * drawn outside the box.
     */
    public final void drawClippedString(String s, int x, int y, int w, int h, int halign, int valign, String ellipsis, boolean keepTail, int clip) {
        if (s == null) {
            return;
        }
        // Any clip value other than 1 draws without clipping; the clip is put back afterwards so
        // the box does not narrow later drawing.
        if (clip == 1) {
            saveClip();
            clipRect(x, y, w, h);
        }
        int ty = alignY(y, h, valign);
        int tw = font.stringWidth(s);
        // halign is used only when the whole text fits; a cut text always starts at x.
        if (tw <= w) {
            drawString(s, alignX(x, w, tw, halign), ty);
        } else {
            String end = ellipsis == null ? "" : ellipsis;
            int ew = font.stringWidth(end);
            int n = s.length();
            // Drops one character at a time until head plus ellipsis fit. n can reach 0, leaving
            // only the ellipsis. Example: w 50 and an ellipsis 9 wide keeps the longest head no
            // wider than 41.
            while (n > 0 && font.substringWidth(s, 0, n) + ew > w) {
                n--;
            }
            String head = s.substring(0, n);
            if (keepTail) {
                // The head starts at x and the ellipsis ends at the right edge, so a gap may lie
                // between them.
                drawString(head, x, ty);
                drawString(end, x + w - ew, ty);
            } else {
                drawString(head + end, x, ty);
            }
        }
        if (clip == 1) {
            restoreClip();
        }
    }

    /** drawClippedString without an ellipsis: the text is only cut. */
    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign, boolean keepTail, int clip) {
        drawClippedString(s, x, y, w, h, halign, valign, null, keepTail, clip);
    }

    public final void drawChar(char c, int x, int y) {
        g.drawChar(c, x + translateX, y + translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        g.drawChars(data, offset, length, x + translateX, y + translateY, Graphics.TOP | Graphics.LEFT);
    }

    // ---- images ----

    public final void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x + translateX, y + translateY, anchor);
        }
    }

    /** owner is the screen the image belongs to; drawing does not need it. */
    public final void drawImage(Image img, Object owner, int x, int y, int anchor) {
        drawImage(img, x, y, anchor);
    }

    /** Draws img at the pen and moves the pen right by its width. */
    public final void drawIcon(Image img) {
        if (img != null) {
            // The pen is in current coordinates; drawImage adds the origin.
            drawImage(img, penX, penY, Graphics.TOP | Graphics.LEFT);
            penX += img.getWidth();
        }
    }

    /** Repeats images[index] across the box in strips step pixels wide; the pen ends at its right. */
    public final void tileImage(Image[] images, int x, int y, int w, int h, int index, int step) {
        Image img = images[index];
        if (img != null && step > 0) {
            saveClip();
            for (int sx = x; sx < x + w; sx += step) {
                // clipRect only narrows, so each strip first goes back to the outer clip. Without
                // this, strips after the first would end up clipped to nothing.
                restoreClip();
                saveClip();
                clipRect(sx, y, Math.min(step, x + w - sx), h);
                drawImage(img, sx, y, Graphics.TOP | Graphics.LEFT);
            }
            restoreClip();
        }
        // The pen moves to the right edge even when nothing was drawn. Example: w 100, step 30
        // draws strips at 0, 30, 60 and 90, the last one 10 wide.
        penX = x + w;
        penY = y;
    }

    /** Draws img with the current colour laid over its opaque pixels at strength mode/255 (0 = as is). */
    public final void drawTintedImage(Image img, int mode, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if (mode <= 0) {
            drawImage(img, x, y, anchor);
            return;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // Example: mode 255 gives f 1024 (pure current colour); mode 128 gives f 514. Values above
        // 255 act as 255.
        int f = Math.min(mode, 255) * 1024 / 255;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // Each pixel keeps its own alpha, so transparent pixels stay transparent.
            px[i] = p & 0xFF000000 | mix(p >> 16 & 0xFF, color >> 16 & 0xFF, f) << 16 | mix(p >> 8 & 0xFF, color >> 8 & 0xFF, f) << 8 | mix(p & 0xFF, color & 0xFF, f);
        }
        // drawRGB takes no anchor, so the anchor is turned into a top-left corner here.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.drawRGB(px, 0, w, x + translateX, y + translateY, w, h, true);
    }

    public final void clip(int x, int y, int w, int h) {
        clipRect(x, y, w, h);
    }

    public final void setStyle(int mode) {
        setMode(mode);
    }

    public final void drawRect(int x, int y, int w, int h, int corner) {
        drawRoundRect(x, y, w, h, corner);
    }

    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign, String ellipsis, boolean keepTail, int clip) {
        drawClippedString(s, x, y, w, h, halign, valign, ellipsis, keepTail, clip);
    }
}
