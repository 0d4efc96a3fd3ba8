/*
 * Draws a horizontal bar filled to progress percent of the bounds width. It tiles 8-pixel strips
 * of icon 100 and draws the whole icon at the filled edge, while save and restore keep the
 * caller's clip intact.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ProgressBar extends Request {
    public int progress = 0;

    public final void draw(GfxContext gfx) {
        // For example, progress 50 on a 200-wide bound gives a width of 100.
        int width = this.bounds[2] * this.progress / 100;
        int height = this.bounds[3] + 30;
        gfx.save();

        Image icon = Strings.getIcon(100);
        int iconSize = 16;
        int stripWidth = 8;

        gfx.clipRect(this.bounds[0], this.bounds[1], width + iconSize, height);
        gfx.drawImage(icon, this.bounds[0] + width - (icon.getWidth() - iconSize), this.bounds[1] - 15, 20);

        for (int limit = this.bounds[0] + width - (icon.getWidth() - iconSize), x = this.bounds[0]; x < limit; x += stripWidth) {
            gfx.save();
            gfx.clipRect(x, this.bounds[1], stripWidth, height);
            gfx.drawImage(icon, x, this.bounds[1] - 15, 20);
            gfx.restore();
        }

        gfx.restore();
    }
}
