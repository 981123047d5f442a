/*
 * Checks three helpers on their own. The first is text wrapping by font width, the second is
 * drawing an image region that is cut at the source edge, and the third is the key state kept per
 * frame. The first two tests start the emulator before any lcdui font or image is used.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void textBreaksAtSpacesAndNewLinesWithinTheWidth() throws Exception
    {
        Phone.start();
        Font font = GameCanvas.font;
        // The width is exactly that of "one two three", so that line fits, and the newline puts
        // "seven" on a line of its own.
        String[] lines = TextWrapper.wrap("one two three four five six\nseven", font, font.stringWidth("one two three"));
        assertArrayEquals(new String[] {"one two three", "four five six", "seven"}, lines);
        // A word wider than the 5-pixel limit is not split. It stays whole on its own line.
        assertArrayEquals(new String[] {"unbreakable", "a"}, TextWrapper.wrap("unbreakable a", font, 5));
        // Two newlines in a row give an empty line.
        assertArrayEquals(new String[] {"a", "", "b"}, TextWrapper.wrap("a\n\nb", font, 200));
    }

    @Test
    public void aRegionPastTheImageEdgeIsCutThere() throws Exception
    {
        Phone.start();
        Image source = Image.createImage(4, 4);
        Graphics red = source.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 4, 4);
        Image target = Image.createImage(10, 10);
        Graphics g = target.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 10, 10);
        // The first region starts at (2,2) and runs past the 4-pixel source, so only a 2 by 2 red
        // square lands at (1,1). The second region starts at x 5, past the source, and draws
        // nothing at (0,0).
        Painter.drawRegion(g, source, 2, 2, 8, 8, 1, 1);
        Painter.drawRegion(g, source, 5, 0, 2, 2, 0, 0);
        int[] pixels = new int[10];
        // In row 2, x 1 and x 2 are red, x 3 stays blue where the region was cut, and x 0 stays
        // blue.
        target.getRGB(pixels, 0, 10, 0, 2, 10, 1);
        assertEquals(0xff0000, pixels[1] & 0xffffff);
        assertEquals(0xff0000, pixels[2] & 0xffffff);
        assertEquals(0x0000ff, pixels[3] & 0xffffff);
        assertEquals(0x0000ff, pixels[0] & 0xffffff);
    }

    @Test
    public void aKeyCountsAsPressedInOneFrameAndAsHeldUntilReleased()
    {
        InputState input = new InputState();
        // Key 4 goes down and up within one frame while key 8 stays down. Neither counts as
        // pressed until nextFrame.
        input.keyDown(4);
        input.keyUp(4);
        input.keyDown(8);
        assertFalse(input.isPressed(4));
        input.nextFrame();
        assertTrue(input.isPressed(4));
        assertTrue(input.isPressed(8));
        assertFalse(input.isHeld(4));
        assertTrue(input.isHeld(8));
        // After another frame, the press of key 8 is over, but the key is still held.
        input.nextFrame();
        assertFalse(input.isPressed(8));
        assertTrue(input.isHeld(8));
    }
}
