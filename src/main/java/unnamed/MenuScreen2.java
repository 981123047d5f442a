package unnamed;

public class MenuScreen2 extends Assets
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
        final int[] floorTileUV =
                {
                        7,  4, 16,  5
                };
        final int[] defaultBarUV =
                {
                        153,  4, 16,  5
                };
        final int[] wallTileUV =
                {
                        39,  4, 97, 5
                };
        timeoutMs = 3000;
        frameMs = 100;
    }
}
