package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/**
 * A whole game: every round to the head-to-head final, saved there, then the final won and, from
 * the same save, lost in sudden death; each time the game comes back to the menu.
 */
public class FinalTest {
    private Phone phone;
    private boolean suddenDeath;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void aGameGoesThroughTheRoundsToTheFinalWonAndLostInSuddenDeath() throws Exception {
        File records = Files.createTempDirectory("final").toFile();
        phone = new Phone(new HashMap<String, String>(), records).toMenu();
        // the test code: the player is always the strongest, so the votes never put them out
        phone.keys("#7469");
        phone.newGame("23");
        byte[] types = (byte[]) phone.stat("unnamed.GameScreen", "roundTypes");
        int lastRound = types.length - 1;
        // Round type 3 is the final, and it is always the last round.
        assertEquals(3, types[lastRound]);
        long end = System.currentTimeMillis() + 400000;
        // The loop ends when the final's round is reached or after 400 s. A timeout is caught by
        // the waitFor below.
        while (System.currentTimeMillis() < end && phone.round() != lastRound) {
            Thread.sleep(200);
            // Keys are sent only in state 8 (in a game); other states are left to run.
            if (phone.state() != 8) {
                continue;
            }
            int stage = phone.stage();
            if (stage == 2 && types[phone.round()] == 1) {
                phone.answer(true);
                // the round clock code: time is up
                phone.keys("#0363");
            } else if (stage == 3) {
                phone.key(Emulator.FIRE);
            } else {
                phone.key(Emulator.FIRE);
                phone.key(Emulator.SOFT_LEFT);
            }
        }
        // the final's start is saved: quit from the in-game menu and keep a copy of the records
        Emulator.waitFor("the final", 30000, () -> phone.state() == 8);
        phone.quit();
        phone.exit();
        phone.stop();
        File saved = Files.createTempDirectory("saved").toFile();
        // The copy is taken before the final is played, so the lost run starts from the same save
        // as the won one.
        copy(records, saved);

        Set<Integer> stages = playFinal(records, true);
        // the turns alternated and the player won
        assertTrue(stages.contains(1) && stages.contains(2));
        assertTrue(stages.contains(7));
        int[] statistics = (int[]) phone.stat("unnamed.GameScreen", "gameStats");
        // Each run starts from a save made before the final, so one final moves these counts:
        // index 1 after the win, index 2 after the loss.
        assertEquals(1, statistics[1]);
        assertEquals(0, statistics[2]);
        phone.stop();

        stages = playFinal(saved, false);
        // five all, then sudden death, and the computer won: its victory, then the player's defeat
        assertTrue(suddenDeath);
        assertTrue(stages.contains(5));
        assertTrue(!stages.contains(7));
        statistics = (int[]) phone.stat("unnamed.GameScreen", "gameStats");
        assertEquals(0, statistics[1]);
        assertEquals(1, statistics[2]);
    }

    /**
     * Continues the saved final. To win, the player answers every question right and the computer
     * every one wrong (its hit rate in the game's data set to 0). To lose, the computer is made to
     * answer every one right (its hit rate set to 100) and the player answers right until sudden
     * death, then wrong.
     */
    private Set<Integer> playFinal(File records, boolean win) throws Exception {
        phone = new Phone(new HashMap<String, String>(), records).toMenu();
        suddenDeath = false;
        for (byte[] rates : (byte[][]) phone.stat("unnamed.GameText", "probabilities")) {
            // Sets the computer's hit rate in every entry of the game's own table, so the running
            // game uses it.
            rates[1] = (byte) (win ? 0 : 100);
        }
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        phone.key(Emulator.FIRE);
        Set<Integer> stages = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 200000;
        // Runs until the main menu (state 5, screen 5) is back, or for at most 200 s.
        while (System.currentTimeMillis() < end && !(phone.state() == 5 && phone.screen() == 5)) {
            Thread.sleep(200);
            if (phone.state() != 8) {
                continue;
            }
            int stage;
            boolean animating;
            // the stage and its animation timer as one frame of the game left them
            synchronized (phone.emu.field("lock")) {
                stage = phone.stage();
                animating = ((int[]) phone.emu.field("timers"))[0] != -1;
            }
            stages.add(stage);
            suddenDeath |= Boolean.TRUE.equals(phone.emu.field("suddenDeath"));
            if (stage == 2) {
                if (Boolean.TRUE.equals(phone.emu.field("humanTurn"))) {
                    // Winning answers every question right. Losing answers right until sudden
                    // death, then wrong.
                    phone.answer(win || !suddenDeath);
                }
            } else if (stage == 18 || (stage == 6 || stage == 7) && !animating) {
                // OK on the awards list, or on the result once its animation is over: one tap, taken
                // before the next look, so none reaches the main menu
                phone.key(Emulator.SOFT_LEFT);
                Emulator.waitFor("the stage after " + stage, 20000, () -> phone.stage() != stage);
            }
        }
        assertEquals(5, phone.screen());
        return stages;
    }

    private static void copy(File from, File to) throws Exception {
        Path source = from.toPath();
        // Files.walk visits a directory before its contents, so each directory is created before
        // files are copied into it.
        for (Path path : (Iterable<Path>) Files.walk(source)::iterator) {
            Path target = to.toPath().resolve(source.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.copy(path, target);
            }
        }
    }
}
