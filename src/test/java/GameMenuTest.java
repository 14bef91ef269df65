/*
 * Checks the game menu's eight entries, which open on screen 108 from a quiet field: the paid
 * entries with payment refused and granted, the equipment shop and the pill shop, music, and
 * quitting. choose sets the menu cursor directly and confirms it, so a test reaches an entry
 * without counting key presses. Payment, halfPrice, money and party size are static and change
 * between steps, so each test sets what it needs, and the @After method turns payment and
 * halfPrice off again.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game menu and the shops it opens. */
public class GameMenuTest extends GameHarness {
    /**
     * REFUSAL is the exact message text a paid entry shows when the payment is not made.
     */
    private static final String REFUSAL = "\u8ba1\u8d39\u672a\u6210\u529f\uff0c\u672a\u83b7\u5f97\u4efb\u4f55\u5185\u5bb9\u3002";

    @Before
    public void gameMenu() throws Exception {
        quietGame();
        press(SOFT_RIGHT);
        assertEquals(108, screen());
    }

    /**
     * Billing.service and Actor.halfPrice are static. They are reset so that no later test runs
     * paid or at half price.
     */
    @After
    public void unpaid() {
        setPaid(false);
        Actor.halfPrice = false;
    }

    /**
     * Writing mainMenuState[0] places the cursor on the entry directly, then FIRE chooses it.
     */
    private static void choose(int entry) {
        GameMenu.mainMenuState[0] = (byte)entry;
        press(FIRE);
    }

    @Test
    public void upAndDownMoveThroughTheEightEntriesAndBackLeaves() throws Exception {
        // UP wraps from entry 0 to entry 7. Two DOWNs then go from 7 to 0 and on to 1.
        press(UP);
        assertEquals(7, GameMenu.mainMenuState[0]);
        press(DOWN, DOWN);
        assertEquals(1, GameMenu.mainMenuState[0]);
        press(SOFT_RIGHT);
        assertEquals(-1, screen());
        // Leaving the game menu records flag 1 under RMS_GAME_HH.
        assertTrue(GameCanvas.readFlag("RMS_GAME_HH", 1));
    }

    @Test
    public void thePaidEntriesAreRefusedAndGrantNothingUnpaid() throws Exception {
        int level = hero().stats[16];
        int money = hero().getMoney();
        int pieces = Hero.itemsById.size();
        // The loop visits entries 0, 3, 4 and 5: it steps by 3 after 0, then by 1, and stops at 6,
        // so it skips the shops at 1 and 2. Each refusal is closed with FIRE back to 108.
        for (int entry = 0; entry < 6; entry += entry == 0 ? 3 : 1) {
            choose(entry);
            assertEquals(REFUSAL, message());
            press(FIRE);
            assertEquals(108, screen());
        }
        // None of the refused entries changed halfPrice, the level, the money or the size of the
        // bag.
        assertFalse(Actor.halfPrice);
        assertEquals(level, hero().stats[16]);
        assertEquals(money, hero().getMoney());
        assertEquals(pieces, Hero.itemsById.size());
        // At level 60, entry 3 shows no refusal. Instead it sets levelMaxFlag, and FIRE clears it.
        hero().stats[16] = 60;
        choose(3);
        assertNull(message());
        assertTrue(GameMenu.levelMaxFlag);
        press(FIRE);
        assertFalse(GameMenu.levelMaxFlag);
    }

    @Test
    public void paidTheyGrantVipQuickLevelsTheWarDragonAndMoney() throws Exception {
        setPaid(true);
        int money = hero().getMoney();
        // Each chosen entry is confirmed with one more FIRE. Entry 5 adds 10000 money, entry 3
        // takes both members from level 5 to 6, and entry 4 adds a template 6 piece.
        choose(5);
        press(FIRE);
        assertEquals(money + 10000, hero().getMoney());
        choose(3);
        press(FIRE);
        assertEquals(6, hero().stats[16]);
        assertEquals(6, partner().stats[16]);
        choose(4);
        press(FIRE);
        // nextItemId - 1 is the id of the item created last, which is the one just granted.
        assertNotNull(Hero.findItem(String.valueOf(Hero.nextItemId - 1)));
        assertEquals(6, Hero.findItem(String.valueOf(Hero.nextItemId - 1)).getTemplateId());
        // Entry 0 sets halfPrice. The pill shop purchase after it costs 20.
        choose(0);
        press(FIRE);
        assertTrue(Actor.halfPrice);
        money = hero().getMoney();
        choose(2);
        press(FIRE, DOWN, DOWN, FIRE);
        assertEquals(money - 20, hero().getMoney());
    }

    @Test
    public void theEquipmentShopSellsAPieceAndOffersToWearIt() throws Exception {
        // With 5000 money, entry 1 opens equipment shop 111. DOWN then two FIREs buy the second
        // piece, template 7, for 1200 (5000 → 3800).
        setMoney(5000);
        int cloth = hero().equippedSlots[1];
        int defence = hero().stats[6];
        choose(1);
        assertEquals(111, screen());
        press(DOWN, FIRE, FIRE);
        assertEquals(3800, hero().getMoney());
        Item armour = Hero.findItem(String.valueOf(Hero.nextItemId - 1));
        assertEquals(7, armour.getTemplateId());
        // The purchase leaves the wear offer open, and FIRE accepts it. The piece goes into slot
        // 1, and defence loses the old piece's 3 and gains the new 15.
        assertTrue(GameMenu.equipOfferShown);
        press(FIRE);
        assertEquals(armour.getId(), hero().equippedSlots[1]);
        assertEquals(defence - 3 + 15, hero().stats[6]);
        assertNotEquals(cloth, hero().equippedSlots[1]);
        frames(12);
        // With 100 money the purchase fails: a message shows, the screen is back at 108, and the
        // money is untouched.
        setMoney(100);
        choose(1);
        press(FIRE, FIRE);
        assertNotNull(message());
        assertEquals(108, screen());
        assertEquals(100, hero().getMoney());
        // Back closes the message. Opening the shop again and backing out returns to 108.
        press(SOFT_RIGHT);
        choose(1);
        press(SOFT_RIGHT);
        assertEquals(108, screen());
    }

    @Test
    public void theWearOfferTellsOfALevelTooLowOrOfNoMemberOfItsClass() throws Exception {
        setMoney(5000);
        int sword = hero().equippedSlots[0];
        choose(1);
        // The third FIRE accepts the wear offer for the first piece. That piece needs level 10, so
        // the level message shows and the sword stays worn.
        press(FIRE, FIRE, FIRE);
        assertTrue(GameMenu.levelMessageShown);
        assertEquals("\u7b49\u7ea7\u4e0d\u591f\uff0c10\u7b49\u7ea7\u53ef\u7a7f", menuMessage());
        assertEquals(sword, hero().equippedSlots[0]);
        // Confirming the level message brings a canvas message. Back dismisses it, returning to
        // shop 111 with the wear offer closed.
        press(FIRE);
        assertNotNull(message());
        press(SOFT_RIGHT);
        assertEquals(111, screen());
        assertFalse(GameMenu.equipOfferShown);
        press(SOFT_RIGHT);
        // With partySize 1 only the hero is present. The offer for the third piece then sets
        // heroAbsentFlag, and the size is put back to 2 afterwards.
        GameCanvas.partySize = 1;
        choose(1);
        press(DOWN, DOWN, FIRE, FIRE, FIRE);
        assertTrue(GameMenu.heroAbsentFlag);
        GameCanvas.partySize = 2;
    }

    @Test
    public void theItemShopsQuantityPopupBuysStacks() throws Exception {
        // Entry 2 opens pill shop 112 on tab 9.
        choose(2);
        assertEquals(112, screen());
        assertEquals(9, GameMenu.shopTab);
        Item balm = Hero.findItem("10000");
        int count = balm.getCount();
        int money = hero().getMoney();
        // FIRE opens the quantity popup at 1, and UP takes it to 0. Three DOWNs give 3 and UP
        // gives 2. Held DOWN stops at 99, and 97 frames of UP take it back to 99 - 97 = 2, which
        // buys 2 balms for 40.
        press(FIRE, UP);
        assertEquals(0, GameMenu.buyQuantity);
        press(DOWN, DOWN, DOWN, UP);
        assertEquals(2, GameMenu.buyQuantity);
        hold(DOWN, 120);
        assertEquals(99, GameMenu.buyQuantity);
        hold(UP, 97);
        press(FIRE);
        assertEquals(money - 40, hero().getMoney());
        assertEquals(count + 2, balm.getCount());
        frames(12);
        // With no money the purchase fails with a message and returns to 108. The shop then opens
        // again and two backs leave it.
        setMoney(0);
        press(FIRE);
        assertNotNull(message());
        assertEquals(108, screen());
        press(SOFT_RIGHT);
        choose(2);
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(108, screen());
    }

    @Test
    public void poundOnTheEquipmentScreenAndTheBagOpensTheShopsAndBackReturns() throws Exception {
        // first the game menu's pill shop and back, then its equipment shop left for lack of
        // money, and the game menu left with its cursor on the pill shop
        choose(2);
        press(SOFT_RIGHT);
        setMoney(0);
        choose(1);
        // Two FIREs fail for lack of money and back closes the message. DOWN then moves the game
        // menu cursor from entry 1 to entry 2.
        press(FIRE, FIRE, SOFT_RIGHT, DOWN);
        assertEquals(108, screen());
        assertEquals(2, GameMenu.mainMenuState[0]);
        // Back goes to the field and the left soft key opens the info menu. From equipment screen
        // 104, # opens shop 111, and back returns to 104.
        press(SOFT_RIGHT, SOFT_LEFT);
        GameMenu.tabState[0] = 1;
        press(FIRE, POUND);
        assertEquals(111, screen());
        press(SOFT_RIGHT);
        assertEquals(104, screen());
        press(SOFT_RIGHT);
        // From bag screen 103, # opens pill shop 112. Back returns to the bag and leaves
        // shopFromBag cleared.
        GameMenu.tabState[0] = 2;
        press(FIRE, POUND);
        assertEquals(112, screen());
        press(SOFT_RIGHT);
        assertEquals(103, screen());
        assertFalse(GameMenu.shopFromBag);
    }

    @Test
    public void musicTogglesWithItsIcon() throws Exception {
        boolean music = GameCanvas.musicOn;
        // Entry 6 flips musicOn. The pixel at (227, 10) is drawn in selectedTextColor only while
        // music is on.
        choose(6);
        assertEquals(!music, GameCanvas.musicOn);
        assertEquals(GameCanvas.musicOn ? 1 : 0, count(paint(), 227, 10, 1, 1, Palette.selectedTextColor));
        choose(6);
        assertEquals(music, GameCanvas.musicOn);
        assertEquals(GameCanvas.musicOn ? 1 : 0, count(paint(), 227, 10, 1, 1, Palette.selectedTextColor));
    }

    @Test
    public void quitKeepsTheMoneyAndReturnsToTheTitle() throws Exception {
        // Entry 7 copies the money into savedMoney, writes flag 1 under DS_RMS_SAVEMONEY and
        // returns to title screen 0.
        setMoney(1234);
        choose(7);
        assertEquals(1234, GameCanvas.savedMoney);
        assertTrue(GameCanvas.readFlag("DS_RMS_SAVEMONEY", 1));
        assertEquals(0, screen());
    }

    @Test
    public void afterTheLevelMessageTheQuickLevelUpIsOfferedAndRefusedUnpaid() throws Exception {
        // Back goes to the field and the left soft key opens the info menu. A template 6 piece is
        // added, and FIRE, FIRE, DOWN, DOWN, FIRE on the equipment screen try to wear it below its
        // level.
        press(SOFT_RIGHT, SOFT_LEFT);
        Hero.addItem(Item.createItem(0, 6));
        GameMenu.tabState[0] = 1;
        press(FIRE, FIRE, DOWN, DOWN, FIRE);
        assertTrue(GameMenu.levelMessageShown);
        // After the level message, FIRE brings the quick level-up offer. Confirming it unpaid
        // gives REFUSAL, and the last FIRE leaves the level at 5 on screen 104.
        press(FIRE);
        assertNotNull(message());
        press(FIRE);
        assertEquals(REFUSAL, message());
        press(FIRE);
        assertEquals(5, hero().stats[16]);
        assertEquals(104, screen());
    }
}
