/*
 * An empty menu row that only takes up space; painting draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spacer extends MenuItemBase
{
    public Spacer(int width, int height)
    {
        this.width = width;
        itemHeight = height;
    }

    public final void paint(Graphics g, int x, int y, int anchor)
    {
    }
}
