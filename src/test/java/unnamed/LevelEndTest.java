/*
 * Drives whole levels to their end with the Phone harness. It sets the level, score and gem count
 * under the menu lock so the board finishes the level, then checks the level-end text, the shop's
 * totems and stars, the insertion into the high scores, and the compass and story screens after
 * the fifth and the last level. awaitState reads GameBoard's private state through reflection and
 * counts it only while the board is showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest
{
    /** Sound off, Play, intro and tutorial: the first level is played. */
    private static Phone play() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SELECT);
        phone.awaitScreen(32);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 1);
        return phone;
    }

    /** Collects the level's gems with the given level and score, then waits for the end screen. */
    private static void finishLevel(Phone phone, int level, int score) throws Exception
    {
        synchronized (phone.menu)
        {
            phone.board.level = level;
            phone.board.score = score;
            // (level + 1) × 5 gems complete a level: 5 at level 0, 205 at level 40.
            phone.board.gemsCollected = (level + 1) * 5;
        }
        phone.awaitScreen(22);
    }

    private static void awaitState(final Phone phone, final int state) throws Exception
    {
        final java.lang.reflect.Field field = GameBoard.class.getDeclaredField("state");
        field.setAccessible(true);
        Phone.await("board state " + state, new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return phone.game.gameState == 3 && field.getInt(phone.board) == state;
            }
        });
    }

    /** Waits for the compass (board state 9) with the given number of pieces, then leaves it with OK. */
    private static void passCompass(final Phone phone, final int pieces) throws Exception
    {
        awaitState(phone, 9);
        Phone.await("compass of " + pieces, new Phone.Condition()
        {
            public boolean holds()
            {
                synchronized (phone.menu)
                {
                    Object[] images = GameBoard.compassImages;
                    // Waits until the array has exactly the expected number of pieces and every
                    // image is loaded.
                    if (images == null || images.length != pieces)
                        return false;
                    for (int i = 0; i < images.length; i++)
                        if (images[i] == null)
                            return false;
                    return true;
                }
            }
        });
        Thread.sleep(600);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(32);
    }

    /** Shows the selected totem's description (screen 18), returns its text and goes back to the shop. */
    private static String describe(Phone phone) throws Exception
    {
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(18);
        String text = phone.shown();
        phone.press(Phone.SOFT_RIGHT);
        awaitState(phone, 6);
        return text;
    }

    @Test
    public void levelEndLeadsToTheShopThenToTheNextLevel() throws Exception
    {
        Phone phone = play();
        finishLevel(phone, 0, 1234);
        // Level 0 is shown as "Level 1.1". The time is matched only as 00:0 followed by one digit.
        assertTrue(phone.shown(), phone.shown().matches("Level 1\\.1 completed\nScore\n1234\nTime\n00:0\\d\n"));

        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 6);
        assertEquals(1, phone.board.level);
        synchronized (phone.menu)
        {
            phone.board.shopStars = 3;
        }
        // Right twice only opens one star on totem 0, since level 1 allows one, so 3 stars drop to
        // 2. Left twice refunds it.
        phone.press(Phone.RIGHT, 2);
        assertEquals("totem 0 has 1 star open at level 1", 1, GameBoard.totemLevels[0]);
        assertEquals(2, phone.board.shopStars);
        phone.press(Phone.LEFT, 2);
        assertEquals(0, GameBoard.totemLevels[0]);
        assertEquals(3, phone.board.shopStars);

        // Down six times to totem 6, whose right press is refused because it first opens at level
        // 2.
        phone.press(Phone.DOWN, 6);
        phone.press(Phone.RIGHT);
        assertEquals("totem 6 opens at level 2", 0, GameBoard.totemLevels[6]);
        assertEquals("Clock totem. Each level lasts 4 minutes.\n", describe(phone));

        // Left soft leaves the shop for screen 23, and right soft returns to it with the purchase
        // kept.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(23, phone.menu.currentScreen);
        phone.press(Phone.SOFT_RIGHT);
        awaitState(phone, 6);
        phone.press(Phone.UP, 6);
        phone.press(Phone.RIGHT);
        assertEquals("back in the shop", 1, GameBoard.totemLevels[0]);

        phone.press(Phone.SOFT_LEFT);
        assertEquals(23, phone.menu.currentScreen);
        // From screen 23, left soft leads to the tutorial and then the next level, with the bought
        // totem still at 1.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 1);
        assertEquals(1, phone.board.level);
        assertEquals(1, GameBoard.totemLevels[0]);
    }

    @Test
    public void totemDescriptionsNameTheTotemAndItsValue() throws Exception
    {
        Phone phone = play();
        // Level 6 opens more totems, so totem 3 can be bought below.
        finishLevel(phone, 6, 0);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 6);
        phone.press(Phone.DOWN, 2);
        assertEquals("Lightning totem. Lightning strikes more stones.\n", describe(phone));
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(1, GameBoard.totemLevels[3]);
        assertEquals("Time totem. A time bonus adds 15 seconds.\n", describe(phone));
        phone.press(Phone.DOWN);
        assertEquals("Score totem. A score bonus multiplies by 3.\n", describe(phone));
    }

    @Test
    public void highScoresListTheLevelScoresBestFirst() throws Exception
    {
        Phone phone = play();
        synchronized (phone.menu)
        {
            int[] scores = {1000, 300, 100, 0, 0, 0, 0, 0, 0, 0};
            // Set under the lock so the level end sees these scores.
            System.arraycopy(scores, 0, phone.game.highScores, 0, 10);
        }
        // 500 lands at index 1 and pushes 300 and 100 down. highlightIndex is expected to mark
        // that slot.
        finishLevel(phone, 0, 500);
        int[] expected = {1000, 500, 300, 100, 0};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], phone.game.highScores[i]);
        assertEquals(1, phone.game.highlightIndex);

        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 6);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 1);
        // The next level scores 800, which should take index 1 and move 500 down.
        finishLevel(phone, 1, 800);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 6);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 1);
        // On the board, left soft is expected to open the pause menu; down and select save and
        // quit to screen 0, and down three times reaches the high scores, screen 5.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(29, phone.menu.currentScreen);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.menu.currentScreen);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.SELECT);
        assertEquals(5, phone.menu.currentScreen);
        // The list shows five entries, with the new score between "> " and " <".
        assertEquals("New high score!\n1. 1000\n> 2. 800 <\n3. 500\n4. 300\n5. 100\n", phone.shown());
    }

    @Test
    public void fifthAndLastLevelsShowTheCompassAndTheStory() throws Exception
    {
        Phone phone = play();
        // Level index 4 is shown as 1.5; the compass is expected to hold one piece, followed by
        // story text 99.
        finishLevel(phone, 4, 100);
        assertTrue(phone.shown(), phone.shown().startsWith("Level 1.5 completed\n"));
        phone.press(Phone.SOFT_LEFT);
        passCompass(phone, 1);
        assertEquals(Strings.text[99] + "\n", phone.shown());

        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 6);
        assertEquals(5, phone.board.level);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        awaitState(phone, 1);

        // Level 40 is the last: all 9 compass pieces, the level moved to 41, story text 107, then
        // the final screen 39.
        finishLevel(phone, 40, 5000);
        phone.press(Phone.SOFT_LEFT);
        passCompass(phone, 9);
        assertEquals(41, phone.board.level);
        assertEquals(Strings.text[107] + "\n", phone.shown());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(39, phone.menu.currentScreen);
    }
}
