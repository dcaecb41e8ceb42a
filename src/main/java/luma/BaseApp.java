package luma;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the canvas once and hands the life-cycle calls on to it.
 */
public class BaseApp extends MIDlet {
    private LumaCanvas canvas;

    protected void startApp() {
        // startApp runs again on resume after pauseApp, so the canvas is built only the first
        // time.
        if (canvas == null) {
            canvas = new LumaCanvas(this, Display.getDisplay(this));
        }
        canvas.show();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.destroy();
    }
}
