import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Matches against the computer: the player shoots until the turn passes, the computer plays. */
public class MatchTest {
    /**
     * All tests here share this one MIDlet, so each must end on the main menu (37), where choose
     * waits.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * Aims (9), charges the power (17, 19) until it rises past power (of 16384) and shoots (21);
     * returns once the shot has ended.
     */
    static void shoot(int power) throws Exception {
        Phone.pressUntil(Phone.FIRE, 9);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
        // Striking only while the power rises makes it land at or just past power, never on the
        // way down.
        while (!((Boolean) Phone.get("powerRising") && (Integer) Phone.get("shotPower") >= power)) {
            Thread.sleep(5);
        }
        Phone.press(Phone.FIRE);
        // the cue's pull-back (19) and the shot (21); a short shot may be over before they are seen
        while (Phone.screen() == 17 || Phone.screen() == 19 || Phone.screen() == 21) {
            Thread.sleep(50);
        }
    }

    /** Shoots until the computer has the turn, then waits for the player's next aim. */
    static void playUntilTheComputerHasPlayed() throws Exception {
        // A shot that keeps the turn repeats; after five, the assert below reports who has the
        // turn.
        for (int shot = 0; shot < 5 && (Integer) Phone.get("activePlayer") == 0; shot++) {
            shoot(0);
        }
        assertEquals("the computer's turn", 1, Phone.get("activePlayer"));
        // FIRE pages through the computer's shots and texts up to the player's aim.
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals("the player's turn again", 0, Phone.get("activePlayer"));
        // keyBuffer[0] is the bottom of the screen stack: the match itself, 3 or 4.
        int match = ((int[]) Phone.get("keyBuffer"))[0];
        assertTrue("in the match", match == 3 || match == 4);
    }

    /** Quits the match from the in-game menu. */
    static void quit() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(26);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Screen 28 is a confirmation, as in the coin toss; FIRE answers it and pages on to the
        // main menu.
        Phone.waitForScreen(28);
        Phone.pressUntil(Phone.FIRE, 37);
    }

    @Test
    public void quickMatchIsEightBall() throws Exception {
        MenuTest.choose(0);
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(0, Phone.get("variantType"));
        playUntilTheComputerHasPlayed();
        quit();
    }

    @Test
    public void aHardBreakOpensTheRack() throws Exception {
        MenuTest.choose(0);
        // 12761 of 16384 is about 78% of full power.
        shoot(12761);
        while (Phone.screen() == 22) {
            Thread.sleep(50);
        }
        // breakDone stays false while the break is still to be played (a foul re-racks)
        assertTrue("a legal break", (Boolean) Phone.get("breakDone"));
        Phone.pressUntil(Phone.FIRE, 9);
        quit();
    }

    /** On the power screen (17): waits for a new rise of the power past power, and strikes. */
    static void strikeOnANewRise(int power) throws Exception {
        // Waits out a rise already under way, which may be far past power, so the strike lands
        // just past power.
        while ((Boolean) Phone.get("powerRising")) {
            Thread.sleep(5);
        }
        while (!((Boolean) Phone.get("powerRising") && (Integer) Phone.get("shotPower") >= power)) {
            Thread.sleep(5);
        }
        Phone.press(Phone.FIRE);
        while (Phone.screen() == 17) {
            Thread.sleep(50);
        }
    }

    @Test
    public void ballInHandBeforeABreakStaysInTheKitchen() throws Exception {
        // item 2, two players: both characters (32), 8-ball (36), the lag (16, 17) and its texts
        // (40), up to the first break; FIRE goes only to screens that wait for it
        MenuTest.choose(2);
        Phone.waitForScreen(38);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // At least 20 seconds (400 rounds of 50 ms); waitForScreen below reports a lag that never
        // ends.
        for (int i = 0; i < 400 && Phone.screen() != 9; i++) {
            int screen = Phone.screen();
            if (screen == 17) {
                // each player lags at a strength of their own, so that the lag is not tied
                strikeOnANewRise(4096 + 8192 * (Integer) Phone.get("activePlayer"));
            } else if (screen == 32 || screen == 36 || screen == 16 || screen == 40) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(50);
        }
        Phone.waitForScreen(9);
        // a soft break: it reaches the rack, a foul that re-racks
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
        strikeOnANewRise(8192);
        // the texts, then the other player has the ball in hand (8) and pushes it up the table
        for (int i = 0; i < 400 && Phone.screen() != 8; i++) {
            if (Phone.screen() == 40) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(50);
        }
        Phone.waitForScreen(8);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        Object cueBall = Phone.get("cueBall");
        // Unary minus binds before >>: y is (-posY) >> 14, so posY -2441216 gives 149.
        int y = -cueBall.getClass().getField("posY").getInt(cueBall) >> 14;
        assertTrue("placed in the kitchen, not past y 149: " + y, y >= 149);
        quit();
    }

    /** Item 2, one player against the computer: both characters, then the rules (36). */
    static void versusTheComputer(int rules) throws Exception {
        MenuTest.choose(2);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 36);
        for (int i = 0; i < rules; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theSecondRulesTossACoinForTheBreak() throws Exception {
        versusTheComputer(1);
        // the coin toss (72) asks heads or tails (confirm 44), tosses and shows the result
        Phone.pressUntil(Phone.FIRE, 28);
        assertEquals(44, Phone.get("confirmId"));
        // The entry under the top: the coin toss (72) beneath its confirmation (28).
        assertEquals(72, ((int[]) Phone.get("keyBuffer"))[Phone.depth() - 1]);
        Phone.press(Phone.FIRE);
        // The field is a byte, so it compares equal only to a boxed Byte.
        assertEquals((byte) 0, Phone.get("coinChoice"));
        // the side that won the toss breaks, up to the player's aim
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(1, Phone.get("variantType"));
        quit();
    }

    @Test
    public void theCheatSequenceShowsItsIconAndTheCheatKeyToggles() throws Exception {
        Phone.waitForScreen(37);
        for (int key : new int[] {'1', '9', '7', '3', '1', '9', '7', '3'}) {
            Phone.press(key);
        }
        Object icon = Phone.get("cheatIcon");
        assertTrue("listed", (Boolean) icon.getClass().getMethod("isListed").invoke(icon));
        MenuTest.choose(0);
        Phone.pressUntil(Phone.FIRE, 9);
        Phone.press('*');
        assertTrue("cheat mode", (Boolean) Phone.get("cheatMode"));
        // A second '*' toggles cheat mode back before the match is left.
        Phone.press('*');
        quit();
    }

    @Test
    public void nineBallAgainstTheComputer() throws Exception {
        versusTheComputer(2);
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(2, Phone.get("variantType"));
        playUntilTheComputerHasPlayed();
        quit();
    }
}
