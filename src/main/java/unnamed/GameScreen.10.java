package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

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
     */
    private volatile int pauseState;
    public volatile boolean running;
    /**
     * Persistent flags, 28 of them in the saved record. Only the first 14 are reset at the start
     * of each game.
     */
    public static final boolean[] flags;
    private Object lock;
    /**
     * Index in Font.stringTable of the first player name. Player k is at playerNameIndex + k.
     */
    private static int playerNameIndex;
    private static String[] raceMessages;
    private static String[] extraMessages;
    private static int maxTileWidth;
    private static int maxTileHeight;
    private static int introTicks;
    private static int introStage;
    private static int barrierX;
    private static int revealPhase;
    private static int revealY;
    private static int revealRowHeight;
    private static int revealRowPoints;
    private static int ladderSize;
    private static String[] menuItems;
    private static String[] optionLabels;
    private static int revealTotal;
    private static int shownTotal;
    private static boolean paramsLoaded;
    private static boolean jinglePending;
    public static String debugText;
    /**
     * Ladders of ladderSize prizes laid end to end. prizeOffset selects which ladder is in use.
     */
    public static int[] prizeValues;
    public static int prizeOffset;
    public static boolean gameComplete;
    public static int[] gameStats;
    public static int level;
    public static boolean soundOn;
    public static boolean hintShown;
    public static int challengeCount;
    public static boolean challengeMode;
    public static int unlockedChallenges;
    public static int currentChallenge;
    public static int challengeResult;
    public static short[] challengeTimes;
    public static short[] challengeRounds;
    public static byte[] challengeTypes;
    public static int[] challengeTargets;
    public static String[] challengeTexts;
    public static boolean[] challengeShown;
    public static boolean[] challengeDisabled;
    public static boolean[] challengeBonus;
    public static int storedCounter;
    public static boolean debugInputEnabled;
    public static boolean debugUnlockAll;
    public static boolean awardTopPrize;
    public static boolean debugOverlay;
    public static boolean debugFreeze;
    public static long debugNumber;
    public static boolean debugAutoAnswer;
    public static long lastTickTime;
    public static boolean compact;
    public static boolean debugSkip;
    public static boolean skipRequested;
    public static int playerCount;
    public static int roundIndex;
    public static int debugInputStep;
    public static int bankTotal;
    public static int tileGap;
    public static int bankAtStart;
    /**
     * Round types, with entry 0 being the built-in selection round. The file's rounds follow from
     * index 1.
     */
    public static byte[] roundTypes;
    public static int winnings;
    /**
     * Round time limits in ms, where -1 means untimed.
     */
    public static int[] roundTimeLimits;
    public static int selectedAvatar;
    public static boolean[] roundOptions;
    public static int debugCode;
    public static boolean[] roundHasReveal;
    public static Font buttonSprites;
    public static Font lozengeSprite;
    public static int lozengeWidth;
    public static int wideLozengeWidth;
    public static int lozengeHeight;
    public static int loadStep;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int roundStage;
    public static short[] savedValues;
    public static int challengeScore;
    public static long launchTime;
    private Object inputLock;
    /**
     * Slider state, 8 shorts per slider.
     */
    private short[] sliderData;
    private long lastFrameTime;
    private boolean storageRead;
    /**
     * Per-key state for the 23 keys, written by input handling under inputLock and consumed once
     * per frame.
     */
    private int[] keyStates;
    private long tickTimer;
    /**
     * Circular queue of load event ids, consumed from loadIndex while loadRemaining is positive.
     */
    private int[] loadQueue;
    private int splashCountdown;
    private String statusText;
    /**
     * Debug lines: 0 is frames per second, 1 is free memory and 2 is total memory. A null line is
     * hidden.
     */
    private char[][] debugLines;
    private int[] keySnapshot;
    private long blinkTimer;
    private int loadIndex;
    private int loadRemaining;
    private int loadCounter;
    private Vector cheatCodes;
    private boolean storageOpen;
    private int splashTime;
    private int enteredCheat;
    private int frameCount;
    private int activeSlider;
    private int trackWidth;
    /**
     * Three countdowns in ms: 0 is the step timer, 1 the round clock and 2 the first-round hint.
     * -1 means stopped, and 0 means expired.
     */
    private int[] timers;
    private boolean resumePending;
    private boolean chooseAvatar;
    private int[] avatarFrames;
    private boolean[] playerActive;
    private String headline;
    private String raceMessage;
    private char[][] scoreLines;
    private int backgroundX;
    private Image backgroundImage;
    private Image podiumImage;
    private Image barrierImage;
    private Font[] contestantSprites;
    private boolean firstHintPending;
    private String nameText;
    private int runnerX;
    private int tilesAcross;
    private int racePhase;
    private int revealTop;
    private int listTop;
    private int listVisible;
    private int[] rankOrder;
    private int listCursor;
    private int listLength;
    private boolean optionsHidden;
    private int selectedAnswer;
    private boolean answerConfirmed;
    private int gambleLevel;
    private int trackBottom;
    private int[] ladderY;
    private boolean gambleChosen;
    private int selection;
    private int displayedAvatar;
    private int avatarPose;
    private int cpuStep;
    /**
     * Doubles as a step flag, -1, 0 or 1, while a computer player chooses. Otherwise it holds a
     * record index.
     */
    private int chosenPlayer;
    private boolean humanTurn;
    private int[] homeResults;
    private int[] awayResults;
    private char[][] homeColumn;
    private char[][] awayColumn;
    private int currentTurn;
    private int shootoutRound;
    private boolean suddenDeath;
    private int shootoutWinner;
    private char[][] roundTexts;
    public Object leftCommand;
    public Object rightCommand;
    public int[] highScores;
    public char[][] highScoreNames;
    public char[][] helpTexts;
    public boolean blinkOn;
    public int requestKind;
    public int screenMode;
    public char[][] texts;
    public Font mainFont;
    public Image logoImage;
    public Object okCommand;
    public Object exitCommand;
    public Object selectCommand;
    public Object continueCommand;
    public Object backCommand;
    public Object cancelCommand;
    public Object menuCommand;
    public Object skipCommand;
    public Object confirmCommand;
    public Object returnCommand;
    public char[] titleChars;
    public char[] footerChars;
    public char[] playerName;
    public Image splashImage;
    /**
     * Time of the previous frame in ms. A negative value is a count of frames still to run with a
     * zero delta.
     */
    public long lastTick;
    public int frameDelta;
    public Vector soundQueue;
    public byte[][] soundData;
    public Player[] soundPlayers;
    public String[] soundTypes;
    public Object soundLock;
    public int screenWidth;
    public int screenHeight;
    public char[] accountId;
    public boolean menuReady;
    public Menu menu;
    public GameScreen owner;
    public String statusMessage;
    public int pendingLevel;
    public Font currentDialog;
    public int dialogId;
    public int maxInputLength;
    public int nameLimit;
    public char[] keyChars;
    public char[] inputBuffer;
    public char[] typedChars;
    public Object pendingLeftCommand;
    public Object pendingRightCommand;
    public Font largeFont;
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
        initBuffers();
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
                    String code = (String) cheatCodes.elementAt(enteredCheat);
                    if (code.equals("#3000")) {
                        accountId = null;
                        setAccountState(-1);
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
                            debugFreeze = !debugFreeze;
                        }
                        if (code.equals("#5669")) {
                            debugAutoAnswer = !debugAutoAnswer;
                        }
                        if (code.equals("#0843")) {
                            debugUnlockAll = !debugUnlockAll;
                        }
                        if (code.equals("#6736")) {
                            unlockedChallenges = challengeCount;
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
                if (loadRemaining > 0) {
                    long loadStart = System.currentTimeMillis();
                    do {
                        int event = loadQueue[loadIndex];
                        // A garbage collection runs before every load event so that images and
                        // byte arrays freed by the previous event are reclaimed before the next
                        // allocation.
                        System.gc();
                        boolean loaded = true;
                        switch (event) {
                            case 0:
                                texts = loadLocalizedStrings(0);
                                break;
                            case 1: {
                                launchTime = System.currentTimeMillis();
                                logoImage = Font.loadImage("/iplay.png");
                                splashImage = Font.loadImage("/splash.png");
                                currentDialog = new Font(false);
                                activeSlider = -1;
                                sliderData = new short[40];
                                playerName = new char[0];
                                setSoundFlag(false);
                                addMenuItem("#3000");
                                addMenuItem("#0363");
                                addMenuItem("#8463");
                                addMenuItem("#4327");
                                addMenuItem("#7336");
                                addMenuItem("#2663");
                                addMenuItem("#0767");
                                int filled = 0;
                                addMenuItem("#7425");
                                addMenuItem("#7378");
                                addMenuItem("#7469");
                                addMenuItem("#5669");
                                addMenuItem("#0843");
                                addMenuItem("#6736");
                                setStatus(-1, "");
                                pendingLevel = -1;
                                setLevelIndex(-1);
                                initKeypadMap();
                                nameLimit = 8;
                                mainFont = new Font(72, false);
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
                                    helpTexts = loadLocalizedStrings(1);
                                    if (splashImage == null) {
                                        splashImage = Font.loadImage("/splash.png");
                                    }
                                    break;
                                }
                                splashCountdown = 10;
                                break;
                            case 3: {
                                String[] sounds = {"/background.mid", "audio/midi", "/minitheme.mid", "audio/midi",
                                        "/correct.mid", "audio/midi", "/incorrect.mid", "audio/midi"};
                                int soundCount = sounds.length / 2;
                                soundTypes = new String[soundCount];
                                soundData = new byte[soundCount][];
                                soundPlayers = new Player[soundCount];
                                soundQueue = new Vector();
                                currentSound = -1;
                                soundLock = new Object();
                                for (int k = 0; k < sounds.length; k += 2) {
                                    if (sounds[k] != "") {
                                        boolean hasPlayer = soundPlayers[k / 2] != null;
                                        if (!hasPlayer) {
                                            String path = sounds[k];
                                            String type = sounds[k + 1];
                                            int slot = k / 2;
                                            try {
                                                byte[] bytes = Font.readAllBytes(path);
                                                soundData[slot] = bytes;
                                                soundTypes[slot] = type;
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
                                        roundTexts = loadLocalizedStrings(2);
                                        break;
                                    case 2:
                                        trackWidth = screenWidth - 8;
                                        chooseAvatar = true;
                                        backgroundImage = Font.loadImage("/backgroundsmaller3.png");
                                        backgroundX = 0;
                                        break;
                                    case 3:
                                        podiumImage = Font.loadImage("/podium.png");
                                        break;
                                    case 5:
                                        barrierImage = Font.loadImage("/barrier.png");
                                        break;
                                    case 6:
                                        maxTileWidth = 0;
                                        maxTileHeight = 0;
                                        contestantSprites = new Font[10];
                                        break;
                                    default: {
                                        // index runs 0 to 9 for steps 7 to 16. The first step with
                                        // an index of 10 or more lays out the track, so every
                                        // contestant sprite has already contributed to
                                        // maxTileWidth and maxTileHeight.
                                        int index = step - 7;
                                        if (index >= 10) {
                                            // tilesAcross is screenWidth divided by maxTileWidth,
                                            // rounded up. For example, 176 / 40 is 4 with
                                            // remainder 16, so it becomes 5. maxTileWidth must be
                                            // positive here, which relies on at least one
                                            // contestant sprite reporting a nonzero frame width.
                                            tilesAcross = screenWidth / maxTileWidth;
                                            if (screenWidth % maxTileWidth != 0) {
                                                tilesAcross++;
                                            }
                                            // The shift binds after the subtraction, so this is
                                            // half the space left beside one tile, plus 8. For a
                                            // width of 176 and a tile of 40, that is 68 + 8 = 76.
                                            tileGap = (screenWidth - maxTileWidth >> 1) + 8;
                                            gameComplete = false;
                                            // trackBottom needs mainFont from event 1 and
                                            // lozengeHeight from event 13, so both of those events
                                            // must already have run when this step is reached.
                                            trackBottom = screenHeight - (mainFont.getLineHeight() + 2 + lozengeHeight);
                                            ladderY = new int[ladderSize];
                                            // The ladder rows start one lozenge plus 2 px above
                                            // trackBottom and climb by an even step, so row 0 is
                                            // the lowest rung. For example, trackBottom 180,
                                            // ladderSize 8 and lozengeHeight 14 give a rowStep of
                                            // 22 and rows at 164, 142, 120 and upward. ladderSize
                                            // comes from params.bin, event 12, and must be
                                            // nonzero.
                                            int rowStep = (trackBottom - 4) / ladderSize;
                                            int y = trackBottom - (2 + lozengeHeight);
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
                                                    flags[k] = false;
                                                }
                                                // These tests are independent, not else-if, so every
                                                // threshold reached stays set. At 60 games, for
                                                // example, flags 6, 7 and 8 are all set.
                                                if (gameStats[0] >= 100) {
                                                    flags[9] = true;
                                                }
                                                if (gameStats[0] >= 50) {
                                                    flags[8] = true;
                                                }
                                                if (gameStats[0] >= 25) {
                                                    flags[7] = true;
                                                }
                                                if (gameStats[0] >= 10) {
                                                    flags[6] = true;
                                                }
                                                Font.resetPlayers();
                                                // A stored player name replaces the default "PLAYER
                                                // 1" entry at playerNameIndex, the first slot after
                                                // the names read from params.bin.
                                                if (playerName != null && playerName.length != 0) {
                                                    Font.stringTable[playerNameIndex] = new String(playerName);
                                                }
                                                for (int player = 0; player < playerCount; player++) {
                                                    playerActive[player] = true;
                                                    Font.setString(player, player, playerNameIndex + player, player);
                                                    Font.setItemVisible(player, 0, 0, 0, -1);
                                                }
                                                // When no avatar choice is needed, round 0 is
                                                // skipped entirely: the records are shuffled and
                                                // play starts from round 1.
                                                if (!chooseAvatar) {
                                                    Font.shuffleRecords();
                                                    roundIndex++;
                                                }
                                            }
                                            loadRound(roundIndex);
                                            break;
                                        }
                                        // Each contestant sprite is loaded into slot 5 + index,
                                        // which keeps slots 1 and 2 free for the lozenge and
                                        // button sheets loaded in event 13.
                                        loadAvatar(5 + index, Font.avatarPaths[index], false, 55, 0);
                                        contestantSprites[index] = new Font(index + 5, false, false);
                                        contestantSprites[index].active = true;
                                        contestantSprites[index].itemCount = 1;
                                        contestantSprites[index].indexMap = new byte[4];
                                        contestantSprites[index].repeatCount = 4;
                                        contestantSprites[index].indexMap[0] = 0;
                                        contestantSprites[index].indexMap[1] = 3;
                                        contestantSprites[index].indexMap[2] = 1;
                                        contestantSprites[index].indexMap[3] = 2;
                                        // Track the largest frame over all ten sprites, because
                                        // the layout step spaces every tile by the widest one.
                                        if (contestantSprites[index].getFrameWidth() > maxTileWidth) {
                                            maxTileWidth = contestantSprites[index].getFrameWidth();
                                        }
                                        if (contestantSprites[index].getFrameHeight() > maxTileHeight) {
                                            maxTileHeight = contestantSprites[index].getFrameHeight();
                                        }
                                        break;
                                    }
                                }
                                loadStep = step + 1;
                                break;
                            }
                            case 6:
                                if (menu == null) {
                                    menu = new Menu();
                                }
                                menuReady = true;
                                break;
                            case 7: {
                                // The field order below is the format of record "a", and it must
                                // be read in exactly this sequence. Any exception abandons the
                                // rest silently and leaves earlier fields already applied.
                                // storageRead is still set, so a missing or damaged record does
                                // not block startup.
                                byte[] data = readRecord("a");
                                if (data != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                    DataInputStream stream = new DataInputStream(bytes);
                                    try {
                                        if (storageOpen) {
                                            playerName = stream.readUTF().toCharArray();
                                            // The account fields are present only when needsName()
                                            // is true, so the shape of the record depends on that
                                            // answer at read time.
                                            if (needsName()) {
                                                accountId = stream.readUTF().toCharArray();
                                                setStatus(stream.readInt(), stream.readUTF());
                                            }
                                            GameScreen instance = getInstance();
                                            instance.avatarFrames[0] = stream.readByte();
                                            winnings = stream.readInt();
                                            unlockedChallenges = stream.readByte();
                                            bankTotal = stream.readInt();
                                            bankAtStart = stream.readInt();
                                            level = stream.readInt();
                                            selectedAvatar = stream.readInt();
                                            for (int k = 0; k < 7; k++) {
                                                gameStats[k] = stream.readInt();
                                            }
                                            for (int k = 0; k < 28; k++) {
                                                flags[k] = stream.readBoolean();
                                            }
                                            // The status bytes are always consumed so that the
                                            // stream stays aligned. They are stored only when the
                                            // existing array has the same length as the count
                                            // read; otherwise they are dropped.
                                            short statusCount = stream.readShort();
                                            if (Font.statusFlags == null) {
                                                Font.statusFlags = new byte[statusCount];
                                            }
                                            for (int k = 0; k < statusCount; k++) {
                                                byte value = stream.readByte();
                                                if (Font.statusFlags.length == statusCount) {
                                                    Font.statusFlags[k] = value;
                                                }
                                            }
                                            // The trailing block is optional. Records that end
                                            // after the status bytes still load, and the fields
                                            // below keep whatever values they already had.
                                            if (stream.available() > 0) {
                                                Font.recordCount = stream.readInt();
                                                // These counts are read as signed bytes, so each
                                                // table can hold at most 127 entries. A larger count
                                                // reads as negative, the allocation throws, and the
                                                // rest of the record is abandoned.
                                                Font.probabilities = new byte[stream.readByte()][];
                                                for (int k = 0; k < Font.probabilities.length; k++) {
                                                    byte length = stream.readByte();
                                                    Font.probabilities[k] = new byte[length];
                                                    for (int j = 0; j < length; j++) {
                                                        Font.probabilities[k][j] = stream.readByte();
                                                    }
                                                }
                                                Font.charIndex = new byte[stream.readByte()];
                                                for (int k = 0; k < Font.charIndex.length; k++) {
                                                    Font.charIndex[k] = stream.readByte();
                                                }
                                                Font.records = new int[stream.readByte()];
                                                for (int k = 0; k < Font.records.length; k++) {
                                                    Font.records[k] = stream.readInt();
                                                }
                                                // savedValues must already be allocated. Its current
                                                // length decides how many shorts are read, so it
                                                // must match the length that was written.
                                                for (int k = 0; k < savedValues.length; k++) {
                                                    savedValues[k] = stream.readShort();
                                                }
                                                storedCounter = stream.readInt();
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
                                // Record "b" holds settings only: the sound flag, the level index
                                // and the compact flag, in that order.
                                byte[] data = readRecord("b");
                                if (data != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                    DataInputStream stream = new DataInputStream(bytes);
                                    try {
                                        if (storageOpen) {
                                            setSoundFlag(stream.readBoolean());
                                            setLevelIndex(stream.readInt());
                                            compact = stream.readBoolean();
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
                                okCommand = getLabelObject(30, texts, 0);
                                exitCommand = getLabelObject(34, texts, 0);
                                selectCommand = getLabelObject(30, texts, 0);
                                continueCommand = getLabelObject(30, texts, 0);
                                backCommand = getLabelObject(31, texts, 0);
                                cancelCommand = getLabelObject(31, texts, 0);
                                menuCommand = getLabelObject(35, texts, 0);
                                skipCommand = getLabelObject(32, texts, 0);
                                confirmCommand = getLabelObject(30, texts, 0);
                                returnCommand = getLabelObject(31, texts, 0);
                                titleChars = getLabelObject(37, texts, 0);
                                footerChars = getLabelObject(38, texts, 0);
                                break;
                            case 10:
                                Font.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_LARGE");
                                largeFont = new Font(72, false);
                                break;
                            case 11:
                                Font.loadChunks("/qp");
                                break;
                            case 12:
                                // params.bin is parsed only once. paramsLoaded becomes true only
                                // after the last field is read, so a failure leaves it false and
                                // the next event 12 parses the file again. Arrays already replaced
                                // before the failure keep their new, partly filled contents.
                                if (!paramsLoaded) {
                                    DataInputStream stream = null;
                                    try {
                                        stream = Font.openResource("/params.bin");
                                        Font.entryCount = stream.readByte();
                                        byte roundCount = stream.readByte();
                                        // Round arrays have one more slot than the file describes.
                                        // Slot 0 is the built-in selection round: type 0, no time
                                        // limit (-1) and a reveal. The file's rounds occupy slots
                                        // 1 to roundCount.
                                        int size = 1 + roundCount;
                                        roundTypes = new byte[size];
                                        roundTimeLimits = new int[size];
                                        roundHasReveal = new boolean[size];
                                        roundOptions = new boolean[size];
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
                                            roundOptions[k + 1] = stream.readBoolean();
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
                                        Font.probabilities = new byte[ladderCount][];
                                        for (int k = 0; k < ladderCount * ladderSize; k++) {
                                            prizeValues[k] = stream.readInt();
                                        }
                                        byte tableCount = stream.readByte();
                                        Font.probabilities = new byte[tableCount][];
                                        for (int k = 0; k < tableCount; k++) {
                                            // Every probability table has exactly 11 entries,
                                            // indexes 0 to 10.
                                            Font.probabilities[k] = new byte[11];
                                            for (int j = 0; j <= 10; j++) {
                                                Font.probabilities[k][j] = stream.readByte();
                                            }
                                        }
                                        byte nameCount = stream.readByte();
                                        // stringTable holds the nameCount names from the file
                                        // followed by one default name per player. playerCount
                                        // must therefore be set before this event runs. Player k's
                                        // name lives at playerNameIndex + k.
                                        Font.stringTable = new String[nameCount + playerCount];
                                        for (int k = 0; k < nameCount; k++) {
                                            Font.stringTable[k] = stream.readUTF();
                                        }
                                        for (int k = 0; k < playerCount; k++) {
                                            Font.stringTable[nameCount + k] = "PLAYER " + (k + 1);
                                        }
                                        playerNameIndex = nameCount;
                                        if (playerName != null && playerName.length != 0) {
                                            // The stored player name is cut to 8 characters, the
                                            // same limit as nameLimit for name entry.
                                            Font.stringTable[playerNameIndex] = new String(truncateChars(playerName, 8));
                                        }
                                        byte slotCount = stream.readByte();
                                        Font.slotMap = new byte[slotCount];
                                        for (int k = 0; k < slotCount; k++) {
                                            Font.slotMap[k] = stream.readByte();
                                        }
                                        byte groupCount = stream.readByte();
                                        Font.groupIds = new byte[groupCount];
                                        for (int k = 0; k < groupCount; k++) {
                                            Font.groupIds[k] = stream.readByte();
                                        }
                                        // These four counts are masked to 0 to 255, unlike the
                                        // signed counts above and the signed challengeCount below.
                                        int menuCount = stream.readByte() & 0xff;
                                        menuItems = new String[menuCount];
                                        for (int k = 0; k < menuCount; k++) {
                                            menuItems[k] = stream.readUTF();
                                        }
                                        int optionCount = stream.readByte() & 0xff;
                                        optionLabels = new String[optionCount];
                                        for (int k = 0; k < optionCount; k++) {
                                            optionLabels[k] = stream.readUTF();
                                        }
                                        int raceCount = stream.readByte() & 0xff;
                                        raceMessages = new String[raceCount];
                                        for (int k = 0; k < raceCount; k++) {
                                            raceMessages[k] = stream.readUTF();
                                        }
                                        int extraCount = stream.readByte() & 0xff;
                                        extraMessages = new String[extraCount];
                                        for (int k = 0; k < extraCount; k++) {
                                            extraMessages[k] = stream.readUTF();
                                        }
                                        // With no challenges the challenge arrays are never
                                        // allocated, so any code indexing them must first check
                                        // that challengeCount is nonzero.
                                        challengeCount = stream.readByte();
                                        if (challengeCount != 0) {
                                            challengeTimes = new short[challengeCount];
                                            challengeRounds = new short[challengeCount];
                                            challengeTargets = new int[challengeCount];
                                            challengeTypes = new byte[challengeCount];
                                            challengeTexts = new String[challengeCount];
                                            challengeShown = new boolean[challengeCount];
                                            challengeDisabled = new boolean[challengeCount];
                                            challengeBonus = new boolean[challengeCount];
                                            for (int k = 0; k < challengeCount; k++) {
                                                challengeTimes[k] = stream.readShort();
                                                challengeRounds[k] = stream.readShort();
                                                challengeTargets[k] = stream.readInt();
                                                challengeTypes[k] = stream.readByte();
                                                challengeShown[k] = stream.readBoolean();
                                                challengeDisabled[k] = stream.readBoolean();
                                                challengeBonus[k] = stream.readBoolean();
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
                                // Both sheets are loaded before the Font objects that draw from
                                // them are built. The width of frame 0 gives the standard lozenge,
                                // and frame 4 gives the wide one.
                                showMessage(2, "/buttons", false);
                                buttonSprites = new Font(2, false, false);
                                buttonSprites.active = true;
                                showMessage(1, "/lozenges", false);
                                lozengeSprite = new Font(1, false, false);
                                lozengeSprite.active = true;
                                lozengeSprite.itemCount = 0;
                                lozengeWidth = lozengeSprite.getFrameWidth();
                                lozengeHeight = lozengeSprite.getFrameHeight();
                                lozengeSprite.itemCount = 2;
                                lozengeSprite.itemCount = 4;
                                wideLozengeWidth = lozengeSprite.getFrameWidth();
                                break;
                            default:
                                break;
                        }
                        if (!loaded) {
                            throw new IllegalArgumentException("Unable to load event id = " + loadQueue[loadIndex]);
                        }
                        // loadQueue is walked circularly from loadIndex. When loadRemaining drops
                        // to zero the queue is dropped to null, so a new load has to install a
                        // fresh queue and count before loadRemaining goes positive again.
                        loadIndex = (loadIndex + 1) % loadQueue.length;
                        if (--loadRemaining <= 0) {
                            loadRemaining = 0;
                            loadQueue = null;
                            break;
                        }
                    } while (System.currentTimeMillis() - loadStart < 100);
                } else {
                    loadCounter = 0;
                }

                // The state dispatch runs after loading within the same frame, so a state can rely
                // on anything the events above have just finished.
                int state = peekState();
                switch (state) {
                    case 0:
                        logoImage = Font.loadImage("/iplay.png");
                        replaceState(1);
                        break;
                    case 1:
                    case 3:
                    case 10:
                        // While a transition or splash plays, the soft-key commands are cleared so
                        // neither soft key does anything.
                        pendingLeftCommand = null;
                        pendingRightCommand = null;
                        // In state 1 the splash is also held for more than 1250 ms of accumulated
                        // frame time before moving on. States 3 and 10 move on as soon as the
                        // progress check passes.
                        if (getProgressAngle() == -4096) {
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
                        if ((currentDialog.getStatus() != -2 && currentDialog.getStatus() != -11
                                || currentDialog.getStatus() != -9) && activeSlider != -1) {
                            // Each slider occupies 8 shorts: value, page, max, an unused slot,
                            // limit, previous value, a vertical flag and a paged flag. The 40
                            // shorts allocated in event 1 hold five sliders.
                            int base = activeSlider * 8;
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
                        if (currentDialog.getStatus() == -4) {
                            advanceTimer(delta);
                        } else if (currentDialog.getStatus() == -5) {
                            if (isKeyPressed(15)) {
                                moveCursorLeft();
                            } else if (isKeyPressed(16)) {
                                moveCursorRight();
                            } else if (isKeyPressed(17)) {
                                deleteLastChar();
                            } else {
                                // Each keypad key maps to a character through keyChars. The text
                                // grows by one character per key until it reaches maxInputLength;
                                // after that, characters are dropped but advanceCursor() still
                                // runs.
                                for (int k = 0; k < keyChars.length; k++) {
                                    if (isKeyPressed(k)) {
                                        char typed = keyChars[k];
                                        if (typedChars.length < maxInputLength) {
                                            char[] grown = new char[typedChars.length + 1];
                                            System.arraycopy(typedChars, 0, grown, 0, typedChars.length);
                                            grown[typedChars.length] = typed;
                                            typedChars = grown;
                                        }
                                        advanceCursor();
                                    }
                                }
                            }
                        } else if (currentDialog.getStatus() != -4 && currentDialog.getStatus() != -5 && isKeyPressed(16)) {
                            currentDialog.stepForward();
                        } else if (currentDialog.getStatus() != -4 && currentDialog.getStatus() != -5 && isKeyPressed(15)) {
                            currentDialog.stepBackward();
                        }
                        if (isKeyPressed(14)) {
                            updateMenu();
                        } else if (isKeyPressed(21)) {
                            Object command = pendingLeftCommand;
                            if (command != null) {
                                // A soft key's item slot picks the action: -2 opens the menu, -1
                                // hands the command to handleKey, and any other value pushes that
                                // screen.
                                int slot = currentDialog.getItemSlot(command);
                                if (slot == -2) {
                                    updateMenu();
                                } else if (slot == -1) {
                                    handleKey(currentDialog, dialogId, command);
                                } else {
                                    pushScreen(slot);
                                }
                            }
                        } else if (isKeyPressed(22)) {
                            Object command = pendingRightCommand;
                            if (command != null) {
                                int slot = currentDialog.getItemSlot(command);
                                if (slot == -2) {
                                    updateMenu();
                                } else if (slot == -1) {
                                    handleKey(currentDialog, dialogId, command);
                                } else {
                                    pushScreen(slot);
                                }
                            }
                        }
                        tickTimer += (long) delta;
                        blinkTimer += (long) delta;
                        // Entries 5 and 6 of the dialog's data are the tick and blink intervals in
                        // ms, and -1 disables either one. Both timers keep accumulating while
                        // disabled, and the tick timer resets after each elapsed interval even
                        // when no dialog case applies.
                        int tickInterval = ((int[]) currentDialog.getData(0))[5];
                        if (tickInterval != -1 && tickTimer >= tickInterval) {
                            int dialog = dialogId;
                            if (peekState() == 5) {
                                switch (dialog) {
                                    case 3:
                                        // A single-player game leaves challenge mode and enters
                                        // the game state. Otherwise screen 5 is pushed.
                                        if (isSinglePlayer()) {
                                            challengeMode = false;
                                            replaceState(9);
                                            break;
                                        }
                                        pushScreen(5);
                                        break;
                                    case 4:
                                        pushScreen(3);
                                        break;
                                    default:
                                        // Dialog 27 waits on a request. When its tick expires the
                                        // request is closed and the follow-up action depends on
                                        // requestKind.
                                        if (needsName() && dialog == 27) {
                                            closeRequest();
                                            switch (requestKind) {
                                                case 0:
                                                    fire();
                                                    break;
                                                case 3:
                                                    retryRequest();
                                                    break;
                                                case 28:
                                                    setSubmenu(-1);
                                                    break;
                                                case 30:
                                                case 31:
                                                    setMessage((String) null, -1);
                                                    break;
                                                case 35:
                                                    refreshRequest();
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
                        int blinkInterval = ((int[]) currentDialog.getData(0))[6];
                        if (blinkInterval != -1 && blinkTimer >= blinkInterval) {
                            blinkTimer = 0L;
                            int dialog = dialogId;
                            if (peekState() == 5) {
                                if (dialog == 4) {
                                    blinkOn = !blinkOn;
                                    buildScreen(dialog);
                                } else if (dialog == 3) {
                                    blinkOn = !blinkOn;
                                    buildScreen(dialog);
                                } else if (dialog == 1) {
                                    // On dialog 1, splashCountdown counts blink intervals.
                                    // Starting from 10 as set by event 2, the screen is rebuilt 10
                                    // times, and the eleventh expiry moves on.
                                    splashCountdown--;
                                    if (splashCountdown < 0) {
                                        if (checkAnswer(-1)) {
                                            if (needsName()) {
                                                // A stored name goes straight to screen 28. Without
                                                // one the state changes to 28 and the menu is shown
                                                // first.
                                                if (getNameChars(false) != null && getNameChars(false).length != 0) {
                                                    pushScreen(28);
                                                } else {
                                                    changeState(28, 33);
                                                    menu.show(owner);
                                                }
                                            } else {
                                                replaceState(2);
                                            }
                                        } else {
                                            pushScreen(21);
                                        }
                                    } else {
                                        buildScreen(dialog);
                                    }
                                } else if (dialog == 27) {
                                    buildScreen(dialog);
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        switch (screenMode) {
                            case 1: {
                                boolean handled = true;
                                // With skipRequested set, this frame skips all round logic, clears
                                // the request and only runs update().
                                if (!skipRequested) {
                                    // Key 22 calls update() and leaves at once when the stage is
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
                                        update();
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
                                                                displayedAvatar = Font.orderTable[selection];
                                                                avatarPose = 1;
                                                            }
                                                            if (isKeyPressed(18)) {
                                                                selection++;
                                                                if (selection >= 10) {
                                                                    selection = 0;
                                                                }
                                                                displayedAvatar = Font.orderTable[selection];
                                                                avatarPose = 1;
                                                            }
                                                            if (!isKeyPressed(14) && !isKeyPressed(21)) {
                                                                break;
                                                            }
                                                            selectedAvatar = selection;
                                                            Font.setString(0, 0, playerNameIndex, Font.orderTable[selection]);
                                                            avatarFrames[0] = displayedAvatar;
                                                            // There are three confirm paths. With needsName()
                                                            // true, the name comes from getNameChars when the
                                                            // menu is not ready, otherwise from texts[59]. A
                                                            // single-player game uses "Player 1". Otherwise the
                                                            // game goes to name entry, stage 2, starting from
                                                            // the stored name.
                                                            if (needsName()) {
                                                                if (!menuReady) {
                                                                    Font.stringTable[playerNameIndex] = new String(getNameChars(true));
                                                                    playerName = getNameChars(false);
                                                                } else {
                                                                    Font.stringTable[playerNameIndex] = new String(texts[59]);
                                                                }
                                                                Font.shuffleRecords();
                                                                avatarFrames[0] = displayedAvatar;
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                                break;
                                                            }
                                                            if (isSinglePlayer()) {
                                                                Font.stringTable[playerNameIndex] = "Player 1";
                                                                Font.setString(0, 0, playerNameIndex, Font.orderTable[selection]);
                                                                Font.shuffleRecords();
                                                                roundIndex++;
                                                                loadRound(roundIndex);
                                                                break;
                                                            }
                                                            initKeypadMap();
                                                            nameLimit = 8;
                                                            inputBuffer = playerName;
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
                                                                    if (!isNameFull()) {
                                                                        minLength = 1;
                                                                    }
                                                                    if (nameText.length() > minLength) {
                                                                        clearInput();
                                                                        char[] text = inputBuffer;
                                                                        if (!isNameFull()) {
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
                                                                advanceTimer(delta);
                                                                char[] text = inputBuffer;
                                                                if (!isNameFull()) {
                                                                    char[] withCursor = new char[text.length + 1];
                                                                    System.arraycopy(text, 0, withCursor, 0, text.length);
                                                                    withCursor[withCursor.length - 1] = '_';
                                                                    text = withCursor;
                                                                }
                                                                nameText = new String(text);
                                                                break;
                                                            }
                                                            // Name entry is accepted only when inputBuffer holds
                                                            // at least two characters. The trailing '_' cursor
                                                            // is stripped before the name is stored.
                                                            if (inputBuffer.length > 1) {
                                                                Font.stringTable[playerNameIndex] = nameText;
                                                                if (!isNameFull()) {
                                                                    Font.stringTable[playerNameIndex] = nameText.substring(0, nameText.length() - 1);
                                                                }
                                                                playerName = Font.stringTable[playerNameIndex].toCharArray();
                                                                Font.setString(0, 0, playerNameIndex, selection);
                                                                Font.shuffleRecords();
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
                                                                    awardPrize(Font.makePrize(0, 6, prizeValues[prizeOffset + ladderSize - 1]), false);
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
                                                                            if (selectedAnswer >= Font.answerOptions.length) {
                                                                                selectedAnswer = Font.answerOptions.length - 1;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(21) || isKeyPressed(14) || isKeyPressed(5)) {
                                                                            answerConfirmed = true;
                                                                        }
                                                                    } else {
                                                                        answerConfirmed = false;
                                                                        firstHintPending = false;
                                                                        if (selectedAnswer == Font.correctAnswer) {
                                                                            setNextState(3);
                                                                        } else {
                                                                            setNextState(4);
                                                                        }
                                                                    }
                                                                } else if (isKeyPressed(5) || isKeyPressed(14)) {
                                                                    optionsHidden = false;
                                                                    leftCommand = okCommand;
                                                                }
                                                                displayedAvatar = avatarFrames[0];
                                                                avatarPose = 1;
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
                                                                    awardPrize(Font.makePrize(0, 6, 0), false);
                                                                    break;
                                                                }
                                                                if (!answerConfirmed) {
                                                                    if (isKeyPressed(4) || isKeyPressed(17)) {
                                                                        gambleChosen = false;
                                                                    }
                                                                    if (isKeyPressed(6) || isKeyPressed(18)) {
                                                                        gambleChosen = true;
                                                                    }
                                                                    if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                        break;
                                                                    }
                                                                    answerConfirmed = true;
                                                                    break;
                                                                }
                                                                timers[0] = -1;
                                                                if (gambleChosen) {
                                                                    // gambleLevel picks the ladder rung, counting from
                                                                    // 1, so it must be at least 1 when the gamble is
                                                                    // taken. It is reset to 0 after paying out.
                                                                    awardPrize(Font.makePrize(0, 6, prizeValues[prizeOffset + gambleLevel - 1]), true);
                                                                    gambleLevel = 0;
                                                                } else {
                                                                    awardPrize(Font.makePrize(0, 6, 0), false);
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
                                                                        // reaches revealTop, then holds for 1000 ms.
                                                                        if (!isKeyPressed(21) && !isKeyPressed(14) && !isKeyPressed(5)) {
                                                                            revealY += 4;
                                                                            if (revealY >= revealTop) {
                                                                                revealY = revealTop;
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
                                                                                // rankOrder towards index 0.
                                                                                revealTotal += revealRowPoints;
                                                                                shownTotal = revealTotal;
                                                                                listCursor--;
                                                                                // When the cursor passes index 0, every row has been
                                                                                // shown and the reveal finishes.
                                                                                if (listCursor >= 0) {
                                                                                    listTop--;
                                                                                    selection = rankOrder[listCursor];
                                                                                    revealRowPoints = Font.records[selection * 9 + 6];
                                                                                    revealY -= revealRowHeight + 2;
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
                                                                                    if (listCursor >= rankOrder.length) {
                                                                                        listCursor--;
                                                                                    }
                                                                                    if (listCursor >= listTop + listVisible) {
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
                                                                                int position = Font.indexOf(Font.leaderIndex(), rankOrder);
                                                                                while (true) {
                                                                                    listCursor = position;
                                                                                    if (listCursor < listTop + listVisible) {
                                                                                        break;
                                                                                    }
                                                                                    listTop += listVisible;
                                                                                    position = listCursor - listVisible;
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
                                                                            chosenPlayer = rankOrder[listCursor];
                                                                            if (roundStage == 15) {
                                                                                Font.eliminate(chosenPlayer);
                                                                                if (Font.isHuman(chosenPlayer)) {
                                                                                    // Field 1 of a human's record encodes the player
                                                                                    // slot as -(slot + 1). For example, -1 is player 0
                                                                                    // and -3 is player 2.
                                                                                    int player = -Font.records[chosenPlayer * 9 + 1] - 1;
                                                                                    playerActive[player] = false;
                                                                                    setNextState(16);
                                                                                    break;
                                                                                }
                                                                                setNextState(11);
                                                                                break;
                                                                            }
                                                                            Font.setItemVisible(0, -1, -1, -1, chosenPlayer);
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
                                                                        selection = rankOrder[listCursor];
                                                                        revealTotal = Font.bankedTotal();
                                                                        shownTotal = revealTotal;
                                                                        revealPhase = 2;
                                                                        revealY = revealTop;
                                                                        headline = new String(getLabelObject(186, roundTexts, 2));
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
                                                                        // jumps forward by one tile plus the gap and the
                                                                        // next slot begins. A charIndex entry of -1 is an
                                                                        // empty slot with no contestant.
                                                                        if (runnerX + (maxTileWidth >> 1) <= 0) {
                                                                            int firstMessage = 1;
                                                                            runnerX += maxTileWidth + tileGap;
                                                                            selection++;
                                                                            if (Font.charIndex[selection] != -1) {
                                                                                int partner = Font.records[Font.charIndex[selection] * 9 + 5];
                                                                                // Fields 5 and 4 of a record link contestants in
                                                                                // both directions. When this slot's contestant is
                                                                                // linked back, message 0 becomes eligible; otherwise
                                                                                // the message is drawn from index 1 upward.
                                                                                if (partner != -1 && Font.records[partner * 9 + 4] == Font.charIndex[selection]) {
                                                                                    firstMessage = 0;
                                                                                }
                                                                            }
                                                                            raceMessage = raceMessages[firstMessage + randomInt(raceMessages.length - firstMessage)];
                                                                            timers[0] = 2000;
                                                                            if (Font.charIndex[selection] != -1) {
                                                                                racePhase = 1;
                                                                                if (!Font.isHuman(Font.charIndex[selection])) {
                                                                                    leftCommand = getLabelObject(200, roundTexts, 2);
                                                                                }
                                                                                String text;
                                                                                if (Font.leaderIndex() != selection) {
                                                                                    if (Font.runnerUpIndex() != selection) {
                                                                                        break;
                                                                                    }
                                                                                    text = new String(getLabelObject(202, roundTexts, 2));
                                                                                } else {
                                                                                    text = new String(getLabelObject(201, roundTexts, 2));
                                                                                }
                                                                                headline = text;
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (selection == Font.charIndex.length - 1) {
                                                                            racePhase = 2;
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        if (timers[0] == 0) {
                                                                            timers[0] = -1;
                                                                            racePhase = 0;
                                                                            leftCommand = getLabelObject(199, roundTexts, 2);
                                                                            headline = null;
                                                                            // After the last slot's pause, timer 0 is set to 0
                                                                            // so that phase 2 resolves on the very next frame.
                                                                            if (selection + 1 >= Font.charIndex.length) {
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
                                                                            int[] tied = Font.tiedPlayers();
                                                                            int next;
                                                                            // A single contestant from tiedPlayers is removed
                                                                            // directly: a human goes to stage 16, a computer
                                                                            // player to stage 11. A tie goes to stage 14 and
                                                                            // then to the vote in stage 15.
                                                                            if (tied.length == 1) {
                                                                                chosenPlayer = tied[0];
                                                                                if (Font.isHuman(chosenPlayer)) {
                                                                                    int player = -Font.records[chosenPlayer * 9 + 1] - 1;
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
                                                                    if (racePhase == 1 && !Font.isHuman(selection)) {
                                                                        racePhase = 3;
                                                                        timers[0] = -1;
                                                                        leftCommand = okCommand;
                                                                    } else if (racePhase == 3) {
                                                                        leftCommand = getLabelObject(200, roundTexts, 2);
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
                                                                    if (listCursor != Font.defeatFrames.length) {
                                                                        if (listCursor >= Font.defeatFrames.length) {
                                                                            timers[0] = -1;
                                                                            Font.removePlayer(chosenPlayer);
                                                                            int round = roundIndex;
                                                                            if (challengeMode) {
                                                                                short neededRounds = challengeRounds[currentChallenge];
                                                                                boolean passed = false;
                                                                                // A challenge is judged only once neededRounds
                                                                                // rounds have been played. A positive target must be
                                                                                // reached by challengeScore; a target of 0 or less
                                                                                // passes on rounds alone.
                                                                                if (neededRounds > 0 && round >= neededRounds) {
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
                                                                                    // the count unchanged.
                                                                                    if (currentChallenge == unlockedChallenges && unlockedChallenges <= challengeCount) {
                                                                                        unlockedChallenges++;
                                                                                    }
                                                                                    challengeResult = 19;
                                                                                }
                                                                            }
                                                                            // When a name is needed and the menu is not ready,
                                                                            // play leaves for stage -2 or -1 instead of the next
                                                                            // round, unless the next round is type 3. roundTypes
                                                                            // must have an entry at roundIndex + 1.
                                                                            if (needsName() && !menuReady && roundTypes[roundIndex + 1] != 3) {
                                                                                if (!getPlatformName().equals("IPC")) {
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
                                                                            avatarPose = Font.defeatFrames[listCursor];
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
                                                                    if (listCursor != Font.defeatFrames.length) {
                                                                        if (listCursor < Font.defeatFrames.length) {
                                                                            timers[0] = 500;
                                                                            avatarPose = Font.defeatFrames[listCursor];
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
                                                                        Font.removePlayer(chosenPlayer);
                                                                        roundIndex++;
                                                                        loadRound(roundIndex);
                                                                    } else {
                                                                        int next;
                                                                        if (!challengeMode) {
                                                                            winnings = 0;
                                                                            if (needsName() && !menuReady) {
                                                                                if (!getPlatformName().equals("IPC")) {
                                                                                    next = -2;
                                                                                } else {
                                                                                    next = -1;
                                                                                }
                                                                            } else if (!qualifiesForHighScore()) {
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
                                                                    if (listCursor < Font.victoryFrames.length) {
                                                                        // Field 2 of the first record, the first 9-int
                                                                        // block, is the avatar shown in the closing
                                                                        // animation.
                                                                        displayedAvatar = Font.records[2];
                                                                        timers[0] = 500;
                                                                        avatarPose = Font.victoryFrames[listCursor];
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
                                                                    if (listCursor < Font.defeatFrames.length) {
                                                                        displayedAvatar = Font.records[2];
                                                                        timers[0] = 500;
                                                                        avatarPose = Font.defeatFrames[listCursor];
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
                                                    int round = roundIndex;
                                                    if (challengeMode && round >= challengeRounds[currentChallenge]) {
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
                                                            // 0 and 9. A positive result shows texts[30], a
                                                            // negative one texts[31], and an untaken kick shows
                                                            // its number or "-".
                                                            if (timers[0] != 0) {
                                                                humanTurn = Font.isHuman(currentTurn);
                                                                cpuStep = 0;
                                                                nameText = Font.stringTable[Font.records[currentTurn * 9 + 0]];
                                                                homeColumn[0] = Font.stringTable[Font.records[0]].toCharArray();
                                                                awayColumn[0] = Font.stringTable[Font.records[9]].toCharArray();
                                                                if (suddenDeath) {
                                                                    int homeLast = homeResults[homeResults.length - 1];
                                                                    if (homeLast != 0) {
                                                                        if (homeLast > 0) {
                                                                            homeColumn[1] = texts[30];
                                                                        } else {
                                                                            homeColumn[1] = texts[31];
                                                                        }
                                                                    } else {
                                                                        homeColumn[1] = "-".toCharArray();
                                                                    }
                                                                    int awayLast = awayResults[homeResults.length - 1];
                                                                    if (awayLast != 0) {
                                                                        if (awayLast <= 0) {
                                                                            awayColumn[1] = texts[31];
                                                                        } else {
                                                                            awayColumn[1] = texts[30];
                                                                        }
                                                                    } else {
                                                                        awayColumn[1] = "-".toCharArray();
                                                                    }
                                                                    break;
                                                                }
                                                                for (int k = 0; k < homeResults.length; k++) {
                                                                    if (homeResults[k] != 0) {
                                                                        if (homeResults[k] <= 0) {
                                                                            homeColumn[k + 1] = texts[31];
                                                                        } else {
                                                                            homeColumn[k + 1] = texts[30];
                                                                        }
                                                                    } else {
                                                                        homeColumn[k + 1] = ("" + (k + 1)).toCharArray();
                                                                    }
                                                                }
                                                                for (int k = 0; k < awayResults.length; k++) {
                                                                    if (awayResults[k] != 0) {
                                                                        if (awayResults[k] <= 0) {
                                                                            awayColumn[k + 1] = texts[31];
                                                                        } else {
                                                                            awayColumn[k + 1] = texts[30];
                                                                        }
                                                                    } else {
                                                                        awayColumn[k + 1] = ("" + (k + 1)).toCharArray();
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
                                                                if (shootoutRound == 5 && shootoutWinner == -1) {
                                                                    suddenDeath = true;
                                                                    for (int k = 0; k < homeResults.length; k++) {
                                                                        homeResults[k] = 0;
                                                                    }
                                                                    for (int k = 0; k < awayResults.length; k++) {
                                                                        awayResults[k] = 0;
                                                                    }
                                                                    shootoutRound = 4;
                                                                }
                                                            } else if (shootoutWinner == -1 && currentTurn == 0) {
                                                                shootoutRound = 4;
                                                                homeResults[shootoutRound] = 0;
                                                                awayResults[shootoutRound] = 0;
                                                            }
                                                            // A human winner goes to the victory stage, 7. A
                                                            // computer winner goes through stage 5 to the defeat
                                                            // animation.
                                                            if (shootoutWinner != -1) {
                                                                if (!Font.isHuman(shootoutWinner)) {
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
                                                                        if (!Font.knowsAnswer()) {
                                                                            selectedAnswer = randomInt(Font.answerOptions.length);
                                                                            // A wrong guess that lands on the correct answer is
                                                                            // shifted to the next option, wrapping at the end.
                                                                            // For example, with 4 options and the correct answer
                                                                            // 2, a guess of 2 becomes 3.
                                                                            if (selectedAnswer == Font.correctAnswer) {
                                                                                selectedAnswer = (selectedAnswer + 1) % Font.answerOptions.length;
                                                                            }
                                                                        } else {
                                                                            selectedAnswer = Font.correctAnswer;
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
                                                                            if (selectedAnswer >= Font.answerOptions.length) {
                                                                                selectedAnswer = Font.answerOptions.length - 1;
                                                                            }
                                                                        }
                                                                        if (isKeyPressed(21) || isKeyPressed(14) || isKeyPressed(5)) {
                                                                            answerConfirmed = true;
                                                                        }
                                                                    }
                                                                } else {
                                                                    answerConfirmed = false;
                                                                    if (selectedAnswer != Font.correctAnswer) {
                                                                        setNextState(4);
                                                                    } else {
                                                                        setNextState(3);
                                                                    }
                                                                }
                                                            }
                                                            if (optionsHidden) {
                                                                leftCommand = null;
                                                            }
                                                            displayedAvatar = Font.records[currentTurn * 9 + 2];
                                                            avatarPose = 1;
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
                                                                if (listCursor != Font.defeatFrames.length) {
                                                                    if (listCursor < Font.defeatFrames.length) {
                                                                        timers[0] = 500;
                                                                        avatarPose = Font.defeatFrames[listCursor];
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
                                                                if (needsName() && !menuReady) {
                                                                    if (getPlatformName().equals("IPC")) {
                                                                        setNextState(-1);
                                                                    } else {
                                                                        setNextState(-2);
                                                                    }
                                                                } else {
                                                                    roundIndex = 0;
                                                                    winnings = 0;
                                                                    if (qualifiesForHighScore()) {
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
                                                                if (listCursor != Font.victoryFrames.length) {
                                                                    if (listCursor < Font.victoryFrames.length) {
                                                                        timers[0] = 500;
                                                                        avatarPose = Font.victoryFrames[listCursor];
                                                                    } else {
                                                                        timers[0] = -1;
                                                                    }
                                                                } else {
                                                                    timers[0] = 2000;
                                                                }
                                                            }
                                                            if (timers[0] == -1 && isKeyPressed(21)) {
                                                                if (needsName() && !menuReady) {
                                                                    if (!getPlatformName().equals("IPC")) {
                                                                        setNextState(-2);
                                                                    } else {
                                                                        setNextState(-1);
                                                                    }
                                                                } else {
                                                                    roundIndex = 0;
                                                                    winnings = 0;
                                                                    if (qualifiesForHighScore()) {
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
                                                if (listCursor >= rankOrder.length) {
                                                    listCursor--;
                                                }
                                                if (listCursor >= listTop + listVisible) {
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
                                    // the stage, a name is needed and the menu is not ready.
                                    if (!handled && needsName() && !menuReady) {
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
                                                        // listVisible. For example, with 10 entries and 4
                                                        // visible it stops at 6.
                                                        listTop++;
                                                        if (listTop + listVisible <= listLength) {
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
                                                        winnings = 0;
                                                        if (qualifiesForHighScore()) {
                                                            setNextState(18);
                                                            break;
                                                        }
                                                        setNextState(21);
                                                    }
                                                    break;
                                                }
                                                if (gameComplete) {
                                                    if (!qualifiesForHighScore()) {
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
                                                scoreLines = buildScoreLines(false);
                                                // Stage -2 rebuilds the score lines every frame and
                                                // leaves for stage -4 on key 22 or when timer 0
                                                // expires.
                                                if (!isKeyPressed(22) && timers[0] != 0) {
                                                    break;
                                                }
                                                timers[0] = -1;
                                                closeRequest();
                                                setNextState(-4);
                                                break;
                                            case -1:
                                                if (!isKeyPressed(21)) {
                                                    if (isKeyPressed(22)) {
                                                        if (roundTypes[roundIndex] != 1) {
                                                            if (roundTypes[roundIndex] == 3) {
                                                                if (qualifiesForHighScore()) {
                                                                    setNextState(18);
                                                                    break;
                                                                }
                                                                setNextState(21);
                                                            }
                                                            break;
                                                        }
                                                        if (gameComplete) {
                                                            if (qualifiesForHighScore()) {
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
                                    pendingLeftCommand = leftCommand;
                                    pendingRightCommand = rightCommand;
                                    break;
                                }
                                skipRequested = false;
                                update();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 9:
                        // State 9 drops the splash image once the progress check passes and enters
                        // the game. State 11 returns to the dialog state.
                        if (getProgressAngle() == -4096) {
                            splashImage = null;
                            replaceState(8);
                        }
                        break;
                    case 11:
                        if (getProgressAngle() == -4096) {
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
            ((MIDlet) MidletHolder.getMidlet()).notifyDestroyed();
        }
    }
}
