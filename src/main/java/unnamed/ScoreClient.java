package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The online client. Each request runs on its own thread, calls one of GameText's network helpers
 * and then answers through a GameScreen listener method:
 *
 * <pre>
 * requestAccount  lookupUserProp(ACCOUNT_KEY)  -40: onAccountLookupFailed(-40) (screen 29, offer to register)
 *                                              name found: onAccountFound(name) (store it, screen 28)
 *                                              otherwise onAccountLookupFailed(code) (screen 33, offline), as on timeout
 * sendLogin       registerUser                 0: onSignedUp(serverText) (the typed name becomes the
 *                                              account, screen 34); else setMessage(serverText, code)
 *                                              (screen 32); failure: setMessage(null, -1), as on timeout
 * submitValue     rateGame                     result &gt; 0: showRatingSent() (36); else showRatingFailed() (37)
 * requestEntries  "getHighScore" + readRecordTable  showScoreTable(table) (back to requestScreen 39);
 *                                              failure: showScoresFailed() (38)
 * requestInfo     lookupUserProp(INFO_KEY)     result &gt; 0: showOnlinePlayers(list) (41 empty / 42);
 *                                              else showOnlinePlayersFailed() (43), as on timeout
 * send            addHighScore                 onScoreSent(serverText); failure: onScoreSent(null)
 * </pre>
 *
 * The helpers swallow every error and return a fixed value (0 or -1 with an empty text), so that
 * value with no text is taken as "no answer". release() makes this client drop every answer that
 * has not been delivered yet; GameScreen then replaces it with a new client.
 */
public class ScoreClient {
    /** LookupUserProp key whose value is the account name registered for this user id. */
    static final String ACCOUNT_KEY = "NAME";
    /** LookupUserProp key whose value is the comma-separated list shown on screen 42. */
    static final String INFO_KEY = "PLAYERS";
    /** The lookup result meaning "this user id has no account". */
    static final int NO_ACCOUNT = -40;
    /** Number of high-score entries asked for. */
    static final int TABLE_SIZE = 10;
    /**
     * An answer is never delivered sooner than this many ms after its request. Most callers open
     * the wait screen (showWaitScreen, screen 27) only after the request call returns, and an answer
     * delivered before that would be hidden behind the wait screen.
     */
    static final int MIN_ANSWER_DELAY = 250;

    /**
     * Request kinds, switched on in both ask and answer; any other value asks nothing and delivers
     * nothing.
     */
    private static final int ACCOUNT = 0;
    private static final int LOGIN = 1;
    private static final int RATE = 2;
    private static final int ENTRIES = 3;
    private static final int INFO = 4;
    private static final int SEND = 5;

    /**
     * Guarded by this client's monitor. It is set once and never cleared, so a released client
     * stays silent for good.
     */
    private boolean released;

    public void release() {
        synchronized (this) {
            released = true;
        }
    }

    public void requestAccount(GameScreen listener) {
        start(ACCOUNT, listener, 0, null, null);
    }

    public void sendLogin(String name, String password, GameScreen listener) {
        start(LOGIN, listener, 0, name, password);
    }

    public void submitValue(int value, String comment, GameScreen listener) {
        start(RATE, listener, value, comment, null);
    }

    public void requestEntries(String name, int category, GameScreen listener) {
        start(ENTRIES, listener, category, name, null);
    }

    public void requestInfo(GameScreen listener) {
        start(INFO, listener, 0, null, null);
    }

    public void send(int score, String name, String details, GameScreen listener) {
        start(SEND, listener, score, name, details);
    }

    /**
     * Every request gets its own thread with no limit or queue, so answers to overlapping requests
     * can arrive in any order.
     */
    private void start(int kind, GameScreen listener, int number, String text1, String text2) {
        new Thread(new Request(kind, listener, number, text1, text2)).start();
    }

    /**
     * The same request as GameText.getHighScores, but the connection stays open until
     * readRecordTable has read the table. getHighScores closes the HttpConnection before it
     * returns the stream; MIDP keeps a connection open while a stream of it is open, but
     * MicroEmulator's close() disconnects at once and the table then cannot be read. Returns null
     * on any failure or a negative rank.
     */
    static GameText fetchTable(int category, int count, String name) {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            conn = GameText.openConnection();
            out = GameText.openPostStream(conn, 1);
            out.writeUTF("getHighScore");
            out.writeInt(category);
            out.writeInt(count);
            out.writeUTF(name == null ? "" : name);
            in = GameText.readResponse(conn);
            // A negative first int (the rank) counts as a failure, as does a missing response.
            if (in == null || in.readInt() < 0) {
                return null;
            }
            GameText table = new GameText();
            DataInputStream tableStream = in;
            // readRecordTable closes the stream itself.
            in = null;
            return table.readRecordTable(tableStream) >= 0 ? table : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Once the table stream has been handed over, in is null here, so only out and conn
            // are closed.
            GameText.closeAll(in, out, conn);
        }
    }

    /** Splits on commas and line breaks, trims each part and drops empty ones. */
    private static Vector splitList(String text) {
        Vector items = new Vector();
        int start = 0;
        // The loop runs one past the end so the part after the last separator is kept. For
        // example, " a, ,b\n" gives ["a", "b"] and "" gives an empty Vector.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ',' || text.charAt(i) == '\n') {
                String item = text.substring(start, i).trim();
                if (item.length() > 0) {
                    items.addElement(item);
                }
                start = i + 1;
            }
        }
        return items;
    }

    private final class Request implements Runnable {
        private final int kind;
        private final GameScreen listener;
        private final int number;
        private final String text1;
        private final String text2;

        // The answer, worked out off every lock and then delivered.
        private int code;
        private String message;
        private Object result;
        private boolean ok;

        Request(int kind, GameScreen listener, int number, String text1, String text2) {
            this.kind = kind;
            this.listener = listener;
            this.number = number;
            this.text1 = text1;
            this.text2 = text2;
        }

        public void run() {
            // The delay is measured from here. If ask takes 100 ms the thread sleeps 150 ms; if it
            // takes 250 ms or more it does not sleep.
            long started = System.currentTimeMillis();
            try {
                ask();
            } catch (Throwable t) {
                // The helpers catch their own errors; this is for anything else, which counts as
                // no answer.
                ok = false;
                code = -1;
                message = null;
                result = null;
            }
            long wait = MIN_ANSWER_DELAY - (System.currentTimeMillis() - started);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            // With no listener the request is still made, but its answer is dropped.
            if (listener == null) {
                return;
            }
            // The GameScreen monitor is taken first, as openScreen (synchronized) does;
            // this client's monitor is taken second, so release() cannot slip in between the
            // check and the callback.
            synchronized (listener) {
                synchronized (ScoreClient.this) {
                    if (released) {
                        return;
                    }
                    try {
                        answer();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void ask() {
            StringBuffer sb = new StringBuffer();
            switch (kind) {
                case ACCOUNT:
                    code = GameText.lookupUserProp(ACCOUNT_KEY, sb);
                    // The name is trimmed, so a name of only spaces is treated as no name.
                    message = sb.toString().trim();
                    break;
                case LOGIN:
                    code = GameText.registerUser(text1, text2, sb);
                    message = sb.toString();
                    // 0 with no text is what registerUser returns when it gets no answer.
                    ok = code != 0 || message.length() > 0;
                    break;
                case RATE:
                    code = GameText.rateGame(number, text1);
                    ok = code > 0;
                    break;
                case ENTRIES:
                    result = fetchTable(number, TABLE_SIZE, text1);
                    ok = result != null;
                    break;
                case INFO:
                    code = GameText.lookupUserProp(INFO_KEY, sb);
                    // The list is built only on success. Text holding only separators gives an
                    // empty list, which is the empty case of showOnlinePlayers.
                    ok = code > 0;
                    if (ok) {
                        result = splitList(sb.toString());
                    }
                    break;
                case SEND:
                    code = GameText.addHighScore(number, text1, text2, sb);
                    message = sb.toString();
                    // -1 with no text is what addHighScore returns when it gets no answer.
                    ok = code != -1 || message.length() > 0;
                    break;
                default:
                    break;
            }
        }

        private void answer() {
            switch (kind) {
                case ACCOUNT:
                    if (code == NO_ACCOUNT) {
                        listener.onAccountLookupFailed(NO_ACCOUNT);
                    } else if (code >= 0 && message != null && message.length() > 0) {
                        listener.onAccountFound(message);
                    } else {
                        // A non-negative code with no name is passed on as -1, so
                        // onAccountLookupFailed always gets a negative code.
                        listener.onAccountLookupFailed(code < 0 ? code : -1);
                    }
                    break;
                case LOGIN:
                    // Only code 0 with a real answer signs up. Any other answered code shows the
                    // server text with that code.
                    if (ok && code == 0) {
                        listener.onSignedUp(message);
                    } else if (ok) {
                        listener.setMessage(message, code);
                    } else {
                        listener.setMessage(null, -1);
                    }
                    break;
                case RATE:
                    if (ok) {
                        listener.showRatingSent();
                    } else {
                        listener.showRatingFailed();
                    }
                    break;
                case ENTRIES:
                    if (ok) {
                        listener.showScoreTable((GameText) result);
                    } else {
                        listener.showScoresFailed();
                    }
                    break;
                case INFO:
                    if (ok) {
                        listener.showOnlinePlayers((Vector) result);
                    } else {
                        listener.showOnlinePlayersFailed();
                    }
                    break;
                case SEND:
                    // A null text tells onScoreSent that no answer came.
                    listener.onScoreSent(ok ? message : null);
                    break;
                default:
                    break;
            }
        }
    }
}
