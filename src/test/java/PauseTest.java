import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    interface Step {
        void run() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * Pauses a quick match while aiming and resumes it, then checks that the pause overlay (75)
     * shows and the select key goes back to the aim.
     */
    private static void pauseAndResume(Step pause, Step resume) throws Exception {
        MenuTest.choose(0);
        Phone.pressUntil(Phone.FIRE, 9);
        pause.run();
        Thread.sleep(500);
        resume.run();
        Phone.waitForScreen(75);
        // Depth 2: the overlay is pushed over the aim, not put in its place, so FIRE pops back to
        // it.
        assertEquals(2, Phone.depth());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        MatchTest.quit();
    }

    @Test
    public void aHiddenMatchResumes() throws Exception {
        // the phone hides the game (a call comes in) and shows it again
        Object engine = MIDletBridge.getCurrentMIDlet().getClass().getField("engine").get(null);
        // hideNotify and showNotify are called on the engine directly, as the phone would.
        pauseAndResume(() -> engine.getClass().getMethod("hideNotify").invoke(engine),
                () -> engine.getClass().getMethod("showNotify").invoke(engine));
    }

    @Test
    public void aPausedMatchResumes() throws Exception {
        // the emulator's window is minimized and restored
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // pauseApp and startApp go through the emulator's MIDletAccess, the route of the MIDlet
        // lifecycle.
        pauseAndResume(midlet::pauseApp, midlet::startApp);
    }
}
