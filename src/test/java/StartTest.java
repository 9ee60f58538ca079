/*
 * Starts the game up to the main menu, waits a second, and checks the menu is still the only
 * screen on the stack, with its menu band listed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.startToMainMenu();
        // During the demo the main menu passes by itself, so the wait shows that it now stays.
        Thread.sleep(1000);
        assertEquals("the main menu stays until an item is chosen", 37, Phone.screen());
        assertEquals(0, Phone.depth());
        Object menuBar = Phone.get("menuBar");
        assertTrue("the menu band is drawn",
                (Boolean) menuBar.getClass().getMethod("isListed").invoke(menuBar));
    }
}
