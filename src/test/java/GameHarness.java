import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * Starts the MIDlet once in MicroEmulator's headless device and drives its frames by hand: each
 * test holds the canvas lock, so the game's own loop waits while the test calls GameCanvas.tick().
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = '#', STAR = '*';
    static GameCanvas canvas;

    @Rule
    public TestRule lock = (base, description) -> new Statement() {
        public void evaluate() throws Throwable {
            synchronized (GameCanvas.class) {
                base.evaluate();
            }
        }
    };

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /** Starts the MIDlet in the emulator's device, with extra emulator arguments before its name. */
    static void start(String... extra) throws Exception {
        String[] args = new String[extra.length + 5];
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system"}, 0, args, 0, 4);
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = "CMIDlet";
        org.microemu.app.Headless.main(args);
        for (int i = 0; i < 200 && CMIDlet.gameCanvas == null; i++) {
            Thread.sleep(50);
        }
        canvas = CMIDlet.gameCanvas;
    }

    static Object get(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The top menu screen, -1 for none. */
    static int screen() throws Exception {
        return (Integer)get(GameMenu.class, "curScreen");
    }

    /** The text of the canvas's event message box, null when none is shown. */
    static String message() throws Exception {
        return (String)get(GameCanvas.class, "messageText");
    }

    /** The text of GameMenu's own message (the screens' messages). */
    static String menuMessage() throws Exception {
        return (String)get(GameMenu.class, "messageText");
    }

    static Hero playerData() throws Exception {
        return (Hero)get(GameMenu.class, "playerData");
    }

    static Hero hero() {
        return GameCanvas.partyHeroes[0];
    }

    static Hero partner() {
        return GameCanvas.partyHeroes[1];
    }

    /** From the title and behind the paid check: the billing stand-in is set to paid, then start. */
    static void newGame() throws Exception {
        title();
        setPaid(true);
        press(FIRE);
        if (message() != null) {
            press(FIRE, FIRE);
        }
        setPaid(false);
    }

    /** A new game with the wandering enemies taken off the map, so nothing starts a battle. */
    static void quietGame() throws Exception {
        newGame();
        for (int id = 2; GameCanvas.getActor(id) != null; id++) {
            GameCanvas.getActor(id).setActive(false);
        }
        frames(1);
    }

    /** Moves a paged list's cursor down to an absolute row. */
    static void cursorTo(byte[] list, int row) {
        for (int i = 0; i < 100 && GameMenu.listCursorIndex(list) != row; i++) {
            press(DOWN);
        }
    }

    static void setMoney(int money) {
        hero().addMoney(money - hero().getMoney());
    }

    /** Pixels of exactly this colour in a rectangle of the image. */
    static int count(Image image, int x, int y, int w, int h, int rgb) {
        return countNear(image, x, y, w, h, rgb, 0);
    }

    /** Pixels within a distance of this colour on each channel (antialiased text). */
    static int countNear(Image image, int x, int y, int w, int h, int rgb, int distance) {
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                int p = pixels[row * 240 + col];
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) <= distance
                        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) <= distance
                        && Math.abs((p & 255) - (rgb & 255)) <= distance) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Back to the title menu with no screen below it, no message and every menu popup closed. */
    static void title() throws Exception {
        for (java.lang.reflect.Field field : GameMenu.class.getDeclaredFields()) {
            if (field.getType() == boolean.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
        set(GameMenu.class, "stackTop", -1);
        set(GameCanvas.class, "messageText", null);
        GameCanvas.enterScene((byte)2);
        frames(1);
    }

    /** Presses and releases a key, then runs one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        GameCanvas.tick();
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Holds a key down for a number of frames. */
    static void hold(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        frames(frames);
        canvas.keyReleased(keyCode);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.tick();
        }
    }

    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static void setPaid(boolean paid) {
        Billing.service = paid ? new Billing() {
            public boolean pay(int event) {
                return true;
            }
        } : new Billing();
    }
}
