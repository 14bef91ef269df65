/*
 * Drives the field scene frame by frame and checks walking, the partner trailing the hero, the #
 * freeze timer, the soft-key menus, the shopkeeper and the quest giver. Every test starts from a
 * new game where every wandering enemy is inactive, so no battle starts unless a test switches one
 * on. standOn puts both party members on a map character's tile before an event is triggered.
 * taskState reads a quest's state by opening the task list and then closing it. Game state is
 * static and carries over between tests, so tests reset what they change.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The field: walking, the partner, #, the menus, the shopkeeper and the quest giver. */
public class FieldTest extends GameHarness {
    @Before
    public void field() throws Exception {
        quietGame();
    }

    /** Puts the party on the tile of this map character. */
    private static void standOn(char tile) {
        // FieldMap.find gives the tile as {x, y}. Both members are put on the same spot, so the
        // partner does not walk in from where it stood, and one frame then runs before any key is
        // pressed.
        int[] spot = FieldMap.find(tile);
        hero().setPosition((short)spot[0], (short)spot[1]);
        partner().setPosition((short)spot[0], (short)spot[1]);
        frames(1);
    }

    @Test
    public void theHeroWalksStopsAtWallsAndThePartnerFollowsItsPath() {
        int x = hero().attrs[8];
        int y = hero().attrs[9];
        // Ten frames of UP move the hero 40 pixels and leave x alone, so walking covers 4 pixels a
        // frame.
        hold(UP, 10);
        assertEquals(x, hero().attrs[8]);
        assertEquals(y - 40, hero().attrs[9]);
        // Sixty frames at 4 pixels would be 240 pixels, more than the way to the wall, so x stops
        // at 16.
        hold(LEFT, 60);
        assertEquals(16, hero().attrs[8]);
        assertEquals(0, hero().attrs[15]);
        // The partner stands at the first entry of the hero's moveHistory. Here that is 5 steps of
        // 4 pixels behind the hero, at x 16 + 20 = 36 on the hero's row.
        assertEquals(hero().moveHistory[0], partner().attrs[8]);
        assertEquals(hero().moveHistory[1], partner().attrs[9]);
        assertEquals(16 + 5 * 4, partner().attrs[8]);
        assertEquals(hero().attrs[9], partner().attrs[9]);
    }

    @Test
    public void poundAwayFromEventsStopsEveryoneElseUntilTheTimerRunsOut() {
        // Actor 2 is the first enemy quietGame switched off. It is switched back on at a known
        // spot, facing direction 1.
        Actor foe = GameCanvas.getActor(2);
        foe.setActive(true);
        foe.setPosition((short)40, (short)40);
        foe.setDirection((short)1);
        // Pressing # away from any event sets the hero's timer to 50 and sets flag 16 on the other
        // actors.
        press(POUND);
        assertEquals(50, hero().timer);
        assertTrue(foe.hasFlag(16));
        assertTrue(partner().hasFlag(16));
        // The foe is given state 1, so it moves once it is released. An unchanged x while flag 16
        // is set therefore shows it is held.
        foe.setState((short)1);
        int px = partner().attrs[8];
        // Twenty frames of walking use 20 of the 50 timer frames. The foe and the partner keep
        // their x for the whole time.
        hold(UP, 20);
        assertEquals(40, foe.attrs[8]);
        assertEquals(px, partner().attrs[8]);
        // Thirty more frames make 50 in all, so the timer has run out, flag 16 is cleared and the
        // foe moves on along x.
        frames(30);
        assertFalse(foe.hasFlag(16));
        assertTrue(foe.attrs[8] > 40);
    }

    @Test
    public void theSoftKeysOpenTheMenusAndBackReturnsToWhereTheHeroStood() throws Exception {
        // The hero walks away and one idle frame runs, so y is the spot the menus must give back.
        hold(UP, 5);
        frames(1);
        int y = hero().attrs[9];
        press(SOFT_LEFT);
        assertEquals(101, screen());
        // UP is held while info menu 101 is open, and the hero's y is still unchanged after
        // backing out. Menu input does not walk the hero.
        hold(UP, 5);
        press(SOFT_RIGHT);
        assertEquals(-1, screen());
        assertEquals(y, hero().attrs[9]);
        // From the field, the right soft key opens screen 108, as the left one opens 101. Back
        // from either leaves no screen (-1).
        press(SOFT_RIGHT);
        assertEquals(108, screen());
        press(SOFT_RIGHT);
        assertEquals(-1, screen());
        // One frame of UP moves the hero 4 pixels, so walking resumes right after a menu closes.
        hold(UP, 1);
        assertEquals(y - 4, hero().attrs[9]);
    }

    @Test
    public void theShopkeeperSellsItsListForMoney() throws Exception {
        standOn('S');
        javax.microedition.lcdui.Image line = null;
        // The shopkeeper's line shows once the hero stands on S. Twenty paints give its box and
        // bobbing arrow time to be drawn.
        for (int i = 0; i < 20; i++) {
            line = paint();
        }
        // the shopkeeper's line, and its arrow still bobbing in its box
        assertTrue(count(line, 4, 236, 56, 80, 0x3C8C3C) > 50);
        assertTrue(count(line, 218, 298, 12, 16, Palette.selectedTextColor) > 5);
        press(POUND);
        // Pressing # on S opens shop screen 107. Its list begins with template 10000, and template
        // 3 is third.
        assertEquals(107, screen());
        assertEquals(10000, GameMenu.shopItems[0].getTemplateId());
        assertEquals(3, GameMenu.shopItems[2].getTemplateId());
        int balms = Hero.findItem("10000").getCount();
        int money = hero().getMoney();
        // This key sequence ends with 3 more balms for 60 money, so 20 each.
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(money - 60, hero().getMoney());
        assertEquals(balms + 3, Hero.findItem("10000").getCount());
        int pieces = Hero.itemsById.size();
        // Two more purchases further down the list add two entries to itemsById.
        press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(pieces + 2, Hero.itemsById.size());
        // With 10 money the next purchase fails: a message shows, moneyFailFlag is set, and back
        // returns to shop 107.
        setMoney(10);
        press(FIRE, DOWN, FIRE);
        assertNotNull(message());
        assertTrue(GameMenu.moneyFailFlag);
        press(SOFT_RIGHT);
        assertEquals(107, screen());
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(-1, screen());
        standOn('S');
        // Buying from the shopkeeper again leaves a message with no screen open. After closing it,
        // four frames of DOWN at 4 pixels put the hero 16 below the shopkeeper's tile, and the
        // money is still 10.
        press(POUND, FIRE, DOWN, FIRE);
        assertNotNull(message());
        assertEquals(-1, screen());
        press(SOFT_RIGHT);
        frames(1);
        hold(DOWN, 4);
        assertEquals(FieldMap.find('S')[1] + 16, hero().attrs[9]);
        assertEquals(10, hero().getMoney());
    }

    @Test
    public void theQuestGiverGivesTheQuestAndPaysWhenItIsDone() throws Exception {
        // Pressing # on Q starts quest 0: questStates[0] becomes 1, and the task list shows the
        // state text compared here.
        standOn('Q');
        press(POUND);
        assertEquals(1, GameCanvas.questStates[0]);
        assertEquals(taskState(), "\u672a\u5b8c\u6210");
        Actor foe = GameCanvas.getActor(2);
        foe.setActive(true);
        // The foe is switched on with stats[1] set to 1 and placed on the hero. The FIRE presses
        // and 30 frames that follow change the quest's state.
        foe.stats[1] = 1;
        foe.setPosition(hero().attrs[8], hero().attrs[9]);
        frames(1);
        press(FIRE);
        frames(30);
        press(FIRE);
        assertEquals(taskState(), "\u672a\u4ea4");
        int money = hero().getMoney();
        // Handing the quest in with # pays 500 once. A second # pays nothing more.
        press(POUND);
        assertEquals(taskState(), "\u5df2\u4ea4");
        assertEquals(money + 500, hero().getMoney());
        press(POUND);
        assertEquals(money + 500, hero().getMoney());
    }

    /** The quest's state as the task list shows it, opened from the field and closed again. */
    private static String taskState() throws Exception {
        press(SOFT_LEFT);
        // The cursor is set straight to tab 4, the task list, before FIRE. Column 2 of the first
        // row holds the state text, and two backs return to the field.
        GameMenu.tabState[0] = 4;
        press(FIRE);
        assertEquals(106, screen());
        String state = GameMenu.taskRows[0][2];
        press(SOFT_RIGHT, SOFT_RIGHT);
        return state;
    }
}
