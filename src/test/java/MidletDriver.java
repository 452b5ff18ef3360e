import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, presses keys on its canvas and
 * reads the program's state. The MIDlet's classes live in the emulator's class loader, so they are
 * reached by name.
 */
public class MidletDriver {

    static ClassLoader loader;

    /** Starts the MIDlet once per test JVM and waits for the main menu, choosing English. */
    static void startAtMainMenu() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "KOF2Dbi" });
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            waitFor(() -> state() == 49 || state() == 0, 20000);
            if (state() == 49) {
                key(-5);
            }
        }
        if (state() == -1) { // a test left a match: leave it through the pause menu
            if (!(Boolean) get("GameCanvas", "paused")) {
                key(-6);
            }
            set(get("GameCanvas2", "instance"), "menuSelection", (byte) 2);
            keys(-5, -5);
        }
        waitFor(() -> state() == 0, 5000);
        Thread.sleep(200); // the menu builds its list when it draws
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a device key, held long enough for a match frame to see it. */
    static void key(int code) throws Exception {
        press(code, 200, 150);
    }

    static void press(int code, long hold, long after) throws Exception {
        Object canvas = get("GameCanvas", "instance");
        call(canvas, "keyPressed", code);
        Thread.sleep(hold);
        call(canvas, "keyReleased", code);
        Thread.sleep(after);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits until the match's intro is over and the fight runs (state 0). */
    static Object fight() throws Exception {
        waitFor(() -> get("GameCanvas", "current") != null && get("GameCanvas", "current") == get("GameCanvas2", "instance")
                && matchState() == 0, 40000);
        return get("GameCanvas2", "instance");
    }

    /** Enters a cheat code in a fight: '#', '2', '0', '0', then the command key. */
    static void cheat(int command) throws Exception {
        keys(35, 50, 48, 48, command);
    }

    static Object racer(int i) throws Exception {
        return ((Object[]) get(get("GameCanvas2", "instance"), "racers"))[i];
    }

    static int integer(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /** The menu state on top of MenuScreen's stack, -1 while a match runs. */
    static int state() {
        try {
            Object menu = get("MenuScreen", "instance");
            if (menu == null || get("GameCanvas", "current") != menu) {
                return -1;
            }
            return ((byte[]) get(menu, "stateStack"))[0];
        } catch (Exception e) {
            return -2;
        }
    }

    static int matchState() throws Exception {
        return ((Byte) get("GameCanvas2", "currentState")).intValue();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
