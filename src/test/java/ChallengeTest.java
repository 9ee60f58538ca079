import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void aChallengeShowsItsGoalAndJudgesTheShot() throws Exception {
        Phone.startToMainMenu();
        // the first visit of the challenges begins with the tutorial; quit it from the in-game menu
        MenuTest.choose(3);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 9);
        MatchTest.quit();
        // challenge 0: the question with its prize (confirm 23), yes, its goal text, a shot, and
        // the result
        MenuTest.choose(3);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 28);
        assertEquals(23, Phone.get("confirmId"));
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(5, ((int[]) Phone.get("keyBuffer"))[0]);
        MatchTest.shoot(0);
        Phone.pressUntil(Phone.FIRE, 28);
    }
}
