package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter
{
    // Draws the part of the image at (x, y, w, h); a region running past the image edge is cut there
    public static final void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int destX, int destY)
    {
        if (x + w > image.getWidth())
            w = image.getWidth() - x;
        if (y + h > image.getHeight())
            h = image.getHeight() - y;
        if (x >= 0 && y >= 0 && w > 0 && h > 0)
            g.drawRegion(image, x, y, w, h, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
