/*
 * Draws one button row from image pieces, with two looks picked by the selected flag. Both looks
 * draw a base image centred on x 120 and twelve middle tiles. Unselected rows add left and right
 * caps; selected rows instead add a centred highlight and the left halves of two icons near where
 * the caps sit. getHeight gives the row height from the left cap so callers can stack rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonFrame
{
    public Image leftCap;
    public Image rightCap;
    public Image leftIcon;
    public Image rightIcon;
    public Image middleTile;
    public Image baseImage;
    public Image highlightImage;

    public ButtonFrame(
            GameBoard gameboard,
            Image leftCap,
            Image rightCap,
            Image leftIcon,
            Image rightIcon,
            Image middleTile,
            Image baseImage,
            Image highlightImage)
    {
        this.leftCap = leftCap;
        this.rightCap = rightCap;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.middleTile = middleTile;
        this.baseImage = baseImage;
        this.highlightImage = highlightImage;
    }

    /**
     * Example with leftCap 10 wide, middleTile 6 wide and x 0: x shifts to 8 and tileX is 18.
     * Tiles start at 21 and step by 6 up to 87. The right cap (unselected) lands at 93, and the
     * right icon (selected) one pixel further, at 94.
     */
    public final void paint(Graphics g, int x, int y, boolean selected)
    {
        x += 8;
        // Anchor 17 is TOP|HCENTER, so the base and highlight images are centred on x 120 whatever
        // x is passed in.
        g.drawImage(baseImage, 120, y + 9, 17);

        if(selected == false)
            g.drawImage(leftCap, x + 3, y, 20);

        int tileX = x + leftCap.getWidth();
        int tiles = 12;
        for(int i = 0;i < tiles;i++)
        {
            g.drawImage(middleTile,
                    tileX + 3 + i * middleTile.getWidth(),
                    y + 2,
                    20
            );
        }

        if(selected == false)
        {
            g.drawImage(rightCap,
                    tileX + 3 + tiles * middleTile.getWidth(), y,
                    20
            );
        }

        if(selected)
        {
            g.drawImage(highlightImage,
                    120, y, 17);
            // The source region is the left half of the icon's width at full height. Its
            // destination works out to the shifted x plus 1, near where the left cap would be
            // drawn.
            Painter.drawRegion(g, leftIcon,
                    0,
                    0,
                    leftIcon.getWidth() >> 1,
                    leftIcon.getHeight(),
                    tileX + 1 - leftCap.getWidth(),
                    y
            );
            Painter.drawRegion(g, rightIcon,
                    0,
                    0,
                    rightIcon.getWidth() >> 1,
                    rightIcon.getHeight(),
                    tileX + 4 + tiles * middleTile.getWidth(), y
            );
        }
    }

    public final int getHeight()
    {
        return leftCap.getHeight();
    }
}
