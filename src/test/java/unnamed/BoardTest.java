/*
 * Plays the real board through the Phone harness. The board is reached once, before all tests;
 * each test then lays out a known grid in the shared static arrays of GameBoard, presses keys, and
 * waits with Phone.await for the game thread to react. Every setup happens inside synchronized
 * (phone.menu), the lock the frame loop holds while updating, so the board never changes
 * half-laid. Because the tests share one board, a test that leaves a grid with no move restores
 * one before it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameBoard.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest
{
    static Phone phone;
    static GameBoard board;

    @BeforeClass
    public static void toTheBoard() throws Exception
    {
        phone = Phone.start();
        // Right soft key to screen 0, select to 32, left soft to 38, then left soft to the board.
        // The -1 in screens means "wait for gameState 3".
        int[] keys = {Phone.SOFT_RIGHT, Phone.SELECT, Phone.SOFT_LEFT, Phone.SOFT_LEFT};
        final int[] screens = {0, 32, 38, -1};
        for (int i = 0; i < keys.length; i++)
        {
            phone.press(keys[i]);
            // A final copy is needed because the anonymous Condition cannot capture the changing
            // loop variable.
            final int next = screens[i];
            Phone.await("screen " + next, new Phone.Condition()
            {
                public boolean holds()
                {
                    return next < 0 ? phone.game.gameState == 3 : phone.menu.currentScreen == next;
                }
            });
        }
        board = phone.board;
    }

    /** Under the lock: a board with no line and no move; stone 1 at (2,4) would add one move, (3,4) down. */
    static void layOut(int level)
    {
        for (int c = 0; c < 8; c++)
        {
            for (int r = 0; r < 8; r++)
            {
                // Vertical neighbours differ by 1 and horizontal ones by 2, mod 5, so no three
                // equal stones line up. Row 4 reads 4 1 3 0 2 4 1 3. With a 1 at (2,4), swapping
                // (3,4) down with (3,5), which holds 1, gives 1 1 1 in columns 1 to 3.
                stoneTypes[c][r] = (byte) ((2 * c + r) % 5);
                bonusGrid[c][r] = clearTimers[c][r] = 0;
            }
        }
        board.level = level;
        board.gemsCollected = 0;
        board.idleTimer = 0;
        // Large enough that the level cannot run out of time during a test.
        board.timeLeft = 100000;
        cursorSelected = false;
    }

    static int count(byte[][] grid, int value)
    {
        int n = 0;
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                n += grid[c][r] == value ? 1 : 0;
        return n;
    }

    static void await(String what, final int col, final int row) throws Exception
    {
        Phone.await(what, new Phone.Condition()
        {
            public boolean holds()
            {
                // A positive timer marks a cell that is being cleared.
                return clearTimers[col][row] > 0;
            }
        });
    }

    static int state() throws Exception
    {
        // state is private, so it is read through reflection.
        java.lang.reflect.Field f = GameBoard.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(board);
    }

    @Test
    public void cursorSelectAndSwapLikeAPlayer() throws Exception
    {
        synchronized (phone.menu)
        {
            layOut(0);
            stoneTypes[2][4] = 1;
            stoneTypes[6][7] = stoneTypes[7][7] = 0; // a second move, (4,7) right
            cursorCol = 0;
            cursorRow = 0;
        }
        // From (0,0), each step wraps at the edge. Left goes to column 7, 6 goes back to 0, 4 goes
        // to 7 and right goes to 0. Up goes to row 7, 8 goes to 0, 2 goes to 7 and down goes to 0.
        // So digits 2, 4, 6 and 8 act like the arrows.
        int[] keys = {Phone.LEFT, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Phone.RIGHT, Phone.UP, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Phone.DOWN};
        int[] cells = {7, 0, 0, 0, 7, 0, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0};
        for (int i = 0; i < keys.length; i++)
        {
            phone.press(keys[i]);
            assertEquals("col after key " + i, cells[2 * i], cursorCol);
            assertEquals("row after key " + i, cells[2 * i + 1], cursorRow);
        }
        // Set outside the lock. With 100 under the cursor, select is expected to be refused.
        bonusGrid[0][0] = 100;
        phone.press(Phone.SELECT);
        assertFalse("a chained stone is selected", cursorSelected);

        String before;
        synchronized (phone.menu)
        {
            bonusGrid[0][0] = 0;
            // (6,1) and (7,1) make no line when swapped, so after 5 selects and 6 swaps right, the
            // swap must undo itself.
            cursorCol = 6;
            cursorRow = 1;
            before = java.util.Arrays.deepToString(stoneTypes);
        }
        int score = board.score;
        phone.digit(5);
        assertTrue(cursorSelected);
        phone.digit(6);
        // Waits for the swap-back to begin and then to end, so that the board and score can be
        // compared.
        Phone.await("the swap back", new Phone.Condition()
        {
            public boolean holds()
            {
                return swapPending;
            }
        });
        Phone.await("its end", new Phone.Condition()
        {
            public boolean holds()
            {
                return !swapPending;
            }
        });
        assertEquals(before, java.util.Arrays.deepToString(stoneTypes));
        assertEquals(score, board.score);

        synchronized (phone.menu)
        {
            cursorCol = 3;
            cursorRow = 4;
            // A -1 here is expected to add one gem and 5 points on top of the line's 10.
            bonusGrid[2][4] = -1;
        }
        // Select at (3,4), then down: the move worked out in layOut.
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        await("the line to clear", 2, 4);
        synchronized (phone.menu)
        {
            assertTrue(clearTimers[1][4] > 0 && clearTimers[3][4] > 0);
            assertEquals(score + 10 + 5, board.score);
            assertEquals(1, board.gemsCollected);
        }
        Phone.await("the refill", new Phone.Condition()
        {
            public boolean holds()
            {
                // The refill is over once no cell has a running timer.
                return count(clearTimers, 0) == 64;
            }
        });
        // the stones above the line fell one row
        assertEquals("0 2 4 0", stoneTypes[1][4] + " " + stoneTypes[2][4] + " " + stoneTypes[3][4] + " " + stoneTypes[3][5]);
    }

    @Test
    public void hintNoMovesAndTimeUp() throws Exception
    {
        synchronized (phone.menu)
        {
            layOut(0);
            stoneTypes[2][4] = 1;
            // Just past 20000, so a hint is expected on the two cells of the only move, (3,4) and
            // (3,5).
            board.idleTimer = 20001;
        }
        Phone.await("a hint", new Phone.Condition()
        {
            public boolean holds()
            {
                return hintMarks[3][4] + hintMarks[3][5] == 2;
            }
        });
        assertEquals(2, count(hintMarks, 1));

        String laid;
        synchronized (phone.menu)
        {
            // Without the extra stone the grid has no move, so the board is expected to enter
            // state 8. Select should then return it to state 1 with a different grid.
            layOut(0);
            laid = java.util.Arrays.deepToString(stoneTypes);
        }
        Phone.await("no more moves", new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return state() == 8;
            }
        });
        phone.press(Phone.SELECT);
        assertEquals(1, state());
        assertFalse("not reshuffled", laid.equals(java.util.Arrays.deepToString(stoneTypes)));

        // A small value, so the level ends at once. The test then expects screen 17, the tutorial
        // on 38 after left soft, and a fresh level with a full clock.
        board.timeLeft = 50;
        Phone.await("time up", new Phone.Condition()
        {
            public boolean holds()
            {
                return phone.menu.currentScreen == 17;
            }
        });
        assertEquals("Time is up!\n", phone.shown());
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the tutorial", new Phone.Condition()
        {
            public boolean holds()
            {
                return phone.menu.currentScreen == 38;
            }
        });
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, phone.game.gameState);
        assertTrue("the level starts again", board.timeLeft > 200000);
    }

    @Test
    public void bonusesFire() throws Exception
    {
        int score;
        long start;
        synchronized (phone.menu)
        {
            layOut(1);
            // 3 3 _ 3 on row 4 and a 3 above the gap: (3,4) up makes a line of four
            stoneTypes[1][4] = stoneTypes[4][4] = stoneTypes[3][3] = 3;
            // The asserts below expect these three values to act as a TNT blast, a time bonus and
            // a score bonus.
            bonusGrid[1][4] = 2;
            bonusGrid[2][4] = 5;
            bonusGrid[4][4] = 6;
            cursorCol = 3;
            cursorRow = 4;
            score = board.score;
        }
        // 5 selects the cursor cell and 2 moves it up.
        phone.digit(5);
        phone.digit(2);
        await("the line of four to clear", 3, 4);
        synchronized (phone.menu)
        {
            assertTrue("TNT", clearTimers[0][4] > 0 && clearTimers[1][3] > 0 && clearTimers[1][5] > 0);
            assertTrue("time " + board.timeLeft, board.timeLeft > 100000 + board.computeTimeBonus() / 2);
            // the line of four scores 20, its last three 10 more, the score bonus 4 x the multiplier
            assertEquals(score + 30 + 4 * board.computeScoreMultiplier(), board.score);
            assertEquals("new TNT stones", 1, count(bonusGrid, 2));

            layOut(1);
            bonusGrid[5][6] = 3;
            board.markCellForClear(5, 6);
            // 57 untouched cells means exactly 7 were marked: column 5, rows 0 to 6.
            assertEquals("laser", 57, count(clearTimers, 0));
            for (int r = 0; r < 7; r++)
                assertTrue(clearTimers[5][r] > 0);

            layOut(1);
            for (int c = 0; c < 8; c++)
                for (int r = 0; r < 8; r++)
                    stoneTypes[c][r] = (byte) ((c + r) % 3 != 0 ? 0 : 1 + c % 4);
            bonusGrid[2][2] = 4;
            board.markCellForClear(2, 2);
            // Read under the lock, so timing starts at the moment of marking.
            start = board.elapsedTime;
        }
        Phone.await("the lightning", new Phone.Condition()
        {
            public boolean holds()
            {
                // At least two struck cells.
                return count(clearTimers, 0) <= 62;
            }
        });
        synchronized (phone.menu)
        {
            assertTrue("struck by a later cascade", board.elapsedTime - start < 800);
            assertTrue("the bolts show before they strike", board.elapsedTime - start >= 300);
            for (int c = 0; c < 8; c++)
                for (int r = 0; r < 8; r++)
                    assertTrue("struck " + c + "," + r, clearTimers[c][r] == 0 || stoneTypes[c][r] == 0);
            // Leaves a grid with one move, so the next test does not start in state 8.
            layOut(0);
            stoneTypes[2][4] = 1;
        }
    }

    @Test
    public void totemsClearTheirCells() throws Exception
    {
        synchronized (phone.menu)
        {
            layOut(1);
            // the stone 0 totem at its last two levels clears crosses of five cells, on the edge too
            for (int level = 3; level <= 4; level++)
            {
                // There is no assert. The test passes as long as none of the 20 activations at
                // each level throws, including at the border cells.
                totemLevels[9] = (byte) level;
                for (int i = 0; i < 20; i++)
                    board.activateTotem(11);
            }
            totemLevels[9] = 0;

            layOut(1);
            // layOut uses only types 0 to 4, so these four cells are the only 7s on the grid.
            stoneTypes[2][3] = stoneTypes[6][2] = stoneTypes[7][0] = stoneTypes[3][7] = 7;
            totemLevels[10] = 1;
            board.activateTotem(12);
            // Reset so that later tests and saves do not carry the totem.
            totemLevels[10] = 0;
            assertEquals("the stone 1 totem strikes every stone 7", 4, 64 - count(clearTimers, 0));
            assertTrue(clearTimers[2][3] > 0 && clearTimers[6][2] > 0 && clearTimers[7][0] > 0 && clearTimers[3][7] > 0);
            layOut(0);
            stoneTypes[2][4] = 1;
        }
    }
}
