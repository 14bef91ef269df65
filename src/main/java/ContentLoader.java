/*
 * Reads the help and about texts from jar resources as UTF-8. It enables the platform menu entry
 * only when the MIDlet has a Platform-URL property, and opens that URL with platformRequest on
 * request. openPlatformUrl does nothing until load has captured the URL.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * 帮助和关于的文字（资源文件，'&' 换行）、计费点开关和平台链接。
 */
public final class ContentLoader {
    public static final String[] helpLines = new String[1];
    public static final String[] aboutLines = new String[1];
    /** 第 i 个计费点在本版本中在售 */
    public static final boolean[] validFlags = new boolean[16];
    public static boolean platformEntryEnabled;
    /** MIDlet 的应用属性 Platform-URL；没有属性就没有链接 */
    private static String platformUrl;

    static void load() {
        helpLines[0] = readText("/help.txt");
        aboutLines[0] = readText("/about.txt");
        platformUrl = CMIDlet.instance.getAppProperty("Platform-URL");
        platformEntryEnabled = platformUrl != null;
        if (platformEntryEnabled) {
            // The title menu's item 2 is renamed only when the link exists.
            GameMenu.menuItems[2] = "\u66f4\u591a\u7cbe\u5f69";
        }
    }

    public static void openPlatformUrl() {
        if (platformUrl == null) {
            return;
        }
        try {
            // A ConnectionNotFoundException is ignored, and the return value is not checked.
            CMIDlet.instance.platformRequest(platformUrl);
        } catch (ConnectionNotFoundException e) {
        }
    }

    private static String readText(String name) {
        try {
            InputStream in = ContentLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole resource byte by byte so it is decoded in one go; an IOException
            // returns an empty string.
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
