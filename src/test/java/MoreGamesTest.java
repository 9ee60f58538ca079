import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void aChosenLinkIsHandedToThePhone() throws Exception {
        StringBuffer shown = new StringBuffer();
        // Added before the MIDlet starts; the assert expects this link to be the only message
        // shown.
        Message.addListener((level, title, text, thrown) -> shown.append(text));
        Phone.startToMainMenu();
        MenuTest.choose(5);
        Phone.waitForScreen(76);
        // the links come from the .jad, which the tests' emulator does not read
        ((String[]) Phone.get("adUrls"))[0] = "http://localhost/lmns";
        ((boolean[]) Phone.get("adAvailable"))[0] = true;
        Phone.press(Phone.FIRE);
        // Gives the link request time to reach the listener.
        Thread.sleep(1000);
        // the game releases its caches and asks the phone to open the link
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/lmns",
                shown.toString());
    }
}
