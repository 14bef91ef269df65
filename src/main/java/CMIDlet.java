import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet
extends MIDlet {
    public static CMIDlet   instance;
    public static DebugLog gameCanvas;

    public CMIDlet() {
        CMIDlet.instance = this;
        Config.init();
    }

    @Override
    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new DebugLog();
        }
        Display.getDisplay(CMIDlet.instance).setCurrent(gameCanvas);
    }

    @Override
    public final void pauseApp() {
    }

    @Override
    public final void destroyApp(boolean x) {
        DebugLog.savedState = DebugLog.player.getState();
        DebugLog.saveGame();
        CMIDlet.instance.notifyDestroyed();
        CMIDlet.instance = null;
        gameCanvas = null;
    }
}
