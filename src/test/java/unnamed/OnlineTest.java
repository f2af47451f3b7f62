package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online layer against the stand-in score server (stubs/ScoreServer.java, started here), for
 * each community the .jad may name. Each test has its own user id, so the server's accounts and
 * scores of one test do not meet another's unless the test puts them there.
 */
public class OnlineTest {
    /**
     * One server for the whole class. The tests keep apart only through their own user ids.
     */
    private static StandIn server;
    private Phone phone;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts the game for this user and answers the sound prompt. */
    private Phone start(String community, String userId) {
        // The properties point the game at the server and the community. A null records folder
        // means nothing is kept between starts.
        phone = new Phone(server.properties(community, userId), null);
        phone.waitScreen(5, 1);
        // The sound prompt is answered "no" before the account screens come.
        phone.emu.tap(Emulator.SOFT_RIGHT);
        return phone;
    }

    /** A registered user welcomed, online, in the main menu. */
    private void welcomedToMenu(String community, String userId, String name) throws Exception {
        // The account exists on the server before the phone starts, so the phone welcomes it
        // (screen 28) instead of offering sign-up (screen 29).
        server.send(userId, "REGISTERUSER", name, "1");
        start(community, userId).waitScreen(5, 28);
        phone.key(Emulator.FIRE);
        phone.pastTitles();
    }

    /** Without an account: the sign-up offer accepted, the name entry. */
    private void toNameEntry(String community, String userId) throws InterruptedException {
        start(community, userId).waitScreen(5, 29);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 30);
    }

    /** CNG sign-up: the name, then the password, each typed on the keypad and sent. */
    private void signUp(String userId, String name, String password) throws InterruptedException {
        toNameEntry("CNG", userId);
        type(name);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 31);
        type(password);
        phone.key(Emulator.SOFT_LEFT);
    }

    /** Multi-tap: one letter per key, each left to settle. */
    private void type(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // Each digit is the first letter of its key, so "52" gives "JA" and "63" gives "MD".
            phone.key(c);
            // The pause lets each letter settle before the next key.
            Thread.sleep(1100);
        }
    }

    private String text(String field) {
        Object chars = phone.emu.field(field);
        // Null while the game has not set the field.
        return chars == null ? null : new String((char[]) chars);
    }

    /** New game with the first avatar; online, the account name is the player's name. */
    private void newOnlineGame() throws InterruptedException {
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        phone.key(Emulator.FIRE);
        phone.waitStage(0, 1);
        // Fire takes the first avatar. Online there is no name entry, so round 1 follows.
        phone.key(Emulator.FIRE);
        phone.firstQuestion();
    }

    /** Time up in round 1, then the reveal and the vote confirmed until the given stage. */
    private void playOnUntil(final int stage) throws InterruptedException {
        phone.keys("#0363");
        long end = System.currentTimeMillis() + 40000;
        // The online prompts have negative stages. The loop taps through the reveal and vote until
        // one comes, and fails after 40 s.
        for (int i = 0; phone.stage() >= 0; i++) {
            assertTrue("online stage reached", System.currentTimeMillis() < end);
            phone.emu.tap(i % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT);
            Thread.sleep(250);
        }
        // Several negative stages may pass on the way, so the exact one gets its own wait.
        Emulator.waitFor("stage " + stage, 10000, () -> phone.stage() == stage);
    }

    private int rankOf(String userId) throws Exception {
        // The user's place in the high scores, 0 while the user has no score.
        return server.send(userId, "getHighScore", 0, 10, "");
    }

    @Test
    public void aStoredAccountIsWelcomedAndTheOnlineMenuOpens() throws Exception {
        welcomedToMenu("CNG", "welcome", "BEA");
        // the name the server knows is the account kept on the phone
        assertEquals("BEA", text("accountName"));
        assertEquals(Boolean.FALSE, phone.stat("unnamed.GameScreen", "playingOffline"));
        phone.onlineRow(0);
        phone.waitScreen(5, 39);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 40);
    }

    @Test
    public void withoutAnAccountTheUserRegistersANameAndAPassword() throws Exception {
        signUp("register", "52", "4");
        // the server's welcome, and the typed name is now the account
        phone.waitScreen(5, 34);
        assertEquals("JA", text("accountName"));
        // The server answers 1 once the account has a name and -40 when it has none.
        assertEquals(1, server.send("register", "LookupUserProp", "NAME"));
        phone.key(Emulator.SOFT_LEFT);
        phone.pastTitles();
    }

    @Test
    public void aSignUpTheServerRefusesShowsItsTextAndGoesBackToTheName() throws Exception {
        // "PP" already exists with another password. The second user types "77" ("PP") and "4", so
        // the server refuses.
        server.send("first", "REGISTERUSER", "PP", "9");
        signUp("second", "77", "4");
        phone.waitScreen(5, 32);
        // the account of that name has another password
        assertTrue(text("messageText").startsWith("Wrong password"));
        // A refused sign-up leaves no account name on the phone.
        assertTrue(text("accountName") == null || text("accountName").isEmpty());
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 30);
    }

    @Test
    public void demoModeTurnsTheOnlineLayerOff() throws Exception {
        java.util.Map<String, String> properties = server.properties("CNG", "demo");
        properties.put("UNITYDEMOMODE", "1");
        phone = new Phone(properties, null);
        phone.waitScreen(5, 1);
        phone.key(Emulator.SOFT_RIGHT);
        // no account request and no sign-up offer: the licensor screen comes next
        phone.waitScreen(5, 4);
    }

    @Test
    public void anIpcAccountIsANameWithoutAPassword() throws Exception {
        toNameEntry("IPC", "ipcname");
        type("63");
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 34);
        assertEquals("MD", text("accountName"));
        assertEquals(1, server.send("ipcname", "LookupUserProp", "NAME"));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        toNameEntry("CNG", "empty");
        // An empty name confirmed keeps the name entry open (screen 30) and reaches no account on
        // the server.
        phone.key(Emulator.FIRE);
        phone.key(Emulator.SOFT_LEFT);
        Thread.sleep(500);
        assertEquals(30, phone.screen());
        assertEquals(-40, server.send("empty", "LookupUserProp", "NAME"));
    }

    @Test
    public void playingOfflineLeavesTheOnlineRowOut() throws Exception {
        start("NXT", "offline").waitScreen(5, 29);
        phone.key(Emulator.DOWN);
        // The second row of the sign-up offer plays offline.
        phone.key(Emulator.FIRE);
        phone.pastTitles();
        assertEquals(Boolean.TRUE, phone.stat("unnamed.GameScreen", "playingOffline"));
        // the second row is Options
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 8);
    }

    @Test
    public void theHighScoreTableShowsTheUsersPosition() throws Exception {
        // Scores 900, 300 and 500 put CAL between ADA and LEO.
        server.send("best", "REGISTERUSER", "ADA", "1");
        server.send("best", "addHighScore", 900, "", "");
        server.send("low", "REGISTERUSER", "LEO", "1");
        server.send("low", "addHighScore", 300, "", "");
        server.send("table", "REGISTERUSER", "CAL", "1");
        server.send("table", "addHighScore", 500, "", "");
        welcomedToMenu("CNG", "table", "CAL");
        phone.onlineRow(0);
        phone.waitScreen(5, 39);
        Object board = phone.emu.field("scoreBoard");
        // Only the first itemCount names are rows. Later slots of the array are not read.
        java.util.List<String> names = java.util.Arrays.asList((String[]) field(board, "names"))
                .subList(0, (Integer) field(board, "itemCount"));
        int[] scores = (int[]) field(board, "scores");
        // best first (other tests' players may stand among them)
        int cal = names.indexOf("CAL");
        // Other tests' players share the server, so only the relative order is checked.
        assertTrue(names.indexOf("ADA") < cal && cal < names.indexOf("LEO"));
        assertEquals(500, scores[cal]);
        // the footer's position
        assertEquals(cal + 1, field(board, "frameIndex"));
    }

    @Test
    public void ratingTheGameSendsTheChosenRow() throws Exception {
        welcomedToMenu("NXT", "rate", "RIA");
        phone.onlineRow(1);
        phone.waitScreen(5, 35);
        // NXT starts on the first row: ten stars
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 36);
        assertEquals(0, phone.emu.field("selectedRating"));
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 35);
    }

    @Test
    public void theInfoListNamesTheOtherPlayers() throws Exception {
        server.send("dan", "REGISTERUSER", "DAN", "1");
        server.send("eve", "REGISTERUSER", "EVE", "1");
        welcomedToMenu("SPR", "info", "IDA");
        // SPR: high scores, rate, news, lobby
        phone.onlineRow(2);
        phone.waitScreen(5, 42);
        Vector<?> entries = (Vector<?>) phone.stat("unnamed.GameScreen", "onlinePlayers");
        assertTrue(entries.contains("DAN") && entries.contains("EVE"));
        // The list leaves out the user's own name.
        assertFalse(entries.contains("IDA"));
    }

    @Test
    public void theLobbyRowOpensTheLobbyPage() throws Exception {
        welcomedToMenu("SPR", "lobby", "LOU");
        phone.onlineRow(3);
        Emulator.waitFor("platform request", 5000, () -> !phone.emu.platformRequests.isEmpty());
        // The lobby page's address is built from the server's port.
        assertEquals("http://localhost:" + server.port + "/lobby?game=quizshow", phone.emu.platformRequests.get(0));
    }

    @Test
    public void aScoreAbortedDuringTheGameIsKeptAndResentWithTheNextOne() throws Exception {
        welcomedToMenu("CNG", "during", "DUR");
        // the test code: the player is the strongest, so a contestant is voted off each round
        phone.keys("#7469");
        newOnlineGame();
        phone.answer(true);
        // the server does not answer this time: the user gives up waiting
        server.suspend(true);
        // Stage -2 is the wait for the server's answer, which never comes while the server is
        // suspended.
        playOnUntil(-2);
        phone.key(Emulator.SOFT_RIGHT);
        // Giving up (stage -4) keeps the score in pendingRecordScore.
        Emulator.waitFor("given up", 5000, () -> phone.stage() == -4);
        int kept = (Integer) phone.emu.field("pendingRecordScore");
        assertTrue(kept > 0);
        server.suspend(false);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitStage(2, 0);
        phone.emu.tap(Emulator.SOFT_LEFT);
        phone.waitStage(2, 2);
        phone.answer(true);
        playOnUntil(-3);
        // the kept score went first, then this round's, and nothing is left waiting
        assertEquals(-1, phone.emu.field("pendingRecordScore"));
        // The message names the bank total sent.
        assertTrue(text("messageText").startsWith("Score " + phone.stat("unnamed.GameScreen", "bankTotal")));
        assertTrue(rankOf("during") > 0);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitStage(3, 0);
    }

    @Test
    public void anIpcScoreIsSentAfterTheGameOnceTheUserAccepts() throws Exception {
        welcomedToMenu("IPC", "after", "AFT");
        newOnlineGame();
        phone.answer(false);
        // the player is voted off and the game ends with the prompt
        playOnUntil(-1);
        // Nothing reaches the server before the user accepts the prompt at stage -1.
        assertEquals(0, rankOf("after"));
        phone.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("sent", 10000, () -> phone.stage() == -3);
        assertTrue(rankOf("after") > 0);
        // confirmed, the game goes on to its end
        phone.key(Emulator.SOFT_LEFT);
        // The non-negative stages are play again.
        Emulator.waitFor("end of the game", 5000, () -> phone.stage() >= 0);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not by a
        // superclass.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
