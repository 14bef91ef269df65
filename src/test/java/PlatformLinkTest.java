/*
 * Checks that when the game boots with a properties file naming the platform link, the title
 * menu's third entry can be selected and confirming it sends an open request, which a message
 * listener records.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class PlatformLinkTest extends GameHarness {
    @BeforeClass
    public static void boot() throws Exception {
        start("--propertiesjad", new java.io.File(PlatformLinkTest.class.getResource("/link.jad").toURI()).getPath());
    }

    @Test
    public void withTheLinkEntryTwoIsShownAndConfirmOpensIt() throws Exception {
        List<String> requests = new ArrayList<String>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        title();
        byte[] menu = (byte[])get(GameMenu.class, "menuState");
        press(RIGHT, RIGHT);
        assertEquals(2, menu[0]);
        assertNotEquals("", GameMenu.menuItems[2]);
        press(FIRE);
        // Polls up to 40 times at 50 ms, about two seconds, and stops as soon as the first message
        // text arrives.
        for (int i = 0; i < 40 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(requests.get(0).endsWith("http://localhost/more"));
    }
}
