/*
 * Holds static timing values, set in the static initializer, and a one-entry music table as three
 * index-aligned arrays shaped like SoundPlayer's constructor parameters.
 */
package unnamed;

public class GameConfig extends Assets
{
    public static int timeoutMs;
    public static int frameMs;

    public static final String[] musicPaths =
            {
                    "/music/menu.mid"
            };

    public static final int[] musicTypes =
            {
                    SoundPlayer.typeIndex("mid")
            };

    public static final boolean[] musicEnabled =
            {
                    true
            };

    static
    {
        timeoutMs = 3000;
        frameMs = 100;
    }
}
