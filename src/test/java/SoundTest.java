import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {
    static int playing() throws Exception {
        Object engine = MIDletBridge.getCurrentMIDlet().getClass().getField("engine").get(null);
        // A static method, invoked with no receiver.
        return (Integer) engine.getClass().getMethod("getPlayingSoundId").invoke(null);
    }

    @Test
    public void theMenuMusicPlaysWhenTheMusicIsOn() throws Exception {
        Phone.startToMainMenu();
        assertEquals("the title music", 0, playing());
        // music off in the options; a match stops the music, and the menu after it stays quiet
        MenuTest.choose(6);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.choose(0);
        Phone.pressUntil(Phone.FIRE, 9);
        MatchTest.quit();
        // -1 is no sound playing; 0 above is the title music's id.
        assertEquals(-1, playing());
    }
}
