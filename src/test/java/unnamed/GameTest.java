/*
 * Plays the quiz from the main menu by pressing the phone's keys through Phone, then polls the
 * game's state, read reflectively from the emulator, until the expected round and stage come up.
 * Each test gets a fresh emulator from the @Before method and stops it in @After. The tests cover
 * name entry, climbing the prize chain and banking it, a wrong answer, and the path from time up
 * to the vote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A game played with the phone's keys from the main menu. */
public class GameTest {
    private Phone phone;

    @Before
    public void start() {
        // The empty property map and the null records location start the game with no .jad
        // attributes and no saved records.
        phone = new Phone(new HashMap<String, String>(), null).toMenu();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void tooShortANameIsRefusedAndANameStartsRoundOne() throws Exception {
        phone.newGame("2");
        // A fixed sleep is used rather than a wait, because the check is that the stage stays the
        // same; a one-letter name must leave round 0 at stage 2.
        Thread.sleep(800);
        assertEquals(2, phone.stage());
        assertEquals(0, phone.round());
        // The second letter gets the same 1.2 s settle time that chooseAvatarAndName gives each
        // letter, so the multi-tap entry is complete before the confirm.
        phone.emu.tap('3');
        Thread.sleep(1200);
        phone.emu.tap(Emulator.SOFT_LEFT);
        phone.firstQuestion();
    }

    @Test
    public void rightAnswersClimbTheChainAndTheBankPaysTheRung() throws Exception {
        phone.newGame("23");
        phone.firstQuestion();
        phone.answer(true);
        phone.waitStage(1, 3);
        assertEquals(1, phone.emu.field("gambleLevel"));
        // keep climbing
        phone.emu.tap(Emulator.FIRE);
        phone.waitStage(1, 2);
        phone.answer(true);
        phone.waitStage(1, 3);
        assertEquals(2, phone.emu.field("gambleLevel"));
        // These are read at gambleLevel 2, before banking resets the level to 0.
        int[] rungs = (int[]) phone.stat("unnamed.GameScreen", "prizeValues");
        int offset = ((Number) phone.stat("unnamed.GameScreen", "prizeOffset")).intValue();
        // bank
        phone.emu.tap(Emulator.RIGHT);
        phone.emu.tap(Emulator.FIRE);
        phone.waitStage(1, 2);
        // The banked amount is the entry one past prizeOffset; with prizeOffset 0 that is
        // prizeValues[1], the second rung.
        assertEquals(rungs[offset + 1], phone.bank());
        assertEquals(0, phone.emu.field("gambleLevel"));
    }

    @Test
    public void aWrongAnswerBreaksTheChain() throws Exception {
        phone.newGame("23");
        phone.firstQuestion();
        phone.answer(true);
        phone.waitStage(1, 3);
        phone.emu.tap(Emulator.FIRE);
        phone.waitStage(1, 2);
        // Only the change in the wrong-answer count is checked, so the test holds whatever value
        // the count starts from.
        int wrongBefore = ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[4];
        phone.answer(false);
        phone.waitStage(1, 4);
        assertEquals(0, phone.emu.field("gambleLevel"));
        assertEquals(wrongBefore + 1, ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[4]);
        assertEquals(0, phone.bank());
    }

    @Test
    public void timeUpRevealsTheRoundAndLeadsToTheVote() throws Exception {
        phone.newGame("23");
        phone.firstQuestion();
        // the round clock code: the time is up
        phone.keys("#0363");
        phone.waitStage(1, 6);
        boolean voted = false;
        // The loop is bounded at 200 taps of 250 ms each, which is about 50 s. FIRE and SOFT_LEFT
        // alternate because the reveal and vote screens may move on with either key.
        for (int i = 0; i < 200 && phone.stage() != 11 && phone.stage() != 16; i++) {
            // Stage 10 is recorded whenever it is seen at a check, because the loop may pass
            // through it in a single step.
            voted |= phone.stage() == 10;
            phone.emu.tap(i % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT);
            Thread.sleep(250);
        }
        // after the reveal and the vote, a contestant or the player is voted off
        assertTrue(voted);
        assertTrue(phone.stage() == 11 || phone.stage() == 16);
    }
}
