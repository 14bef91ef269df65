/**
 * 精灵的公共数据。
 */
public final class Sprites {
    /** 每个方向走一步的 {dx, dy}：0 左，1 右，2 上，3 下 */
    public static final int[] DIRECTION_DELTAS = {-4, 0, 4, 0, 0, -4, 0, 4};
}
