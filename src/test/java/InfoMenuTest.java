/*
 * Opens the info menu (screen 101) from a quiet field and works through its five tabs: attributes,
 * equipment, bag, skills and tasks. It checks navigation, painted bars and text, and the game
 * state each action changes. open sets the tab directly and confirms it. bagRow and wear reach a
 * bag row through cursorTo, which presses DOWN until GameMenu.listCursorIndex reaches the row's
 * index in itemKeys. Screens are closed with FIRE and back, so each helper can run again from the
 * tab menu within the same test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The info menu opened from the field and its five screens. */
public class InfoMenuTest extends GameHarness {
    /**
     * Each test begins in info menu 101, opened with the left soft key from a quiet field.
     */
    @Before
    public void infoMenu() throws Exception {
        quietGame();
        press(SOFT_LEFT);
        assertEquals(101, screen());
    }

    /** Opens tab n of the info menu. */
    private static void open(int tab) {
        // Writing tabState[0] picks the tab without stepping with LEFT and RIGHT.
        GameMenu.tabState[0] = (byte)tab;
        press(FIRE);
    }

    @Test
    public void tabsAreChosenWithLeftAndRightOpenedAndLeft() throws Exception {
        // Tabs wrap: LEFT goes from 0 to 4, and two RIGHTs go from 4 to 0 and then 1. FIRE opens
        // tab 1 at 104.
        GameMenu.tabState[0] = 0;
        press(LEFT);
        assertEquals(4, GameMenu.tabState[0]);
        press(RIGHT, RIGHT);
        assertEquals(1, GameMenu.tabState[0]);
        press(FIRE);
        assertEquals(104, screen());
        // Back returns to the tab menu and then the field, and the left soft key reopens it.
        press(SOFT_RIGHT);
        assertEquals(101, screen());
        press(SOFT_RIGHT);
        assertEquals(-1, screen());
        press(SOFT_LEFT);
        assertEquals(101, screen());
    }

    @Test
    public void attributesShowEachMembersBarsAndSwitchWithLeftAndRight() throws Exception {
        open(0);
        assertEquals(102, screen());
        // HP is set to half the maximum, and one frame runs before the paint.
        hero().stats[1] = (short)(hero().stats[2] / 2);
        frames(1);
        assertSame(hero(), playerData());
        Image shot = paint();
        // the HP bar (140 wide, 3 pixels inset) is filled to half its 134 pixels
        assertEquals(67, count(shot, 84, 134, 140, 1, 16159853));
        // The second bar, at y 160, is full across all 134 pixels.
        assertEquals(134, count(shot, 84, 160, 140, 1, 7196662));
        // RIGHT makes the partner the shown member and LEFT brings the hero back.
        press(RIGHT);
        assertSame(partner(), playerData());
        press(LEFT);
        assertSame(hero(), playerData());
        press(SOFT_RIGHT);
        assertEquals(101, screen());
    }

    @Test
    public void equipmentSlotsUnequipAndWearAgain() throws Exception {
        open(1);
        assertEquals(104, screen());
        int attack = hero().stats[5];
        int sword = hero().equippedSlots[0];
        // FIRE on the first slot and FIRE again take the sword off: the slot becomes -1 and attack
        // drops by 5. FIRE, DOWN, FIRE wear it again.
        press(FIRE, FIRE);
        assertEquals(-1, hero().equippedSlots[0]);
        assertEquals(attack - 5, hero().stats[5]);
        press(FIRE, DOWN, FIRE);
        assertEquals(sword, hero().equippedSlots[0]);
        assertEquals(attack, hero().stats[5]);
    }

    @Test
    public void aPieceAboveTheLevelShowsTheLevelMessageThatOnlyConfirmCloses() throws Exception {
        // A template 6 piece needs level 10. FIRE, DOWN, DOWN, FIRE choose it, and the level
        // message stays through DOWN and back until FIRE.
        Hero.addItem(Item.createItem(0, 6));
        open(1);
        press(FIRE, DOWN, DOWN, FIRE);
        assertTrue(GameMenu.levelMessageShown);
        assertEquals("\u7b49\u7ea7\u4e0d\u591f\uff0c10\u7b49\u7ea7\u53ef\u7a7f", menuMessage());
        press(DOWN, SOFT_RIGHT);
        assertTrue(GameMenu.levelMessageShown);
        press(FIRE);
        assertFalse(GameMenu.levelMessageShown);
    }

    @Test
    public void aPieceWornByTheOtherMemberIsRefused() throws Exception {
        // After RIGHT the partner is shown. Choosing the hero's worn piece for the partner gives
        // the message compared here, and the partner's slot 1 keeps its piece.
        open(1);
        press(RIGHT);
        assertSame(partner(), playerData());
        int cloth = partner().equippedSlots[1];
        press(DOWN, FIRE, DOWN, DOWN, FIRE);
        assertTrue(GameMenu.showMessage);
        assertEquals("\u6b64\u88c5\u5907\u5df2\u5728\u89d2\u8272\u8eab\u4e0a", menuMessage());
        assertEquals(cloth, partner().equippedSlots[1]);
    }

    /** Opens the item bag with the cursor on the stack of this template. */
    private static Item bagRow(int template) throws Exception {
        // Tab 2 opens bag 103. cursorTo stops on the row whose index in itemKeys matches the
        // template's key, which for a stack is its template number.
        open(2);
        assertEquals(103, screen());
        cursorTo(GameMenu.bagState, GameMenu.itemKeys.indexOf(String.valueOf(template)));
        return Hero.findItem(String.valueOf(template));
    }

    @Test
    public void aMedicineUsedOnAMemberHealsItAndTheStackGoesAtZero() throws Exception {
        Item balm = bagRow(10000);
        int count = balm.getCount();
        // At 5 HP, FIRE, DOWN, FIRE use a balm on the second member and heal 60, giving 65.
        partner().stats[1] = 5;
        press(FIRE, DOWN, FIRE);
        assertEquals(65, partner().stats[1]);
        assertEquals(count - 1, balm.getCount());
        // data[2] set to 1 leaves a stack of one, so the next use removes the stack from the bag
        // and from itemKeys.
        balm.data[2] = 1;
        press(FIRE, FIRE);
        assertNull(Hero.findItem("10000"));
        assertEquals(-1, GameMenu.itemKeys.indexOf("10000"));
    }

    @Test
    public void sellingGivesHalfThePrice() throws Exception {
        Item balm = bagRow(10000);
        int count = balm.getCount();
        int money = hero().getMoney();
        // FIRE, UP, FIRE sell one balm for 10, half the 20 the shop charges.
        press(FIRE, UP, FIRE);
        assertEquals(money + 10, hero().getMoney());
        assertEquals(count - 1, balm.getCount());
    }

    @Test
    public void anItemForBattlesOnlyIsNotUsedOutside() throws Exception {
        // Template 10004 cannot be used in the field: useItemMode stays off, the message compared
        // here shows, and the count is kept.
        Item salve = bagRow(10004);
        int count = salve.getCount();
        press(FIRE);
        assertFalse(GameMenu.useItemMode);
        assertEquals("\u6218\u6597\u5916\u4e0d\u53ef\u4f7f\u7528", menuMessage());
        assertEquals(count, salve.getCount());
    }

    /** Opens the equipment bag with the cursor on this piece and the target popup open. */
    private static void wear(Item piece, int target) throws Exception {
        // RIGHT switches the bag to the equipment list (114), and FIRE on the piece opens the
        // action popup. target is how many DOWNs are pressed there: in these tests 0 wears the
        // piece on the hero and 2 sells it.
        open(2);
        press(RIGHT);
        assertEquals(114, screen());
        cursorTo(GameMenu.bagState, GameMenu.itemKeys.indexOf(String.valueOf(piece.getId())));
        press(FIRE);
        for (int i = 0; i < target; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void theEquipmentBagWearsPiecesWithItsMessages() throws Exception {
        Item sword = Hero.findItem(String.valueOf(hero().equippedSlots[0]));
        wear(sword, 1);
        assertEquals("\u89d2\u8272\u4e0d\u5339\u914d", menuMessage());
        // FIRE closes the message and two backs reach the tab menu again, as the next wear call's
        // open needs.
        press(FIRE, SOFT_RIGHT, SOFT_RIGHT);
        wear(sword, 0);
        assertEquals("\u6b64\u88c5\u5907\u5df2\u7ecf\u7a7f\u4e0a\u4e86\uff01", menuMessage());
        press(FIRE, SOFT_RIGHT, SOFT_RIGHT);
        Item heavy = Item.createItem(0, 6);
        Hero.addItem(heavy);
        // The template 6 piece is refused on the hero: equipFailShown is set, the level message
        // shows, and the sword stays in slot 0.
        wear(heavy, 0);
        assertTrue(GameMenu.equipFailShown);
        assertEquals("\u7b49\u7ea7\u4e0d\u591f\uff0c10\u7b49\u7ea7\u53ef\u7a7f", menuMessage());
        press(FIRE);
        assertEquals(sword.getId(), hero().equippedSlots[0]);
        press(SOFT_RIGHT, SOFT_RIGHT);
        Item hat = Item.createItem(0, 3);
        Hero.addItem(hat);
        wear(hat, 0);
        assertEquals("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", menuMessage());
        // A template 3 piece worn on the hero goes into slot 3.
        assertEquals(hat.getId(), hero().equippedSlots[3]);
        // In the equipment list, LEFT returns to item list 103.
        press(FIRE, LEFT);
        assertEquals(103, screen());
    }

    @Test
    public void theEquipmentBagSellsASparePieceButNotAWornOne() throws Exception {
        Item sword = Hero.findItem(String.valueOf(hero().equippedSlots[0]));
        int money = hero().getMoney();
        // Selling the worn sword is refused: the same object stays in the bag and the money is
        // unchanged.
        wear(sword, 2);
        assertEquals("\u4e0d\u53ef\u5356\uff0c\u5df2\u7ecf\u88ab\u4f7f\u7528\u4e86\uff01", menuMessage());
        assertSame(sword, Hero.findItem(String.valueOf(sword.getId())));
        assertEquals(money, hero().getMoney());
        press(FIRE, SOFT_RIGHT, SOFT_RIGHT);
        Item hat = Item.createItem(0, 3);
        Hero.addItem(hat);
        wear(hat, 2);
        // A spare hat sells for half its price and leaves the bag, while the equipment list stays
        // open.
        assertNull(Hero.findItem(String.valueOf(hat.getId())));
        assertEquals(money + hat.getPrice() / 2, hero().getMoney());
        // the list is still the equipment
        assertTrue(GameMenu.itemKeys.contains(String.valueOf(sword.getId())));
        assertFalse(GameMenu.itemKeys.contains("10000"));
    }

    @Test
    public void aSkillPointRaisesTheSelectedSkillUntilPointsOrLevelsRunOut() throws Exception {
        // Tab 3 opens skills 105. FIRE spends the one point, raising the palm skill to level 2
        // with 80 and leaving 0 points.
        open(3);
        assertEquals(105, screen());
        Item palm = hero().slots[0];
        press(FIRE);
        assertEquals(2, palm.getCount());
        assertEquals(80, palm.data[1]);
        assertEquals(0, hero().stats[35]);
        // A FIRE without points changes nothing. At the top level a FIRE with 5 points spends
        // none.
        press(FIRE);
        assertEquals(2, palm.getCount());
        hero().stats[35] = 5;
        palm.data[2] = (short)palm.getMaxLevel();
        press(FIRE);
        assertEquals(5, hero().stats[35]);
    }

    @Test
    public void theTaskListShowsTheSeenQuestsWithTheirState() throws Exception {
        open(4);
        assertEquals(106, screen());
        // No quest has been seen yet, so the list is empty, though white pixels are still drawn in
        // its area.
        assertEquals(0, GameMenu.taskRows.length);
        assertTrue(countNear(paint(), 16, 44, 208, 24, 0xFFFFFF, 40) > 5);
        String[] states = {"\u672a\u5b8c\u6210", "\u672a\u4ea4", "\u5df2\u4ea4"};
        short[] values = {1, 99, 100};
        // recordSeenId(0) puts quest 0 on the list. Each pass sets its state value, then back and
        // FIRE reopen the screen so taskRows is built again.
        Hero.recordSeenId(0);
        for (int i = 0; i < 3; i++) {
            GameCanvas.questStates[0] = values[i];
            press(SOFT_RIGHT, FIRE);
            assertEquals(1, GameMenu.taskRows.length);
            // Column 0 of the row ends with the quest's name, and column 2 holds the state text
            // for 1, 99 or 100.
            assertTrue(GameMenu.taskRows[0][0].endsWith(GameCanvas.questNames[0]));
            assertEquals(states[i], GameMenu.taskRows[0][2]);
        }
        // the state heads the quest's text: a short first line, then the text
        GameMenu.taskScroll = 0;
        Image shot = paint();
        // In the first line of text, white appears only in the short left part. The right part is
        // empty, and the next line, 17 pixels lower, has text again.
        assertTrue(countNear(shot, 14, 176, 50, 14, 0xFFFFFF, 60) > 10);
        assertEquals(0, countNear(shot, 70, 176, 150, 14, 0xFFFFFF, 60));
        assertTrue(countNear(shot, 70, 193, 150, 14, 0xFFFFFF, 60) > 10);
    }
}
