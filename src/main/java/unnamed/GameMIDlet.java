/*
 * Drives the MIDlet lifecycle through one canvas: starting shows it, pausing calls its hideNotify,
 * and destroying clears its running flag before the controller stores its state.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private HostCanvas host;

    protected final void startApp()
    {
        // Later starts reuse the existing canvas.
        if (host == null)
            host = new HostCanvas(this);
        else if (host.controller.soundOn)
            host.controller.sound.replay();
        Display.getDisplay(this).setCurrent(host);
    }

    protected final void pauseApp()
    {
        host.hideNotify();
    }

    protected final void destroyApp(boolean unconditional)
    {
        host.running = false;
        host.controller.store();
    }
}
