/*
 * A full-screen canvas that builds the controller and runs the game on its own thread. Each frame
 * of run marks the new key presses, advances the board or the menu by the elapsed milliseconds,
 * paints synchronously, then sleeps for the rest of GameConfig.frameMs. Updating, painting and
 * hideNotify all hold the lock of controller.menu, so the game thread and the UI thread never
 * interleave on game state. Key codes are turned into the bit masks that InputState uses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The full screen: runs the frame loop and hands keys to the game
public final class HostCanvas extends Canvas implements Runnable
{
    public MIDlet midlet;
    public GameCanvas controller;
    public boolean running;

    public HostCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        controller = new GameCanvas(this);
        // Set before the thread starts so the loop runs; exitGame clears it to end the loop.
        running = true;
        new Thread(this).start();
    }

    public final void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            // Done before the update so that keys pressed since the last frame count as pressed
            // for exactly this frame.
            controller.input.nextFrame();
            synchronized (controller.menu)
            {
                if (controller.gameState == 3)
                    controller.game.update(now - last);
                else
                    controller.menu.update(now - last);
            }
            last = now;
            repaint();
            // Blocks until paint has finished, so the measured frame time includes drawing.
            serviceRepaints();
            // If the frame overran its budget, the wait is negative; the thread still sleeps 1 ms.
            long wait = GameConfig.frameMs - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(Math.max(wait, 1));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected final void paint(Graphics g)
    {
        // Centres the 240 x 320 area. On a 176 x 208 screen the margins become -32 and -56, which
        // crops the edges.
        controller.screenMarginX = (getWidth() - 240) >> 1;
        controller.screenMarginY = (getHeight() - 320) >> 1;
        g.translate(controller.screenMarginX, controller.screenMarginY);
        synchronized (controller.menu)
        {
            if (controller.gameState == 3)
                controller.game.paint(g);
            else
                controller.menu.paint(g);
        }
        // Resets the translation to the origin, whatever the drawing code left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    protected final void keyPressed(int keyCode)
    {
        controller.input.keyDown(keyMask(keyCode));
    }

    protected final void keyReleased(int keyCode)
    {
        controller.input.keyUp(keyMask(keyCode));
    }

    protected final void hideNotify()
    {
        // Runs on the UI thread, so it takes the same lock as the frame loop.
        synchronized (controller.menu)
        {
            controller.pause();
        }
    }

    private final int keyMask(int keyCode)
    {
        // Digit n maps to 1 << (7 + n): 0 gives 128 and 9 gives 65536.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (7 + keyCode - KEY_NUM0);
        switch (keyCode)
        {
            // These raw codes map to the left soft, right soft and clear bits described in
            // InputState.
            case -6:
                return 1;
            case -7:
                return 2;
            case -8:
                return 4194304;
        }
        // A key with no mapping returns 0, so keyDown and keyUp leave the state unchanged.
        switch (getGameAction(keyCode))
        {
            case FIRE:
                return 4;
            case UP:
                return 8;
            case DOWN:
                return 16;
            case LEFT:
                return 32;
            case RIGHT:
                return 64;
        }
        return 0;
    }
}
