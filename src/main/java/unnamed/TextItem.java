/*
 * A block of text lines in one font and colour, sized to its widest line and drawn one line below
 * another.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends MenuItemBase
{
    public int color;
    public String[] lines;
    private Font font;

    public TextItem(String[] lines, Font font, int color)
    {
        this.lines = lines;
        this.font = font;
        this.color = color;
        // Height is the line count times the font height; e.g. 3 lines at 16 px give 48.
        itemHeight = lines.length * GameCanvas.getTextHeight(font);
        for (int i = 0; i < lines.length; i++)
            width = Math.max(width, GameCanvas.textWidth(font, lines[i]));
    }

    public final void paint(Graphics g, int x, int y, int anchor)
    {
        g.setColor(color);
        // Each line is offset by one font height, which matches itemHeight.
        for (int i = 0; i < lines.length; i++)
            GameCanvas.drawText(g, font, lines[i], x, y + i * GameCanvas.getTextHeight(font), anchor);
    }
}
