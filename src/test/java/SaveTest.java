/*
 * Plays a short game and captures everything continue restores as one text snapshot. It then
 * leaves either through the game menu's quit or by saving as the program exits, and checks that
 * continue from the title rebuilds an identical snapshot. Two more cases check that continue
 * without the saved-game flag starts from defaults, and that a new game clears the flag and resets
 * the items. Comparing whole strings lets a single assertEquals show every differing value at
 * once.
 */
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/** Saving through the game menu's quit or the program's exit, and continuing from the title. */
public class SaveTest extends GameHarness {
    /** Everything continue puts back, as text. */
    private static String snapshot() {
        // For each party member the snapshot records its stat values, its equipped slots, and each
        // slot as count/template value or "-" when empty, ending with '|'.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameCanvas.partySize; i++) {
            Hero member = GameCanvas.partyHeroes[i];
            for (int s = 0; s < 36; s++) {
                text.append(member.stats[s]).append(',');
            }
            for (int s = 0; s < 5; s++) {
                text.append(member.equippedSlots[s]).append(',');
            }
            for (int s = 0; s < member.slots.length; s++) {
                text.append(member.slots[s] == null ? "-" : member.slots[s].getCount() + "/" + member.slots[s].data[1]);
            }
            text.append('|');
        }
        Vector bag = new Vector();
        for (Enumeration e = Hero.itemsById.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            bag.addElement(key + ":" + Hero.findItem(key).getTemplateId());
        }
        for (Enumeration e = Hero.stacksByKey.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            bag.addElement(key + "x" + Hero.findItem(key).getCount());
        }
        // Keys are sorted through a TreeSet so that the hashtable's enumeration order cannot make
        // equal states compare unequal. The set's text starts with '[', which
        // aNewGameAfterASaveStartsFresh uses to compare only the bag and what follows it.
        text.append(new java.util.TreeSet<Object>(bag)).append(Hero.nextItemId).append('|');
        text.append(GameCanvas.player.getMoney()).append(' ').append(GameCanvas.questStates[0]).append(' ')
            .append(Hero.seenIds).append(' ').append(GameCanvas.player.attrs[8]).append(',')
            .append(GameCanvas.player.attrs[9]);
        return text.toString();
    }

    /** A game played a little: levels, a new piece worn, a medicine used, a skill point spent, the quest taken. */
    private static void play() throws Exception {
        quietGame();
        hold(UP, 12);
        frames(1);
        hero().stats[31] = hero().stats[11];
        hero().spendExp();
        Item armour = Item.createItem(0, 7);
        Hero.addItem(armour);
        hero().equip(armour);
        hero().stats[1] = 30;
        Hero.applyItem(hero(), 10000, 1);
        partner().spendSkillPoint(0);
        Hero.recordSeenId(0);
        GameCanvas.questStates[0] = 99;
        hero().addMoney(77);
    }

    @Test
    public void continuePutsBackTheGameLeftThroughTheGameMenu() throws Exception {
        play();
        String played = snapshot();
        // The key sequence quits through the game menu to the title, screen 0. RIGHT and FIRE then
        // pick continue, and play resumes on screen -1.
        press(SOFT_RIGHT, UP, FIRE);
        assertEquals(0, screen());
        press(RIGHT, FIRE);
        assertEquals(-1, screen());
        assertEquals(played, snapshot());
    }

    @Test
    public void continuePutsBackTheGameLeftByExitingTheProgram() throws Exception {
        play();
        String played = snapshot();
        // Performs the program's exit save directly, then spoils stats[16] and empties the item
        // table, so an equal snapshot proves that continue reloads them from storage.
        GameCanvas.savedState = GameCanvas.player.getState();
        GameCanvas.saveGame();
        hero().stats[16] = 1;
        Hero.itemsById.clear();
        title();
        press(RIGHT, FIRE);
        assertEquals(played, snapshot());
    }

    @Test
    public void continueWithNoSavedGameStartsStageZero() throws Exception {
        play();
        // With the saved-game flag cleared, continue starts from defaults: stats[16] is 5,
        // attrs[9] equals the second value FieldMap.find returns for 'P', money is 1000 and quest
        // 0 is 0.
        GameCanvas.writeFlag("RMS_GAME_HH", 0);
        title();
        press(RIGHT, FIRE);
        assertEquals(5, hero().stats[16]);
        assertEquals(FieldMap.find('P')[1], hero().attrs[9]);
        assertEquals(1000, hero().getMoney());
        assertEquals(0, GameCanvas.questStates[0]);
    }

    @Test
    public void aNewGameAfterASaveStartsFresh() throws Exception {
        quietGame();
        String fresh = snapshot();
        play();
        press(SOFT_RIGHT, UP, FIRE);
        // The second FIRE picks the title's first entry, a new game, which must clear the
        // saved-game flag.
        press(FIRE);
        assertFalse(GameCanvas.readFlag("RMS_GAME_HH", 1));
        // Only the part from the first '[' must match the fresh game: the item bag, next item id,
        // money, quest and the two attrs values.
        assertEquals(fresh.substring(fresh.indexOf('[')), snapshot().substring(snapshot().indexOf('[')));
        assertEquals(5, hero().stats[16]);
    }
}
