/*
 * Walks the help menu with real key presses. It opens Help from the main menu and checks its five
 * entries and soft key labels. It then opens the first page, which is long, and checks that its
 * lines wrap within the content width and that it scrolls both ways. Finally it goes back out to
 * the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void helpListsItsPagesAndLongPagesScroll() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        // Once SOFT_RIGHT has declined the sound question, two DOWN presses reach Help.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.menu.currentScreen);
        assertEquals("Rules\nBonuses\nAbout\nMore games\nEnter name\n", phone.shown());
        assertEquals("Select", phone.menu.labels[0]);
        assertEquals("Back", phone.menu.labels[1]);

        phone.press(Phone.SELECT);
        assertEquals(27, phone.menu.currentScreen);
        assertTrue(phone.menu.totalHeight > phone.menu.viewHeight);
        for (int i = 0; i < phone.menu.items.size(); i++)
            assertTrue(((TextItem) phone.menu.items.elementAt(i)).width <= phone.menu.contentWidth);
        phone.press(Phone.DOWN, 3);
        // Scroll offsets are kept per screen in scrollOffsets, so the offset is read by the screen
        // number 27.
        int scrolled = phone.menu.scrollOffsets[27];
        assertTrue(scrolled > 0);
        phone.press(Phone.UP);
        assertTrue(phone.menu.scrollOffsets[27] < scrolled);

        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(3, phone.menu.currentScreen);
        // The page's newlines come back as spaces because shown() joins the lines of one TextItem
        // with spaces.
        assertEquals(Strings.text[11].replace('\n', ' ') + "\n", phone.shown());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.menu.currentScreen);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menu.currentScreen);
    }
}
