/*
 * Tests for GameText's contestant logic. Each test builds a table with contestants(), calls one
 * GameText method, then checks the records, the counts or GameScreen.awardFlags. GameText.records
 * holds nine ints per contestant, and recordCount and charIndex are set to match. All of this is
 * static state shared by every test, so each test overwrites it. reset() clears debugTestMode and
 * the first 28 award flags so that flags one test sets are not seen by the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The contestant records: scores, votes, strongest and weakest, the CPU round and removal. */
public class RulesTest {
    /** Record i: field 1 link (-1 = the player), 5 vote, 6 score, 7 misses, 8 hits. */
    private static void contestants(int[][] rows) {
        // recordCount, records and charIndex are replaced together so they agree on length. Fields
        // 0, 2, 3 and 4 of each record stay zero, and each row is {link, vote, score, misses,
        // hits}.
        GameText.recordCount = rows.length;
        GameText.records = new int[rows.length * 9];
        GameText.charIndex = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Record i starts with character i, so what removeRecord does to charIndex can be
            // checked by value.
            GameText.charIndex[i] = (byte) i;
            GameText.records[i * 9 + 1] = rows[i][0];
            GameText.records[i * 9 + 5] = rows[i][1];
            GameText.records[i * 9 + 6] = rows[i][2];
            GameText.records[i * 9 + 7] = rows[i][3];
            GameText.records[i * 9 + 8] = rows[i][4];
        }
    }

    @Before
    public void reset() {
        GameScreen.debugTestMode = false;
        for (int i = 0; i < 28; i++) {
            GameScreen.awardFlags[i] = false;
        }
    }

    @Test
    public void theMostVotedAreFoundAndTiesAreAllReturned() {
        // Records 0 and 1 vote for 2, and records 2 and 3 vote for 1, so indices 2 and 1 both have
        // two votes and both come back, expected in the order {2, 1}.
        contestants(new int[][] {{0, 2, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 1, 0, 0, 0}, {-1, 1, 0, 0, 0}});
        assertArrayEquals(new int[] {2, 1}, GameText.findMostCommonIndexes());
        // Two votes for index 1 and one for index 0, so only index 1 is returned.
        contestants(new int[][] {{0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}, {-1, 0, 0, 0, 0}});
        assertArrayEquals(new int[] {1}, GameText.findMostCommonIndexes());
    }

    @Test
    public void strongestAndWeakestGoByScoreThenHitsThenMisses() {
        // Records 0, 1 and 3 all score 100. Record 3 has 4 hits against 3, so it is strongest.
        // Record 2 is the player, with link -1, and its 50 is the lowest score, so it is weakest.
        contestants(new int[][] {{0, -1, 100, 1, 3}, {1, -1, 100, 0, 3}, {-1, -1, 50, 0, 9}, {2, -1, 100, 1, 4}});
        assertEquals(3, GameText.selectBestRecord());
        assertEquals(2, GameText.selectWorstRecord());
        // the player as the weakest earns the award the weakest gets
        assertTrue(GameScreen.awardFlags[0]);
        // Flag 10 stays unset because the player is not the strongest here.
        assertFalse(GameScreen.awardFlags[10]);
        // on a full tie the player is the strongest
        contestants(new int[][] {{0, -1, 10, 0, 1}, {-1, -1, 10, 0, 1}});
        // Both records match in score, hits and misses, and record 1, the player, is picked.
        assertEquals(1, GameText.selectBestRecord());
        // Flag 10 is set when the player is chosen strongest, in contrast to flag 0 for the
        // weakest.
        assertTrue(GameScreen.awardFlags[10]);
    }

    @Test
    public void removingARecordShiftsTheOthersAndTheirVotes() {
        // Record 1, with score 20, is removed. Records 0 and 3 voted for records that come after
        // it or are it.
        contestants(new int[][] {{0, 2, 10, 0, 0}, {1, 1, 20, 0, 0}, {2, 0, 30, 0, 0}, {-1, 1, 40, 0, 0}});
        GameText.removeRecord(1);
        assertEquals(3, GameText.recordCount);
        // Record 2 (score 30) moves into slot 1 and record 3 (score 40) into slot 2.
        assertEquals(30, GameText.records[1 * 9 + 6]);
        assertEquals(40, GameText.records[2 * 9 + 6]);
        // votes for the removed record are dropped, later ones move down
        assertEquals(1, GameText.records[0 * 9 + 5]);
        // The player's record voted for the removed record 1, so its vote is now -1.
        assertEquals(-1, GameText.records[2 * 9 + 5]);
        // contestants() set this entry to 1, and after the removal it reads -1.
        assertEquals(-1, GameText.charIndex[1]);
    }

    @Test
    public void theCpuRoundScoresOnlyTheComputerContestants() {
        // Record 0 is a computer with score 0, and record 1 is the player with score 77.
        contestants(new int[][] {{0, -1, 0, 0, 0}, {-1, -1, 77, 0, 0}});
        // one try every 5 s, always right, always banks the first rung
        GameText.probabilities = new byte[][] {{5, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100}};
        GameScreen.prizeValues = new int[] {20, 50, 100};
        GameScreen.prizeOffset = 0;
        // 60 s at one try every 5 s makes 12 tries. Each is right and banks the first rung, 20,
        // giving score 240, 12 hits and 0 misses.
        GameText.simulateRound(60);
        assertEquals(12 * 20, GameText.records[6]);
        assertEquals(12, GameText.records[8]);
        assertEquals(0, GameText.records[7]);
        assertEquals(77, GameText.records[9 + 6]);
        // totalScore sums every record's score: 240 from the computer plus 77 from the player.
        assertEquals(240 + 77, GameText.totalScore());
    }

    @Test
    public void inTestModeEachComputerVotesForTheNextContestant() {
        // Records 0 and 1 are computers, and record 2 is the player.
        contestants(new int[][] {{0, -1, 5, 0, 0}, {0, -1, 6, 0, 0}, {-1, -1, 7, 0, 0}});
        GameScreen.debugTestMode = true;
        GameText.chooseVotes();
        // Record 0 votes for 1, and record 1 votes for 2.
        assertEquals(1, GameText.records[5]);
        assertEquals(2, GameText.records[9 + 5]);
        // the player votes on the screen, not here
        assertEquals(-1, GameText.records[18 + 5]);
    }
}
