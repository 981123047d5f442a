package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlatformUtil {

    // Returns 0 if the MIDlet may keep running, 1 if it must exit, 3 on error.
    public static final int platformRequest(MIDlet aMidlet, String url) {

        boolean exitRequested;
        try {
            exitRequested = aMidlet.platformRequest(url);
        } catch (Exception except) {

            return 3;
        }

        if (exitRequested) {

            return 1;
        }

        return 0;
    }

    public static final boolean isSupported() {

        return true;
    }
}
