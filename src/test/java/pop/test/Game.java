package pop.test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as its host runs it: the built jar is started by MicroEmulator's headless host (its own MIDlet
 * class loader, memory record stores), keys go through the canvas's key handlers and state is read by reflection
 * through the MIDlet's class loader (DESIGN.md D1).
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ClassLoader loader;
    static Class<?> canvas;

    /** Starts the game once in this JVM if it is not running, and goes back to the main menu. */
    public static synchronized void mainMenu() throws Exception {
        if (loader == null || state() == 0) {
            launch();
        }
        waitFor(() -> state() == 6 || state() == 5, 40000);
        if (state() == 6 && getInt("menuIndex") == 7) {
            press(FIRE);
        }
        if (state() == 5) {
            waitFor(() -> getInt("inputLockFrames") == 0, 5000);
            press(FIRE);
        }
        for (int i = 0; i < 8 && !(state() == 6 && getInt("menuIndex") == 0); i++) {
            press(SOFT_LEFT);
        }
        waitFor(() -> state() == 6 && getInt("menuIndex") == 0, 5000);
    }

    /** Quits through the main menu (Quit, Yes) and starts the game again. */
    public static void restart() throws Exception {
        mainMenu();
        choose(7);
        press(UP);
        down(FIRE);
        waitFor(() -> state() == 0, 5000);
        launch();
    }

    /** Moves the menu's cursor down to item i. */
    public static void select(int item) throws Exception {
        for (int i = 0; i < 12 && getInt("axis") != item; i++) {
            press(DOWN);
        }
        if (getInt("axis") != item) {
            throw new AssertionError("item " + item + " cannot be selected");
        }
    }

    /** Moves the menu's cursor to item i and chooses it. */
    public static void choose(int item) throws Exception {
        select(item);
        press(FIRE);
    }

    /** Starts the game from the jar; record stores are files under a fresh home, so they outlive a restart. */
    public static synchronized void launch() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("pop").toString());
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("POP.MusicPlayer")) {
                t.stop(); // its loop never ends; a quit game's player would keep a core busy
            }
        }
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", System.getProperty("game.jar", "target/pop.jar")});
        waitFor(() -> midlet() != old && midlet() != null && midlet().getClass().getName().equals("POP.cMIDlet"), 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = loader.loadClass("POP.PrinceGameCanvas");
        waitFor(() -> get("instance") != null, 20000);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Object get(String name) throws Exception {
        return field(canvas, name).get(null);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(canvas, name).set(null, value);
    }

    public static Object get(String className, String name) throws Exception {
        return field(loader.loadClass(className), name).get(null);
    }

    public static Object member(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(m.getModifiers() % 16 >= 8 ? null : get("instance"), args);
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void key(String handler, int code) throws Exception {
        Method m = field(canvas, "instance").getType().getDeclaredMethod(handler, int.class);
        m.setAccessible(true);
        m.invoke(get("instance"), code);
    }

    /** Presses a key until a frame has seen it, then lets it go and waits for a frame to see that. */
    public static void press(int code) throws Exception {
        waitFor(() -> getInt("inputLockFrames") == 0, 5000);
        key("keyPressed", code);
        waitFor(() -> getInt("prev") != 0 || getInt("keys") == 0, 3000);
        key("keyReleased", code);
        waitFor(() -> getInt("prev") == 0, 3000);
    }

    public static void down(int code) throws Exception {
        key("keyPressed", code);
    }

    public static void up(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Lets about n frames pass (one every 77 ms). */
    public static void frames(int n) throws Exception {
        Thread.sleep(80L * n);
    }

    public static int state() throws Exception {
        return getInt("gameState");
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    public static void waitState(int state, long millis) throws Exception {
        try {
            waitFor(() -> state() == state, millis);
        } catch (AssertionError e) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }
}
