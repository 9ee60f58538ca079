import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GloftMDPLC in MicroEmulator without a window, as the start command does with
 * a window, and plays the keys a player presses from the start to the main menu. The emulator
 * loads the game with its own class loader, so the game is reached through reflection.
 */
public class StartTest {
    private static final int FIRE = -5;

    private Object engine;

    @Test
    public void startReachesTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = {"--logCallLocation", "false", "--appclasspath", "target/classes", "GloftMDPLC"};
        new Thread(() -> Headless.main(args)).start();
        // intro logo (0), loading (2), then the sound question (1)
        waitForScreen(1);
        press(FIRE);
        // press any key (74)
        waitForScreen(74);
        press(FIRE);
        waitForScreen(37);
        Thread.sleep(1000);
        assertEquals("the main menu stays until an item is chosen", 37, screen());
        assertEquals(0, (int) (Integer) engine.getClass().getField("keyIndex").get(engine));
    }

    private void waitForScreen(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (engine == null && midlet != null) {
                engine = midlet.getClass().getField("engine").get(null);
            }
            if (engine != null && screen() == state) {
                return;
            }
            Thread.sleep(50);
        }
        assertEquals("screen reached", state, engine == null ? -1 : screen());
    }

    private int screen() throws Exception {
        int[] stack = (int[]) engine.getClass().getField("keyBuffer").get(engine);
        return stack[(Integer) engine.getClass().getField("keyIndex").get(engine)];
    }

    private void press(int keyCode) throws Exception {
        engine.getClass().getMethod("keyPressed", int.class).invoke(engine, keyCode);
        Thread.sleep(200);
        engine.getClass().getMethod("keyReleased", int.class).invoke(engine, keyCode);
        Thread.sleep(200);
    }
}
