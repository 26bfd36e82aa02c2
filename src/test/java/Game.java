import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GameMIDlet once per JVM in MicroEmulator's headless host, with an in-memory record store,
 * and drives it the way the host does: key events and repaints go through MicroEmulator's event
 * queue, so GameScreen.keyPressed and GameScreen.paint run on its event thread in order. The
 * MIDlet's own loop is ended so that each frame() is one game tick.
 * The game's classes are loaded by MicroEmulator's MIDlet class loader, so they are reached by
 * reflection.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ClassLoader loader;

    /** Starts the MIDlet, again after a test has exited it. */
    static synchronized void start() throws Exception {
        if (loader != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet")) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"GameMIDlet"}); // Headless keeps the record store in memory
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet")
                || display().getCurrent() == null) {
            Thread.sleep(10); // the host shows the screen through its event queue
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // End the MIDlet's loop thread (GameMIDlet.run returns when its sleep is interrupted).
        Thread loop = null;
        while (loop == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement s : t.getStackTrace()) {
                    if (s.getClassName().equals("GameMIDlet") && s.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
        }
        while (loop.isAlive()) {
            loop.interrupt(); // an interrupt that serviceRepaints takes is sent again
            loop.join(10);
        }
        // Boot once to the main menu with the music off, as a player would.
        until(33, 100);
        key(SOFT_RIGHT);
        until(2, 20);
    }

    /** A new game that starts on the given stage with the stage scripts 0 to 9 already played. */
    static void play(int stage) {
        menu();
        set("GameScreen", "menuIndex", 0);
        key(FIRE);
        byte[] flags = (byte[]) get(data(), "slotFlags");
        java.util.Arrays.fill(flags, 0, 10, (byte) 1);
        set("GameData", "stage", stage);
        key(FIRE);
        until(7, 40);
    }

    /** Loads a stage from play, as a stage exit does, and plays until state 7. */
    static void load(int stage) {
        set("GameData", "stage", stage);
        call("GameScreen", "changeScene", 1);
        until(7, 40);
    }

    /** Pages through the open dialog with fire until play resumes. */
    static void talk() {
        for (int i = 0; i < 40 && state() == 10; i++) {
            key(FIRE);
            frames(5);
        }
    }

    static void menu() {
        call("GameScreen", "changeScene", 2);
        frame();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One repaint, waited for on the display that painted it, even when the paint ends the MIDlet. */
    static void frame() {
        DisplayAccess display = display();
        display.repaint();
        display.serviceRepaints();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A press and release, then one frame. */
    static void key(int key) {
        press(key);
        release(key);
        frame();
    }

    static int state() {
        return ((Number) get("GameScreen", "state")).intValue();
    }

    /** Paints frames until the state is reached; fails after limit frames. */
    static void until(int state, int limit) {
        for (int i = 0; i < limit && state() != state; i++) {
            frame();
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " after " + limit + " frames, expected " + state);
        }
    }

    static Class cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Class c, String name) throws NoSuchFieldException {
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

    /** target is a class name for a static field, or an object. */
    static Object get(Object target, String name) {
        try {
            Class c = target instanceof String ? cls((String) target) : target.getClass();
            return field(c, name).get(target instanceof String ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            Class c = target instanceof String ? cls((String) target) : target.getClass();
            Field f = field(c, name);
            Class t = f.getType();
            if (value instanceof Number && t == Byte.TYPE) {
                value = Byte.valueOf(((Number) value).byteValue());
            }
            f.set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the named method whose parameter count matches; primitive arguments are converted. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class c = target instanceof String ? cls((String) target) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        Class[] p = m.getParameterTypes();
                        Object[] a = args.clone();
                        for (int i = 0; i < a.length; i++) {
                            if (a[i] instanceof Number && p[i] == Byte.TYPE) {
                                a[i] = Byte.valueOf(((Number) a[i]).byteValue());
                            }
                        }
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, a);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object screen() {
        return get("GameScreen", "instance");
    }

    static Object data() {
        return get(screen(), "gameData");
    }

    static Object player() {
        return get("GameData", "player");
    }

    /** The colour (0xRRGGBB) of a pixel of the host's screen after the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A bag of 20 single items, ids 0 to 19, grade 0. */
    static byte[][] fullBag() {
        byte[][] full = new byte[20][];
        for (int i = 0; i < 20; i++) {
            full[i] = new byte[] {1, (byte) i, 0};
        }
        return full;
    }

    static int at(Object array, int i) {
        return ((Number) Array.get(array, i)).intValue();
    }
}
