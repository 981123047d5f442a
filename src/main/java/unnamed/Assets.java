package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Assets
{
    // The menu cursor, whose height ListMenu keeps visible above the selected item
    public static Image cursorImage;
    /**
     * Set by the GameCanvas constructor to the bold medium proportional font.
     */
    public static Font font;
}
