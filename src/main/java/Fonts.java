/*
 * Creates the single medium system font once and derives from it the line height and a baseline
 * correction used to place text.
 */
import javax.microedition.lcdui.Font;

/**
 * 界面字体及其尺寸。
 */
public final class Fonts {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int lineHeight = font.getHeight();
    /** 基线文字画在矩形中线再加此偏移时，字形看上去居中 */
    public static final int baselineOffset = font.getBaselinePosition() - lineHeight / 2;
    /** 弹出框左右的留白 */
    public static final int padding = 8;
}
