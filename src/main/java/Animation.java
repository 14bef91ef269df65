/*
 * Draws a character as filled rectangles and a circle around a foot point. The clothing colour
 * comes from the sprite number; the leg offsets, the eyes and any effect overlay come from the
 * animation number and frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 角色的占位动画：色块画的小人。动画号除以 3 的余数是朝向（0 侧面，1 背面，2 正面），
 * 3 到 5 是行走；9 加上回复的光环，10 加上出招的刀光。
 */
public final class Animation {
    /** 小人的衣服颜色，按图号：乔峰、阿朱、山贼、野狼、掌柜、任务人 */
    private static final int[] COLORS = {0x2850C8, 0xE0508C, 0x8C5A2A, 0x707070, 0x3C8C3C, 0x8040A0};
    private final int color;

    public Animation(int sprite) {
        // sprite must be 0–5, the indices of COLORS.
        color = COLORS[sprite];
    }

    /** 画一帧，(x, y) 是脚下的点，flip 时面朝右 */
    public void draw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        // Walking animations 3–5 switch legs every two frames: frame >> 1 & 1 is 0 for frames 0–1
        // and 1 for frames 2–3, which gives a 3-pixel leg shift.
        int step = anim >= 3 && anim <= 5 ? (frame >> 1 & 1) * 3 : 0;
        g.setColor(0x202020);
        g.fillRect(x - 5, y - 8, 4, 8 - step);
        g.fillRect(x + 1, y - 5 - step, 4, 5 + step);
        g.setColor(color);
        g.fillRect(x - 7, y - 22, 14, 15);
        g.setColor(0xF0C8A0);
        g.fillArc(x - 6, y - 34, 12, 12, 0, 360);
        g.setColor(0);
        if (anim % 3 == 2) {
            g.fillRect(x - 3, y - 29, 2, 2);
            g.fillRect(x + 1, y - 29, 2, 2);
        } else if (anim % 3 == 0) {
            g.fillRect(flip ? x + 2 : x - 4, y - 29, 2, 2);
        }
        if (anim == 9) {
            // The heal ring grows 3 pixels in radius per frame, starting at 8.
            int r = 8 + frame * 3;
            g.setColor(0x40FF80);
            g.drawArc(x - r, y - 17 - r, r * 2, r * 2, 0, 360);
        } else if (anim == 10) {
            int side = flip ? 1 : -1;
            g.setColor(0xFFFFA0);
            g.drawLine(x + side * 10, y - 34 + frame * 3, x + side * 26, y - 24 + frame * 3);
        }
    }
}
