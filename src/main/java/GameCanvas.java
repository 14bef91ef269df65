/*
 * Runs the game loop and keeps nearly all mutable game state in static fields. A background thread
 * calls tick about every 66 ms and then repaints. tick, paint and the key callbacks all lock the
 * class, so input, mode and actors change only between frames. tick serves an open message box, or
 * else the field or battle update followed by GameMenu.update, and then clears this frame's
 * presses. Touching an enemy on the field starts a turn-based battle, with party actions taken
 * from GameMenu.pendingAction. Progress, settings and the full game are written to a record store,
 * and flags go to their own stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布：全屏 240×320，在自己的线程里每秒约 15 帧地跑游戏（按键、场景、菜单），
 * 并持有游戏的状态：队伍、场景里的角色、任务、存档。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 画布的场景：只有菜单、野外、野外上开着菜单、战斗 */
    private static final int TITLE = 0;
    private static final int FIELD = 1;
    private static final int MENU = 2;
    private static final int BATTLE = 3;
    private static final int START_MONEY = 1000;
    private static final int QUEST_REWARD = 500;
    /** 存档：记录 1 是设置和进度，记录 2 是游戏 */
    private static final String GAME_STORE = "RMS_GAME";

    /**
     * Members in party order; buildParty also places them in actors[0] and actors[1] and makes
     * index 0 the player.
     */
    public static Hero[] partyHeroes = new Hero[2];
    public static short[] partyIds = {0, 1};
    public static int partySize;
    /** 主角；开始游戏前是一个空的主角，标题画面上退出时也能读它的状态 */
    public static Hero player = new Hero();
    /**
     * Slot numbers of the active actors, filled by prepareActors; only the first actorCount
     * entries are valid.
     */
    public static short[] actorIds = new short[8];
    public static int actorCount;
    /**
     * Written to record 1 with the settings; paid event 54 sets progress[16].
     */
    public static short[] progress = new short[32];
    /** 每个任务两项：名称和说明 */
    public static final String[] questNames = {"\u9664\u66b4\u5b89\u826f",
        "\u6751\u5916\u5c71\u8d3c\u91ce\u72fc\u6a2a\u884c\uff0c\u8bf7\u5c11\u4fa0\u51fb\u8d25\u4e00\u4e2a\u518d\u6765\u590d\u547d\u3002"};
    /** 任务状态：1 未完成，99 未交，100 已交 */
    public static short[] questStates = new short[1];
    /** 每关的等级上限：等级停在上限减一 */
    public static final int[] levelCaps = {61};
    public static int stageIndex;
    public static int shopCategory;
    public static boolean musicOn;
    /** 音乐图标 */
    public static Image musicIcon;
    public static int savedMoney;
    public static short savedState;
    /** 1：Hero.init 从 heroSkills / partnerSkills 取存档里的技能 */
    public static int startMode;
    public static short[][] heroSkills;
    public static short[][] partnerSkills;
    public static int platformMode;
    public static int defaultMap;
    /** 商店、菜单打开时附带打开的界面：没有 */
    public static int nextScreen = -1;

    /**
     * Slots 0–1 hold the party and slots 2 onward hold the spawned enemies; descriptor[1] equals
     * the slot number.
     */
    private static final Actor[] actors = new Actor[8];
    /** 物品、技能图标的颜色，按图标号 */
    private static final int[] ICON_COLORS = {0xB0B8C8, 0x8C6A40, 0x6A8C40, 0x4070B0, 0x40B0A0, 0xD03030,
        0x3050D0, 0xE0B020, 0x9040C0, 0xE07020};
    private static final String SHOP_LINE =
        "\u5ba2\u5b98\uff0c\u6309#\u770b\u770b\u8d27\u5427\u3002";
    /** 任务人的话：接任务前、未交、已交 */
    private static final String[] QUEST_LINES = {
        "\u5c11\u4fa0\u7559\u6b65\uff01\u6751\u5916\u4e0d\u592a\u5e73\uff0c\u6309#\u542c\u6211\u8bf4\u3002",
        "\u5c11\u4fa0\u8f9b\u82e6\u4e86\uff0c\u6309#\u9886\u53d6\u8d4f\u91d1\u3002",
        "\u591a\u8c22\u5c11\u4fa0\u51fa\u624b\u76f8\u52a9\uff01"};
    /**
     * One of TITLE, FIELD, MENU or BATTLE; it decides what tick updates and what paint draws.
     */
    private static int mode;
    /** 事件的消息框；确定关闭它，再运行 messageOffer（返回键放弃）或进入 messageScene */
    private static String messageText;
    private static byte messageOffer;
    private static byte messageScene;
    /**
     * The field actor being fought; damage is written to its own stats, and victory deactivates
     * it.
     */
    private static Actor enemy;
    /** 战斗中正在行动的队员，-1 时轮到敌人之后 */
    private static int turn;
    /**
     * Frames left before afterAction runs: 10 after a party action, 12 after the enemy's.
     */
    private static int battleDelay;
    private static String battleText;

    public GameCanvas() {
        setFullScreenMode(true);
        // The music icon is drawn at runtime into a mutable 16×16 image; it must exist before
        // loadSettings, which may show it.
        musicIcon = Image.createImage(16, 16);
        Graphics g = musicIcon.getGraphics();
        g.setColor(Palette.panelColor);
        g.fillRect(0, 0, 16, 16);
        g.setColor(Palette.selectedTextColor);
        g.fillArc(2, 10, 6, 5, 0, 360);
        g.fillRect(7, 2, 2, 11);
        g.fillRect(7, 2, 6, 2);
        // Settings load before the title screen is pushed and the thread starts, so the first tick
        // already sees the saved options.
        loadSettings();
        GameMenu.pushScreen(0);
        new Thread(this).start();
    }

    public void run() {
        // The loop runs until CMIDlet.instance becomes null; an interrupt also ends the thread.
        while (CMIDlet.instance != null) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Sleeps out the rest of a 66 ms frame, about 15 frames a second; a frame that took 80
            // ms still sleeps 1 ms.
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** 一帧：消息框或者场景，然后菜单；最后忘掉本帧的按键 */
    static synchronized void tick() {
        // While a message is shown it takes the whole frame: neither the scene nor GameMenu
        // updates.
        if (messageText != null) {
            updateMessage();
        } else {
            if (mode == FIELD) {
                updateField();
            } else if (mode == BATTLE) {
                updateBattle();
            } else if (mode == MENU && GameMenu.shopClosedForMoney) {
                // 掌柜的店因银两不足关了
                GameMenu.shopClosedForMoney = false;
                // Scene 8 switches mode back to FIELD.
                enterScene((byte)8);
            }
            GameMenu.update();
        }
        // Presses are cleared after every tick, so a press is seen by one frame at most; held bits
        // stay until release.
        Input.clear();
    }

    protected void paint(Graphics g) {
        // Locks the same class monitor as tick, so state is never drawn in the middle of an
        // update.
        synchronized (GameCanvas.class) {
            g.setClip(0, 0, 240, 320);
            g.setFont(Fonts.font);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // MENU mode keeps the field drawn underneath; GameMenu then paints over whatever mode
            // is active.
            if (mode == FIELD || mode == MENU) {
                paintField(g);
            } else if (mode == BATTLE) {
                paintBattle(g);
            }
            GameMenu.paint(g);
            if (Util.shownImage == musicIcon) {
                g.drawImage(musicIcon, 236, 4, Graphics.TOP | Graphics.RIGHT);
            }
            if (messageText != null) {
                GameMenu.drawCenteredMessage(g, messageText);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (GameCanvas.class) {
            int bit = keyBit(keyCode);
            // pressed lasts for this frame only; held lasts until keyReleased.
            Input.pressed |= bit;
            Input.held |= bit;
        }
    }

    /** 按住的键再按一次；模拟器把再次键入的 # 和 * 也报成这样（Shift 松开后它只收到 3 和 8 的松开） */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        synchronized (GameCanvas.class) {
            Input.held &= ~keyBit(keyCode);
        }
    }

    private int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Digits map to bits 16 << 0..9, that is 16 through 8192; for example, '5' gives 512.
            return 16 << keyCode - '0';
        }
        switch (keyCode) {
            case '*':
                return 16384;
            case '#':
                return 32768;
            // The negative codes -6 and -7 get their own bits, 262144 and 131072, which
            // updateField uses to open screens 101 and 108.
            case -6:
                return 262144;
            case -7:
                return 131072;
        }
        // Game actions are tried only for keys not matched above, so a digit that also maps to UP
        // still yields its digit bit.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 65536;
        }
        return 0;
    }

    public static Actor getActor(int id) {
        return actors[id];
    }

    /** 列出场景里在场的角色，主角在前 */
    public static void prepareActors() {
        actorCount = 0;
        // Slots are scanned in order, so party slots 0 and 1 come first; empty and inactive slots
        // are skipped.
        for (short i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].active) {
                actorIds[actorCount++] = i;
            }
        }
    }

    /** 画小人（set 1，frame 为图号）或物品、技能图标（set 2） */
    public static void drawSprite(Graphics g, byte set, int frame, int x, int y) {
        // A negative frame number draws nothing.
        if (frame < 0) {
            return;
        }
        if (set == 1) {
            // Characters are drawn facing front (animation 2); adding 17 turns the given point
            // into the foot point.
            new Animation(frame).draw(g, 2, 0, x, y + 17, false);
            return;
        }
        // Icon numbers wrap round the ten colours; for example, icon 12 uses colour 2.
        g.setColor(ICON_COLORS[frame % ICON_COLORS.length]);
        g.fillRoundRect(x - 8, y - 8, 16, 16, 6, 6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x - 8, y - 8, 15, 15, 6, 6);
    }

    // ════════════════════════════════════════════════════
    //  场景和事件
    // ════════════════════════════════════════════════════

    public static void enterScene(byte scene) {
        // Scene numbers: 2 is the title, 4 and 8 the field, 16 a new game, 50 quit; any other
        // number does nothing.
        switch (scene) {
            case 2:
                // 离开游戏，回到标题菜单
                partySize = 0;
                mode = TITLE;
                GameMenu.pushScreen(0);
                break;
            case 4:
            case 8:
                mode = FIELD;
                break;
            case 16:
                // A new game empties the saved game record and resets the save flag and saved
                // money before starting stage 0.
                writeRecord(GAME_STORE, 2, new byte[0]);
                writeFlag("RMS_GAME_HH", 0);
                savedMoney = 0;
                writeFlag("DS_RMS_SAVEMONEY", 0);
                startStage(0);
                break;
            case 50:
                CMIDlet.instance.destroyApp(true);
                break;
        }
    }

    /** 主角站到 (x, y) */
    public static void enterPosition(int x, int y) {
        player.setPosition((short)x, (short)y);
    }

    public static void playEvent(byte event) {
        // 23–25 open menu screens and 26 saves. 28, 29 and 38 ask with event 32 on offer, and 35
        // asks with event 20 on offer. The paid events go through paidEvent, and other numbers are
        // ignored.
        switch (event) {
            case 23:
                GameMenu.pushScreen(111);
                break;
            case 24:
                GameMenu.pushScreen(112);
                break;
            case 25:
                GameMenu.pushScreen(108);
                break;
            case 26:
                saveGame();
                break;
            case 28:
            case 29:
            case 38:
                showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01\u6309\u786e\u5b9a\u8d2d\u4e70\u94f6\u4e24\uff0c\u6309\u8fd4\u56de\u653e\u5f03\u3002", 32, 0);
                break;
            case 35:
                showMessage("\u6309\u786e\u5b9a\u5feb\u901f\u5347\u7ea7\uff0c\u6309\u8fd4\u56de\u653e\u5f03\u3002", 20, 0);
                break;
            case 20:
            case 21:
            case 32:
            case 53:
            case 54:
                paidEvent(event);
                break;
        }
    }

    /** 计费点：先问计费服务，付了钱才给 */
    private static void paidEvent(byte event) {
        // Nothing is granted unless pay returns true; a failed event 54 ends in scene 2, the
        // title.
        if (!Billing.service.pay(event)) {
            showMessage("\u8ba1\u8d39\u672a\u6210\u529f\uff0c\u672a\u83b7\u5f97\u4efb\u4f55\u5185\u5bb9\u3002", 0, event == 54 ? 2 : 0);
            return;
        }
        switch (event) {
            case 20:
                for (int i = 0; i < partySize; i++) {
                    // Experience is set to the next-level amount in stats[11] before spendExp runs
                    // for each member.
                    partyHeroes[i].stats[31] = partyHeroes[i].stats[11];
                    partyHeroes[i].spendExp();
                }
                showMessage("\u5feb\u901f\u5347\u7ea7\u6210\u529f\uff01", 0, 0);
                break;
            case 21:
                Item piece = Item.loadItems(8)[0];
                Hero.addItem(piece);
                showMessage("\u83b7\u5f97" + piece.getName() + "\uff01", 0, 0);
                break;
            case 32:
                Actor.money += 10000;
                showMessage("\u83b7\u5f9710000\u94f6\u4e24\uff01", 0, 0);
                break;
            case 53:
                Actor.halfPrice = true;
                // Saving at once stores halfPrice in record 1.
                saveGame();
                showMessage("\u5df2\u6210\u4e3a\u81f3\u5c0a\u4f1a\u5458\uff0c\u5546\u5e97\u4e00\u5f8b\u534a\u4ef7\uff01", 0, 0);
                break;
            case 54:
                // saveGame stores progress[16] in record 1.
                progress[16] = 1;
                saveGame();
                showMessage("\u6e38\u620f\u5df2\u6fc0\u6d3b\uff01", 0, 2);
                break;
        }
    }

    private static void showMessage(String text, int offer, int scene) {
        // offer is an event played on confirm; scene is entered when there is no offer, or when
        // back dismisses the offer.
        messageText = text;
        messageOffer = (byte)offer;
        messageScene = (byte)scene;
    }

    private static void updateMessage() {
        // 327680 is FIRE (65536) plus the -6 key bit (262144). Back, the -7 bit, counts only when
        // an offer exists.
        boolean confirm = Input.isPressed(327680);
        if (!confirm && (messageOffer == 0 || !Input.isPressed(131072))) {
            return;
        }
        // Back drops the offer, so the stored scene runs instead.
        byte offer = confirm ? messageOffer : 0;
        byte scene = messageScene;
        messageText = null;
        messageOffer = 0;
        messageScene = 0;
        // The confirming press is cleared so the next screen does not react to it as well.
        Input.clear();
        if (offer != 0) {
            playEvent(offer);
        } else if (scene != 0) {
            enterScene(scene);
        }
    }

    // ════════════════════════════════════════════════════
    //  关卡和野外
    // ════════════════════════════════════════════════════

    /** 新的队伍站在第 n 关的起点 */
    public static void startStage(int n) {
        // Quest state 0 means the quest has not been accepted yet.
        stageIndex = n;
        startMode = 0;
        questStates[0] = 0;
        Hero.seenIds.removeAllElements();
        // Every new stage starts with START_MONEY, 1000, replacing any earlier purse.
        Actor.money = START_MONEY;
        buildParty();
        mode = FIELD;
    }

    /** 乔峰和阿朱经 Hero.init 入队，敌人站到地图上 */
    private static void buildParty() {
        // The item tables and the id counter start empty for the new party.
        Hero.itemsById.clear();
        Hero.stacksByKey.clear();
        Hero.nextItemId = 0;
        int[] start = FieldMap.find('P');
        for (int i = 0; i < 2; i++) {
            Hero hero = new Hero();
            // For heroes, attrs[14] (class), attrs[1] (party slot) and descriptor[1] (actor slot)
            // all equal i.
            hero.attrs[14] = (short)i;
            hero.attrs[1] = (short)i;
            hero.descriptor[1] = (short)i;
            hero.init();
            // Both heroes start on the same 'P' point.
            hero.setPosition((short)start[0], (short)start[1]);
            actors[i] = partyHeroes[i] = hero;
        }
        player = partyHeroes[0];
        player.setFlag(8192);
        partyHeroes[1].setFlag(16384);
        partyHeroes[1].partner = player;
        partySize = 2;
        GameMenu.setPlayerData(player);
        int[] spawns = FieldMap.find('E');
        for (int i = 0; i < spawns.length / 2; i++) {
            Actor foe = new Actor();
            // Monster types cycle through the table, spawn i using type i mod table length; each
            // spawn sits in slot i + 2, after the two heroes.
            foe.attrs[14] = (short)(i % Tables.monsters.length);
            foe.descriptor[1] = (short)(i + 2);
            foe.init();
            foe.setPosition((short)spawns[i * 2], (short)spawns[i * 2 + 1]);
            actors[i + 2] = foe;
        }
        prepareActors();
    }

    private static void updateField() {
        // player.timer counts down once per field frame; while it is positive, actors with flag 16
        // stay still.
        if (player.timer > 0) {
            --player.timer;
        }
        prepareActors();
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[actorIds[i]];
            if (actor.hasFlag(16)) {
                // Once the timer reaches zero, flag 16 is cleared, so the actor resumes and is not
                // held again.
                if (player.timer > 0) {
                    continue;
                }
                actor.clearFlag(16);
            }
            actor.updateAi();
        }
        // Enemies start at slot partySize. Contact means less than 14 pixels apart on both axes:
        // an enemy 10 right and 13 down triggers a battle, one 14 down does not.
        for (int i = partySize; i < actors.length; i++) {
            Actor foe = actors[i];
            if (foe != null && foe.active && Math.abs(foe.attrs[8] - player.attrs[8]) < 14
                    && Math.abs(foe.attrs[9] - player.attrs[9]) < 14) {
                // Only the first enemy found starts a battle, and the rest of the frame is
                // skipped.
                startBattle(foe);
                return;
            }
        }
        // Keys are checked in order (the -6 key, then -7, then #), so at most one acts per frame.
        if (Input.isPressed(262144)) {
            openMenu(101);
        } else if (Input.isPressed(131072)) {
            openMenu(108);
        } else if (Input.isPressed(32768)) {
            // The tile under the player's foot decides what # does. 'S' opens the shop; 'Q'
            // accepts the quest (state 0 to 1) or claims the reward (99 to 100, plus
            // QUEST_REWARD).
            char tile = FieldMap.tileAt(player.attrs[8], player.attrs[9]);
            if (tile == 'S') {
                shopCategory = 11;
                openMenu(107);
            } else if (tile == 'Q' && questStates[0] == 0) {
                Hero.recordSeenId(0);
                questStates[0] = 1;
            } else if (tile == 'Q' && questStates[0] == 99) {
                questStates[0] = 100;
                Actor.money += QUEST_REWARD;
            }
        }
    }

    private static void openMenu(int screen) {
        mode = MENU;
        GameMenu.pushScreen(screen);
        // Clearing input keeps the opening key from acting in GameMenu.update later in this same
        // tick.
        Input.clear();
    }

    private static void paintField(Graphics g) {
        FieldMap.draw(g);
        // Drawn from the last listed actor to the first, so the party, listed first, ends up on
        // top.
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor actor = actors[actorIds[i]];
            actor.paintSprite(g, actor.attrs[8], actor.attrs[9]);
        }
        char tile = FieldMap.tileAt(player.attrs[8], player.attrs[9]);
        if (mode == FIELD && (tile == 'S' || tile == 'Q')) {
            short table = (short)(tile == 'S' ? 2 : 3);
            GameMenu.drawCharacterEntry(g, table, player, table + 2, true);
            String line = SHOP_LINE;
            if (tile == 'Q') {
                // The line depends on quest state: 0 is the invitation, 1 the task description, 99
                // the claim prompt, and anything else (100) the thanks.
                line = questStates[0] == 0 ? QUEST_LINES[0] : questStates[0] == 1 ? questNames[1]
                    : questStates[0] == 99 ? QUEST_LINES[1] : QUEST_LINES[2];
            }
            short[] rect = Layout.getRect(table, (short)3);
            g.setColor(Palette.textColor);
            GameMenu.drawWrappedText(g, line, 0, rect[0], rect[1], rect[2], rect[3], 20);
        }
    }

    // ════════════════════════════════════════════════════
    //  战斗
    // ════════════════════════════════════════════════════

    private static void startBattle(Actor foe) {
        enemy = foe;
        // The player's field state is saved here so that victory can restore it.
        player.saveState();
        for (int i = 0; i < partySize; i++) {
            partyHeroes[i].setState((short)0);
            partyHeroes[i].setDirection((short)0);
        }
        foe.setState((short)0);
        // The party faces left (0) and the enemy right (1), matching paintBattle, which puts the
        // enemy on the left.
        foe.setDirection((short)1);
        battleText = Tables.monsterNames[foe.attrs[14]];
        mode = BATTLE;
        battleDelay = 0;
        // -1 makes nextTurn's pre-increment start at member 0.
        turn = -1;
        nextTurn();
        Input.clear();
    }

    /** 下一个在场的队员选行动；队员都行动过了，敌人出手 */
    private static void nextTurn() {
        // Inactive members are skipped. Each active member's cooldowns drop by one at the start of
        // its turn, never below zero.
        while (++turn < partySize) {
            Hero member = partyHeroes[turn];
            if (member.active) {
                for (int i = 0; i < member.cooldowns.length; i++) {
                    if (member.cooldowns[i] > 0) {
                        --member.cooldowns[i];
                    }
                }
                GameMenu.setPlayerData(member);
                // On screen 120 the member picks an action, which later arrives in
                // GameMenu.pendingAction.
                GameMenu.pushScreen(120);
                return;
            }
        }
        turn = -1;
        Hero target = partyHeroes[0];
        // The enemy starts at a random member and takes the next active one, wrapping round. With
        // two members, pick 1 and member 1 down, it hits member 0; if none is active, member 0 is
        // the target.
        int pick = Util.random.nextInt(partySize);
        for (int i = 0; i < partySize; i++) {
            if (partyHeroes[(pick + i) % partySize].active) {
                target = partyHeroes[(pick + i) % partySize];
                break;
            }
        }
        int damage = strike(enemy, target);
        // The reaction depends on the outcome. A defeated target has its health clamped to 0 and
        // tries to escape; a hit of 1 or less makes it guard. Below a third of max health it
        // retreats (30 × 3 < 100), otherwise it attacks.
        if (target.isDefeated()) {
            target.stats[1] = 0;
            target.tryEscape();
        } else if (damage <= 1) {
            target.tryGuard();
        } else if (target.stats[1] * 3 < target.stats[2]) {
            target.tryRetreat();
        } else {
            target.tryAttack();
        }
        battleText = Tables.monsterNames[enemy.attrs[14]] + "\u2192" + target.getName() + " -" + damage;
        // 12 frames pass before afterAction decides what comes next.
        battleDelay = 12;
    }

    /** 攻击减防御，至少 1，暴击加倍 */
    private static int strike(Actor from, Actor to) {
        // Example: attack 20 against defence 15 gives 5, or 10 on a critical; attack 10 against
        // defence 15 still gives 1.
        int damage = Math.max(1, from.stats[5] - to.stats[6]);
        if (Util.roll(from.stats[9])) {
            damage <<= 1;
        }
        // Health drops with no floor and can go below zero.
        to.stats[1] -= damage;
        return damage;
    }

    private static void updateBattle() {
        // Frames advance on every battle frame, including while waiting.
        for (int i = 0; i < partySize; i++) {
            partyHeroes[i].advanceFrame();
        }
        enemy.advanceFrame();
        // No input is taken during the delay; afterAction runs once, on the frame the delay
        // reaches zero.
        if (battleDelay > 0) {
            if (--battleDelay == 0) {
                afterAction();
            }
            return;
        }
        if (GameMenu.battleMoneyFail) {
            // 战斗中的药店因银两不足关了：重新选行动
            GameMenu.battleMoneyFail = false;
            GameMenu.pushScreen(120);
            return;
        }
        // Nothing happens until the menu posts an action; it is then cleared so it acts only once.
        int[] action = GameMenu.pendingAction;
        if (action == null) {
            return;
        }
        GameMenu.pendingAction = null;
        Hero member = partyHeroes[turn];
        // The shared DIRECTION_DELTAS array, compared by identity, marks a plain attack.
        if (action == Sprites.DIRECTION_DELTAS) {
            battleText = member.getName() + " -" + strike(member, enemy);
            member.attackEffectCount = 1;
        } else if (action[0] == 1) {
            // action[0] == 1 is a skill: action[5] picks the slot, attr 9 is the energy cost and
            // attr 3 the cooldown. data[1] is dealt as fixed damage, with no defence and no
            // critical.
            Item skill = member.slots[action[5]];
            member.stats[3] -= skill.getAttr(9);
            member.cooldowns[action[5]] = skill.getAttr(3);
            enemy.stats[1] -= skill.data[1];
            battleText = skill.getName() + " -" + skill.data[1];
            member.attackEffectCount = 1;
        } else {
            // Any other action uses item action[1] on the member.
            battleText = member.getName() + ":" + Hero.findItem(String.valueOf(action[1])).getName();
            Hero.applyItem(member, action[1], 1);
        }
        // Shows the result for 10 frames before afterAction.
        battleDelay = 10;
    }

    private static void afterAction() {
        // Every active member returns to standing, ending the attack pose; standing records
        // whether anyone is left.
        boolean standing = false;
        for (int i = 0; i < partySize; i++) {
            if (partyHeroes[i].active) {
                partyHeroes[i].setState((short)0);
                standing = true;
            }
        }
        // Victory is checked first, so a defeated enemy means a win even if the whole party is
        // down too.
        if (enemy.isDefeated()) {
            victory();
        } else if (!standing) {
            // The defeat message leads to scene 2, the title.
            showMessage("\u5168\u519b\u8986\u6ca1\u2026\u2026", 0, 2);
        } else {
            nextTurn();
        }
    }

    /** 胜利：经验和银两，升级，任务完成；回到野外，敌人消失 */
    private static void victory() {
        // Monster columns 4 and 5 are the experience and money rewards; every member gets the full
        // experience, not a share.
        short[] monster = Tables.monsters[enemy.attrs[14]];
        Actor.money += monster[5];
        StringBuffer text = new StringBuffer("\u80dc\u5229\uff01\u7ecf\u9a8c+").append(monster[4])
            .append(" \u94f6\u4e24+").append(monster[5]);
        for (int i = 0; i < partySize; i++) {
            Hero member = partyHeroes[i];
            // Fallen members are revived with at least 1 health.
            member.revive();
            member.stats[31] += monster[4];
            int level = member.spendExp();
            // spendExp returns the new level, or -1 when no level was gained; each level-up is
            // appended after an '&'.
            if (level != -1) {
                text.append('&').append(member.getName()).append("\u5347\u5230").append(level).append("\u7ea7");
            }
        }
        // Any victory completes an accepted quest, moving its state from 1 to 99.
        if (questStates[0] == 1) {
            questStates[0] = 99;
        }
        // The enemy stays off the field, because prepareActors skips inactive actors.
        enemy.setActive(false);
        player.restoreState();
        GameMenu.setPlayerData(player);
        mode = FIELD;
        showMessage(text.toString(), 0, 0);
    }

    private static void paintBattle(Graphics g) {
        g.setColor(0x3A5A30);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x6A8A48);
        g.fillRect(0, 60, 240, 120);
        // Fixed battle positions: the enemy at (60, 150), the members from (170, 110), each next
        // one 34 right and 50 down.
        enemy.paintSprite(g, 60, 150);
        for (int i = 0; i < partySize; i++) {
            if (partyHeroes[i].active) {
                partyHeroes[i].paintSprite(g, 170 + i * 34, 110 + i * 50);
            }
        }
        // Health is shown as 0 rather than a negative number.
        Util.drawText(g, Tables.monsterNames[enemy.attrs[14]] + " " + Math.max(0, enemy.stats[1]) + "/"
            + enemy.stats[2], 8, 8, Graphics.TOP | Graphics.LEFT, Palette.textColor, 0);
        if (battleText != null) {
            Util.drawText(g, battleText, 120, 30, Graphics.TOP | Graphics.HCENTER, Palette.selectedTextColor, 0);
        }
    }

    // ════════════════════════════════════════════════════
    //  存档
    // ════════════════════════════════════════════════════

    /** 保存进度和设置；在游戏中时再保存整个游戏，并设标志 RMS_GAME_HH */
    public static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 1 is 32 shorts of progress, then the halfPrice and musicOn booleans;
            // loadSettings reads them back in this order.
            for (int i = 0; i < progress.length; i++) {
                out.writeShort(progress[i]);
            }
            out.writeBoolean(Actor.halfPrice);
            out.writeBoolean(musicOn);
            writeRecord(GAME_STORE, 1, bytes.toByteArray());
            // With no party, as on the title screen, only record 1 is written.
            if (partySize == 0) {
                return;
            }
            // The same stream is reset and reused for record 2.
            bytes.reset();
            out.writeShort(stageIndex);
            for (int i = 0; i < partySize; i++) {
                Item[] slots = partyHeroes[i].slots;
                // For each member: a presence flag and data for each skill slot, then the level.
                for (int s = 0; s < slots.length; s++) {
                    out.writeBoolean(slots[s] != null);
                    for (int k = 0; slots[s] != null && k < slots[s].data.length; k++) {
                        out.writeShort(slots[s].data[k]);
                    }
                }
                out.writeShort(partyHeroes[i].stats[16]);
            }
            // Next come the item-id counter, unique items as id and template, and stacks as
            // template and count.
            out.writeShort(Hero.nextItemId);
            out.writeShort(Hero.itemsById.size());
            for (Enumeration e = Hero.itemsById.elements(); e.hasMoreElements();) {
                Item item = (Item)e.nextElement();
                out.writeShort(item.getId());
                out.writeShort(item.getTemplateId());
            }
            out.writeShort(Hero.stacksByKey.size());
            for (Enumeration e = Hero.stacksByKey.elements(); e.hasMoreElements();) {
                Item item = (Item)e.nextElement();
                out.writeShort(item.getTemplateId());
                out.writeShort(item.getCount());
            }
            // Then equipment ids, experience, health, energy and skill points for each member.
            // After that come the player's position, direction, saved state, money, quest state
            // and seen ids.
            for (int i = 0; i < partySize; i++) {
                Hero member = partyHeroes[i];
                for (int s = 0; s < member.equippedSlots.length; s++) {
                    out.writeShort(member.equippedSlots[s]);
                }
                out.writeShort(member.stats[31]);
                out.writeShort(member.stats[1]);
                out.writeShort(member.stats[3]);
                out.writeShort(member.stats[35]);
            }
            out.writeShort(player.attrs[8]);
            out.writeShort(player.attrs[9]);
            out.writeShort(player.attrs[15]);
            out.writeShort(savedState);
            out.writeInt(Actor.money);
            out.writeShort(questStates[0]);
            out.writeShort(Hero.seenIds.size());
            for (int i = 0; i < Hero.seenIds.size(); i++) {
                // seenIds holds strings, which are written back as shorts.
                out.writeShort(Integer.parseInt((String)Hero.seenIds.elementAt(i)));
            }
            writeRecord(GAME_STORE, 2, bytes.toByteArray());
            // The flag marks that record 2 holds a game.
            writeFlag("RMS_GAME_HH", 1);
        } catch (IOException e) {
        }
    }

    /** 读存档：Hero.init 取存档的技能，再放回等级、物品、装备、银两、任务和位置 */
    public static void enterMap(int map) {
        try {
            // Fields are read in the order saveGame writes them, so a change to either method must
            // be made in both.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(GAME_STORE, 2)));
            stageIndex = in.readShort();
            // Reads two members, each with four slots of five shorts.
            short[][][] skills = new short[2][4][];
            short[] levels = new short[2];
            for (int i = 0; i < 2; i++) {
                for (int s = 0; s < 4; s++) {
                    if (in.readBoolean()) {
                        skills[i][s] = new short[5];
                        for (int k = 0; k < 5; k++) {
                            skills[i][s][k] = in.readShort();
                        }
                    }
                }
                levels[i] = in.readShort();
            }
            heroSkills = skills[0];
            partnerSkills = skills[1];
            // startMode 1 makes Hero.init, called from buildParty, use these saved skills.
            startMode = 1;
            buildParty();
            for (int i = 0; i < partySize; i++) {
                Hero member = partyHeroes[i];
                // Items equipped by init are taken off first, because the saved equipment is put
                // back below.
                for (int s = 0; s < member.equippedSlots.length; s++) {
                    if (member.equippedSlots[s] != -1) {
                        member.unequipItem(member.equippedSlots[s]);
                    }
                }
                // Levels are replayed one at a time from the current one up to the saved one: a
                // level-1 hero saved at level 4 gets updateStats for 2, 3 and 4.
                for (int level = member.stats[16] + 1; level <= levels[i]; level++) {
                    member.updateStats(level, false);
                }
            }
            Hero.itemsById.clear();
            Hero.stacksByKey.clear();
            Hero.nextItemId = in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                short id = in.readShort();
                // Unique items keep their saved id and a count of 1; stacks get their saved count
                // and are keyed by their own id.
                Item item = Item.createItem(0, in.readShort());
                item.assignId(id);
                item.addCount(1);
                Hero.itemsById.put(String.valueOf(id), item);
            }
            for (int n = in.readShort(); n > 0; n--) {
                Item item = Item.createItem(1, in.readShort());
                item.addCount(in.readShort());
                Hero.stacksByKey.put(String.valueOf(item.getId()), item);
            }
            for (int i = 0; i < partySize; i++) {
                Hero member = partyHeroes[i];
                for (int s = 0; s < member.equippedSlots.length; s++) {
                    short id = in.readShort();
                    if (id != -1) {
                        member.equipItem(id);
                    }
                }
                member.stats[31] = in.readShort();
                member.stats[1] = in.readShort();
                member.stats[3] = in.readShort();
                member.stats[35] = in.readShort();
            }
            short x = in.readShort();
            short y = in.readShort();
            player.setPosition(x, y);
            // Both heroes stand on the saved point.
            partyHeroes[1].setPosition(x, y);
            player.setDirection(in.readShort());
            savedState = in.readShort();
            player.setState(savedState);
            Actor.money = in.readInt();
            questStates[0] = in.readShort();
            Hero.seenIds.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                Hero.recordSeenId(in.readShort());
            }
            mode = FIELD;
        } catch (IOException e) {
        }
    }

    /** 启动时读设置和进度 */
    private static void loadSettings() {
        byte[] data = readRecord(GAME_STORE, 1);
        // A missing or empty record keeps the defaults and also skips the saved-money and music
        // steps.
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < progress.length; i++) {
                progress[i] = in.readShort();
            }
            Actor.halfPrice = in.readBoolean();
            musicOn = in.readBoolean();
        } catch (IOException e) {
        }
        // Saved money is the second int in the DS_RMS_SAVEMONEY flag store.
        savedMoney = readFlagValue("DS_RMS_SAVEMONEY", 1);
        if (musicOn) {
            Util.showImage(musicIcon);
        }
    }

    /** 标志 name 的值是 value */
    public static boolean readFlag(String name, int value) {
        // A missing store reads as 0, so readFlag(name, 0) is true when the flag was never
        // written.
        return readFlagValue(name, 0) == value;
    }

    /** 标志存在同名的记录仓库里：{值, savedMoney} */
    public static void writeFlag(String name, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each flag store has one record of two ints: the value and the current savedMoney.
            out.writeInt(value);
            out.writeInt(savedMoney);
            writeRecord(name, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** 标志记录里的第 index 个整数，没有记录时为 0 */
    private static int readFlagValue(String name, int index) {
        byte[] data = readRecord(name, 1);
        // Records shorter than two ints count as absent.
        if (data == null || data.length < 8) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int value = in.readInt();
            return index == 0 ? value : in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    private static byte[] readRecord(String name, int id) {
        try {
            // Opening with create set to true makes an empty store if none exists; a record id
            // past the end, or any exception, gives null.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Adds empty records until the id exists, because record ids start at 1; writing
            // record 2 to a new store first adds two.
            while (store.getNumRecords() < id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
