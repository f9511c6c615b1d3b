import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in the emulator's headless mode, shared by all tests, and reaches its
 * objects by reflection from the current Displayable, the game's canvas.
 */
public class Emulator {
    /**
     * Raw key codes, handed to the display's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the MIDlet anew (the record store stays) and waits for the first-run sound prompt. */
    public static Object restart() throws Exception {
        // The previous run's screen, kept so that the wait below can tell the new canvas from the
        // old one.
        final Object before = started ? canvas() : null;
        // The MIDlet is quit only while its canvas is showing. After job 8 it has already ended.
        if (before != null && before.getClass().getName().equals("BrickGameCanvas")) {
            call(get(before, "midlet"), "quit");
        }
        if (!started) {
            started = true;
            // Headless.main starts the emulator once per JVM. Later restarts reload the MIDlet in
            // the same emulator.
            Headless.main(new String[] {"LegoBricksMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the game's canvas", new Condition() {
            public boolean holds() throws Exception {
                Object current = canvas();
                // The old canvas can still be current until the switch, so it does not count.
                return current != null && current != before && current.getClass().getName().equals("BrickGameCanvas");
            }
        }, 5000);
        final Object game = game();
        waitFor("the sound prompt", new Condition() {
            public boolean holds() throws Exception {
                // 15 s covers the 8 s splash plus loading.
                return state(game) == 1 && menuState(game) == 5;
            }
        }, 15000);
        return game;
    }

    /** Starts the MIDlet, answers the sound prompt with select and returns at the main menu. */
    public static Object toMainMenu() throws Exception {
        Object game = restart();
        press(FIRE);
        return game;
    }

    /** Record 1 of the store "PB": five scores, then the sound setting. */
    public static DataInputStream stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("PB", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static boolean storedSound() throws Exception {
        DataInputStream in = stored();
        // Five scores of 4 bytes each make 20 bytes, and the sound flag follows them.
        in.skip(20);
        return in.readBoolean();
    }

    /** What the screen shows now: the first of two like captures in a row, so no half-drawn frame. */
    public static int[] screen() throws Exception {
        int[] last = capture();
        // At most 20 tries of about 10 ms. If the screen never settles, the last capture is
        // returned.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            int[] next = capture();
            if (Arrays.equals(last, next)) {
                break;
            }
            last = next;
        }
        return last;
    }

    private static int[] capture() {
        // 128 × 128 is the screen size every pixel offset in the tests assumes.
        Image image = Image.createImage(128, 128);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /**
     * The distinct screens shown over 1.2 s, each seen at least twice: a capture taken while the
     * game thread is halfway through drawing a frame is seen once and left out.
     */
    public static Set frames() throws Exception {
        Set seen = new HashSet();
        Set frames = new HashSet();
        for (int i = 0; i < 12; i++) {
            // Frames are compared by hash, not pixel by pixel.
            Integer frame = Integer.valueOf(Arrays.hashCode(screen()));
            if (!seen.add(frame)) {
                frames.add(frame);
            }
            Thread.sleep(100);
        }
        return frames;
    }

    /** The current Displayable, or null while the emulator switches MIDlets. */
    public static Object canvas() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    public static Object game() throws Exception {
        return get(canvas(), "gameState");
    }

    public static int menuState(Object game) throws Exception {
        return getInt(get(game, "menu"), "state");
    }

    public static int subState(Object game) throws Exception {
        return getInt(get(game, "menu"), "subState");
    }

    public static int state(Object game) throws Exception {
        return getInt(game, "state");
    }

    /** Presses and releases a key, giving the game loop time to read each. */
    public static void press(int code) throws Exception {
        hold(code, 80);
    }

    public static void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(80);
    }

    /** A class of the game, as the emulator's MIDlet class loader loaded it. */
    public static Class type(String name) throws Exception {
        // The game's classes live in the emulator's MIDlet class loader. A class looked up
        // anywhere else is a different class whose static fields are not the game's.
        return Class.forName(name, true, canvas().getClass().getClassLoader());
    }

    public static Object get(Object target, String name) throws Exception {
        // For a static field, target is the class and the instance passed is null.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls the method of that name, public or not; target is an object or, for a static one, a class. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // Only methods declared on the class itself are searched, not inherited ones. The first
        // with that name and argument count wins, so overloads of equal arity are not told apart.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // Walks up the superclasses, so inherited private fields are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action while the game thread waits for the canvas's key states at the start of a
     * frame: meanwhile the game reads and writes none of its values, and that frame sees all the
     * action set.
     */
    public static void whileTheGameWaits(Action action) throws Exception {
        // While this thread holds the canvas monitor, a game thread entering getKeyStates blocks
        // there and cannot run the frame until the action returns.
        synchronized (canvas()) {
            waitFor("the game thread to wait for the key states", new Condition() {
                public boolean holds() throws Exception {
                    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                        StackTraceElement[] stack = thread.getValue();
                        // BLOCKED with getKeyStates on top of the stack means the game thread is
                        // waiting for this monitor.
                        if (thread.getKey().getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals("getKeyStates")) {
                            return true;
                        }
                    }
                    return false;
                }
            }, 2000);
            action.run();
        }
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked every 20 ms and the deadline only after a failed check, so a
        // condition that already holds never times out.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
