import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void aPausedMatchResumes() throws Exception {
        Phone.startToMainMenu();
        MenuTest.choose(0);
        Phone.pressUntil(Phone.FIRE, 9);
        // the phone hides the game (a call comes in) and shows it again
        Object engine = MIDletBridge.getCurrentMIDlet().getClass().getField("engine").get(null);
        engine.getClass().getMethod("hideNotify").invoke(engine);
        Thread.sleep(500);
        engine.getClass().getMethod("showNotify").invoke(engine);
        Phone.waitForScreen(75);
        assertEquals(2, Phone.depth());
        // the select key goes on with the aim where it was
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
    }
}
