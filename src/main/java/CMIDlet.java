/*
 * MIDlet entry point: the constructor publishes the instance statically and runs Config.init,
 * startApp builds the single GameCanvas on first start and shows it, and destroyApp stores the
 * player state, saves, notifies destruction and clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet
extends MIDlet {
    public static CMIDlet   instance;
    public static GameCanvas gameCanvas;

    public CMIDlet() {
        CMIDlet.instance = this;
        Config.init();
    }

    @Override
    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }
        Display.getDisplay(CMIDlet.instance).setCurrent(gameCanvas);
    }

    @Override
    public final void pauseApp() {
    }

    @Override
    public final void destroyApp(boolean x) {
        GameCanvas.savedState = GameCanvas.player.getState();
        GameCanvas.saveGame();
        CMIDlet.instance.notifyDestroyed();
        CMIDlet.instance = null;
        gameCanvas = null;
    }
}
