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
 * through the MIDlet's class loader.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ClassLoader loader;
    static Class<?> canvas;

    /** Starts the game in this JVM if it is not running, and finds the way back to the main menu. */
    public static synchronized void mainMenu() throws Exception {
        if (loader == null || state() == 0) {
            launch();
        }
        waitFor(() -> state() >= 5, 40000);
        for (int i = 0; i < 30 && !(state() == 6 && getInt("menuIndex") == 0); i++) {
            int s = state();
            if (s == 16 && getInt("levelEndState") == 1) {
                press(SOFT_LEFT);
            } else if (s == 16 || s == 8 && getInt("firstPage") == getInt("lastPage")) {
                press(SOFT_RIGHT);
            } else if (s == 17) {
                choose(5); // main menu, then yes
                choose(1);
            } else if (s == 5 || s == 6 && getInt("menuIndex") == 7 || s >= 14 && s != 17) {
                press(FIRE);
            } else {
                press(SOFT_LEFT);
            }
            frames(1);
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
        Thread.sleep(2000); // the host shows its MIDlet list once the game has ended
        launch();
    }

    /** Moves the menu's cursor down to item i. */
    public static void select(int item) throws Exception {
        for (int i = 0; i < 12 && getInt("selectedItem") != item; i++) {
            press(DOWN);
        }
        if (getInt("selectedItem") != item) {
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
        waitFor(() -> getInt("inputLockFrames") == 0, 15000);
        key("keyPressed", code);
        waitFor(() -> getInt("prev") != 0 || getInt("keys") == 0, 15000);
        key("keyReleased", code);
        waitFor(() -> getInt("prev") == 0, 15000);
    }

    public static void down(int code) throws Exception {
        waitFor(() -> getInt("inputLockFrames") == 0, 15000);
        key("keyPressed", code);
    }

    public static void up(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Lets about n frames pass (one every 77 ms). */
    public static void frames(int n) throws Exception {
        Thread.sleep(80L * n);
    }

    /** The registered actors of the current level that have the given type. */
    public static java.util.List<Object> actors(int type) throws Exception {
        java.util.List<Object> found = new java.util.ArrayList<>();
        Object[] list = (Object[]) get("actors");
        for (int i = 0; i < getInt("actorCount"); i++) {
            if (intOf(list[i], "type") == type) {
                found.add(list[i]);
            }
        }
        return found;
    }

    public static int intOf(Object target, String name) throws Exception {
        return ((Number) member(target, name)).intValue();
    }

    public static void setMember(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object prince() throws Exception {
        return get("prince");
    }

    /** Puts the player's feet at the centre of an actor's box (positions in 1/256 px). */
    public static void moveTo(Object actor) throws Exception {
        setMember(prince(), "x", intOf(actor, "x"));
        setMember(prince(), "y", intOf(actor, "y"));
    }

    /** From the main menu: Story, new game, the level start screen, a key, then play; skips an opening scene. */
    public static void playFirstLevel() throws Exception {
        mainMenu();
        choose(1);
        choose(2);
        waitLevelStart();
        press(FIRE);
        waitState(16, 5000);
        skipScene();
    }

    /** Unlocks the story up to level n and enters it through Story, Continue (which starts the current level). */
    public static void enterLevel(int level) throws Exception {
        mainMenu();
        set("unlocked", 10);
        set("currentLevel", level);
        choose(1);
        choose(1);
        waitLevelStart();
        press(FIRE);
        waitState(16, 5000);
    }

    /** Waits until the level start screen (state 15) has been drawn and takes keys. */
    public static void waitLevelStart() throws Exception {
        waitFor(() -> state() == 15 && getInt("stateFrames") > 2, 10000);
    }

    /** Enters level n and skips its opening scene. */
    public static void playLevel(int level) throws Exception {
        enterLevel(level);
        skipScene();
    }

    /** Skips a running cutscene with the right soft key. */
    public static void skipScene() throws Exception {
        frames(3);
        for (int i = 0; i < 5 && (Boolean) get("cutscene"); i++) {
            press(SOFT_RIGHT);
        }
        waitFor(() -> !(Boolean) get("cutscene"), 5000);
    }

    public static int state() throws Exception {
        return getInt("gameState");
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms in state " + state() + " menu "
                        + getInt("menuIndex") + " lock " + getInt("inputLockFrames") + " paused " + get("paused"));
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
