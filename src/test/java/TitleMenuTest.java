/*
 * Drives the title menu with the harness's key presses and painted frames. It checks the first
 * frame by counting coloured pixels in fixed regions, and that left and right wrap over indexes 0
 * to 5 while skipping 2 when no link is set. It also checks that help and about scroll upward and
 * the right soft key returns to the title, and that start and continue stop at the refusal when
 * billing is unpaid, leaving no party.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title menu: the program's start, its entries, about and help, and the paid check. */
public class TitleMenuTest extends GameHarness {
    private static final String REFUSAL = "\u8ba1\u8d39\u672a\u6210\u529f\uff0c\u672a\u83b7\u5f97\u4efb\u4f55\u5185\u5bb9\u3002";

    @Test
    public void gameStartsOnTheTitleMenuWithThePanelAndTheLabelBetweenArrows() throws Exception {
        frames(1);
        assertEquals(0, screen());
        Image shot = paint();
        assertEquals(1, count(shot, 120, 160, 1, 1, 0x7A2A18));
        assertTrue(count(shot, 66, 294, 14, 14, 0xFFE040) > 20);
        assertTrue(count(shot, 160, 294, 14, 14, 0xFFE040) > 20);
        assertTrue(countNear(shot, 90, 292, 60, 18, 0xFFFF00, 60) > 20);
    }

    @Test
    public void leftAndRightWrapAndSkipThePlatformEntryWithoutALink() throws Exception {
        // Traced from 0: RIGHT gives 1, then 3 skipping 2; three more give 4, 5 and wrap to 0.
        // LEFT wraps to 5, and three more give 4, 3, then 1, again skipping 2.
        title();
        byte[] menu = (byte[])get(GameMenu.class, "menuState");
        press(RIGHT);
        assertEquals(1, menu[0]);
        press(RIGHT);
        assertEquals(3, menu[0]);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(0, menu[0]);
        press(LEFT);
        assertEquals(5, menu[0]);
        press(LEFT, LEFT, LEFT);
        assertEquals(1, menu[0]);
    }

    @Test
    public void helpAndAboutScrollUpwardAndBackReturnsToTheTitle() throws Exception {
        title();
        press(LEFT, LEFT, FIRE);
        assertEquals(1, screen());
        assertScrollsUp();
        press(SOFT_RIGHT);
        assertEquals(0, screen());
        press(LEFT, LEFT, LEFT, FIRE);
        assertEquals(3, screen());
        assertScrollsUp();
        press(SOFT_RIGHT);
        assertEquals(0, screen());
    }

    private static void assertScrollsUp() throws Exception {
        // Forty paints must lower textBoxScroll by exactly 120, 3 per paint on average, and
        // near-white text must still show in the lower area.
        int start = (Integer)get(GameMenu.class, "textBoxScroll");
        Image shot = null;
        for (int i = 0; i < 40; i++) {
            shot = paint();
        }
        assertEquals(start - 120, get(GameMenu.class, "textBoxScroll"));
        assertTrue(countNear(shot, 0, 150, 240, 170, 0xFFFFFF, 60) > 50);
    }

    @Test
    public void startAndContinueStopAtTheUnpaidActivation() throws Exception {
        title();
        // While the refusal message is up the screen reads -1, and FIRE dismisses it back to the
        // title. The final checks confirm that neither attempt built a party or changed
        // progress[16].
        setPaid(false);
        GameCanvas.progress[16] = 0;
        press(FIRE);
        assertEquals(REFUSAL, message());
        assertEquals(-1, screen());
        press(FIRE);
        assertNull(message());
        assertEquals(0, screen());
        press(RIGHT, FIRE);
        assertEquals(REFUSAL, message());
        press(FIRE);
        assertEquals(0, screen());
        assertEquals(0, GameCanvas.partySize);
        assertEquals(0, GameCanvas.progress[16]);
    }
}
