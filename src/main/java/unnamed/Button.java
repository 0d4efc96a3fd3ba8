package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A touch button: a filled box with an image, drawn in lineColor while pressed; its listener runs actionId on release.
public class Button extends Request {
    /** ARGB: a nonzero top byte other than 0xFF makes the fill translucent. */
    public int fillColor = 0;
    public int lineColor = 0;
    public Image image = null;
    /** Draws a frame in lineColor around the button. */
    public boolean selected = false;
    /** The event code run on release, -1 for none, with actionArg as its data. */
    public byte actionId = -1;
    public Object actionArg = null;
    private final int[] margins = new int[4];

    /** Space kept free inside the bounds: left, top, right, bottom. */
    public final void setMargins(int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }

    public void paint(GfxContext g) {
        // Inner box is bounds minus margins: width 40 with margins 2 and 3 gives x+2, w 35.
        int x = bounds[0] + margins[0], y = bounds[1] + margins[1];
        int w = bounds[2] - margins[0] - margins[2], h = bounds[3] - margins[1] - margins[3];
        // While pressed the whole fill takes lineColor.
        g.setColor(pressed ? lineColor : fillColor);
        g.fillRoundRect(x, y, w, h, 1);
        if (selected) {
            g.setColor(lineColor);
            g.drawRoundRect(x, y, w, h, 1);
        }
        if (image != null) {
            // The image is centred in the inner box, not the full bounds.
            g.drawImage(image, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Runs last, so whatever the base paints lies over fill and image.
        super.paint(g);
    }
}
