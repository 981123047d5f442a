/*
 * Checks that the game opens on the sound question. It then checks that declining it shows the
 * main menu with Play highlighted, and that UP and DOWN move the highlight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheSoundQuestionThenShowsTheMainMenu() throws Exception
    {
        Phone phone = Phone.start();
        assertEquals(30, phone.menu.currentScreen);
        assertEquals("Turn sound on?\n", phone.shown());
        assertEquals("Yes", phone.menu.labels[0]);

        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menu.currentScreen);
        assertEquals("Play\nOptions\nHelp\nHigh scores\nExit\n", phone.shown());
        assertEquals(0, phone.menu.selectedItems[0]);
        assertEquals(0xffffff, ((TextItem) phone.menu.items.elementAt(0)).color);

        phone.press(Phone.DOWN);
        // One DOWN press moves the selection from item 0 to item 2, the next text entry. The new
        // item turns white and the old one goes back to 0xEAB439.
        assertEquals(2, phone.menu.selectedItems[0]);
        assertEquals(0xffffff, ((TextItem) phone.menu.items.elementAt(2)).color);
        assertEquals(0xEAB439, ((TextItem) phone.menu.items.elementAt(0)).color);
        phone.press(Phone.UP);
        assertEquals(0, phone.menu.selectedItems[0]);
    }
}
