/*
 * Opens the shop screen and checks that every static Image field of GameBoard and MenuScreen has
 * been loaded, along with each bonus sprite and each shop image. It also checks that the 8 by 8
 * board fits inside its frame on a 240 by 320 screen.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest
{
    @Test
    public void everyImageTheGameDrawsIsLoadedAndTheBoardFits() throws Exception
    {
        final Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SELECT);
        synchronized (phone.menu)
        {
            // showBoard is called under the menu lock, as the game's frames do. The star image
            // becoming non-null shows that loading has begun.
            phone.game.showBoard(11);
        }
        Phone.await("the shop", new Phone.Condition()
        {
            public boolean holds()
            {
                return GameBoard.starImage != null;
            }
        });
        Class[] owners = {GameBoard.class, MenuScreen.class};
        // Without this wait, the checks below could run while some images are still null.
        synchronized (phone.menu)
        {
            // the frame that loads the shop holds this lock until it is done
        }
        for (int i = 0; i < owners.length; i++)
        {
            Field[] fields = owners[i].getDeclaredFields();
            for (int j = 0; j < fields.length; j++)
            {
                // get(null) works here because only static fields pass this test, and
                // setAccessible lets private fields be read.
                if (fields[j].getType() == Image.class && Modifier.isStatic(fields[j].getModifiers()))
                {
                    fields[j].setAccessible(true);
                    assertNotNull(fields[j].getName(), fields[j].get(null));
                }
            }
        }
        for (int i = 0; i < GameBoard.bonusSprites.length; i++)
            assertNotNull(GameBoard.bonusSprites[i].image);
        for (int i = 0; i < GameBoard.shopImages.length; i++)
            assertNotNull(GameBoard.shopImages[i]);

        GameBoard board = phone.board;
        // Each of the 8 cells takes cellSize plus one pixel, so a 20-pixel cell gives a board 168
        // pixels wide.
        int boardSize = 8 * (board.cellSize + 1);
        assertTrue(GameBoard.boardX >= board.frameHalf);
        assertTrue(GameBoard.boardX + boardSize <= 240 - board.frameHalf);
        assertTrue(GameBoard.boardY >= GameBoard.frameHead.getHeight());
        assertTrue(GameBoard.boardY + boardSize <= 320 - GameBoard.frameTable.getHeight());
        assertTrue(GameBoard.stonesImage.getHeight() >= 6 * board.cellSize);
        assertTrue(GameBoard.clockAnimation.getWidth() >= 13 * 25);
    }
}
