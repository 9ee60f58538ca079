/*
 * Walks from the main menu to the exit question twice: answering no must lead back to a menu
 * screen, and answering yes must end the game so that the emulator no longer runs its MIDlet.
 */
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Phone.startToMainMenu();
        MenuTest.choose(9);
        Phone.waitForScreen(28);
        // the second answer is no
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(37);
        MenuTest.choose(9);
        Phone.waitForScreen(28);
        // With the cursor left on the first answer, FIRE accepts the exit.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(-1);
        Thread.sleep(1000);
        // the emulator is back in its own launcher
        assertNotEquals("GloftMDPLC", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
