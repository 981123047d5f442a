/*
 * Manages one MMAPI Player per sound slot, with slots described by parallel arrays of resource
 * path, MIME index and enabled flag. loadPlayer must create a slot's player before play, stop or
 * closePlayer act on it, and disabled slots are skipped by all operations. play records the slot
 * and loop count it started so replay can restart them. Exceptions are caught and logged rather
 * than thrown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    /**
     * Index 0 is WAV and 1 is MIDI, the same numbering typeIndex returns, so mimeIndexes entries
     * select from here.
     */
    private static final String[] mimeTypes =
            {"audio/x-wav","audio/midi"};

    private String[] resourcePaths;
    private int[] mimeIndexes;
    private boolean[] enabled;
    private int count;
    private Player[] players;
    /**
     * Stays -1 until play first starts a player. Together with loopCount it is the state that
     * replay reuses.
     */
    private int playingIndex;
    private int loopCount;

    public SoundPlayer(
            String[] paths,
            int[] mimeIndexes,
            boolean[] enabled)
    {
        resourcePaths = paths;
        this.mimeIndexes = mimeIndexes;
        this.enabled = enabled;
        count = resourcePaths.length;
        players = new Player[count];
        playingIndex = -1;
        loopCount = 0;
    }

    /**
     * Returns false for a disabled slot or on any failure. An existing player is closed first so
     * reloading a slot does not leave the old one open. realize and prefetch acquire resources up
     * front so start has less to do.
     */
    public final boolean loadPlayer(int index)
    {
        try
        {
            if(enabled[index] == false)
                return false;

            if(players[index] != null)
                closePlayer(index);

            InputStream stream = getClass()
                    .getResourceAsStream(resourcePaths[index]);
            players[index] = Manager.createPlayer(stream,
                    mimeTypes[mimeIndexes[index]]);
            players[index].realize();
            players[index].prefetch();

            return true;
        }
        catch(Exception e)
        {
            Log.log(
                    new StringBuffer("Player::load(")
                    .append(index)
                    .append(") : ")
                    .append(e)
                    .toString()
            );
            return false;
        }
    }

    public final void play(int index, int loopCount)
    {
        try
        {
            if(enabled[index])
            {
                // A player that is already STARTED is left alone, and playingIndex and loopCount
                // are then not updated.
                if(players[index].getState() != Player.STARTED)
                {
                    // MMAPI's setLoopCount rejects 0, so 0 is treated as play once. A value of -1
                    // there means loop indefinitely.
                    if(loopCount == 0)
                        loopCount = 1;
                    players[index].setLoopCount(loopCount);
                    players[index].start();

                    this.playingIndex = index;
                    this.loopCount = loopCount;
                }
            }
        }
        catch(Exception e)
        {
            Log.log(
                    new StringBuffer("Player::play(")
                    .append(index)
                    .append(") : ")
                    .append(e)
                    .toString()
            );
        }
    }

    public final void stop(int index)
    {
        try
        {
            if(enabled[index])
                players[index].stop();
        }
        catch(Exception e)
        {
            Log.log(
                    new StringBuffer("Player::stop(")
                    .append(index)
                    .append(") : ")
                    .append(e)
                    .toString()
            );
        }
    }

    public final void stopAll()
    {
        for(int i = 0;i < count;i++)
        {
            if(enabled[i] && players[i] != null)
                stop(i);
        }
    }

    public final void closePlayer(int index)
    {
        try
        {
            if(enabled[index])
            {
                // The slot is nulled after close so stopAll and closeAll skip it and loadPlayer
                // creates a fresh player.
                stop(index);
                players[index].close();
                players[index] = null;
            }
        }
        catch(Exception e)
        {
            Log.log(
                    new StringBuffer("Player::clear(")
                    .append(index)
                    .append(") : ")
                    .append(e)
                    .toString()
            );
        }
    }

    public final void closeAll()
    {
        for(int i = 0;i < count;i++)
        {
            if(enabled[i] && players[i] != null)
                closePlayer(i);
        }
    }

    public static final int typeIndex(String type)
    {
        if(type == "wav")
            return 0;
        if(type == "mid")
            return 1;

        // Any other string gives -1, which is not an index into mimeTypes.
        return -1;
    }

    public final void replay()
    {
        play(playingIndex, loopCount);
    }
}
