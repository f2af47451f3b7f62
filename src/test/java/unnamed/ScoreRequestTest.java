/*
 * Runs a JDK HttpServer on a free loopback port. The server records every request body and answers
 * according to the static answer, status and unanswered fields, which each test sets. The first
 * two tests call GameText and ScoreClient methods directly by reflection. They compare each
 * request's bytes with ones built by request(), and each result with what reply() sent. The
 * remaining tests press through the online menu and check which screens follow an error, silence
 * or a timeout. Handler threads share the server state, hence the volatile fields and a
 * thread-safe list. start() resets that state for each test, and stop() releases any held request
 * before stopping the phone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's requests and its reading of the answers, byte for byte, against a test server that
 * records each request and answers as the test says; then the failure screens when the server
 * answers with an error or not at all.
 */
public class ScoreRequestTest {
    /** What the test server does with a request: an answer body for 200, or null. */
    interface Answer {
        /**
         * A null return makes the server answer HTTP 500 with no body.
         */
        byte[] to(String command) throws IOException;
    }

    private static HttpServer http;
    /**
     * Handler threads add bodies while the test reads them, so a copy-on-write list is used.
     */
    private static final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
    private static volatile Answer answer;
    /**
     * Any status other than 200 is sent with an empty body, and answer is not consulted.
     */
    private static volatile int status;
    /** Requests for this command wait until the test ends. */
    private static volatile String unanswered;
    /**
     * Opened in stop() so that handler threads held on unanswered can finish.
     */
    private static volatile CountDownLatch release;
    private Phone phone;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each held request blocks its own thread, so a cached pool keeps the other requests
        // answered.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ScoreRequestTest::handle);
        http.start();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    @After
    public void stop() {
        // The latch is counted down first so that no request thread is left waiting when the phone
        // stops.
        if (release != null) {
            release.countDown();
        }
        if (phone != null) {
            phone.stop();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(body);
        String command = command(body);
        // A request for the held command blocks here until the test ends.
        if (command.equals(unanswered)) {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] reply = status == 200 ? answer.to(command) : new byte[0];
        // An Answer that returns null turns a 200 into 500.
        int code = reply == null ? 500 : status;
        // A length of -1 tells HttpExchange there is no body.
        exchange.sendResponseHeaders(code, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // read returns -1 at end of stream, which ends the loop.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The command field that follows the common prefix; for a lookup, with its key. */
    private static String command(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // Skips the prefix request() writes: an int, the user id, two ints, the language and two
        // ints.
        in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        String command = in.readUTF();
        // For a lookup the key is appended, giving for example "LookupUserProp NAME", so an Answer
        // can tell lookups apart.
        return command.equals("LookupUserProp") ? command + " " + in.readUTF() : command;
    }

    /** Ints and strings in order, as DataOutput writes them. */
    private static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            // An Integer takes 4 bytes and a Long 8; anything else is cast to String and written
            // with a 2-byte length.
            if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeLong((Long) value);
            } else {
                out.writeUTF((String) value);
            }
        }
        return bytes.toByteArray();
    }

    /** An answer: the header the game skips, then the fields. */
    private static byte[] reply(Object... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A long, the int 90001, the string "x" and an int come before the fields the game reads.
        out.write(bytes(0L, 90001, "x", 0));
        out.write(bytes(fields));
        return out.toByteArray();
    }

    private Phone start(String community, String userId) {
        // Clears what the last test left: the requests, the status, the held command and a latch
        // that may already be open.
        requests.clear();
        status = 200;
        unanswered = null;
        release = new CountDownLatch(1);
        Map<String, String> p = StandIn.properties(community, userId, "http://localhost:" + http.getAddress().getPort() + "/");
        // A null community is removed, so the property is absent rather than present with a null
        // value.
        if (community == null) {
            p.remove("OPERATORCOMMUNITY");
        }
        phone = new Phone(p, null);
        phone.waitScreen(5, 1);
        return phone;
    }

    private Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        // Loads the class through the MIDlet's class loader so that the call reaches the class the
        // running game uses.
        Class<?> c = Class.forName(className, true, phone.emu.midlet().getClass().getClassLoader());
        Method m = c.getDeclaredMethod(method, types);
        m.setAccessible(true);
        // A null target, because every method called this way is static.
        return m.invoke(null, args);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private int helper(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integer maps to int and StringBuffer to itself; anything else, null included, is
            // typed as String.
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof StringBuffer ? StringBuffer.class
                    : String.class;
        }
        return (Integer) call("unnamed.GameText", method, types, args);
    }

    private Object table() throws Exception {
        // Asks for 10 rows from row 0 with a null third argument, which goes out as "" (see the
        // getHighScore request below).
        return call("unnamed.ScoreClient", "fetchTable", new Class<?>[] {int.class, int.class, String.class}, 0, 10,
                null);
    }

    /** The common prefix for user "enc" (device 1, game 1, language EN, code 1), then the fields. */
    private static byte[] request(Object... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes(90001, "enc", 1, 1, "EN", 0, 1));
        out.write(bytes(fields));
        return out.toByteArray();
    }

    private static final Answer ANSWERS = command -> {
        switch (command) {
            case "REGISTERUSER":
                return reply(-41, "taken");
            case "LookupUserProp NAME":
                return reply(1, "JO");
            case "RATEGAME":
                return reply(1);
            case "addHighScore":
                return reply(3, "third");
            default:
                // The default case answers getHighScore with a table of two rows, where the second
                // is JO with 500, matching the checks below.
                return reply(2, "t", 0, 2, 3, 2, 1, "ADA", 900, "Ada", 2, "JO", 500, "Jo");
        }
    };

    @Test
    public void eachRequestIsWrittenAndItsAnswerReadInTheServersFormat() throws Exception {
        answer = ANSWERS;
        // no community: the game itself sends nothing
        start(null, "enc");
        StringBuffer text = new StringBuffer();
        // The helper returns the answer's first field, -41, and puts the answer's string into
        // text.
        assertEquals(-41, helper("registerUser", "JO", "pw", text));
        assertEquals("taken", text.toString());
        assertArrayEquals(request("REGISTERUSER", "JO", "pw"), requests.get(0));
        text.setLength(0);
        assertEquals(1, helper("lookupUserProp", "NAME", text));
        assertEquals("JO", text.toString());
        assertArrayEquals(request("LookupUserProp", "NAME"), requests.get(1));
        // no comment: the rating ends the request
        assertEquals(1, call("unnamed.GameText", "rateGame", new Class<?>[] {int.class, String.class}, 7, null));
        assertArrayEquals(request("RATEGAME", 7), requests.get(2));
        text.setLength(0);
        assertEquals(3, call("unnamed.GameText", "addHighScore",
                new Class<?>[] {int.class, String.class, String.class, StringBuffer.class}, 350, null, "1/2", text));
        assertEquals("third", text.toString());
        // A null first string goes out as an empty string.
        assertArrayEquals(request("addHighScore", 350, "", "1/2"), requests.get(3));
        Object board = table();
        assertArrayEquals(request("getHighScore", 0, 10, ""), requests.get(4));
        assertEquals(2, field(board, "itemCount"));
        assertEquals("JO", ((String[]) field(board, "names"))[1]);
        assertEquals(500, ((int[]) field(board, "scores"))[1]);
        assertEquals(2, field(board, "frameIndex"));
    }

    @Test
    public void aReplyOtherThan200GivesEachHelpersNoAnswerValue() throws Exception {
        answer = ANSWERS;
        start(null, "enc");
        // Set after start(), because start() resets the status to 200.
        status = 500;
        StringBuffer text = new StringBuffer();
        // Each helper has its own value for no answer: 0 for registerUser, lookupUserProp and
        // rateGame, -1 for addHighScore and null for the table.
        assertEquals(0, helper("registerUser", "JO", "pw", text));
        assertEquals(0, helper("lookupUserProp", "NAME", text));
        assertEquals(0, call("unnamed.GameText", "rateGame", new Class<?>[] {int.class, String.class}, 7, null));
        assertEquals(-1, call("unnamed.GameText", "addHighScore",
                new Class<?>[] {int.class, String.class, String.class, StringBuffer.class}, 350, null, "1/2", text));
        // text stays empty when there is no answer.
        assertEquals("", text.toString());
        assertNull(table());
        // All five requests were still sent, one for each call.
        assertEquals(5, requests.size());
    }

    /** The account welcomed and kept online, then the given row of the online menu. */
    private void onlineRow(int downs) throws InterruptedException {
        // Waits for the welcome screen (5, 28), confirms it, and goes past the titles before
        // choosing the row.
        phone.waitScreen(5, 28);
        phone.key(Emulator.FIRE);
        phone.pastTitles();
        phone.onlineRow(downs);
    }

    /** Only the account is answered; every other request gets HTTP 500. */
    private static final Answer ONLY_THE_ACCOUNT = command -> command.equals("LookupUserProp NAME") ? reply(1, "FAY") : null;

    @Test
    public void serverErrorsGiveTheFailureScreensOfTheOnlineMenu() throws Exception {
        answer = ONLY_THE_ACCOUNT;
        // Every request except the account lookup fails, so each online row shown ends on an error
        // screen.
        start("CNG", "fail").emu.tap(Emulator.SOFT_RIGHT);
        onlineRow(0);
        // The first row's failure is screen (5, 38), and the left soft key goes back to the online
        // menu (5, 40).
        phone.waitScreen(5, 38);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 40);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        // The second row goes through (5, 35) and then ends on (5, 37).
        phone.waitScreen(5, 35);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 37);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 40);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        // The third row's failure is screen (5, 43).
        phone.waitScreen(5, 43);
    }

    /** Runs the wait screen's clock to its end (60 s) at once. */
    private void timeOut() {
        // Screen 27 is the wait screen.
        Emulator.waitFor("the wait screen", 5000, () -> phone.screen() == 27);
        final Object game = phone.emu.game();
        Emulator.waitFor("the timeout", 5000, () -> {
            try {
                Field f = game.getClass().getDeclaredField("tickTimer");
                f.setAccessible(true);
                // 60000 ms is the wait screen's 60 s. The value is written again on every poll
                // until the screen changes.
                f.setLong(game, 60000L);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return phone.screen() != 27;
        });
    }

    @Test
    public void noAnswerToTheAccountRequestMeansPlayingOffline() throws Exception {
        answer = ONLY_THE_ACCOUNT;
        start("CNG", "silent");
        // Set after start() clears it, and before the tap that sends the account lookup, so that
        // request is held.
        unanswered = "LookupUserProp NAME";
        phone.emu.tap(Emulator.SOFT_RIGHT);
        timeOut();
        // With no answer, the timeout leads to screen 33 with playingOffline set.
        assertEquals(33, phone.screen());
        assertEquals(Boolean.TRUE, phone.stat("unnamed.GameScreen", "playingOffline"));
    }

    @Test
    public void theHighScoresWithoutAnAnswerFailOnCancelAndOnTimeout() throws Exception {
        answer = ONLY_THE_ACCOUNT;
        start("CNG", "wait").emu.tap(Emulator.SOFT_RIGHT);
        // Only getHighScore is held, and the account lookup is still answered.
        unanswered = "getHighScore";
        onlineRow(0);
        Emulator.waitFor("the wait screen", 5000, () -> phone.screen() == 27);
        // The right soft key cancels the wait and gives failure screen (5, 38).
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 38);
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 40);
        // Trying again and letting the wait time out gives the same failure screen.
        phone.key(Emulator.FIRE);
        timeOut();
        assertEquals(38, phone.screen());
        // At least the lookup and the two high-score attempts were sent.
        assertTrue(requests.size() >= 3);
    }
}
