/*
 * Holds one scene character's state in short arrays, plus private flag, status, frame and message
 * fields. It also runs a small per-frame state machine. While standing (state 0), updateAi calls
 * onAction; while walking (state 1), it takes a step, returns to standing and calls onMoveDone,
 * and a subclass can override these hooks. move, moveStep and shift move the actor and check the
 * target tile against FieldMap. setState and setDirection both call refreshSprite, so the
 * animation number in attrs[7] follows each change. The stat helpers add to health and energy and
 * hold them to their caps, and paintSprite draws through an Animation created on first use.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景里的角色。Hero 继承它，覆盖 init、onAction、onMoveDone、stepAndRecord 和 refreshSprite；
 * 直接用它的是野外游荡的敌人。
 * attrs：1 队伍序号，3 状态，6 行走格，7 动画，8/9 位置，14 职业或怪物，15 朝向（0 左，1 右，2 上，3 下）。
 * stats：0 速度，1/2 体力/上限，3/4 内力/上限，5 攻击，6 防御，9 暴击%，11 升级经验，16 等级，17 图号，
 * 31 经验，32 职业值，35 技能点。
 */
public class Actor {
    /** 商店半价（至尊会员） */
    public static boolean halfPrice = false;
    /** 队伍共有的银两 */
    static int money;

    public short[] attrs = new short[18];
    public short[] stats = new short[36];
    /** descriptor[1] 是 GameCanvas.getActor 用的编号 */
    public short[] descriptor = new short[2];
    public boolean active = true;
    /** 主角的计时：其他带标志 16 的角色站着不动，直到它走完 */
    public short timer;
    public boolean healEffect;
    public int attackEffectCount;
    protected byte attackVariant;
    protected byte skillVariant;
    protected byte updateResult;
    /**
     * Bit flags read by hasFlag; 256 marks a fallen actor (see canBeHit and revive).
     */
    private int flags;
    private int frame;
    /**
     * One bit per status number, set and cleared by addStatus and removeStatus.
     */
    private int status;
    private Animation animation;
    private String message;
    private int messageTime;

    /** 按怪物表 attrs[14] 初始化敌人 */
    public void init() {
        // Monster row columns read here: 0 is health (current and max), 1 attack, 2 defence, 3
        // crit percent, 6 sprite number.
        short[] monster = Tables.monsters[attrs[14]];
        stats[1] = monster[0];
        stats[2] = monster[0];
        stats[5] = monster[1];
        stats[6] = monster[2];
        stats[9] = monster[3];
        stats[17] = monster[6];
        // Returning to standing also picks the idle animation, through refreshSprite.
        setState((short)0);
    }

    /** 每帧的状态机：站着时决定做什么，行走时走一步再决定 */
    public byte updateAi() {
        if (attrs[3] == 0) {
            onAction();
        } else if (attrs[3] == 1) {
            stepAndRecord();
            setState((short)0);
            onMoveDone();
        }
        // Returns updateResult as it stands; this class never assigns it.
        return updateResult;
    }

    /** 站着时：敌人偶尔朝随机方向走 */
    public void onAction() {
        if (Util.roll(4)) {
            // The random direction 0–3 indexes a pair in DIRECTION_DELTAS.
            move((short)Util.random.nextInt(4), 0, 0);
        }
    }

    /** 走完一步：敌人多半接着走 */
    public void onMoveDone() {
        if (Util.roll(85)) {
            setState((short)1);
        }
    }

    public void stepAndRecord() {
        moveStep();
    }

    public void refreshSprite() {
        setAnimation(attrs[3] == 1 ? 3 : 0);
    }

    /** 朝 dir 开始走，立刻走第一步（再加上 dx, dy） */
    public final void move(short dir, int dx, int dy) {
        setDirection(dir);
        setState((short)1);
        // DIRECTION_DELTAS stores a dx,dy pair per direction, so dir << 1 is the dx index and the
        // next entry is dy; for example, dir 3 reads entries 6 and 7.
        shift(Sprites.DIRECTION_DELTAS[dir << 1] + dx, Sprites.DIRECTION_DELTAS[(dir << 1) + 1] + dy);
    }

    /** 朝当前方向走一步，墙挡住就不动 */
    public final void moveStep() {
        shift(Sprites.DIRECTION_DELTAS[attrs[15] << 1], Sprites.DIRECTION_DELTAS[(attrs[15] << 1) + 1]);
    }

    private void shift(int dx, int dy) {
        // Only the destination point is tested, so a move is all or nothing: a blocked step leaves
        // both coordinates unchanged, and points off the map count as walls.
        if (FieldMap.isWalkable(attrs[8] + dx, attrs[9] + dy)) {
            setPosition((short)(attrs[8] + dx), (short)(attrs[9] + dy));
        }
    }

    public final short getState() {
        return attrs[3];
    }

    public final void setState(short state) {
        attrs[3] = state;
        // A change of state can change the animation, so the sprite is refreshed at once.
        refreshSprite();
    }

    public final void setDirection(short dir) {
        attrs[15] = dir;
        refreshSprite();
    }

    public void setAnimation(int id) {
        attrs[7] = (short)id;
    }

    public final Animation getAnimation() {
        // Built from stats[17] on first use; a later change to stats[17] does not rebuild it.
        if (animation == null) {
            animation = new Animation(stats[17]);
        }
        return animation;
    }

    public final void advanceFrame() {
        ++frame;
    }

    public final void setPosition(short x, short y) {
        attrs[8] = x;
        attrs[9] = y;
    }

    public final void setTimer(short time) {
        timer = time;
    }

    public final void setActive(boolean on) {
        active = on;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /** 还在战斗中（没有倒下） */
    public final boolean canBeHit() {
        // revive clears flag 256 and sets active again, which makes this true.
        return active && !hasFlag(256);
    }

    public final boolean isDefeated() {
        // Health at or below zero counts as defeated; strike lowers health without a floor, so it
        // can be negative.
        return stats[1] <= 0;
    }

    public final int getMoney() {
        // money is static, so every actor reads and changes the same party purse.
        return money;
    }

    public final void addMoney(int amount) {
        money += amount;
    }

    /** 服药的特效：回复的光环 */
    public final void playEffect(int effect, short[] args) {
        // Only whether effect is positive matters; args is not read.
        healEffect = effect > 0;
    }

    public final boolean addStatus(int state) {
        // Returns false when the bit is already set, so a caller can tell a new status from a
        // repeat; Java masks shift counts to 0–31, so state 32 would reuse bit 0.
        if ((status & 1 << state) != 0) {
            return false;
        }
        status |= 1 << state;
        return true;
    }

    public final boolean removeStatus(int state) {
        if ((status & 1 << state) == 0) {
            return false;
        }
        status &= ~(1 << state);
        return true;
    }

    /** 在角色头上显示一会儿文字 */
    public final void showMessage(int kind, String text) {
        // kind is not read; the text shows for 20 paints, counted down in paintSprite.
        message = text;
        messageTime = 20;
    }

    /** 体力、内力加上 args[1]、args[3]，capped 时不超过上限 */
    public final void applyStats(short[] args, boolean capped, boolean unused) {
        // i takes only 1 and 3, pairing each current value with its cap at i + 1: health 1/2,
        // energy 3/4. Example: health 90 of 100 plus args[1] = 30 gives 120, which is capped to
        // 100.
        for (int i = 1; i <= 3; i += 2) {
            stats[i] += args[i];
            if (capped && stats[i] > stats[i + 1]) {
                stats[i] = stats[i + 1];
            }
        }
    }

    /** 攻击、防御加上 args[5]、args[6] */
    public final void applyBuffs(short[] args) {
        stats[5] += args[5];
        stats[6] += args[6];
    }

    /** 倒下的角色站起来，至少 1 点体力 */
    public final void revive() {
        // Clearing flag 256 and setting active together make canBeHit true again.
        clearFlag(256);
        active = true;
        // Positive health is left as it is; only zero or negative health is raised to 1.
        if (stats[1] < 1) {
            stats[1] = 1;
        }
    }

    /** 体力、内力不超过上限 */
    public final void recalcStats() {
        if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
        if (stats[3] > stats[4]) {
            stats[3] = stats[4];
        }
    }

    public void paintSprite(Graphics g, int sx, int sy) {
        // attrs[15] == 1 means facing right, which draw treats as flip.
        getAnimation().draw(g, attrs[7], frame, sx, sy, attrs[15] == 1);
        // The count goes down once per paint, so a message lasts 20 repaints and sits 36 pixels
        // above the foot point.
        if (messageTime > 0) {
            --messageTime;
            Util.drawText(g, message, sx, sy - 36, Graphics.BOTTOM | Graphics.HCENTER, Palette.selectedTextColor, 0);
        }
    }
}
