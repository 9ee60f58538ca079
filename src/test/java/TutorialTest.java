import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void aLessonTakesAShotAndIsJudged() throws Exception {
        Phone.startToMainMenu();
        // item 10: the lesson list
        MenuTest.choose(10);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        // the lesson (56) with its texts, then aiming (9) over it, power (17, 19), the shot (21)
        Phone.pressUntil(Phone.FIRE, 9);
        assertEquals(56, ((int[]) Phone.get("keyBuffer"))[0]);
        MatchTest.shoot(0);
        // the result text, then the question whether to try again
        Phone.pressUntil(Phone.FIRE, 28);
    }
}
