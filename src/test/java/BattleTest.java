/*
 * Drives the game through GameHarness key presses and frame steps to check battles. Setup puts
 * actor 2 eight pixels right of the hero and zeroes stats[9] on all three fighters so that no hit
 * doubles. It then runs one frame, after which the action menu (screen 120) is open. Tests choose
 * actions, wait fixed frame counts for the turns to play out, and check stats, money, screens and
 * pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Touching an enemy on the field starts a turn-based battle. */
public class BattleTest extends GameHarness {
    private Actor foe;
    private int fieldX;
    private int fieldY;

    @Before
    public void battle() throws Exception {
        quietGame();
        hero().stats[9] = 0;
        partner().stats[9] = 0;
        // The field position is saved so that the victory test can check the hero returns to it.
        fieldX = hero().attrs[8];
        fieldY = hero().attrs[9];
        foe = GameCanvas.getActor(2);
        foe.setActive(true);
        foe.stats[9] = 0;
        foe.setPosition((short)(fieldX + 8), (short)fieldY);
        frames(1);
    }

    /** Chooses an action with these keys; the battle carries it out in the next frame. */
    private static void act(int... keys) {
        press(keys);
        frames(1);
    }

    @Test
    public void touchingAnEnemyOpensTheActionMenuWithEachMembersHpAndMp() throws Exception {
        assertEquals(120, screen());
        assertSame(hero(), playerData());
        hero().stats[1] = (short)(hero().stats[2] / 2);
        Image shot = paint();
        // The HP bar fills 102 pixels at full HP, so half HP gives 51. The partner's fill is
        // stats[1] * 102 / stats[2], using integer division.
        assertEquals(51, count(shot, 48, 238, 108, 1, 16159853));
        assertEquals(partner().stats[1] * 102 / partner().stats[2], count(shot, 48, 282, 108, 1, 16159853));
        assertEquals(102, count(shot, 48, 300, 108, 1, 7196662));
        // The first button's highlighted fill is frameAccentColor, so many such pixels in that
        // area mean attack is selected.
        assertTrue(count(shot, 12, 196, 48, 26, Palette.frameAccentColor) > 1000);
    }

    @Test
    public void anAttackTakesAttackLessDefenceAtLeastOneAndDoubleOnACritical() throws Exception {
        int hp = foe.stats[1];
        act(FIRE);
        // Damage is attack stats[5] minus defence stats[6]. Further down, an attack of 1 still
        // takes 1 HP, and stats[9] = 100 doubles the damage.
        assertEquals(hp - (hero().stats[5] - foe.stats[6]), foe.stats[1]);
        frames(10);
        hp = foe.stats[1];
        partner().stats[5] = 1;
        act(FIRE);
        assertEquals(hp - 1, foe.stats[1]);
        frames(10 + 12);
        hp = foe.stats[1];
        hero().stats[9] = 100;
        act(FIRE);
        assertEquals(hp - 2 * (hero().stats[5] - foe.stats[6]), foe.stats[1]);
    }

    @Test
    public void aSkillCostsItsMpAndDealsItsPowerButOnlyWhenItCanBeCast() throws Exception {
        press(RIGHT, FIRE);
        assertEquals(121, screen());
        // 19 MP is too little for this skill, so the list stays open and no action is queued. With
        // 30 MP the hero is left with 10, so the cost is 20, the damage 60 and the cooldown 2.
        hero().stats[3] = 19;
        press(FIRE);
        assertEquals(121, screen());
        assertNull(GameMenu.pendingAction);
        hero().stats[3] = 30;
        int hp = foe.stats[1];
        act(FIRE);
        assertEquals(10, hero().stats[3]);
        assertEquals(hp - 60, foe.stats[1]);
        assertEquals(2, hero().cooldowns[0]);
    }

    @Test
    public void anItemIsAppliedToTheMember() throws Exception {
        Item balm = Hero.findItem("10000");
        int count = balm.getCount();
        hero().stats[1] = 50;
        press(RIGHT, RIGHT, FIRE);
        assertEquals(122, screen());
        byte[] potions = (byte[])get(GameMenu.class, "potionListState");
        String[][] rows = (String[][])get(GameMenu.class, "potionRows");
        for (int row = 0; row < rows.length; row++) {
            // Picks the balm's row by its text, so the test does not depend on the list order.
            if (rows[row][0].startsWith("10000 ")) {
                potions[0] = (byte)row;
            }
        }
        act(FIRE);
        // HP goes from 50 to 110, so the balm heals 60, and one balm is used up.
        assertEquals(110, hero().stats[1]);
        assertEquals(count - 1, balm.getCount());
    }

    @Test
    public void theBattleShopSellsMedicinesAndBackReturnsToTheActionMenu() throws Exception {
        // LEFT from attack reaches the fourth button, the shop, where a medicine costs 20.
        press(LEFT, FIRE);
        assertEquals(113, screen());
        assertEquals(10, GameMenu.shopTab);
        assertEquals("\u8fdc\u7a0b\u7075\u836f", GameMenu.shopTitle);
        int money = hero().getMoney();
        int count = Hero.findItem("10000").getCount();
        press(FIRE, DOWN, FIRE);
        assertEquals(money - 20, hero().getMoney());
        assertEquals(count + 1, Hero.findItem("10000").getCount());
        frames(12);
        // Two right soft keys leave the shop and hand control back to the hero.
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(120, screen());
        assertSame(hero(), playerData());
    }

    @Test
    public void theEnemyStrikesAMemberAndOneAtZeroHpIsOutOfTheFight() throws Exception {
        // Equal defence makes the damage the same whichever member is struck, so the summed HP
        // check holds.
        partner().stats[6] = hero().stats[6];
        int party = hero().stats[1] + partner().stats[1];
        act(FIRE);
        frames(10);
        act(FIRE);
        frames(10);
        assertEquals(party - (foe.stats[5] - hero().stats[6]), hero().stats[1] + partner().stats[1]);
        frames(12);
        // Attack 999 against 1 HP makes the struck member fall, and the other member then leads.
        foe.stats[5] = 999;
        hero().stats[1] = 1;
        partner().stats[1] = 1;
        act(FIRE);
        frames(10);
        act(FIRE);
        frames(10 + 12);
        Hero fallen = hero().active ? partner() : hero();
        assertFalse(fallen.active);
        assertEquals(0, fallen.stats[1]);
        assertEquals(120, screen());
        assertNotSame(fallen, playerData());
    }

    @Test
    public void victoryGivesExperienceMoneyAndLevelsCompletesTheQuestAndReturnsToTheField() throws Exception {
        GameCanvas.questStates[0] = 1;
        foe.stats[1] = 1;
        int money = hero().getMoney();
        // The partner starts out of the fight at 0 HP, yet still reaches level 6 and is active
        // again after the win.
        partner().stats[1] = 0;
        partner().tryEscape();
        act(FIRE);
        frames(10);
        assertEquals(money + Tables.monsters[foe.attrs[14]][5], hero().getMoney());
        assertEquals(6, hero().stats[16]);
        assertEquals(6, partner().stats[16]);
        assertTrue(partner().active);
        assertTrue(message().indexOf("\u4e54\u5cf0\u5347\u52306\u7ea7") > 0);
        assertEquals(99, GameCanvas.questStates[0]);
        assertFalse(foe.active);
        assertEquals(fieldX, hero().attrs[8]);
        assertEquals(fieldY, hero().attrs[9]);
        press(FIRE);
        // Holding UP for two frames moves the hero 8 pixels up, showing that field control is
        // back.
        hold(UP, 2);
        assertEquals(fieldY - 8, hero().attrs[9]);
    }

    @Test
    public void defeatOfTheWholePartyReturnsToTheTitle() throws Exception {
        // With the hero at 1 HP and the partner out, nobody is left after the foe's hit, and
        // closing the message goes to screen 0.
        foe.stats[5] = 999;
        hero().stats[1] = 1;
        partner().stats[1] = 0;
        partner().tryEscape();
        act(FIRE);
        frames(10 + 12);
        assertNotNull(message());
        press(FIRE);
        assertEquals(0, screen());
    }
}
