package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game on its own thread through run(). Each frame does four things in
 * order: it applies a pending keypad code, snapshots key states under inputLock, advances loading
 * and the state machine under lock, and then paints and paces the frame to 50 ms. Most game state
 * is static, so it is shared by every GameScreen instance.
 */
public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Pause request handled at the end of each frame: 0 means none, 1 means pause and block, 2
     * means blocked in wait(), and 3 means a pause and resume without blocking.
     * volatile, so a change made on one thread is seen by others without locking.
     */
    private volatile int pauseState;
    /**
     * volatile for the same reason as pauseState. It is set to true during construction, before
     * the outer constructors fill in the pending record and the screen stack.
     */
    public volatile boolean running;
    public static final int[] awardPrizes;
    /**
     * Persistent flags, 28 of them in the saved record. Only the first 14 are reset at the start
     * of each game.
     * Must keep 28 entries, matching the fixed loop in saveProgress.
     */
    public static final boolean[] awardFlags;
    private Object lock;
    private static int loadStep;
    private static GameScreen current;
    public static String debugText;
    public static int endCode;
    public static boolean playingOffline;
    public static boolean resumePending;
    public static int winningAvatars;
    public static int streakLength;
    public static int listCursor;
    public static short[] missedQuestions;
    /**
     * Time of the previous frame in ms. A negative value is a count of frames still to run with a
     * zero delta.
     */
    public static long lastTick;
    private Object inputLock;
    private Thread gameThread;
    private long lastFrameTime;
    /**
     * Per-key state for the 23 keys, written by input handling under inputLock and consumed once
     * per frame.
     */
    private int[] keyStates;
    private int[] keySnapshot;
    private Vector keypadCodes;
    private int[] screenStack;
    private int stackTop;
    private int maxCodeLength;
    private int enteredCheat;
    private int sliderCursor;
    /**
     * Three countdowns in ms: 0 is the step timer, 1 the round clock and 2 the first-round hint.
     * -1 means stopped, and 0 means expired.
     */
    private int[] timers;
    private boolean[] playerActive;
    private String headerText;
    private String communityCode;
    private String bodyText;
    private char[][] playerRankLines;
    private Image backgroundImage;
    private GameText[] contestantSprites;
    private int listTop;
    private int multiTapIndex;
    public char[] scrollUpChars;
    public Image splashImage;
    public int requestScreen;
    public char[][] menuLabels;
    public Image titleImage;
    public Object okCommand;
    public Object backCommand;
    public Object exitCommand;
    public Object menuCommand;
    public Object selectCommand;
    public Object cancelCommand;
    public byte[][] soundData;
    public int screenWidth;
    public int screenHeight;
    public char[] accountName;
    public ScoreClient scoreClient;
    public GameScreen listener;
    public GameText scoreBoard;
    public int pendingRecordScore;
    public String pendingRecordDetails;
    public GameText textBox;
    public int digitLimit;
    public char[][] keyCharMap;
    public char[] digitChars;
    public Object deleteCommand;

    static {
        // Static fields are set once, when the class loads. Constructing another GameScreen resets
        // none of playerCount, awardFlags or the other static values.
        debugText = "";
        playingOffline = false;
        currentChallenge = 0;
        resumePending = false;
        listCursor = -1;
        // one human player
        playerCount = 1;
        loadStep = 0;
        awardPrizes = new int[]{1000, 5000, 10000, 15000, 25000, 50000, 10000, 25000, 50000, 100000, 1, 1, 1, 1};
        awardFlags = new boolean[28];
        gameStats = new int[7];
        endCode = -1;
// no challenge result is waiting at the start
pendingState = -1;
challengeResult = -1;
        missedQuestions = new short[8];
    }

    /**
     * Start of a chain of twenty constructors. None of them reads its boolean arguments; the
     * argument count only picks the next constructor. Bodies run innermost first: the full-screen
     * canvas, then pauseState, enteredCheat, the keypad codes and running, the pending record,
     * listener, and last the screen stack set here.
     */
    public GameScreen() {
        this(false);
        screenStack = new int[10];
        stackTop = 0;
    }

    private GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this();
        // Calls this(), so the whole public chain has run before these fields and current are set.
        timers = new int[3];
        playerAvatars = new int[]{0};
        playerActive = new boolean[]{true};
        listTop = 0;
        multiTapIndex = 1;
        challengeAnswerCount = 0;
        current = this;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        enteredCheat = -1;
        maxCodeLength = 0;
        keypadCodes = new Vector<>();
        lock = new Object();
        resetInput();
        // Relies on keypadCodes and maxCodeLength being set just above. After these two codes
        // maxCodeLength is 5.
        addKeypadCode("#2005");
        addKeypadCode("#2006");
        running = true;
    }

    public final void resetInput() {
        // Both key arrays hold 23 entries.
        keyStates = new int[23];
        keySnapshot = new int[23];
        // the three debug lines
        debugLines = new char[3][];
        // Each call creates a new inputLock object. A thread still synchronized on the old object
        // does not exclude one that locks the new one.
        inputLock = new Object();
    }

    public final void popSlider() {
        // Only the lower end is clamped. getScrollLine and getVisibleLines depend on sliderCursor staying
        // inside sliderData.
        sliderCursor = Math.max(sliderCursor - 1, 0);
    }

    public final int getVisibleLines() {
        // sliderData holds 8 shorts per scroll slot; getScrollLine returns field 0 (first line shown)
        // and getVisibleLines field 1 (lines per page). Slot 2 reads indices 16 and 17.
        return sliderData[sliderCursor * 8 + 1];
    }

    public final int getScrollLine() {
        return sliderData[sliderCursor * 8 + 0];
    }

    public final void onAccountFound(String name) {
        // accountName is set before openScreen(28) so the new screen can read it. A null name throws
        // before any state changes.
        accountName = name.toCharArray();
        saveSettings(-1);
        saveProgress(-1);
        openScreen(28);
    }

    public final void onSignedUp(String replyText) {
        // initKeypadMap must have run first, because typedName is null until then.
        accountName = typedName;
        saveSettings(-1);
        saveProgress(-1);
        messageText = replyText.toCharArray();
        openScreen(34);
    }

    public final void showScoreTable(GameText scoreBoard) {
        this.scoreBoard = scoreBoard;
        // Goes back to the screen stored by showWaitScreen.
        openScreen(requestScreen);
    }

    public static void loadSpriteSheet(int spriteIndex, String baseName, boolean flag) {
        // Passes 0 for the last two arguments.
        loadSprite(spriteIndex, baseName, flag, 0, 0);
    }

    public final void addKeypadCode(String code) {
        // A null code is stored in keypadCodes before code.length() throws. maxCodeLength never
        // shrinks here; it is the longest code added so far.
        keypadCodes.addElement(code);
        maxCodeLength = Math.max(code.length(), maxCodeLength);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false);
        pauseState = 0;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1) {
        this(false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void keyReleased(int keyCode) {
        applyKey(keyCode, 2);
    }

    public static void onPlayerStrongest() {
        awardFlags[10] = true;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        listener = this;
        pendingRecordScore = -1;
        pendingRecordDetails = "";
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    // Handled share of queued events as a 12-bit fixed-point fraction, -1.0 when no event is queued
    public final int getLoadProgress() {
        int progress = 0;
        // pushCount counts the events queued since the queue was last empty, pendingEvents those
        // still waiting
        if (pushCount != 0) {
            // Both operands are shifted into 12-bit fixed point. The shift wraps once pushCount or
            // pushCount - pendingEvents reaches 2^19 (524288) in magnitude. For example,
            // pushCount 100 and pendingEvents 25 give operands 307200 and 409600.
            progress = GameText.divideFixed(((pushCount - pendingEvents) << 12), (pushCount << 12));
        } else {
            progress = -4096;
        }
        return progress;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false);
    }

    /**
     * Innermost link of the constructor chain, so its body runs first and every other constructor
     * body runs after it returns, outermost last. GameCanvas(false) keeps key events enabled,
     * which keyReleased relies on.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        super(false);
        setFullScreenMode(true);
    }

    public final void setPendingRecord(int recordScore, String recordDetails) {
        this.pendingRecordScore = recordScore;
        this.pendingRecordDetails = recordDetails;
    }

    public final void sizeChanged(int screenWidth, int screenHeight) {
        // The platform calls this when the drawable area changes. The new size is only stored
        // here.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // the drawing window that clips every frame starts as the whole screen
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    public final void showWaitScreen(int requestScreen, int cancelTarget) {
        // Stores where to go back to before switching to screen 27. showScoreTable reads
        // requestScreen to leave the dialog.
        this.requestScreen = requestScreen;
        this.cancelScreen = cancelTarget;
        openScreen(27);
    }

    /**
     * There is no bound check. screenStack holds 10 entries and stackTop starts at 0, so nine
     * pushes fit and the tenth throws ArrayIndexOutOfBoundsException. The stack is updated before
     * switchScreen runs, so peekState already returns the new screen inside it.
     */
    public final void pushState(int screen) {
        int previous = screenStack[stackTop];
        stackTop++;
        screenStack[stackTop] = screen;
        switchScreen(previous, screen);
    }

    /**
     * Keeps the depth unchanged, so popState cannot return to the replaced screen.
     */
    public final void replaceState(int screen) {
        int previous = screenStack[stackTop];
        screenStack[stackTop] = screen;
        switchScreen(previous, screen);
    }

    public final int popState() {
        // At stackTop 0 this throws on index -1 and leaves stackTop at -1. The popped entry stays
        // in the array until the next push overwrites it. switchScreen gets the old top first and
        // the new top second.
        switchScreen(screenStack[stackTop], screenStack[--stackTop]);
        return screenStack[stackTop];
    }

    public final int peekState() {
        // Before any push this returns 0, the default value of screenStack[0].
        return screenStack[stackTop];
    }

    public int getPlayerAvatar() {
        return playerAvatars[0];
    }

    public final void openGameMenu() {
        pushState(7);
    }

    public final void selectNone() {
        selectItem(-4);
    }

    public final void showScoresFailed() {
        openScreen(38);
    }

    public final void showRatingSent() {
        openScreen(36);
    }

    public final void showRatingFailed() {
        openScreen(37);
    }

    public final void showOnlinePlayersFailed() {
        openScreen(43);
    }

    // Character tables for multi-tap text entry: upper case first, then lower case
    public final void initKeypadMap() {
        digitChars = "0123456789".toCharArray();
        // The lower-case block starts 12 entries after the upper-case one. Index 2 is "ABC2" and
        // index 14 is "abc2". Each letter key ends with its own digit.
        keyCharMap = new char[][]{"0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(),
                "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                "TUV8".toCharArray(), "WXYZ9".toCharArray(), "$".toCharArray(), "-".toCharArray(), "0".toCharArray(),
                "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                "wxyz9".toCharArray(), "$".toCharArray(), "-".toCharArray()};
        // the name and password being typed start empty
        typedName = new char[0];
        typedPassword = new char[0];
        digitLimit = 10;
    }

    public final void hideNotify() {
        // The platform calls hideNotify when the canvas leaves the display and showNotify when it
        // comes back, so the game pauses and resumes with visibility.
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    public final char[][] getTextLines() {
        return menuLabels;
    }

    public final void resetTextView() {
        // textBox must be non-null. Its fields are cleared before textBox.reset() runs.
        textBox.setIndex(-1);
        textBox.setTitleLines(null);
        textBox.setLeftSoftKey(null, -3);
        textBox.setRightSoftKey(null, -3);
        textBox.setTickInterval(-1);
        textBox.setBlinkInterval(-1);
        textBox.reset();
    }

    public final void resetScoreClient() {
        scoreClient.release();
        // The old client is released before its reference is dropped. scoreClient must be non-null
        // here, or release() throws NullPointerException.
        scoreClient = new ScoreClient();
    }

    public final void clearPendingRecord() {
        // -1 and "" match the values the constructor starts with, so a cleared record looks the
        // same as one never set.
        setPendingRecord(-1, "");
    }

    public static void releaseSprites() {
        // current must already be set, otherwise this throws NullPointerException. Every entry in
        // contestantSprites must be non-null.
        if (current.contestantSprites != null) {
            for (int i = 0; i < current.contestantSprites.length; i++) {
                // The index map is cleared while the array still reaches the sprite.
                current.contestantSprites[i].clearIndexMap();
                current.contestantSprites[i] = null;
            }
            int i = 0;
            // Nulling contestantSprites makes a second call do nothing, the image slots included.
            // With contestantSprites already null, no slot is released.
            current.contestantSprites = null;
            // release image slots 5..14
            for (; i < 10; i++) {
                GameText.releaseImage(5 + i);
            }
        }
    }
    private static GameScreen instance;
    public static boolean inRightStreak;
    public static boolean inWrongStreak;
    public static int unlockedChallenge;
    public static int missedIndex;
    public static int roundIndex;
    public static int bankTotal;
    /**
     * Round types, with entry 0 being the built-in selection round. The file's rounds follow from
     * index 1.
     */
    public static byte[] roundTypes;
    public static int resumeRound;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static int savedClipLeft;
    public static int savedClipTop;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int roundStage;
    public static int challengeAnswerCount;
    private String pendingTitle;
    private GameText pendingBox;
    private short[] sliderData;
    private boolean wrapText;
    private String catalogUrl;
    private boolean lowerCase;
    private int[] sectionBounds;
    private boolean catalogUrlRead;
    private Vector pendingRows;
    private boolean multiTapPending;
    private boolean isClosed;
    private int cursorPos;
    private int multiTapTime;
    private int multiTapKey;
    private int pausedScreen;
    public int[] highScores;
    public int gameViewMode;
    public Vector playerHistory;
    public Player[] audioPlayers;
    public String[] soundContentTypes;
    public Object audioLock;
    public boolean audioEnabled;
    public int languageIndex;
    public GameText currentBox;
    public int currentScreenId;
    public char[] typedName;
    public char[] typedPassword;
    public Object leftSoftKey;
    public Object rightSoftKey;
    public int soundPriority;

    /**
     * Returns null on any failure, so callers must test each player slot.
     */
    private static Player createPlayer(InputStream input, String contentType) {
        try {
            return Manager.createPlayer(input, contentType);
        } catch (Exception e) {
            return null;
        }
    }

    public static void onGameLost() {
        gameStats[2] = gameStats[2] + 1;
        payAwards();
    }

    public final void stopAndJoin() {
        // running is cleared before the wake-up so a woken loop sees the stop.
        this.running = false;
        resumeGame();
        // The join is skipped on the game thread itself, where waiting for its own end would never
        // return.
        if (Thread.currentThread() != this.gameThread) {
            try {
                this.gameThread.join();
            } catch (Exception e) {
            }
        }
    }

    public static void openUrl(String url) {
        try {
            MidletHolder.getMidlet().platformRequest(url);
            // The app is ended right after the request, and any error in either call is ignored.
            MidletHolder.getMidlet().destroyApp(true);
        } catch (Exception e) {
        }
    }

    public static void onPlayerWeakest() {
        awardFlags[0] = true;
    }

    /**
     * Keeps highScores in descending order, with highScoreNames moved in step. A new score goes before
     * the first smaller one and the last entry drops off. Equal scores go after the existing ones.
     * It returns the 1-based rank, or -1 when the score beats no entry. Example: {90,50,20} with score
     * 60 becomes {90,60,50} and returns 2.
     */
    public final int addHighScore(char[] name, int newScore) {
        int index = 0;
        while (index < this.highScores.length) {
            if (newScore > this.highScores[index]) {
                System.arraycopy(this.highScoreNames, index, this.highScoreNames, index + 1, (this.highScoreNames.length - index) - 1);
                System.arraycopy(this.highScores, index, this.highScores, index + 1, (this.highScores.length - index) - 1);
                this.highScoreNames[index] = name;
                this.highScores[index] = newScore;
                return index + 1;
            }
            index++;
        }
        return -1;
    }

    // Builds a three-character row of dashes with a '>' marker that moves on each call.
    public final char[][] getWaitMarker(boolean reset) {
        char[][] marker = new char[1][];
        marker[0] = new char[3];
        char[] row = marker[0];
        marker[0][2] = '-';
        row[1] = '-';
        marker[0][0] = '-';
        // A set reset flag zeroes the position and shows no marker. Otherwise the marker moves
        // cyclically through 0, 1, 2.
        if (!reset) {
            marker[0][this.cursorPos % 3] = '>';
            this.cursorPos++;
        } else {
            this.cursorPos = 0;
        }
        return marker;
    }

    public final GameText buildDialog(int id, int style, char[] title, char[][] body, int section, int textId, char[][] textArgs, int backTarget) {
        setControls(id, style, title, -3, backTarget, null, this.backCommand);
        // Body text textId is resolved with getText against the base for its section.
        addItem(id, 0, getText(textId, body, section), textArgs, -1);
        return newScreen();
    }

    public static final void saveViewport(int x, int y, int w, int h) {
        // Only one viewport is saved, and a second save before restoreViewport loses the first.
        savedClipLeft = clipLeft;
        savedClipTop = clipTop;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
        clipLeft = x;
        clipTop = y;
        clipWidth = w;
        clipHeight = h;
    }

    public static final void restoreViewport() {
        clipLeft = savedClipLeft;
        clipTop = savedClipTop;
        clipWidth = savedClipWidth;
        clipHeight = savedClipHeight;
    }

    public final char[] getText(int index, char[][] body, int section) {
        // sectionBounds[section * 2] is the index of the first entry, so index is absolute. An empty entry
        // is replaced by a visible marker text.
        char[] selected = body[index - this.sectionBounds[section * 2]];
        if (selected.length == 0) {
            return "!MTF!".toCharArray();
        }
        return selected;
    }

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        }
        return instance;
    }

    public final boolean needsName() {
        // Needs the community property present and demo mode off.
        if (getGameCode() == null || isDemoMode()) {
            return false;
        }
        return true;
    }

    // Each entry of the path list is nine characters long; the two letters after its slash name the language.
    public final void setLanguage(int lang) {
        this.languageIndex = lang;
        if (lang != -1) {
            // lang must be 0..4; -1 keeps the current text. Example: lang 1 gives start 9, and
            // substring(10, 12) is "FR".
            int start = lang * 9;
            GameText.init(MidletHolder.getMidlet(), "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(start + 1, start + 3));
        }
    }

    public final void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        if (!enabled) {
            stopSound();
        }
    }

    public final void onAccountLookupFailed(int code) {
        if (code == ScoreClient.NO_ACCOUNT) {
            openScreen(29);
            return;
        }
        // playingOffline is set on both sides of the screen change, so it is true during and after it.
        this.playingOffline = true;
        openScreen(33);
        this.playingOffline = true;
    }

    public final void drawBackground(Graphics g) {
        if (this.titleImage == null) {
            g.setColor(4802149);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(4349360);
            // Without the image, a frame inset by 15 pixels left and right and 2 top and bottom is
            // drawn.
            g.fillRect(15, 2, this.screenWidth - 30, this.screenHeight - 4);
            return;
        }
        // Anchor 20 is TOP | LEFT, so the image is centred by halving the spare width and height.
        g.drawImage(this.titleImage, (this.screenWidth - this.titleImage.getWidth()) >> 1, (this.screenHeight - this.titleImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    public final void reloadPlayers() {
        if (this.audioPlayers != null) {
            for (int i = 0; i < this.audioPlayers.length; i++) {
                if (this.audioPlayers[i] != null) {
                    releasePlayer(i);
                }
            }
            // All players are released first, then rebuilt from soundData, with soundContentTypes
            // as the content types. A slot whose creation fails stays null.
            for (int i = 0; i < this.audioPlayers.length; i++) {
                if (this.soundData[i] != null) {
                    this.audioPlayers[i] = createPlayer(new ByteArrayInputStream(this.soundData[i]), this.soundContentTypes[i]);
                }
            }
        }
    }

    private void resendPendingRecord() {
        if (this.pendingRecordScore != -1) {
            this.scoreClient.send(this.pendingRecordScore, "", this.pendingRecordDetails, this.listener);
        }
    }

    private void appendChar(char c) {
        // Characters past nameLimit are dropped without notice.
        if (this.typedName.length < this.nameLimit) {
            char[] temp = new char[(this.typedName.length + 1)];
            System.arraycopy(this.typedName, 0, temp, 0, this.typedName.length);
            temp[this.typedName.length] = c;
            this.typedName = temp;
        }
    }

    public final boolean backspaceText() {
        if (this.typedName.length == 0) {
            return false;
        }
        char[] temp = new char[(this.typedName.length - 1)];
        System.arraycopy(this.typedName, 0, temp, 0, this.typedName.length - 1);
        this.typedName = temp;
        refreshText();
        // Clears the multi-tap state so the next press starts a new character instead of cycling
        // the one just removed.
        this.multiTapIndex = 0;
        this.multiTapKey = -1;
        return true;
    }

    public final boolean backspacePassword() {
        if (this.typedPassword.length == 0) {
            return false;
        }
        char[] temp = new char[(this.typedPassword.length - 1)];
        System.arraycopy(this.typedPassword, 0, temp, 0, this.typedPassword.length - 1);
        this.typedPassword = temp;
        refreshText();
        return true;
    }

    public final boolean isScrolledToEnd() {
        if (this.sliderCursor == -1) {
            return true;
        }
        // sliderData holds 8 shorts per slider. With no slider present (-1), the end counts as reached.
        int base = this.sliderCursor * 8;
        if (this.sliderData[base + 0] < this.sliderData[base + 4] - this.sliderData[base + 1]) {
            return false;
        }
        return true;
    }

    public final boolean isComplete() {
        // Counts as complete while a multi-tap character is still pending, as well as when the
        // buffer is full.
        if (this.multiTapPending || this.typedName.length >= this.nameLimit) {
            return true;
        }
        return false;
    }

    private static boolean hasAnyAward() {
        // Only awardFlags 0..13 are checked; 14..27 record payments, not achievements.
        for (int i = 0; i < 14; i++) {
            if (awardFlags[i]) {
                return true;
            }
        }
        return false;
    }

    // Awards the points of every newly set flag once; awardFlags 14..27 record which ones were
    // already paid.
    private static void payAwards() {
        // resumeRound is cleared on every call, even when no new points are added.
        resumeRound = 0;
        for (int i = 0; i < 14; i++) {
            if (awardFlags[i]) {
                if (!awardFlags[i + 14]) {
                    bankTotal += awardPrizes[i];
                }
                awardFlags[i + 14] = true;
            }
        }
    }

    private static void onRightAnswer() {
        gameStats[3] = gameStats[3] + 1;
        if (inRightStreak) {
            streakLength++;
            // Five hits in a row set flag 2, and fifteen set flag 5.
            if (streakLength == 5) {
                awardFlags[2] = true;
            }
            if (streakLength == 15) {
                awardFlags[5] = true;
                return;
            }
            return;
        }
        // streakLength is a streak shared with onWrongAnswer. inRightStreak and inWrongStreak mark which kind of
        // answer the streak belongs to, and a change of kind restarts it at 1.
        streakLength = 1;
        inRightStreak = true;
        inWrongStreak = false;
    }

    private static char[] truncateWithEllipsis(char[] text, int maxLength) {
        StringBuffer clipped = new StringBuffer();
        // An empty text gives an empty array. A longer text is cut so that the ellipsis ends at maxLength
        // characters.
        if (text.length > maxLength) {
            clipped.append(text, 0, maxLength - GameText.ellipsisLength);
            clipped.append(GameText.ellipsisChars);
        } else if (text.length > 0) {
            clipped.append(text, 0, text.length);
        }
        return clipped.toString().toCharArray();
    }

    private static void onWrongAnswer() {
        // missedQuestions is a ring of 8 entries, and the ninth miss overwrites the first.
        missedQuestions[missedIndex] = (short) GameText.currentIndex;
        missedIndex++;
        missedIndex %= 8;
        if (challengeMode) {
            challengeAnswerCount++;
            // A wrong answer ends the challenge at once unless challengeWrongAllowed is set.
            // Otherwise it ends when challengeAnswerLimits gives a limit above zero and challengeAnswerCount,
            // the answers so far, reaches it; zero means no limit.
            if (!challengeWrongAllowed[currentChallenge] || (challengeAnswerLimits[currentChallenge] > 0 && challengeAnswerCount >= challengeAnswerLimits[currentChallenge])) {
                endCode = 20;
            }
        }
        gameStats[4] = gameStats[4] + 1;
        if (inWrongStreak) {
            streakLength++;
            // Five misses in a row set flag 11, and ten set flag 13.
            if (streakLength == 5) {
                awardFlags[11] = true;
            }
            if (streakLength == 10) {
                awardFlags[13] = true;
                return;
            }
            return;
        }
        streakLength = 1;
        inRightStreak = false;
        inWrongStreak = true;
    }

    private static void onBankChoice(int bankedTotal, boolean banked) {
        if (challengeMode) {
            challengeAnswerCount++;
            if (challengeAnswerLimits[currentChallenge] > 0 && challengeAnswerCount >= challengeAnswerLimits[currentChallenge]) {
                endCode = 20;
            }
            challengeScore = bankedTotal;
            // This runs after the answer-limit check, so reaching the target total with
            // challengePassOnTarget set turns an endCode of 20 into 19. The next challenge unlocks only
            // when the newest one was played and unlockedChallenge has not passed challengeCount.
            if (bankedTotal >= challengeTargets[currentChallenge] && challengePassOnTarget[currentChallenge]) {
                if (currentChallenge == unlockedChallenge && unlockedChallenge <= challengeCount) {
                    unlockedChallenge++;
                }
                endCode = 19;
            }
            // This is exclusive with the target check above, since it needs bankedTotal below the
            // target.
            if (challengeSingleBank[currentChallenge] && bankedTotal < challengeTargets[currentChallenge] && banked) {
                endCode = 20;
            }
        }
    }

    public final void pauseGame() {
        this.lastTick = -2;
        int state = peekState();
        if (state != 9 && state != 8) {
            // && binds tighter than ||, so state 2 always qualifies, and state 5 only on screens
            // 1, 3 or 4.
            if (state == 2 || state == 5 && (this.currentScreenId == 4 || this.currentScreenId == 3 || this.currentScreenId == 1)) {
                this.pausedScreen = this.currentScreenId;
                pushState(12);
                return;
            }
        } else {
            if (state == 9) {
                resumePending = true;
                return;
            }
            if (state != 8) {
                openGameMenu();
                return;
            }
            // State 8 qualifies only while roundStage is not negative.
            if (roundStage >= 0) {
                openGameMenu();
            }
        }
    }

    public final GameText buildHelpScreen(int id, int backTarget) {
        switch (id) {
            case 13:
            case 46:
                setControls(id, -2, getText(19, this.menuLabels, 0), -2, backTarget, this.selectCommand, this.backCommand);
                addItem(id, 0, getText(7, this.menuLabels, 0), null, 14);
                addItem(id, 1, getText(6, this.menuLabels, 0), null, 15);
                return newScreen();
            case 14:
                return buildDialog(id, -10, getText(7, this.menuLabels, 0), this.menuLabels, 0, 8, null, backTarget);
            case 15:
                char[][] labels = new char[2][];
                labels[0] = (char[]) this.menuCommand;
                return buildDialog(id, -10, getText(6, this.menuLabels, 0), this.menuLabels, 0, 40, labels, backTarget);
            default:
                return null;
        }
    }

    // Copies the queued (text, values) pairs into the pending box and hands it over as the current box.
    public final GameText newScreen() {
        // pendingRows holds pairs: a char[][] at even positions, then an int[] with the row
        // value and the row target. An odd size would fail.
        if (this.pendingRows != null) {
            this.pendingBox.allocateRows(this.pendingRows.size() / 2);
            int index = 0;
            while (index < this.pendingRows.size()) {
                int[] rowValues = (int[]) this.pendingRows.elementAt(index + 1);
                this.pendingBox.setRow(index / 2, (char[][]) this.pendingRows.elementAt(index + 0), rowValues[0]);
                this.pendingBox.setRowTarget(index / 2, rowValues[1]);
                index += 2;
            }
            this.pendingRows = null;
        }
        this.currentBox = this.pendingBox;
        // The box is handed over and dropped here, so the next dialog must start a new one.
        this.pendingBox = null;
        return this.currentBox;
    }

    public final boolean isDemoMode() {
        // The flag records that the lookup was made, so a missing property is not queried again.
        // Any value, even an empty one, counts as demo mode.
        if (this.pendingTitle == null && !this.wrapText) {
            this.pendingTitle = MidletHolder.getMidlet().getAppProperty("UNITYDEMOMODE");
            this.wrapText = true;
        }
        if (this.pendingTitle != null) {
            return true;
        }
        return false;
    }

    public final String getGameCode() {
        if (this.communityCode == null && !this.isClosed) {
            this.communityCode = MidletHolder.getMidlet().getAppProperty("OPERATORCOMMUNITY");
            this.isClosed = true;
        }
        return this.communityCode;
    }

    public final String getCatalogUrl() {
        if (this.catalogUrl == null && !this.catalogUrlRead) {
            this.catalogUrl = MidletHolder.getMidlet().getAppProperty("UNITYGAMECATALOGURL");
            this.catalogUrlRead = true;
        }
        return this.catalogUrl;
    }

    public final void refreshText() {
        if (this.gameViewMode == 1) {
            setNextState(2);
        } else {
            openScreen(this.currentScreenId);
        }
    }

    public final void showPasswordEntry() {
        // Only screens 30 and 31 switch, and only for these three community values.
        if (this.currentScreenId == 30 && (getGameCode().equals("CNG") || getGameCode().equals("SPR") || getGameCode().equals("NXT"))) {
            openScreen(31);
        }
    }

    public final void showNameEntry() {
        if (this.currentScreenId == 31 && (getGameCode().equals("CNG") || getGameCode().equals("SPR") || getGameCode().equals("NXT"))) {
            openScreen(30);
        }
    }

    public final void enterGameView() {
        this.gameViewMode = 1;
        switch (this.gameViewMode) {
            case 1:
                this.leftSoftKey = null;
                this.rightSoftKey = this.menuCommand;
                return;
            default:
                return;
        }
    }

    public final synchronized void resumeGame() {
        // A pauseState of 1 becomes 3 without waking anyone, and 3 is left as it is. Any other value
        // resets to 0 and wakes waiting threads.
        if (this.pauseState == 1) {
            this.pauseState = 3;
        } else if (this.pauseState != 3) {
            this.pauseState = 0;
            notifyAll();
        }
    }

    public final synchronized void startThread() {
        // The thread is created only once and only while running; otherwise this just wakes the
        // existing one.
        if (this.gameThread != null || !this.running) {
            resumeGame();
        } else {
            this.pauseState = 0;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public final synchronized void requestPause() {
        if (this.audioLock != null) {
            synchronized (this.audioLock) {
                stopPlayer(this.currentSound);
            }
        }
        // State 2 is left untouched; any other state of a running screen becomes 1.
        if (this.running && this.pauseState != 2) {
            this.pauseState = 1;
        }
    }

    public final void stopSound() {
        if (this.audioLock != null) {
            synchronized (this.audioLock) {
                stopPlayerImpl(this.currentSound);
            }
        }
    }

    public final void stopPlayer(int audioIndex) {
        synchronized (this.audioLock) {
            stopPlayerImpl(audioIndex);
        }
    }

    public final void releasePlayer(int audioIndex) {
        synchronized (this.audioLock) {
            try {
                this.playerHistory.removeElement(this.audioPlayers[audioIndex]);
                this.audioPlayers[audioIndex].stop();
                this.audioPlayers[audioIndex].close();
                this.audioPlayers[audioIndex] = null;
                // currentSound holds the index of the current player, and -1 means none.
                if (this.currentSound == audioIndex) {
                    this.currentSound = -1;
                }
            } catch (Exception e) {
            }
        }
    }

    private final void stopPlayerImpl(int audioIndex) {
        if (audioIndex != -1) {
            try {
                this.audioPlayers[audioIndex].stop();
            } catch (Exception e) {
            }
            // The current-player marks are cleared even when stop throws.
            this.currentSound = -1;
            this.soundPriority = 0;
        }
    }

    public final char[] getNameChars(boolean truncated) {
        if (this.accountName == null) {
            this.accountName = new char[0];
        }
        int maxLength = 8;
        char[] text = this.accountName;
        // The limit is 8 characters, with the ellipsis taking the last of them; a null text is
        // replaced by an empty one first.
        if (truncated && this.accountName.length > maxLength) {
            text = new char[maxLength];
            System.arraycopy(this.accountName, 0, text, 0, maxLength - GameText.ellipsisLength);
            System.arraycopy(GameText.ellipsisChars, 0, text, maxLength - GameText.ellipsisLength, GameText.ellipsisLength);
        }
        return text;
    }

    private void loadRound(int newRound) {
        if (!challengeMode) {
            // The callers set roundIndex to newRound first, so this holds the round being
            // entered, which Continue resumes.
            resumeRound = roundIndex;
            saveProgress(-1);
        } else {
            resumeRound = 0;
        }
        roundIndex = newRound;
        this.gambleLevel = 0;
        int earlierRounds = 0;
        for (int i = 0; i < newRound; i++) {
            if (roundTypes[i] == 1) {
                earlierRounds++;
            }
        }
        // Each earlier round of mode 1 moves the window by one column. The window is then clamped
        // so a full column still fits. Example: ladderSize 4 with two earlier mode-1 rounds gives
        // 8; with 10 prize values it is clamped to 6.
        prizeOffset = earlierRounds * ladderSize;
        if (prizeOffset + ladderSize > prizeValues.length) {
            prizeOffset = prizeValues.length - ladderSize;
        }
        // the round's ladder: its rungs are copied from prizeValues at prizeOffset
        roundRewards = new int[ladderSize];
        System.arraycopy(prizeValues, prizeOffset, roundRewards, 0, ladderSize);
        for (int i = 0; i < 3; i++) {
            this.timers[i] = -1;
        }
        switch (roundTypes[roundIndex]) {
            case 0:
                break;
            case 1:
                if (roundIndex == 1) {
                    this.firstHintPending = true;
firstHintPending = true;
                }
                for (int i = 0; i < playerCount; i++) {
                    GameText.updateRecord(i, 0, 0, 0, -1);
                }
                break;
            case 3:
                this.firstFinalistResults = new int[5];
                this.secondFinalistResults = new int[5];
                this.duelTurn = 1;
                this.duelRound = -1;
                this.suddenDeath = false;
                this.duelWinner = -1;
                break;
            // Round modes other than 0, 1 and 3 return without resetting the round stage.
            default:
                return;
        }
        setNextState(0);
    }

    // Multi-tap text entry: repeated presses of one key cycle through its characters, a pause of over a second commits.
    public final void handleInput(int dt) {
        if (isKeyPressed(15)) {
            showNameEntry();
        } else if (isKeyPressed(16)) {
            showPasswordEntry();
        } else if (isKeyPressed(17)) {
            backspaceText();
        } else {
            int offset = 0;
            if (this.lowerCase) {
                // While lowerCase is set, the second half of keyCharMap is used in place of the
                // first.
                offset = this.keyCharMap.length >> 1;
            }
            for (int key = 0; key < this.keyCharMap.length >> 1; key++) {
                if (isKeyPressed(0 + key)) {
                    if (this.multiTapKey != key) {
                        if (this.typedName.length < this.nameLimit) {
                            // A one-character label is committed at once and starts no multi-tap
                            // cycle. '$' switches between the label halves and adds nothing.
                            if (this.keyCharMap[key + offset].length == 1) {
                                if (this.keyCharMap[key + offset][0] == '$') {
                                    this.lowerCase = !this.lowerCase;
                                } else {
                                    appendChar(this.keyCharMap[key + offset][0]);
                                    refreshText();
                                }
                                this.multiTapKey = -1;
                                this.multiTapIndex = 0;
                            } else {
                                this.multiTapKey = key;
                                this.multiTapIndex = 0;
                                this.multiTapPending = true;
                                appendChar(this.keyCharMap[key + offset][0]);
                                refreshText();
                            }
                        }
                    } else {
                        // A repeat press of the same key replaces the last character rather than
                        // adding one, so the length limit does not apply here. Example: with the
                        // label "abc", presses give a, b, c, then a again.
                        this.multiTapIndex = (this.multiTapIndex + 1) % this.keyCharMap[this.multiTapKey + offset].length;
                        this.typedName[this.typedName.length - 1] = this.keyCharMap[this.multiTapKey + offset][this.multiTapIndex];
                        refreshText();
                    }
                    // Every press restarts the commit timer, so only a gap of over 1000 ms of
                    // summed dt ends the pending character.
                    this.multiTapTime = 0;
                }
            }
            this.multiTapTime += dt;
            if (this.multiTapTime > 1000) {
                this.multiTapTime = 0;
                this.multiTapKey = -1;
                this.multiTapIndex = 0;
                this.multiTapPending = false;
                refreshText();
            }
        }
    }
    public static boolean poundCurrency;
    public static long randomSeed;
    public static Vector onlinePlayers;
    public static int selectedAward = 0;
    private int cancelScreen;
    public char[][] lines;
    public Image licensorImage;
    public GameText font;
    public char[] playerName;
    public int errorCode;

    public final void switchScreen(int fromState, int state) {
        switch (state) {
            case 1:
                if (needsName()) {
                    queueLoadEvent(6);
                }
                // One event 11 is queued per count read from "/qp". The fixed sequence that
                // follows must keep this order.
                int count = GameText.readFileByte("/qp");

                for (int i = 0; i < count; ++i) {
                    queueLoadEvent(11);
                }

                queueLoadEvent(10);
                queueLoadEvent(1);
                queueLoadEvent(2);
                queueLoadEvent(8);
                queueLoadEvent(7);
                queueLoadEvent(0);
                queueLoadEvent(9);
                queueLoadEvent(3);
                queueLoadEvent(13);
                queueLoadEvent(12);
                queueLoadEvent(4);
                // This returns rather than breaks, so the cache fields below are not cleared for
                // this state.
                return;
            case 2:
                this.splashImage = null;
                this.licensorImage = GameText.loadImage("/licensor.png");
                // States 2 and 9 break out of the switch to reach the cache clearing at the end.
                // The other states return early.
                break;
            case 3:
            case 4:
                // Sprites, the editor and the small background are released only when coming from
                // states 7, 8 or 9. The splash image is then reloaded if it is gone.
                if (fromState == 7 || fromState == 8 || fromState == 9) {
                    getInstance().backgroundImage = null;
                    releaseSprites();
                    roundStage = 0;
                    clearEditor();
                    if (this.titleImage == null) {
                        this.titleImage = GameText.loadImage("/splash.png");
                    }
                }
                leftSoftKey = null;
                rightSoftKey = null;
                queueLoadEvent(4);
                applyState(1);
                return;
            case 5:
                // The screen opened depends on the previous state. From 3 it opens 22 once when
                // challengeMode is set, clearing the flag, and 5 otherwise. From 10 it opens 8 and from
                // 12 it opens pausedScreen. Other previous states work as follows.
                // From 1 and 11 it opens 1, from 2 it plays track 0 and opens 4, and from any
                // other state it opens nothing.
                if (fromState != 2) {
                    if (fromState != 3) {
                        if (fromState == 1) {
                            openScreen(1);
                            return;
                        }
                        if (fromState != 10) {
                            if (fromState == 11) {
                                openScreen(1);
                                return;
                            }
                            if (fromState == 12) {
                                openScreen(pausedScreen);
                            }
                            return;
                        }
                        openScreen(8);
                    } else if (challengeMode) {
                        challengeMode = false;
                        this.openScreen(22);
                    } else {
                        this.openScreen(5);
                    }
                } else {
                    this.splashImage = null;
                    this.stopSound();
                    this.playSound(0, 0);
                    this.openScreen(4);
                }
                return;
            case 7:
                // Only state 8 or 9 leads into screen 44. Coming from 8 also stops playback
                // first.
                if (fromState != 8 && fromState != 9) {
                    return;
                }

                if (fromState == 8) {
                    this.stopSound();
                }

                this.openScreen(44);
                return;
            case 8:
                if (fromState != 9) {
                    if (fromState == 7) {
                        this.applyState(0);
                        this.enterGameView();
                    }
                    return;
                }

                this.enterGameView();
                return;
            case 9:
                // Coming back from 7 keeps the current setup. Any other origin clears the editor
                // and slider before queuing 18 copies of event 5, with loadStep reset.
                if (fromState != 7) {
                    this.clearEditor();
                    this.popSlider();
                    if (fromState == 5) {
                        this.lines = null;
                        this.licensorImage = null;
                        this.clearEditor();
                    }

                    if (this.titleImage == null) {
                        this.titleImage = GameText.loadImage("/splash.png");
                    }

                    int i = 0;
                    loadStep = 0;
                    GameText.readFileByte("/qp");

                    for (; i < 18; ++i) {
                        this.queueLoadEvent(5);
                    }
                }

                this.applyState(0);
                break;
            case 10:
            case 11:
                this.queueLoadEvent(0);
                this.queueLoadEvent(4);
                return;
            case 12:
                this.openScreen(2);
                return;
            default:
                return;
        }

        this.leftSoftKey = null;
        this.rightSoftKey = null;
    }

    public final void handleEvent(GameText box, int screenNumber, Object source) {
        int choice;
        int index;
        switch (screenNumber) {
            case 1:
                if (source != this.okCommand) {
                    if (source == this.cancelCommand) {
                        this.setAudioEnabled(false);
                    }
                } else {
                    this.setAudioEnabled(true);
                }

                // audioEnabled was set just above from OK or cancel. Any other source leaves it
                // unchanged.
                if (this.saveProgress(-1) && this.saveSettings(-1)) {
                    if (this.needsName()) {
                        if (this.getNameChars(false) != null && this.getNameChars(false).length != 0) {
                            this.openScreen(28);
                            return;
                        }
                        this.showWaitScreen(28, 33);
                        this.scoreClient.requestAccount(this.listener);
                        return;
                    }
                    this.replaceState(2);
                    return;
                }

                this.openScreen(21);
                return;
            case 9:
                return;
            case 10:
                if (source == this.okCommand) {
                    this.stopSound();
                    this.saveSettings(-1);
                    this.saveProgress(-1);
                    openUrl(this.getCatalogUrl());
                    this.openScreen(5);
                }
                return;
            case 17:
                if (source == this.okCommand) {
                    this.saveSettings(-1);
                    this.saveProgress(-1);
                    releaseSprites();
                    MidletHolder.getMidlet().destroyApp(true);
                }
                return;
            case 19:
                // This is the only path that falls out of the switch. It reaches the tail below
                // with index 0, so roundIndex becomes 0 and state 9 is entered.
                if (source == this.okCommand) {
                    if (!challengeMode) {
                        resumeRound = 0;
                        index = 0;
                        break;
                    }
                    roundIndex = 0;
                    challengeAnswerCount = 0;
                    this.replaceState(9);
                } else if (source == this.cancelCommand) {
                    this.openScreen(6);
                }
                return;
            case 20:
                if (source == this.continueCommand) {
                    if (this.typedName.length > 0) {
                        this.playerName = this.typedName;
                        challengeMode = false;
                        this.replaceState(9);
                    }
                } else if (source == this.deleteCommand) {
                    this.backspaceText();
                } else if (source == this.backCommand) {
                    this.openScreen(5);
                }
                return;
            case 26:
                if (source == this.okCommand) {
                    // These loops assume gameStats holds at least 7 entries and awardFlags at least
                    // 28.
                    for (index = 0; index < 7; ++index) {
                        gameStats[index] = 0;
                    }

                    winningAvatars = 0;

                    for (index = 0; index < 28; ++index) {
                        awardFlags[index] = false;
                    }

                    roundIndex = 0;
                    bankTotal = 0;
                    bankAtStart = 0;
                    unlockedChallenge = 0;
                    resumeRound = 0;
                    this.openScreen(8);
                }
                return;
            default:
                // Screens 27 and above are handled only while needsName() is true. Otherwise they
                // are ignored.
                if (this.needsName()) {
                    switch (screenNumber) {
                        case 27:
                            if (source == this.cancelCommand) {
                                this.resetScoreClient();
                                this.openScreen(this.cancelScreen);
                            }
                            break;
                        case 28:
                            choice = box.getCurrentValue();
                            switch (choice) {
                                case 0:
                                    this.playingOffline = false;
                                    this.replaceState(2);
                                    break;
                                case 1:
                                    this.playingOffline = true;
                                    resumeRound = 0;
                                    roundIndex = 0;
                                    this.replaceState(2);
                            }
                            break;
                        case 29:
                            if (source == this.selectCommand) {
                                choice = box.getCurrentValue();
                                if (choice == 0) {
                                    this.openScreen(30);
                                } else {
                                    this.playingOffline = true;
                                    this.replaceState(2);
                                }
                            }
                            break;
                        case 30:
                            if (source != this.selectCommand) {
                                if (source == this.deleteCommand) {
                                    this.backspaceText();
                                } else if (source == this.backCommand) {
                                    this.openScreen(29);
                                }
                            } else if (!this.getGameCode().equals("CNG") && !this.getGameCode().equals("SPR") && !this.getGameCode().equals("NXT")) {
                                this.scoreClient.sendLogin(new String(this.typedName), null, this.listener);
                                this.showWaitScreen(30, 30);
                            } else {
                                this.openScreen(31);
                            }
                            break;
                        case 31:
                            if (source != this.selectCommand) {
                                if (source == this.deleteCommand) {
                                    this.backspacePassword();
                                } else if (source == this.backCommand) {
                                    this.openScreen(30);
                                }
                            } else {
                                this.scoreClient.sendLogin(new String(this.typedName), new String(this.typedPassword), this.listener);
                                this.showWaitScreen(31, 31);
                            }
                            break;
                        case 35:
                            if (source == this.selectCommand) {
                                // The value sent is 10 minus the selected row, as in selectRow,
                                // but here selectedRating is not updated.
                                index = 10 - box.getCurrentValue();
                                this.clearScores();
                                this.scoreClient.submitValue(index, null, this.listener);
                                this.showWaitScreen(35, 37);
                            } else {
                                this.openScreen(40);
                            }
                            break;
                        case 48:
                        case 49:
                            if (source == this.continueCommand) {
                                challengeMode = false;
                                roundIndex = resumeRound;
                                this.replaceState(9);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
        }

        roundIndex = index;
        this.replaceState(9);
    }

    private void selectRow() {
        // Slot 3 holds one target per row. A target of -1 means the row is handled below by the
        // current screen and the top state. -4 means the row does nothing. Any other value is the
        // screen to open.
        int[] rowTargets = (int[]) this.currentBox.getSlot(3);
        int cursor = this.currentBox.getCursor();
        int rowTarget = rowTargets[cursor];
        if (rowTarget == -1) {
            int chosenRow;
            GameText box = this.currentBox;
            int screenNumber = this.currentScreenId;
            int stateOnTop = this.peekState();
            if (stateOnTop == 5) {
                chosenRow = box.getCurrentValue();
                switch (screenNumber) {
                    case 0:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 24:
                        break;
                    case 1:
                        this.handleEvent(box, screenNumber, this.okCommand);
                        break;
                    case 3:
                        if (this.isDemoMode()) {
                            challengeMode = false;
                            this.replaceState(9);
                        } else {
                            this.openScreen(5);
                        }
                        break;
                    case 5:
                        if (chosenRow == 0) {
                            this.openScreen(6);
                        } else if (chosenRow == 1) {
                            this.openScreen(7);
                        }
                        break;
                    case 6:
                        if (chosenRow == 0) {
                            challengeMode = false;
                            roundIndex = resumeRound;
                            this.replaceState(9);
                        } else if (chosenRow == 1) {
                            challengeMode = false;
                            if (resumeRound > 0) {
                                this.openScreen(19);
                            } else {
                                resumeRound = 0;
                                roundIndex = 0;
                                this.replaceState(9);
                            }
                        } else if (chosenRow == 2) {
                            this.openScreen(22);
                        }
                        break;
                    case 7:
                        if (chosenRow == 0) {
                            this.openScreen(25);
                        } else if (chosenRow == 1) {
                            this.openScreen(23);
                        }
                        break;
                    case 8:
                        if (chosenRow == 1) {
                            this.setAudioEnabled(!this.audioEnabled);
                            this.saveSettings(-1);
                            if (this.audioEnabled) {
                                this.stopSound();
                                this.playSound(0, 0);
                            }

                            // The cursor is read before screen 8 is rebuilt and then put back, so
                            // the selection stays on the toggled row.
                            int position = this.currentBox.getCursor();
                            this.openScreen(8);
                            this.currentBox.setIndex(position);
                        } else if (chosenRow == 2) {
                            poundCurrency = !poundCurrency;
                            this.saveSettings(-1);
                            int position = this.currentBox.getCursor();
                            this.openScreen(8);
                            this.currentBox.setIndex(position);
                        } else if (chosenRow == 3) {
                            this.openScreen(26);
                        }
                        break;
                    case 21:
                        if (this.needsName()) {
                            if (this.getNameChars(false) != null && this.getNameChars(false).length != 0) {
                                this.openScreen(28);
                            } else {
                                this.showWaitScreen(28, 33);
                                this.scoreClient.requestAccount(this.listener);
                            }
                        } else {
                            this.replaceState(2);
                        }
                        break;
                    case 22:
                        challengeMode = true;
                        currentChallenge = chosenRow;
                        if (resumeRound > 0) {
                            this.openScreen(19);
                        } else {
                            roundIndex = 0;
                            challengeAnswerCount = 0;
                            this.replaceState(9);
                        }
                        break;
                    case 23:
                        // Two menu rows map to each award. Rows 0 and 1 give award 0, rows 2
                        // and 3 give award 1.
                        selectedAward = chosenRow >> 1;
                        this.openScreen(24);
                        break;
                    case 26:
                        this.handleEvent(box, screenNumber, this.okCommand);
                        break;
                    default:
                        if (this.needsName()) {
                            switch (screenNumber) {
                                case 28:
                                    if (chosenRow == 0) {
                                        this.playingOffline = false;
                                        this.replaceState(2);
                                    } else if (chosenRow == 1) {
                                        this.playingOffline = true;
                                        resumeRound = 0;
                                        roundIndex = 0;
                                        this.replaceState(2);
                                    }
                                    break;
                                case 29:
                                    if (chosenRow == 0) {
                                        this.openScreen(30);
                                    } else {
                                        this.replaceState(2);
                                        this.playingOffline = true;
                                    }
                                    break;
                                case 30:
                                    if (this.typedName.length > 0) {
                                        if (!this.getGameCode().equals("CNG") && !this.getGameCode().equals("SPR") && !this.getGameCode().equals("NXT")) {
                                            this.scoreClient.sendLogin(new String(this.typedName), null, this.listener);
                                            this.showWaitScreen(30, 30);
                                        } else {
                                            this.openScreen(31);
                                        }
                                    }
                                    break;
                                case 31:
                                    if (this.typedPassword.length > 0) {
                                        this.scoreClient.sendLogin(new String(this.typedName), new String(this.typedPassword), this.listener);
                                        this.showWaitScreen(31, 31);
                                    }
                                    break;
                                case 32:
                                case 33:
                                case 34:
                                    this.replaceState(2);
                                    break;
                                case 35:
                                    this.clearScores();
this.selectedRating = chosenRow;
                                    // The value sent is 10 minus the chosen row, so row 3 sends 7.
                                    // The row itself is kept in selectedRating.
                                    this.scoreClient.submitValue(10 - chosenRow, null, this.listener);
                                    this.showWaitScreen(35, 37);
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 41:
                                    this.openScreen(40);
                                    break;
                                case 39:
                                    if (!this.isScrolledToEnd()) {
                                        // Each slider takes eight shorts in sliderData. Slot 0 is the
                                        // current value, 1 the step, 4 the limit and 5 the
                                        // previous value.
                                        int cellBase = this.sliderCursor * 8;
                                        short current = this.sliderData[cellBase + 0];
                                        short limit = this.sliderData[cellBase + 4];
                                        short step = this.sliderData[cellBase + 1];
                                        short next = current;
                                        // The value advances only when a full step still fits
                                        // below the limit, and it is clamped to limit - 1.
                                        // Example: current 5, step 3, limit 10 gives min(8, 9) =
                                        // 8. Current 7 stays 7, because 7 < 7 is false.
                                        if (current < limit - step) {
                                            next = (short) Math.min(current + step, limit - 1);
                                        }

                                        // Slot 5 gets the old value even when the value did not
                                        // move.
                                        this.sliderData[cellBase + 5] = current;
                                        this.sliderData[cellBase + 0] = next;
                                    }
                                    break;
                                case 40:
                                    if (chosenRow == 1) {
                                        this.openScreen(35);
                                    } else if (chosenRow == 0) {
                                        this.stopSound();
                                        this.clearScores();
                                        this.scoreClient.requestEntries("", 0, this.listener);
                                        this.showWaitScreen(39, 38);
                                    } else if ((this.getGameCode().equals("SPR") || this.getGameCode().equals("CNG") || this.getGameCode().equals("NXT")) && chosenRow == 3) {
                                        this.clearScores();
                                        this.scoreClient.requestInfo(this.listener);
                                        this.showWaitScreen(3, 43);
                                    } else if ((this.getGameCode().equals("SPR") || this.getGameCode().equals("NXT")) && chosenRow == 2) {
                                        // The address is the two application properties joined
                                        // with nothing between them. The lobby URI therefore has
                                        // to end where the main value can follow directly.
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(MidletHolder.getMidlet().getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(MidletHolder.getMidlet().getAppProperty("PCS-Game-Main"));
                                        openUrl(buffer.toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            } else if (stateOnTop == 7) {
                chosenRow = box.getCurrentValue();
                switch (screenNumber) {
                    case 44:
                        if (chosenRow == 0) {
                            this.popState();
                        } else if (chosenRow == 2) {
                            this.setAudioEnabled(!this.audioEnabled);
                            this.saveSettings(-1);
                            if (this.audioEnabled) {
                                this.playSound(1, 0);
                            }

                            // As with screen 8, the row position survives the rebuild of screen
                            // 44.
                            int position = this.currentBox.getCursor();
                            this.openScreen(44);
                            this.currentBox.setIndex(position);
                        }
                        break;
                    default:
                        break;
                }
            } else if (stateOnTop == 12) {
                this.popState();
            }
        } else {
            if (rowTarget == -4) {
                return;
            }

            this.openScreen(rowTarget);
        }

    }

    public final void addItem(int screenNumber, int itemValue, char[] text, char[][] textArgs, int itemTarget) {
        // Each queued message adds two consecutive elements: the wrapped lines, then {itemValue,
        // itemTarget}. Readers must take them in pairs.
        if (textArgs == null) {
            textArgs = null;
        }

        char[][] wrapped = this.wrapText(text, textArgs, screenNumber);
        // The vector is created on first use only.
        if (pendingRows == null) {
            this.pendingRows = new Vector(2);
        }

        this.pendingRows.addElement(wrapped);
        this.pendingRows.addElement(new int[]{itemValue, itemTarget});
    }

    // Park-Miller minimal standard generator, computed with Schrage's method to avoid overflow.
    public static int random(int bound) {
        // A bound of zero or less returns 0 without advancing the generator state. Otherwise each
        // call moves randomSeed one step, so calls made in the same order from the same seed
        // give the same sequence.
        if (bound > 0) {
            // 127773 is 2147483647 / 16807 and 2836 is 2147483647 % 16807. Splitting the state
            // this way keeps every product below the 2^31 range before the subtraction. Example: a
            // state of 1 gives 16807*1 - 0 = 16807.
            long r = 2836L * (randomSeed / 127773L);
            long s = 16807L * (randomSeed % 127773L) - r;
            // A zero state would map to zero forever, so it is reseeded from the clock instead.
            if (s == 0L) {
                s = System.currentTimeMillis();
            }

            // A negative difference is brought back into 1..2147483646 by adding the modulus.
            // After this the state fits in a positive int, so the cast keeps its value. With state
            // 16807 and bound 10, the result is 7.
            if (s <= 0L) {
                s += 2147483647L;
            }

            randomSeed = s;
            return Math.abs((int)randomSeed % bound);
        } else {
            return 0;
        }
    }

    public final char[][] wrapText(char[] text, char[][] textArgs, int screenNumber) {
        // Text wraps at 90% of screenWidth. Screens 11, 23 and 25 fall through after losing
        // another quarter. Example: 200 gives 180, and 180 - 45 = 135 for those screens. Every other
        // screen uses 180.
        int width = this.screenWidth * 90 / 100;
        switch(screenNumber) {
            case 11:
            case 23:
            case 25:
                width -= width >> 2;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            default:
                return wrapText(this.font, text, width, textArgs);
        }
    }

    /**
     * Commands reach handleEvent only in state 5. State 7 handles its two screens here, and every
     * other state ignores input.
     */
    public final void handleKey(GameText box, int screenNumber, Object source) {
        int stateOnTop = this.peekState();
        switch (stateOnTop) {
            case 5:
                this.handleEvent(box, screenNumber, source);
                break;
            case 7:
                switch (screenNumber) {
                    case 44:
                        if (source == this.backCommand) {
                            this.popState();
                        }
                        break;
                    case 45:
                        if (source == this.okCommand) {
                            // The editor and slider are released before the state is popped, and
                            // then state 3 replaces it.
                            this.clearEditor();
                            this.popSlider();
                            this.popState();
                            this.replaceState(3);
                        } else {
                            this.openScreen(44);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    public final void showOnlinePlayers(Vector playerNames) {
        int targetScreen;
        // An empty list opens screen 41 and leaves onlinePlayers as it was. A non-empty one is kept by
        // reference and opens screen 42. A null playerNames throws NullPointerException.
        if (playerNames.size() <= 0) {
            targetScreen = 41;
        } else {
            onlinePlayers = playerNames;
            targetScreen = 42;
        }

        openScreen(targetScreen);
    }

    public final void setMessage(String replyText, int resultCode) {
        this.errorCode = resultCode;
        // A null message leaves messageText null rather than empty.
        this.messageText = replyText == null ? null : replyText.toCharArray();
        this.openScreen(32);
    }

    public final void onScoreSent(String replyText) {
        // A pendingScore of -1 means no score waits behind a resent record, so the answer is
        // reported instead.
        if (pendingScore == -1) {
            setPendingRecord(-1, "");
            this.messageText = null;
            this.messageText = replyText == null ? null : replyText.toCharArray();
            this.setNextState(-3);
        } else {
            setPendingRecord(pendingScore, null);
            // pendingScore is reset before it is sent, so a second call for the same request takes
            // the first branch rather than retrying again.
            pendingScore = -1;
            this.scoreClient.send(pendingRecordScore, "", pendingRecordDetails, this.listener);
        }

    }



    /**
     * Circular queue of load event ids, consumed from eventIndex while pendingEvents is positive.
     */
    private int[] eventQueue;
    private long tickTimer;
    private long blinkTimer;
    private int eventIndex;
    private int pendingEvents;
    private int pushCount;
    private StringBuffer inputBuffer;
    private boolean storageOpen;
    private boolean storageRead;
    public int areaHeight;

    /**
     * Returns record 1 of the named store, or null if the store or record is missing or any read
     * fails. The store is closed on both paths.
     */
    public static byte[] readRecord(String recordName) {
        try {
            RecordStore database = RecordStore.openRecordStore(recordName, false);
            byte[] record;
            try {
                record = database.getRecord(1);
            } catch (Exception exception) {
                database.closeRecordStore();
                throw exception;
            }
            database.closeRecordStore();
            return record;
        } catch (Exception exception) {
            return null;
        }
    }

    public static boolean writeRecord(byte[] data, String recordName) {
        try {
            // Deleting first means the store is normally recreated empty, so addRecord gives id 1,
            // the id readRecord reads. A failed delete, such as a missing store, is ignored.
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception exception) {
            }
            RecordStore database = RecordStore.openRecordStore(recordName, true);
            try {
                if (database.getNumRecords() == 0) {
                    database.addRecord(data, 0, data.length);
                } else {
                    database.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                database.closeRecordStore();
                throw exception;
            }
            database.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Loads baseName.png and baseName.dat. Any failure is swallowed, so the sprite index stays
     * unregistered.
     */
    public static void loadSprite(int spriteIndex, String baseName, boolean flag, int cols, int rows) {
        String imageName = baseName + ".png";
        String indexName = baseName + ".dat";
        try {
            Image sourceImage = GameText.loadImage(imageName);
            DataInputStream indexInput = GameText.openResource(indexName);
            try {
                GameText.registerFrames(spriteIndex, sourceImage, indexInput, cols, rows);
            } finally {
                try {
                    indexInput.close();
                } catch (Exception exception) {
                }
            }
        } catch (Exception exception) {
        }
    }

    private int drawTimer(Graphics graphics) {
        int timerWidth = 0;
        if (this.timers[1] != -1) {
            // timers[1] is in milliseconds, and -1 means no timer. Example: 125000 gives
            // "2:05".
            int minutes = this.timers[1] / 1000 / 60;
            int seconds = (this.timers[1] / 1000) % 60;
            StringBuffer buffer = new StringBuffer();
            buffer.append(minutes);
            buffer.append(':');
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            // This call has no Graphics and is used only for its returned width.
            int timerX = this.screenWidth - drawButton(null, 0, 0, this.ladderBottom, null, false, false) + 0;
            // The flag is set once the value falls below 10000 ms.
            timerWidth = drawButton(graphics, 0, timerX, 0, buffer.toString(), this.timers[1] < 10000, false);
        }
        return timerWidth;
    }

    public final void keyPressed(int keyCode) {
        // '#' always starts a fresh code entry.
        if (keyCode == KEY_POUND) {
            this.inputBuffer = new StringBuffer();
        }
        if (this.inputBuffer != null) {
            // Digits extend the entry only up to maxCodeLength. '*' and '#' are appended
            // regardless, and any other key abandons the entry.
            if ((this.inputBuffer.length() < this.maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                this.inputBuffer.append((char) keyCode);
                int matchIndex = this.keypadCodes.indexOf(this.inputBuffer.toString());
                // A full match in keypadCodes ends entry and stores that code's index as
                // enteredCheat.
                if (matchIndex != -1) {
                    this.inputBuffer = null;
                    this.enteredCheat = matchIndex;
                }
            } else {
                this.inputBuffer = null;
            }
        }
        applyKey(keyCode, 1);
    }

    public final boolean isKeyPressed(int keyFlag) {
        boolean isInput;
        int[] inputMap;
        // Bit 27 selects the live key states, which are marked once a press is reported.
        if ((keyFlag & 134217728) != 0) {
            isInput = true;
            inputMap = this.keyStates;
        } else {
            isInput = false;
            inputMap = this.keySnapshot;
        }
        // Clears bit 27, leaving the plain action index used to index both maps.
        int keyAction = keyFlag & -134217729;
        // Without bit 27 this recursive call reads keySnapshot, so a key already down in the copy
        // wins at once.
        if (isInput && isKeyPressed(keyAction)) {
            return true;
        }
        boolean pressed = (inputMap[keyAction] & 1) != 0 && (inputMap[keyAction] & 4) == 0;
        if (!pressed) {
            int stateOnTop = peekState();
            int digitAction = -1;
            // Whether the direction keys may also be answered by the matching digit keys.
            boolean useDigits = stateOnTop == 5 && this.currentScreenId != 20 && this.currentScreenId != 31 && this.currentScreenId != 30
                    || stateOnTop == 8 && roundIndex != -99 && roundTypes[roundIndex] == 0 && roundStage != 2
                    || stateOnTop != 5 && stateOnTop != 8;

            switch (keyAction) {
                case 14:
                    digitAction = useDigits ? 5 : -1;
                    break;
                case 18:
                    digitAction = useDigits ? 6 : -1;
                    break;
                case 15:
                    digitAction = useDigits ? 2 : -1;
                    break;
                case 16:
                    digitAction = useDigits ? 8 : -1;
                    break;
                case 17:
                    digitAction = useDigits ? 4 : -1;
                    break;
                default:
                    break;
            }
            // From here keyAction is the digit slot (or -1), so the bit-1 mark below lands on the
            // digit that answered, not on the direction.
            keyAction = digitAction;
            if (digitAction != -1) {
                // Keeps bit 27 so the digit is read from the same map. Digits are never remapped,
                // so this recursion goes only one level deep.
                pressed = isKeyPressed((keyFlag & 134217728) | digitAction);
            }
        }
        if (isInput && pressed) {
            synchronized (this.inputLock) {
                this.keyStates[keyAction] |= 2;
            }
        }
        return pressed;
    }

    public final void queueLoadEvent(int loadEvent) {
        // An empty queue is replaced by a fresh ten-slot array, and pushCount restarts too.
        if (this.pendingEvents == 0) {
            this.eventQueue = new int[10];
            this.eventIndex = 0;
            this.pushCount = 0;
        }
        // Circular queue; when full it is unrolled into an array ten slots larger.
        int capacity = this.eventQueue.length;
        if (this.pendingEvents == capacity) {
            int tailSize = capacity - this.eventIndex;
            int[] enlarged = new int[capacity + 10];
            System.arraycopy(this.eventQueue, this.eventIndex, enlarged, 0, tailSize);
            System.arraycopy(this.eventQueue, 0, enlarged, tailSize, this.eventIndex);
            this.eventQueue = enlarged;
            this.eventIndex = 0;
            capacity += 10;
        }
        this.eventQueue[(this.eventIndex + this.pendingEvents) % capacity] = loadEvent;
        this.pendingEvents++;
        this.pushCount++;
    }

    /**
     * Resets the idle and repeat timers. The scene is built according to peekState, and the body
     * height left over is stored in areaHeight.
     */
    public final synchronized void openScreen(int sceneId) {
        this.currentScreenId = sceneId;
        GameText nextScreen = null;
        this.tickTimer = 0L;
        this.blinkTimer = 0L;
        int stateOnTop = peekState();
        int previousStyle = this.currentBox.getStyle();
        if (stateOnTop == 1 || stateOnTop == 3 || stateOnTop == 5) {
            nextScreen = buildScreen(sceneId);
        } else if (stateOnTop == 7 || stateOnTop == 9) {
            nextScreen = this.currentBox;
            switch (sceneId) {
                case 14:
                case 15:
                    nextScreen = buildHelpScreen(sceneId, 46);
                    break;
                case 44: {
                    setControls(44, -2, getText(5, this.menuLabels, 0), -2, -1, this.selectCommand, this.backCommand);
                    char[][] emptyLines = null;
                    addItem(44, 0, getText(2, this.menuLabels, 0), emptyLines, -1);
                    addItem(44, 2, getText(this.audioEnabled ? 22 : 23, this.menuLabels, 0), emptyLines, -1);
                    addItem(44, 3, getText(19, this.menuLabels, 0), emptyLines, 46);
                    addItem(44, 4, getText(4, this.menuLabels, 0), emptyLines, 45);
                    nextScreen = newScreen();
                    break;
                }
                case 45:
                    setControls(45, -3, null, -1, 44, this.okCommand, this.backCommand);
                    addItem(45, 0, getText(3, this.menuLabels, 0), null, -4);
                    nextScreen = newScreen();
                    break;
                case 46:
                    nextScreen = buildHelpScreen(sceneId, 44);
                    break;
                default:
                    break;
            }
        } else if (stateOnTop == 12) {
            setControls(2, -3, getText(5, this.menuLabels, 0), -3, -3, null, null);
            addItem(2, 0, getText(73, this.lines, 1), null, -1);
            nextScreen = newScreen();
        }
        // Example: font height 10 and three lines give 3*15-5+6 = 46. A screen with no title lines, or
        // an empty first line, gets 0.
        int titleHeight = nextScreen.getTitleLines() != null && nextScreen.getTitleLines().length > 0
                && nextScreen.getTitleLines()[0].length > 0
                ? (nextScreen.getTitleLines().length * (this.font.getFontHeight() + 5) - 5) + 4 + 2
                : 0;
        int bodyTopPadding = 0;
        int menuHeight = this.font.getFontHeight() + 2;
        int bottomMenuHeight = 0;
        switch (nextScreen.getStyle()) {
            case -10:
            case -3:
                bottomMenuHeight = (this.font.getCharHeight(this.menuLabels[37][0]) + 2) << 1;
                break;
            case -9:
                // Falls through to the break. Only -9 reserves room for playerRankLines above the body.
                bodyTopPadding = (this.playerRankLines.length * (this.font.getFontHeight() + 5) - 5) + 4;
            case -8:
            default:
                break;
        }
        this.areaHeight = this.screenHeight - (menuHeight + titleHeight + bottomMenuHeight + bodyTopPadding);
        // These five styles are the ones that never get a slot stored below, including -9's own
        // store. So each stored slot is popped exactly once, when its screen is replaced.
        if (previousStyle != -1 && previousStyle != -2 && previousStyle != -11 && previousStyle != -4 && previousStyle != -5) {
            popSlider();
        }
        if (nextScreen.getStyle() != -1 && nextScreen.getStyle() != -2 && nextScreen.getStyle() != -11 && nextScreen.getStyle() != -4 && nextScreen.getStyle() != -5 && nextScreen.getStyle() != -9) {
            storeSlot(this.areaHeight, nextScreen.getLineCount(), this.font.getFontHeight() + 5, 0, false);
        }
        // A -9 screen stores a slot shortened by one font height plus 6.
        if (nextScreen.getStyle() == -9) {
            storeSlot(this.areaHeight - (this.font.getFontHeight() + 4 + 2), nextScreen.getLineCount(), this.font.getFontHeight() + 5, 0, false);
        }
        this.currentBox = nextScreen;
        // buildScreen hands the shown screen back for the ids that keep it
        this.currentScreen = nextScreen;
        this.dialogId = sceneId;
        // Cached so callers read slots 4 and 5 without asking currentBox again.
        this.leftSoftKey = this.currentBox.getSlot(4);
        this.rightSoftKey = this.currentBox.getSlot(5);
    }

    public final void setControls(int screenNumber, int style, char[] text, int leftKeyTarget, int rightKeyTarget, Object leftKeyLabel, Object rightKeyLabel) {
        this.pendingBox = new GameText(false);
        this.pendingBox.setStyle(style);
        this.pendingBox.setTitleLines(text != null ? wrapText(text, null, screenNumber) : null);
        if (leftKeyTarget == -3) {
            leftKeyLabel = null;
            leftKeyTarget = -2;
        }
        this.pendingBox.setLeftSoftKey(leftKeyLabel, leftKeyTarget);
        if (rightKeyTarget == -3) {
            rightKeyLabel = null;
            rightKeyTarget = -2;
        }
        this.pendingBox.setRightSoftKey(rightKeyLabel, rightKeyTarget);
        this.pendingBox.setTickInterval(-1);
        this.pendingBox.setBlinkInterval(-1);
        this.pendingBox.reset();
        this.pendingBox.setMetrics(null);
    }

    /**
     * Digits 0-9 become actions 0-9, '*' becomes 10 and '#' 11; the negative codes take actions
     * 14-22. Other keys are ignored.
     */
    private void applyKey(int keyCode, int pressState) {
        int mappedAction = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            mappedAction = keyCode - KEY_NUM0;
        } else {
            switch (keyCode) {
                case -11:
                    mappedAction = 20;
                    break;
                case -8:
                    mappedAction = 19;
                    break;
                case -7:
                    mappedAction = 22;
                    break;
                case -6:
                    mappedAction = 21;
                    break;
                case -5:
                    mappedAction = 14;
                    break;
                case -4:
                    mappedAction = 18;
                    break;
                case -3:
                    mappedAction = 17;
                    break;
                case -2:
                    mappedAction = 16;
                    break;
                case -1:
                    mappedAction = 15;
                    break;
                case KEY_POUND:
                    mappedAction = 11;
                    break;
                case KEY_STAR:
                    mappedAction = 10;
                    break;
                default:
                    break;
            }
        }
        // Key events and the game loop both touch keyStates, so writes are made under inputLock.
        synchronized (this.inputLock) {
            if (mappedAction != -1) {
                // A press (state 1) replaces the whole entry and drops earlier marks. Any other
                // state is ORed into the bits already there.
                if (pressState != 1) {
                    pressState |= this.keyStates[mappedAction];
                }
                this.keyStates[mappedAction] = pressState;
            }
        }
    }

    public final void playSound(int trackType, int priority) {
        // Nothing plays when audioEnabled is false or the track has neither a player nor packed
        // data.
        if (!this.audioEnabled || (this.audioPlayers[trackType] == null && this.soundData[trackType] == null)) {
            return;
        }
        synchronized (this.audioLock) {
            // A new request interrupts the current track only if nothing is current, the current
            // player is not STARTED, or the new priority is strictly higher.
            if (this.currentSound == -1 || this.audioPlayers[this.currentSound].getState() != Player.STARTED || this.soundPriority < priority) {
                if (this.audioPlayers[trackType] == null && this.soundData[trackType] != null) {
                    // When playerHistory holds exactly one player, that player is removed before
                    // another is built from packed data.
                    if (this.playerHistory.size() == 1) {
                        Object oldestPlayer = this.playerHistory.elementAt(0);
                        for (int playerIndex = 0; playerIndex < this.audioPlayers.length; playerIndex++) {
                            if (this.audioPlayers[playerIndex] == oldestPlayer) {
                                releasePlayer(playerIndex);
                                break;
                            }
                        }
                    }
                    this.audioPlayers[trackType] = createPlayer(new ByteArrayInputStream(this.soundData[trackType]), this.soundContentTypes[trackType]);
                }
                releasePlayer(this.currentSound);
                this.currentSound = trackType;
                this.soundPriority = priority;
                try {
                    // Moves this player to the end of playerHistory, so the most recent is always
                    // last.
                    if (this.playerHistory.size() == 0 || this.playerHistory.elementAt(this.playerHistory.size() - 1) != this.audioPlayers[trackType]) {
                        this.playerHistory.removeElement(this.audioPlayers[trackType]);
                        this.playerHistory.addElement(this.audioPlayers[trackType]);
                    }
                    try {
                        this.audioPlayers[trackType].setLoopCount(1);
                    } catch (Exception exception) {
                    }
                    this.audioPlayers[trackType].start();
                    this.audioPlayers[trackType].stop();
                    // Rewinds to the beginning, so a replay never resumes midway.
                    this.audioPlayers[trackType].setMediaTime(0L);
                    this.audioPlayers[trackType].start();
                } catch (Exception exception) {
                    stopSound();
                }
            }
        }
    }

    public final boolean saveSettings(int slot) {
        // Slots above 4 and saves while the records are still unread are refused.
        if (slot > 4 || !this.storageRead) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            // Without storageOpen an empty record "b" is written. Otherwise the order is boolean,
            // int, boolean, and a reader must follow the same order.
            if (this.storageOpen) {
                output.writeBoolean(this.audioEnabled);
                output.writeInt(this.languageIndex);
                output.writeBoolean(poundCurrency);
            }
            output.flush();
            return writeRecord(buffer.toByteArray(), "b");
        } catch (Exception exception) {
            return false;
        } finally {
            try {
                output.close();
            } catch (Exception exception) {
            }
        }
    }

    public final boolean saveProgress(int slot) {
        // While playing offline (with the online layer present) nothing is written, and the call
        // reports success.
        if (needsName() && this.playingOffline) {
            return true;
        }
        if (slot > 4 || !this.storageRead) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            if (this.storageOpen) {
                // Field order is the record format for "a"; any change must be mirrored by its
                // reader.
                output.writeUTF(new String(this.playerName));
                if (needsName()) {
                    output.writeUTF(new String(getNameChars(false)));
                    output.writeInt(this.pendingRecordScore);
                    output.writeUTF(this.pendingRecordDetails);
                }
                // writeByte keeps only the low 8 bits of the value.
                output.writeByte(GameScreen.getInstance().getPlayerAvatar());
                output.writeInt(resumeRound);
                output.writeByte(unlockedChallenge);
                output.writeInt(bankTotal);
                output.writeInt(bankAtStart);
                output.writeInt(winningAvatars);
                output.writeInt(selectedAvatar);
                for (int index = 0; index < 7; index++) {
                    output.writeInt(gameStats[index]);
                }
                for (int index = 0; index < 28; index++) {
                    output.writeBoolean(awardFlags[index]);
                }
                // This length is a short, and 0 when the array is null.
                if (GameText.statusFlags != null) {
                    output.writeShort(GameText.statusFlags.length);
                    for (int index = 0; index < GameText.statusFlags.length; index++) {
                        output.writeByte(GameText.statusFlags[index]);
                    }
                } else {
                    output.writeShort(0);
                }
                output.writeInt(GameText.recordCount);
                // When these arrays are null, neither a length nor any data is written. Their
                // lengths are single bytes, so only the low 8 bits are kept.
                if (GameText.probabilities != null) {
                    output.writeByte(GameText.probabilities.length);
                    for (int index = 0; index < GameText.probabilities.length; index++) {
                        output.writeByte(GameText.probabilities[index].length);
                        for (int item = 0; item < GameText.probabilities[index].length; item++) {
                            output.writeByte(GameText.probabilities[index][item]);
                        }
                    }
                } else {
                    // an empty block is written as a zero count, so the reader stays in step
                    output.writeByte(0);
                }
                if (GameText.charIndex != null) {
                    output.writeByte(GameText.charIndex.length);
                    for (int index = 0; index < GameText.charIndex.length; index++) {
                        output.writeByte(GameText.charIndex[index]);
                    }
                } else {
                    output.writeByte(0);
                }
                if (GameText.records != null) {
                    output.writeByte(GameText.records.length);
                    for (int index = 0; index < GameText.records.length; index++) {
                        output.writeInt(GameText.records[index]);
                    }
                } else {
                    output.writeByte(0);
                }
                // The missedQuestions count is not written, so a reader must already know it.
                for (int index = 0; index < missedQuestions.length; index++) {
                    output.writeShort(missedQuestions[index]);
                }
                output.writeInt(missedIndex);
            }
            output.flush();
            return writeRecord(buffer.toByteArray(), "a");
        } catch (Exception exception) {
            return false;
        } finally {
            try {
                output.close();
            } catch (Exception exception) {
            }
        }
    }
	
	public static GameText listFont;
	/**
	 * strings listed on screen 16
	 */
	private String appVersion;
	private String appVendor;
	private String appName;
	public boolean blinkOn;
	public int selectedRating;
	public char [] messageText;
	public GameText currentScreen;

	/**
	 * Builds the screen with the given id. Most screens end with one last item
	 * (id, row, text, args, target) added at the bottom.
	 */
	public final GameText buildScreen(int screenId){
		GameText current = currentScreen;
		int id = 0;
		int row = 0;
		char [] text = null;
		char [][] args = null;
		// Cases that break without setting target add their final item with target -1.
		int target = -1;
		switch (screenId) {
		case 0:
		case 9:
		case 18:
			return current;
		case 1: {
			setControls (1, -3, null, -2, -1, okCommand, cancelCommand);
			char [][] values = new char [1][];
			// A negative splashCountdown is shown as 0, so the value shown is never negative.
			int shown = splashCountdown;
			if (shown < 0) {
				shown = 0;
			}
			values[0] = Integer.toString (shown).toCharArray ();
			// Four texts: 77 or 79 when audioEnabled is false, 78 or 80 when it is true; the lower
			// id is used when the shown value is 1.
			int textId = audioEnabled? (shown==1? 78: 80): (shown==1? 77: 79);
			addItem (1, 0, getText (textId, lines, 1), values, -1);
			GameText screen = newScreen ();
			screen.setBlinkInterval (1000);
			return screen;
		}
		case 3: {
			licensorImage = null;
			setControls (3, -6, null, -3, -3, continueCommand, backCommand);
			char [] label;
			if (blinkOn) {
				label = getText (73, lines, 1);
			} else {
				label = "".toCharArray ();
			}
			addItem (3, 0, label, null, -1);
			GameText screen = newScreen ();
			screen.setBlinkInterval (600);
			screen.setTickInterval (10000);
			return screen;
		}
		case 4: {
			setControls (4, -7, null, -3, -3, continueCommand, backCommand);
			char [] label;
			if (blinkOn){
				label = getText (73, lines, 1);
			} else {
				label = "".toCharArray ();
			}
			addItem (4, 0, label, null, 3);
			GameText screen = newScreen ();
			screen.setBlinkInterval (600);
			screen.setTickInterval (2000);
			return screen;
		}
		case 5:
			setControls (5, -2, getText (86, lines, 1), -2, 17, selectCommand, exitCommand);
			addItem (5, 0, getText (67, lines, 1), args, -1);
			if (needsName () && !playingOffline){
				int textId;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					textId = 126;
				} else if (getGameCode ().equals ("CNG")) {
					textId = 125;
				} else {
					textId = 155;
				}
				addItem (5, 40, getText (textId, lines, 1), args, 40);
			}
			addItem (5, 2, getText (76, lines, 1), args, 8);
			// Row 1 is left out only for offline play of online games; row 40 appears only for online play
			// of an online game.
			if (!needsName () || !playingOffline) {
				addItem (5, 1, getText (70, lines, 1), args, -1);
			}
			if (getCatalogUrl () != null) {
				addItem (5, 3, getText (82, lines, 1), args, 10);
			}
			// This pending item becomes row 8, added after rows 5 and 7, so it is the last item on
			// the screen.
			target = 17;
			id = 5;
			row = 8;
			addItem (5, 5, getText (19, menuLabels, 0), args, 13);
			addItem (5, 7, getText (66, lines, 1), args, 16);
			text = getText (14, menuLabels, 0);
			break;
		case 6:
			setControls (6, -2, getText (67, lines, 1), -2, 5, selectCommand, backCommand);
			if (resumeRound > 0 ) {
				addItem (6, 0, getText (68, lines, 1), null, -1);
			}
			addItem (6, 1, getText (74, lines, 1), null, -1);
			row = 2;
			id = 6;
			text = getText (42, menuLabels, 0);
			break;
		case 7:
			id = 7;
			setControls (7, -2, getText (70, lines, 1), -2, 5, selectCommand, backCommand);
			addItem (7, 0, getText (71, lines, 1), null, -1);
			row = 1;
			text = menuLabels[41];
			break;
		case 8:
			setControls (8, -2, getText (76, lines, 1), -2, 5, selectCommand, backCommand);
			addItem (8, 1, getText (audioEnabled? 22: 23, menuLabels, 0), null, -1);
			addItem (8, 2, menuLabels[poundCurrency? 25: 24], null, -1);
			// Same condition as in case 5: the item is hidden only for offline play of online games.
			if (!needsName () || (needsName () && !playingOffline)) {
				addItem (8, 3, getText (72, lines, 1), null, -1);
			}
			return newScreen ();
		case 10:
			id = 10;
			row = 0;
			setControls (10, -3, null, -1, 5, okCommand, cancelCommand);
			text = getText (81, lines, 1);
			break;
		case 11:
		case 12:
		case 17:
			row = 0;
			// Ids 11, 12 and 17 all build the same screen, registered as 17.
			id = 17;
			setControls (17, -3, null, -1, 5, okCommand, cancelCommand);
			text = getText (88, lines, 1);
			break;
		case 13:
			return buildHelpScreen (screenId, 5);
		case 14:
		case 15:
			return buildHelpScreen (screenId, 13);
		case 16: {
			char [][] values = new char [4][];
			if (appName == null) {
				appName = MidletHolder.getMidlet ().getAppProperty ("MIDlet-Name");
			}
			// A missing property falls back to a placeholder that is kept in the field, so the
			// property is not read again.
			if (appName == null) {
				appName = "??";
			}
			values[0] = appName.toCharArray ();
			if (appVersion == null) {
				appVersion = MidletHolder.getMidlet ().getAppProperty ("MIDlet-Version");
			}
			if (appVersion == null) {
				appVersion = "?.?.?";
			}
			values[1] = appVersion.toCharArray ();
			if (appVendor == null) {
				appVendor = MidletHolder.getMidlet ().getAppProperty ("MIDlet-Vendor");
			}
			if (appVendor == null) {
				appVendor = "??";
			}
			values[2] = appVendor.toCharArray ();
			values[3] = getText (116, lines, 1);
			return buildDialog (16, -10, getText (66, lines, 1), lines, 1, 65, values, 5);
		}
		case 19:
			if (!needsName ()) {
			}
			id = 19;
			setControls (19, -3, null, -1, 5, okCommand, cancelCommand);
			row = 0;
			text = getText (83, lines, 1);
			break;
		case 20:
			text = typedName;
			// When input is not complete, a copy with '_' appended is shown, so "AB" shows as
			// "AB_"; typedName itself is not changed.
			if (!isComplete ()){
				char [] grown = new char [text.length + 1];
				System.arraycopy (text, 0, grown, 0, text.length);
				text = grown;
				grown[grown.length - 1] = '_';
			}
			id = 20;
			row = 1;
			// With no input the screen offers only backCommand; once there is input it offers
			// continueCommand and deleteCommand.
			setControls (20, -4, null, (typedName.length != 0? -1: -3), -1, typedName.length != 0? continueCommand: null, typedName.length == 0? backCommand: deleteCommand);
			addItem (20, 0, getText (43, lines, 1), null, -1);
			break;
		case 21:
			id = 21;
			row = 0;
			setControls (21, -3, null, -2, -3, continueCommand, backCommand);
			text = getText (87, lines, 1);
			break;
		case 22: {
			setControls (22, -2, getText (42, menuLabels, 0), -2, 6, selectCommand, backCommand);
			char [][] values = new char [1][];
			int last = unlockedChallenge;
			// Rows 0 to unlockedChallenge are listed, labelled 1 to unlockedChallenge+1, except
			// that when unlockedChallenge equals challengeCount the last row is dropped. With
			// unlockedChallenge 3 and challengeCount 5 this gives labels 1 to 4; with
			// unlockedChallenge 5 and challengeCount 5 it gives labels 1 to 5.
			if (last == challengeCount) {
				last--;
			}
			for (int i=0;i<=last;++i){
				values[0] = Integer.toString (i + 1).toCharArray ();
				addItem (22, i, getText (75, lines, 1), values, -1);
			}
			return newScreen ();
		}
		case 23:
			setControls (23, -11, menuLabels[41], -2, 7, selectCommand, backCommand);
			// Fourteen pairs: the even row 2*i holds name menuLabels[44+i] and the odd row 2*i+1
			// holds the state from awardFlags[i+14]. For example, i = 3 fills rows 6 and 7 and
			// reads awardFlags[17].
			for (int i=0;i<14;++i){
				addItem (23, i << 1, menuLabels[44 + i], null, -1);
				addItem (23, (i << 1) + 1, menuLabels[awardFlags[i+14]? 28: 29], null, -1);
			}
			return newScreen ();
		case 24: {
			char [][] values = new char [3][];
			// All three values and the title use the same selectedAward, which must be a valid index
			// into awardPrizes and must also stay in range after the offsets 93 and 44 are added.
			values[0] = getText (93 + selectedAward, lines, 1);
			values[1] = poundCurrency? menuLabels[27]: menuLabels[26];
			values[2] = new StringBuffer ().append ("").append (awardPrizes[selectedAward]).toString ().toCharArray ();
			return buildDialog (24, -10, menuLabels[44+selectedAward], lines, 1, 92, values, 23);
		}
		case 25: {
			char [][] noArgs = null;
			setControls (23, -11, getText (71, lines, 1), -1, 7, null, backCommand);
			addItem (25, 0, getText (107, lines, 1), noArgs, -1);
			addItem (25, 1, new StringBuffer ().append ("").append (gameStats[1]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 2, getText (108, lines, 1), noArgs, -1);
			addItem (25, 3, new StringBuffer ().append ("").append (gameStats[2]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 4, getText (109, lines, 1), noArgs, -1);
			// The percentage is the whole-number share of gameStats[1] in the pair, rounded
			// down: 1 and 2 give 33%. A zero total shows "0%" instead of dividing.
			// gameStats[1]*100 must fit in an int.
			String winRate = (gameStats[1] + gameStats[2] != 0? new StringBuffer ().append ("").append ((gameStats[1]*100)/(gameStats[1] + gameStats[2])).append ("%").toString (): "0%");
			addItem (25, 5, winRate.toCharArray (), noArgs, -1);
			addItem (25, 6, getText (110, lines, 1), noArgs, -1);
			addItem (25, 7, new StringBuffer ().append ("").append (gameStats[3]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 8, getText (111, lines, 1), noArgs, -1);
			addItem (25, 9, new StringBuffer ().append ("").append (gameStats[4]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 10, getText (112, lines, 1), noArgs, -1);
			String accuracy = (gameStats[3] + gameStats[4] != 0? new StringBuffer ().append ("").append ((gameStats[3]*100)/(gameStats[3] + gameStats[4])).append ("%").toString (): "0%");
			addItem (25, 11, accuracy.toCharArray (), noArgs, -1);
			addItem (25, 12, getText (113, lines, 1), noArgs, -1);
			addItem (25, 13, new StringBuffer ().append ("").append (gameStats[5]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 14, getText (114, lines, 1), noArgs, -1);
			addItem (25, 15, new StringBuffer ().append ("").append (gameStats[6]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 16, getText (115, lines, 1), noArgs, -1);
			id = 25;
			row = 17;
			// The final row shows unlockedChallenge over challengeCount, for example "3/5".
			text = new StringBuffer ().append ("").append (unlockedChallenge).append ("/").append (challengeCount).toString ().toCharArray ();
			break;
		}
		case 26:
			id = 26;
			setControls (26, -3, null, -1, 8, okCommand, cancelCommand);
			row = 0;
			text = getText (91, lines, 1);
			break;
		default:
			if (!needsName ()) {
				return current;
			}
			switch (screenId) {
			case 27: {
				// cancelCommand is offered only while cancelScreen is not -1.
				setControls (27, -3, null, -3, (cancelScreen != -1? -1: -3), null, cancelScreen == -1? null: cancelCommand);
				addItem (27, 0, menuLabels[58], getWaitMarker (false), -1);
				GameText screen = newScreen ();
				screen.setTickInterval (60000);
				screen.setBlinkInterval (100);
				return screen;
			}
			case 28:
				setControls (28, -2, getText (141, lines, 1), -1, -3, selectCommand, backCommand);
				id = 28;
				row = 1;
				addItem (28, 0, new StringBuffer ().append (new String (getText (117, lines, 1))).append (" ").append (new String (getNameChars (true))).toString ().toCharArray (), null, -1);
				text = getText (142, lines, 1);
				break;
			case 29: {
				setControls (29, -2, getText (140, lines, 1), -1, -3, selectCommand, backCommand);
				int textId;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					textId = 119;
				} else if (getGameCode ().equals ("CNG")) {
					textId = 118;
				} else {
					textId = 156;
				}
				addItem (29, 0, getText (textId, lines, 1), null, -1);
				id = 29;
				row = 1;
				text = getText (142, lines, 1);
				break;
			}
			case 30: {
				// Games other than CNG, SPR and NXT get a two-row screen with the selection on
				// index 0. CNG, SPR and NXT also show typedPassword in rows 3 and 4.
				if (!getGameCode ().equals ("CNG") && !getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT")) {
					char [] shown = typedName;
					if (!isComplete ()){
						char [] grown = new char [shown.length + 1];
						System.arraycopy (shown, 0, grown, 0, shown.length);
						grown[grown.length - 1] = '_';
						shown = grown;
					}
					char [] title = getText (120, lines, 1);
					setControls (30, -4, title, -1, -1, typedName.length != 0? continueCommand: null, typedName.length == 0? backCommand: deleteCommand);
					addItem (30, 1, getText (121, lines, 1), null, -1);
					addItem (30, 2, shown, null, -1);
					GameText screen = newScreen ();
					screen.setIndex (0);
					return screen;
				}
				char [] shown = typedName;
				if (!isComplete ()){
					char [] grown = new char [shown.length + 1];
					System.arraycopy (shown, 0, grown, 0, shown.length);
					grown[grown.length - 1] = '_';
					shown = grown;
				}
				char [] shownPassword = typedPassword;
				char [] title = getText (120, lines, 1);
				char [][] noArgs = null;
				setControls (30, -4, title, -1, -1, typedName.length != 0? selectCommand: null, typedName.length == 0? backCommand: deleteCommand);
				addItem (30, 1, getText (121, lines, 1), noArgs, -1);
				if (shown.length == 0) {
					shown = new char [0];
				}
				addItem (30, 2, shown, noArgs, -1);
				addItem (30, 3, getText (122, lines, 1), noArgs, -1);
				if (shownPassword.length == 0) {
					shownPassword = new char [0];
				}
				addItem (30, 4, shownPassword, noArgs, -1);
				return newScreen ();
			}
			case 31: {
				if (!getGameCode ().equals ("CNG") && !getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT")) {
					return current;
				}
				char [] source = typedPassword;
				// The answer always gets a trailing '_' here, even when it is empty, so an empty
				// answer shows as "_".
				char [] shownPassword = new char [source.length + 1];
				System.arraycopy (source, 0, shownPassword, 0, source.length);
				shownPassword[shownPassword.length - 1] = '_';
				char [] shown = typedName;
				char [] title = getText (120, lines, 1);
				char [][] noArgs = null;
				setControls (31, -5, title, -1, -1, typedPassword.length == 0? null: selectCommand, typedPassword.length != 0? deleteCommand: backCommand);
				addItem (31, 1, getText (121, lines, 1), noArgs, -1);
				if (shown.length == 0) {
					shown = new char [0];
				}
				addItem (31, 2, shown, noArgs, -1);
				addItem (31, 3, getText (122, lines, 1), noArgs, -1);
				if (shownPassword.length == 0) {
					shownPassword = new char [0];
				}
				addItem (31, 4, shownPassword, noArgs, -1);
				GameText screen = newScreen ();
				screen.setIndex (3);
				return screen;
			}
			case 32:
				target = 30;
				text = messageText;
				// errorCode from -39 to 0 replaces messageText with a game-specific text and
				// clears the target. -42 shows text 176 with the argument "12". Any other code
				// shows messageText and targets screen 30.
				if (errorCode <= 0 && errorCode > -40) {
					target = -1;
					if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
						text = getText (124, lines, 1);
					} else if (getGameCode ().equals ("CNG")) {
						text = getText (123, lines, 1);
					} else {
						text = getText (157, lines, 1);
					}
				} else if (errorCode == -42) {
					text = getText (176, lines, 1);
					args = new char [1][];
					args[0] = "12".toCharArray ();
				}
				row = 0;
				setControls (32, -3, null, -2, -3, continueCommand, null);
				id = 32;
				break;
			case 33: {
				setControls (33, -3, null, -2, -3, continueCommand, null);
				int textId;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					textId = 144;
				} else if (getGameCode ().equals ("CNG")) {
					textId = 143;
				} else if (getGameCode ().equals ("IPC")) {
					textId = 158;
				} else {
					return newScreen ();
				}
				addItem (33, 0, getText (textId, lines, 1), null, -1);
				return newScreen ();
			}
			case 34:
				id = 34;
				setControls (34, -3, null, -2, -3, continueCommand, backCommand);
				text = messageText;
				row = 0;
				break;
			case 35: {
				int lastText;
				// IPC fills only rows 5 to 8, while the other games fill rows 0 to 8; every game
				// ends with row 9.
				if (getGameCode ().equals ("IPC")) {
					char [][] noArgs = null;
					setControls (35, -2, getText (136, lines, 1), -2, 40, selectCommand, backCommand);
					addItem (35, 5, getText (159, lines, 1), noArgs, -1);
					addItem (35, 6, getText (160, lines, 1), noArgs, -1);
					addItem (35, 7, getText (161, lines, 1), noArgs, -1);
					lastText = 163;
					addItem (35, 8, getText (162, lines, 1), noArgs, -1);
				} else if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					setControls (35, -2, getText (136, lines, 1), -2, 40, selectCommand, backCommand);
					char [][] noArgs = null;
					addItem (35, 0, getText (164, lines, 1), noArgs, -1);
					addItem (35, 1, getText (165, lines, 1), noArgs, -1);
					addItem (35, 2, getText (166, lines, 1), noArgs, -1);
					addItem (35, 3, getText (167, lines, 1), noArgs, -1);
					addItem (35, 4, getText (168, lines, 1), noArgs, -1);
					addItem (35, 5, getText (169, lines, 1), noArgs, -1);
					addItem (35, 6, getText (170, lines, 1), noArgs, -1);
					addItem (35, 7, getText (171, lines, 1), noArgs, -1);
					addItem (35, 8, getText (172, lines, 1), noArgs, -1);
					lastText = 173;
				} else {
					char [][] noArgs = null;
					setControls (35, -2, getText (136, lines, 1), -2, 40, selectCommand, backCommand);
					addItem (35, 0, getText (145, lines, 1), noArgs, -1);
					addItem (35, 1, getText (146, lines, 1), noArgs, -1);
					addItem (35, 2, getText (147, lines, 1), noArgs, -1);
					addItem (35, 3, getText (148, lines, 1), noArgs, -1);
					addItem (35, 4, getText (149, lines, 1), noArgs, -1);
					addItem (35, 5, getText (150, lines, 1), noArgs, -1);
					addItem (35, 6, getText (151, lines, 1), noArgs, -1);
					addItem (35, 7, getText (152, lines, 1), noArgs, -1);
					addItem (35, 8, getText (153, lines, 1), noArgs, -1);
					lastText = 154;
				}
				addItem (35, 9, getText (lastText, lines, 1), null, -1);
				GameText screen = newScreen ();
				// Only CNG starts with the selection on index 5.
				if (getGameCode ().equals ("CNG")) {
					screen.setIndex (5);
				}
				return screen;
			}
			case 36: {
				// The text id is firstText plus the selected row, so SPR and NXT row 2 gives 166,
				// and IPC rows 5 to 8 give 159 to 162.
				int ratingIndex = selectedRating;
				int firstText;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					firstText = 164;
				} else if (getGameCode ().equals ("IPC")) {
					firstText = 159;
					// the IPC rating list starts at row 5
					ratingIndex -= 5;
				} else {
					firstText = 145;
				}
				args = new char [1][];
				args[0] = getText (firstText + ratingIndex, lines, 1);
				setControls (36, -3, null, -2, 35, continueCommand, backCommand);
				id = 36;
				row = 0;
				text = getText (137, lines, 1);
				break;
			}
			case 37:
				setControls (37, -3, null, -2, -3, continueCommand, backCommand);
				row = 0;
				id = 37;
				text = getText (138, lines, 1);
				break;
			case 38:
				id = 38;
				setControls (38, -3, null, -2, -3, continueCommand, backCommand);
				row = 0;
				text = getText (133, lines, 1);
				break;
			case 39: {
				if (scoreBoard.itemCount != 0) {
					setControls (39, -9, getText (132, lines, 1), -3, 40, null, backCommand);
					int entryTotal = scoreBoard.itemCount;
					StringBuffer buffer = new StringBuffer ();
					for (int i=0;i<entryTotal;++i){
						buffer.setLength (0);
						buffer.append (i + 1);
						buffer.append (". ");
						buffer.append (scoreBoard.names[i]);
						char [] line = buffer.toString ().toCharArray ();
						// Entry i uses two rows: its numbered name on row 2*i and its score on row
						// 2*i+1.
						int itemRow = i << 1;
						// long names are cut and end with an ellipsis
						StringBuffer clipped = new StringBuffer ();
						// A line longer than 15 chars keeps its first 15 - ellipsisLength chars
						// and then the ellipsis; a line of 15 chars or fewer is kept whole.
						if (line.length > 15) {
							clipped.append (line, 0, 15 - GameText.ellipsisLength);
							clipped.append (GameText.ellipsisChars);
						} else if (line.length > 0) {
							clipped.append (line, 0, line.length);
						}
						addItem (39, itemRow, clipped.toString ().toCharArray (), null, -1);
						buffer.setLength (0);
						buffer.append (scoreBoard.scores[i]);
						addItem (39, (i << 1) + 1, buffer.toString ().toCharArray (), null, -1);
					}
				} else {
					setControls (39, -9, getText (132, lines, 1), -3, 40, null, backCommand);
					addItem (39, 0, getText (139, lines, 1), null, -1);
				}
				char [][] values;
				char [] footer;
				// A position of 0 selects footer 175 with no arguments; any other position is
				// passed as an argument to footer 174.
				if (scoreBoard.frameIndex != 0) {
					values = new char [1][];
					values[0] = new StringBuffer ().append ("").append (scoreBoard.frameIndex).toString ().toCharArray ();
					footer = getText (174, lines, 1);
				} else {
					footer = getText (175, lines, 1);
					values = null;
				}
				// The footer goes into playerRankLines, wrapped to screenWidth, rather than becoming an
				// item.
				playerRankLines = wrapText (font, footer, screenWidth, values);
				return newScreen ();
			}
			case 40: {
				int textId;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					textId = 126;
				} else if (getGameCode ().equals ("CNG")) {
					textId = 125;
				} else {
					textId = 155;
				}
				char [][] noArgs = null;
				setControls (40, -2, getText (textId, lines, 1), -2, 5, selectCommand, backCommand);
				addItem (40, 0, getText (127, lines, 1), noArgs, -1);
				addItem (40, 1, getText (130, lines, 1), noArgs, -1);
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT") || getGameCode ().equals ("CNG")) {
					addItem (40, 3, getText (128, lines, 1), noArgs, -1);
				}
				// For SPR, row 2 is added after row 3, so the order of adding differs from the row
				// order.
				if (getGameCode ().equals ("SPR")) {
					addItem (40, 2, getText (131, lines, 1), noArgs, -1);
				}
				return newScreen ();
			}
			case 41:
				if (!getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT") && !getGameCode ().equals ("CNG")) {
					return current;
				}
				id = 42;
				row = 0;
				setControls (41, -3, null, -2, -3, continueCommand, backCommand);
				text = getText (129, lines, 1);
				break;
			case 42: {
				if (!getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT") && !getGameCode ().equals ("CNG")) {
					return current;
				}
				setControls (42, -3, getText (128, lines, 1), -3, 40, null, backCommand);
				StringBuffer buffer = new StringBuffer ();
				buffer.insert (0, getText (134, lines, 1));
				buffer.append ("\n\n");
				// The first entry is preceded by a space and later ones by a comma with no space.
				// Entries "a" and "b" give the text, a blank line, then " a,b".
				for (int i=0;i<onlinePlayers.size ();++i){
					String entry = (String)onlinePlayers.elementAt (i);
					if (i == 0) {
						buffer.append (' ');
					} else {
						buffer.append (',');
					}
					buffer.append (entry);
				}
				row = 0;
				id = 42;
				text = new char [buffer.length ()];
				buffer.getChars (0, buffer.length (), text, 0);
				break;
			}
			case 43:
				if (!getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT") && !getGameCode ().equals ("CNG")) {
					return current;
				}
				id = 43;
				row = 0;
				setControls (43, -3, null, -3, 40, null, backCommand);
				text = getText (135, lines, 1);
				break;
			case 48:
				id = 48;
				setControls (48, -3, null, -2, -3, continueCommand, null);
				row = 0;
				text = menuLabels[60];
				break;
			default:
				return current;
			}
			break;
		}
		// Shared tail for every case that breaks: the pending item is added and the screen is
		// built.
		addItem (id, row, text, args, target);
		return newScreen ();
	}
public static GameText buttonSprites;
public static GameText lozengeSprite;
public char[] currentLine;

/**
 * Tries each language file in turn and returns the lines of the given section from the first one
 * that reads; the index of that file is passed to setLanguage.
 */
public final char[][] loadLocalizedStrings(int section) {
char[][] strings = null;

int i = 0;
// try each language file in turn until one can be read
while(i < 45) {
char[][] linesSoFar = null;
// Every entry in this string is exactly 9 characters, so i steps by 9 and i / 9 gives the language
// index 0 to 4.
String langFile = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(i, i + 9);

try {
DataInputStream in = GameText.openResource(langFile);

try {
// the file starts with a table of (first, end) line indices per section
sectionBounds = new int[in.readShort() * 2];

for(int k = 0; k < sectionBounds.length; ++k) {
sectionBounds[k] = in.readInt();
}

int lineNumber = 0;
int start = sectionBounds[section * 2];
int end = sectionBounds[section * 2 + 1];
strings = new char[end - start][];
int stored = 0;

// readUTF ends the loop by throwing at the end of the file
while(true) {
// linesSoFar follows strings here so that the catch keeps the lines read once the end of file is reached. A
// failure before this point leaves linesSoFar null, and the next file is tried.
linesSoFar = strings;
String line = in.readUTF();
if(line == null) {
break;
}

if(lineNumber >= start && lineNumber < end) {
strings[stored] = line.toCharArray();
++stored;
}

++lineNumber;
}
} finally {
in.close();
}
} catch (Exception e) {
strings = linesSoFar;
}

if(strings != null) {
this.setLanguage(i / 9);
// Together with the += 9 below, this takes i past 45 and ends the search.
i = 45;
}

i += 9;
}

return strings;
}

/**
 * Fills the next 8-short slot, moving the cursor first and capping it at slot 4. Example: height
 * 10, lineHeight 3, lineCount 7 stores 3 at +1 and 4 at +2.
 */
public final void storeSlot(int height, int lineCount, int lineHeight, int vertical, boolean paged) {
this.sliderCursor = Math.min(this.sliderCursor + 1, 4);
int i = 8 * this.sliderCursor;
short value;
// A zero lineHeight skips the division and zeroes both derived fields.
if(lineHeight != 0) {
this.sliderData[i + 1] = (short)(height / lineHeight);
value = (short)(lineCount - this.sliderData[i + 1]);
this.sliderData[i + 2] = value;
} else {
value = 0;
this.sliderData[i + 2] = 0;
this.sliderData[i + 1] = value;
}

value = (short)lineHeight;
this.sliderData[i + 3] = value;
value = (short)lineCount;
this.sliderData[i + 4] = value;
this.sliderData[i + 0] = 0;
this.sliderData[i + 5] = 0;
short flag;
if(!paged) {
flag = 0;
} else {
flag = 1;
}

this.sliderData[i + 7] = flag;
this.sliderData[i + 6] = (short)vertical;
}

/**
 * Clamps the rectangle to the drawing window. Example: clipLeft 10, x 4, width 20 gives x 10,
 * width 14. A rectangle that ends up negative in size becomes an empty clip at 0,0.
 */
public static final void setClipRegion(int x, int y, int width, int height) {
if(x < clipLeft) {
width -= clipLeft - x;
x = clipLeft;
}

int top;
if(y >= clipTop) {
top = y;
} else {
top = clipTop;
height -= clipTop - y;
}

if(x + width > clipLeft + clipWidth) {
width = clipLeft + clipWidth - x;
}

if(top + height > clipTop + clipHeight) {
height = clipTop + clipHeight - top;
}

if(width < 0 || height < 0) {
top = x = 0;
height = 0;
width = 0;
}

saveViewport(x, top, width, height);
}

/**
 * Applies the same clamping as setClipRegion, but straight to g.
 */
public static final void clip(Graphics g, int x, int y, int width, int height) {
if(x < clipLeft) {
width -= clipLeft - x;
x = clipLeft;
}

int top;
if(y < clipTop) {
top = clipTop;
height -= clipTop - y;
} else {
top = y;
}

if(x + width > clipLeft + clipWidth) {
width = clipLeft + clipWidth - x;
}

if(top + height > clipTop + clipHeight) {
height = clipTop + clipHeight - top;
}

if(width < 0 || height < 0) {
top = x = 0;
height = 0;
width = 0;
}

g.setClip(x, top, width, height);
}

/**
 * Items base+0 to base+3 are the corners and base+4 and base+5 are the sides; highlighted panels
 * use the second set of 8. Returns the height actually used, which may be larger than the one
 * asked for.
 */
public static final int drawPanel(Graphics g, int x, int y, int width, int height, boolean highlighted) {
int base;
if(!highlighted) {
base = 0;
} else {
base = 8;
}

buttonSprites.itemCount = base + 0;
// Here getWidth serves as an item's horizontal size and getHeight as its vertical size.
int cornerHeight = buttonSprites.getHeight();
int lineLeft = x + buttonSprites.getWidth();
int sideY = y + buttonSprites.getHeight();
buttonSprites.itemCount = base + 4;
int sideHeight = buttonSprites.getHeight();
buttonSprites.itemCount = base + 3;
int bottomHeight = buttonSprites.getHeight();
// A height with room for only part of a side piece is raised so one whole side piece fits.
if(height > cornerHeight + bottomHeight && height < cornerHeight + sideHeight + bottomHeight) {
height = cornerHeight + sideHeight + bottomHeight;
}

int right = x + width - buttonSprites.getWidth();
int bottom = y + height - buttonSprites.getHeight();
int sideEnd = bottom - buttonSprites.getHeight();
buttonSprites.itemCount = base + 0;
buttonSprites.drawAt(g, x, y);
buttonSprites.itemCount = base + 1;
buttonSprites.drawAt(g, right, y);
buttonSprites.itemCount = base + 2;
buttonSprites.drawAt(g, x, bottom);
buttonSprites.itemCount = base + 3;
buttonSprites.drawAt(g, right, bottom);
g.setColor(16777215);
g.drawLine(lineLeft, y, right, y);
g.setColor(0);
g.drawLine(lineLeft, y + 1, right, y + 1);
g.setColor(0);
int lowerY = y + height - 1;
g.drawLine(lineLeft, lowerY, right, lowerY);
g.setColor(16777215);
g.drawLine(lineLeft, lowerY - 1, right, lowerY - 1);

// horizontal gradient from the panel colour towards black, drawn from both edges inwards
int span = right - lineLeft;
// The gradient divides by steps, so lineLeft and right must be at least 2 pixels apart.
int steps = span >> 1;
int beginColor;
if(!highlighted) {
// 11336 is 0x002C48: red 0, green 44, blue 72.
beginColor = 11336;
} else {
beginColor = 11937835;
}

int greenChannel = 0;
int beginGreen = (beginColor & 0xff00) >> 8;
int[] colors = new int[steps];
int beginBlue = beginColor & 0xff;
int beginRed = (beginColor & 0xff0000) >> 16;
int endColor = 0;
// Steps are in 12-bit fixed point so that small per-column changes add up without rounding to
// zero.
int redStep = ((endColor >> 16) - beginRed << 12) / steps;
int greenStep = ((endColor >> 8) - beginGreen << 12) / steps;
int blueStep = (endColor - beginBlue << 12) / steps;
int redChannel = 0;
int blueChannel = 0;

for(int k = 0; k < steps; ++k) {
colors[k] = (beginRed + (redChannel >> 12) << 16) + (beginGreen + (greenChannel >> 12) << 8) + (beginBlue + (blueChannel >> 12));
greenChannel += greenStep;
redChannel += redStep;
blueChannel += blueStep;
}

int lineRight = lineLeft + span;
int top = y + 2;
int lineBottom = top + (height - 5);

for(int k = 0; k < colors.length; ++k) {
g.setColor(colors[k]);
g.drawLine(lineLeft, top, lineLeft, lineBottom);
++lineLeft;
g.drawLine(lineRight, top, lineRight, lineBottom);
--lineRight;
}

// The middle column or columns left after the loop get the last gradient colour.
g.drawLine(lineLeft, top, lineLeft, lineBottom);
g.drawLine(lineRight, top, lineRight, lineBottom);

if(bottom > sideY) {
// Side pieces tile downwards, and the last one is placed flush with the bottom corner, overlapping
// the previous one if needed.
do {
buttonSprites.itemCount = base + 4;
buttonSprites.drawAt(g, x, sideY);
buttonSprites.itemCount = base + 5;
buttonSprites.drawAt(g, right, sideY);
sideY += buttonSprites.getHeight();
} while(sideY < sideEnd);

int lastY = bottom - buttonSprites.getHeight();
buttonSprites.itemCount = base + 4;
buttonSprites.drawAt(g, x, lastY);
buttonSprites.itemCount = base + 5;
buttonSprites.drawAt(g, right, lastY);
}

return height;
}

/**
 * Replaces "$n" (one digit, n below substitutions.length) with substitutions[n], then wraps to
 * maxWidth. Text with no characters comes back as a single empty line.
 */
public final char[][] wrapText(GameText font, char[] text, int maxWidth, char[][] substitutions) {
if(substitutions != null && substitutions.length > 0) {
// replace each "$n" with substitutions[n]
boolean afterDollar = false;
int length = text.length;
StringBuffer sb = new StringBuffer();
int start = 0;

for(int k = 0; k < length; ++k) {
char ch = text[k];
if(ch != '$') {
if(afterDollar && ch >= '0' && ch <= '9' && ch - 48 < substitutions.length) {
// Minus one leaves out the '$'.
int copyLength = k - 1 - start;
if(text.length != 0) {
sb.append(text, start, copyLength);
}

char[] replacement = substitutions[ch - 48];
if(replacement.length != 0) {
sb.append(replacement, 0, replacement.length);
}

start = k + 1;
}
afterDollar = false;
} else {
afterDollar = true;
}
}

int rest = length - start;
if(text.length != 0) {
sb.append(text, start, rest);
}

text = new char[sb.length()];
if(sb.length() != 0) {
sb.getChars(0, sb.length(), text, 0);
}
}

int length = text.length;
Vector result = new Vector(10);
if(text.length != 0) {
int lineStart = 0;
StringBuffer lineBuffer = new StringBuffer();
char[] dashArr = new char[]{'-'};
int dashWidth = font.measureText(dashArr, 0, dashArr.length);
int lastSpace = 0;
int lastSpaceLength = 0;

for(int pos = 0; pos < length; ++pos) {
char ch = text[pos];
boolean lineDone = false;
// Newlines, U+0082 break marks and U+00AD soft hyphens are never copied into the line.
if(ch != '\n' && ch != '\u0082' && ch != '\u0082' && ch != '\u00ad') {
lineBuffer.append(ch);
}

if(ch == ' ' || pos == length - 1 || ch == '\n') {
int num = lineBuffer.length();
if(ch == ' ') {
// A trailing space is not measured.
--num;
}

char[] sub = new char[num];
if(num != 0) {
lineBuffer.getChars(0, num, sub, 0);
}

if(font.measureText(sub, 0, num) > maxWidth) {
if(lastSpace == 0) {
// no space on this line: break at a break mark or a soft hyphen
boolean breakFound = false;
int tail = 0;

for(int back = 0; back < pos - lineStart - lastSpace; ++back) {
char mark = text[pos - back];
if(mark != '\u0082' && mark != '\u0082' && mark != '\u00ad') {
++tail;
} else if(mark == '\u00ad') {
// At a soft hyphen the break is taken only if the added '-' still fits.
if(font.measureText(sub, 0, lineBuffer.length() - tail) <= maxWidth - dashWidth) {
breakFound = true;
lineBuffer.delete(lineBuffer.length() - tail, lineBuffer.length());
lineBuffer.append('-');
pos -= back;
break;
}
} else if(font.measureText(sub, 0, lineBuffer.length() - tail) <= maxWidth) {
pos -= back;
lineBuffer.delete(lineBuffer.length() - tail, lineBuffer.length());
breakFound = true;
break;
}
}

if(!breakFound) {
// cut the word where it stops fitting
for(int cut = lastSpace; cut < lineBuffer.length() - lastSpaceLength - 1; ++cut) {
if(font.measureText(sub, 0, cut) > maxWidth) {
lineBuffer.delete(cut - 1, pos - lineStart + 1);
pos = lineStart + (cut - 1) - 1;
}
}
}
} else {
lineBuffer.delete(lastSpaceLength, lineBuffer.length());
// Goes back to the last space; the loop increment then resumes just after it.
pos = lastSpace;
}

lineDone = true;
} else if(pos != length - 1 && ch != '\n') {
lastSpaceLength = lineBuffer.length() - 1;
lastSpace = pos;
} else {
lineDone = true;
}
}

if(lineDone) {
int num = lineBuffer.length();
char[] line = new char[num];
if(num != 0) {
lineBuffer.getChars(0, num, line, 0);
}

lineBuffer = new StringBuffer();
result.addElement(line);
lastSpace = 0;
lastSpaceLength = 0;
lineStart = pos + 1;
}
}
} else {
result.addElement(text);
}

char[][] lines = new char[result.size()][];

for(int i = 0; i < result.size(); ++i) {
lines[i] = (char[])result.elementAt(i);
}

return lines;
}

public final int drawLines(Graphics g, GameText font, char[][] lines, int x, int y, int width, int first, int maxLines, boolean centered, int spacing) {
int total = lines.length;

// Returns the y just below the last line drawn; anchor 20 is TOP | LEFT.
for(int i = 0; first < total && i < maxLines; y += font.getFontHeight() + spacing) {
this.currentLine = lines[first];
int lineX = centered?x + (width - font.measureText(this.currentLine, 0, this.currentLine.length) >> 1):x;
++i;
++first;
font.drawText(g, this.currentLine, 0, this.currentLine.length, lineX, y, Graphics.TOP | Graphics.LEFT);
}

return y;
}

public final void drawSoftKeys(Graphics g, char[] left, char[] right) {
g.setColor(16777215);
if(left != null) {
int y = this.screenHeight - 1;
int textHeight;
if(left.length == 1) {
textHeight = this.font.getCharHeight(left[0]);
} else {
textHeight = this.font.getFontHeight();
}

this.font.drawText(g, left, 0, left.length, 1, y - textHeight, Graphics.TOP | Graphics.LEFT);
}

if(right != null) {
int y = this.screenHeight - 1;
if(right.length == 1) {
y -= this.font.getCharHeight(right[0]);
} else {
y -= this.font.getFontHeight();
}

this.font.drawText(g, right, 0, right.length, this.screenWidth - this.font.measureText(right, 0, right.length) - 1, y, Graphics.TOP | Graphics.LEFT);
}

}

public final int drawButton(Graphics g, int type, int x, int y, String label, boolean pressed, boolean alternate) {
GameText sprites;
int enabledSpriteIdx;
switch(type) {
case 0:
enabledSpriteIdx = 0;
sprites = lozengeSprite;
break;
case 1:
enabledSpriteIdx = 2;
sprites = lozengeSprite;
break;
case 2:
sprites = lozengeSprite;
enabledSpriteIdx = 4;
break;
default:
sprites = lozengeSprite;
enabledSpriteIdx = 4;
break;
}

sprites.itemCount = enabledSpriteIdx;
if(pressed) {
// A pressed button uses the item after its normal one.
lozengeSprite.itemCount++;
}

if(alternate && type == 2) {
// For type 2 the alternate look overrides the pressed item.
lozengeSprite.itemCount = 6;
}

int buttonWidth = lozengeSprite.getWidth();
// With a null g this only measures and returns the button width.
if(g != null) {
lozengeSprite.drawAt(g, x, y);
if(label != null) {
char[] chars = label.toCharArray();
int dstX = x + (buttonWidth - this.font.measureText(chars, 0, chars.length) >> 1) + 0;
int dstY = y + Math.abs(lozengeSprite.getHeight() - this.font.getFontHeight() >> 1) + 0;
this.font.drawText(g, chars, 0, chars.length, dstX, dstY, Graphics.TOP | Graphics.LEFT);
}
}

return buttonWidth;
}

public final int drawValueItem(Graphics g, int x, int y, int width, boolean highlighted, String text, String value) {
// A value equal to text line 28 is drawn as a button sprite rather than as plain text.
boolean valueIsMark = value.equals(new String(this.getTextLines()[28]));
int innerWidth = width - 12;
int half = innerWidth >> 1;
// Text wraps to three quarters of the inner width. Example: width 112 gives an inner width of 100
// and a text width of 75.
int textWidth = half + (half >> 1);
char[][] lines = this.wrapText(this.font, text.toCharArray(), textWidth, null);
// Lines are spaced 3 pixels apart, with no gap after the last.
int textHeight = lines.length * (this.font.getFontHeight() + 3) - 3;
int textX = x + 6;
char[] valueChars = value.toCharArray();
int valueWidth = this.font.measureText(valueChars, 0, valueChars.length);
int valueHeight = this.font.getFontHeight();
if(valueIsMark) {
lozengeSprite.itemCount = 4;
valueHeight = lozengeSprite.getHeight();
valueWidth = markLozengeWidth;
}

int boxHeight;
if(textHeight <= valueHeight) {
boxHeight = valueHeight;
} else {
boxHeight = textHeight;
}

boxHeight += 4;
if(g != null) {
drawPanel(g, x, y, width, boxHeight, highlighted);
this.drawLines(g, this.font, lines, textX, y + (boxHeight - textHeight >> 1) + 0, textWidth, 0, lines.length, false, 3);
if(valueIsMark) {
this.drawButton(g, 2, textX + (innerWidth - valueWidth), y + (boxHeight - valueHeight >> 1) + 0, value, false, false);
return boxHeight;
}

this.font.drawText(g, valueChars, 0, valueChars.length, textX + (innerWidth - valueWidth), y + (boxHeight - valueHeight >> 1) + 0, Graphics.TOP | Graphics.LEFT);
}

return boxHeight;
}


///////////////////////////////////////////////////////////////////////////////////////////////////////150
// Draws a panel holding an optional icon and a block of wrapped text; returns the panel height
private int drawTextItem(Graphics g, int x, int y, int width, boolean highlighted, String text, char[][] args, boolean centered, int record) {
   int iconIndex = 0;
   // Twelve pixels of border, six on each side, come off the width before any icon or text space
   // is taken.
   int textWidth = width - 12;      // Even number for borders
   int iconX = x + 6;
   int iconHeight = 0;
   int textX;

   // An index of -1 means no icon; otherwise 38 pixels of the row go to the icon column.
   if (record != -1) {
      // Records are nine ints each, and the third one selects the entry in contestantSprites.
      iconIndex = 0 + GameText.records[record * 9 + 2];
      // itemCount is reset before the icon's height is read and before it is drawn.
      contestantSprites[iconIndex].itemCount = 0;
      textWidth = textWidth - 38;
      textX = iconX + 38;
      iconHeight = contestantSprites[iconIndex].getHeight();
   } else {
      textX = iconX;
   }
   textX = textX + 6;

   int lineWidth = textWidth - 6;
   char[][] wrappedLines = wrapText(listFont, text.toCharArray(), lineWidth, args);
   // One pixel of spacing between lines, none after the last: 3 lines of a 10-pixel font give
   // 3*11-1 = 32.
   int textHeight = wrappedLines.length * (listFont.getFontHeight() + 1) - 1;
   int contentHeight;
   if (iconHeight > textHeight) {
      contentHeight = iconHeight;
   } else {
      contentHeight = textHeight;
   }

   int boxHeight = contentHeight + 4; // Box 2 pixels larger on each side
   // With a null Graphics nothing is drawn and only the height is returned, so the same call can
   // measure a row.
   if (g != null) {
      drawPanel(g, x, y, width, boxHeight, highlighted);
      int clipHeight  = boxHeight - 4;
      if (record != -1) {
         // The clip keeps a taller icon inside the 2-pixel inset of the panel.
         setClipRegion(iconX, y + 2, contestantSprites[iconIndex].getWidth(), clipHeight);
         contestantSprites[iconIndex].drawRaw(g, iconX, y + 2);
         restoreViewport();
      }
      
      if (wrappedLines.length == 1) {
         // Text is centred vertically: a box of 46 and text of 32 put it 7 pixels below y.
         drawLines(g, listFont, wrappedLines, textX, y + ((boxHeight - textHeight) >> 1) + 0, lineWidth, 0, wrappedLines.length, centered, 1);
         return boxHeight;
      }
      drawLines(g, listFont, wrappedLines, textX, y + ((boxHeight - textHeight) >> 1)    , lineWidth, 0, wrappedLines.length, centered, 1);
   }
   return boxHeight;
}
///////////////////////////////////////////////////////////////////////////////////////////////////////174
// Draws a panel with an optional icon, a label and three value bars scaled against their maxima; returns the panel height
private int drawBarItem(Graphics g, int x, int y, int width, boolean highlighted, int record, String label, int points, int hits, int misses) {
   int rectWidth      = width - 12;
   int iconX          = x + 6;
   int iconIndex     = 0; // Index of the icon
   int labelX;
   if (record != -1) {
      rectWidth = rectWidth - 42;
      iconIndex = 0 + GameText.records[record * 9 + 2];
      contestantSprites[iconIndex].itemCount = 0;
      labelX = iconX + 42;
   } else {
      labelX = iconX;
   }
   // The label is measured as a single line, and the row is never shorter than 42 pixels so both
   // bar rows fit.
   int h = 1 * (listFont.getFontHeight() + 1) - 1;
   if (42 > h) {
      h = 42;
   }
   int boxHeight = h + 4;
   if (g != null) {
      drawPanel(g, x, y, width, boxHeight, highlighted);
      int clipHeight = boxHeight - 4;
      if (record != -1) {
         setClipRegion(iconX, y + 2, contestantSprites[iconIndex].getWidth(), clipHeight);
         contestantSprites[iconIndex].drawRaw(g, iconX, y + 2);
         restoreViewport();
      }
      // The first row is centred on the line a quarter of the way down the box, the second on the
      // line three quarters down.
      int labelY = y + ((boxHeight >> 2) - (listFont.getFontHeight() >> 1));
      char[][] labelLines = wrapText(listFont, label.toCharArray(), rectWidth, null);
      drawLines(g, listFont, labelLines, labelX + 0, labelY, rectWidth, 0, labelLines.length, false, 1);

      int columnX = labelX + (rectWidth >> 1) + 2;
      int barX = columnX + 2 + markLozengeWidth;
      int maxBarWidth = labelX + rectWidth - barX;
      int barWidth = 0;
      int barThickness = listFont.getFontHeight() >> 1;
      int buttonY = labelY + 0;
      // This parses as (11 - barThickness) >> 1 and centres the bar on an 11-pixel button row: a
      // 12-pixel font gives a thickness of 6 and an offset of 2.
      int barY = buttonY + (11 - barThickness >> 1);
      drawButton(g, 2, columnX, buttonY, new String(menuLabels[28]), false, false);

      // Hits bar (green)
      if (GameText.maxValue(8) > 0) {
         // Bar width scales linearly: maxBarWidth = 60, hits 25 and maximum 100 give 15.
         barWidth = maxBarWidth * hits / GameText.maxValue(8);
      }
      if (barWidth == 0) {
         barWidth = 1;
      }
      g.setColor(0x49969D);
      g.fillRect(barX, barY, barWidth, barThickness);

      // Second row
      int secondRowY = y + (boxHeight >> 1) + ((boxHeight >> 2) - (listFont.getFontHeight() >> 1));
      int secondBarY = secondRowY + (11 - barThickness >> 1);
      drawButton(g, 2, columnX, secondRowY, new String(menuLabels[29]), true, false);

      // Misses bar (red)
      barWidth = 0;
      if (GameText.maxValue(7) > 0) {
         barWidth = maxBarWidth * misses / GameText.maxValue(7);
      }
      if (barWidth == 0) {
         barWidth = 1;
      }
      g.setColor(0xF84146);
      g.fillRect(barX, secondBarY, barWidth, barThickness);

      int currencyTextId;
      if (poundCurrency) {
         currencyTextId = 27;
      } else {
         currencyTextId = 26;
      }
      int textX = labelX + 2;
      char[][] currencyLines = wrapText(listFont, getText(currencyTextId, menuLabels, 0), rectWidth, null);
      drawLines(g, listFont, currencyLines, labelX, secondRowY, rectWidth, 0, currencyLines.length, false, 1);

      // Score progress bar (white), placed after the first character of the sign
      int whiteWidth = 0;
      // The white bar starts after the width of the sign's first character.
      int whiteX = textX + listFont.measureText(getText(currencyTextId, menuLabels, 0), 0, 1);
      int whiteY = secondRowY + (listFont.getFontHeight() - barThickness >> 1);
      if (GameText.maxValue(6) > 0) {
         whiteWidth = maxBarWidth * points / GameText.maxValue(6);
      }
      if (whiteWidth == 0) {
         whiteWidth = 1;
      }
      g.setColor(0xFFFFFF);
      g.fillRect(whiteX, whiteY, whiteWidth, barThickness);
   }
   return boxHeight;
}
///////////////////////////////////////////////////////////////////////////////////////////////////////209
// Draws a panel with an optional icon, a label and a row of result buttons; returns the panel height
private int drawResultsItem(Graphics g, int x, int y, int width, boolean highlighted, String label, int[] results, int record) {
   int labelY = y + 2;
   int iconIndex = 0;
   int rectWidth = width - 12; // x2 even number for borders
   int iconX = x + 6;
   int contentHeight = 0;
   int labelX;

   if (record != -1) {
      iconIndex = 0 + GameText.records[record * 9 + 2];
      labelX = iconX + 38;
      contestantSprites[iconIndex].itemCount = 0;
      contentHeight = contestantSprites[iconIndex].getHeight();
      rectWidth = rectWidth - 38;
   } else {
      labelX = iconX;
   }

   // Add space for text
   labelX = labelX + 6;
   rectWidth = rectWidth - 6;

   char[][] labelLines = wrapText(listFont, label.toCharArray(), rectWidth, null);
   int textHeight = labelLines.length * (listFont.getFontHeight() + 1) - 1;
   // The row is as tall as the taller of icon and text.
   if (contentHeight <= textHeight) {
      contentHeight = textHeight;
   }

   int rectHeight = contentHeight + 4;
   if (g != null) {
      int clipHeight = rectHeight - 4;
      drawPanel(g, x, y, width, rectHeight, highlighted);

      if (record != -1) {
         setClipRegion(iconX, y + 2, contestantSprites[iconIndex].getWidth(), clipHeight);
         contestantSprites[iconIndex].drawRaw(g, iconX, y + 2);
         restoreViewport();
      }
      drawLines(g, listFont, labelLines, labelX, labelY, 
         rectWidth, 0, labelLines.length, false, 1);

      // Buttons go one line below the label
      int buttonY = labelY + listFont.getFontHeight();

      if (!suddenDeath) {
         // One button per entry: positive, negative or the entry's number when zero
         int i = 0;
         lozengeSprite.itemCount = 4;
         while (i < results.length) {
            char[] buttonLabel;
            boolean wrong;
            boolean empty;
            // Positive entries take label 28, negative ones label 29 and are the only pressed
            // ones, and a zero shows its 1-based position marked as empty.
            if (results[i] <= 0) {
               if (results[i] >= 0) {
                  buttonLabel = new StringBuffer().append("").append(i + 1).toString().toCharArray();
                  empty = true;
                  wrong = false;
               } else {
                  empty = false;
                  buttonLabel = menuLabels[29];
                  wrong = true;
               }
            } else {
               buttonLabel = menuLabels[28];
               empty = false;
               wrong = false;
            }
            i++;
            drawButton(g, 2, labelX, buttonY, new String(buttonLabel), wrong, empty);
            // Buttons are laid out left to right with a 2-pixel gap.
            labelX = labelX + lozengeSprite.getWidth() + 2;
         }
      } else {
         // Only the last entry, centered
         char[] buttonLabel;
         boolean wrong;
         boolean empty;
         if (results[results.length - 1] <= 0) {
            if (results[results.length - 1] >= 0) {
               // In sudden death a zero entry shows a blank label instead of its number.
               buttonLabel = " ".toCharArray();
               wrong = false;
               empty = true;
            } else {
               wrong = true;
               buttonLabel = menuLabels[29];
               empty = false;
            }
         } else {
            buttonLabel = menuLabels[28];
            empty = false;
            wrong = false;
         }
         // This parses as (rectWidth - spriteWidth) >> 1, which centres the single button in the
         // text area.
         drawButton(g, 2, labelX + (rectWidth - lozengeSprite.getWidth() >> 1), buttonY, new String(buttonLabel), wrong, empty);
      }
   }
   return rectHeight;
}

	private static int maxSpriteWidth;
	public static int firstVisible;
	/**
	 * Debug lines: 0 is frames per second, 1 is free memory and 2 is total memory. A null line is
	 * hidden.
	 */
	private char[][] debugLines;
	private String paintHeaderText;
	private String paintBodyText;
	private char[][] paintBodyArgs;
	private boolean showLevelColumn;
	private int visibleRows;
	private int[] listItems;
	public char[] scrollDownChars;

	/**
	 * Draws one frame according to peekState(). States 1-4 and 9-11 show a splash or progress bar,
	 * 5-7 and 12 show the current dialog box by its style, and 8 shows the game scene when
	 * gameViewMode is 1.
	 */
	public final void paint(Graphics g) {
		// The whole frame is drawn under lock, so state and layout fields cannot change halfway
		// through a paint by other code holding the same lock.
		synchronized (lock) {
			// The Graphics clip and setClipRegion are both reset each frame, so no earlier clip
			// carries over.
			g.setClip(0, 0, screenWidth, screenHeight);
			setClipRegion(0, 0, screenWidth, screenHeight);
			copyTextsForPaint();
			int state = peekState();
			states: switch (state) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 11: {
				Image img;
				int x;
				int y;
				// States 1 and 2 centre an image on white. The others use a dark fill with an
				// optional centred button image.
				if (state != 2 && state != 1) {
					g.setColor(0x494665);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (titleImage != null) {
						img = titleImage;
						x = screenWidth / 2 - titleImage.getWidth() / 2;
						y = screenHeight / 2;
						g.drawImage(img, x, y - titleImage.getHeight() / 2,
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					if (state != 1) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						img = licensorImage;
						x = screenWidth / 2 - licensorImage.getWidth() / 2;
						y = screenHeight / 2 - licensorImage.getHeight() / 2;
					} else {
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						img = splashImage;
						x = screenWidth / 2 - splashImage.getWidth() / 2;
						y = screenHeight / 2 - splashImage.getHeight() / 2;
					}
					g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
				}
				// -4096 means there is no progress value. Every state except 1 then skips the bar
				// entirely.
				int progress = getLoadProgress();
				if (progress == -4096 && state != 1) {
					break;
				}
				// progress bar, laid out in tenths of a percent of the screen
				int unit = (screenHeight * 1000) / 100;
				int barY = (unit * 85) / 1000;
				int barHeight = (unit * 4) / 1000 + 0;
				int barTopY = barY + 1;
				int unitW = (screenWidth * 1000) / 100;
				int barW = (unitW * 70) / 1000;
				int barX = (unitW * 15) / 1000;
				if (state != 1) {
					int labelIndex;
					if (state == 9) {
						labelIndex = 0;
					} else {
						labelIndex = 1;
					}
					char[] label = getText(labelIndex, menuLabels, 0);
					g.setColor(0xffffff);
					font.drawText(g, label, 0, label.length, screenWidth / 2
							- font.measureText(label, 0, label.length) / 2, barY - font.getFontHeight(),
							Graphics.LEFT | Graphics.TOP);
				}
				g.setColor(0);
				g.drawRect(barX, barTopY, barW, barHeight);
				g.setColor(0xab0009);
				int innerY = barTopY + 2;
				int innerX = barX + 2;
				int innerH = barHeight - 3;
				int innerW = barW - 3;
				// State 1 with no progress value shows a full bar.
				if (progress == -4096 && state == 1) {
					progress = 4096;
				}
				// progress is a fixed-point fraction with 4096 as full, as state 1 forces above.
				// Shifting innerW left by 12 and back keeps the fraction, so a progress of 2048
				// fills half of innerW.
				int fillWidth = innerW << 12;
				g.fillRect(innerX, innerY,
						GameText.multiplyFixed(fillWidth, progress) >> 12, innerH);
				break;
			}
			case 5:
			case 6:
			case 7:
			case 12: {
				GameText dialog = currentBox;
				char[] btnL;
				Object btnRObj;
				switch (dialog.getStyle()) {
				case -11:
				case -9:
				case -8:
				case -5:
				case -4:
				case -2: {
					int bodyTop = 0;
					drawBackground(g);
					int maxWidth = 0;
					if (dialog.getTitleLines() != null
							&& dialog.getTitleLines().length > 0
							&& dialog.getTitleLines()[0].length > 0) {
						for (int k = 0; k < dialog.getTitleLines().length; ++k) {
							if (font.measureText(dialog.getTitleLines()[k], 0,
									dialog.getTitleLines()[k].length) > maxWidth) {
								maxWidth = font.measureText(dialog.getTitleLines()[k], 0,
										dialog.getTitleLines()[k].length);
							}
						}
						// Subtraction binds tighter than the shift, so this is (width - maxWidth)
						// / 2, which centres the heading panel.
						int left = screenWidth - maxWidth >> 1;
						// Each heading line takes font height + 5, less the trailing gap, plus 4
						// of panel padding and a 2 gap. With 2 lines at height 12 this is 35,
						// while the panel itself is 33 high.
						bodyTop = dialog.getTitleLines().length
								* (5 + font.getFontHeight()) - 5 + 4 + 2;
						drawPanel(g, left - 6, 0, maxWidth + 12,
								dialog.getTitleLines().length
										* (font.getFontHeight() + 5) - 5 + 4, false);
						drawLines(g, font, dialog.getTitleLines(), left, 2,
								maxWidth, 0, dialog.getTitleLines().length, true, 5);
					}
					if (dialog.getRows() != null) {
						int areaHeight = this.areaHeight;
						int col = screenWidth;
						int kind = dialog.getStyle();
						boolean isTwoCol;
						if (kind != -11 && kind != -9) {
							isTwoCol = false;
						} else {
							isTwoCol = true;
						}
						int lineH = font.getFontHeight();
						int rowH = lineH + 4 + 2;
						int markerH = font.getCharHeight(menuLabels[37][0]);
						int itemCount = dialog.getRows().length;
						int selected = dialog.getCursor();
						boolean moreBelow = false;
						boolean moreAbove = false;
						// In two-column forms each entry is a pair of rows, so the cursor
						// and count are halved into entry units. The loop below skips the second
						// row of each pair.
						if (isTwoCol) {
							selected >>= 1;
							itemCount >>= 1;
						}
						// When the entries do not fit, a band markerH high is taken off the top and
						// the bottom for the scroll markers, and the row count is recomputed from
						// what is left.
						int visibleRows = areaHeight / rowH;
						int listY = bodyTop + 2;
						if (itemCount > visibleRows) {
							listY += markerH;
							visibleRows = (areaHeight - markerH * 2) / rowH;
						}
						int listH = visibleRows * rowH;
						g.setClip(0, listY, col, listH);
						int listEnd = listY + listH;
						setClipRegion(0, listY, col, listH);
						int rowY;
						// firstVisible is static and persists between frames. It moves only as far
						// as needed to keep the selection visible. With 4 visible rows,
						// firstVisible 0 and selection 5, it becomes 2.
						if (itemCount > visibleRows) {
							if (kind != -9) {
								if (selected >= firstVisible) {
									if (selected >= firstVisible + visibleRows) {
										selected = selected - visibleRows + 1;
										firstVisible = selected;
									}
								} else {
									firstVisible = selected;
								}
							} else {
								// the form wraps around to its first row
								firstVisible = selected;
								if (selected != itemCount - 1) {
									// The view is clamped so the last page stays full. setIndex
									// takes a row index, hence the doubling back from entry units.
									if (selected + visibleRows > itemCount) {
										firstVisible = itemCount - visibleRows;
										dialog.setIndex(firstVisible << 1);
									}
								} else {
									firstVisible = 0;
									dialog.setIndex(0);
								}
							}
							if (firstVisible != 0) {
								moreAbove = true;
							}
							if (firstVisible + visibleRows != itemCount) {
								moreBelow = true;
							}
							// Rows before firstVisible start above listY. They are stepped over by
							// rowH without drawing, and the loop stops once a row starts at
							// listEnd.
							rowY = listY - rowH * firstVisible;
						} else {
							rowY = listY;
						}
						int rowsTotal = dialog.getRows().length;
						int selectedRow = dialog.getCursor();
						for (int r = 0; r < rowsTotal; r++) {
							char[][] rowLines = dialog.getRows()[r];
							boolean highlight;
							if (selectedRow == r && (kind == -2 || kind == -11)) {
								highlight = true;
							} else {
								highlight = false;
							}
							if (kind == -8 || kind == -9) {
								if (r == 0 - 1) {
									highlight = true;
								} else {
									highlight = false;
								}
							}
							int boxW = screenWidth * 90 / 100;
							int boxH = lineH * rowLines.length + 4;
							if (rowY >= listEnd) {
								break;
							}
							if (rowY >= listY) {
								int lineCount = rowLines.length;
								int lineY = rowY + 2;
								int li = 0;
								drawPanel(g, screenWidth - boxW >> 1, rowY, boxW, boxH,
										highlight);
								int drawY = 0;
								while (li < lineCount) {
									char[] lineText = rowLines[li];
									int align;
									GameText lineFont;
									int lineX;
									int lineTextY;
									if (isTwoCol && r + 1 < dialog.getRows().length) {
										align = Graphics.TOP | Graphics.LEFT;
										lineFont = font;
										lineX = (screenWidth - boxW >> 1) + 6;
										lineTextY = lineY + 0;
									} else {
										lineTextY = lineY + 0;
										align = Graphics.TOP | Graphics.HCENTER;
										lineFont = font;
										lineX = screenWidth >> 1;
									}
									drawY += lineH;
									li++;
									lineY += lineH;
									lineFont.drawText(g, lineText, 0, lineText.length, lineX, lineTextY,
											align);
								}
								if (isTwoCol && r + 1 < dialog.getRows().length) {
									// the second row of a pair is shown at the right of the first
									char[] nextLine = dialog.getRows()[r + 1][0];
									// The right text is placed 6 in from the right edge of the box
									// and centred vertically on the rows drawn. Buttons shift left
									// by markLozengeWidth.
									int valueX = (screenWidth >> 1) + (boxW >> 1) - 6;
									int valueY = rowY + 2 + (drawY - lineH >> 1);
									// A first character matching label 28 or 29 draws a button in
									// the two styles. Any other text is right-aligned at valueX.
									if (nextLine[0] == menuLabels[28][0]) {
										drawButton(g, 2, valueX - markLozengeWidth, valueY + 0,
												new String(nextLine), false, false);
									} else if (nextLine[0] == menuLabels[29][0]) {
										drawButton(g, 2, valueX - markLozengeWidth, valueY + 0,
												new String(nextLine), true, false);
									} else {
										int valueTextX = valueX - font.measureText(nextLine, 0,
												nextLine.length);
										font.drawText(g, nextLine, 0, nextLine.length, valueTextX,
												valueY + 0, Graphics.TOP | Graphics.LEFT);
									}
								}
								// Drawn rows advance by their real line count plus 6 of padding
								// and gap, while skipped rows above advance by a single-line rowH.
								rowY += rowLines.length * lineH + 4 + 2;
							} else {
								rowY += rowH;
							}
							if (isTwoCol) {
								r++;
							}
						}
						// The full-screen clip is restored before the markers, because they lie
						// outside the list clip.
						g.setClip(0, 0, screenWidth, screenHeight);
						restoreViewport();
						int markerW = font.measureText(scrollUpChars, 0, scrollUpChars.length);
						int markerX = screenWidth - markerW >> 1;
						if (moreAbove) {
							font.drawText(g, scrollUpChars, 0, scrollUpChars.length, markerX, bodyTop,
									Graphics.TOP | Graphics.LEFT);
						}
						if (moreBelow) {
							int footerY = screenHeight - markerH / 2 - font.getFontHeight();
							if (kind == -9) {
								footerY = listY + listH + 0;
							}
							font.drawText(g, scrollDownChars, 0, scrollDownChars.length, markerX, footerY,
									Graphics.TOP | Graphics.LEFT);
						}
					}
					if (dialog.getStyle() == -9) {
						g.setColor(0xffffff);
						int y = bodyTop + (areaHeight + 0);
						int entryH = playerRankLines.length
								* (font.getFontHeight() + 1) - 1 + 4;
						drawPanel(g, 2, y - 2, screenWidth - 4, entryH, false);
						for (int e = 0; e < playerRankLines.length; e++) {
							font.drawText(g, playerRankLines[e], 0, playerRankLines[e].length,
									screenWidth / 2, y + 0, 273);
							y += font.getFontHeight() + 5;
						}
					}
					btnL = (char[]) leftSoftKey;
					btnRObj = rightSoftKey;
					break;
				}
				case -10:
				case -3: {
					drawBackground(g);
					int bodyTop = 0;
					int maxWidth = 0;
					if (dialog.getTitleLines() != null
							&& dialog.getTitleLines().length > 0
							&& dialog.getTitleLines()[0].length > 0) {
						for (int k = 0; k < dialog.getTitleLines().length; ++k) {
							if (font.measureText(dialog.getTitleLines()[k], 0,
									dialog.getTitleLines()[k].length) > maxWidth) {
								maxWidth = font.measureText(dialog.getTitleLines()[k], 0,
										dialog.getTitleLines()[k].length);
							}
						}
						int left = screenWidth - maxWidth >> 1;
						bodyTop = dialog.getTitleLines().length
								* (5 + font.getFontHeight()) - 5 + 4 + 2;
						drawPanel(g, left - 6, 0, maxWidth + 12,
								dialog.getTitleLines().length
										* (font.getFontHeight() + 5) - 5 + 4, false);
						drawLines(g, font, dialog.getTitleLines(), left, 2,
								maxWidth, 0, dialog.getTitleLines().length, true, 5);
					}
					int markerW = font.measureText(scrollUpChars, 0, scrollUpChars.length);
					int markerX = screenWidth - markerW >> 1;
					boolean atTop;
					// A sliderCursor of -1, or a slider whose first field is 0, counts as the top. The
					// upper marker is drawn only when there is text above.
					if (sliderCursor != -1) {
						if (sliderData[sliderCursor * 8 + 0] == 0) {
							atTop = true;
						} else {
							atTop = false;
						}
					} else {
						atTop = true;
					}
					if (!atTop) {
						font.drawText(g, scrollUpChars, 0, scrollUpChars.length,
								markerX, bodyTop, Graphics.TOP | Graphics.LEFT);
					}
					int panelY = bodyTop + (font.getCharHeight(menuLabels[37][0]) + 2);
					int footerY = screenHeight
							- (2 + font.getCharHeight(menuLabels[37][0]))
							- font.getFontHeight();
					if (!isScrolledToEnd()) {
						font.drawText(g, scrollDownChars, 0, scrollDownChars.length,
								markerX, footerY, Graphics.TOP | Graphics.LEFT);
					}
					int panelW = screenWidth - 4;
					int panelH;
					// Text that fits is centred in a shrunk panel. Longer text takes the whole
					// areaHeight, and drawLines shows only the visible window from
					// getScrollLine().
					if (dialog.getRows()[0].length <= getVisibleLines()) {
						int textH = dialog.getRows()[0].length
								* (font.getFontHeight() + 5) - 5;
						panelY = (areaHeight - textH >> 1) + panelY;
						panelH = textH + 4;
					} else {
						panelH = areaHeight;
					}
					drawPanel(g, 2, panelY, panelW, panelH, false);
					drawLines(g, font, dialog.getRows()[0], 0, panelY + 2,
							screenWidth, getScrollLine(), getVisibleLines(), true, 5);
					Object btnLObj = leftSoftKey;
					// For style -10 once fully scrolled, the left soft key is hidden.
					if (dialog.getStyle() == -10 && isScrolledToEnd()) {
						btnLObj = null;
					}
					btnRObj = rightSoftKey;
					btnL = (char[]) btnLObj;
					break;
				}
				case -7: {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(licensorImage, screenWidth / 2
							- licensorImage.getWidth() / 2, screenHeight / 2
							- licensorImage.getHeight() / 2, Graphics.LEFT
							| Graphics.TOP);
					int panelW = screenWidth - 4;
					int panelH = font.getFontHeight() * dialog.getRows()[0].length
							+ 5 * (dialog.getRows()[0].length - 1) + 4;
					int panelX = (screenWidth >> 1) - (panelW >> 1);
					int panelY = screenHeight - panelH - 2;
					int contentY = panelY + 2;
					drawPanel(g, panelX, panelY, panelW, panelH, true);
					if (blinkOn) {
						drawLines(g, font, dialog.getRows()[0], 0, contentY + 0,
								screenWidth, getScrollLine(), getVisibleLines(), true, 5);
					}
					btnL = (char[]) leftSoftKey;
					btnRObj = rightSoftKey;
					break;
				}
				case -6: {
					drawBackground(g);
					int panelW = screenWidth - 4;
					int panelH = font.getFontHeight() * dialog.getRows()[0].length
							+ 5 * (dialog.getRows()[0].length - 1) + 4;
					int panelX = (screenWidth >> 1) - (panelW >> 1);
					int panelY = screenHeight - panelH - 2;
					drawPanel(g, panelX, panelY, panelW, panelH, true);
					drawLines(g, font, dialog.getRows()[0], 0, panelY + 2,
							screenWidth, getScrollLine(), getVisibleLines(), true, 5);
					btnL = (char[]) leftSoftKey;
					btnRObj = rightSoftKey;
					break;
				}
				// An unknown dialog style leaves the outer switch, so no soft keys are drawn for
				// it.
				default:
					break states;
				}
				drawSoftKeys(g, btnL, (char[]) btnRObj);
				break;
			}
			case 8:
				switch (gameViewMode) {
				case 1: {
					int width = screenWidth;
					// The ground tile is bottom-aligned. Any strip above it is filled black so
					// nothing from the last frame remains.
					int groundY = screenHeight - backgroundImage.getHeight();
					if (groundY > 0) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, groundY);
					}
					// Tiles repeat from backgroundX to the right edge, so the tile width must be
					// positive or this loop never ends.
					for (int tileX = backgroundX; tileX < screenWidth; tileX += backgroundImage.getWidth()) {
						g.drawImage(backgroundImage, tileX, groundY, Graphics.LEFT | Graphics.TOP);
					}
					if (roundStage != 9) {
						for (int tileX = barrierX; tileX < screenWidth; tileX += barrierImage.getWidth()) {
							g.drawImage(barrierImage, tileX, screenHeight - barrierImage.getHeight(),
									Graphics.LEFT | Graphics.TOP);
						}
					}
					int columnW = 0;
					if (showLevelColumn) {
						int signW = drawButton(g, 0, 0, ladderBottom + 0,
								Integer.toString(GameText.getRecordValue(0, 6)), false, false);
						// A null Graphics is passed only to get the width back. The same
						// measure-then-draw pattern is used with drawTextItem and drawResultsItem
						// below.
						int buttonW = drawButton(null, 1, 0, 0, null, false, false);
						int buttonX = 0 + (signW - buttonW >> 1);
						int k = 0;
						int buttonY = ladderBottom - font.getFontHeight() + 0;
						// The first gambleLevel prize values are stacked upward from the sign, one
						// text line apart. The rest sit at their ladderY rows, and the last column
						// is drawn in style 0 at x 0.
						while (k < gambleLevel) {
							drawButton(g, 1, buttonX, buttonY,
									Integer.toString(prizeValues[prizeOffset + k]), false, false);
							k++;
							buttonY -= font.getFontHeight() - 0;
						}
						int col = gambleLevel;
						while (col < ladderSize) {
							int rungX = 0 + (signW - buttonW >> 1);
							int kind = 1;
							if (ladderSize - 1 == col) {
								rungX = 0;
								kind = 0;
							}
							int rungY = ladderY[col];
							String prizeText = Integer.toString(prizeValues[prizeOffset + col]);
							boolean current;
							if (col == gambleLevel) {
								current = true;
							} else {
								current = false;
							}
							col++;
							drawButton(g, kind, rungX, rungY, prizeText, current, false);
						}
						columnW = 0 + signW;
						width -= columnW;
					}
					int left = columnW + 2;
					width -= 4;
					int innerW = width - 4;
					int innerX = left + (width - innerW >> 1);
					if (showRoundTimer) {
						drawTimer(g);
					}
					if (portraitId != -1) {
						if (portraitId != -1) {
							// The item sprites are shared objects, so itemCount must be set to the
							// wanted frame before every drawAt.
							contestantSprites[portraitId].itemCount = portraitFrame;
							contestantSprites[portraitId].drawAt(g, left + (width >> 1),
									screenHeight - maxSpriteHeight - podiumImage.getHeight() + 0);
						}
						if (portraitId != -1) {
							// The pedestal is drawn after the item so that it covers the item's
							// lower part.
							int pedestalX = left + (width - podiumImage.getWidth() >> 1);
							g.drawImage(podiumImage, pedestalX, screenHeight
									- podiumImage.getHeight() + 0, Graphics.LEFT | Graphics.TOP);
							if (nameText != null) {
								int textX = left + (width - font.measureText(nameText.toCharArray(), 0,
										nameText.length()) >> 1);
								font.drawText(g, nameText.toCharArray(), 0,
										nameText.length(), textX, screenHeight
												- podiumImage.getHeight() + 16,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					int topTextH = 0;
					if (paintHeaderText != null) {
						topTextH = drawTextItem(null, 4, 2, contentWidth, false, paintHeaderText,
								headerArgs, true, -1);
					}
					int textY;
					// Text starts under the top prompt, or at the pedestal top when a portrait is
					// shown.
					if (portraitId == -1) {
						textY = topTextH;
					} else {
						textY = screenHeight - podiumImage.getHeight();
					}
					if (roundStage != 21) {
						if (roundStage != 18) {
							switch (roundTypes[roundIndex]) {
							case 0:
								switch (roundStage) {
								case 1:
								case 2: {
									int markX = screenWidth - 2 - 21;
									// The mark shows when the bit selected by orderTable for the
									// selected avatar is set in winningAvatars.
									if ((winningAvatars >> GameText.orderTable[selection] & 1) != 0 && roundStage == 1) {
										drawButton(g, 2, markX, topTextH + 2 + 3,
												"" + menuLabels[28][0], false, false);
									}
									if (roundStage == 1) {
										int arrowW = font.measureText(menuLabels[32], 0, 1);
										int arrowY = screenHeight - arrowW >> 1;
										// During the first 100 ms of every 500 ms the arrow is
										// replaced by a white dot, giving the blink.
										if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
													Graphics.LEFT | Graphics.TOP);
										}
										if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(screenWidth - (arrowW + 2), arrowY,
													arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[33], 0, 1,
													screenWidth - (font.measureText(menuLabels[33], 0, 1) + 2),
													arrowY, Graphics.LEFT | Graphics.TOP);
										}
									}
									break;
								}
								default:
									break;
								}
								break;
							case 1:
								switch (roundStage) {
								case 0:
								case 1:
								case 6:
								case 7:
								case 11:
								case 12:
								case 14:
								case 17: {
									int textH = drawTextItem(null, 4, textY, contentWidth, false,
											paintBodyText, paintBodyArgs, true, -1);
									// The height is measured first with a null Graphics. Then the
									// text is drawn centred vertically, since (height - textH) is
									// shifted as a whole.
									textY = screenHeight - textH >> 1;
									drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								}
								case 2: {
									char[][] noLines = null;
									int questionH = drawTextItem(null, innerX, 0, innerW, false,
											GameText.currentText, noLines, true, -1);
									int choicesH = 0;
									for (int k = 0; k < GameText.choices.length; k++) {
										boolean sel;
										if (k != selectedAnswer) {
											sel = false;
										} else {
											sel = true;
										}
										choicesH = choicesH + drawTextItem(null, innerX, 0, innerW, sel,
												GameText.choices[k], noLines, true, -1) + 2;
									}
									// This drops the 2 gap counted after the last choice.
									choicesH -= 2;
									if (!optionsHidden) {
										// Choices are bottom-aligned above the band kept for the
										// lower marker. When they are hidden, the question takes
										// their place.
										textY = screenHeight - (font.getCharHeight(menuLabels[37][0]) + choicesH + 2);
										for (int k = 0; k < GameText.choices.length; k++) {
											boolean sel;
											if (k == selectedAnswer) {
												sel = true;
											} else {
												sel = false;
											}
											textY = textY + drawTextItem(g, innerX, textY, innerW, sel,
													GameText.choices[k], noLines, true, -1) + 2;
										}
									} else {
										textY = screenHeight - (font.getCharHeight(menuLabels[37][0]) + questionH + 2);
										drawTextItem(g, innerX, textY, innerW, false,
												GameText.currentText, noLines, true, -1);
									}
									// The arrows sit above the taller block, so they stay put when
									// the view switches between question and choices.
									int blockH;
									if (questionH <= choicesH) {
										blockH = choicesH;
									} else {
										blockH = questionH;
									}
									int arrowW = font.measureText(menuLabels[32], 0, 1);
									int arrowY = screenHeight
											- (font.getCharHeight(menuLabels[37][0]) + blockH + arrowW + 2);
									if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
										g.setColor(0xffffff);
										g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
									} else {
										font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
												Graphics.LEFT | Graphics.TOP);
									}
									int rightEdge = screenWidth;
									// Near the top the right arrow would overlap the header, so it
									// is moved left by the header width.
									if (arrowY < 19) {
										rightEdge -= drawTimer(null);
									}
									if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
										g.setColor(0xffffff);
										g.fillArc(rightEdge - (arrowW + 2), arrowY, arrowW, arrowW, 0, 360);
									} else {
										font.drawText(g, menuLabels[33], 0, 1,
												rightEdge - (font.measureText(menuLabels[33], 0, 1) + 2),
												arrowY, Graphics.LEFT | Graphics.TOP);
									}
									break;
								}
								case 3: {
									textY += 36;
									textY = textY + drawTextItem(g, innerX, textY, innerW, false,
											paintBodyText, paintBodyArgs, true, -1) + 4;
									int buttonX = innerX + 2;
									int buttonW = (innerW >> 1) - 4;
									boolean firstSelected;
									if (!bankChosen) {
										firstSelected = true;
									} else {
										firstSelected = false;
									}
									drawTextItem(g, buttonX, textY, buttonW, firstSelected,
											new String(getText(11, menuLabels, 0)),
											null, true, -1);
									drawTextItem(g, buttonX + (buttonW + 4), textY, buttonW, bankChosen,
											new String(getText(10, menuLabels, 0)),
											null, true, -1);
									break;
								}
								case 4:
									textY += 36;
									drawTextItem(g, innerX, textY, innerW, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								case 8:
									// One sprite is drawn twice, mirrored about the centre. Its
									// mirrored flag is left true afterwards.
									splitAnimation.itemCount = introStage;
									splitAnimation.mirrored = false;
									splitAnimation.drawAt(g, (screenWidth >> 1)
											- splitAnimation.getWidth(), 0);
									splitAnimation.mirrored = true;
									splitAnimation.drawAt(g, (screenWidth >> 1)
											+ splitAnimation.getWidth(), 0);
									break;
								case 9:
								case 15: {
									int headerH = drawTextItem(null, 4, 2, contentWidth, false,
											paintHeaderText, null, true, -1) + 4;
									int arrowY = headerH + drawValueItem(g, 4, headerH, contentWidth,
											false, paintBodyText, "" + shownTotal) + 2;
									// Only revealPhase 2 pages the list, by visibleRows rows. The
									// other phases draw every entry.
									if (revealPhase == 2 && listLength > visibleRows) {
										if (listTop > 0) {
											font.drawText(g, menuLabels[37], 0, 1,
													screenWidth - font.measureText(menuLabels[37], 0, 1) >> 1,
													arrowY, Graphics.LEFT | Graphics.TOP);
										}
										if (listTop + visibleRows < listItems.length) {
											font.drawText(g, menuLabels[38], 0, 1,
													screenWidth - font.measureText(menuLabels[38], 0, 1) >> 1,
													screenHeight - font.getCharHeight(menuLabels[38][0]),
													Graphics.LEFT | Graphics.TOP);
										}
									}
									// The list is clipped from areaTop to areaBottom inclusive,
									// hence the +1.
									g.setClip(0, areaTop, screenWidth, areaBottom - areaTop + 1);
									setClipRegion(0, areaTop + 0, screenWidth, areaBottom - areaTop + 1);
									textY = revealY + 0;
									int shown;
									if (revealPhase != 2) {
										shown = listItems.length;
									} else {
										shown = visibleRows;
									}
									for (int row = listTop; row < listTop + shown
											&& row < listItems.length; row++) {
										boolean sel = false;
										int rowRecord = listItems[row];
										String rowName = GameText.stringTable[GameText.records[rowRecord * 9 + 0]];
										int shownPoints;
										int shownHits;
										int shownMisses;
										if (row == listCursor) {
											if (revealPhase != 0) {
												if (revealPhase == 1) {
													// the selected entry counts up while it is revealed
													int fullPoints = GameText.records[rowRecord * 9 + 6];
													int fullHits = GameText.records[rowRecord * 9 + 8];
													int fullMisses = GameText.records[rowRecord * 9 + 7];
													// While revealing, each value is scaled by (1000 -
													// timers[0]) / 1000. For example, a full value
													// of 200 with timers[0] at 250 shows as 150.
													shownPoints = fullPoints * (1000 - timers[0]) / 1000;
													shownHits = fullHits * (1000 - timers[0]) / 1000;
													shownMisses = fullMisses * (1000 - timers[0]) / 1000;
												} else {
													shownPoints = GameText.records[rowRecord * 9 + 6];
													sel = true;
													shownHits = GameText.records[rowRecord * 9 + 8];
													shownMisses = GameText.records[rowRecord * 9 + 7];
												}
											} else {
												shownHits = 0;
												shownMisses = 0;
												shownPoints = 0;
											}
										} else {
											shownPoints = GameText.records[rowRecord * 9 + 6];
											shownHits = GameText.records[rowRecord * 9 + 8];
											shownMisses = GameText.records[rowRecord * 9 + 7];
										}
										textY = textY + drawBarItem(g, 4, textY, contentWidth, sel, rowRecord,
												rowName, shownPoints, shownHits, shownMisses) + 2;
										// Drawing stops once a row reaches the list bottom, even
										// if more entries remain.
										if (textY >= areaBottom) {
											break;
										}
									}
									g.setClip(0, 0, screenWidth, screenHeight);
									// each row's icon saved its own window over the list's, so the drawing window
									// is set back to the whole screen
									saveViewport(0, 0, screenWidth, screenHeight);
									break;
								}
								case 10: {
									int slotX = runnerX;
									int slot = selection;
									for (int k = 0; k < slotsAcross; k++) {
										// An empty slot (-1) shows only a bare pedestal. A slot
										// outside the table draws nothing.
										if (slot >= 0 && slot < GameText.charIndex.length
												&& GameText.charIndex[slot] != -1) {
											byte record = GameText.charIndex[slot];
											char[] name = GameText.stringTable[GameText.records[record * 9 + 0]]
													.toCharArray();
											int sprite = 0 + GameText.records[record * 9 + 2];
											contestantSprites[sprite].itemCount = 1;
											contestantSprites[sprite].drawAt(g, slotX, screenHeight - maxSpriteHeight
													- podiumImage.getHeight() + 0);
											int pedestalX = slotX - (podiumImage.getWidth() >> 1);
											g.drawImage(podiumImage, pedestalX,
													screenHeight - podiumImage.getHeight() + 0,
													Graphics.LEFT | Graphics.TOP);
											int nameX = slotX - (font.measureText(name, 0, name.length) >> 1);
											font.drawText(g, name, 0, name.length, nameX,
													screenHeight - podiumImage.getHeight() + 16,
													Graphics.LEFT | Graphics.TOP);
											// Only the first slot also shows its linked record's
											// name, 44 below the pedestal top.
											if (k == 0) {
												int linkIndex = GameText.records[record * 9 + 5] * 9 + 0;
												int textIndex = GameText.records[linkIndex];
												char[] linked = GameText.stringTable[textIndex].toCharArray();
												int linkedX = slotX - (font.measureText(linked, 0, linked.length) >> 1);
												font.drawText(g, linked, 0, linked.length, linkedX,
														screenHeight - podiumImage.getHeight() + 44,
														Graphics.LEFT | Graphics.TOP);
											}
										} else if (slot < GameText.charIndex.length && slot >= 0) {
											int pedestalX = slotX - (podiumImage.getWidth() >> 1);
											g.drawImage(podiumImage, pedestalX,
													screenHeight - podiumImage.getHeight() + 0,
													Graphics.LEFT | Graphics.TOP);
										}
										// This always advances at least one slot, then skips
										// the seats of human players.
										do {
											slot++;
										} while (GameText.charIndex.length > slot
												&& GameText.charIndex[slot] != -1
												&& GameText.isHuman(GameText.charIndex[slot]));
										slotX += maxSpriteWidth + slotGap;
									}
									if (racePhase == 3) {
										int textH = drawTextItem(null, 4, 2, contentWidth, false,
												paintBodyText, null, true, -1);
										textY = screenHeight - (font.getFontHeight() + textH);
										drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
												null, true, -1);
									}
									break;
								}
								case 13:
								case 16:
									textY += 36;
									drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								case 19:
								case 20: {
									int textH = drawTextItem(null, 4, textY, contentWidth, false,
											paintBodyText, paintBodyArgs, true, -1);
									textY = screenHeight - (font.getFontHeight() + textH);
									drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								}
								default:
									break;
								}
								break;
							case 3:
								switch (roundStage) {
								case 0: {
									int textH = drawTextItem(null, 4, textY, contentWidth, false,
											paintBodyText, paintBodyArgs, true, -1);
									textY = screenHeight - textH >> 1;
									drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								}
								case 1: {
									int firstH = 2 + drawResultsItem(null, 4, textY, contentWidth,
											duelTurn == 0, new String(firstFinalistLines[0]), firstFinalistResults, 0);
									// The first option ends 2 above the centre line and the second
									// starts 2 below it.
									int firstY = (screenHeight >> 1) - firstH;
									drawResultsItem(g, 4, firstY, contentWidth, duelTurn == 0,
											new String(firstFinalistLines[0]), firstFinalistResults, 0);
									textY = (screenHeight >> 1) + 2;
									drawResultsItem(g, 4, textY, contentWidth, duelTurn == 1,
											new String(secondFinalistLines[0]), secondFinalistResults, 1);
									break;
								}
								case 2: {
									int choicesH = 0;
									char[][] noLines = null;
									int questionH = drawTextItem(null, 4, textY, contentWidth, false,
											GameText.currentText, noLines, true, -1);
									for (int k = 0; k < GameText.choices.length; k++) {
										boolean sel;
										if (k == selectedAnswer) {
											sel = true;
										} else {
											sel = false;
										}
										choicesH = choicesH + drawTextItem(null, 4, textY, contentWidth, sel,
												GameText.choices[k], noLines, true, -1) + 2;
									}
									choicesH -= 2;
									if (!optionsHidden) {
										textY = screenHeight - (font.getCharHeight(menuLabels[37][0]) + choicesH + 2);
										for (int k = 0; k < GameText.choices.length; k++) {
											boolean sel;
											if (k == selectedAnswer) {
												sel = true;
											} else {
												sel = false;
											}
											textY = textY + drawTextItem(g, 4, textY, contentWidth, sel,
													GameText.choices[k], noLines, true, -1) + 2;
										}
									} else {
										textY = screenHeight - (font.getCharHeight(menuLabels[37][0]) + questionH + 2);
										drawTextItem(g, 4, textY, contentWidth, false,
												GameText.currentText, noLines, true, -1);
									}
									// The arrows are shown only when record duelTurn is a human's.
									if (GameText.isHuman(duelTurn)) {
										int blockH;
										if (questionH <= choicesH) {
											blockH = choicesH;
										} else {
											blockH = questionH;
										}
										int arrowW = font.measureText(menuLabels[32], 0, 1);
										int arrowY = screenHeight
												- (font.getCharHeight(menuLabels[37][0]) + blockH + arrowW + 2);
										if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
													Graphics.LEFT | Graphics.TOP);
										}
										if (firstHintPending && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(screenWidth - (arrowW + 2), arrowY,
													arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[33], 0, 1,
													screenWidth - (font.measureText(menuLabels[33], 0, 1) + 2),
													arrowY, Graphics.LEFT | Graphics.TOP);
										}
									}
									break;
								}
								case 3:
								case 4:
								case 5:
								case 6:
									textY += 36;
									drawTextItem(g, 4, textY, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								case 7:
									drawTextItem(g, 4, textY + 0, contentWidth, false, paintBodyText,
											paintBodyArgs, true, -1);
									break;
								default:
									break;
								}
								break;
							default:
								break;
							}
						}
					}
					// the awards list, kept on screen while stage 21 saves
					if (roundStage == 18 || roundStage == 21) {
						int arrowX = screenWidth - font.measureText(menuLabels[37], 0, 1) >> 1;
						textY += 6;
						if (listTop > 0) {
							font.drawText(g, menuLabels[37], 0, 1, arrowX, textY,
									Graphics.LEFT | Graphics.TOP);
						}
						textY = areaTop;
						int shown = visibleRows;
						for (int row = listTop; row < listTop + shown && row < listItems.length; row++) {
							boolean sel;
							if (row == listCursor) {
								sel = true;
							} else {
								sel = false;
							}
							// Each entry's label is menuLabels[44 + item], with label 28 shown as
							// its value.
							textY = textY + drawValueItem(g, 4, textY, contentWidth, sel,
									new String(menuLabels[44 + listItems[row]]),
									new String(menuLabels[28])) + 2;
						}
						if (listTop + visibleRows < listItems.length) {
							font.drawText(g, menuLabels[38], 0, 1, arrowX, areaBottom + 2 + 4,
									Graphics.LEFT | Graphics.TOP);
						}
					}
					// Overlays are drawn after the scene so that they cover it.
					if (isOnlineStage() && !playingOffline) {
						switch (roundStage) {
						case -4:
						case -3:
							if (messageMode) {
								int boxW = contentWidth;
								int top = areaTop;
								drawPanel(g, 4, top, boxW, areaBottom - areaTop, false);
								if (listTop > 0) {
									font.drawText(g, menuLabels[37], 0, 1,
											screenWidth - font.measureText(menuLabels[37], 0, 1) >> 1,
											textY, Graphics.LEFT | Graphics.TOP);
								}
								if (listTop + visibleRows < listLength) {
									font.drawText(g, menuLabels[38], 0, 1,
											screenWidth - font.measureText(menuLabels[38], 0, 1) >> 1,
											screenHeight - font.getCharHeight(menuLabels[38][0]),
											Graphics.LEFT | Graphics.TOP);
								}
								int lineWidth = contentWidth - 12;
								char[][] lines = wrapText(font, paintBodyText.toCharArray(), lineWidth,
										null);
								drawLines(g, font, lines, 10, top + 2, lineWidth, listTop,
										visibleRows, true, 1);
							}
							break;
						case -2:
						case -1: {
							int textH = drawTextItem(null, 4, textY, contentWidth, false,
									paintBodyText, paintBodyArgs, true, -1);
							drawTextItem(g, 4, screenHeight - textH >> 1, contentWidth, false,
									paintBodyText, paintBodyArgs, true, -1);
							break;
						}
						default:
							break;
						}
					}
					if (paintHeaderText != null) {
						drawTextItem(g, 4, 2, contentWidth, false, paintHeaderText,
								headerArgs, true, -1);
					}
					// While debug entry is on and debugInputStep is nonzero, the status line shows
					// debugCode and debugNumber. Otherwise, with debugTestMode or debug entry on, it
					// shows currentIndex and lastTick, the time of the last frame, with '#' as the
					// separator.
					if (debugInputEnabled && debugInputStep != 0) {
						drawTextItem(g, lozengeWidth, 0, screenWidth - (lozengeWidth << 1), false,
								"" + debugCode + "#" + debugNumber + "#",
								null, true, -1);
					} else if (debugTestMode || debugInputEnabled) {
						drawTextItem(g, lozengeWidth, 0, screenWidth - (lozengeWidth << 1), false,
								"" + GameText.currentIndex + "#" + lastTick + "#",
								null, true, -1);
					}
					// Soft keys come last so nothing in the scene covers them.
					drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
					break;
				}
				default:
					break;
				}
				break;
			default:
				break;
			}

			if (debugOverlay) {
				// Collecting first keeps garbage out of the free-memory figure, at the cost of a
				// collection every frame.
				System.gc();
				char[] freeText = Integer.toString(
						(int) Runtime.getRuntime().freeMemory()).toCharArray();
				font.drawText(g, freeText, 0, freeText.length, 5, 5,
						Graphics.LEFT | Graphics.TOP);
				int lineY = 5 + font.getFontHeight();
				char[] debugChars = debugText.toCharArray();
				font.drawText(g, debugChars, 0, debugChars.length, 5, lineY,
						Graphics.LEFT | Graphics.TOP);
			}
			if ((debugLines[0] != null || debugLines[2] != null)
					&& font != null) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int y = 0;
				int lineH = font.getFontHeight() + 1;
				// Up to three debug lines are shown, each on a magenta strip as wide as its text.
				// A missing line still takes its row.
				for (int idx = 0; idx < 3; idx++) {
					char[] line = debugLines[idx];
					if (line != null) {
						int lineW = font.measureText(line, 0, line.length);
						g.setColor(0xff00ff);
						g.fillRect(0, y, lineW, lineH);
						g.setColor(0);
						font.drawText(g, line, 0, line.length, 0, y,
								Graphics.LEFT | Graphics.TOP);
					}
					y += lineH;
				}
			}
		}
	}
  /**
   * Index in GameText.stringTable of the first player name. Player k is at playerNameIndex + k.
   */
  private static int playerNameIndex;
  private static int rowHeight;
  private static boolean messageMode;
  public static int[] roundRewards;
  public static boolean challengeMode;
  public static int pendingState;
  public static int bankAtStart;
  private int contentWidth;
  private char[][] headerArgs;
  private char[][] bodyArgs;
  private boolean showRoundTimer;
  private String nameText;
  private int areaTop;
  private int areaBottom;
  private int listLength;
  private GameText splitAnimation;
  private int gambleLevel;
  private int portraitId;
  private int portraitFrame;
  private char[][] firstFinalistLines;
  private char[][] secondFinalistLines;
  private int duelRound;
  public Object leftCommand;
  public Object rightCommand;
  public int pendingScore;

  /**
   * Switches to screen state newState, or to the queued pendingState, and sets up its texts,
   * portrait, timers and commands. State 21 starts a level instead; negative states are online
   * dialogs.
   */
  public void setNextState(int newState) {
    // roundStage still holds the previous stage here. Leaving list states 9 or 15 drops their list
    // before the new state is set.
    switch (roundStage) {
      case 9:
      case 15:
        listItems = null;
        break;
      default:
        break;
    }
    queueChallengeStage();
    // a queued state replaces the requested one
    if (pendingState != -1) {
      // Taking the queued state also sets timers[1] to -1 and clears pendingState, so the queued
      // state is used only once.
      timers[1] = -1;
      newState = pendingState;
      pendingState = -1;
    }
    char[][] noArgs = null;
    // Everything shown is reset before the per-state setup, so each state sets only what it uses.
    // By default the left command is empty and the right one is menuCommand.
    roundStage = newState;
    showLevelColumn = false;
    showRoundTimer = false;
    portraitId = -1;
    portraitFrame = 0;
    headerText = null;
    headerArgs = noArgs;
    bodyText = null;
    this.bodyArgs = noArgs;
    nameText = null;
    leftCommand = null;
    rightCommand = menuCommand;
    if (newState != 21) {
      if (newState == 18) {
        // achievements list
        headerText = new String(menuLabels[41]);
        leftCommand = okCommand;
        areaTop = 2;
        // With a null first argument the call is used only for its return value. That value is the
        // height the title takes and is added to areaTop.
        areaTop += drawTextItem(null, 4, 2, contentWidth, false, headerText, noArgs, true, -1);
        areaTop += 2;
        areaTop += font.getCharHeight(menuLabels[37][0]) + 2;
        areaBottom = screenHeight - (font.getCharHeight(menuLabels[38][0]) + 2);
        int entryHeight = drawValueItem(null, 4, 0, contentWidth, false, new String(menuLabels[44]), new String(menuLabels[28]));
        int areaHeight = areaBottom - areaTop;
        int rows = areaHeight / entryHeight;
        // Shrinks the row count until the rows, plus a 2-pixel gap between each, fit. Example:
        // areaHeight 100 and entryHeight 20 start at 5 rows, but 5*20 + 2*4 = 108 is too tall; 4
        // rows take 86 and fit. If the area is shorter than one entry, rows is 0 and the loop
        // stops there.
        while (true) {
          visibleRows = rows;
          if (entryHeight * visibleRows + 2 * (visibleRows - 1) <= areaHeight) {
            break;
          }
          rows = visibleRows - 1;
        }
        int unlockedCount = 0;
        // areaBottom is pulled up to the last row's edge, with no trailing gap. With the numbers
        // above it becomes areaTop + 4*22 - 2 = areaTop + 86.
        areaBottom = areaTop + (visibleRows * (entryHeight + 2) - 2);
        listTop = 0;
        int index = 0;
        listCursor = 0;
        // Two passes, count then fill, so listItems is exactly as long as the unlocked count, in
        // ascending achievement order, and empty when none are unlocked. awardFlags needs at
        // least 14 entries.
        for (; index < 14; index++) {
          if (awardFlags[index]) {
            unlockedCount++;
          }
        }
        int slot = 0;
        int achievement = 0;
        listItems = new int[unlockedCount];
        for (; achievement < 14; achievement++) {
          if (awardFlags[achievement]) {
            listItems[slot] = achievement;
            slot++;
          }
        }
      } else {
        // roundIndex must be a valid index into roundTypes. Only types 0, 1 and 3 configure screens;
        // other types keep the reset values.
        switch (roundTypes[roundIndex]) {
          case 0:
            switch (newState) {
              case 1:
              case 2:
                {
                  Object leftAction;
                  if (newState != 1) {
                    headerText = new String(menuLabels[43]);
                    selection = GameText.getRecordValue(0, 2);
                    portraitId = 0 + selection;
                    char[] name = this.typedName;
                    if (!isComplete()) {
                      // show a cursor after the typed name
                      char[] withCursor = new char[name.length + 1];
                      System.arraycopy(name, 0, withCursor, 0, name.length);
                      name = withCursor;
                      withCursor[withCursor.length - 1] = '_';
                    }
                    nameText = new String(name);
                    Object backAction;
                    // While the name is not full, nameText ends in the cursor. A length of at most
                    // 1 then means nothing has been typed, so back is offered instead of delete.
                    if (nameText.length() <= 1 && !isComplete()) {
                      backAction = this.backCommand;
                    } else {
                      backAction = deleteCommand;
                    }
                    rightCommand = backAction;
                    // OK appears only once typedName holds at least two characters.
                    if (this.typedName.length <= 1) {
                      leftAction = null;
                    } else {
                      leftAction = okCommand;
                    }
                  } else {
                    headerText = new String(getText(194, texts, 2));
                    selection = selectedAvatar;
                    portraitId = 0 + GameText.orderTable[selection];
                    nameText = "";
                    leftAction = okCommand;
                  }
                  leftCommand = leftAction;
                  portraitFrame = 1;
                  break;
                }
              default:
                break;
            }
            break;
          case 1:
            switch (newState) {
              case 0:
                timers[0] = 5000;
                leftCommand = getText(199, texts, 2);
                bodyText = new String(getText(178, texts, 2));
                if (challengeMode) {
                  timers[0] = 5000;
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(challengeTexts[currentChallenge]).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!poundCurrency ? 26 : 27, menuLabels, 0);
                }
                break;
              case 1:
                timers[0] = 2000;
                bodyText = new String(getText(179, texts, 2));
                this.bodyArgs = new char[1][];
                this.bodyArgs[0] = new String(new StringBuffer().append("").append(roundIndex).toString())
                    .toCharArray();
                break;
              case 2:
                if (firstHintPending) {
                  timers[2] = 2000;
                }
                showLevelColumn = true;
                showRoundTimer = true;
                portraitId = playerAvatars[0];
                portraitFrame = 1;
                nameText = GameText.stringTable[playerNameIndex + 0];
                GameText.nextQuestion();
                selectedAnswer = 0;
                optionsHidden = true;
                answerConfirmed = false;
                break;
              case 3:
                {
                  onRightAnswer();
                  timers[0] = 4000;
                  leftCommand = okCommand;
                  showLevelColumn = true;
                  showRoundTimer = true;
                  portraitId = playerAvatars[0];
                  portraitFrame = 1;
                  nameText = GameText.stringTable[playerNameIndex + 0];
                  GameText.addRecordValue(0, 8, 1);
                  gambleLevel++;
                  // After the top rung (gambleLevel reaching ladderSize), the reward comes from
                  // roundRewards[gambleLevel - 1]; ladderSize 3 gives roundRewards[2]. The counter
                  // then restarts and state 2 is entered again. That nested call resets and
                  // replaces everything set above.
                  if (gambleLevel == ladderSize) {
                    awardFlags[3] = true;
                    onBankChoice(GameText.addRecordValue(0, 6, roundRewards[gambleLevel - 1]), true);
                    gambleLevel = 0;
                    setNextState(2);
                    break;
                  }
                  bodyText = new String(getText(180, texts, 2));
                  bankChosen = false;
                  break;
                }
              case 4:
                {
                  showLevelColumn = true;
                  showRoundTimer = true;
                  timers[0] = 1000;
                  portraitId = playerAvatars[0];
                  portraitFrame = 1;
                  nameText = GameText.stringTable[playerNameIndex + 0];
                  // Achievement 12 is set when the loss comes on the top rung of the ladder.
                  if (gambleLevel + 1 == ladderSize) {
                    awardFlags[12] = true;
                  }
                  onWrongAnswer();
                  GameText.addRecordValue(0, 7, 1);
                  gambleLevel = 0;
                  bodyText = new String(getText(182, texts, 2));
                  break;
                }
              case 6:
                {
                  timers[0] = 4000;
                  GameText.simulateRound(roundTimeLimits[roundIndex] / 1000);
                  // Points are added to bankTotal before GameText.chooseVotes() runs. The time limit
                  // uses integer division by 1000; for example, 90500 gives 90.
                  bankTotal += GameText.totalScore();
                  GameText.chooseVotes();
                  bodyText = new String(getText(196, texts, 2));
                  this.bodyArgs = new char[3][];
                  this.bodyArgs[0] = getText(!poundCurrency ? 26 : 27, menuLabels, 0);
                  this.bodyArgs[1] = new String(new StringBuffer().append("").append(GameText.getRecordValue(0, 6)).toString())
                      .toCharArray();
                  this.bodyArgs[2] = roundEndPhrases[random(roundEndPhrases.length)].toCharArray();
                  break;
                }
              case 7:
                timers[0] = 2000;
                bodyText = new String(getText(183, texts, 2));
                break;
              case 8:
                loadSpriteSheet(4, "/splitlong", false);
                splitAnimation = new GameText(4, false, false);
                introTicks = 0;
                introStage = 0;
                break;
              case 9:
              case 15:
                {
                  String title;
                  if (newState != 15) {
                    leftCommand = getText(199, texts, 2);
                    title = new String(getText(197, texts, 2));
                  } else {
                    leftCommand = okCommand;
                    title = new String(getText(185, texts, 2));
                  }
                  headerText = title;
                  bodyText = new String(getText(198, texts, 2));
                  shownTotal = 0;
                  areaTop = 2;
                  areaTop += drawTextItem(null, 4, 2, contentWidth, false, headerText, noArgs, true, -1);
                  areaTop += 4;
                  areaTop += drawValueItem(null, 4, 0, contentWidth, false, bodyText,
                      new StringBuffer().append("").append(shownTotal).toString());
                  areaTop += 2;
                  areaTop += font.getCharHeight(menuLabels[37][0]) + 2;
                  areaBottom = screenHeight - font.getCharHeight(menuLabels[38][0]);
                  int points;
                  if (newState == 15) {
                    revealPhase = 2;
                    // In state 15 the player gets achievement 1 when the best record is theirs.
                    // Otherwise timers[0] is set to 2000.
                    humanTurn = GameText.isHuman(GameText.selectBestRecord());
                    if (humanTurn) {
                      awardFlags[1] = true;
                    }
                    listItems = GameText.findMostCommonIndexes();
                    chosenPlayer = -1;
                    if (!humanTurn) {
                      timers[0] = 2000;
                    }
                    listCursor = 0;
                    points = GameText.totalScore();
                  } else {
                    revealPhase = 0;
                    humanTurn = true;
                    listItems = GameText.buildReverseIndex();
                    // State 9 starts on the last record, and its list is drawn one row (rowHeight
                    // + 2) above areaTop.
                    listCursor = listItems.length - 1;
                    points = 0;
                  }
                  revealTotal = points;
                  listTop = listCursor;
                  listLength = listItems.length;
                  shownTotal = revealTotal;
                  // Row height is measured from the first entry, so listItems must hold at least
                  // one record here.
                  rowHeight = drawBarItem(null, 4, 0, contentWidth, false, listItems[0], "NAME", 0, 0, 0);
                  int areaHeight = areaBottom - areaTop;
                  int entryHeight = rowHeight;
                  visibleRows = areaHeight / entryHeight;
                  // Drops a single row when the gaps push the rows past the area. Example:
                  // areaHeight 100 and rowHeight 24 give 4 rows, 96 + 6 = 102, so 3 rows are kept.
                  if (entryHeight * visibleRows + 2 * (visibleRows - 1) > areaHeight) {
                    visibleRows--;
                  }
                  areaBottom = areaTop + (visibleRows * (rowHeight + 2) - 2);
                  selection = listItems[listCursor];
                  int top;
                  if (newState != 15) {
                    top = areaTop - (rowHeight + 2);
                  } else {
                    top = areaTop;
                  }
                  revealY = top;
                  // records holds 9 ints per entry. This code reads offset 0 as a stringTable
                  // index for the name, offset 2 as the portrait id and offset 6 for revealRowPoints.
                  revealRowPoints = GameText.records[selection * 9 + 6];
                  break;
                }
              case 10:
                {
                  barrierX = 0;
                  runnerX = screenWidth >> 1;
                  timers[0] = 2000;
                  racePhase = 1;
                  selection = 0;
                  leftCommand = getText(GameText.isHuman(GameText.charIndex[selection]) ? 199 : 200, texts, 2);
                  // The header is set only when the first record is the best or the worst;
                  // otherwise it stays null from the reset.
                  if (GameText.selectBestRecord() != selection) {
                    if (GameText.selectWorstRecord() == selection) {
                      headerText = new String(getText(202, texts, 2));
                    }
                  } else {
                    headerText = new String(getText(201, texts, 2));
                  }
                  portraitId = -1;
                  break;
                }
              case 11:
                {
                  timers[0] = 3000;
                  int[] ranking = GameText.findMostCommonIndexes();
                  String name = GameText.stringTable[GameText.records[ranking[0] * 9 + 0]];
                  bodyText = new String(getText(203, texts, 2));
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = name.toCharArray();
                  break;
                }
              case 12:
                timers[0] = 3000;
                bodyText = new String(getText(187, texts, 2));
                break;
              case 13:
                {
                  timers[0] = 500;
                  listCursor = 0;
                  int[] ranking = GameText.findMostCommonIndexes();
                  nameText = GameText.stringTable[GameText.records[ranking[0] * 9 + 0]];
                  portraitId = 0 + GameText.records[ranking[0] * 9 + 2];
                  portraitFrame = GameText.idleFrames[0];
                  headerText = GameText.stringTable[GameText.records[ranking[0] * 9 + 0]];
                  bodyText = votedOffPhrases[random(votedOffPhrases.length)];
                  break;
                }
              case 14:
                leftCommand = okCommand;
                headerText = new String(getText(185, texts, 2));
                bodyText = new String(getText(184, texts, 2));
                this.bodyArgs = new char[1][];
                this.bodyArgs[0] = GameText.stringTable[GameText.records[GameText.selectBestRecord() * 9 + 0]].toCharArray();
                break;
              case 16:
                onGameLost();
                timers[0] = 500;
                listCursor = 0;
                nameText = GameText.stringTable[playerNameIndex];
                portraitId = playerAvatars[0];
                portraitFrame = GameText.idleFrames[0];
                headerText = new String(getText(189, texts, 2));
                headerArgs = new char[1][];
                headerArgs[0] = GameText.stringTable[playerNameIndex].toCharArray();
                bodyText = playerVotedOffPhrases[random(playerVotedOffPhrases.length)];
                break;
              case 17:
                gameComplete = true;
                leftCommand = okCommand;
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(187, texts, 2));
                break;
              case 19:
                {
                  headerText = new String(getText(42, menuLabels, 0));
                  bodyText = challengeTexts[currentChallenge];
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(new String(getText(205, texts, 2))).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!poundCurrency ? 26 : 27, menuLabels, 0);
                  leftCommand = okCommand;
                  listCursor = -1;
                  timers[0] = 3000;
                  portraitId = 0 + GameText.records[2];
                  portraitFrame = GameText.cheerFrames[0];
                  break;
                }
              case 20:
                {
                  headerText = new String(getText(42, menuLabels, 0));
                  bodyText = challengeTexts[currentChallenge];
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(new String(getText(206, texts, 2))).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!poundCurrency ? 26 : 27, menuLabels, 0);
                  leftCommand = okCommand;
                  listCursor = -1;
                  portraitId = 0 + GameText.records[2];
                  portraitFrame = GameText.idleFrames[0];
                  timers[0] = 3000;
                  break;
                }
              default:
                break;
            }
            break;
          case 3:
            switch (newState) {
              case 0:
                timers[0] = 3000;
                bodyText = new String(getText(190, texts, 2));
                break;
              case 1:
                {
                  int index = 0;
                  timers[0] = 3000;
                  int rightWins = 0;
                  int leftWins = 0;
                  for (; index < this.firstFinalistResults.length; index++) {
                    if (this.firstFinalistResults[index] > 0) {
                      leftWins++;
                    }
                  }
                  for (int k = 0; k < this.secondFinalistResults.length; k++) {
                    if (this.secondFinalistResults[k] > 0) {
                      rightWins++;
                    }
                  }
                  // a side that can no longer catch up decides the winner early
                  int rightRemaining = 5 - duelRound;
                  int leftRemaining;
                  if (duelTurn != 0) {
                    leftRemaining = rightRemaining - 1;
                    rightRemaining--;
                  } else {
                    leftRemaining = rightRemaining - 1;
                  }
                  if (leftWins + leftRemaining < rightWins) {
                    duelWinner = 1;
                  }
                  if (rightWins + rightRemaining < leftWins) {
                    duelWinner = 0;
                  }
                  // The round number advances only after the second finalist's turn (duelTurn 1),
                  // so states 3 and 4 write results[duelRound] once per side per round.
                  if (duelTurn != 0) {
                    duelTurn = 0;
                    duelRound++;
                  } else {
                    duelTurn = 1;
                  }
                  // Fresh empty display lines for each side: 6 in a full match, 2 when suddenDeath
                  // is set.
                  firstFinalistLines = new char[!suddenDeath ? 6 : 2][];
                  for (int k = 0; k < firstFinalistLines.length; k++) {
                    firstFinalistLines[k] = "".toCharArray();
                  }
                  secondFinalistLines = new char[!suddenDeath ? 6 : 2][];
                  for (int k = 0; k < secondFinalistLines.length; k++) {
                    secondFinalistLines[k] = "".toCharArray();
                  }
                  break;
                }
              case 2:
                GameText.nextQuestion();
                humanTurn = GameText.isHuman(duelTurn);
                cpuStep = 0;
                if (!humanTurn) {
                  timers[0] = 3000;
                }
                nameText = GameText.stringTable[GameText.records[duelTurn * 9 + 0]];
                selectedAnswer = 0;
                optionsHidden = true;
                answerConfirmed = false;
                break;
              case 3:
                {
                  timers[0] = 3000;
                  humanTurn = GameText.isHuman(duelTurn);
                  // Progress is updated only on the player's turns.
                  if (humanTurn) {
                    onRightAnswer();
                  }
                  nameText = GameText.stringTable[GameText.records[duelTurn * 9 + 0]];
                  portraitId = 0 + GameText.records[duelTurn * 9 + 2];
                  portraitFrame = 1;
                  // A win stores 1 and a loss stores -1 at duelRound. State 1 counts only values
                  // above 0 as wins.
                  int[] results = duelTurn == 0 ? this.firstFinalistResults : this.secondFinalistResults;
                  results[duelRound] = 1;
                  bodyText = new String(getText(181, texts, 2));
                  break;
                }
              case 4:
                {
                  timers[0] = 3000;
                  humanTurn = GameText.isHuman(duelTurn);
                  if (humanTurn) {
                    onWrongAnswer();
                  }
                  nameText = GameText.stringTable[GameText.records[duelTurn * 9 + 0]];
                  portraitId = 0 + GameText.records[duelTurn * 9 + 2];
                  portraitFrame = 1;
                  int[] results = duelTurn != 0 ? this.secondFinalistResults : this.firstFinalistResults;
                  results[duelRound] = -1;
                  bodyText = new String(getText(182, texts, 2));
                  break;
                }
              case 5:
                resumeRound = 0;
                onGameLost();
                gameComplete = true;
                timers[0] = 3000;
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(204, texts, 2));
                break;
              case 6:
                leftCommand = okCommand;
                listCursor = 0;
                nameText = GameText.stringTable[GameText.records[0]];
                portraitId = 0 + GameText.records[2];
                portraitFrame = GameText.idleFrames[0];
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(193, texts, 2));
                timers[0] = 500;
                break;
              case 7:
                {
                  resumeRound = 0;
                  timers[0] = 500;
                  leftCommand = okCommand;
                  listCursor = 0;
                  nameText = GameText.stringTable[GameText.records[duelWinner * 9 + 0]];
                  portraitId = 0 + GameText.records[duelWinner * 9 + 2];
                  portraitFrame = GameText.cheerFrames[0];
                  headerText = new String(getText(191, texts, 2));
                  bodyText = new String(getText(192, texts, 2));
                  this.bodyArgs = new char[4][];
                  this.bodyArgs[0] = getText(!poundCurrency ? 26 : 27, menuLabels, 0);
                  // Argument 1 is this match's score, bankTotal - bankAtStart, and argument 3 is
                  // the running total; both follow the same label text.
                  this.bodyArgs[1] = Integer.toString(bankTotal - bankAtStart).toCharArray();
                  this.bodyArgs[2] = this.bodyArgs[0];
                  this.bodyArgs[3] = Integer.toString(bankTotal).toCharArray();
                  int score = bankTotal;
                  if (challengeMode) {
                    int target = challengeTargets[currentChallenge];
                    int next;
                    // A target of zero or less always passes. A pass unlocks the next challenge only
                    // when this was the highest unlocked one and unlockedChallenge has not passed
                    // challengeCount, so it can reach challengeCount + 1. The next state goes into
                    // pendingState, which the next setNextState call takes: 20 after a miss, 19 after
                    // a pass.
                    if (target > 0 && score < target) {
                      next = 20;
                    } else {
                      if (currentChallenge == unlockedChallenge && unlockedChallenge <= challengeCount) {
                        unlockedChallenge++;
                      }
                      next = 19;
                    }
                    pendingState = next;
                  }
                  int winnerAvatar = GameText.records[duelWinner * 9 + 2];
                  if (!challengeMode) {
                    int matchScore = bankTotal - bankAtStart;
                    // gameStats[6] keeps the best single match score and gameStats[1] counts these
                    // results. Both are saved only outside challenge mode.
                    if (matchScore > gameStats[6]) {
                      gameStats[6] = matchScore;
                    }
                    gameStats[1]++;
                    // Sets one bit per id taken from records[duelWinner * 9 + 2]. 1023 is bits 0 to
                    // 9, so achievement 4 needs all ten ids 0 to 9 and no other bit set.
                    winningAvatars |= 1 << winnerAvatar;
                    if (winningAvatars == 1023) {
                      awardFlags[4] = true;
                    }
                    saveProgress(-1);
                  }
                  break;
                }
              default:
                break;
            }
            break;
          default:
            break;
        }
      }
    } else {
      // -99 cannot index roundTypes, so it is replaced with 0 before the level starts.
      if (roundIndex == -99) {
        roundIndex = 0;
      }
      saveProgress(-1);
      rightCommand = null;
      replaceState(3);
    }
    // Runs after the per-mode setup for every state, so the negative online states can override
    // commands set above. It is skipped while playing offline.
    if (needsName() && !playingOffline) {
      switch (newState) {
        case -4:
        case -3:
          {
            leftCommand = null;
            rightCommand = null;
            String message;
            if (newState != -4) {
              if (messageText == null) {
                message = new String(menuLabels[62]);
              } else {
                message = new String(messageText);
              }
            } else {
              message = new String(menuLabels[60]);
            }
            bodyText = message;
            listTop = 0;
            // The shift binds after the addition, so twice the bar height is kept free (first
            // character height of menuLabels[37] plus 2). Example: screenHeight 208 and height 10
            // leave 208 - 24 = 184.
            int maxHeight = screenHeight - (font.getCharHeight(menuLabels[37][0]) + 2 << 1);
            listLength = wrapText(font, bodyText.toCharArray(), contentWidth - 12, noArgs).length;
            // Lines of fontHeight + 1 each, less the last gap, plus 12 of padding to match the 12
            // taken off the wrap width. Example: 5 lines at font height 12 give 5*13 - 1 + 12 =
            // 76.
            int textHeight = listLength * (font.getFontHeight() + 1) - 1 + 12;
            int rows;
            if (textHeight > maxHeight) {
              // Subtraction binds before the shift, so the box is centred: (208 - 76) >> 1 = 66.
              // Text taller than maxHeight fills maxHeight and shows visibleRows lines at a time.
              areaTop = screenHeight - maxHeight >> 1;
              areaBottom = areaTop + maxHeight;
              rows = maxHeight / (font.getFontHeight() + 1);
            } else {
              areaTop = screenHeight - textHeight >> 1;
              areaBottom = areaTop + textHeight;
              rows = listLength;
            }
            visibleRows = rows;
            leftCommand = okCommand;
            rightCommand = null;
            messageMode = true;
            break;
          }
        case -2:
          {
            bodyText = new String(menuLabels[58]);
            this.bodyArgs = getWaitMarker(true);
            rightCommand = cancelCommand;
            int score = bankTotal;
            // Details are slash-separated: gameStats 1 to 6, unlockedChallenge, player avatar,
            // roundIndex, then every missedQuestions entry. Example: 2/0/1/0/0/350/3/0/1 followed by
            // the details.
            StringBuffer buffer = new StringBuffer();
            buffer.append(gameStats[1]);
            buffer.append('/');
            buffer.append(gameStats[2]);
            buffer.append('/');
            buffer.append(gameStats[3]);
            buffer.append('/');
            buffer.append(gameStats[4]);
            buffer.append('/');
            buffer.append(gameStats[5]);
            buffer.append('/');
            buffer.append(gameStats[6]);
            buffer.append('/');
            buffer.append(unlockedChallenge);
            buffer.append('/');
            buffer.append(getInstance().getPlayerAvatar());
            buffer.append('/');
            buffer.append(roundIndex);
            for (int k = 0; k < missedQuestions.length; k++) {
              buffer.append('/');
              buffer.append(missedQuestions[k]);
            }
            String details = buffer.toString();
            // a pending record is resent instead of the new score
            if (pendingRecordScore == -1) {
              setPendingRecord(score, details);
              scoreClient.send(score, "", details, listener);
            } else {
              pendingScore = score;
              scoreClient.send(pendingRecordScore, "", pendingRecordDetails, listener);
            }
            // timers[0] gets 60000 here, far longer than any other state in this method sets.
            timers[0] = 60000;
            messageMode = false;
            break;
          }
        case -1:
          // Only the platform string "IPC" gets text and accept/decline here; elsewhere the reset
          // defaults stay.
          if (getGameCode().equals("IPC")) {
            bodyText = new String(menuLabels[63]);
            leftCommand = okCommand;
            rightCommand = backCommand;
          }
          break;
        default:
          break;
      }
    }
    // Copied last so the active commands include changes from the online section.
    leftSoftKey = leftCommand;
    rightSoftKey = rightCommand;
    // the run loop shows the stage's body text until it picks a race message of its own
    shownBodyText = bodyText;
  }
    public static int selectedAvatar;
    private static String[] raceMessages;
    private static String[] playerVotedOffPhrases;
    private static int maxSpriteHeight;
    private static int introTicks;
    private static int introStage;
    private static int barrierX;
    private static int revealPhase;
    private static int revealY;
    private static int revealRowPoints;
    private static int ladderSize;
    private static String[] votedOffPhrases;
    private static String[] roundEndPhrases;
    private static int revealTotal;
    private static int shownTotal;
    private static boolean paramsLoaded;
    private static boolean jinglePending;
    /**
     * Ladders of ladderSize prizes laid end to end. prizeOffset selects which ladder is in use.
     */
    public static int[] prizeValues;
    public static int prizeOffset;
    public static boolean gameComplete;
    public static int[] gameStats;
    public static int challengeCount;
    public static int currentChallenge;
    public static int challengeResult;
    public static short[] challengeTimes;
    public static short[] challengeRounds;
    public static byte[] challengeAnswerLimits;
    public static int[] challengeTargets;
    public static String[] challengeTexts;
    public static boolean[] challengeWrongAllowed;
    public static boolean[] challengePassOnTarget;
    public static boolean[] challengeSingleBank;
    public static boolean debugInputEnabled;
    public static boolean debugUnlockAll;
    public static boolean awardTopPrize;
    public static boolean debugOverlay;
    public static boolean debugTestMode;
    public static long debugNumber;
    public static boolean debugAutoAnswer;
    public static boolean debugSkip;
    public static boolean skipRequested;
    public static int playerCount;
    public static int debugInputStep;
    public static int slotGap;
    /**
     * Round time limits in ms, where -1 means untimed.
     */
    public static int[] roundTimeLimits;
    public static boolean[] roundDropsChoice;
    public static int debugCode;
    public static boolean[] roundHasReveal;
    public static int lozengeWidth;
    public static int markLozengeWidth;
    public static int lozengeHeight;
    public static int challengeScore;
    private int splashCountdown;
    private int splashTime;
    private int frameCount;
    private boolean chooseAvatar;
    private int[] playerAvatars;
    private String shownBodyText;
    private int backgroundX;
    private Image podiumImage;
    private Image barrierImage;
    private boolean firstHintPending;
    private int runnerX;
    private int slotsAcross;
    private int racePhase;
    private boolean optionsHidden;
    private int selectedAnswer;
    private boolean answerConfirmed;
    private int ladderBottom;
    private int[] ladderY;
    private boolean bankChosen;
    private int selection;
    private int cpuStep;
    /**
     * Doubles as a step flag, -1, 0 or 1, while a computer player chooses. Otherwise it holds a
     * record index.
     */
    private int chosenPlayer;
    private boolean humanTurn;
    private int[] firstFinalistResults;
    private int[] secondFinalistResults;
    private int duelTurn;
    private boolean suddenDeath;
    private int duelWinner;
    private char[][] texts;
    public char[][] highScoreNames;
    public Object continueCommand;
    public int frameDelta;
    public int dialogId;
    public int nameLimit;
    public int currentSound;

    public final void run() {
        // run() waits until screenWidth is nonzero, because the layout in the load events is
        // computed from it.
        while (screenWidth == 0) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        resetInput();
        lastFrameTime = System.currentTimeMillis();
        int framesThisSecond = 0;
        long secondStart = System.currentTimeMillis();
        while (running) {
            // cheat code entered through the keypad
            if (enteredCheat != -1) {
                // Index 0 toggles the frame-rate line: non-null hides it, and null shows "N/A"
                // until the pacing loop writes a real count.
                if (enteredCheat == 0) {
                    char[] fpsText;
                    if (debugLines[0] != null) {
                        fpsText = null;
                    } else {
                        fpsText = "N/A".toCharArray();
                    }
                    debugLines[0] = fpsText;
                } else if (enteredCheat == 1) {
                    // Index 1 toggles the two memory lines together. The state is tested on line 2
                    // because the pacing loop keys its updates off that line.
                    char[] memoryText;
                    if (debugLines[2] != null) {
                        memoryText = null;
                    } else {
                        memoryText = "N/A".toCharArray();
                    }
                    debugLines[1] = memoryText;
                    debugLines[2] = memoryText;
                } else {
                    String code = (String) keypadCodes.elementAt(enteredCheat);
                    if (code.equals("#3000")) {
                        accountName = null;
                        saveProgress(-1);
                    } else if (!code.equals("#0767")) {
                        if (code.equals("#0363")) {
                            timers[1] = 0;
                        }
                        if (code.equals("#8463")) {
                            // Adding to timers[1] while it is -1, meaning no limit, gives 899999.
                            // That arms the round clock with roughly 900 s, so the added time
                            // applies even to an untimed round.
                            timers[1] += 900000;
                        }
                        if (code.equals("#4327")) {
                            debugOverlay = !debugOverlay;
                        }
                        if (code.equals("#7336")) {
                            loadRound(roundIndex);
                        }
                        if (code.equals("#2663")) {
                            awardTopPrize = true;
                        }
                        if (code.equals("#7425")) {
                            // Turning entry on starts at step 1 and clears any code and number
                            // left over from before.
                            debugInputEnabled = !debugInputEnabled;
                            if (debugInputEnabled) {
                                debugInputStep = 1;
                            }
                            debugCode = 0;
                            debugNumber = 0L;
                        }
                        if (code.equals("#7378")) {
                            debugSkip = !debugSkip;
                        }
                        if (code.equals("#7469")) {
                            debugTestMode = !debugTestMode;
                        }
                        if (code.equals("#5669")) {
                            debugAutoAnswer = !debugAutoAnswer;
                        }
                        if (code.equals("#0843")) {
                            debugUnlockAll = !debugUnlockAll;
                        }
                        if (code.equals("#6736")) {
                            unlockedChallenge = challengeCount;
                        }
                    }
                }
                enteredCheat = -1;
            }

            // snapshot the keys; released keys (3, 7) clear, the others get the held bit
            synchronized (inputLock) {
                // Keys are copied and then updated under inputLock so the 23-entry snapshot
                // matches the states being cleared. keyStates and keySnapshot must have at least
                // 23 entries.
                System.arraycopy(keyStates, 0, keySnapshot, 0, 23);
                for (int key = 0; key < 23; key++) {
                    // States 3 and 7 are cleared once they are in the snapshot, so the snapshot
                    // reports them for exactly one frame. Any other nonzero state gains the value
                    // 4 for later frames; for example, 1 becomes 5.
                    if (keyStates[key] == 7 || keyStates[key] == 3) {
                        keyStates[key] = 0;
                    } else if (keyStates[key] != 0) {
                        keyStates[key] |= 4;
                    }
                }
            }

            synchronized (lock) {
                // A negative lastTick counts down frames before timing starts. Each frame adds 1
                // and reports a delta of 0, and the frame that reaches 0 stamps the clock. For
                // example, -3 gives three frames with a zero delta, and the fourth frame measures
                // from the stamp. This keeps a long load or a resume from arriving as one huge
                // delta.
                if (lastTick < 0L) {
                    lastTick += 1L;
                    if (lastTick == 0L) {
                        lastTick = System.currentTimeMillis();
                    }
                    frameDelta = 0;
                } else {
                    long now = System.currentTimeMillis();
                    // frameDelta is the real elapsed time in ms since the previous frame. Every
                    // countdown and scroll below that uses delta moves by wall-clock time, not by
                    // frame count.
                    frameDelta = (int) (now - lastTick);
                    lastTick = now;
                }
                int delta = frameDelta;

                // spread the loading over frames, at most about 100 ms per frame
                if (pendingEvents > 0) {
                    long loadStart = System.currentTimeMillis();
                    do {
                        int event = eventQueue[eventIndex];
                        // A garbage collection runs before every load event so that images and
                        // byte arrays freed by the previous event are reclaimed before the next
                        // allocation.
                        System.gc();
                        boolean loaded = true;
                        switch (event) {
                            case 0:
                                menuLabels = loadLocalizedStrings(0);
                                break;
                            case 1: {
                                splashImage = GameText.loadImage("/iplay.png");
                                titleImage = GameText.loadImage("/splash.png");
                                currentBox = new GameText(false);
                                sliderCursor = -1;
                                sliderData = new short[40];
                                playerName = new char[0];
                                setAudioEnabled(false);
                                // the records are read and written with their fields from here on
                                storageOpen = true;
                                addKeypadCode("#3000");
                                addKeypadCode("#0363");
                                addKeypadCode("#8463");
                                addKeypadCode("#4327");
                                addKeypadCode("#7336");
                                addKeypadCode("#2663");
                                addKeypadCode("#0767");
                                int filled = 0;
                                addKeypadCode("#7425");
                                addKeypadCode("#7378");
                                addKeypadCode("#7469");
                                addKeypadCode("#5669");
                                addKeypadCode("#0843");
                                addKeypadCode("#6736");
                                setPendingRecord(-1, "");
                                // no score is waiting to be resent
                                pendingScore = -1;
                                setLanguage(-1);
                                initKeypadMap();
                                nameLimit = 8;
                                font = new GameText(72, false);
                                highScoreNames = new char[10][];
                                highScores = new int[10];
                                for (; filled < 10 && highScoreNames[filled] != null; filled++) {
                                }
                                if (filled == 0) {
                                    addHighScore("ALBA".toCharArray(), 100000);
                                    addHighScore("BRAM".toCharArray(), 90000);
                                    addHighScore("CLEO".toCharArray(), 80000);
                                    addHighScore("DRAKE".toCharArray(), 70000);
                                    addHighScore("ELSA".toCharArray(), 60000);
                                    addHighScore("FLINT".toCharArray(), 40000);
                                    addHighScore("GRETA".toCharArray(), 20000);
                                    addHighScore("HOLLIS".toCharArray(), 10000);
                                    addHighScore("INGA".toCharArray(), 5000);
                                    addHighScore("JUNO".toCharArray(), 1000);
                                }
                                break;
                            }
                            case 2:
                            case 4:
                                if (event != 2) {
                                    lines = loadLocalizedStrings(1);
                                    if (titleImage == null) {
                                        titleImage = GameText.loadImage("/splash.png");
                                    }
                                    break;
                                }
                                splashCountdown = 10;
                                break;
                            case 3: {
                                String[] sounds = {"/background.mid", "audio/midi", "/minitheme.mid", "audio/midi",
                                        "/correct.mid", "audio/midi", "/incorrect.mid", "audio/midi"};
                                int soundCount = sounds.length / 2;
                                soundContentTypes = new String[soundCount];
                                soundData = new byte[soundCount][];
                                audioPlayers = new Player[soundCount];
                                playerHistory = new Vector();
                                currentSound = -1;
                                audioLock = new Object();
                                for (int k = 0; k < sounds.length; k += 2) {
                                    if (sounds[k] != "") {
                                        if (audioPlayers[k / 2] == null) {
                                            String path = sounds[k];
                                            String type = sounds[k + 1];
                                            int slot = k / 2;
                                            try {
                                                soundData[slot] = GameText.readAllBytes(path);
                                                soundContentTypes[slot] = type;
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Event 5 is a staged loader. Each time it runs it performs the step
                            // in loadStep and then advances loadStep by one, so it must be queued
                            // once per step. Steps 0 and 4 do nothing. Steps 1 to 3 and 5 load
                            // texts and images. Step 6 resets the sprite maxima. Steps 7 to 16
                            // load the ten contestant sprites. The 18th run, step 17, does the
                            // layout.
                            case 5: {
                                int step = loadStep;
                                switch (step) {
                                    case 0:
                                    case 4:
                                        break;
                                    case 1:
                                        texts = loadLocalizedStrings(2);
                                        break;
                                    case 2:
                                        contentWidth = screenWidth - 8;
                                        chooseAvatar = true;
                                        backgroundImage = GameText.loadImage("/backgroundsmaller3.png");
                                        backgroundX = 0;
                                        break;
                                    case 3:
                                        podiumImage = GameText.loadImage("/podium.png");
                                        break;
                                    case 5:
                                        barrierImage = GameText.loadImage("/barrier.png");
                                        break;
                                    case 6:
                                        maxSpriteWidth = 0;
                                        maxSpriteHeight = 0;
                                        contestantSprites = new GameText[10];
                                        break;
                                    default: {
                                        // index runs 0 to 9 for steps 7 to 16. The first step with
                                        // an index of 10 or more lays out the scene, so every
                                        // contestant sprite has already contributed to
                                        // maxSpriteWidth and maxSpriteHeight.
                                        int index = step - 7;
                                        if (index >= 10) {
                                            // slotsAcross is screenWidth divided by maxSpriteWidth,
                                            // rounded up. For example, 176 / 40 is 4 with
                                            // remainder 16, so it becomes 5. maxSpriteWidth must be
                                            // positive here, which relies on at least one
                                            // contestant sprite reporting a nonzero frame width.
                                            slotsAcross = screenWidth / maxSpriteWidth;
                                            if (screenWidth % maxSpriteWidth != 0) {
                                                slotsAcross++;
                                            }
                                            // The shift binds after the subtraction, so this is
                                            // half the space left beside one sprite, plus 8. For a
                                            // width of 176 and a sprite of 40, that is 68 + 8 = 76.
                                            slotGap = (screenWidth - maxSpriteWidth >> 1) + 8;
                                            gameComplete = false;
                                            // ladderBottom needs font from event 1 and
                                            // lozengeHeight from event 13, so both of those events
                                            // must already have run when this step is reached.
                                            ladderBottom = screenHeight - (font.getFontHeight() + 2 + lozengeHeight);
                                            ladderY = new int[ladderSize];
                                            // The ladder rows start one lozenge plus 2 px above
                                            // ladderBottom and climb by an even step, so row 0 is
                                            // the lowest rung. For example, ladderBottom 180,
                                            // ladderSize 8 and lozengeHeight 14 give a rowStep of
                                            // 22 and rows at 164, 142, 120 and upward. ladderSize
                                            // comes from params.bin, event 12, and must be
                                            // nonzero.
                                            int rowStep = (ladderBottom - 4) / ladderSize;
                                            int y = ladderBottom - (2 + lozengeHeight);
                                            for (int row = 0; row < ladderSize; row++) {
                                                ladderY[row] = y;
                                                y -= rowStep;
                                            }
                                            // Round 0 marks a new game. The game counter is
                                            // advanced only outside challenge mode, the bank at
                                            // the start is remembered, and the first 14 flags are
                                            // reset. Flags 14 to 27 are left alone and persist
                                            // across games.
                                            if (roundIndex == 0) {
                                                if (!challengeMode) {
                                                    gameStats[0]++;
                                                }
                                                bankAtStart = bankTotal;
                                                for (int k = 0; k < 14; k++) {
                                                    awardFlags[k] = false;
                                                }
                                                // These tests are independent, not else-if, so every
                                                // threshold reached stays set. At 60 games, for
                                                // example, flags 6, 7 and 8 are all set.
                                                if (gameStats[0] >= 100) {
                                                    awardFlags[9] = true;
                                                }
                                                if (gameStats[0] >= 50) {
                                                    awardFlags[8] = true;
                                                }
                                                if (gameStats[0] >= 25) {
                                                    awardFlags[7] = true;
                                                }
                                                if (gameStats[0] >= 10) {
                                                    awardFlags[6] = true;
                                                }
                                                GameText.initRecords();
                                                // A stored player name replaces the default "PLAYER
                                                // 1" entry at playerNameIndex, the first slot after
                                                // the names read from params.bin.
                                                if (playerName != null && playerName.length != 0) {
                                                    GameText.stringTable[playerNameIndex] = new String(playerName);
                                                }
                                                for (int player = 0; player < playerCount; player++) {
                                                    playerActive[player] = true;
                                                    GameText.linkRecord(player, player, playerNameIndex + player, player);
                                                    GameText.updateRecord(player, 0, 0, 0, -1);
                                                }
                                                // When no avatar choice is needed, round 0 is
                                                // skipped entirely: the records are shuffled and
                                                // play starts from round 1.
                                                if (!chooseAvatar) {
                                                    GameText.shuffleRecords();
                                                    roundIndex++;
                                                }
                                            }
                                            loadRound(roundIndex);
                                            break;
                                        }
                                        // Each contestant sprite is loaded into slot 5 + index,
                                        // which keeps slots 1 and 2 free for the lozenge and
                                        // button sheets loaded in event 13.
                                        loadSprite(5 + index, GameText.avatarPaths[index], false, 55, 0);
                                        contestantSprites[index] = new GameText(index + 5, false, false);
                                        contestantSprites[index].active = true;
                                        contestantSprites[index].itemCount = 1;
                                        contestantSprites[index].indexMap = new byte[4];
                                        contestantSprites[index].framesPerPose = 4;
                                        contestantSprites[index].indexMap[0] = 0;
                                        contestantSprites[index].indexMap[1] = 3;
                                        contestantSprites[index].indexMap[2] = 1;
                                        contestantSprites[index].indexMap[3] = 2;
                                        // Track the largest frame over all ten sprites, because
                                        // the layout step spaces every slot by the widest one.
                                        if (contestantSprites[index].getWidth() > maxSpriteWidth) {
                                            maxSpriteWidth = contestantSprites[index].getWidth();
                                        }
                                        if (contestantSprites[index].getHeight() > maxSpriteHeight) {
                                            maxSpriteHeight = contestantSprites[index].getHeight();
                                        }
                                        break;
                                    }
                                }
                                loadStep = step + 1;
                                break;
                            }
                            case 6:
                                if (scoreClient == null) {
                                    scoreClient = new ScoreClient();
                                }
                                break;
                            case 7: {
                                // The field order below is the format of record "a", and it must
                                // be read in exactly this sequence. Any exception abandons the
                                // rest silently and leaves earlier fields already applied.
                                // storageRead is still set, so a missing or damaged record does
                                // not block startup.
                                byte[] data = readRecord("a");
                                if (data != null) {
                                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                                    try {
                                        if (storageOpen) {
                                            playerName = stream.readUTF().toCharArray();
                                            // The account fields are present only when needsName()
                                            // is true, so the shape of the record depends on that
                                            // answer at read time.
                                            if (needsName()) {
                                                accountName = stream.readUTF().toCharArray();
                                                setPendingRecord(stream.readInt(), stream.readUTF());
                                            }
                                            getInstance().playerAvatars[0] = stream.readByte();
                                            resumeRound = stream.readInt();
                                            unlockedChallenge = stream.readByte();
                                            bankTotal = stream.readInt();
                                            bankAtStart = stream.readInt();
                                            winningAvatars = stream.readInt();
                                            selectedAvatar = stream.readInt();
                                            for (int k = 0; k < 7; k++) {
                                                gameStats[k] = stream.readInt();
                                            }
                                            for (int k = 0; k < 28; k++) {
                                                awardFlags[k] = stream.readBoolean();
                                            }
                                            // The status bytes are always consumed so that the
                                            // stream stays aligned. They are stored only when the
                                            // existing array has the same length as the count
                                            // read; otherwise they are dropped.
                                            short statusCount = stream.readShort();
                                            if (GameText.statusFlags == null) {
                                                GameText.statusFlags = new byte[statusCount];
                                            }
                                            for (int k = 0; k < statusCount; k++) {
                                                byte value = stream.readByte();
                                                if (GameText.statusFlags.length == statusCount) {
                                                    GameText.statusFlags[k] = value;
                                                }
                                            }
                                            // The trailing block is optional. Records that end
                                            // after the status bytes still load, and the fields
                                            // below keep whatever values they already had.
                                            if (stream.available() > 0) {
                                                GameText.recordCount = stream.readInt();
                                                // These counts are read as signed bytes, so each
                                                // table can hold at most 127 entries. A larger count
                                                // reads as negative, the allocation throws, and the
                                                // rest of the record is abandoned.
                                                GameText.probabilities = new byte[stream.readByte()][];
                                                for (int k = 0; k < GameText.probabilities.length; k++) {
                                                    byte length = stream.readByte();
                                                    GameText.probabilities[k] = new byte[length];
                                                    for (int j = 0; j < length; j++) {
                                                        GameText.probabilities[k][j] = stream.readByte();
                                                    }
                                                }
                                                GameText.charIndex = new byte[stream.readByte()];
                                                for (int k = 0; k < GameText.charIndex.length; k++) {
                                                    GameText.charIndex[k] = stream.readByte();
                                                }
                                                GameText.records = new int[stream.readByte()];
                                                for (int k = 0; k < GameText.records.length; k++) {
                                                    GameText.records[k] = stream.readInt();
                                                }
                                                // missedQuestions must already be allocated. Its current
                                                // length decides how many shorts are read, so it
                                                // must match the length that was written.
                                                for (int k = 0; k < missedQuestions.length; k++) {
                                                    missedQuestions[k] = stream.readShort();
                                                }
                                                missedIndex = stream.readInt();
                                            }
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        try {
                                            stream.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                storageRead = true;
                                break;
                            }
                            case 8: {
                                // Record "b" holds settings only: the sound flag, the language index
                                // and the currency flag (poundCurrency), in that order.
                                byte[] data = readRecord("b");
                                if (data != null) {
                                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                                    try {
                                        if (storageOpen) {
                                            setAudioEnabled(stream.readBoolean());
                                            setLanguage(stream.readInt());
                                            poundCurrency = stream.readBoolean();
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        try {
                                            stream.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                storageRead = true;
                                break;
                            }
                            case 9:
                                okCommand = getText(30, menuLabels, 0);
                                exitCommand = getText(34, menuLabels, 0);
                                selectCommand = getText(30, menuLabels, 0);
                                continueCommand = getText(30, menuLabels, 0);
                                backCommand = getText(31, menuLabels, 0);
                                cancelCommand = getText(31, menuLabels, 0);
                                menuCommand = getText(35, menuLabels, 0);
                                scrollUpChars = getText(37, menuLabels, 0);
                                scrollDownChars = getText(38, menuLabels, 0);
                                deleteCommand = getText(36, menuLabels, 0);
                                break;
                            case 10:
                                GameText.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_LARGE");
                                listFont = new GameText(72, false);
                                break;
                            case 11:
                                GameText.loadChunks("/qp");
                                break;
                            case 12:
                                // params.bin is parsed only once. paramsLoaded becomes true only
                                // after the last field is read, so a failure leaves it false and
                                // the next event 12 parses the file again. Arrays already replaced
                                // before the failure keep their new, partly filled contents.
                                if (!paramsLoaded) {
                                    DataInputStream stream = null;
                                    try {
                                        stream = GameText.openResource("/params.bin");
                                        GameText.entryCount = stream.readByte();
                                        byte roundCount = stream.readByte();
                                        // Round arrays have one more slot than the file describes.
                                        // Slot 0 is the built-in selection round: type 0, no time
                                        // limit (-1) and a reveal. The file's rounds occupy slots
                                        // 1 to roundCount.
                                        int size = 1 + roundCount;
                                        roundTypes = new byte[size];
                                        roundTimeLimits = new int[size];
                                        roundHasReveal = new boolean[size];
                                        roundDropsChoice = new boolean[size];
                                        roundTypes[0] = 0;
                                        roundTimeLimits[0] = -1;
                                        roundHasReveal[0] = true;
                                        for (int k = 0; k < roundCount; k++) {
                                            roundTypes[1 + k] = stream.readByte();
                                        }
                                        for (int k = 0; k < roundCount; k++) {
                                            int limit = stream.readShort();
                                            // Limits are stored in seconds and turned into
                                            // milliseconds, with -1 kept as the "no limit" marker.
                                            // For example, 30 becomes 30000.
                                            if (limit != -1) {
                                                limit *= 1000;
                                            }
                                            roundTimeLimits[1 + k] = limit;
                                        }
                                        for (int k = 0; k < roundCount; k++) {
                                            roundDropsChoice[k + 1] = stream.readBoolean();
                                        }
                                        for (int k = 0; k < roundCount; k++) {
                                            roundHasReveal[k + 1] = stream.readBoolean();
                                        }
                                        ladderSize = stream.readByte();
                                        byte ladderCount = stream.readByte();
                                        // prizeValues is ladderCount ladders of ladderSize values
                                        // laid end to end. A ladder is picked by prizeOffset, so
                                        // its top prize sits at prizeOffset + ladderSize - 1.
                                        prizeValues = new int[ladderCount * ladderSize];
                                        GameText.probabilities = new byte[ladderCount][];
                                        for (int k = 0; k < ladderCount * ladderSize; k++) {
                                            prizeValues[k] = stream.readInt();
                                        }
                                        byte tableCount = stream.readByte();
                                        GameText.probabilities = new byte[tableCount][];
                                        for (int k = 0; k < tableCount; k++) {
                                            // Every probability table has exactly 11 entries,
                                            // indexes 0 to 10.
                                            GameText.probabilities[k] = new byte[11];
                                            for (int j = 0; j <= 10; j++) {
                                                GameText.probabilities[k][j] = stream.readByte();
                                            }
                                        }
                                        byte nameCount = stream.readByte();
                                        // stringTable holds the nameCount names from the file
                                        // followed by one default name per player. playerCount
                                        // must therefore be set before this event runs. Player k's
                                        // name lives at playerNameIndex + k.
                                        GameText.stringTable = new String[nameCount + playerCount];
                                        for (int k = 0; k < nameCount; k++) {
                                            GameText.stringTable[k] = stream.readUTF();
                                        }
                                        for (int k = 0; k < playerCount; k++) {
                                            GameText.stringTable[nameCount + k] = "PLAYER " + (k + 1);
                                        }
                                        playerNameIndex = nameCount;
                                        if (playerName != null && playerName.length != 0) {
                                            // The stored player name is cut to 8 characters, the
                                            // same limit as nameLimit for name entry.
                                            GameText.stringTable[playerNameIndex] = new String(truncateWithEllipsis(playerName, 8));
                                        }
                                        byte presetCount = stream.readByte();
                                        GameText.presetLevels = new byte[presetCount];
                                        for (int k = 0; k < presetCount; k++) {
                                            GameText.presetLevels[k] = stream.readByte();
                                        }
                                        byte voteModeCount = stream.readByte();
                                        GameText.voteModes = new byte[voteModeCount];
                                        for (int k = 0; k < voteModeCount; k++) {
                                            GameText.voteModes[k] = stream.readByte();
                                        }
                                        // These four counts are masked to 0 to 255, unlike the
                                        // signed counts above and the signed challengeCount below.
                                        int votedOffCount = stream.readByte() & 0xff;
                                        votedOffPhrases = new String[votedOffCount];
                                        for (int k = 0; k < votedOffCount; k++) {
                                            votedOffPhrases[k] = stream.readUTF();
                                        }
                                        int roundEndCount = stream.readByte() & 0xff;
                                        roundEndPhrases = new String[roundEndCount];
                                        for (int k = 0; k < roundEndCount; k++) {
                                            roundEndPhrases[k] = stream.readUTF();
                                        }
                                        int raceCount = stream.readByte() & 0xff;
                                        raceMessages = new String[raceCount];
                                        for (int k = 0; k < raceCount; k++) {
                                            raceMessages[k] = stream.readUTF();
                                        }
                                        int playerVotedOffCount = stream.readByte() & 0xff;
                                        playerVotedOffPhrases = new String[playerVotedOffCount];
                                        for (int k = 0; k < playerVotedOffCount; k++) {
                                            playerVotedOffPhrases[k] = stream.readUTF();
                                        }
                                        // With no challenges the challenge arrays are never
                                        // allocated, so any code indexing them must first check
                                        // that challengeCount is nonzero.
                                        challengeCount = stream.readByte();
                                        if (challengeCount != 0) {
                                            challengeTimes = new short[challengeCount];
                                            challengeRounds = new short[challengeCount];
                                            challengeTargets = new int[challengeCount];
                                            challengeAnswerLimits = new byte[challengeCount];
                                            challengeTexts = new String[challengeCount];
                                            challengeWrongAllowed = new boolean[challengeCount];
                                            challengePassOnTarget = new boolean[challengeCount];
                                            challengeSingleBank = new boolean[challengeCount];
                                            for (int k = 0; k < challengeCount; k++) {
                                                challengeTimes[k] = stream.readShort();
                                                challengeRounds[k] = stream.readShort();
                                                challengeTargets[k] = stream.readInt();
                                                challengeAnswerLimits[k] = stream.readByte();
                                                challengeWrongAllowed[k] = stream.readBoolean();
                                                challengePassOnTarget[k] = stream.readBoolean();
                                                challengeSingleBank[k] = stream.readBoolean();
                                                challengeTexts[k] = stream.readUTF();
                                            }
                                        }
                                        paramsLoaded = true;
                                    } catch (Throwable t) {
                                    } finally {
                                        try {
                                            stream.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Both sheets are loaded before the GameText objects that draw from
                                // them are built. The width of frame 0 gives the standard lozenge,
                                // and frame 4 gives the mark one.
                                loadSpriteSheet(2, "/buttons", false);
                                buttonSprites = new GameText(2, false, false);
                                buttonSprites.active = true;
                                loadSpriteSheet(1, "/lozenges", false);
                                lozengeSprite = new GameText(1, false, false);
                                lozengeSprite.active = true;
                                lozengeSprite.itemCount = 0;
                                lozengeWidth = lozengeSprite.getWidth();
                                lozengeHeight = lozengeSprite.getHeight();
                                lozengeSprite.itemCount = 2;
                                lozengeSprite.itemCount = 4;
                                markLozengeWidth = lozengeSprite.getWidth();
                                break;
                            default:
                                break;
                        }
                        if (!loaded) {
                            throw new IllegalArgumentException("Unable to load event id = " + eventQueue[eventIndex]);
                        }
                        // eventQueue is walked circularly from eventIndex. When pendingEvents drops
                        // to zero the queue is dropped to null, so a new load has to install a
                        // fresh queue and count before pendingEvents goes positive again.
                        eventIndex = (eventIndex + 1) % eventQueue.length;
                        if (--pendingEvents <= 0) {
                            pendingEvents = 0;
                            eventQueue = null;
                            break;
                        }
                    } while (System.currentTimeMillis() - loadStart < 100);
                } else {
pushCount = 0;
                }

                // The state dispatch runs after loading within the same frame, so a state can rely
                // on anything the events above have just finished.
                int state = peekState();
                switch (state) {
                    case 0:
                        splashImage = GameText.loadImage("/iplay.png");
                        replaceState(1);
                        break;
                    case 1:
                    case 3:
                    case 10:
                        // While a transition or splash plays, the soft-key commands are cleared so
                        // neither soft key does anything.
                        leftSoftKey = null;
                        rightSoftKey = null;
                        // In state 1 the splash is also held for more than 1250 ms of accumulated
                        // frame time before moving on. States 3 and 10 move on as soon as the
                        // progress check passes.
                        if (getLoadProgress() == -4096) {
                            if (state != 1) {
                                replaceState(5);
                                break;
                            }
                            splashTime += delta;
                            if (splashTime > 1250) {
                                replaceState(5);
                            }
                        }
                        break;
                    case 2:
                        replaceState(5);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 12: {
                        // sliders hold 8 shorts: value, page, max, -, limit, previous, vertical, paged
                        if ((currentBox.getStyle() != -2 && currentBox.getStyle() != -11
                                && currentBox.getStyle() != -9) && sliderCursor != -1) {
                            // Each slider occupies 8 shorts: value, page, max, an unused slot,
                            // limit, previous value, a vertical flag and a paged flag. The 40
                            // shorts allocated in event 1 hold five sliders.
                            int base = sliderCursor * 8;
                            boolean vertical = sliderData[base + 6] == 1;
                            short value = sliderData[base + 0];
                            int max = sliderData[base + 2];
                            short previous = sliderData[base + 5];
                            short limit = sliderData[base + 4];
                            short page = sliderData[base + 1];
                            boolean paged = sliderData[base + 7] == 1;
                            // The increase key is checked first and wins if both are held. Up and
                            // down keys are used for vertical sliders, left and right for
                            // horizontal ones.
                            int increaseKey = vertical ? 18 : 16;
                            if (!isKeyPressed(increaseKey)) {
                                int decreaseKey = vertical ? 17 : 15;
                                if (isKeyPressed(decreaseKey)) {
                                    int next = Math.max(value - 1, 0);
                                    previous = value;
                                    value = (short) next;
                                } else if (paged && isKeyPressed(14)) {
                                    // Key 14 jumps a paged slider by one page, up to limit - 1.
                                    // For example, with value 3, page 5 and limit 10 the value
                                    // becomes 8. At value 6 or more (10 - 5) it stays where it is.
                                    if (value >= limit - page) {
                                        previous = value;
                                    } else {
                                        int next = Math.min(value + page, limit - 1);
                                        previous = value;
                                        value = (short) next;
                                    }
                                }
                            } else if (value >= max) {
                                previous = value;
                            } else {
                                int next = Math.min(value + 1, max);
                                previous = value;
                                value = (short) next;
                            }
                            // previous is written even when the value did not change, so it always
                            // records the value before this frame's key.
                            sliderData[base + 5] = previous;
                            sliderData[base + 0] = value;
                        }
                        if (currentBox.getStyle() == -4) {
                            handleInput(delta);
                        } else if (currentBox.getStyle() == -5) {
                            if (isKeyPressed(15)) {
                                showNameEntry();
                            } else if (isKeyPressed(16)) {
                                showPasswordEntry();
                            } else if (isKeyPressed(17)) {
                                backspacePassword();
                            } else {
                                // Each keypad key maps to a character through digitChars. The text
                                // grows by one character per key until it reaches digitLimit;
                                // after that, characters are dropped but refreshText() still
                                // runs.
                                for (int k = 0; k < digitChars.length; k++) {
                                    if (isKeyPressed(k)) {
                                        char typed = digitChars[k];
                                        if (typedPassword.length < digitLimit) {
                                            char[] grown = new char[typedPassword.length + 1];
                                            System.arraycopy(typedPassword, 0, grown, 0, typedPassword.length);
                                            grown[typedPassword.length] = typed;
                                            typedPassword = grown;
                                        }
                                        refreshText();
                                    }
                                }
                            }
                        } else if (currentBox.getStyle() != -4 && currentBox.getStyle() != -5 && isKeyPressed(16)) {
                            currentBox.stepForward();
                        } else if (currentBox.getStyle() != -4 && currentBox.getStyle() != -5 && isKeyPressed(15)) {
                            currentBox.stepBackward();
                        }
                        if (isKeyPressed(14)) {
                            selectRow();
                        } else if (isKeyPressed(21)) {
                            Object command = leftSoftKey;
                            if (command != null) {
                                // A soft key's target picks the action: -2 selects the row, -1
                                // hands the command to handleKey, and any other value opens that
                                // screen.
                                int slot = currentBox.getSoftKeyTarget(command);
                                if (slot == -2) {
                                    selectRow();
                                } else if (slot == -1) {
                                    handleKey(currentBox, dialogId, command);
                                } else {
                                    openScreen(slot);
                                }
                            }
                        } else if (isKeyPressed(22)) {
                            Object command = rightSoftKey;
                            if (command != null) {
                                int slot = currentBox.getSoftKeyTarget(command);
                                if (slot == -2) {
                                    selectRow();
                                } else if (slot == -1) {
                                    handleKey(currentBox, dialogId, command);
                                } else {
                                    openScreen(slot);
                                }
                            }
                        }
                        tickTimer += (long) delta;
                        blinkTimer += (long) delta;
                        // Entries 5 and 6 of the dialog's data are the tick and blink intervals in
                        // ms, and -1 disables either one. Both timers keep accumulating while
                        // disabled, and the tick timer resets after each elapsed interval even
                        // when no dialog case applies.
                        int tickInterval = ((int[]) currentBox.getSlot(0))[5];
                        if (tickInterval != -1 && tickTimer >= tickInterval) {
                            int dialog = dialogId;
                            if (peekState() == 5) {
                                switch (dialog) {
                                    case 3:
                                        // A demo-mode game leaves challenge mode and enters
                                        // the game state. Otherwise screen 5 is opened.
                                        if (isDemoMode()) {
                                            challengeMode = false;
                                            replaceState(9);
                                            break;
                                        }
                                        openScreen(5);
                                        break;
                                    case 4:
                                        openScreen(3);
                                        break;
                                    default:
                                        // Dialog 27 waits on a request. When its tick expires the
                                        // request is closed and the follow-up action depends on
                                        // requestScreen.
                                        if (needsName() && dialog == 27) {
                                            resetScoreClient();
                                            switch (requestScreen) {
                                                case 0:
                                                    openGameMenu();
                                                    break;
                                                case 3:
                                                    showOnlinePlayersFailed();
                                                    break;
                                                case 28:
                                                    onAccountLookupFailed(-1);
                                                    break;
                                                case 30:
                                                case 31:
                                                    setMessage(null, -1);
                                                    break;
                                                case 35:
                                                    showRatingFailed();
                                                    break;
                                                case 39:
                                                    showScoresFailed();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                }
                            }
                            tickTimer = 0L;
                        }
                        int blinkInterval = ((int[]) currentBox.getSlot(0))[6];
                        if (blinkInterval != -1 && blinkTimer >= blinkInterval) {
                            blinkTimer = 0L;
                            int dialog = dialogId;
                            if (peekState() == 5) {
                                if (dialog == 4) {
                                    blinkOn = !blinkOn;
                                    refreshScreen(dialog);
                                } else if (dialog == 3) {
                                    blinkOn = !blinkOn;
                                    refreshScreen(dialog);
                                } else if (dialog == 1) {
                                    // On dialog 1, splashCountdown counts blink intervals.
                                    // Starting from 10 as set by event 2, the screen is rebuilt 10
                                    // times, and the eleventh expiry moves on.
                                    splashCountdown--;
                                    if (splashCountdown < 0) {
                                        if (saveAll(-1)) {
                                            if (needsName()) {
                                                // A stored name goes straight to screen 28. Without
                                                // one an account lookup precedes 28 and the wait screen is
                                                // shown.
                                                if (getNameChars(false) != null && getNameChars(false).length != 0) {
                                                    openScreen(28);
                                                } else {
                                                    showWaitScreen(28, 33);
                                                    scoreClient.requestAccount(listener);
                                                }
                                            } else {
                                                replaceState(2);
                                            }
                                        } else {
                                            openScreen(21);
                                        }
                                    } else {
                                        refreshScreen(dialog);
                                    }
                                } else if (dialog == 27) {
                                    refreshScreen(dialog);
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        switch (gameViewMode) {
                            case 1: {
                                boolean handled = true;
                                // With skipRequested set, this frame skips all round logic, clears
                                // the request and only runs handleMenuKey().
                                if (!skipRequested) {
                                    // Key 22 calls handleMenuKey() and leaves at once when the stage is
                                    // non-negative and not stage 2 of a type 0 round. Timers,
                                    // round logic and the pending soft commands are not refreshed
                                    // on that frame.
                                    if (isKeyPressed(22) && (roundTypes[roundIndex] != 0 || roundStage != 2) && roundStage >= 0) {
                                        // Pressing key 22 in round 1 also cancels a first-round
                                        // hint timer that has not expired yet.
                                        if (roundIndex == 1 && firstHintPending && timers[2] >= 0) {
                                            timers[2] = -1;
                                            firstHintPending = false;
                                        }
                                        handleMenuKey();
                                        break;
                                    }
                                    if (debugInputEnabled && debugInputStep != 0) {
                                        if (isKeyPressed(11)) {
                                            debugInputStep++;
                                            // Key 11 steps through entry modes 1, 2 and 3, and
                                            // after 3 wraps to 0, which ends entry. Mode 1 moves
                                            // on to 2 by itself on the next frame through the
                                            // default branch below.
                                            if (debugInputStep == 4) {
                                                debugInputStep = 0;
                                            }
                                        }
                                        boolean negate = false;
                                        int digit = -1;
                                        if (isKeyPressed(10)) {
                                            negate = true;
                                        }
                                        // When several digit keys are pressed in one frame, the
                                        // highest digit wins because it is checked last.
                                        if (isKeyPressed(0)) {
                                            digit = 0;
                                        }
                                        if (isKeyPressed(1)) {
                                            digit = 1;
                                        }
                                        if (isKeyPressed(2)) {
                                            digit = 2;
                                        }
                                        if (isKeyPressed(3)) {
                                            digit = 3;
                                        }
                                        if (isKeyPressed(4)) {
                                            digit = 4;
                                        }
                                        if (isKeyPressed(5)) {
                                            digit = 5;
                                        }
                                        if (isKeyPressed(6)) {
                                            digit = 6;
                                        }
                                        if (isKeyPressed(7)) {
                                            digit = 7;
                                        }
                                        if (isKeyPressed(8)) {
                                            digit = 8;
                                        }
                                        if (isKeyPressed(9)) {
                                            digit = 9;
                                        }
                                        switch (debugInputStep) {
                                            case 2:
                                                if (digit != -1) {
                                                    debugCode = debugCode * 10 + digit;
                                                }
                                                break;
                                            case 3:
                                                if (digit != -1) {
                                                    long entered;
                                                    // Digits are appended to the magnitude, so the sign
                                                    // survives. For example, -12 followed by a 3 gives
                                                    // -(12 * 10 + 3) = -123. Key 10 flips the sign after
                                                    // the digit is added.
                                                    if (debugNumber < 0L) {
                                                        entered = -(-debugNumber * 10 + digit);
                                                    } else {
                                                        entered = debugNumber * 10 + digit;
                                                    }
                                                    debugNumber = entered;
                                                }
                                                if (negate) {
                                                    debugNumber = -debugNumber;
                                                }
                                                break;
                                            default:
                                                if (debugInputStep != 0) {
                                                    debugInputStep++;
                                                }
                                                break;
                                        }
                                    }
                                    // The three timers count down in ms. -1 means stopped and is
                                    // never decremented, and a running timer clamps at 0. Code
                                    // below treats exactly 0 as expiry and writes -1 to disarm, so
                                    // each expiry fires once.
                                    for (int k = 0; k < 3; k++) {
                                        if (timers[k] != -1) {
                                            timers[k] -= delta;
                                            if (timers[k] < 0) {
                                                timers[k] = 0;
                                            }
                                        }
                                    }
                                    // Stage 21 does nothing here. Stage 18 skips the round logic
                                    // and instead scrolls the rank list, where key 21 moves to
                                    // stage 21.
                                    if (roundStage != 21) {
                                        if (roundStage != 18) {
                                            switch (roundTypes[roundIndex]) {
                                                case 0:
                                                    switch (roundStage) {
                                                        case 0:
                                                            // resumePending suppresses one pass of stage 0 after
                                                            // a resume, so the game does not advance straight
                                                            // out of the selection round.
                                                            if (!resumePending) {
                                                                if (chooseAvatar) {
                                                                    setNextState(1);
                                                                    break;
                                                                }
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                                break;
                                                            }
                                                            resumePending = false;
                                                            break;
                                                        case 1:
                                                            // The avatar carousel has 10 entries and wraps in
                                                            // both directions: 0 back to 9 and 9 on to 0.
                                                            // orderTable maps a carousel position to the avatar
                                                            // actually shown.
                                                            if (isKeyPressed(17)) {
                                                                selection--;
                                                                if (selection < 0) {
                                                                    selection = 9;
                                                                }
                                                                portraitId = GameText.orderTable[selection];
                                                                portraitFrame = 1;
                                                            }
                                                            if (isKeyPressed(18)) {
                                                                selection++;
                                                                if (selection >= 10) {
                                                                    selection = 0;
                                                                }
                                                                portraitId = GameText.orderTable[selection];
                                                                portraitFrame = 1;
                                                            }
                                                            if (!isKeyPressed(14) && !isKeyPressed(21)) {
                                                                break;
                                                            }
                                                            selectedAvatar = selection;
                                                            GameText.linkRecord(0, 0, playerNameIndex, GameText.orderTable[selection]);
                                                            playerAvatars[0] = portraitId;
                                                            // There are three confirm paths. With needsName()
                                                            // true, the name comes from getNameChars when not
                                                            // playing offline, otherwise from menuLabels[59]. A
                                                            // single-player game uses "Player 1". Otherwise the
                                                            // game goes to name entry, stage 2, starting from
                                                            // the stored name.
                                                            if (needsName()) {
                                                                if (!playingOffline) {
                                                                    GameText.stringTable[playerNameIndex] = new String(getNameChars(true));
                                                                    playerName = getNameChars(false);
                                                                } else {
                                                                    GameText.stringTable[playerNameIndex] = new String(menuLabels[59]);
                                                                }
                                                                GameText.shuffleRecords();
                                                                playerAvatars[0] = portraitId;
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                                break;
                                                            }
                                                            if (isDemoMode()) {
                                                                GameText.stringTable[playerNameIndex] = "Player 1";
                                                                GameText.linkRecord(0, 0, playerNameIndex, GameText.orderTable[selection]);
                                                                GameText.shuffleRecords();
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                                break;
                                                            }
                                                            initKeypadMap();
                                                            nameLimit = 8;
                                                            typedName = playerName;
                                                            setNextState(2);
                                                            break;
                                                        case 2:
                                                            if (!isKeyPressed(21)) {
                                                                if (isKeyPressed(22)) {
                                                                    // While the name is not full, nameText ends with a
                                                                    // '_' cursor. Key 22 then deletes only if more than
                                                                    // that cursor is left; with nothing left to delete
                                                                    // it returns to the avatar carousel.
                                                                    int minLength = 0;
                                                                    if (!isComplete()) {
                                                                        minLength = 1;
                                                                    }
                                                                    if (nameText.length() > minLength) {
                                                                        backspaceText();
                                                                        char[] text = typedName;
                                                                        if (!isComplete()) {
                                                                            char[] withCursor = new char[text.length + 1];
                                                                            System.arraycopy(text, 0, withCursor, 0, text.length);
                                                                            text = withCursor;
                                                                            withCursor[withCursor.length - 1] = '_';
                                                                        }
                                                                        nameText = new String(text);
                                                                        break;
                                                                    }
                                                                    setNextState(1);
                                                                    break;
                                                                }
                                                                handleInput(delta);
                                                                char[] text = typedName;
                                                                if (!isComplete()) {
                                                                    char[] withCursor = new char[text.length + 1];
                                                                    System.arraycopy(text, 0, withCursor, 0, text.length);
                                                                    withCursor[withCursor.length - 1] = '_';
                                                                    text = withCursor;
                                                                }
                                                                nameText = new String(text);
                                                                break;
                                                            }
                                                            // Name entry is accepted only when typedName holds
                                                            // at least two characters. The trailing '_' cursor
                                                            // is stripped before the name is stored.
                                                            if (typedName.length > 1) {
                                                                GameText.stringTable[playerNameIndex] = nameText;
                                                                if (!isComplete()) {
                                                                    GameText.stringTable[playerNameIndex] = nameText.substring(0, nameText.length() - 1);
                                                                }
                                                                playerName = GameText.stringTable[playerNameIndex].toCharArray();
                                                                GameText.linkRecord(0, 0, playerNameIndex, selection);
                                                                GameText.shuffleRecords();
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                            }
                                                            break;
                                                        default:
                                                            handled = false;
                                                            break;
                                                    }
                                                    break;
                                                case 1: {
                                                    // A round clock of exactly 0 means time is up, and
                                                    // that case is handled after this switch. A clock of
                                                    // -1, meaning no limit, never reaches 0 because the
                                                    // countdown skips stopped timers.
                                                    if (timers[1] != 0) {
                                                        switch (roundStage) {
                                                            case 0:
                                                                if (jinglePending) {
                                                                    jinglePending = false;
                                                                    stopSound();
                                                                    playSound(1, 0);
                                                                }
                                                                if (timers[0] != 0 && !isKeyPressed(21)) {
                                                                    break;
                                                                }
                                                                timers[0] = -1;
                                                                setNextState(1);
                                                                break;
                                                            case 1:
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    // The round clock is armed only after the intro
                                                                    // timer expires. In challenge mode a positive
                                                                    // challenge time in seconds overrides the round's
                                                                    // limit; for example, 45 becomes 45000 ms.
                                                                    timers[1] = roundTimeLimits[roundIndex];
                                                                    if (challengeMode) {
                                                                        short seconds = challengeTimes[currentChallenge];
                                                                        if (seconds > 0) {
                                                                            timers[1] = seconds * 1000;
                                                                        }
                                                                    }
                                                                    setNextState(2);
                                                                }
                                                                break;
                                                            case 2:
                                                                if (roundIndex == 1 && firstHintPending && timers[2] == 0) {
                                                                    timers[2] = -1;
                                                                    firstHintPending = false;
                                                                }
                                                                if (awardTopPrize) {
                                                                    // The top prize of the current ladder is at
                                                                    // prizeOffset + ladderSize - 1.
                                                                    onBankChoice(GameText.addRecordValue(0, 6, prizeValues[prizeOffset + ladderSize - 1]), false);
                                                                    awardTopPrize = false;
                                                                }
                                                                // Keys 6, 4, 17 and 18 toggle between the question
                                                                // and the answer options. OK is offered only while
                                                                // the options are visible.
                                                                if (isKeyPressed(6) || isKeyPressed(4) || isKeyPressed(17) || isKeyPressed(18)) {
                                                                    optionsHidden = !optionsHidden;
                                                                    Object command;
                                                                    if (!optionsHidden) {
                                                                        command = okCommand;
                                                                    } else {
                                                                        command = null;
                                                                    }
                                                                    leftCommand = command;
                                                                }
                                                                if (!optionsHidden) {
                                                                    // Confirming is a two-frame step. The confirm key
                                                                    // sets answerConfirmed, and the next frame clears it
                                                                    // and judges the answer. Judging therefore always
                                                                    // sees the final selectedAnswer.
                                                                    if (!answerConfirmed) {
                                                                        if (isKeyPressed(15) || isKeyPressed(2)) {
                                                                            selectedAnswer--;
                                                                            if (selectedAnswer < 0) {
                                                                                selectedAnswer = 0;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(16) || isKeyPressed(8)) {
                                                                            selectedAnswer++;
                                                                            // The selection clamps to the ends of the option
                                                                            // list instead of wrapping.
                                                                            if (selectedAnswer >= GameText.choices.length) {
                                                                                selectedAnswer = GameText.choices.length - 1;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(21) || isKeyPressed(14) || isKeyPressed(5)) {
                                                                            answerConfirmed = true;
                                                                        }
                                                                    } else {
                                                                        answerConfirmed = false;
                                                                        firstHintPending = false;
                                                                        if (selectedAnswer == GameText.correctIndex) {
                                                                            setNextState(3);
                                                                        } else {
                                                                            setNextState(4);
                                                                        }
                                                                    }
                                                                } else if (isKeyPressed(5) || isKeyPressed(14)) {
                                                                    optionsHidden = false;
                                                                    leftCommand = okCommand;
                                                                }
                                                                portraitId = playerAvatars[0];
                                                                portraitFrame = 1;
                                                                break;
                                                            case 3:
                                                                if (jinglePending) {
                                                                    jinglePending = false;
                                                                    stopSound();
                                                                    playSound(2, 1);
                                                                }
                                                                // If the gamble timer expires before a choice is
                                                                // confirmed, a zero-value prize is awarded and play
                                                                // returns to the question stage.
                                                                if (timers[0] == 0 && !answerConfirmed) {
                                                                    timers[0] = -1;
                                                                    setNextState(2);
                                                                    onBankChoice(GameText.addRecordValue(0, 6, 0), false);
                                                                    break;
                                                                }
                                                                if (!answerConfirmed) {
                                                                    if (isKeyPressed(4) || isKeyPressed(17)) {
                                                                        bankChosen = false;
                                                                    }
                                                                    if (isKeyPressed(6) || isKeyPressed(18)) {
                                                                        bankChosen = true;
                                                                    }
                                                                    if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                        break;
                                                                    }
                                                                    answerConfirmed = true;
                                                                    break;
                                                                }
                                                                timers[0] = -1;
                                                                if (bankChosen) {
                                                                    // gambleLevel picks the ladder rung, counting from
                                                                    // 1, so it must be at least 1 when the player
                                                                    // banks. It is reset to 0 after paying out.
                                                                    onBankChoice(GameText.addRecordValue(0, 6, prizeValues[prizeOffset + gambleLevel - 1]), true);
                                                                    gambleLevel = 0;
                                                                } else {
                                                                    onBankChoice(GameText.addRecordValue(0, 6, 0), false);
                                                                }
                                                                setNextState(2);
                                                                break;
                                                            case 4:
                                                                if (jinglePending) {
                                                                    jinglePending = false;
                                                                    stopSound();
                                                                    playSound(3, 1);
                                                                }
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    setNextState(2);
                                                                }
                                                                break;
                                                            case 6:
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    // After the clock runs out, rounds without a reveal
                                                                    // skip stages 7 and 8 and go straight to stage 9.
                                                                    if (!roundHasReveal[roundIndex]) {
                                                                        setNextState(9);
                                                                    } else {
                                                                        setNextState(7);
                                                                    }
                                                                }
                                                                break;
                                                            case 7:
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    setNextState(8);
                                                                }
                                                                break;
                                                            case 8:
                                                                // The jingle and the first 2500 ms wait start when
                                                                // introTicks reaches 1. A second 1500 ms phase
                                                                // follows before the reveal.
                                                                if (introTicks == 1) {
                                                                    timers[0] = 2500;
                                                                    stopSound();
                                                                    playSound(1, 0);
                                                                }
                                                                introTicks++;
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    if (introStage == 0) {
                                                                        introStage = 1;
                                                                        timers[0] = 1500;
                                                                    } else {
                                                                        setNextState(9);
                                                                    }
                                                                }
                                                                break;
                                                            case 9:
                                                            case 15: {
                                                                boolean finished = false;
                                                                switch (revealPhase) {
                                                                    case 0:
                                                                        // Any confirm key skips the whole reveal. Otherwise
                                                                        // the row slides down 4 px per frame until it
                                                                        // reaches areaTop, then holds for 1000 ms.
                                                                        if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                            revealY += 4;
                                                                            if (revealY >= areaTop) {
                                                                                revealY = areaTop;
                                                                                revealPhase = 1;
                                                                                timers[0] = 1000;
                                                                            }
                                                                            break;
                                                                        }
                                                                        finished = true;
                                                                        break;
                                                                    case 1:
                                                                        if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                            if (timers[0] == 0) {
                                                                                timers[0] = -1;
                                                                                // Each contestant record is 9 ints. Field 6 is the
                                                                                // points added to the running total as each row is
                                                                                // revealed, and rows are revealed from the end of
                                                                                // listItems towards index 0.
                                                                                revealTotal += revealRowPoints;
                                                                                shownTotal = revealTotal;
                                                                                listCursor--;
                                                                                // When the cursor passes index 0, every row has been
                                                                                // shown and the reveal finishes.
                                                                                if (listCursor >= 0) {
                                                                                    listTop--;
                                                                                    selection = listItems[listCursor];
                                                                                    revealRowPoints = GameText.records[selection * 9 + 6];
                                                                                    revealY -= rowHeight + 2;
                                                                                    revealPhase = 0;
                                                                                    break;
                                                                                }
                                                                                finished = true;
                                                                            }
                                                                            break;
                                                                        }
                                                                        finished = true;
                                                                        break;
                                                                    case 2:
                                                                        // A human scrolls the list and confirms. For a
                                                                        // computer player, chosenPlayer temporarily serves
                                                                        // as a step flag: -1 means move the cursor to the
                                                                        // leader and wait 2000 ms, 0 means the wait is set
                                                                        // up, and 1 means pick now. After the pick it holds
                                                                        // a record index again.
                                                                        if (humanTurn) {
                                                                            if (!isKeyPressed(15) && !isKeyPressed(2)) {
                                                                                if (isKeyPressed(16) || isKeyPressed(8)) {
                                                                                    listCursor++;
                                                                                    if (listCursor >= listItems.length) {
                                                                                        listCursor--;
                                                                                    }
                                                                                    if (listCursor >= listTop + visibleRows) {
                                                                                        listTop++;
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                listCursor--;
                                                                                if (listCursor < 0) {
                                                                                    listCursor = 0;
                                                                                }
                                                                                if (listCursor < listTop) {
                                                                                    listTop--;
                                                                                }
                                                                            }
                                                                        } else if (timers[0] == 0) {
                                                                            int next;
                                                                            if (chosenPlayer == -1) {
                                                                                int position = GameText.indexOf(GameText.selectBestRecord(), listItems);
                                                                                // The page turns until it shows the leader's row. A
                                                                                // leader who is not listed leaves the cursor on row 0.
                                                                                while (position != -1) {
                                                                                    listCursor = position;
                                                                                    if (listCursor < listTop + visibleRows) {
                                                                                        break;
                                                                                    }
                                                                                    listTop += visibleRows;
                                                                                }
                                                                                next = 0;
                                                                                timers[0] = 2000;
                                                                            } else {
                                                                                next = 1;
                                                                                timers[0] = -1;
                                                                            }
                                                                            chosenPlayer = next;
                                                                        }
                                                                        if (!humanTurn && chosenPlayer == 1
                                                                                || humanTurn && (isKeyPressed(21) || isKeyPressed(14) || isKeyPressed(5))) {
                                                                            chosenPlayer = listItems[listCursor];
                                                                            if (roundStage == 15) {
                                                                                GameText.eliminate(chosenPlayer);
                                                                                if (GameText.isHuman(chosenPlayer)) {
                                                                                    // Field 1 of a human's record encodes the player
                                                                                    // slot as -(slot + 1). For example, -1 is player 0
                                                                                    // and -3 is player 2.
                                                                                    int player = -GameText.records[chosenPlayer * 9 + 1] - 1;
                                                                                    playerActive[player] = false;
                                                                                    setNextState(16);
                                                                                    break;
                                                                                }
                                                                                setNextState(11);
                                                                                break;
                                                                            }
                                                                            GameText.updateRecord(0, -1, -1, -1, chosenPlayer);
                                                                            setNextState(10);
                                                                        }
                                                                        break;
                                                                    case 3:
                                                                        if (timers[0] != 0 && !isKeyPressed(21)) {
                                                                            break;
                                                                        }
                                                                        timers[0] = -1;
                                                                        roundIndex++;
                                                                        loadRound(roundIndex);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                if (finished) {
                                                                    // After the reveal, rounds with a reveal go on to
                                                                    // the choosing phase. The round whose index is
                                                                    // roundTypes.length - 2 waits 2000 ms in phase 3
                                                                    // before moving on. Any other round advances
                                                                    // immediately.
                                                                    if (roundHasReveal[roundIndex]) {
                                                                        leftCommand = okCommand;
                                                                        listCursor = 0;
                                                                        listTop = 0;
                                                                        selection = listItems[listCursor];
                                                                        revealTotal = GameText.totalScore();
                                                                        shownTotal = revealTotal;
                                                                        revealPhase = 2;
                                                                        revealY = areaTop;
                                                                        headerText = new String(getText(186, texts, 2));
                                                                    } else if (roundIndex == roundTypes.length - 2) {
                                                                        timers[0] = 2000;
                                                                        revealPhase = 3;
                                                                    } else {
                                                                        roundIndex++;
                                                                        loadRound(roundIndex);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 10:
                                                                switch (racePhase) {
                                                                    case 0:
                                                                        // The layers scroll at different speeds per frame
                                                                        // for parallax: the runner at 8 px, the barrier at 7
                                                                        // px and the background at 6 px. The barrier wraps
                                                                        // by its own width, and the background snaps back
                                                                        // after one full width.
                                                                        runnerX -= 8;
                                                                        barrierX -= 7;
                                                                        if (barrierX + barrierImage.getWidth() <= 0) {
                                                                            barrierX += barrierImage.getWidth();
                                                                        }
                                                                        backgroundX -= 6;
                                                                        if (backgroundX <= -backgroundImage.getWidth()) {
                                                                            backgroundX = 0;
                                                                        }
                                                                        // Once the runner is half off the left edge, it
                                                                        // jumps forward by one sprite plus the gap and the
                                                                        // next slot begins. A charIndex entry of -1 is an
                                                                        // empty slot with no contestant.
                                                                        if (runnerX + (maxSpriteWidth >> 1) <= 0) {
                                                                            int firstMessage = 1;
                                                                            runnerX += maxSpriteWidth + slotGap;
                                                                            selection++;
                                                                            if (GameText.charIndex[selection] != -1) {
                                                                                int voteTarget = GameText.records[GameText.charIndex[selection] * 9 + 5];
                                                                                // Fields 5 and 4 of a record link contestants in
                                                                                // both directions. When this slot's contestant is
                                                                                // linked back, message 0 becomes eligible; otherwise
                                                                                // the message is drawn from index 1 upward.
                                                                                if (voteTarget != -1 && GameText.records[voteTarget * 9 + 4] == GameText.charIndex[selection]) {
                                                                                    firstMessage = 0;
                                                                                }
                                                                            }
                                                                            shownBodyText = raceMessages[firstMessage + random(raceMessages.length - firstMessage)];
                                                                            timers[0] = 2000;
                                                                            if (GameText.charIndex[selection] != -1) {
                                                                                racePhase = 1;
                                                                                if (!GameText.isHuman(GameText.charIndex[selection])) {
                                                                                    leftCommand = getText(200, texts, 2);
                                                                                }
                                                                                String text;
                                                                                if (GameText.selectBestRecord() != GameText.charIndex[selection]) {
                                                                                    if (GameText.selectWorstRecord() != GameText.charIndex[selection]) {
                                                                                        break;
                                                                                    }
                                                                                    text = new String(getText(202, texts, 2));
                                                                                } else {
                                                                                    text = new String(getText(201, texts, 2));
                                                                                }
                                                                                headerText = text;
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (selection == GameText.charIndex.length - 1) {
                                                                            racePhase = 2;
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        if (timers[0] == 0) {
                                                                            timers[0] = -1;
                                                                            racePhase = 0;
                                                                            leftCommand = getText(199, texts, 2);
                                                                            headerText = null;
                                                                            // After the last slot's pause, timer 0 is set to 0
                                                                            // so that phase 2 resolves on the very next frame.
                                                                            if (selection + 1 >= GameText.charIndex.length) {
                                                                                timers[0] = 0;
                                                                                racePhase = 2;
                                                                                leftCommand = null;
                                                                            }
                                                                        }
                                                                        break;
                                                                    case 2:
                                                                        if (timers[0] == 0) {
                                                                            timers[0] = -1;
                                                                            backgroundX = 0;
                                                                            int[] tied = GameText.findMostCommonIndexes();
                                                                            int next;
                                                                            // A single contestant from tied is removed
                                                                            // directly: a human goes to stage 16, a computer
                                                                            // player to stage 11. A tie goes to stage 14 and
                                                                            // then to the vote in stage 15.
                                                                            if (tied.length == 1) {
                                                                                chosenPlayer = tied[0];
                                                                                if (GameText.isHuman(chosenPlayer)) {
                                                                                    int player = -GameText.records[chosenPlayer * 9 + 1] - 1;
                                                                                    playerActive[player] = false;
                                                                                    next = 16;
                                                                                } else {
                                                                                    next = 11;
                                                                                }
                                                                            } else {
                                                                                next = 14;
                                                                            }
                                                                            setNextState(next);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                // Key 21 pauses on a computer contestant's message
                                                                // (phase 3, timer stopped) and resumes it with a
                                                                // fresh 2000 ms. In any other phase it skips the
                                                                // race straight to the result.
                                                                if (isKeyPressed(21)) {
                                                                    if (racePhase == 1 && !GameText.isHuman(GameText.charIndex[selection])) {
                                                                        racePhase = 3;
                                                                        timers[0] = -1;
                                                                        leftCommand = okCommand;
                                                                    } else if (racePhase == 3) {
                                                                        leftCommand = getText(200, texts, 2);
                                                                        racePhase = 1;
                                                                        timers[0] = 2000;
                                                                    } else {
                                                                        timers[0] = 0;
                                                                        racePhase = 2;
                                                                    }
                                                                }
                                                                break;
                                                            case 11:
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    setNextState(12);
                                                                }
                                                                break;
                                                            case 12:
                                                                if (timers[0] == 0) {
                                                                    timers[0] = -1;
                                                                    setNextState(13);
                                                                }
                                                                break;
                                                            case 13:
                                                                if (timers[0] == 0) {
                                                                    // Each entry of defeatFrames is shown for 500 ms.
                                                                    // When the cursor reaches the array length the
                                                                    // animation holds for 2000 ms, and the step past the
                                                                    // length ends it. For example, with a cursor
                                                                    // starting at 0 and 4 frames, frames 1 to 3 each
                                                                    // show for 500 ms, then there is the hold, then the
                                                                    // end.
                                                                    listCursor++;
                                                                    if (listCursor != GameText.defeatFrames.length) {
                                                                        if (listCursor >= GameText.defeatFrames.length) {
                                                                            timers[0] = -1;
                                                                            GameText.removeRecord(chosenPlayer);
                                                                            if (challengeMode) {
                                                                                short neededRounds = challengeRounds[currentChallenge];
                                                                                boolean passed = false;
                                                                                // A challenge is judged only once neededRounds
                                                                                // rounds have been played. A positive target must be
                                                                                // reached by challengeScore; a target of 0 or less
                                                                                // passes on rounds alone.
                                                                                if (neededRounds > 0 && roundIndex >= neededRounds) {
                                                                                    int target = challengeTargets[currentChallenge];
                                                                                    if (target > 0) {
                                                                                        if (target <= challengeScore) {
                                                                                            passed = true;
                                                                                        } else {
                                                                                            challengeResult = 20;
                                                                                        }
                                                                                    } else {
                                                                                        passed = true;
                                                                                    }
                                                                                }
                                                                                if (passed) {
                                                                                    // Only passing the newest unlocked challenge unlocks
                                                                                    // another, so replaying an earlier challenge leaves
                                                                                    // unlockedChallenge unchanged.
                                                                                    if (currentChallenge == unlockedChallenge && unlockedChallenge <= challengeCount) {
                                                                                        unlockedChallenge++;
                                                                                    }
                                                                                    challengeResult = 19;
                                                                                }
                                                                            }
                                                                            // When a name is needed and not playing offline,
                                                                            // play leaves for stage -2 or -1 instead of the next
                                                                            // round, unless the next round is type 3. roundTypes
                                                                            // must have an entry at roundIndex + 1.
                                                                            if (needsName() && !playingOffline && roundTypes[roundIndex + 1] != 3) {
                                                                                if (!getGameCode().equals("IPC")) {
                                                                                    setNextState(-2);
                                                                                } else {
                                                                                    setNextState(-1);
                                                                                }
                                                                            } else {
                                                                                roundIndex++;
                                                                                loadRound(roundIndex);
                                                                            }
                                                                        } else {
                                                                            timers[0] = 500;
                                                                            portraitFrame = GameText.defeatFrames[listCursor];
                                                                        }
                                                                    } else {
                                                                        timers[0] = 2000;
                                                                    }
                                                                }
                                                                break;
                                                            case 14:
                                                                if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                    break;
                                                                }
                                                                setNextState(15);
                                                                break;
                                                            case 16:
                                                                if (timers[0] == 0) {
                                                                    listCursor++;
                                                                    if (listCursor != GameText.defeatFrames.length) {
                                                                        if (listCursor < GameText.defeatFrames.length) {
                                                                            timers[0] = 500;
                                                                            portraitFrame = GameText.defeatFrames[listCursor];
                                                                        } else {
                                                                            timers[0] = -1;
                                                                            setNextState(17);
                                                                        }
                                                                    } else {
                                                                        timers[0] = 2000;
                                                                    }
                                                                }
                                                                break;
                                                            case 17:
                                                                leftCommand = okCommand;
                                                                if (isKeyPressed(21)) {
                                                                    timers[0] = -1;
                                                                    boolean anyActive = false;
                                                                    for (int player = 0; player < playerCount; player++) {
                                                                        if (playerActive[player]) {
                                                                            anyActive = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                    // Play continues only outside challenge mode and
                                                                    // while some human is still in the game. Otherwise
                                                                    // the game ends: winnings are cleared outside
                                                                    // challenge mode and the end stage is chosen, or the
                                                                    // challenge is marked failed.
                                                                    if (anyActive && !challengeMode) {
                                                                        GameText.removeRecord(chosenPlayer);
                                                                        roundIndex++;
                                                                        loadRound(roundIndex);
                                                                    } else {
                                                                        int next;
                                                                        if (!challengeMode) {
                                                                            resumeRound = 0;
                                                                            if (needsName() && !playingOffline) {
                                                                                if (!getGameCode().equals("IPC")) {
                                                                                    next = -2;
                                                                                } else {
                                                                                    next = -1;
                                                                                }
                                                                            } else if (!hasAnyAward()) {
                                                                                next = 21;
                                                                            } else {
                                                                                next = 18;
                                                                            }
                                                                        } else {
                                                                            if (challengeMode) {
                                                                                challengeResult = 20;
                                                                            }
                                                                            next = -1;
                                                                        }
                                                                        setNextState(next);
                                                                    }
                                                                }
                                                                break;
                                                            case 19:
                                                                if (timers[0] == 0) {
                                                                    listCursor++;
                                                                    if (listCursor < GameText.victoryFrames.length) {
                                                                        // Field 2 of the first record, the first 9-int
                                                                        // block, is the avatar shown in the closing
                                                                        // animation.
                                                                        portraitId = GameText.records[2];
                                                                        timers[0] = 500;
                                                                        portraitFrame = GameText.victoryFrames[listCursor];
                                                                    } else {
                                                                        timers[0] = -1;
                                                                    }
                                                                }
                                                                if (isKeyPressed(21)) {
                                                                    setNextState(21);
                                                                }
                                                                break;
                                                            case 20:
                                                                if (timers[0] == 0) {
                                                                    listCursor++;
                                                                    if (listCursor < GameText.defeatFrames.length) {
                                                                        portraitId = GameText.records[2];
                                                                        timers[0] = 500;
                                                                        portraitFrame = GameText.defeatFrames[listCursor];
                                                                    } else {
                                                                        timers[0] = -1;
                                                                    }
                                                                }
                                                                if (isKeyPressed(21)) {
                                                                    setNextState(21);
                                                                }
                                                                break;
                                                            default:
                                                                handled = false;
                                                                break;
                                                        }
                                                        break;
                                                    }
                                                    // the round clock ran out
                                                    timers[1] = -1;
                                                    if (challengeMode && roundIndex >= challengeRounds[currentChallenge]) {
                                                        int target = challengeTargets[currentChallenge];
                                                        if (target > 0 && target > challengeScore) {
                                                            challengeResult = 20;
                                                        }
                                                    }
                                                    stopSound();
                                                    playSound(1, 0);
                                                    setNextState(6);
                                                    break;
                                                }
                                                case 3:
                                                    switch (roundStage) {
                                                        case 0:
                                                            if (jinglePending) {
                                                                jinglePending = false;
                                                                stopSound();
                                                                playSound(1, 0);
                                                            }
                                                            if (timers[0] == 0) {
                                                                timers[0] = -1;
                                                                setNextState(1);
                                                            }
                                                            break;
                                                        case 1:
                                                            // While timer 0 is nonzero the score columns are
                                                            // rebuilt every frame. Row 0 holds the names from
                                                            // the first field of the first two records, indexes
                                                            // 0 and 9. A positive result shows menuLabels[30], a
                                                            // negative one menuLabels[31], and an unanswered question shows
                                                            // its number or "-".
                                                            if (timers[0] != 0) {
                                                                humanTurn = GameText.isHuman(duelTurn);
                                                                cpuStep = 0;
                                                                nameText = GameText.stringTable[GameText.records[duelTurn * 9 + 0]];
                                                                firstFinalistLines[0] = GameText.stringTable[GameText.records[0]].toCharArray();
                                                                secondFinalistLines[0] = GameText.stringTable[GameText.records[9]].toCharArray();
                                                                if (suddenDeath) {
                                                                    int firstFinalistLast = firstFinalistResults[firstFinalistResults.length - 1];
                                                                    if (firstFinalistLast != 0) {
                                                                        if (firstFinalistLast > 0) {
                                                                            firstFinalistLines[1] = menuLabels[30];
                                                                        } else {
                                                                            firstFinalistLines[1] = menuLabels[31];
                                                                        }
                                                                    } else {
                                                                        firstFinalistLines[1] = "-".toCharArray();
                                                                    }
                                                                    int secondFinalistLast = secondFinalistResults[firstFinalistResults.length - 1];
                                                                    if (secondFinalistLast != 0) {
                                                                        if (secondFinalistLast <= 0) {
                                                                            secondFinalistLines[1] = menuLabels[31];
                                                                        } else {
                                                                            secondFinalistLines[1] = menuLabels[30];
                                                                        }
                                                                    } else {
                                                                        secondFinalistLines[1] = "-".toCharArray();
                                                                    }
                                                                    break;
                                                                }
                                                                for (int k = 0; k < firstFinalistResults.length; k++) {
                                                                    if (firstFinalistResults[k] != 0) {
                                                                        if (firstFinalistResults[k] <= 0) {
                                                                            firstFinalistLines[k + 1] = menuLabels[31];
                                                                        } else {
                                                                            firstFinalistLines[k + 1] = menuLabels[30];
                                                                        }
                                                                    } else {
                                                                        firstFinalistLines[k + 1] = ("" + (k + 1)).toCharArray();
                                                                    }
                                                                }
                                                                for (int k = 0; k < secondFinalistResults.length; k++) {
                                                                    if (secondFinalistResults[k] != 0) {
                                                                        if (secondFinalistResults[k] <= 0) {
                                                                            secondFinalistLines[k + 1] = menuLabels[31];
                                                                        } else {
                                                                            secondFinalistLines[k + 1] = menuLabels[30];
                                                                        }
                                                                    } else {
                                                                        secondFinalistLines[k + 1] = ("" + (k + 1)).toCharArray();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            timers[0] = -1;
                                                            if (!suddenDeath) {
                                                                // When five rounds end with no winner, both columns
                                                                // are cleared and sudden death starts. From then on
                                                                // only slot 4 is replayed, and it is cleared again
                                                                // each time the turn comes back to player 0.
                                                                if (duelRound == 5 && duelWinner == -1) {
                                                                    suddenDeath = true;
                                                                    for (int k = 0; k < firstFinalistResults.length; k++) {
                                                                        firstFinalistResults[k] = 0;
                                                                    }
                                                                    for (int k = 0; k < secondFinalistResults.length; k++) {
                                                                        secondFinalistResults[k] = 0;
                                                                    }
                                                                    duelRound = 4;
                                                                }
                                                            } else if (duelWinner == -1 && duelTurn == 0) {
                                                                duelRound = 4;
                                                                firstFinalistResults[duelRound] = 0;
                                                                secondFinalistResults[duelRound] = 0;
                                                            }
                                                            // A human winner goes to the victory stage, 7. A
                                                            // computer winner goes through stage 5 to the defeat
                                                            // animation.
                                                            if (duelWinner != -1) {
                                                                if (!GameText.isHuman(duelWinner)) {
                                                                    setNextState(5);
                                                                    break;
                                                                }
                                                                setNextState(7);
                                                                break;
                                                            }
                                                            setNextState(2);
                                                            break;
                                                        case 2:
                                                            // A computer turn first reveals the options and
                                                            // waits 3000 ms. It then selects an answer and waits
                                                            // 1000 ms, and finally confirms.
                                                            if (!humanTurn && timers[0] == 0) {
                                                                if (!optionsHidden) {
                                                                    if (cpuStep == 0) {
                                                                        timers[0] = 1000;
                                                                        cpuStep = 1;
                                                                        if (!GameText.cpuAnswersRight()) {
                                                                            selectedAnswer = random(GameText.choices.length);
                                                                            // A wrong guess that lands on the correct answer is
                                                                            // shifted to the next option, wrapping at the end.
                                                                            // For example, with 4 options and the correct answer
                                                                            // 2, a guess of 2 becomes 3.
                                                                            if (selectedAnswer == GameText.correctIndex) {
                                                                                selectedAnswer = (selectedAnswer + 1) % GameText.choices.length;
                                                                            }
                                                                        } else {
                                                                            selectedAnswer = GameText.correctIndex;
                                                                        }
                                                                    } else {
                                                                        timers[0] = -1;
                                                                        answerConfirmed = true;
                                                                    }
                                                                } else {
                                                                    optionsHidden = false;
                                                                    timers[0] = 3000;
                                                                }
                                                            }
                                                            if (humanTurn && (isKeyPressed(6) || isKeyPressed(4) || isKeyPressed(17) || isKeyPressed(18))) {
                                                                optionsHidden = !optionsHidden;
                                                            }
                                                            if (!optionsHidden) {
                                                                if (!answerConfirmed) {
                                                                    if (humanTurn) {
                                                                        leftCommand = selectCommand;
                                                                        if (isKeyPressed(15) || isKeyPressed(2)) {
                                                                            selectedAnswer--;
                                                                            if (selectedAnswer < 0) {
                                                                                selectedAnswer = 0;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(16) || isKeyPressed(8)) {
                                                                            selectedAnswer++;
                                                                            if (selectedAnswer >= GameText.choices.length) {
                                                                                selectedAnswer = GameText.choices.length - 1;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(21) || isKeyPressed(14) || isKeyPressed(5)) {
                                                                            answerConfirmed = true;
                                                                        }
                                                                    }
                                                                } else {
                                                                    answerConfirmed = false;
                                                                    if (selectedAnswer != GameText.correctIndex) {
                                                                        setNextState(4);
                                                                    } else {
                                                                        setNextState(3);
                                                                    }
                                                                }
                                                            }
                                                            if (optionsHidden) {
                                                                leftCommand = null;
                                                            }
                                                            portraitId = GameText.records[duelTurn * 9 + 2];
                                                            portraitFrame = 1;
                                                            break;
                                                        case 3:
                                                            if (jinglePending) {
                                                                jinglePending = false;
                                                                stopSound();
                                                                playSound(2, 1);
                                                            }
                                                            if (timers[0] == 0) {
                                                                timers[0] = -1;
                                                                setNextState(1);
                                                            }
                                                            break;
                                                        case 4:
                                                            if (jinglePending) {
                                                                jinglePending = false;
                                                                stopSound();
                                                                playSound(3, 1);
                                                            }
                                                            if (timers[0] == 0) {
                                                                timers[0] = -1;
                                                                setNextState(1);
                                                            }
                                                            break;
                                                        case 5:
                                                            if (timers[0] == 0) {
                                                                timers[0] = -1;
                                                                setNextState(6);
                                                            }
                                                            break;
                                                        case 6:
                                                            if (timers[0] == 0) {
                                                                listCursor++;
                                                                if (listCursor != GameText.defeatFrames.length) {
                                                                    if (listCursor < GameText.defeatFrames.length) {
                                                                        timers[0] = 500;
                                                                        portraitFrame = GameText.defeatFrames[listCursor];
                                                                    } else {
                                                                        timers[0] = -1;
                                                                    }
                                                                } else {
                                                                    timers[0] = 2000;
                                                                }
                                                            }
                                                            // The end-of-game choice is taken only after the
                                                            // animation has fully finished and timer 0 is back
                                                            // at -1.
                                                            if (timers[0] == -1 && isKeyPressed(21)) {
                                                                if (needsName() && !playingOffline) {
                                                                    if (getGameCode().equals("IPC")) {
                                                                        setNextState(-1);
                                                                    } else {
                                                                        setNextState(-2);
                                                                    }
                                                                } else {
                                                                    roundIndex = 0;
                                                                    resumeRound = 0;
                                                                    if (hasAnyAward()) {
                                                                        setNextState(18);
                                                                    } else {
                                                                        setNextState(21);
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        case 7:
                                                            if (timers[0] == 0) {
                                                                listCursor++;
                                                                if (listCursor != GameText.victoryFrames.length) {
                                                                    if (listCursor < GameText.victoryFrames.length) {
                                                                        timers[0] = 500;
                                                                        portraitFrame = GameText.victoryFrames[listCursor];
                                                                    } else {
                                                                        timers[0] = -1;
                                                                    }
                                                                } else {
                                                                    timers[0] = 2000;
                                                                }
                                                            }
                                                            if (timers[0] == -1 && isKeyPressed(21)) {
                                                                if (needsName() && !playingOffline) {
                                                                    if (!getGameCode().equals("IPC")) {
                                                                        setNextState(-2);
                                                                    } else {
                                                                        setNextState(-1);
                                                                    }
                                                                } else {
                                                                    roundIndex = 0;
                                                                    resumeRound = 0;
                                                                    if (hasAnyAward()) {
                                                                        setNextState(18);
                                                                    } else {
                                                                        setNextState(21);
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            handled = false;
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (!isKeyPressed(15)) {
                                            if (isKeyPressed(16)) {
                                                listCursor++;
                                                if (listCursor >= listItems.length) {
                                                    listCursor--;
                                                }
                                                if (listCursor >= listTop + visibleRows) {
                                                    listTop++;
                                                }
                                            } else if (isKeyPressed(21)) {
                                                setNextState(21);
                                            }
                                        } else {
                                            listCursor--;
                                            if (listCursor < 0) {
                                                listCursor = 0;
                                            }
                                            if (listCursor < listTop) {
                                                listTop--;
                                            }
                                        }
                                    }
                                    // These name-entry stages run only when no round case handled
                                    // the stage, a name is needed and not playing offline.
                                    if (!handled && needsName() && !playingOffline) {
                                        switch (roundStage) {
                                            case -4:
                                            case -3:
                                                if (!isKeyPressed(21)) {
                                                    int top;
                                                    if (!isKeyPressed(15)) {
                                                        if (!isKeyPressed(16)) {
                                                            break;
                                                        }
                                                        // The list top stays between 0 and listLength -
                                                        // visibleRows. For example, with 10 entries and 4
                                                        // visible it stops at 6.
                                                        listTop++;
                                                        if (listTop + visibleRows <= listLength) {
                                                            break;
                                                        }
                                                        top = listTop - 1;
                                                    } else {
                                                        listTop--;
                                                        if (listTop >= 0) {
                                                            break;
                                                        }
                                                        top = 0;
                                                    }
                                                    listTop = top;
                                                    break;
                                                }
                                                // On confirm, a type 1 round continues to the next
                                                // round unless the game is complete. A type 3 round
                                                // goes to the high-score or end stage. Other round
                                                // types stay where they are.
                                                if (roundTypes[roundIndex] != 1) {
                                                    if (roundTypes[roundIndex] == 3) {
                                                        roundIndex = 0;
                                                        resumeRound = 0;
                                                        if (hasAnyAward()) {
                                                            setNextState(18);
                                                            break;
                                                        }
                                                        setNextState(21);
                                                    }
                                                    break;
                                                }
                                                if (gameComplete) {
                                                    if (!hasAnyAward()) {
                                                        setNextState(21);
                                                        break;
                                                    }
                                                    setNextState(18);
                                                    break;
                                                }
                                                roundIndex++;
                                                loadRound(roundIndex);
                                                break;
                                            case -2:
                                                bodyArgs = getWaitMarker(false);
                                                // Stage -2 rebuilds the score lines every frame and
                                                // leaves for stage -4 on key 22 or when timer 0
                                                // expires.
                                                if (!isKeyPressed(22) && timers[0] != 0) {
                                                    break;
                                                }
                                                timers[0] = -1;
                                                resetScoreClient();
                                                setNextState(-4);
                                                break;
                                            case -1:
                                                if (!isKeyPressed(21)) {
                                                    if (isKeyPressed(22)) {
                                                        if (roundTypes[roundIndex] != 1) {
                                                            if (roundTypes[roundIndex] == 3) {
                                                                if (hasAnyAward()) {
                                                                    setNextState(18);
                                                                    break;
                                                                }
                                                                setNextState(21);
                                                            }
                                                            break;
                                                        }
                                                        if (gameComplete) {
                                                            if (hasAnyAward()) {
                                                                setNextState(18);
                                                                break;
                                                            }
                                                            setNextState(21);
                                                            break;
                                                        }
                                                        roundIndex++;
                                                        loadRound(roundIndex);
                                                    }
                                                    break;
                                                }
                                                setNextState(-2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Commit the soft commands set by this frame's round logic so
                                    // that the dialog-level soft key handling uses them.
                                    leftSoftKey = leftCommand;
                                    rightSoftKey = rightCommand;
                                    break;
                                }
                                skipRequested = false;
                                handleMenuKey();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 9:
                        // State 9 drops the splash image once the progress check passes and enters
                        // the game. State 11 returns to the dialog state.
                        if (getLoadProgress() == -4096) {
                            titleImage = null;
                            replaceState(8);
                        }
                        break;
                    case 11:
                        if (getLoadProgress() == -4096) {
                            replaceState(5);
                        }
                        break;
                    default:
                        break;
                }
            }
            repaint();
            serviceRepaints();
            frameCount++;
            framesThisSecond++;
            boolean forceSleep;
            // Pause handling must stay inside synchronized(this) because wait() needs this
            // object's monitor. With pauseState 1 the loop calls pauseGame(), records 2 and blocks
            // until something calls notify on this screen, then resumes. With 3 it runs
            // pauseGame() and resumeGame() back to back without blocking and returns to 0.
            synchronized (this) {
                if (pauseState == 1) {
                    pauseGame();
                    pauseState = 2;
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                    resumeGame();
                } else if (pauseState == 3) {
                    pauseGame();
                    resumeGame();
                    pauseState = 0;
                }
                // forceSleep makes the pacing loop below sleep at least 1 ms every frame, even
                // when the frame ran past its 50 ms budget. Without it, a slow device would spin
                // with no yield to the input and sound threads.
                forceSleep = true;
            }
            // hold each frame to at least 50 ms
            while (true) {
                long now = System.currentTimeMillis();
                // Frames are paced to 50 ms from the previous frame's exit, which is about 20
                // frames a second. If a frame took 30 ms, wait is 20 and the thread sleeps 20 ms.
                // If it took 70 ms, wait is -20, is raised to 1 by forceSleep, and the next pass
                // finds wait at or below zero and leaves.
                int wait = (int) (50 - (now - lastFrameTime));
                if (forceSleep) {
                    wait = Math.max(1, wait);
                    forceSleep = false;
                }
                if (wait <= 0) {
                    // lastFrameTime is only stamped when the loop leaves, so the next frame's
                    // budget counts from the end of this sleep, not from when drawing started.
                    lastFrameTime = now;
                    char[][] lines = debugLines;
                    // The frame-rate line is refreshed once more than 1000 ms have passed, and
                    // only while it is shown. Shown means debugLines[0] is non-null; the keypad
                    // code at index 0 toggles it.
                    if (now - secondStart > 1000) {
                        if (lines[0] != null) {
                            lines[0] = Integer.toString(framesThisSecond).toCharArray();
                        }
                        secondStart = now;
                        framesThisSecond = 0;
                    }
                    // Lines 2 and 1 hold total and free heap. They are rewritten every frame while
                    // line 2 is non-null, which is why the toggle for index 1 sets both lines
                    // together but tests only line 2.
                    if (lines[2] != null) {
                        lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {
                }
            }
        }
        if (MidletHolder.getMidlet() != null) {
            MidletHolder.getMidlet().notifyDestroyed();
        }
    }

    // Question sequencing state read by GameText.nextQuestion: the questions are picked at random
    // unless sequentialMode is on, and numberedMode prefixes each question with its number.
    public static boolean sequentialMode;
    public static boolean numberedMode;
    public static boolean repeatQuestion;
    public static int phase;
    public static int questionIndex;
    public static int questionNumber;
    public static int category;
    public static int startCategory;
    public static int savedCategory;
    public static int currentPlayer;
    public static int[] questionCounts;

    /**
     * Saves progress and then settings; true only when both records were written.
     */
    public final boolean saveAll(int slot) {
        return saveProgress(slot) && saveSettings(slot);
    }

    /**
     * Per-frame step of the in-game view: the right soft key opens the in-game menu while the
     * round offers its menu command.
     */
    public final void handleMenuKey() {
        if (isKeyPressed(22) && rightSoftKey == menuCommand) {
            openGameMenu();
        }
    }

    /**
     * An in-game overlay (the online stages) is up while the round stage is negative.
     */
    public final boolean isOnlineStage() {
        return roundStage < 0;
    }

    /**
     * 1 leaves the game view (back to the menus), 0 prepares it; enterGameView turns it on.
     */
    public final void applyState(int mode) {
        if (mode == 1) {
            gameViewMode = 0;
        }
    }

    /**
     * Drops the text view and the typed text so the next screen starts empty.
     */
    public final void clearEditor() {
        typedName = new char[0];
        typedPassword = new char[0];
    }

    /**
     * Forgets the last online table and list before a new request fills them.
     */
    public final void clearScores() {
        scoreBoard = null;
        listItems = null;
    }

    /**
     * Applies a row's target; -4 means the row does nothing.
     */
    public final void selectItem(int target) {
        if (target >= 0) {
            openScreen(target);
        }
    }

    /**
     * A challenge passed or failed overrides the next stage once.
     */
    private void queueChallengeStage() {
        if (endCode != -1) {
            pendingState = endCode;
            endCode = -1;
        }
        if (challengeResult != -1) {
            pendingState = challengeResult;
            challengeResult = -1;
        }
    }

    /**
     * paint draws the header and the body from copies taken as the frame starts, under lock: an
     * online answer can run setNextState on its own thread meanwhile.
     */
    private void copyTextsForPaint() {
        paintHeaderText = headerText;
        paintBodyText = shownBodyText;
        paintBodyArgs = bodyArgs;
    }

    /**
     * Redraws the current screen for a blink: its timeout keeps counting, and a screen that an
     * online answer has put up meanwhile is left as it is.
     */
    private synchronized void refreshScreen(int screen) {
        if (currentScreenId == screen) {
            long tick = tickTimer;
            openScreen(screen);
            tickTimer = tick;
        }
    }
}
