import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator without a window, running the MIDlet GloftMDPLC as the
 * start command does. Keys go in through the emulator's display; the emulator loads the game with
 * its own class loader, so the screen stack and fields are read through reflection.
 */
public class Phone {
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /**
     * Set by waitForScreen once the MIDlet is up; get, screen and depth need it set first.
     */
    private static Object engine;

    /** Starts the MIDlet with an empty record store and plays the start up to the main menu. */
    public static void startToMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The memory record store keeps nothing on disk, so a run begins with no saved data.
        String[] args = {"--logCallLocation", "false", "--rms", "memory", "--appclasspath",
                "target/classes", "GloftMDPLC"};
        // On a thread of its own, so this method can go on to wait for screens.
        new Thread(() -> Headless.main(args)).start();
        // intro logo (0), loading (2), the demo: the sound question (1), press any key (74) and
        // the main menu (37) pass by themselves, and a quick match plays its break (21); then the
        // sound question, press any key and the main menu
        waitForScreen(21);
        waitForScreen(1);
        press(FIRE);
        waitForScreen(74);
        press(FIRE);
        waitForScreen(37);
    }

    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // a menu takes some frames to move its cursor, and takes no key meanwhile
        Thread.sleep(400);
    }

    /** Presses the key, at most 30 times, until the screen is on top: pages through dialogs. */
    public static void pressUntil(int keyCode, int state) throws Exception {
        for (int i = 0; i < 30 && screen() != state; i++) {
            press(keyCode);
        }
        waitForScreen(state);
    }

    public static void waitForScreen(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (engine == null && MIDletBridge.getCurrentMIDlet() != null) {
                engine = MIDletBridge.getCurrentMIDlet().getClass().getField("engine").get(null);
            }
            if (engine != null && screen() == state) {
                return;
            }
            Thread.sleep(50);
        }
        // Fails with the screen reached, or -1 when the engine was never found.
        assertEquals("screen reached", state, engine == null ? -1 : screen());
    }

    /** The screen on top of the stack. */
    public static int screen() throws Exception {
        // keyBuffer holds the screen stack and keyIndex its top, so depth 0 is a single screen.
        return ((int[]) get("keyBuffer"))[depth()];
    }

    /** The index of the top of the screen stack. */
    public static int depth() throws Exception {
        return (Integer) get("keyIndex");
    }

    public static Object get(String field) throws Exception {
        return engine.getClass().getField(field).get(engine);
    }
}
