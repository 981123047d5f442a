/*
 * Callers add target cells, paint once per frame until isFinished reports the frame budget is
 * spent, then stop to hand the targets to the board; release must come last because it nulls the
 * image and the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bolts from the lightning bonus at (col, row) to each target cell; stopping it clears the targets
public final class LightningEffect
{
    private GameBoard board;
    private int col;
    private int row;
    private Image image;
    private int frames;
    private int frame;
    private boolean[][] targets = new boolean[8][8];

    public LightningEffect(GameBoard board, int col, int row, Image image, int frames)
    {
        this.board = board;
        this.col = col;
        this.row = row;
        this.image = image;
        this.frames = frames;
    }

    /**
     * Cells outside 0..7 are ignored, so callers may pass neighbours that fall off the board.
     */
    public final void addTarget(int c, int r)
    {
        if (c >= 0 && c < 8 && r >= 0 && r < 8)
            targets[c][r] = true;
    }

    public final void paint(Graphics g)
    {
        // Cells sit one pixel apart, so a cell's origin is boardX + c * (cellSize + 1); e.g.
        // cellSize 30 puts column 2 at boardX + 62.
        int step = board.cellSize + 1;
        int half = board.cellSize >> 1;
        int size = image.getHeight();
        // The strip holds width / height square frames and the picture loops through them; e.g. a
        // 96 x 32 strip has 3 frames, so frame 4 shows picture 1.
        int imageFrame = frame % (image.getWidth() / size);
        g.setColor(0xffffff);
        for (int c = 0; c < 8; c++)
        {
            for (int r = 0; r < 8; r++)
            {
                if (targets[c][r])
                {
                    int x = GameBoard.boardX + c * step;
                    int y = GameBoard.boardY + r * step;
                    g.drawLine(GameBoard.boardX + col * step + half, GameBoard.boardY + row * step + half, x + half, y + half);
                    Painter.drawRegion(g, image, imageFrame * size, 0, size, size, x, y);
                }
            }
        }
        // The count advances only here, so isFinished depends on how many times the effect has
        // been painted.
        frame++;
    }

    public final boolean isFinished()
    {
        return frame >= frames;
    }

    public final void stop()
    {
        for (int c = 0; c < 8; c++)
        {
            for (int r = 0; r < 8; r++)
            {
                if (targets[c][r])
                    board.markCellForClear(c, r);
                // Every flag is reset, so a second stop marks nothing again.
                targets[c][r] = false;
            }
        }
    }

    public final void release()
    {
        image = null;
        targets = null;
    }
}
