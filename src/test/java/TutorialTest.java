import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    /** Presses the key, at most 16 times, until a hint of the lesson shows (a text, 40). */
    static void pressUntilHint(int keyCode) throws Exception {
        // Checked before each press, so no key goes in once the hint is up.
        for (int i = 0; i < 16 && Phone.screen() != 40; i++) {
            Phone.press(keyCode);
        }
        assertEquals("a hint", 40, Phone.screen());
    }

    @Test
    public void lessonFourIsTaughtThroughItsHints() throws Exception {
        Phone.startToMainMenu();
        // item 10: the lesson list; lesson 4 (56) with its texts, then aiming (9) over it
        MenuTest.choose(10);
        Phone.waitForScreen(38);
        // Four DOWNs from the first entry give lessonIndex 4, as asserted below.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(56, ((int[]) Phone.get("keyBuffer"))[0]);
        assertEquals(4, Phone.get("lessonIndex"));
        // first action: stepping through the targets with 1 until the aim meets ball 2
        pressUntilHint('1');
        assertEquals(2, Phone.get("tutorialMessage"));
        Phone.pressUntil(Phone.FIRE, 9);
        // second action: # turns the aim half round, twice back onto ball 2; 3 steps to ball 3
        Phone.press('#');
        Phone.press('#');
        pressUntilHint('3');
        // both actions done: the message index lesson 4's rule asks for, and no hint ball left
        assertEquals(4, Phone.get("tutorialMessage"));
        assertEquals(0, Phone.get("hintStage"));
        // the shot pots ball 3: the lesson is passed (result 1), and its texts lead back to the
        // lesson list
        MatchTest.shoot(8000);
        Phone.pressUntil(Phone.FIRE, 38);
        // A byte field, so it is compared as (byte) 1.
        assertEquals((byte) 1, Phone.get("gameResult"));
    }
}
