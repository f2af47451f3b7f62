package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Challenges: the list, one played to pass and unlock the next, on target or when its rounds end, one played to fail. */
public class ChallengeTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null).toMenu();
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 22);
        // No challenge is unlocked before one has been played.
        assertEquals(0, phone.stat("unnamed.GameScreen", "unlockedChallenge"));
        // the first challenge
        phone.key(Emulator.FIRE);
        phone.waitStage(0, 1);
        assertEquals(Boolean.TRUE, phone.stat("unnamed.GameScreen", "challengeMode"));
        phone.chooseAvatarAndName("23").firstQuestion();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void waitForTheList() throws Exception {
        // Taps SOFT_LEFT every 200 ms, up to 100 times, to step through the result screens until
        // the challenge list (state 5, screen 22) is back. waitScreen then fails if it never came.
        for (int i = 0; i < 100 && !(phone.state() == 5 && phone.screen() == 22); i++) {
            phone.key(Emulator.SOFT_LEFT);
            Thread.sleep(200);
        }
        phone.waitScreen(5, 22);
    }

    @Test
    public void bankingTheTargetPassesAndUnlocksTheNextChallenge() throws Exception {
        // the bank-the-top-prize code reaches the challenge's target
        phone.keys("#2663");
        // Gives the game time to act on the code before the answer is given.
        Thread.sleep(300);
        // the result is shown at the next step of the round
        phone.answer(true);
        Emulator.waitFor("challenge passed", 10000, () -> phone.stage() == 19);
        waitForTheList();
        assertEquals(1, phone.stat("unnamed.GameScreen", "unlockedChallenge"));
    }

    @Test
    public void aBankAtTheTargetWhenItsRoundsEndPasses() throws Exception {
        // with no pass-on-target flag the challenge is judged when its rounds are over
        ((boolean[]) phone.stat("unnamed.GameScreen", "challengePassOnTarget"))[0] = false;
        // test mode: the player is the strongest and the votes are fixed, so the player stays
        phone.keys("#7469");
        phone.keys("#2663");
        Thread.sleep(300);
        phone.answer(true);
        // the clock runs out with the target banked, then the vote and the walk-off
        phone.keys("#0363");
        // Alternates SOFT_LEFT and FIRE, up to 200 times, and stops on either result stage so the
        // assertion below tells pass from fail.
        for (int i = 0; i < 200 && phone.stage() != 19 && phone.stage() != 20; i++) {
            phone.key(Emulator.SOFT_LEFT);
            phone.key(Emulator.FIRE);
        }
        assertEquals(19, phone.stage());
        waitForTheList();
        assertEquals(1, phone.stat("unnamed.GameScreen", "unlockedChallenge"));
    }

    @Test
    public void runningOutOfTimeFailsAndUnlocksNothing() throws Exception {
        phone.keys("#0363");
        Emulator.waitFor("challenge failed", 10000, () -> phone.stage() == 20);
        waitForTheList();
        assertEquals(0, phone.stat("unnamed.GameScreen", "unlockedChallenge"));
        // More than one challenge exists, so there was a next challenge that stayed locked.
        assertTrue(((Number) phone.stat("unnamed.GameScreen", "challengeCount")).intValue() > 1);
    }
}
