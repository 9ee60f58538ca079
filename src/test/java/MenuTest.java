import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main-menu items that open a screen of their own; the back key returns to the menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /** Moves the main-menu cursor down, around its ring of 11 items, to the item and chooses it. */
    static void choose(int item) throws Exception {
        Phone.waitForScreen(37);
        Thread.sleep(500);
        for (int i = 0; i < 22 && (Integer) Phone.get("blinkIndex") != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, Phone.get("blinkIndex"));
        Phone.press(Phone.FIRE);
    }

    /** Chooses the item, waits for its screen, and goes back with the left soft key. */
    static void openAndGoBack(int item, int screen) throws Exception {
        choose(item);
        Phone.waitForScreen(screen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(37);
    }

    @Test
    public void optionsToggleTheMusicAndGoBack() throws Exception {
        choose(6);
        Phone.waitForScreen(38);
        boolean music = (Boolean) Phone.get("musicOn");
        Phone.press(Phone.FIRE);
        assertNotEquals(music, Phone.get("musicOn"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(37);
        assertEquals(0, Phone.depth());
    }

    @Test
    public void helpOpensAndGoesBack() throws Exception {
        openAndGoBack(7, 29);
    }

    @Test
    public void textPagesOpenAndGoBack() throws Exception {
        openAndGoBack(8, 66);
    }

    @Test
    public void moreGamesShowTheAdsAndGoBack() throws Exception {
        openAndGoBack(5, 76);
    }

    @Test
    public void highScoresOpenAndGoBack() throws Exception {
        openAndGoBack(4, 52);
    }
}
