/*
 * Menu row base: a size and a paint method; isVisible tests whether a row at y overlaps the view
 * window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuItemBase
{
    public int itemHeight;
    public int width;

    public final boolean isVisible(int y, int top, int viewHeight)
    {
        return y + itemHeight > top && y < top + viewHeight;
    }

    public abstract void paint(Graphics g, int x, int y, int anchor);
}
