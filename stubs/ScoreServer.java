/*
 * ScoreServer: a stand-in for the game's score server, for trying the game's online layer on this
 * machine. The real server is not available; this one speaks the same wire format as the game's
 * network helpers (GameText.openPostStream / readResponse and the helpers that use them) and keeps
 * everything in memory, so all accounts, scores and ratings are gone when it stops. It is a test
 * tool only and is not part of the game.
 *
 * Run:   java stubs/ScoreServer.java [port]        (default port 18080)
 * It binds the loopback address only and serves POST requests on the paths / and /score (any
 * other path gets 404), so the game's UNITYENTRYPOINT is http://localhost:<port>/ or
 * http://localhost:<port>/score . Every request and its answer is logged.
 *
 * Request body (all big-endian DataOutput values, "UTF" = modified UTF-8 with a 2-byte length):
 *   int 90001, UTF userId, int deviceId, int gameId, UTF language, int 0, int code,
 *   UTF command, then the command's arguments:
 *     LookupUserProp  UTF key
 *     REGISTERUSER    UTF name [, UTF password]      (the password only for name+password logins)
 *     getHighScore    int category, int count, UTF name
 *     addHighScore    int score, UTF name, UTF details
 *     RATEGAME        int rating [, UTF comment]
 * Answer: HTTP 200 and a body of long time, int 90001, UTF command, int 0 (the game skips these
 * four), then the command's fields:
 *     LookupUserProp  int result, UTF value
 *         key NAME:    1 and the account name of this user id, or -40 and "" (no account)
 *         key PLAYERS: 1 and the other registered names, comma-separated ("" if none)
 *         other keys:  -1 and ""
 *     REGISTERUSER    int result, UTF message: 0 = registered or logged in; -41 name taken,
 *                     -42 name longer than 12 characters, -43 empty name, -44 wrong password
 *     getHighScore    int rank of this user id (0 = not in the table), then the table:
 *                     UTF title, int category, int position (= rank), int total entries,
 *                     int n, n x {int id, UTF name, int score, UTF display name}
 *     addHighScore    int result (the user's rank after this score, >= 1; -2 = no account), UTF message
 *     RATEGAME        int result (1 = stored, -1 = rating not in 1..10)
 * A malformed body or an unknown command gets HTTP 400, which the game treats as a failed request.
 * The table keeps each user's best score per game id and category; addHighScore files under
 * category 0.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final int DEFAULT_PORT = 18080;
    static final int PROTOCOL = 90001;
    static final int MAX_NAME_LENGTH = 12;

    static final int NO_ACCOUNT = -40;
    static final int NAME_TAKEN = -41;
    static final int NAME_TOO_LONG = -42;
    static final int NAME_EMPTY = -43;
    static final int WRONG_PASSWORD = -44;

    static final class Account {
        String userId;
        final String name;
        final String password;

        Account(String userId, String name, String password) {
            this.userId = userId;
            this.name = name;
            this.password = password;
        }
    }

    static final class Entry {
        final String userId;
        String name;
        int score;
        String details;
        long order;

        Entry(String userId) {
            this.userId = userId;
        }
    }

    /** A request that cannot be answered; it becomes HTTP 400. */
    static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    // Accounts by user id, in registration order.
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    // Best entry per user, by "gameId/category".
    private final Map<String, Map<String, Entry>> tables = new HashMap<>();
    // Latest rating per user, by game id.
    private final Map<Integer, Map<String, Integer>> ratings = new HashMap<>();
    private long submissions;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        ScoreServer state = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", state::handle);
        server.start();
        System.out.println("Score server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"/".equals(path) && !"/score".equals(path)) {
                reply(exchange, 404, "not found".getBytes("UTF-8"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "only POST".getBytes("UTF-8"));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            byte[] answer;
            try {
                answer = answer(body);
            } catch (BadRequest e) {
                log("400 " + e.getMessage());
                reply(exchange, 400, e.getMessage().getBytes("UTF-8"));
                return;
            }
            reply(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    synchronized byte[] answer(byte[] body) throws IOException, BadRequest {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String userId;
        int gameId;
        String command;
        try {
            if (in.readInt() != PROTOCOL) {
                throw new BadRequest("not a game request");
            }
            userId = in.readUTF();
            in.readInt(); // device id
            gameId = in.readInt();
            in.readUTF(); // language
            in.readInt(); // always 0
            in.readInt(); // request code
            command = in.readUTF();
        } catch (IOException e) {
            throw new BadRequest("short request");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(PROTOCOL);
        out.writeUTF(command);
        out.writeInt(0);
        try {
            switch (command) {
                case "LookupUserProp":
                    lookup(userId, in.readUTF(), out);
                    break;
                case "REGISTERUSER": {
                    String name = in.readUTF();
                    String password = in.available() > 0 ? in.readUTF() : null;
                    register(userId, name, password, out);
                    break;
                }
                case "getHighScore": {
                    int category = in.readInt();
                    int count = in.readInt();
                    String name = in.readUTF();
                    highScores(userId, gameId, category, count, name, out);
                    break;
                }
                case "addHighScore": {
                    int score = in.readInt();
                    String name = in.readUTF();
                    String details = in.readUTF();
                    addScore(userId, gameId, score, name, details, out);
                    break;
                }
                case "RATEGAME": {
                    int rating = in.readInt();
                    String comment = in.available() > 0 ? in.readUTF() : null;
                    rate(userId, gameId, rating, comment, out);
                    break;
                }
                default:
                    throw new BadRequest("unknown command " + command);
            }
        } catch (IOException e) {
            throw new BadRequest("short arguments for " + command);
        }
        return bytes.toByteArray();
    }

    private void lookup(String userId, String key, DataOutputStream out) throws IOException {
        Account own = accounts.get(userId);
        if ("NAME".equals(key)) {
            if (own == null) {
                result(out, NO_ACCOUNT, "", "lookup NAME for " + userId + ": no account");
            } else {
                result(out, 1, own.name, "lookup NAME for " + userId);
            }
        } else if ("PLAYERS".equals(key)) {
            StringBuilder list = new StringBuilder();
            for (Account account : accounts.values()) {
                if (account != own) {
                    if (list.length() > 0) {
                        list.append(',');
                    }
                    list.append(account.name);
                }
            }
            result(out, 1, list.toString(), "lookup PLAYERS for " + userId);
        } else {
            result(out, -1, "", "lookup of unknown key " + key);
        }
    }

    private void register(String userId, String rawName, String password, DataOutputStream out) throws IOException {
        String name = rawName.trim();
        String what = "register '" + name + "' for " + userId;
        if (name.length() == 0) {
            result(out, NAME_EMPTY, "Please enter a name.", what);
            return;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            result(out, NAME_TOO_LONG, "A name has at most " + MAX_NAME_LENGTH + " characters.", what);
            return;
        }
        Account holder = findByName(name);
        if (holder != null) {
            if (holder.password != null && password != null) {
                if (!holder.password.equals(password)) {
                    result(out, WRONG_PASSWORD, "Wrong password for " + holder.name + ".", what);
                    return;
                }
                // Name and password match: this user id now logs in to that account.
                if (!holder.userId.equals(userId)) {
                    accounts.remove(holder.userId);
                    holder.userId = userId;
                    accounts.remove(userId);
                    accounts.put(userId, holder);
                }
                result(out, 0, "Welcome back, " + holder.name + ".", what);
                return;
            }
            if (holder.userId.equals(userId) && holder.password == null) {
                result(out, 0, "You are registered as " + holder.name + ".", what);
                return;
            }
            result(out, NAME_TAKEN, "The name " + holder.name + " is taken. Please choose another.", what);
            return;
        }
        Account previous = accounts.remove(userId);
        accounts.put(userId, new Account(userId, name, password));
        renameEntries(userId, name);
        result(out, 0, (previous == null ? "Welcome, " : "Renamed to ") + name + ".", what);
    }

    private void highScores(String userId, int gameId, int category, int count, String name, DataOutputStream out)
            throws IOException {
        List<Entry> sorted = sortedTable(gameId, category);
        // The player asked about: the given name, or else this user id.
        String who = userId;
        if (name.trim().length() > 0) {
            Account account = findByName(name.trim());
            who = account == null ? null : account.userId;
        }
        int rank = 0;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).userId.equals(who)) {
                rank = i + 1;
                break;
            }
        }
        int n = Math.max(0, Math.min(count, sorted.size()));
        out.writeInt(rank);
        out.writeUTF("Game " + gameId + " category " + category);
        out.writeInt(category);
        out.writeInt(rank);
        out.writeInt(sorted.size());
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            Entry entry = sorted.get(i);
            out.writeInt(i + 1);
            out.writeUTF(entry.name);
            out.writeInt(entry.score);
            out.writeUTF(entry.name);
        }
        log("high scores game " + gameId + " category " + category + " for " + userId + ": rank " + rank
                + ", " + n + " of " + sorted.size() + " entries");
    }

    private void addScore(String userId, int gameId, int score, String name, String details, DataOutputStream out)
            throws IOException {
        Account account = accounts.get(userId);
        String shown = account != null ? account.name : name.trim();
        String what = "score " + score + " from " + userId + " (" + details + ")";
        if (shown.length() == 0) {
            result(out, -2, "Register a name before sending scores.", what);
            return;
        }
        Map<String, Entry> table = tables.computeIfAbsent(gameId + "/0", k -> new HashMap<>());
        Entry entry = table.get(userId);
        boolean best = entry == null || score > entry.score;
        if (entry == null) {
            entry = new Entry(userId);
            table.put(userId, entry);
        }
        entry.name = shown;
        if (best) {
            entry.score = score;
            entry.details = details;
            entry.order = ++submissions;
        }
        List<Entry> sorted = sortedTable(gameId, 0);
        int rank = sorted.indexOf(entry) + 1;
        String message = best
                ? "Score " + score + " received. You are number " + rank + " of " + sorted.size() + "."
                : "Score " + score + " received. Your best is still " + entry.score + ", number " + rank
                        + " of " + sorted.size() + ".";
        result(out, rank, message, what);
    }

    private void rate(String userId, int gameId, int rating, String comment, DataOutputStream out) throws IOException {
        if (rating < 1 || rating > 10) {
            out.writeInt(-1);
            log("rating " + rating + " from " + userId + " refused");
            return;
        }
        Map<String, Integer> game = ratings.computeIfAbsent(gameId, k -> new HashMap<>());
        game.put(userId, rating);
        int sum = 0;
        for (int value : game.values()) {
            sum += value;
        }
        out.writeInt(1);
        log("rating " + rating + " from " + userId + (comment != null ? " (" + comment + ")" : "") + "; game "
                + gameId + " average " + (sum / (double) game.size()) + " of " + game.size());
    }

    private Account findByName(String name) {
        for (Account account : accounts.values()) {
            if (account.name.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    private void renameEntries(String userId, String name) {
        for (Map<String, Entry> table : tables.values()) {
            Entry entry = table.get(userId);
            if (entry != null) {
                entry.name = name;
            }
        }
    }

    /** Best first; equal scores in the order they were reached. */
    private List<Entry> sortedTable(int gameId, int category) {
        Map<String, Entry> table = tables.get(gameId + "/" + category);
        List<Entry> sorted = table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        sorted.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.order, b.order));
        return sorted;
    }

    private static void result(DataOutputStream out, int code, String text, String what) throws IOException {
        out.writeInt(code);
        out.writeUTF(text);
        log(what + " -> " + code + " \"" + text + "\"");
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
