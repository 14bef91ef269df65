/**
 * 界面的颜色。
 */
public final class Palette {
    /**
     * Values are 0xRRGGBB for Graphics.setColor. Layout's STYLES reuses frameColor, panelColor and
     * frameAccentColor, so changing them also recolours panels, frames and buttons.
     */
    public static final int textColor = 0xFFF4D6;
    public static final int selectedTextColor = 0xFFE040;
    /** 文字描边，也是浅色标签上的字色 */
    public static final int outlineColor = 0x20140A;
    public static final int activeTabColor = 0xFFE890;
    public static final int frameColor = 0xC89B3C;
    public static final int frameAccentColor = 0x6B4423;
    public static final int highlightColor = 0xF0D890;
    public static final int panelColor = 0x1C2C4C;
    public static final int popupColor = 0x2A1A0A;
}
