package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** A whole game: every round to the head-to-head final, its end and the way back to the menu. */
public class FinalTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void aGameGoesThroughTheRoundsAndTheFinalBackToTheMenu() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null).toMenu();
        // the test code: the player is always the strongest, so the votes never put them out
        phone.keys("#7469");
        phone.newGame("23");
        byte[] types = (byte[]) phone.stat("unnamed.GameScreen", "roundTypes");
        int lastRound = types.length - 1;
        assertEquals(3, types[lastRound]);
        Set<Integer> finalStages = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 400000;
        while (System.currentTimeMillis() < end && !(phone.state() == 5 && phone.screen() == 5)) {
            Thread.sleep(200);
            if (phone.state() != 8) {
                continue;
            }
            int stage = phone.stage();
            int type = types[phone.round()];
            if (type == 3) {
                finalStages.add(stage);
            }
            if (stage == 2 && type == 1) {
                phone.answer(true);
                // the round clock code: time is up
                phone.keys("#0363");
            } else if (stage == 2 && type == 3) {
                if (Boolean.TRUE.equals(phone.emu.field("humanTurn"))) {
                    phone.answer(true);
                }
            } else if (stage == 3) {
                phone.key(Emulator.FIRE);
            } else {
                phone.key(Emulator.FIRE);
                phone.key(Emulator.SOFT_LEFT);
            }
        }
        // the final alternated the turns and ended with a winner, then the game came back
        assertTrue(finalStages.contains(1) && finalStages.contains(2));
        assertTrue(finalStages.contains(7) || finalStages.contains(5));
        assertEquals(5, phone.screen());
        assertEquals(1, ((int[]) phone.stat("unnamed.GameScreen", "bonusCounts"))[0]);
    }
}
