import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void aNewProfileBetsOnItsTournamentMatch() throws Exception {
        Phone.startToMainMenu();
        MenuTest.choose(1);
        // an empty profile slot asks for a name, then the character
        Phone.waitForScreen(53);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(34);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(32);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36);
        // the first tournament match begins with the tutorial; quit it from the in-game menu
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 9);
        MatchTest.quit();
        // the saved profile's first load shows the intro text (66), then goes on to the bet
        MenuTest.choose(1);
        // The profile saved by the first match is found here, in the same run's record store.
        Phone.waitForScreen(53);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(66);
        Phone.pressUntil(Phone.FIRE, 35);
        int bet = (Integer) Phone.get("currentBet");
        Phone.press(Phone.RIGHT);
        assertTrue("the bet grows", (Integer) Phone.get("currentBet") > bet);
        // the match (lag 3, then play 4) with its texts and the computer's shots, up to the
        // player's aim (9)
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, 9);
        // keyBuffer[0], the bottom of the stack, is the match: lag (3) or play (4).
        int match = ((int[]) Phone.get("keyBuffer"))[0];
        assertTrue("in the match", match == 3 || match == 4);
        // the next load goes on to the bet without the intro text
        MatchTest.quit();
        MenuTest.choose(1);
        Phone.waitForScreen(53);
        for (int i = 0; i < 30 && Phone.screen() != 35; i++) {
            Phone.press(Phone.FIRE);
            // Checked after every FIRE, up to 30, until the bet (35) is on top.
            assertNotEquals("no intro text", 66, Phone.screen());
        }
        Phone.waitForScreen(35);
    }
}
