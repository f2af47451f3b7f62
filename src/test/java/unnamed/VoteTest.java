package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A tied vote the strongest breaks: a computer contestant goes, or the player does and the game
 * ends; a computer strongest picks its row; the next round's race labels the weakest.
 */
public class VoteTest {
    private Phone phone;
    private int contestants;

    /**
     * Reads any Number, so byte, short and int fields all compare as int.
     */
    private int field(String name) {
        return ((Number) phone.emu.field(name)).intValue();
    }

    /** The left soft key skips the reveal of the list (and of the vote) while it runs or stands paused. */
    private void skip(int stage, String phase, int paused) throws Exception {
        // At most 100 rounds. The loop stops once the stage changes or the phase reaches 2; phase
        // 0 and the paused value take the key, and any other phase is waited out 100 ms at a time.
        for (int i = 0; i < 100 && phone.stage() == stage && field(phase) != 2; i++) {
            if (field(phase) == 0 || field(phase) == paused) {
                phone.key(Emulator.SOFT_LEFT);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** The player's pick (record 0 is the player) on the list of the vote or of the tie. */
    private void pick(int record) throws Exception {
        skip(phone.stage(), "revealPhase", 1);
        Emulator.waitFor("the player's pick", 30000, () -> field("revealPhase") == 2);
        // the list gives its drawing window back, so the title and the soft keys show
        Emulator.waitFor("the whole screen", 2000,
                () -> ((Number) phone.stat("unnamed.GameScreen", "clipTop")).intValue() == 0);
        // The record must be on the list, because the loop has no other way out.
        while (((int[]) phone.emu.field("listItems"))[field("listCursor")] != record) {
            phone.key(Emulator.DOWN);
        }
        phone.key(Emulator.FIRE);
    }

    @Before
    public void start() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null).toMenu();
        // test mode: the player is the strongest and each computer votes for the next contestant
        phone.keys("#7469");
        phone.newGame("23");
        phone.firstQuestion();
        contestants = ((Number) phone.stat("unnamed.GameText", "recordCount")).intValue();
        phone.keys("#0363");
        phone.waitStage(1, 9);
        // the player votes for the one no computer voted for: every contestant has one vote
        pick(1);
        skip(10, "racePhase", 3);
        phone.waitStage(1, 14);
    }

    /** The tie is announced: the strongest decides. */
    private void decide() throws Exception {
        phone.key(Emulator.FIRE);
        phone.waitStage(1, 15);
    }

    /** Test mode off, and a computer contestant the strongest by far. */
    private int[] aComputerTheStrongest() throws Exception {
        phone.keys("#7469");
        int[] records = (int[]) phone.stat("unnamed.GameText", "records");
        // Each record takes 9 ints, so this is value 6 of record 1.
        records[1 * 9 + 6] = 99999;
        return records;
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void theStrongestBreaksATieAndTheChosenContestantLeaves() throws Exception {
        decide();
        // The last record, tied with every other contestant.
        pick(contestants - 1);
        phone.waitStage(1, 11);
        // the strongest, the player, broke the tie and earned the award for it
        assertTrue(((boolean[]) phone.stat("unnamed.GameScreen", "awardFlags"))[1]);
        phone.waitStage(2, 0);
        assertEquals(contestants - 1, ((Number) phone.stat("unnamed.GameText", "recordCount")).intValue());
    }

    @Test
    public void thePlayerVotedOffEndsTheGameWithTheAwardsEarned() throws Exception {
        decide();
        pick(0);
        phone.waitStage(1, 16);
        phone.waitStage(1, 17);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitStage(1, 18);
        // the awards earned this game: the tie-break's
        int[] awards = (int[]) phone.emu.field("listItems");
        // binarySearch answers correctly only while listItems is in ascending order.
        assertTrue(Arrays.binarySearch(awards, 1) >= 0);
        // each listed award has its row: a panel whose top edge is a white line over a black one
        Thread.sleep(300);
        BufferedImage screen = phone.emu.screenshot();
        int top = field("areaTop");
        // For example, top 40, bottom 238 and 5 visible rows give (238 - 40 + 2) / 5 = 40 pixels
        // per row.
        int rowStep = (field("areaBottom") - top + 2) / field("visibleRows");
        // Only the rows on the first page are checked.
        for (int row = 0; row < Math.min(awards.length, field("visibleRows")); row++) {
            int y = top + row * rowStep;
            // The mask drops the alpha byte, so only the colour is compared.
            assertEquals("row " + row + " top", 0xffffff, screen.getRGB(40, y) & 0xffffff);
            assertEquals("row " + row + " edge", 0, screen.getRGB(40, y + 1) & 0xffffff);
        }
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 5);
        assertEquals(0, phone.stat("unnamed.GameScreen", "resumeRound"));
    }

    @Test
    public void aComputerStrongestPicksTheLeaderOnALaterPage() throws Exception {
        aComputerTheStrongest();
        decide();
        // every contestant is tied, listed from the last record down: the leader is past the first page
        assertTrue(contestants - 2 >= field("visibleRows"));
        phone.waitStage(1, 11);
        assertEquals(1, field("chosenPlayer"));
    }

    @Test
    public void aComputerStrongestNotInTheTiePicksTheFirstRow() throws Exception {
        int[] records = aComputerTheStrongest();
        // the votes split between records 3 and 2 alone
        for (int i = 0; i < contestants; i++) {
            // Even records get 2 and odd ones 3: record 0 gets 2, record 1 gets 3, record 2 gets
            // 2.
            records[i * 9 + 5] = 2 + i % 2;
        }
        decide();
        phone.waitStage(1, 11);
        assertEquals(3, field("chosenPlayer"));
    }

    @Test
    public void theNextRoundsRaceLabelsTheWeakestOnItsOwnPodium() throws Exception {
        decide();
        // record 1 leaves: from podium 2 on, each podium holds the record before it
        pick(1);
        phone.waitStage(2, 0);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitStage(2, 2);
        phone.keys("#0363");
        phone.waitStage(2, 9);
        int[] records = (int[]) phone.stat("unnamed.GameText", "records");
        for (int i = 0; i < contestants - 1; i++) {
            // Value 6 is 0 for the new record 1 and 100 for every other record, so record 1 is the
            // weakest.
            records[i * 9 + 6] = i == 1 ? 0 : 100;
        }
        pick(2);
        phone.waitStage(2, 10);
        Map<Integer, String> labels = new HashMap<Integer, String>();
        // The headline is sampled every 20 ms while the race runs; the last headline seen for each
        // podium is the one kept.
        while (phone.stage() == 10 && field("racePhase") != 2) {
            Object headline = phone.emu.field("headerText");
            if (headline != null) {
                labels.put(field("selection"), (String) headline);
            }
            Thread.sleep(20);
        }
        // the player, record 0, is the strongest on podium 0 and record 1 the weakest on podium 2
        assertTrue(labels.containsKey(0) && labels.containsKey(2));
        assertTrue(!labels.get(0).equals(labels.get(2)));
    }
}
