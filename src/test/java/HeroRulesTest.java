/*
 * Calls Hero's methods directly on the first party member of a quiet new game to check its rules.
 * The rules cover stat growth with level and skill points, spending experience under
 * GameCanvas.levelCaps, equipping with a level check, the 500-place bag, medicines and pills,
 * skill levels, and the conditions for casting. Tests reach into the stats, slots, cooldowns and
 * static bag maps, and restore any static value other tests rely on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of Hero that the party, the bag and the skills rest on. */
public class HeroRulesTest extends GameHarness {
    /**
     * The first party member, fetched again after each new game.
     */
    private Hero hero;

    @Before
    public void party() throws Exception {
        quietGame();
        hero = hero();
    }

    @Test
    public void levelsGrowTheStatsAndEveryFifthLevelGivesASkillPoint() {
        // 乔峰 starts at level 5: max HP (L² + 15L + 50) plus the cloth's 20, attack (0.1L² + 3L + 10) plus the sword's 5
        assertEquals(5, hero.stats[16]);
        // At level 5 the HP formula gives 25 + 75 + 50 = 150, and the cloth adds 20.
        assertEquals(150 + 20, hero.stats[2]);
        // Attack is 2.5 + 15 + 10 = 27.5, kept as 27, plus the sword's 5.
        assertEquals(27 + 5, hero.stats[5]);
        assertEquals(70, hero.stats[11]);
        // HP is dropped to 1, and updateStats to level 6 refills it to the new maximum: 36 + 90 +
        // 50 = 176, plus 20.
        hero.stats[1] = 1;
        hero.updateStats(6, false);
        assertEquals(176 + 20, hero.stats[2]);
        assertEquals(hero.stats[2], hero.stats[1]);
        int points = hero.stats[35];
        // Levels 7 to 10 include exactly one multiple of five, which is 10, so one point is added.
        for (int level = 7; level <= 10; level++) {
            hero.updateStats(level, false);
        }
        assertEquals(points + 1, hero.stats[35]);
    }

    @Test
    public void spentExperienceRaisesLevelsUpToTheStageCap() {
        // With the cap at 8, 10000 experience raises the hero only to 7, which spendExp returns. A
        // second call returns -1.
        GameCanvas.levelCaps[0] = 8;
        try {
            hero.stats[31] = 10000;
            assertEquals(7, hero.spendExp());
            assertEquals(7, hero.stats[16]);
            assertEquals(-1, hero.spendExp());
        } finally {
            // levelCaps is static and shared, so the cap goes back to 61 even if an assertion
            // fails.
            GameCanvas.levelCaps[0] = 61;
        }
        // at its class's top level, below the cap: no level, the experience and stats stay
        hero.stats[34] = 7;
        int attack = hero.stats[5];
        assertEquals(-1, hero.spendExp());
        assertEquals(attack, hero.stats[5]);
        assertEquals(7, hero.stats[16]);
        // With stats[31] at 0 there is no experience to spend, and the result is again -1.
        hero.stats[31] = 0;
        assertEquals(-1, hero.spendExp());
    }

    @Test
    public void equipmentAddsItsBonusesAndAPieceAboveTheLevelIsRefused() {
        int sword = hero.equippedSlots[0];
        int attack = hero.stats[5];
        // Taking the sword off empties slot 0 (-1) and removes its 5 attack. equipItem puts both
        // back.
        hero.unequipItem(sword);
        assertEquals(-1, hero.equippedSlots[0]);
        assertEquals(attack - 5, hero.stats[5]);
        assertTrue(hero.equipItem(sword));
        assertEquals(attack, hero.stats[5]);
        // A template 6 piece is refused at level 5 and the sword stays. At level 10 it is
        // accepted, swapping the sword's 5 attack for its 30.
        Item heavy = Item.createItem(0, 6);
        Hero.addItem(heavy);
        assertFalse(hero.equip(heavy));
        assertEquals(sword, hero.equippedSlots[0]);
        hero.updateStats(10, false);
        attack = hero.stats[5];
        assertTrue(hero.equip(heavy));
        assertEquals(heavy.getId(), hero.equippedSlots[0]);
        assertEquals(attack - 5 + 30, hero.stats[5]);
    }

    @Test
    public void theBagRefusesMoreThanFiveHundredThings() {
        // Both static bag maps are cleared so the count starts at zero. Template 3 pieces are
        // added until addItem returns false, which leaves 500 in the bag.
        Hero.itemsById.clear();
        Hero.stacksByKey.clear();
        Item first = Item.createItem(0, 3);
        Hero.addItem(first);
        int added = 1;
        while (Hero.addItem(Item.createItem(0, 3))) {
            added++;
        }
        assertEquals(500, added);
        // A full bag also refuses a new stackable. Consuming one piece frees a place for it.
        assertFalse(Hero.addStackable(Item.createItem(1, 10000)));
        Hero.consumeItem(first, 1);
        assertTrue(Hero.addStackable(Item.createItem(1, 10000)));
    }

    @Test
    public void medicinesHealUpToTheMaximumAndTheStackGoesAtZero() {
        Item balm = Hero.findItem("10000");
        int count = balm.getCount();
        // At 10 HP one balm heals 60, giving 70, uses one from the stack and sets healEffect.
        hero.stats[1] = 10;
        assertTrue(Hero.applyItem(hero, 10000, 1));
        assertEquals(70, hero.stats[1]);
        assertEquals(count - 1, balm.getCount());
        assertTrue(hero.healEffect);
        assertTrue(Hero.applyItem(hero, 10000, 1));
        // At full HP a balm leaves HP at the maximum. A request for 99 balms returns false.
        hero.stats[1] = hero.stats[2];
        Hero.applyItem(hero, 10000, 1);
        assertEquals(hero.stats[2], hero.stats[1]);
        assertFalse(Hero.applyItem(hero, 10000, 99));
        // Consuming the whole count removes the stack, so findItem returns null.
        Hero.consumeItem(balm, balm.getCount());
        assertNull(Hero.findItem("10000"));
        // A template 10003 pill used through useItem raises attack by 3.
        Item pill = Item.createItem(1, 10003);
        Hero.addStackable(pill);
        int attack = hero.stats[5];
        hero.useItem(pill, 1);
        assertEquals(attack + 3, hero.stats[5]);
        // The worn sword is taken off first. Consuming its single piece then removes it from the
        // bag.
        Item sword = Hero.findItem(String.valueOf(hero.equippedSlots[0]));
        hero.unequipItem(sword.getId());
        Hero.consumeItem(sword, 1);
        assertNull(Hero.findItem(String.valueOf(sword.getId())));
    }

    @Test
    public void skillsRiseOnePointAtATimeUpToTheirTopLevel() {
        // The skill in slot 0 starts at level 1 with data[1] at 60. advanceSkill returns the new
        // level, 2, and raises data[1] to 80.
        Item palm = hero.slots[0];
        assertEquals(1, palm.getCount());
        assertEquals(60, palm.data[1]);
        assertEquals(2, hero.advanceSkill(0));
        assertEquals(80, palm.data[1]);
        // With 9 points, spending stops at the top level after 3 points, leaving 6, with data[1]
        // at 170.
        hero.stats[35] = 9;
        while (hero.spendSkillPoint(0)) {
        }
        assertEquals(palm.getMaxLevel(), palm.getCount());
        assertEquals(170, palm.data[1]);
        assertEquals(9 - 3, hero.stats[35]);
        // At the top level advanceSkill returns -1, and slot 2 accepts no point.
        assertEquals(-1, hero.advanceSkill(0));
        assertFalse(hero.spendSkillPoint(2));
    }

    @Test
    public void castingNeedsALearnedSkillEnoughMpAndNoCooldown() {
        // Slot 0 can be cast at first. It is refused at 19 MP (20 passes), with a cooldown of 1,
        // and with its data[2] at 0. Slot 2 cannot be cast at all.
        assertTrue(hero.canCast(0));
        hero.stats[3] = 19;
        assertFalse(hero.canCast(0));
        hero.stats[3] = 20;
        hero.cooldowns[0] = 1;
        assertFalse(hero.canCast(0));
        hero.cooldowns[0] = 0;
        hero.slots[0].data[2] = 0;
        assertFalse(hero.canCast(0));
        assertFalse(hero.canCast(2));
    }
}
