/*
 * Draws one menu entry in one of two modes, chosen by whether backgroundImage is null. The
 * six-image constructor leaves it null, giving a tiled frame of left cap, ten tiles and right cap,
 * with a thumb swapped by selection and an overlay when selected. The two-image constructor gives
 * a background, with the overlay stacked on it when selected. getPreferredWidth reports the width
 * matching the mode paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuFrame
{
    public Image leftCap;
    public Image rightCap;
    public Image tileImage;
    public Image thumbNormal;
    public Image thumbSelected;
    public Image overlayImage;

    // Fields for the alternative paint mode
    public Image backgroundImage;

    public MenuFrame(
            Image leftCap,
            Image rightCap,
            Image tileImage,
            Image thumbNormal,
            Image thumbSelected,
            Image overlayImage)
    {
        this.leftCap = leftCap;
        this.rightCap = rightCap;
        this.tileImage = tileImage;
        this.thumbNormal = thumbNormal;
        this.thumbSelected = thumbSelected;
        this.overlayImage = overlayImage;
    }

    public MenuFrame(
            Image backgroundImage,
            Image overlayImage)
    {
        this.backgroundImage = backgroundImage;
        this.overlayImage = overlayImage;
    }

    public final void paint(Graphics g, int x, int y, boolean selected)
    {
        if(backgroundImage == null)
        {
            int alignFlags = Graphics.TOP|Graphics.LEFT;
            // The thumb is drawn before the frame pieces, so caps and tiles painted later cover it
            // wherever they overlap.
            if(selected)
                g.drawImage(thumbSelected, x + 10, y + 9, alignFlags);
            else
                g.drawImage(thumbNormal, x + 10, y + 9, alignFlags);

            g.drawImage(leftCap, x, y, alignFlags);
            int tileX = x + leftCap.getWidth();
            int tiles = 10;
            for(int i = 0;i < tiles;i++)
            {
                g.drawImage(tileImage,
                        tileX + i * tileImage.getWidth(),
                        y,
                        alignFlags
                );
            }

            // The right cap is pulled 4 pixels left so it overlaps the last tile, and
            // getPreferredWidth subtracts the same 4.
            g.drawImage(rightCap,
                    tileX + tiles * tileImage.getWidth() - 4,
                    y, alignFlags
            );
            if(selected)
                g.drawImage(overlayImage, 120, y - 7, 17);
        }
        else // different paint mode
        {
            int alignFlag = Graphics.TOP|Graphics.LEFT;
            g.drawImage(backgroundImage, x, y, alignFlag);
            if(selected)
                g.drawImage(overlayImage, x, y, alignFlag);
        }
    }

    /**
     * Example for the tiled mode: caps 8 wide and tiles 12 wide give 8 + 120 + 8 - 4 = 132. In the
     * image mode the overlay's width is used, not the background's.
     */
    public final int getPreferredWidth()
    {
        if(backgroundImage != null) // different paint mode
            return overlayImage.getWidth();

        return leftCap.getWidth()
                + 10
                * tileImage.getWidth()
                + rightCap.getWidth()
                - 4;
    }
}
