import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main-menu items that open a screen of their own; the back key returns to the menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /** Moves the main-menu cursor down, around its ring of 11 items, to the item and chooses it. */
    static void choose(int item) throws Exception {
        Phone.waitForScreen(37);
        // Lets the menu settle before its cursor is read and moved.
        Thread.sleep(500);
        // 22 presses are two rounds of the 11-item ring; the assert reports an item never reached.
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
        // Depth 0: the menu alone on the stack, so the options screen was removed, not covered.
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

    /** Calls the game's static method of that name. */
    static Object call(String name, Object... args) throws Exception {
        // The game class comes from the emulator's class loader, so it is reached through the
        // engine field's type.
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getField("engine").getType();
        for (Method m : game.getDeclaredMethods()) {
            // Only the name is matched; among overloads, whichever getDeclaredMethods lists first
            // is called.
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Adjacent tokens, a first word wider than the line, and empty text, on the game's thread. */
    @Test
    public void textIsFormattedWrappedAndDrawn() throws Exception {
        Object[] result = new Object[3];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                result[0] = call("replaceTokens", "%a%p", new String[] {"%a", "%p"},
                        new String[] {"A", "B"});
                result[1] = call("wrapText", "Overlongword next", 20);
                result[2] = call("drawTextLines", Image.createImage(8, 8).getGraphics(), "", 0, 0, 0);
            } catch (Exception e) {
                // The exception takes the place of the first result, so the "AB" check shows it.
                result[0] = e;
            }
            done.countDown();
        });
        assertTrue("empty text is drawn without hanging", done.await(10, TimeUnit.SECONDS));
        assertEquals("AB", result[0]);
        assertEquals("Overlongword\u007fnext", result[1]);
        assertEquals(1, result[2]);
    }
}
