/*
 * Holds a shared Random for percentage rolls, plus drawing helpers for outlined text and for a
 * clipped line that scrolls by the static pressCount. shownImage is a single slot that showImage
 * sets and hideImage clears.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 随机数和绘图的小工具。
 */
public final class Util {
    static final Random random = new Random();
    /** 横向滚动的计数，按键时清零 */
    public static int pressCount;
    /** 正在显示的图片（音乐图标），画布把它画在右上角 */
    static Image shownImage;

    /** 以 percent% 的几率返回 true */
    public static boolean roll(int percent) {
        // nextInt(100) is 0 to 99, so percent 0 is never true and 100 or more is always true.
        return random.nextInt(100) < percent;
    }

    /** 画带一像素描边的文字 */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 在框内画一行字，比框宽时随 pressCount 向左滚动 */
    public static void drawParagraph(Graphics g, String text, int x, int y, int width, int height) {
        int textWidth = g.getFont().stringWidth(text);
        int offset = 0;
        if (textWidth > width) {
            // Take text 300 wide in a box 200 wide: for the first 40 calls the offset is negative,
            // so the line rests at x. After that it moves one pixel every two calls and wraps
            // after 640 calls.
            offset = (pressCount++ >> 1) % (textWidth + 20) - 20;
        }
        g.setClip(x, y, width, height);
        g.drawString(text, x - (offset > 0 ? offset : 0), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static void showImage(Image image) {
        shownImage = image;
    }

    public static void hideImage(Image image) {
        // Clearing only for the same image keeps a newer image shown.
        if (shownImage == image) {
            shownImage = null;
        }
    }
}
