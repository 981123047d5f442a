package unnamed;

/**
 * Key state as bits: 1 left soft key, 2 right soft key, 4 fire, 8 up, 16 down, 32 left, 64 right,
 * 1 << (7 + n) digit n, 4194304 clear.
 */
public final class InputState
{
    private int held;
    private int pressed;
    private int pressedSinceFrame;

    public final boolean isPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    public final boolean isHeld(int mask)
    {
        return (held & mask) != 0;
    }

    public final synchronized void keyDown(int mask)
    {
        held |= mask;
        pressedSinceFrame |= mask;
    }

    public final synchronized void keyUp(int mask)
    {
        held &= ~mask;
    }

    // Starts a frame: the keys that went down since the last frame count as pressed in this one
    public final synchronized void nextFrame()
    {
        pressed = pressedSinceFrame;
        pressedSinceFrame = 0;
    }
}
