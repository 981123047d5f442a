/*
 * Keeps the fonts, the settings, the high scores and the saved game, and switches the frame loop
 * between the menu and the board through gameState. The constructor builds everything in a fixed
 * order: fonts and application properties, the menu images and cursor, the input, the board and
 * its frames, the record-store load, the sound, the menu, and finally screen 30. showScreen sets
 * gameState to 0 for the menu, while continueGame and showBoard set it to 3 for the board. load
 * and store read and write a single record with the same fields in the same order, so a change to
 * one must be made in the other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's controller: fonts, settings, high scores and the saved game, and the menu's actions.
 * gameState 3 shows the board, any other value the menu.
 */
public final class GameCanvas extends Assets
{
    public static Font fontSmall;
    public static Font fontBig;
    public static String playerName;
    public static String smsNumber;

    /**
     * Saved in the record; refreshOptions starts the menu music or stops and closes every player
     * depending on this flag.
     */
    public boolean soundOn;
    public boolean vibrateOn;
    public SoundPlayer sound;
    public String url;
    /**
     * Always ten entries, read and written as the first ten ints of the saved record.
     */
    public int[] highScores = new int[10];
    public int highlightIndex = -1;
    /**
     * Stays -1 until load reads a record or saveGame runs; after that it copies game.level. It is
     * separate from game.savedLevel, which is a field of its own in the record.
     */
    public int savedLevel = -1;
    public int gameState;
    /**
     * Set by HostCanvas.paint on every frame to centre the 240 x 320 play area.
     */
    public int screenMarginX;
    public int screenMarginY;
    public boolean exitRequested;
    public InputState input;
    public GameBoard game;
    public MenuScreen menu;
    private HostCanvas host;

    public GameCanvas(HostCanvas host)
    {
        this.host = host;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontBig = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // getAppProperty returns null when the JAD or manifest has no such attribute.
        url = host.midlet.getAppProperty("MIDlet-Info-URL");
        smsNumber = host.midlet.getAppProperty("SMS-Number");
        MenuScreen.loadImages();
        // Read only after MenuScreen.loadImages has run.
        cursorImage = MenuScreen.frame.overlayImage;
        input = new InputState();
        // The board must exist before load, because load writes into its fields. If load ran
        // first, the NullPointerException would be caught and logged, and the saved game would be
        // silently skipped.
        game = new GameBoard(this, input);
        game.loadFrames();
        load();
        sound = new SoundPlayer(GameConfig.musicPaths, GameConfig.musicTypes, GameConfig.musicEnabled);
        menu = new MenuScreen(this, input, game);
        // This needs menu, so it has to come after the menu is built; otherwise the constructor
        // fails.
        showScreen(30, -1);
    }

    public static final int getTextHeight(Font f)
    {
        return f.getHeight();
    }

    public static final int textWidth(Font f, String text)
    {
        return f.stringWidth(text);
    }

    // Draws in the current colour; a VCENTER anchor centres the line on y
    public static final void drawText(Graphics g, Font f, String text, int x, int y, int anchor)
    {
        // MIDP drawString does not accept VCENTER. The code turns it into TOP and moves y up by
        // half the line height. For example, with VCENTER | HCENTER, a height of 20 and y = 100,
        // the text is drawn at y = 90 with TOP | HCENTER. The subtraction is valid only because
        // the bit is known to be set.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= f.getHeight() >> 1;
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        g.setFont(f);
        g.drawString(text, x, y, anchor);
    }

    public final HostCanvas getHost()
    {
        return host;
    }

    public final void showScreen(int screen, int arg)
    {
        // Set before activate so that the next run and paint go to the menu rather than the board.
        gameState = 0;
        menu.activate(screen, arg);
    }

    // Ends the program
    public final void exitGame()
    {
        store();
        sound.closeAll();
        host.running = false;
        host.midlet.notifyDestroyed();
    }

    /**
     * Whatever the option and value, this starts a new game on the board.
     */
    public final void applyOption(int option, int value)
    {
        game.newGame();
    }

    // Continues the level on the board, or the saved game when no level is started
    public final void continueGame(boolean levelStarted)
    {
        if (levelStarted)
            game.resumeGame();
        else
            game.loadGame();
        gameState = 3;
    }

    public final void refreshOptions()
    {
        if (soundOn)
        {
            // Loads player 0 and then plays it. When sound is off, players are stopped before they
            // are closed.
            sound.loadPlayer(0);
            sound.play(0, -1);
        }
        else
        {
            sound.stopAll();
            sound.closeAll();
        }
    }

    public final void saveGame()
    {
        // The record is written with the current board first; only then does savedLevel take the
        // level, before the menu opens screen 0.
        store();
        savedLevel = game.level;
        showScreen(0, 0);
    }

    public final void showBoard(int state)
    {
        gameState = 3;
        game.setState(state);
    }

    public final void finishGame()
    {
        showScreen(39, -1);
    }

    // After the last level: the whole compass, the last story page, then the final screen
    public final void finish()
    {
        game.setState(9);
    }

    public final String signMessage(String text)
    {
        // A rolling hash of ×31 kept to 16 bits. For "ab": 97, then 97 × 31 + 98 = 3105, which
        // gives "c21". Empty text gives "0". The result has one to four hex digits, with no
        // leading zeros.
        int sum = 0;
        for (int i = 0; i < text.length(); i++)
            sum = (sum * 31 + text.charAt(i)) & 0xffff;
        return Integer.toHexString(sum);
    }

    public final void pause()
    {
        // Pauses only while the board is showing and the board reports a game in progress;
        // otherwise nothing changes. HostCanvas.hideNotify calls this under the menu lock.
        if (gameState == 3 && game.isInGame())
            showScreen(29, 0);
    }

    private final void load()
    {
        RecordStore store = null;
        try
        {
            // The true flag creates the store if it is missing, so on a first run there is no
            // record and every field keeps its default.
            store = RecordStore.openRecordStore("Program", true);
            if (store.getNumRecords() > 0)
            {
                // Record 1 is the only record store writes. The fields must be read in exactly the
                // order store writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 10; i++)
                    highScores[i] = in.readInt();
                soundOn = in.readBoolean();
                game.level = in.readInt();
                game.levelShown = in.readInt();
                game.bestScore = in.readInt();
                game.savedLevel = in.readInt();
                game.shopStars = in.readInt();
                game.timeLeft = in.readInt();
                game.gemsCollected = in.readInt();
                // readFully fills each whole array, so the lengths of the existing arrays decide
                // how many bytes are read. They must match what store wrote.
                in.readFully(GameBoard.totemLevels);
                for (int i = 0; i < 8; i++)
                {
                    in.readFully(GameBoard.stoneTypes[i]);
                    in.readFully(GameBoard.bonusGrid[i]);
                }
                // Reached only if every read succeeded. A record that is too short throws
                // EOFException part way through: the fields read so far keep their new values, and
                // savedLevel stays as it was.
                savedLevel = game.level;
            }
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown, so startup continues with whatever values were
            // read.
            Log.log("Error reading the saved game = " + e);
        }
        finally
        {
            close(store);
        }
    }

    /**
     * store is null when opening failed. Errors while closing are ignored so they cannot hide the
     * first error.
     */
    private static final void close(RecordStore store)
    {
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // Writes the high scores, the sound setting and the game into the record store
    public final void store()
    {
        RecordStore store = null;
        try
        {
            // The whole record is encoded in memory before the store is opened, so an encoding
            // error leaves the stored record untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++)
                out.writeInt(highScores[i]);
            out.writeBoolean(soundOn);
            out.writeInt(game.level);
            out.writeInt(game.levelShown);
            out.writeInt(game.bestScore);
            out.writeInt(game.savedLevel);
            out.writeInt(game.shopStars);
            out.writeInt(game.timeLeft);
            out.writeInt(game.gemsCollected);
            out.write(GameBoard.totemLevels);
            for (int i = 0; i < 8; i++)
            {
                out.write(GameBoard.stoneTypes[i]);
                out.write(GameBoard.bonusGrid[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("Program", true);
            // The first save adds the record, which a fresh store numbers 1; later saves overwrite
            // record 1.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
            Log.log("Error writing the saved game = " + e);
        }
        finally
        {
            close(store);
        }
    }
}
