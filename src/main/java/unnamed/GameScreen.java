package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * volatile, so a change made on one thread is seen by others without locking.
     */
    private volatile int pauseState;
    /**
     * volatile for the same reason as pauseState. It is set to true during construction, before
     * the outer constructors fill in the notice fields and the screen stack.
     */
    public volatile boolean running;
    public static final int[] scoreTiers;
    public static final boolean[] flags;
    private Object lock;
    private static int loadStep;
    private static String[] textTable;
    private static String[] fallbackTextTable;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int marginX;
    private static int marginY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int scrollStep;
    private static String[] captionLines;
    private static String[] captionKeys;
    private static int captionIndex;
    private static int captionCount;
    private static int captionWidth;
    private static GameScreen current;
    private static boolean initialized;
    private static boolean suspended;
    private static boolean restarted;
    public static String debugText;
    public static int[] slotValues;
    public static int slotCount;
    public static boolean demoMode;
    public static int[] bonusCounts;
    public static int bonusIndex;
    public static boolean bonusActive;
    public static boolean bonusPending;
    public static int roundNumber;
    public static int roundScore;
    public static boolean roundOver;
    public static int selectedSlot;
    public static int selectedRow;
    public static int endCode;
    public static short[] mapTiles;
    public static short[] mapLayers;
    public static byte[] mapFlags;
    public static int[] mapOffsets;
    public static String[] itemNames;
    public static boolean[] itemOwned;
    public static boolean[] itemSeen;
    public static boolean[] itemLocked;
    public static int itemTotal;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean paused;
    public static boolean gameOver;
    public static long startTime;
    public static boolean timerRunning;
    public static long pauseTime;
    public static boolean resumePending;
    public static boolean exitRequested;
    public static boolean saveRequested;
    public static int lives;
    public static int score;
    public static int highScore;
    public static int bonusScore;
    public static int level;
    public static int stage;
    public static byte[] saveData;
    public static int credits;
    public static int[] highScores;
    public static int coinCount;
    public static boolean[] unlockedLevels;
    public static int bestLevel;
    public static boolean[] completedLevels;
    public static Font backgroundSprite;
    public static Font cursorSprite;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int velocityY;
    public static int frameIndex;
    public static int frameDelay;
    public static int animationTick;
    public static int animationStep;
    public static int shakeTime;
    public static int flashTime;
    public static int selectedIndex;
    public static short[] hitboxes;
    public static int hitCount;
    public static int missCount;
    public static long lastTick;
    public static int tickCounter;
    public static Vector messageQueue;
    public static int instanceCount = 0;
    private String pendingMessage;
    private Font overlaySprite;
    private int returnParam;
    private Object paintLock;
    private short[] layoutTable;
    private Thread gameThread;
    private long lastFrameTime;
    private boolean threadStarted;
    private int[] keyStates;
    private long keyTime;
    private int[] keyQueue;
    private int keyQueueSize;
    private boolean textChanged;
    private String inputText;
    private char[][] softkeyLabels;
    private int[] keyRepeat;
    private long lastKeyTime;
    private int lastKeyCode;
    private boolean keyRepeated;
    private int[] charWidths;
    private boolean textReady;
    private int showTimer;
    private Vector textLines;
    private String statusText;
    private int endAngle;
    private boolean scrolling;
    private boolean scrollDone;
    private StringBuffer textBuffer;
    private int textCursor;
    private Vector textKeys;
    private int textOffset;
    private boolean menuEnabled;
    private int menuResult;
    private int[] screenStack;
    private int stackTop;
    private int stackBase;
    private int screenParam;
    private int maxTextLength;
    private String titleText;
    private String subtitleText;
    private int titleWidth;
    private String footerText;
    private int highlightIndex;
    private int highlightTimer;
    private int layoutRow;
    private int layoutCount;
    private int[] dialogOptions;
    private boolean drawFrame;
    private boolean drawShadow;
    private int[] selection;
    private boolean[] selectionEnabled;
    private String headerText;
    private char[][] headerLines;
    private String bodyText;
    private char[][] bodyLines;
    private int bodyScroll;
    private Image backgroundImage;
    private Image frameImage;
    private Image iconImage;
    private Font[] items;
    private boolean loadingStarted;
    private boolean loadingDone;
    private boolean loadingFailed;
    private String loadingText;
    private int loadingProgress;
    private int loadingStep;
    private int loadingSteps;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int[] barColors;
    private int popupX;
    private int popupY;
    private Font popupSprite;
    private boolean popupVisible;
    private int popupTimer;
    private boolean popupClosing;
    private int scrollOffset;
    private int scrollTarget;
    private int[] scrollPositions;
    private boolean scrollLocked;
    private int listTop;
    private int listHeight;
    private int listItemHeight;
    private int listCount;
    private int listSelection;
    private boolean listWrap;
    private int[] listOffsets;
    private int[] listWidths;
    private char[][] listLabels;
    private char[][] listValues;
    private int pageCount;
    private int pageIndex;
    private boolean pageChanged;
    private int pageTarget;
    private char[][] pageLines;
    public Object activeMenu;
    public Object previousMenu;
    public char[] titleChars;
    public int[] titleOffsets;
    public char[][] messageLines;
    public char[][] promptLines;
    public Image splashImage;
    public boolean splashShown;
    public int returnState;
    public int nextState;
    public char[][] helpLines;
    public int helpPage;
    public char[][] menuLabels;
    public Font menuSprite;
    public Image arrowImage;
    public Image buttonImage;
    public Object okCommand;
    public Object backCommand;
    public Object exitCommand;
    public Object menuCommand;
    public Object selectCommand;
    public Object cancelCommand;
    public Object clearCommand;
    public Object saveCommand;
    public Object helpCommand;
    public Object aboutCommand;
    public char[] leftLabel;
    public char[] rightLabel;
    public char[] centerLabel;
    public Image softkeyImage;
    public long resumeTime;
    public int resumeCount;
    public int resumeDelay;
    public Vector pendingSounds;
    public byte[][] soundData;
    public Player[] players;
    public String[] soundTypes;
    public Object soundLock;
    public boolean soundAllowed;
    public int screenWidth;
    public int screenHeight;
    public int inputMode;
    public char[] textChars;
    public boolean inputConfirmed;
    public ResourceSet resources;
    public GameScreen canvas;
    public char[] promptChars;
    public int promptWidth;
    public Font dialogSprite;
    public int noticeId;
    public String noticeText;
    public int noticeTimer;
    public Font textBox;
    public int state;
    public int digitLimit;
    public int textLimit;
    public char[][] keyCharMap;
    public char[] digitChars;
    public char[] emptyText;
    public char[] emptyPrompt;
    public Object confirmCommand;
    public Object deleteCommand;
    public Font inputSprite;
    public int inputX;
    public int inputY;

    static {
        // Static fields are set once, when the class loads. Constructing another GameScreen resets
        // none of score, lives, flags or the other static values.
        messageQueue = null;
        char[] fourEights = {'8', '8', '8', '8'};
        char[] threeEights = {'8', '8', '8'};
        offsetX = 0;
        offsetY = 0;
        targetX = 0;
        velocityX = 0;
        velocityY = 0;
        frameIndex = 0;
        frameDelay = 0;
        animationTick = 0;
        animationStep = 0;
        shakeTime = 0;
        flashTime = 0;
        tickCounter = 0;
        debugText = "";
        saveRequested = false;
        paused = false;
        musicEnabled = false;
        soundEnabled = false;
        gameOver = false;
        exitRequested = false;
        timerRunning = false;
        vibrationEnabled = false;
        highScore = 0;
        bestLevel = 0;
        startTime = 0L;
        resumePending = false;
        credits = 0;
        score = 0;
        selectedIndex = -1;
        lives = 1;
        loadStep = 0;
        scrollStep = 0;
        bonusScore = 0;
        stage = 0;
        viewWidth = 0;
        viewHeight = 0;
        demoMode = false;
        initialized = false;
        suspended = false;
        restarted = false;
        scoreTiers = new int[]{1000, 5000, 10000, 15000, 25000, 50000, 10000, 25000, 50000, 100000, 1, 1, 1, 1};
        flags = new boolean[28];
        bonusCounts = new int[7];
        bonusIndex = 0;
        bonusActive = false;
        bonusPending = false;
        roundNumber = 0;
        roundScore = 0;
        roundOver = false;
        selectedSlot = 0;
        endCode = -1;
        itemTotal = 0;
        hitboxes = new short[8];
    }

    /**
     * Start of a chain of twenty constructors. None of them reads its boolean arguments; the
     * argument count only picks the next constructor. Bodies run innermost first: the full-screen
     * canvas, then pauseState, soundAllowed, the text keys and running, the notice fields,
     * inputText, and last the screen stack set here.
     */
    public GameScreen() {
        this(false);
        menuEnabled = true;
        screenStack = new int[10];
        stackTop = 0;
        stackBase = 0;
        resumeTime = -2;
        resumeCount = 0;
        titleText = null;
        subtitleText = null;
        footerText = null;
    }

    private GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this();
        // Calls this(), so the whole public chain has run before these fields and current are set.
        dialogOptions = new int[3];
        drawFrame = true;
        drawShadow = false;
        selection = new int[]{0};
        selectionEnabled = new boolean[]{true};
        popupVisible = true;
        popupTimer = 0;
        popupClosing = false;
        scrollOffset = 0;
        scrollTarget = 0;
        scrollLocked = false;
        listSelection = -1;
        listWrap = true;
        pageCount = 1;
        pageIndex = 0;
        pageChanged = false;
        pageTarget = -1;
        loadingStarted = false;
        loadingDone = false;
        loadingFailed = false;
        loadingStep = 0;
        loadingSteps = 1;
        activeMenu = null;
        previousMenu = null;
        current = this;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        highlightIndex = -1;
        maxTextLength = 0;
        textKeys = new Vector<>();
        lock = new Object();
        softkeyLabels = new char[3][];
        resetInput();
        // Relies on textKeys and maxTextLength being set just above. After these two keys
        // maxTextLength is 5.
        addText("#2005");
        addText("#2006");
        running = true;
    }

    public final void resetInput() {
        // Both key arrays hold 23 entries.
        keyStates = new int[23];
        keyRepeat = new int[23];
        // Each call creates a new paintLock object. A thread still synchronized on the old object
        // does not exclude one that locks the new one.
        paintLock = new Object();
    }

    public final void previousLayoutRow() {
        // Only the lower end is clamped. getLayoutX and getLayoutY depend on layoutRow staying
        // inside layoutTable.
        layoutRow = Math.max(layoutRow - 1, 0);
    }

    public final int getLayoutY() {
        // layoutTable holds 8 shorts per row, with X in column 0 and Y in column 1. Row 2 reads
        // indices 16 and 17.
        return layoutTable[layoutRow * 8 + 1];
    }

    public final int getLayoutX() {
        int index = layoutRow * 8 + 0;
        return layoutTable[index];
    }

    public final void showMessage(String text) {
        // textChars is set before setState(28) so the new state can read it. A null text throws
        // before any state changes.
        textChars = text.toCharArray();
        setLeftOption(-1);
        setRightOption(-1);
        setState(28);
    }

    public final void showTextInput(String prompt) {
        // initKeypad must have run first, because emptyText is null until then.
        textChars = emptyText;
        setLeftOption(-1);
        setRightOption(-1);
        promptChars = prompt.toCharArray();
        setState(34);
        // inputConfirmed is cleared only after setState(34), so anything setState does still sees
        // the previous value.
        inputConfirmed = false;
    }

    public final void setDialogSprite(Font dialogSprite) {
        this.dialogSprite = dialogSprite;
        // Goes back to the state stored by showDialog.
        setState(returnState);
    }

    public static void postNotice(int id, String text, boolean flag) {
        // Passes 0 for the last two arguments.
        postNotice(id, text, flag, 0, 0);
    }

    public final void addText(String text) {
        // A null text is stored in textKeys before text.length() throws. maxTextLength never
        // shrinks here; it is the longest key added so far.
        textKeys.addElement(text);
        maxTextLength = Math.max(text.length(), maxTextLength);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false);
        pauseState = 0;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false);
        inputText = null;
        textReady = false;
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
        soundAllowed = true;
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
        handleKey(keyCode, 2);
    }

    public static void setFlagTen() {
        flags[10] = true;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        canvas = this;
        noticeId = -1;
        noticeText = "";
        textCursor = 0;
        pendingMessage = null;
        textChanged = false;
        statusText = null;
        scrollDone = false;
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

    // Remaining share of the timer as a 12-bit fixed-point fraction, -1.0 when no timer is set
    public final int getProgressAngle() {
        int v = 0;
        if (endAngle != 0) {
            // Both operands are shifted into 12-bit fixed point. The shift wraps once endAngle or
            // endAngle - showTimer reaches 2^19 (524288) in magnitude. For example, endAngle 100
            // and showTimer 25 give operands 307200 and 409600.
            v = Font.divideFixed(((endAngle - showTimer) << 12), (endAngle << 12));
            if (0 != 0) {
                if (0 != 0) {
                    v = 0;
                } else {
                    v = 0 + Font.multiplyFixed((4096 - 0), v);
                }
            }
        } else {
            v = -4096;
        }
        return v;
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

    public final void setNotice(int noticeId, String noticeText) {
        this.noticeId = noticeId;
        this.noticeText = noticeText;
    }

    public final void sizeChanged(int screenWidth, int screenHeight) {
        // The platform calls this when the drawable area changes. The new size is only stored
        // here.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public final void showDialog(int returnState, int returnParam) {
        // Stores where to go back to before switching to state 27. setDialogSprite reads
        // returnState to leave the dialog.
        this.returnState = returnState;
        this.returnParam = returnParam;
        setState(27);
    }

    /**
     * There is no bound check. screenStack holds 10 entries and stackTop starts at 0, so nine
     * pushes fit and the tenth throws ArrayIndexOutOfBoundsException. The stack is updated before
     * switchScreen runs, so getCurrentScreen already returns the new screen inside it.
     */
    public final void pushScreen(int screen) {
        int previous = screenStack[stackTop];
        stackTop++;
        screenStack[stackTop] = screen;
        switchScreen(previous, screen);
    }

    /**
     * Keeps the depth unchanged, so popScreen cannot return to the replaced screen.
     */
    public final void replaceScreen(int screen) {
        int previous = screenStack[stackTop];
        screenStack[stackTop] = screen;
        switchScreen(previous, screen);
    }

    public final int popScreen() {
        // At stackTop 0 this throws on index -1 and leaves stackTop at -1. The popped entry stays
        // in the array until the next push overwrites it. switchScreen gets the old top first and
        // the new top second.
        switchScreen(screenStack[stackTop], screenStack[--stackTop]);
        return screenStack[stackTop];
    }

    public final int getCurrentScreen() {
        // Before any push this returns 0, the default value of screenStack[0].
        return screenStack[stackTop];
    }

    public int getSelection() {
        return selection[0];
    }

    public final void openSubMenu() {
        pushScreen(7);
    }

    public final void selectNone() {
        selectItem(-4);
    }

    public final void showScores() {
        setState(38);
    }

    public final void showHelp() {
        setState(36);
    }

    public final void showAbout() {
        setState(37);
    }

    public final void showConfirm() {
        setState(43);
    }

    // Character tables for multi-tap text entry: upper case first, then lower case
    public final void initKeypad() {
        digitChars = "0123456789".toCharArray();
        // The lower-case block starts 12 entries after the upper-case one. Index 2 is "ABC2" and
        // index 14 is "abc2". Each letter key ends with its own digit.
        keyCharMap = new char[][]{"0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(),
                "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                "TUV8".toCharArray(), "WXYZ9".toCharArray(), "$".toCharArray(), "-".toCharArray(), "0".toCharArray(),
                "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                "wxyz9".toCharArray(), "$".toCharArray(), "-".toCharArray()};
        emptyText = new char[0];
        emptyPrompt = new char[0];
        digitLimit = 10;
        textLimit = 15;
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
        textLines = null;
        state = 0;
        // textBox must be non-null. Its fields are cleared before textBox.reset() runs, and state
        // goes back to 0 along with the text view.
        textBox.setIndex(-1);
        textBox.setLines((char[][]) null);
        textBox.setSource((Object) null, -3);
        textBox.setTarget(null, -3);
        textBox.setOffset(-1);
        textBox.setLimit(-1);
        textBox.reset();
    }

    public final void resetResources() {
        resources.release();
        // The old set is released before its reference is dropped. resources must be non-null
        // here, or release() throws NullPointerException.
        resources = new ResourceSet();
    }

    public final void clearNotice() {
        // -1 and "" match the values the constructor starts with, so a cleared notice looks the
        // same as one never set.
        setNotice(-1, "");
    }

    public static void releaseSprites() {
        // current must already be set, otherwise this throws NullPointerException. Every entry in
        // items must be non-null.
        if (current.items != null) {
            for (int i = 0; i < current.items.length; i++) {
                // The index map is cleared while the array still reaches the sprite.
                current.items[i].clearIndexMap();
                current.items[i] = null;
            }
            int i = 0;
            // Nulling items makes a second call do nothing, the image slots included. With items
            // already null, no slot is released.
            current.items = null;
            // release image slots 5..14
            for (; i < 10; i++) {
                Font.releaseImage(5 + i);
            }
        }
    }
}
