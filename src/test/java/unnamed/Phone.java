package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator with no window, as the README does, and presses its keys. */
final class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final MIDlet midlet;
    final HostCanvas host;
    final GameCanvas game;
    final GameBoard board;
    final MenuScreen menu;

    private Phone(HostCanvas host)
    {
        this.host = host;
        midlet = host.midlet;
        game = host.controller;
        board = game.game;
        menu = game.menu;
    }

    private static MIDlet last;

    /** Starts a new phone with an empty record store; the game on the one before ends first. */
    static Phone start() throws Exception
    {
        // Ends the previous test's game only if it is still running, so every test starts fresh.
        if (MIDletBridge.getCurrentMIDlet() == last && last != null)
            last.notifyDestroyed();
        // With the system class loader the game and the test share classes, so the test sees the
        // game's static fields.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--propertiesjad", "Program.jad", "--usesystemclassloader", "unnamed.GameMIDlet"});
        // Polls for up to 200 × 50 ms = 10 s. The MIDlet must be a new one showing its HostCanvas.
        for (int i = 0; i < 200; i++)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMIDlet && midlet != last && Display.getDisplay(midlet).getCurrent() instanceof HostCanvas)
            {
                last = midlet;
                return new Phone((HostCanvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Starts the program again on the same phone: its record store is kept, the board's saved state is not. */
    Phone restart() throws Exception
    {
        // Stops the old canvas's loop. The pause lets its last frame finish.
        host.running = false;
        Thread.sleep(300);
        for (int i = 0; i < 8; i++)
        {
            // The board arrays are static and outlive the canvas, so they are cleared for all 8
            // rows.
            java.util.Arrays.fill(GameBoard.stoneTypes[i], (byte) 0);
            java.util.Arrays.fill(GameBoard.bonusGrid[i], (byte) 0);
        }
        java.util.Arrays.fill(GameBoard.totemLevels, (byte) 0);
        HostCanvas again = new HostCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(again);
        return new Phone(again);
    }

    void press(int keyCode) throws InterruptedException
    {
        // The key is held for 150 ms, then released for 250 ms, so frames see both the press and
        // the release.
        host.keyPressed(keyCode);
        Thread.sleep(150);
        host.keyReleased(keyCode);
        Thread.sleep(250);
    }

    void press(int keyCode, int times) throws InterruptedException
    {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    void digit(int n) throws InterruptedException
    {
        press(Canvas.KEY_NUM0 + n);
    }

    /** The texts of the menu's items, one line each. */
    String shown()
    {
        StringBuffer all = new StringBuffer();
        // Locked so a frame cannot change the items while they are being read.
        synchronized (menu)
        {
            for (int i = 0; i < menu.items.size(); i++)
            {
                if (menu.items.elementAt(i) instanceof TextItem)
                {
                    String[] lines = ((TextItem) menu.items.elementAt(i)).lines;
                    for (int j = 0; j < lines.length; j++)
                        all.append(lines[j]).append(j + 1 < lines.length ? " " : "\n");
                }
            }
        }
        return all.toString();
    }

    /** Waits until the host canvas is current and its menu shows the screen. */
    void awaitScreen(final int screen) throws Exception
    {
        await("screen " + screen, new Condition()
        {
            public boolean holds()
            {
                return game.gameState != 3 && menu.currentScreen == screen && Display.getDisplay(midlet).getCurrent() == host;
            }
        });
    }

    /** Waits until the condition holds, up to a few seconds. */
    static void await(String what, Condition condition) throws Exception
    {
        // 100 × 50 ms gives up after about 5 s.
        for (int i = 0; i < 100; i++)
        {
            if (condition.holds())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }
}
