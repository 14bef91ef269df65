/*
 * Checks that choosing exit on the title menu ends the program one frame later, clearing CMIDlet's
 * instance and canvas, and that RMS_GAME's first record then holds 1 at bytes 33 and 65.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** 游戏退出 ends the program: scene 50, CMIDlet.destroyApp saves and calls notifyDestroyed. */
public class ExitTest extends GameHarness {
    @Test
    public void exitOnTheTitleSavesAndEndsTheProgram() throws Exception {
        newGame();
        press(SOFT_RIGHT);
        // From the game menu, UP wraps the cursor from entry 0 to entry 7, and FIRE quits to title
        // screen 0.
        press(UP, FIRE);
        assertEquals(0, screen());
        GameCanvas.musicOn = true;
        press(LEFT, FIRE);
        assertNotNull(CMIDlet.instance);
        frames(1);
        assertNull(CMIDlet.instance);
        assertNull(CMIDlet.gameCanvas);
        RecordStore store = RecordStore.openRecordStore("RMS_GAME", false);
        byte[] settings = store.getRecord(1);
        assertEquals(1, settings[33]);
        assertEquals(1, settings[65]);
    }
}
