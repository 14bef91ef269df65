/**
 * 物品：装备（类型 0，每件一个对象，编号由 Hero.addItem 分配）、药品（类型 1，每种一个对象，编号即模板号）
 * 和技能（类型 2，数量即技能等级）。模板数据见 Tables。
 */
public final class Item {
    /** {模板号, 技能威力, 数量, 编号, 技能等级表} */
    public short[] data = new short[5];
    /**
     * Shared zero-length array that getEffects returns for every item, so callers get an empty
     * array and never null.
     */
    private static final short[] NO_EFFECTS = {};
    private final int type;
    /** 在该类型模板表中的序号 */
    private final int index;

    private Item(int type, int templateId) {
        this.type = type;
        // The index is the offset inside the type's template table: template 10003 of type 1 gives
        // 10003 - 10000 = 3. data[3] starts as the template number until assignId replaces it.
        index = templateId - type * 10000;
        data[0] = (short)templateId;
        data[3] = (short)templateId;
    }

    /** 模板号为 -1 时没有物品 */
    public static Item createItem(int type, int templateId) {
        // Any negative number, not only -1, gives null.
        return templateId < 0 ? null : new Item(type, templateId);
    }

    /** 商店清单 list 上的货物 */
    public static Item[] loadItems(int list) {
        // Shop list numbers start at 8, so list 8 reads shopLists[0]. Each id's type is id /
        // 10000, so 10000 is a medicine and 20000 is a skill.
        short[] ids = Tables.shopLists[list - 8];
        Item[] items = new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = createItem(ids[i] / 10000, ids[i]);
        }
        return items;
    }

    public static boolean sameKind(Item a, Item b) {
        // Compares template numbers only, so two equipment pieces of one template match even when
        // assignId gave them different ids.
        return a.data[0] == b.data[0];
    }

    public short assignId(short id) {
        data[3] = id;
        return id;
    }

    public void addCount(int n) {
        data[2] += n;
    }

    public short getCount() {
        return data[2];
    }

    public short getId() {
        return data[3];
    }

    public short getTemplateId() {
        return data[0];
    }

    public short getType() {
        return (short)type;
    }

    public short getAttr(int i) {
        return Tables.itemAttrs[type][index][i];
    }

    /** 装备的部位，药品的用处 */
    public short getCategory() {
        return getAttr(0);
    }

    public short getIcon() {
        return getAttr(1);
    }

    public int getPrice() {
        return getAttr(7);
    }

    /** 职业值为 classValue 的角色能否穿戴 */
    public boolean canEquip(short classValue) {
        // Column 8 is a bit mask, and any bit it shares with classValue allows the item.
        return (getAttr(8) & classValue) != 0;
    }

    public int getMaxLevel() {
        // data[4] picks the level table, and that table's length is the highest level.
        return Tables.skillLevelTables[data[4]].length;
    }

    public short[] getBonuses() {
        return Tables.itemBonuses[type][index];
    }

    /** 状态效果 {状态, 1 加上 / 0 解除, ...}：本版物品都没有 */
    public short[] getEffects() {
        return NO_EFFECTS;
    }

    public String getName() {
        return Tables.itemTexts[type][index][0];
    }

    public String getDesc() {
        return Tables.itemTexts[type][index][1];
    }

    public String getInfo() {
        return Tables.itemTexts[type][index][2];
    }
}
