/*
 * A menu text item that holds a single line.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class MenuOption extends TextItem
{
    public MenuOption(String text, Font font, int color)
    {
        super(new String[] {text}, font, color);
    }
}
