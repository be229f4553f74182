package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: puts the game's canvas on the display and starts its thread. */
public final class MILEENTRY extends MIDlet {

    /**
     * Set by the constructor; exitApp and the tests reach the running MIDlet through it.
     */
    static MILEENTRY midlet;

    public MILEENTRY() {
        midlet = this;
    }

    protected void startApp() {
        // MIDP may call startApp again after pauseApp, so this runs on every resume, not only at
        // the first start.
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet when the game loop has quit. */
    static void exitApp() {
        // Called by hand because notifyDestroyed does not call destroyApp.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
