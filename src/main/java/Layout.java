/*
 * Draws placeholder interface parts from fixed rectangle tables, where parts[table][part] is {x,
 * y, width, height, style}, plus a label index for buttons. draw looks the style up in STYLES for
 * a fill and a border unless the caller passes colours. It then adds a marker triangle, a red
 * badge, a portrait sprite or a button letter as the style asks, centres any text, and restores
 * the caller's colour. getRects and getRect hand out the table arrays themselves, so callers can
 * place their own drawing from them. The remaining helpers draw labels, centred text and small
 * icons without any style lookup.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 每个界面一张布局表（编号即 GameMenu 传入的表号），每个部件是 {x, y, 宽, 高, 画法}，按钮再加一个字号。
 * 画法是占位的色块和边框；行距 24 像素（表 16 为 22，表 15 为 23），与 GameMenu 的高亮偏移一致。
 */
public final class Layout {
    /**
     * Style codes are row numbers in STYLES, so the order of these values and the order of the
     * STYLES rows must stay in step.
     */
    private static final int NONE = 0;
    private static final int BG = 1;
    private static final int FRAME = 2;
    private static final int PANEL = 3;
    private static final int TAB = 4;
    private static final int TAB_ON = 5;
    private static final int BAR = 6;
    private static final int ROW = 7;
    private static final int SLOT = 8;
    private static final int SLOT_ON = 9;
    private static final int HILITE = 10;
    private static final int MARKER = 11;
    private static final int BADGE = 12;
    private static final int BUTTON = 13;
    private static final int BUTTON_ON = 14;
    /** 头像：画法减去 HERO 是小人的图号 */
    private static final int HERO = 15;
    /**
     * Being HERO + 1, it draws sprite 1, since draw treats every style from HERO upward as a
     * portrait.
     */
    private static final int PARTNER = 16;
    /** 各画法的 {填充, 边框}，-1 为不画 */
    private static final int[][] STYLES = {
        {-1, -1}, {0x101828, -1}, {-1, Palette.frameColor}, {Palette.panelColor, Palette.frameColor},
        {0xC8A870, 0x5A4020}, {0x3A2410, Palette.frameColor}, {0, 0x707070}, {0x6E7E9E, 0x8E9EBE},
        {0x2A3A5A, 0x506080}, {Palette.frameAccentColor, Palette.frameColor}, {Palette.frameAccentColor, -1},
        {-1, -1}, {-1, -1}, {0x2A3A5A, 0x506080}, {Palette.frameAccentColor, Palette.frameColor},
        {0x0C1420, -1}, {0x0C1420, -1}};
    /** 战斗行动按钮上的字 */
    private static final String BUTTON_LABELS = "\u653b\u6280\u7269\u5546";
    /**
     * Zero-sized part with no fill or border, used for slot 0 and for gaps so that later parts
     * keep their numbers; text passed to draw for it is still drawn.
     */
    private static final short[] EMPTY = {0, 0, 0, 0, NONE};
    /** 人物说话的框：1 框，2 头像框，3 文字，5 跳动的箭头，6 头像 */
    private static final short[][] LINE = {EMPTY, {64, 236, 172, 80, PANEL}, {4, 236, 56, 80, FRAME},
        {70, 244, 160, 64, NONE}, EMPTY, {220, 300, 8, 8, MARKER}, {4, 236, 56, 80, NONE}};

    /**
     * Tables 2 and 3 are the same LINE arrays, and EMPTY fills many slots, so writing into one of
     * these shared arrays changes every place that uses it. Button parts carry a sixth value, an
     * index into BUTTON_LABELS.
     */
    public static final short[][][] parts = {
        // 0 属性
        {EMPTY, {0, 0, 240, 320, BG}, {4, 4, 232, 312, FRAME}, {16, 102, 64, 26, NONE},
            {16, 130, 64, 22, NONE}, {16, 156, 64, 22, NONE}, {16, 182, 64, 22, NONE},
            {84, 132, 140, 18, BAR}, {84, 158, 140, 18, BAR}, {84, 184, 140, 18, BAR},
            {12, 212, 104, 48, PANEL}, {124, 212, 104, 48, PANEL}, {12, 264, 104, 48, PANEL},
            {124, 264, 104, 48, PANEL}, {12, 102, 216, 26, PANEL}, {84, 12, 72, 60, FRAME},
            {12, 76, 216, 20, NONE}, {84, 102, 140, 26, NONE}, EMPTY, {12, 212, 104, 24, NONE},
            {124, 212, 104, 24, NONE}, {124, 264, 104, 24, NONE}, {12, 264, 104, 24, NONE},
            {86, 14, 68, 56, HERO}, {86, 14, 68, 56, PARTNER}, {12, 98, 216, 1, FRAME},
            {12, 236, 104, 24, NONE}, {124, 236, 104, 24, NONE}, {124, 288, 104, 24, NONE},
            {12, 288, 104, 24, NONE}},
        // 1 信息菜单标签
        {EMPTY, {4, 128, 232, 64, PANEL}, {10, 144, 40, 32, TAB}, {54, 144, 40, 32, TAB},
            {98, 144, 40, 32, TAB}, {142, 144, 40, 32, TAB}, {186, 144, 40, 32, TAB},
            {10, 144, 40, 32, TAB_ON}, {54, 144, 40, 32, TAB_ON}, {98, 144, 40, 32, TAB_ON},
            {142, 144, 40, 32, TAB_ON}, {186, 144, 40, 32, TAB_ON}, {15, 144, 36, 32, NONE},
            {59, 144, 36, 32, NONE}, {103, 144, 36, 32, NONE}, {147, 144, 36, 32, NONE},
            {191, 144, 36, 32, NONE}},
        // 2 掌柜的话，3 任务人的话
        LINE, LINE,
        // 4 消息框
        {EMPTY, EMPTY, {16, 128, 208, 64, NONE}},
        // 5 战斗行动按钮
        {EMPTY, {12, 196, 48, 26, BUTTON, 0}, {68, 196, 48, 26, BUTTON, 1}, {124, 196, 48, 26, BUTTON, 2},
            {180, 196, 48, 26, BUTTON, 3}, {12, 196, 48, 26, BUTTON_ON, 0}, {68, 196, 48, 26, BUTTON_ON, 1},
            {124, 196, 48, 26, BUTTON_ON, 2}, {180, 196, 48, 26, BUTTON_ON, 3}},
        // 6 战斗中的队伍
        {EMPTY, {0, 226, 240, 94, PANEL}, {6, 232, 36, 40, HERO}, {48, 236, 108, 14, BAR},
            {48, 254, 108, 14, BAR}, {6, 276, 36, 40, PARTNER}, {48, 280, 108, 14, BAR},
            {48, 298, 108, 14, BAR}, {4, 200, 232, 20, ROW}, {158, 232, 78, 18, NONE},
            {158, 250, 78, 18, NONE}, {158, 276, 78, 18, NONE}, {158, 294, 78, 18, NONE}},
        // 7 战斗中的技能、物品表
        {EMPTY, EMPTY, {22, 232, 28, 28, NONE}, {138, 232, 28, 28, NONE}, {22, 276, 28, 28, NONE},
            {138, 276, 28, 28, NONE}, {54, 232, 80, 28, NONE}, {170, 232, 66, 28, NONE},
            {54, 276, 80, 28, NONE}, {170, 276, 66, 28, NONE}, {8, 176, 150, 18, NONE}},
        // 8 商店
        {EMPTY, {0, 0, 240, 320, BG}, {4, 4, 232, 312, FRAME}, {8, 8, 224, 30, PANEL},
            {16, 8, 208, 30, NONE}, {8, 84, 176, 24, ROW}, {8, 108, 176, 24, ROW}, {8, 132, 176, 24, ROW},
            {8, 156, 176, 24, ROW}, {8, 180, 176, 24, ROW}, {8, 212, 224, 72, PANEL},
            {8, 42, 224, 4, NONE}, {12, 86, 20, 20, NONE}, {12, 182, 20, 20, NONE},
            {12, 158, 20, 20, NONE}, {12, 134, 20, 20, NONE}, {12, 110, 20, 20, NONE},
            {36, 84, 140, 24, NONE}, {36, 108, 140, 24, NONE}, {36, 132, 140, 24, NONE},
            {36, 156, 140, 24, NONE}, {36, 180, 140, 24, NONE}, {0, 92, 6, 8, MARKER}, EMPTY, EMPTY,
            {16, 288, 208, 26, NONE}, {8, 84, 176, 24, NONE}, {8, 288, 224, 26, PANEL}},
        // 9 背包
        {EMPTY, {0, 0, 240, 320, BG}, {4, 4, 232, 312, FRAME}, {8, 8, 224, 30, PANEL},
            {8, 44, 224, 24, ROW}, {8, 68, 224, 24, ROW}, {8, 92, 224, 24, ROW}, {8, 116, 224, 24, ROW},
            {8, 140, 224, 24, ROW}, {8, 168, 224, 116, PANEL}, {6, 42, 228, 124, NONE},
            {16, 46, 20, 20, NONE}, {16, 70, 20, 20, NONE}, {16, 94, 20, 20, NONE},
            {16, 118, 20, 20, NONE}, {16, 142, 20, 20, NONE}, {40, 44, 186, 24, NONE},
            {40, 68, 186, 24, NONE}, {40, 92, 186, 24, NONE}, {40, 116, 186, 24, NONE},
            {40, 140, 186, 24, NONE}, EMPTY, EMPTY, {8, 44, 224, 24, NONE}, {14, 10, 60, 26, TAB},
            {14, 10, 60, 26, TAB_ON}, {80, 10, 60, 26, TAB}, {80, 10, 60, 26, TAB_ON}, EMPTY,
            {14, 10, 60, 26, NONE}, {80, 10, 60, 26, NONE}, {8, 288, 224, 26, PANEL},
            {16, 288, 208, 26, NONE}},
        // 10 购买数量
        {{26, 86, 188, 154, FRAME}, {28, 88, 184, 150, NONE}, {40, 204, 60, 26, NONE},
            {140, 204, 60, 26, NONE}, {36, 96, 168, 22, NONE}, {36, 122, 168, 22, NONE},
            {36, 148, 80, 22, NONE}, {36, 174, 80, 22, NONE}, {124, 174, 80, 22, NONE}, EMPTY,
            {100, 122, 40, 22, NONE}, EMPTY, EMPTY, {124, 148, 80, 22, NONE}},
        // 11 装备
        {EMPTY, {0, 0, 240, 320, BG}, {8, 8, 72, 88, NONE}, {84, 8, 148, 88, NONE},
            {8, 100, 224, 128, NONE}, {8, 232, 224, 80, NONE}, {14, 104, 56, 22, SLOT},
            {14, 128, 56, 22, SLOT}, {14, 152, 56, 22, SLOT}, {14, 176, 56, 22, SLOT},
            {14, 200, 56, 22, SLOT}, {14, 104, 56, 22, SLOT_ON}, {14, 128, 56, 22, SLOT_ON},
            {14, 152, 56, 22, SLOT_ON}, {14, 176, 56, 22, SLOT_ON}, {14, 200, 56, 22, SLOT_ON},
            {74, 104, 152, 22, FRAME}, {74, 200, 152, 22, FRAME}, {74, 176, 152, 22, FRAME},
            {74, 152, 152, 22, FRAME}, {74, 128, 152, 22, FRAME}, {12, 12, 64, 56, FRAME}, EMPTY,
            {8, 72, 72, 20, NONE}, {12, 12, 64, 56, HERO}, {12, 12, 64, 56, PARTNER}, EMPTY,
            {90, 12, 60, 20, NONE}, {90, 32, 60, 20, NONE}, {90, 52, 60, 20, NONE},
            {90, 72, 60, 20, NONE}, {150, 12, 76, 20, NONE}, {150, 32, 76, 20, NONE},
            {150, 52, 76, 20, NONE}, {150, 72, 76, 20, NONE}, {14, 104, 56, 22, NONE},
            {14, 128, 56, 22, NONE}, {14, 152, 56, 22, NONE}, {14, 176, 56, 22, NONE},
            {14, 200, 56, 22, NONE}},
        // 12 技能
        {EMPTY, {0, 0, 240, 320, BG}, {12, 12, 64, 56, FRAME}, EMPTY, {8, 72, 72, 20, NONE},
            {8, 100, 224, 104, PANEL}, EMPTY, EMPTY, EMPTY, {8, 208, 224, 76, PANEL},
            {12, 12, 64, 56, HERO}, {12, 12, 64, 56, PARTNER}, {84, 30, 144, 40, FRAME},
            {84, 30, 144, 40, NONE}, {8, 8, 224, 88, PANEL}, {16, 106, 20, 20, NONE},
            {16, 130, 20, 20, NONE}, {16, 154, 20, 20, NONE}, {16, 178, 20, 20, NONE},
            {40, 104, 180, 24, NONE}, {40, 128, 180, 24, NONE}, {40, 152, 180, 24, NONE},
            {40, 176, 180, 24, NONE}, {10, 104, 220, 24, HILITE}},
        // 13 不用
        {EMPTY},
        // 14 物品的使用对象
        {EMPTY, {40, 116, 160, 88, NONE}, {44, 122, 152, 24, NONE}, {44, 148, 152, 24, NONE},
            {44, 174, 152, 24, NONE}},
        // 15 选择装备
        {{22, 56, 196, 208, FRAME}, {24, 58, 192, 204, NONE}, {32, 66, 176, 23, NONE},
            {32, 112, 176, 23, NONE}, {32, 89, 176, 23, NONE}, {32, 144, 176, 110, NONE},
            {30, 64, 180, 73, NONE}, {24, 73, 6, 8, NONE}},
        // 16 游戏菜单
        {EMPTY, {30, 36, 180, 256, PANEL}, {94, 40, 100, 26, NONE}, {60, 72, 140, 22, NONE},
            {60, 94, 140, 22, NONE}, {60, 116, 140, 22, NONE}, {60, 138, 140, 22, NONE},
            {60, 160, 140, 22, NONE}, {60, 182, 140, 22, NONE}, {60, 204, 140, 22, NONE},
            {60, 226, 140, 22, NONE}, {40, 70, 160, 180, NONE}, {42, 72, 156, 22, NONE},
            {150, 207, 48, 16, NONE}, {46, 79, 6, 8, MARKER}, {120, 254, 80, 30, NONE},
            {40, 254, 80, 30, NONE}, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY,
            {178, 76, 14, 14, BADGE}},
        // 17 任务
        {EMPTY, {0, 0, 240, 320, BG}, {4, 4, 232, 312, FRAME}, {8, 8, 224, 30, PANEL},
            {8, 44, 224, 24, ROW}, {8, 68, 224, 24, ROW}, {8, 92, 224, 24, ROW}, {8, 116, 224, 24, ROW},
            {8, 140, 224, 24, ROW}, {8, 170, 224, 116, PANEL}, {8, 8, 224, 30, NONE},
            {8, 44, 224, 24, HILITE}, {16, 44, 208, 24, NONE}, {16, 68, 208, 24, NONE},
            {16, 92, 208, 24, NONE}, {16, 116, 208, 24, NONE}, {16, 140, 208, 24, NONE},
            {14, 174, 212, 108, NONE}},
        // 18 装备店的购买和穿戴提示
        {EMPTY, {18, 80, 204, 164, PANEL}, EMPTY, EMPTY, {26, 88, 188, 72, NONE}, EMPTY,
            {28, 210, 80, 26, NONE}, {132, 210, 80, 26, NONE}, {28, 170, 90, 20, NONE},
            {120, 170, 94, 20, NONE}},
        // 19 装备店
        {EMPTY, {0, 0, 240, 320, BG}, {4, 4, 232, 312, FRAME}, {8, 8, 224, 30, PANEL},
            {16, 8, 208, 30, NONE}, {8, 84, 176, 24, ROW}, {8, 108, 176, 24, ROW}, {8, 132, 176, 24, ROW},
            {8, 156, 176, 24, ROW}, {8, 180, 176, 24, ROW}, {8, 212, 224, 72, PANEL},
            {6, 82, 180, 124, NONE}, {12, 86, 20, 20, NONE}, {12, 110, 20, 20, NONE},
            {12, 134, 20, 20, NONE}, {12, 158, 20, 20, NONE}, {12, 182, 20, 20, NONE},
            {36, 84, 140, 24, NONE}, {36, 108, 140, 24, NONE}, {36, 132, 140, 24, NONE},
            {36, 156, 140, 24, NONE}, {36, 180, 140, 24, NONE}, EMPTY, EMPTY,
            {16, 288, 208, 26, NONE}, {8, 84, 176, 24, NONE}, {8, 288, 224, 26, FRAME},
            {0, 92, 6, 8, MARKER}}};

    public static short[][] getRects(short table) {
        // Returns the live table rather than a copy, so a write through it changes every later
        // draw.
        return parts[table];
    }

    public static short[] getRect(short table, short part) {
        return parts[table][part];
    }

    public static void drawPart(Graphics g, int table, int part) {
        // All three colours at -1 select the part's own style, with no text and no offset.
        draw(g, table, part, -1, -1, -1, null, 0, 0);
    }

    /**
     * 画一个部件，整体下移 dy、右移 dx。三种颜色（填充、边框、内框）都是 -1 时按部件自己的画法，否则只画给出的颜色。
     */
    public static void draw(Graphics g, int table, int part, int fill, int border, int inner, String text,
            int dy, int dx) {
        short[] r = parts[table][part];
        int x = r[0] + dx;
        int y = r[1] + dy;
        int style = r[4];
        // Saved so that the caller's colour can be put back at the end.
        int color = g.getColor();
        // The style applies only when all three colours are -1. Passing any single colour drops
        // both style colours, so fill -1, border 0xFFFFFF and inner -1 draws just a white outline.
        // The inner frame never comes from STYLES.
        if (fill == -1 && border == -1 && inner == -1) {
            fill = STYLES[style][0];
            border = STYLES[style][1];
        }
        // Marker and badge shapes are drawn before the fill, and their STYLES rows are -1, so they
        // stay visible unless the caller passes a fill. The marker is a right-pointing triangle:
        // the shop marker {0, 92, 6, 8} runs from x 0 to its tip at (6, 96).
        if (style == MARKER) {
            g.setColor(Palette.selectedTextColor);
            g.fillTriangle(x, y, x + r[2], y + r[3] / 2, x, y + r[3]);
        } else if (style == BADGE) {
            g.setColor(0xE02020);
            g.fillArc(x, y, r[2], r[3], 0, 360);
        }
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, r[2], r[3]);
        }
        if (border != -1) {
            g.setColor(border);
            // Width and height minus one keep the outline inside the w by h area. The inner frame
            // below sits one pixel further in on each side, hence minus three.
            g.drawRect(x, y, r[2] - 1, r[3] - 1);
        }
        if (inner != -1) {
            g.setColor(inner);
            g.drawRect(x + 1, y + 1, r[2] - 3, r[3] - 3);
        }
        // Portrait sprites are centred in the part, so {86, 14, 68, 56, HERO} draws sprite 0 at
        // (120, 42).
        if (style >= HERO) {
            GameCanvas.drawSprite(g, (byte)1, style - HERO, x + r[2] / 2, y + r[3] / 2);
        } else if (style == BUTTON || style == BUTTON_ON) {
            // The button's own letter replaces any passed text. Its colour is set after the fill
            // and border, so the letter appears in textColor, or in selectedTextColor for
            // BUTTON_ON.
            text = BUTTON_LABELS.substring(r[5], r[5] + 1);
            g.setColor(style == BUTTON ? Palette.textColor : Palette.selectedTextColor);
        }
        if (text != null) {
            // Text is centred vertically: a part 26 high with a font 16 high puts the text top 5
            // pixels down. Other text takes whatever colour was set last above, such as the border
            // or inner-frame colour.
            g.drawString(text, x + r[2] / 2, y + (r[3] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Restores the caller's colour, which any branch above may have changed.
        g.setColor(color);
    }

    /** 在部件里画一行标签，竖直居中 */
    public static void drawLabel(Graphics g, String text, int table, int part, int anchor, int color,
            int outlineColor, int unused) {
        short[] r = parts[table][part];
        // Uses the same vertical centring as draw; x is the part's left edge plus 2, and anchor
        // decides how the text sits against that point.
        int y = r[1] + (r[3] - g.getFont().getHeight()) / 2;
        // -1 means plain text with no outline; otherwise Util.drawText adds a one-pixel outline.
        // Either way the Graphics colour is left set to color afterwards.
        if (outlineColor == -1) {
            g.setColor(color);
            g.drawString(text, r[0] + 2, y, anchor);
        } else {
            Util.drawText(g, text, r[0] + 2, y, anchor, color, outlineColor);
        }
    }

    /** 在矩形中央画一行字 */
    public static void drawText(Graphics g, String text, short[] rect, int align) {
        // Always drawn in textColor, which stays set afterwards. The horizontal centre is rect x
        // plus half the width, so {16, 8, 208, 30} centres at x 120.
        g.setColor(Palette.textColor);
        g.drawString(text, rect[0] + rect[2] / 2, rect[1] + (rect[3] - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    /** 图标 2000 是选中行的箭头，0 和 1 是商店里闪动的标记 */
    public static void drawIcon(Graphics g, int icon, int x, int y) {
        if (icon == 2000) {
            g.setColor(Palette.selectedTextColor);
            // The tip is at (x + 3, y) and the base is 10 pixels tall at x - 4, so the arrow
            // points right at the given spot.
            g.fillTriangle(x - 4, y - 5, x + 3, y, x - 4, y + 5);
            return;
        }
        // Any icon other than 2000 draws a 5 by 5 square below and to the left of the point, in
        // frame colour for 0 and white for every other number. Unlike draw, neither branch
        // restores the colour.
        g.setColor(icon == 0 ? Palette.frameColor : 0xFFFFFF);
        g.fillRect(x - 6, y + 5, 5, 5);
    }
}
