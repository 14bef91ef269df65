/*
 * Models a party character on top of Actor and also owns the shared static inventory. Unique items
 * live in itemsById under ids handed out from nextItemId, stackable ones live in stacksByKey, and
 * the 500 limit is checked against unique entries plus stack quantities. Equipping adds an item's
 * bonus array into stats and unequipping subtracts it, while updateStats adds per-level growth
 * deltas, so both kinds of change accumulate in the same array. Each tick updateAi either reads
 * keys or, for a follower, copies the partner's recorded moveHistory, then advances the frame and
 * dispatches on mode attrs[3]; saveState freezes that input until restoreState.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    // ── 常量 ──────────────────────────────────────────────
    private static final int MAX_ITEMS      = 500;
    /**
     * Holds six (x, y, direction) triples; recordPosition shifts the contents left by three when
     * it fills.
     */
    private static final int MOVE_HISTORY_SZ = 18;

    // ── 模式标志 ─────────────────────────────────────────
    public static boolean toggled = false;
    /**
     * When set, the action key in readKeys flips toggled and switches between states 13 and 0
     * instead of starting the field action.
     */
    public static boolean charmed = false;

    // ── 装备槽 ───────────────────────────────────────────
    public int[] equippedSlots = new int[5];

    // ── 动画帧 ───────────────────────────────────────────
    public static final short[][] FRAME_TABLE = {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 0, 0},
        {0, 0, 0, 0, 3, 3, 3, 3},
        {0, 0, 0, 0},
        {3, 3, 4, 5},
        {1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7,
         8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10},
        {2, 2, 2, 2},
        {0, 0, 0, 0},
        {4, 4, 4, 4},
        {6, 6, 7, 8},
        {9, 9, 10, 11}
    };

    // ── 冷却 & 移动 ──────────────────────────────────────
    public int[] cooldowns = new int[10];
    /**
     * Values 0 to 3 mean a direction to face and walk, 10 leads to state 9, and 100 means idle;
     * readKeys and the follower branch of updateAi reset it to 100 before deciding.
     */
    private short nextAction;

    // ── 队友 ─────────────────────────────────────────────
    public Hero partner;

    // ── 移动历史 ─────────────────────────────────────────
    public short[] moveHistory = new short[MOVE_HISTORY_SZ];
    /**
     * Number of shorts in use, always a multiple of three and never above moveHistory.length.
     */
    public int historyCount = 0;

    // ── 物品管理 ─────────────────────────────────────────
    public static short       nextItemId    = 0;
    public static Hashtable   itemsById     = new Hashtable();  // id字符串 → Item
    public static Hashtable   stacksByKey   = new Hashtable();  // key字符串 → Item
    public Item[] slots;                                         // 技能槽 [4]

    // ── 其他 ─────────────────────────────────────────────
    public static Vector seenIds = new Vector();
    /**
     * Level at which a skill point was last granted; updateStats adds a point once the level is
     * five or more above it.
     */
    private int  lastSyncLevel = 0;
    /**
     * savedMode through savedSlot hold the snapshot that saveState writes and restoreState puts
     * back.
     */
    private short savedMode;
    private short savedDir;
    private short savedX;
    private short savedY;
    private short savedSlot;
    /**
     * Shared by the heal and attack overlays; whichever one finishes resets it to 0.
     */
    private int animFrame = 0;
    private short[] healFrames   = {0, 1, 2, 3, 4, 5, 6};
    private short[] attackFrames = {0, 1, 2, 3, 4, 5, 6, 7};

    // ════════════════════════════════════════════════════
    //  静态方法
    // ════════════════════════════════════════════════════

    public static final void recordSeenId(int id) {
        // Ids are stored as strings, so the duplicate check compares the text form; contains is a
        // linear scan.
        if (seenIds.contains(String.valueOf(id))) return;
        seenIds.addElement(String.valueOf(id));
    }

    public static final Item findItem(String key) {
        Item item;
        // itemsById is searched first, so if a key exists in both tables the unique item is
        // returned.
        item = (Item)itemsById.get(key);
        if (item != null) return item;
        item = (Item)stacksByKey.get(key);
        return item;
    }

    public static final int totalCount() {
        // Unique items count as one each, but stacks count by quantity, so a stack of 20 uses 20
        // of the 500 places.
        return itemCount() + stackableCount();
    }

    public static final boolean addItem(Item item) {
        // Rejects only when already full: at 499 the item is still accepted.
        if (totalCount() >= MAX_ITEMS) return false;
        item.addCount(1);
        // The id returned by assignId becomes the key; nextItemId only grows, so ids freed by
        // consumeItem are not reused.
        itemsById.put(String.valueOf(item.assignId(nextItemId)), item);
        ++nextItemId;
        return true;
    }

    public static final int itemCount() {
        return itemsById.size();
    }

    public static final boolean addStackable(Item item) {
        if (totalCount() >= MAX_ITEMS) return false;
        // A matching kind merges into the existing stack and the passed object is dropped; only an
        // unmatched item is stored under its own id. Both paths add exactly one unit, which is why
        // init calls this once per unit.
        Enumeration keys = stacksByKey.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Item existing = (Item)stacksByKey.get(key);
            if (Item.sameKind(existing, item)) {
                ++existing.data[2];
                return true;
            }
        }
        item.data[2] = (short)(item.data[2] + 1);
        stacksByKey.put(String.valueOf(item.getId()), item);
        return true;
    }

    public static final boolean applyItem(Actor actor, int itemId, int qty) {
        // Precondition: itemId must be a key of stacksByKey, since unique items are not searched
        // here. A shortage returns false before any effect or consumption.
        Item item = (Item)stacksByKey.get(String.valueOf(itemId));
        if (item.getCount() < qty) return false;
        short[] args = item.getBonuses();
        actor.playEffect(item.getAttr(6), args);
        short[] effects = item.getEffects();
        // effects holds (status, mode) pairs: mode 1 adds the status and announces it only when
        // Util.roll(30) also succeeds, while any other mode removes it and announces only when a
        // removal happened.
        for (int i = 0; i < effects.length; i += 2) {
            if (effects[i + 1] == 1) {
                if (actor.addStatus(effects[i]) && Util.roll(30)) {
                    actor.showMessage(0, new StringBuffer().append("").append(Tables.statusNames[effects[i]]).toString());
                }
            } else if (actor.removeStatus(effects[i])) {
                actor.showMessage(0, new StringBuffer().append("\u51cf").append(Tables.statusNames[effects[i]]).toString());
            }
        }
        // attr 2 values 5 and 6 take the revive path, which always applies stats with the second
        // flag true; otherwise that flag is true only for values 0, 1 and 4.
        if (item.getAttr(2) != 5 && item.getAttr(2) != 6) {
            actor.applyStats(args,
                    item.getAttr(2) == 0 || item.getAttr(2) == 1 || item.getAttr(2) == 4,
                    false);
            actor.applyBuffs(args);
        } else {
            actor.revive();
            actor.applyStats(args, true, false);
            actor.showMessage(0, "\u590d\u6d3b");
        }
        // Consumption happens last, so every effect above runs even if the stack empties.
        consumeItem(item, qty);
        return true;
    }

    public static final void consumeItem(Item item, int qty) {
        item.addCount(-qty);
        // Removal happens at zero or below, e.g. count 3 with qty 3 leaves 0 and drops the entry;
        // getType picks the table, and type 1 also resets Input first.
        if (item.getCount() <= 0) {
            if (item.getType() == 0) {
                itemsById.remove(String.valueOf(item.getId()));
            } else if (item.getType() == 1) {
                Input.reset();
                stacksByKey.remove(String.valueOf(item.getId()));
            }
        }
    }

    public final boolean equipItem(int itemId) {
        Item item = (Item)itemsById.get(String.valueOf(itemId));
        // stats[16] holds the level (set by updateStats), so attr 2 acts as the required level
        // here.
        if (item.getAttr(2) > stats[16]) return false;
        int slot = -1;
        // Only categories 0 to 4 are mapped, each to the slot of the same index.
        switch (item.getCategory()) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        // The previous occupant is unequipped first so its bonuses are subtracted before the new
        // ones are added; slots hold -1 when empty, as set in init.
        if (equippedSlots[slot] != -1) {
            unequipItem(equippedSlots[slot]);
        }
        equippedSlots[slot] = itemId;
        short[] bonuses = item.getBonuses();
        // Bonus index i adds to stats[i]; zero entries are skipped.
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i] != 0) {
                stats[i] = (short)(stats[i] + bonuses[i]);
            }
        }
        recalcStats();
        return true;
    }

    public final boolean equip(Item item) {
        return equipItem(item.getId());
    }

    public final boolean unequipItem(int itemId) {
        // Reverses equipItem by subtracting the same bonus array, so the pair balances only if
        // getBonuses returns the same values both times.
        Item item = (Item)itemsById.get(String.valueOf(itemId));
        int slot = -1;
        switch (item.getCategory()) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        equippedSlots[slot] = -1;
        short[] bonuses = item.getBonuses();
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i] != 0) {
                stats[i] = (short)(stats[i] - bonuses[i]);
            }
        }
        recalcStats();
        return true;
    }

    public final boolean useItem(Item item, int qty) {
        // applyItem looks the id up in stacksByKey, so this works only for stackable items.
        return applyItem(this, item.getId(), qty);
    }

    public static final short stackableCount() {
        short count = 0;
        Enumeration keys = stacksByKey.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Item item = (Item)stacksByKey.get(key);
            // Category 1 stacks and negative quantities are not counted toward the limit.
            if (item.getCategory() != 1) {
                int qty = item.data[2];
                if (qty >= 0) count = (short)(count + qty);
            }
        }
        return count;
    }

    // ════════════════════════════════════════════════════
    //  技能系统
    // ════════════════════════════════════════════════════

    public final boolean spendSkillPoint(int slot) {
        Item item = slots[slot];
        if (item == null) return false;
        // stats[35] holds unspent skill points; the point is deducted only after advanceSkill
        // succeeds.
        if (stats[35] <= 0 || item.getCount() >= item.getMaxLevel()) return false;
        if (advanceSkill(slot) == -1) return false;
        --stats[35];
        return true;
    }

    public final int advanceSkill(int slot) {
        Item item = slots[slot];
        if (item == null) return -1;
        if (item.getCount() >= item.getMaxLevel()) return -1;
        // data[2] is the skill level and data[4] picks the row of skillLevelTables; the new level
        // L reads entry L-1 into data[1], e.g. going from level 0 to 1 takes levels[0].
        ++item.data[2];
        short[] levels = Tables.skillLevelTables[item.data[4]];
        item.data[1] = levels[item.data[2] - 1];
        return item.getCount();
    }

    public final boolean canCast(int slot) {
        Item item = slots[slot];
        // Requires a learned skill (level above 0), a zero cooldown for the slot, and stats[3] at
        // least the item's attr 9.
        return item != null
            && item.getCount() > 0
            && cooldowns[slot] == 0
            && stats[3] >= item.getAttr(9);
    }

    // ════════════════════════════════════════════════════
    //  初始化
    // ════════════════════════════════════════════════════

    @Override
    public final void init() {
        // attrs[14] selects the class row in every table used below.
        short type = attrs[14];
        stats = new short[36];
        stats[13] = 6;
        setAnimation(200);
        stats[17] = (Tables.classSprites[type].length > 0 ? Tables.classSprites[type][0] : -1);
        stats[30] = attrs[16];
        stats[31] = 0;
        stats[32] = Tables.classInfo[type][0];
        stats[33] = Tables.classInfo[type][1];
        stats[34] = Tables.classInfo[type][2];
        stats[19] = attrs[17];
        if (attrs[1] == 1) {
            System.out.println("");
        }
        // isInit makes updateStats add the full growth value at the starting level stats[33]
        // rather than a one-level delta.
        updateStats(stats[33], true);
        this.lastSyncLevel = stats[33];
        // Starting skill points are one per five starting levels, e.g. level 12 gives 2, and the
        // lastSyncLevel set above makes later grants count from that level.
        stats[35] = (short)(stats[33] / 5);
        // Slots must read -1 before equipping, because equipItem unequips any other value first.
        equippedSlots[0] = -1;
        equippedSlots[1] = -1;
        equippedSlots[2] = -1;
        equippedSlots[3] = -1;
        equippedSlots[4] = -1;
        Item weapon  = Item.createItem(0, Tables.startEquipment[type][0]);
        Item armor   = Item.createItem(0, Tables.startEquipment[type][1]);
        Item helmet  = Item.createItem(0, Tables.startEquipment[type][2]);
        Item boots   = Item.createItem(0, Tables.startEquipment[type][3]);
        Item trinket = Item.createItem(0, Tables.startEquipment[type][4]);
        // Each starting piece is registered in itemsById before equip, since equipItem looks it up
        // there; null entries are skipped.
        if (weapon  != null) { addItem(weapon);  equip(weapon);  }
        if (armor   != null) { addItem(armor);   equip(armor);   }
        if (helmet  != null) { addItem(helmet);  equip(helmet);  }
        if (boots   != null) { addItem(boots);   equip(boots);   }
        if (trinket != null) { addItem(trinket); equip(trinket); }
        // startItems holds (item id, quantity) pairs; one object is passed once per unit and
        // addStackable merges the units.
        for (int i = 0; i < Tables.startItems[type].length; i += 2) {
            Item potion = Item.createItem(1, Tables.startItems[type][i]);
            for (int j = 0; j < Tables.startItems[type][i + 1]; j++) {
                Hero.addStackable(potion);
            }
        }
        slots = new Item[4];
        int si = 0;
        // classInfo positions 3, 5, ..., 13 hold (skill id, starting level) pairs; si advances for
        // every pair, even empty ones, so each skill keeps the slot of its pair position.
        for (int i = 3; i <= 13; i += 2) {
            if (Tables.classInfo[type][i] != -1 && Tables.isSkill(Tables.classInfo[type][i])) {
                int maxLevel = Tables.levelTableOf(Tables.classInfo[type][i]);
                slots[si] = Item.createItem(2, Tables.classInfo[type][i]);
                // data[4] must be set before advanceSkill, which reads it to pick the level table.
                slots[si].data[4] = (short)maxLevel;
                for (int j = 0; j < Tables.classInfo[type][i + 1]; j++) {
                    advanceSkill(si);
                }
            }
            ++si;
        }
        // With startMode 1, saved skill arrays replace the generated ones by reference, taken from
        // heroSkills or partnerSkills according to attrs[1]; empty slots stay null.
        if (GameCanvas.startMode == 1) {
            if (attrs[1] == 0) {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        slots[i].data = GameCanvas.heroSkills[i];
                    }
                }
            }
            if (attrs[1] == 1) {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        slots[i].data = GameCanvas.partnerSkills[i];
                    }
                }
            }
        }
        setState((short)0);
    }

    public final String getName() {
        short type = attrs[14];
        return Tables.classNames[type][0];
    }

    public final void refreshSprite() {
        byte frameOffset = 0;
        switch (attrs[3]) {
            case 6:
                if (isDefeated()) {
                    frameOffset = 1;
                }
                break;
            case 9:
                frameOffset = this.attackVariant;
                break;
            case 10:
                frameOffset = this.skillVariant;
                break;
        }
        // The row is the mode attrs[3] and the column is variant times four plus direction
        // attrs[15]; e.g. mode 9 with attackVariant 2 facing 1 reads FRAME_TABLE[9][9], which is
        // 5. Mode 6 uses its second group of four when defeated.
        super.setAnimation(FRAME_TABLE[attrs[3]][(frameOffset << 2) + attrs[15]]);
    }

    // ════════════════════════════════════════════════════
    //  AI 更新
    // ════════════════════════════════════════════════════

    public final byte updateAi() {
        // Flag 1024, set by saveState, skips both key input and following, but the frame still
        // advances and the mode handler still runs.
        if (!hasFlag(1024)) {
            if (hasFlag(8192)) {
                readKeys();
            } else if (hasFlag(16384)) {
                // A follower stays idle and instead jumps to the oldest entry of the partner's
                // history, so it trails up to six recorded positions behind; with no history it
                // stands on the partner.
                nextAction = 100;
                if (partner != null) {
                    short prevX = attrs[8];
                    short prevY = attrs[9];
                    if (partner.historyCount > 0) {
                        attrs[8] = partner.moveHistory[0];
                        attrs[9] = partner.moveHistory[1];
                        setDirection(partner.moveHistory[2]);
                    } else {
                        attrs[8] = partner.attrs[8];
                        attrs[9] = partner.attrs[9];
                        setDirection(partner.attrs[15]);
                    }
                    // Walking (row 1) or standing (row 0) animation is chosen by whether the
                    // position changed, and is set only when different so a running animation is
                    // not restarted.
                    if (recordPosition(prevX, prevY)) {
                        short move = FRAME_TABLE[1][attrs[15]];
                        if (attrs[7] != move) setAnimation(move);
                    } else {
                        short stand = FRAME_TABLE[0][attrs[15]];
                        if (attrs[7] != stand) setAnimation(stand);
                    }
                }
            } else {
                nextAction = 100;
            }
        }
        advanceFrame();
        // Modes 13 and 14 are handled here; every other mode goes to Actor.
        switch (attrs[3]) {
            case 13:
                handleRunAction();
                break;
            case 14:
                handleTownAction();
                break;
            default:
                super.updateAi();
                break;
        }
        return updateResult;
    }

    // ════════════════════════════════════════════════════
    //  移动 & 动作状态机
    // ════════════════════════════════════════════════════

    public final void queueMove() {
        // Only directions and 10 act; idle (100) leaves the state unchanged.
        switch (nextAction) {
            case 0: case 1: case 2: case 3:
                if (attrs[15] != nextAction) {
                    setDirection(nextAction);
                }
                setState((short)1);
                break;
            case 10:
                setState((short)9);
                break;
        }
    }

    public final void onMoveDone() {
        queueMove();
    }

    public final void onAction() {
        // Unlike queueMove, a direction moves immediately and is recorded, and idle returns to
        // state 0.
        switch (nextAction) {
            case 0: case 1: case 2: case 3: {
                if (attrs[15] != nextAction) {
                    setDirection(nextAction);
                }
                short prevX = attrs[8];
                short prevY = attrs[9];
                move(nextAction, 0, 0);
                recordPosition(prevX, prevY);
                break;
            }
            case 10:
                setState((short)9);
                break;
            case 100:
                setState((short)0);
                break;
        }
    }

    private boolean recordPosition(int prevX, int prevY) {
        // Unchanged positions are not recorded and return false, which updateAi uses to pick the
        // standing animation.
        if (prevX == attrs[8] && prevY == attrs[9]) return false;
        // When full, the oldest triple is dropped by shifting left three; e.g. at 18 the last 15
        // entries move to the front, the count becomes 15, and the new triple fills it back to 18.
        if (historyCount >= moveHistory.length) {
            System.arraycopy(moveHistory, 3, moveHistory, 0, moveHistory.length - 3);
            historyCount -= 3;
        }
        moveHistory[historyCount++] = attrs[8];
        moveHistory[historyCount++] = attrs[9];
        moveHistory[historyCount++] = attrs[15];
        return true;
    }

    public final void stepAndRecord() {
        short prevX = attrs[8];
        short prevY = attrs[9];
        moveStep();
        recordPosition(prevX, prevY);
    }

    public final void handleTownAction() {
        // Same as onAction except that idle switches to state 13 rather than 0.
        switch (nextAction) {
            case 0: case 1: case 2: case 3: {
                if (attrs[15] != nextAction) {
                    setDirection(nextAction);
                }
                short prevX = attrs[8];
                short prevY = attrs[9];
                move(nextAction, 0, 0);
                recordPosition(prevX, prevY);
                break;
            }
            case 10:
                setState((short)9);
                break;
            case 100:
                setState((short)13);
                break;
        }
    }

    public final void handleRunAction() {
        // Same as queueMove except that a direction switches to state 14 rather than 1.
        switch (nextAction) {
            case 0: case 1: case 2: case 3:
                if (attrs[15] != nextAction) {
                    setDirection(nextAction);
                }
                setState((short)14);
                break;
            case 10:
                setState((short)9);
                break;
        }
    }

    public final void tryRetreat() {
        // tryRetreat, tryAttack and tryGuard all behave alike: they enter state 6 only when
        // canBeHit allows.
        if (canBeHit()) {
            setState((short)6);
        }
    }

    public final void tryAttack() {
        if (canBeHit()) {
            setState((short)6);
        }
    }

    public final void tryGuard() {
        if (canBeHit()) {
            setState((short)6);
        }
    }

    public final void tryEscape() {
        // Only when canBeHit allows, clears flags 8 and 512, sets 256 and deactivates.
        if (canBeHit()) {
            clearFlag(8);
            clearFlag(512);
            setFlag(256);
            setActive(false);
        }
    }

    // ════════════════════════════════════════════════════
    //  升级
    // ════════════════════════════════════════════════════

    public final int spendExp() {
        int result = -1;
        // Repeats while experience stats[31] covers stats[11], the level is below the class cap
        // stats[34] and the next level is below the stage cap; updateStats recomputes stats[11],
        // so each step's threshold uses the new value. Example: level 5 with a stage cap of 7 can
        // reach 6 but not 7. Returns the last level reached, or -1 if none.
        while (stats[31] >= stats[11] && stats[16] < stats[34]
                && stats[16] + 1 < GameCanvas.levelCaps[GameCanvas.stageIndex]) {
            stats[31] = (short)(stats[31] - stats[11]);
            int newLevel = stats[16] + 1;
            result = newLevel;
            updateStats(newLevel, false);
        }
        return result;
    }

    // ════════════════════════════════════════════════════
    //  属性更新
    // ════════════════════════════════════════════════════

    public final void updateStats(int level, boolean isInit) {
        stats[16] = (short)level;
        // Stats 0 to 11 follow class growth polynomials; a level-up adds computeStat(level) minus
        // computeStat(level - 1), so over several level-ups the deltas sum exactly to the
        // difference from the starting level despite per-level truncation.
        for (int i = 0; i <= 11; i++) {
            short[] growth = Tables.statGrowth[attrs[14]][i];
            if (hasStats(growth)) {
                // e.g. coefficients {0, 0, 200, 500}: level 3 gives 11 and level 2 gives 9, so the
                // delta is 2.
                short delta = (short)(computeStat(level, growth)
                             - (isInit ? 0 : computeStat(level - 1, growth)));
                stats[i] = (short)(stats[i] + delta);
            }
        }
        // stats[1] and stats[3] are set from stats[2] and stats[4] on every call, including init.
        stats[1] = stats[2];
        stats[3] = stats[4];
        // e.g. with lastSyncLevel 10, reaching 15 grants one point and moves the mark to 15.
        if (level - this.lastSyncLevel >= 5) {
            stats[35] = (short)(stats[35] + 1);
            this.lastSyncLevel = level;
        }
    }

    private static final boolean hasStats(short[] stats) {
        // All-zero coefficients mean the stat has no growth and is left alone.
        return stats[0] != 0 || stats[1] != 0 || stats[2] != 0 || stats[3] != 0;
    }

    private static final short computeStat(int level, short[] stats) {
        // Coefficients are in hundredths; the sum uses int arithmetic and integer division, then
        // is truncated to short.
        return (short)((stats[0] * level * level * level
                      + stats[1] * level * level
                      + stats[2] * level
                      + stats[3]) / 100);
    }

    public final void readKeys() {
        // The mode is adjusted to match toggled before keys are read.
        toggleMode();
        nextAction = 100;
        // Direction keys take precedence in the order 1, 2, 4, 8 and end the method, so the action
        // key is ignored while any of them is held.
        if (Input.isHeld(1)) { nextAction = 2; return; }
        if (Input.isHeld(2)) { nextAction = 3; return; }
        if (Input.isHeld(4)) { nextAction = 0; return; }
        if (Input.isHeld(8)) { nextAction = 1; return; }
        if (!Input.isPressed(32768)) return;
        if (charmed) {
            if (!toggled) {
                setState((short)13);
                toggled = true;
            } else {
                setState((short)0);
                toggled = false;
            }
        } else if (!FieldMap.hasEventAt(attrs[8], attrs[9])) {
            setTimer((short)50);
            GameCanvas.prepareActors();
            for (int i = 1; i < GameCanvas.actorCount; i++) {
                GameCanvas.getActor(GameCanvas.actorIds[i]).setFlag(16);
            }
            setState((short)0);
        }
    }

    public final byte[][] getTiles() { return null; }

    public final void saveState() {
        // Snapshots mode, attrs[6], position and direction; flag 1024 then stops updateAi from
        // reading keys or following.
        savedMode = attrs[3];
        savedSlot = attrs[6];
        savedX    = attrs[8];
        savedY    = attrs[9];
        savedDir  = attrs[15];
        setFlag(1024);
    }

    public final void restoreState() {
        // attrs[6] is restored before setState, then position and direction, and clearing 1024
        // resumes input.
        attrs[6] = savedSlot;
        setState(savedMode);
        setPosition(savedX, savedY);
        setDirection(savedDir);
        clearFlag(1024);
    }

    public final void toggleMode() {
        // While toggled, modes 0 and 2 become 13 and mode 1 becomes 14; otherwise 13 returns to 0
        // and 14 to 1, so mode 2 does not come back.
        if (toggled) {
            if (attrs[3] == 0 || attrs[3] == 2) {
                attrs[3] = 13;
            } else if (attrs[3] == 1) {
                attrs[3] = 14;
            }
        } else if (attrs[3] == 13) {
            attrs[3] = 0;
        } else if (attrs[3] == 14) {
            attrs[3] = 1;
        }
    }

    // ════════════════════════════════════════════════════
    //  绘制
    // ════════════════════════════════════════════════════

    public final void paintSprite(Graphics g, int sx, int sy) {
        // A pending heal overlay takes priority over the attack overlay; the normal sprite is
        // drawn only when neither is active.
        if (healEffect) {
            paintHealAnim(g, sx, sy);
        } else if (attackEffectCount * 8 > 0) {
            paintAttackAnim(g, sx, sy);
        } else {
            super.paintSprite(g, sx, sy);
        }
    }

    public final void paintHealAnim(Graphics g, int sx, int sy) {
        // After seven frames the overlay ends, and that call draws nothing.
        if (animFrame >= healFrames.length) {
            animFrame = 0;
            healEffect = false;
            return;
        }
        Animation anim = getAnimation();
        anim.draw(g, 9, healFrames[animFrame], sx, sy, attrs[15] == 1);
        ++animFrame;
    }

    public final void paintAttackAnim(Graphics g, int sx, int sy) {
        // Each pass of eight frames decrements attackEffectCount and restarts at frame 0, which is
        // still drawn on the same call.
        if (animFrame >= attackFrames.length) {
            animFrame = 0;
            --attackEffectCount;
        }
        Animation anim = getAnimation();
        anim.draw(g, 10, attackFrames[animFrame], sx, sy, attrs[15] == 1);
        ++animFrame;
    }
}
