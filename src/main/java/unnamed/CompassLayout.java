package unnamed;

public final class CompassLayout
{
    // x, y of each of the 9 pieces inside /img/compas.png: a 3 x 3 grid of 50 px squares
    public static final int[] offsets =
            {
                    0, 0, 50, 0, 100, 0,
                    0, 50, 50, 50, 100, 50,
                    0, 100, 50, 100, 100, 100
            };
}
