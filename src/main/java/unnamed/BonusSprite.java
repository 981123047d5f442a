package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A bonus stone's picture: a strip of square frames
public final class BonusSprite
{
    public Image image;
    private int frameSize;
    private int frameCount;
    private int frame;

    public BonusSprite(GameBoard board, String path)
    {
        image = GameBoard.loadImage(path);
        frameSize = image.getHeight();
        frameCount = image.getWidth() / frameSize;
    }

    public final void update()
    {
        if (++frame >= frameCount)
            frame = 0;
    }

    // A strip of several frames is an animation drawn in place of the stone; a single frame lies on the stone
    public final boolean isAnimating()
    {
        return frameCount > 1;
    }

    public final void draw(Graphics g, int x, int y)
    {
        Painter.drawRegion(g, image, frame * frameSize, 0, frameSize, frameSize, x, y);
    }
}
