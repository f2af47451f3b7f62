package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import org.junit.After;
import org.junit.Test;

/** A game left through the in-game menu is saved: Play offers to continue it, and a new game asks first. */
public class SavedGameTest {
    private Phone phone;

    @After
    public void stop() {
        // The only test assigns phone before anything can fail.
        phone.stop();
    }

    /**
     * FIRE opens the play menu (screen 5, 6). Row 0 is Continue and row 1 is New game.
     */
    private void play(int row) throws Exception {
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        for (int i = 0; i < row; i++) {
            phone.key(Emulator.DOWN);
        }
        phone.key(Emulator.FIRE);
    }

    @Test
    public void aQuitGameContinuesAndANewGameAsksBeforeReplacingIt() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null).toMenu().newGame("23");
        phone.waitStage(1, 0);
        // the right soft key leaves the in-game menu from any row
        phone.menuAtQuit();
        phone.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("back in the round", 5000, () -> phone.state() == 8);
        phone.quit();
        // Continue, the first row, goes back into round 1 without the avatar and the name
        play(0);
        phone.waitStage(1, 0);
        // the contestants' sprites were loaded again for it
        assertNotNull(phone.emu.field("contestantSprites"));
        phone.quit();
        // New game with a saved one: the confirm; cancel leaves the saved game
        play(1);
        phone.waitScreen(5, 19);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 5);
        // Cancelling keeps the saved game, and it would resume at round 1.
        assertEquals(1, phone.stat("unnamed.GameScreen", "resumeRound"));
        // OK: a new game from the avatar choice
        play(1);
        phone.waitScreen(5, 19);
        phone.key(Emulator.SOFT_LEFT);
        phone.chooseAvatarAndName("23").waitStage(1, 0);
    }
}
