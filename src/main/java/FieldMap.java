/*
 * Defines the single stage map as rows of characters and answers queries about it in pixel
 * coordinates: the tile at a point, whether it is walkable, whether it holds an event, and the
 * centres of matching tiles. Points off the map read as walls, so movement checked through
 * isWalkable stays on the grid. draw paints every tile and puts the shopkeeper and quest-giver
 * sprites on their 's' and 'q' cells.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 第 0 关的地图：15 × 20 格，每格 16 像素，正好一屏。
 * '#' 墙，'s' / 'q' 掌柜和任务人站的地方（不能走），'S' / 'Q' 他们面前的事件格，'E' 敌人，'P' 起点。
 */
public final class FieldMap {
    public static final int TILE = 16;
    private static final String[] MAP = {
        "###############",
        "#.............#",
        "#..###...###..#",
        "#..#s#...#q#..#",
        "#...S.....Q...#",
        "#.............#",
        "#.............#",
        "#....##.......#",
        "#....##...E...#",
        "#.............#",
        "#..E..........#",
        "#.........##..#",
        "#.........##..#",
        "#.............#",
        "#...E.........#",
        "#.............#",
        "#......P......#",
        "#.............#",
        "#.............#",
        "###############"};

    /** 该点所在格的字符，地图外算墙 */
    public static char tileAt(int x, int y) {
        // Negative coordinates are checked before dividing, because integer division would round
        // -1..-15 to row or column 0. The width comes from the first row, so every row must be 15
        // characters long.
        if (x < 0 || y < 0 || y / TILE >= MAP.length || x / TILE >= MAP[0].length()) {
            return '#';
        }
        return MAP[y / TILE].charAt(x / TILE);
    }

    public static boolean isWalkable(int x, int y) {
        char tile = tileAt(x, y);
        // Shopkeeper and quest-giver cells block movement just like walls.
        return tile != '#' && tile != 's' && tile != 'q';
    }

    /** 该点下有事件格 */
    public static boolean hasEventAt(int x, int y) {
        char tile = tileAt(x, y);
        return tile == 'S' || tile == 'Q';
    }

    /** 所有字符为 tile 的格的中心 {x, y, x, y, ...} */
    public static int[] find(char tile) {
        // Sized for the worst case, where every cell matches, then trimmed to n. For 'E' this
        // gives three centres, a 6-element array; the spawn at column 3, row 10 has centre (56,
        // 168).
        int[] found = new int[MAP.length * MAP[0].length() * 2];
        int n = 0;
        for (int row = 0; row < MAP.length; row++) {
            for (int col = 0; col < MAP[row].length(); col++) {
                if (MAP[row].charAt(col) == tile) {
                    found[n++] = col * TILE + TILE / 2;
                    found[n++] = row * TILE + TILE / 2;
                }
            }
        }
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    public static void draw(Graphics g) {
        for (int row = 0; row < MAP.length; row++) {
            for (int col = 0; col < MAP[row].length(); col++) {
                char tile = MAP[row].charAt(col);
                g.setColor(tile == '#' ? 0x2E5A2A : tile == 'S' || tile == 'Q' ? 0xC8A050 : 0x7AA050);
                g.fillRect(col * TILE, row * TILE, TILE, TILE);
                if (tile == '#') {
                    g.setColor(0x1E3A1A);
                    g.drawRect(col * TILE + 2, row * TILE + 2, TILE - 5, TILE - 5);
                } else if (tile == 's' || tile == 'q') {
                    // Sprite numbers 4 and 5 select the shopkeeper and quest-giver colours; y is
                    // the cell top, because drawSprite adds 17 to reach the feet.
                    GameCanvas.drawSprite(g, (byte)1, tile == 's' ? 4 : 5, col * TILE + TILE / 2, row * TILE);
                }
            }
        }
    }
}
