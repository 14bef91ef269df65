/**
 * 启动设置，由 MIDlet 的构造函数调用。
 */
public final class Config {
    public static void init() {
        // Loads the texts and the platform link before all billing flags are turned on.
        ContentLoader.load();
        // 本版本所有计费点都在售
        for (int i = 0; i < ContentLoader.validFlags.length; i++) {
            ContentLoader.validFlags[i] = true;
        }
        // 平台入口未开启时，标题菜单跳过它
        GameCanvas.platformMode = 2;
    }
}
