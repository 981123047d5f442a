/*
 * Walks the menus end to end with the Phone harness: the sound option, Play through the story and
 * tutorial to the board, and pause, continue and save. The last test restarts the program and
 * checks that the saved level, stones, totems and high score come back from the record store.
 * mainMenu starts the program and answers the first screen with the right soft key, which leads to
 * the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCanvasTest
{
    private static Phone mainMenu() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        return phone;
    }

    private static Phone.Condition onBoard(final Phone phone)
    {
        return new Phone.Condition()
        {
            public boolean holds()
            {
                return phone.game.gameState == 3 && phone.board.isInGame();
            }
        };
    }

    @Test
    public void optionsTurnTheMenuMusicOnAndOff() throws Exception
    {
        Phone phone = mainMenu();
        // Down and select open the options, which show Sound: Off after the first screen. Select
        // turns it on and left soft turns it off.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("Sound: Off\n", phone.shown());
        phone.press(Phone.SELECT);
        assertEquals("Sound: On\n", phone.shown());
        assertTrue(phone.game.soundOn);
        phone.press(Phone.SOFT_LEFT);
        assertEquals("Sound: Off\n", phone.shown());
        assertFalse(phone.game.soundOn);
    }

    @Test
    public void playShowsTheStoryAndTheTutorialThenTheBoard() throws Exception
    {
        Phone phone = mainMenu();
        phone.press(Phone.SELECT);
        assertEquals(32, phone.menu.currentScreen);
        // Only the first 20 characters are compared, so the end of the story text may be laid out
        // differently.
        assertTrue(phone.shown().startsWith(Strings.text[98].substring(0, 20)));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        assertTrue(phone.shown().startsWith(Strings.text[60].substring(0, 20)));
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the board", onBoard(phone));
        assertEquals(0, phone.board.level);
        assertEquals(0, phone.board.score);

        // Pausing the MIDlet is expected to switch to the pause menu, screen 29, before pauseApp
        // returns.
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(29, phone.menu.currentScreen);
        assertEquals(0, phone.game.gameState);
    }

    @Test
    public void pauseContinuesOrSavesAndTheSavedGameComesBackAfterARestart() throws Exception
    {
        Phone phone = mainMenu();
        phone.press(Phone.SELECT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the board", onBoard(phone));
        synchronized (phone.menu)
        {
            phone.board.score = 300;
            // Five gems complete the first level, so the test next waits for the level-end screen
            // 22.
            phone.board.gemsCollected = 5;
        }
        phone.awaitScreen(22);
        phone.press(Phone.SOFT_LEFT);
        // In the shop, right spends a star on totem 0; this is checked after the restart.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the second level", onBoard(phone));
        assertEquals(1, phone.board.level);
        synchronized (phone.menu)
        {
            phone.board.score = 1234;
        }
        int bestScore = phone.board.bestScore;
        int highScore = phone.game.highScores[0];
        assertTrue(highScore > 0);
        // Remembered so it can be compared with the grid loaded after the restart.
        byte stone = GameBoard.stoneTypes[3][5];

        phone.press(Phone.SOFT_RIGHT);
        assertEquals(29, phone.menu.currentScreen);
        assertEquals("Continue\nSave and quit to menu\n", phone.shown());
        phone.press(Phone.SELECT);
        Phone.await("the same board", onBoard(phone));
        assertEquals(1234, phone.board.score);

        // From the pause menu: down to "Save and quit to menu", then select, which leads to the
        // main menu, screen 0.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitScreen(0);
        phone.press(Phone.SELECT);
        assertEquals("Continue\nNew game\n", phone.shown());

        phone = phone.restart();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SELECT);
        assertEquals("Continue\nNew game\n", phone.shown());
        phone.press(Phone.SELECT);
        Phone.await("the saved level", onBoard(phone));
        assertEquals(1, phone.board.level);
        // The restored score is expected to equal bestScore as read before saving, not the 1234
        // set during play.
        assertEquals(bestScore, phone.board.score);
        assertEquals(0, phone.board.shopStars);
        assertEquals(1, GameBoard.totemLevels[0]);
        assertEquals(stone, GameBoard.stoneTypes[3][5]);
        assertEquals(highScore, phone.game.highScores[0]);
    }
}
