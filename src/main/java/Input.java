/**
 * 按键状态：本帧按下的键和正按着的键，各是一个位掩码。GameCanvas.keyPressed / keyReleased 写入，每帧更新后忘掉本帧的按下。
 * 位：1 上，2 下，4 左，8 右，16 << n 数字键 n，16384 *，32768 #，65536 确定，131072 右软键，262144 左软键。
 */
public final class Input {
    public static int pressed;
    public static int held;

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    /** 忘掉本帧的按下，同一次按键不会被处理两次 */
    public static void clear() {
        pressed = 0;
    }

    /** 忘掉按下和按着的键 */
    public static void reset() {
        pressed = 0;
        held = 0;
    }
}
