import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void aChallengeIsWonByPottingItsBall() throws Exception {
        Phone.startToMainMenu();
        // the first visit of the challenges begins with the tutorial; quit it from the in-game menu
        MenuTest.choose(3);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 9);
        MatchTest.quit();
        // challenge 0: the question with its prize (confirm 23), yes, its goal text, then 1 aims
        // at ball 8 and the shot pots it: the challenge is won
        MenuTest.choose(3);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 28);
        assertEquals(23, Phone.get("confirmId"));
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(5, ((int[]) Phone.get("keyBuffer"))[0]);
        Phone.press('1');
        MatchTest.shoot(8000);
        // The cast makes both sides Byte; an int literal would be boxed to Integer and never
        // equal.
        assertEquals((byte) 1, Phone.get("gameResult"));
        // the win leads on to challenge 1 and its question
        Phone.pressUntil(Phone.FIRE, 28);
        // Challenge 1 follows once challenge 0 is won.
        assertEquals(1, Phone.get("selectedLevel"));
    }
}
