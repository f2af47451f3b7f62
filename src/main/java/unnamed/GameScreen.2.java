package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {
    private volatile int runState;
    public volatile boolean running;
    public static final int[] thresholds;
    public static final boolean[] flags;
    private static int columnCount;
    private static GameScreen instance;
    public static String debugText;
    public static int[] levelCodes;
    public static int counter;
    public static boolean fastMode;
    public static int[] bonusCounts;
    public static int level;
    public static boolean soundOn;
    public static boolean hintShown;
    public static int coinCount;
    public static int mode;
    public static boolean autoPlay;
    public static int count;
    public static int highScore;
    public static int endCode;
    public static short[] roundTargets;
    public static byte[] roundKinds;
    public static int[] indices;
    public static String[] dialogLines;
    public static boolean[] flagsW;
    public static boolean[] disabledFlags;
    public static boolean[] flagsY;
    public static int enemyCount;
    public static boolean pending;
    public static boolean suspended;
    public static boolean resumed;
    public static boolean interrupted;
    public static boolean restarted;
    public static long startTime;
    public static boolean timerRunning;
    public static long pauseTime;
    public static boolean inputLocked;
    public static boolean exitRequested;
    public static boolean keyHeld;
    public static int difficulty;
    public static int lastRound;
    public static int roundCount;
    public static int ammo;
    public static int bonusPoints;
    public static int targetPoints;
    public static byte[] roundModes;
    public static int remaining;
    public static int[] roundScores;
    public static int roundIndex;
    public static boolean[] roundCleared;
    public static int clearedCount;
    public static boolean[] roundAvailable;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int clipWidth;
    public static int clipHeight;
    public static int savedOffsetX;
    public static int savedOffsetY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int menuState;
    public static short[] hitboxes;
    public static int maxLevelReached;
    public static int pageIndex;
    private String pendingTitle;
    private GameText layoutFont;
    private short[] cellData;
    private Thread gameThread;
    private boolean wrapText;
    private String errorText;
    private boolean showCursor;
    private int[] cellColors;
    private boolean isSelectable;
    private Vector menuItems2;
    private String headerText;
    private boolean hasFocus;
    private boolean isClosed;
    private int cursorPos;
    private int entryCount;
    private int keypadState;
    private int frameX;
    private int pageCount;
    private int cellCursor;
    private int[] itemScales;
    private boolean holdStart;
    private boolean blinkOn;
    private int betIndex;
    private int[] choiceLines;
    private int[] choiceLinesB;
    private int choiceIndex;
    private int phaseCount;
    private boolean isFlipped;
    private int hoverIndex;
    public int[] scoreDigits;
    public char[][] menuRows;
    public int dialogIndex;
    public char[][] menuLabels;
    public Object backCommand;
    public Object cmdBack;
    public Object bonusLabel;
    public Image buttonImage;
    public long lastTick;
    public Vector history;
    public byte[][] packedFrames;
    public Player[] audioPlayers;
    public String[] resourceNames;
    public Object resourceCache;
    public boolean needsReload;
    public int bottomMargin2;
    public int canvasHeight;
    public int updateCount;
    public char[] currentText;
    public boolean gameOver;
    public MenuScreen menuScreen;
    public GameScreen listener;
    public int connectionId;
    public String connectionUrl;
    public GameText currentBox;
    public int bufferedCount;
    public int fontSize;
    public char[][] keypadLabels;
    public char[] emptyChars;
    public char[] answerChars;
    public Object cachedData;
    public Object cachedResult;
    public int pageWidth;
    public int pageHeight;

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

    public static void bumpAndAccumulate() {
        int[] counts = bonusCounts;
        counts[2] = counts[2] + 1;
        accumulateScore();
    }

    public final void stopAndJoin() {
        // running is cleared before the wake-up so a woken loop sees the stop.
        this.running = false;
        notifyWaiters();
        // The join is skipped on the game thread itself, where waiting for its own end would never
        // return.
        if (Thread.currentThread() != this.gameThread) {
            try {
                this.gameThread.join();
            } catch (Exception e) {
            }
        }
    }

    public static void openPlatformUrl(String url) {
        try {
            MidletHolder.getMidlet().platformRequest(url);
            // The app is ended right after the request, and any error in either call is ignored.
            MidletHolder.getMidlet().destroyApp(true);
        } catch (Exception e) {
        }
    }

    public static void setFirstFlag() {
        flags[0] = true;
    }

    /**
     * Keeps scoreDigits in descending order, with menuRows moved in step. A new key goes before
     * the first smaller one and the last entry drops off. Equal keys go after the existing ones.
     * It returns the 1-based rank, or -1 when the key beats no entry. Example: {90,50,20} with key
     * 60 becomes {90,60,50} and returns 2.
     */
    public final int insertSorted(char[] value, int key) {
        int index = 0;
        while (index < this.scoreDigits.length) {
            if (key > this.scoreDigits[index]) {
                System.arraycopy(this.menuRows, index, this.menuRows, index + 1, (this.menuRows.length - index) - 1);
                System.arraycopy(this.scoreDigits, index, this.scoreDigits, index + 1, (this.scoreDigits.length - index) - 1);
                this.menuRows[index] = value;
                this.scoreDigits[index] = key;
                return index + 1;
            }
            index++;
        }
        return -1;
    }

    // Builds a three-character row of dashes with a '>' marker that moves on each call.
    public final char[][] cycleCursor(boolean bKey) {
        char[][] currentFlags = new char[1][];
        currentFlags[0] = new char[3];
        char[] row = currentFlags[0];
        currentFlags[0][2] = '-';
        row[1] = '-';
        currentFlags[0][0] = '-';
        // A press of bKey resets the position and shows no marker. Otherwise the marker moves
        // cyclically through 0, 1, 2.
        if (!bKey) {
            currentFlags[0][this.cursorPos % 3] = '>';
            this.cursorPos++;
        } else {
            this.cursorPos = 0;
        }
        return currentFlags;
    }

    public final GameText buildDialog(int id, int col, char[] title, char[][] body, int r, int eid, char[][] body2, int nextId) {
        queueDialog(id, col, title, -3, nextId, null, this.backCommand);
        // Body index eid is resolved with pickText against the base for row r.
        queueText(id, 0, pickText(eid, body, r), body2, -1);
        return finishMenu();
    }

    public static final void saveViewport(int x, int y, int w, int h) {
        // Only one viewport is saved, and a second save before restoreViewport loses the first.
        savedOffsetX = bgOffsetX;
        savedOffsetY = bgOffsetY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
        bgOffsetX = x;
        bgOffsetY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public static final void restoreViewport() {
        bgOffsetX = savedOffsetX;
        bgOffsetY = savedOffsetY;
        clipWidth = savedClipWidth;
        clipHeight = savedClipHeight;
    }

    public final char[] pickText(int index, char[][] body, int r) {
        // cellColors[r * 2] is the index of the first entry, so index is absolute. An empty entry
        // is replaced by a visible marker text.
        char[] selected = body[index - this.cellColors[r * 2]];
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

    public final boolean isCommunityAvailable() {
        // Needs the community property present and demo mode off.
        if (getCommunity() == null || isDemoMode()) {
            return false;
        }
        return true;
    }

    // Each entry of the path list is nine characters long; the two letters after its slash name the language.
    public final void setLanguage(int lang) {
        this.updateCount = lang;
        if (lang != -1) {
            // lang must be 0..4; -1 keeps the current text. Example: lang 1 gives start 9, and
            // substring(10, 12) is "FR".
            int start = lang * 9;
            GameText.init(MidletHolder.getMidlet(), "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(start + 1, start + 3));
        }
    }

    public final void setBusy(boolean flag) {
        this.needsReload = flag;
        if (!flag) {
            pauseResources();
        }
    }

    public final void gotoScreen(int ms) {
        if (ms == -40) {
            changeScreen(29);
            return;
        }
        // gameOver is set on both sides of the screen change, so it is true during and after it.
        this.gameOver = true;
        changeScreen(33);
        this.gameOver = true;
    }

    public final void drawBackdrop(Graphics g) {
        if (this.buttonImage == null) {
            g.setColor(4802149);
            g.fillRect(0, 0, this.bottomMargin2, this.canvasHeight);
            g.setColor(4349360);
            // Without the image, a frame inset by 15 pixels left and right and 2 top and bottom is
            // drawn.
            g.fillRect(15, 2, this.bottomMargin2 - 30, this.canvasHeight - 4);
            return;
        }
        // Anchor 20 is TOP | LEFT, so the image is centred by halving the spare width and height.
        g.drawImage(this.buttonImage, (this.bottomMargin2 - this.buttonImage.getWidth()) >> 1, (this.canvasHeight - this.buttonImage.getHeight()) >> 1, 20);
    }

    public final void reloadPlayers() {
        if (this.audioPlayers != null) {
            for (int i = 0; i < this.audioPlayers.length; i++) {
                if (this.audioPlayers[i] != null) {
                    releasePlayer(i);
                }
            }
            // All players are released first, then rebuilt from packedFrames, with resourceNames
            // as the content types. A slot whose creation fails stays null.
            for (int i = 0; i < this.audioPlayers.length; i++) {
                if (this.packedFrames[i] != null) {
                    this.audioPlayers[i] = createPlayer(new ByteArrayInputStream(this.packedFrames[i]), this.resourceNames[i]);
                }
            }
        }
    }

    private void notifyMenu() {
        if (this.connectionId != -1) {
            this.menuScreen.show(this.connectionId, "", this.connectionUrl, this.listener);
        }
    }

    private void appendChar(char c) {
        // Characters past fontSize are dropped without notice.
        if (this.emptyChars.length < this.fontSize) {
            char[] temp = new char[(this.emptyChars.length + 1)];
            System.arraycopy(this.emptyChars, 0, temp, 0, this.emptyChars.length);
            temp[this.emptyChars.length] = c;
            this.emptyChars = temp;
        }
    }

    public final boolean backspaceText() {
        if (this.emptyChars.length == 0) {
            return false;
        }
        char[] temp = new char[(this.emptyChars.length - 1)];
        System.arraycopy(this.emptyChars, 0, temp, 0, this.emptyChars.length - 1);
        this.emptyChars = temp;
        refreshText();
        // Clears the multi-tap state so the next press starts a new character instead of cycling
        // the one just removed.
        this.pageCount = 0;
        this.keypadState = -1;
        return true;
    }

    public final boolean backspaceAnswer() {
        if (this.answerChars.length == 0) {
            return false;
        }
        char[] temp = new char[(this.answerChars.length - 1)];
        System.arraycopy(this.answerChars, 0, temp, 0, this.answerChars.length - 1);
        this.answerChars = temp;
        refreshText();
        return true;
    }

    public final boolean canDrop() {
        if (this.cellCursor == -1) {
            return true;
        }
        // cellData holds 8 shorts per cell. With no cell selected (-1), a drop is always allowed.
        int base = this.cellCursor * 8;
        if (this.cellData[base + 0] < this.cellData[base + 4] - this.cellData[base + 1]) {
            return false;
        }
        return true;
    }

    public final boolean isInputComplete() {
        // Counts as complete while a multi-tap character is still pending, as well as when the
        // buffer is full.
        if (this.hasFocus || this.emptyChars.length >= this.fontSize) {
            return true;
        }
        return false;
    }

    private static boolean anyFlagSet() {
        // Only flags 0..13 are checked; 14..27 record payments, not achievements.
        for (int i = 0; i < 14; i++) {
            if (flags[i]) {
                return true;
            }
        }
        return false;
    }

    // Awards the points of every newly set flag once; flags 14..27 record which ones were already paid.
    private static void accumulateScore() {
        // remaining is cleared on every call, even when no new points are added.
        remaining = 0;
        for (int i = 0; i < 14; i++) {
            if (flags[i]) {
                if (!flags[i + 14]) {
                    ammo += thresholds[i];
                }
                flags[i + 14] = true;
            }
        }
    }

    private static void stepRun() {
        bonusCounts[3] = bonusCounts[3] + 1;
        if (soundOn) {
            coinCount++;
            // Five steps in a row set flag 2, and fifteen set flag 5.
            if (coinCount == 5) {
                flags[2] = true;
            }
            if (coinCount == 15) {
                flags[5] = true;
                return;
            }
            return;
        }
        // coinCount is a streak shared with advanceStep. soundOn and hintShown mark which kind of
        // step the streak belongs to, and a change of kind restarts it at 1.
        coinCount = 1;
        soundOn = true;
        hintShown = false;
    }

    private static char[] truncateWithEllipsis(char[] text, int ok) {
        StringBuffer bubbleBuf = new StringBuffer();
        // An empty text gives an empty array. A longer text is cut so that the ellipsis ends at ok
        // characters.
        if (text.length > ok) {
            bubbleBuf.append(text, 0, ok - GameText.ellipsisLength);
            bubbleBuf.append(GameText.ellipsisChars);
        } else if (text.length > 0) {
            bubbleBuf.append(text, 0, text.length);
        }
        return bubbleBuf.toString().toCharArray();
    }

    private static void advanceStep() {
        // hitboxes is a ring of 8 entries, and the ninth step overwrites the first.
        hitboxes[enemyCount] = (short) GameText.currentIndex;
        enemyCount++;
        enemyCount %= 8;
        if (autoPlay) {
            pageIndex++;
            // A round that is not in flagsW ends at once. Otherwise it ends when roundKinds gives
            // a page limit above zero and that limit is reached; zero means no limit.
            if (!flagsW[highScore] || (roundKinds[highScore] > 0 && pageIndex >= roundKinds[highScore])) {
                endCode = 20;
            }
        }
        bonusCounts[4] = bonusCounts[4] + 1;
        if (hintShown) {
            coinCount++;
            // Five steps in a row set flag 11, and ten set flag 13.
            if (coinCount == 5) {
                flags[11] = true;
            }
            if (coinCount == 10) {
                flags[13] = true;
                return;
            }
            return;
        }
        coinCount = 1;
        soundOn = false;
        hintShown = true;
    }

    private static void updateProgress(int nextLevel, boolean pluralKey) {
        if (autoPlay) {
            pageIndex++;
            if (roundKinds[highScore] > 0 && pageIndex >= roundKinds[highScore]) {
                endCode = 20;
            }
            maxLevelReached = nextLevel;
            // This runs after the page-limit check, so reaching the target level with
            // disabledFlags set turns an endCode of 20 into 19. The next round unlocks only when
            // the newest one was played and count has not passed mode.
            if (nextLevel >= indices[highScore] && disabledFlags[highScore]) {
                if (highScore == count && count <= mode) {
                    count++;
                }
                endCode = 19;
            }
            // This is exclusive with the target check above, since it needs nextLevel below the
            // target.
            if (flagsY[highScore] && nextLevel < indices[highScore] && pluralKey) {
                endCode = 20;
            }
        }
    }

    public final void resolveAction() {
        this.lastTick = -2;
        int state = peekState();
        if (state != 9 && state != 8) {
            // && binds tighter than ||, so state 2 always qualifies, and state 5 only on screens
            // 1, 3 or 4.
            if (state == 2 || state == 5 && (this.bufferedCount == 4 || this.bufferedCount == 3 || this.bufferedCount == 1)) {
                this.frameX = this.bufferedCount;
                pushState(12);
                return;
            }
        } else {
            if (state == 9) {
                keyHeld = true;
                return;
            }
            if (state != 8) {
                fire();
                return;
            }
            // State 8 fires only while menuState is not negative.
            if (menuState >= 0) {
                fire();
            }
        }
    }

    public final GameText buildMenu(int id, int r) {
        switch (id) {
            case 13:
            case 46:
                queueDialog(id, -2, pickText(19, this.menuLabels, 0), -2, r, this.cmdBack, this.backCommand);
                queueText(id, 0, pickText(7, this.menuLabels, 0), (char[][]) null, 14);
                queueText(id, 1, pickText(6, this.menuLabels, 0), (char[][]) null, 15);
                return finishMenu();
            case 14:
                return buildDialog(id, -10, pickText(7, this.menuLabels, 0), this.menuLabels, 0, 8, (char[][]) null, r);
            case 15:
                char[][] labels = new char[2][];
                labels[0] = (char[]) this.bonusLabel;
                return buildDialog(id, -10, pickText(6, this.menuLabels, 0), this.menuLabels, 0, 40, labels, r);
            default:
                return null;
        }
    }

    // Copies the queued (text, values) pairs into the pending box and hands it over as the current box.
    public final GameText finishMenu() {
        // menuItems2 holds pairs: a char[][] at even positions, then an int[] with the char data
        // value and the record value. An odd size would fail.
        if (this.menuItems2 != null) {
            this.layoutFont.allocateFrames(this.menuItems2.size() / 2);
            int lf = 0;
            while (lf < this.menuItems2.size()) {
                int[] tmp = (int[]) this.menuItems2.elementAt(lf + 1);
                this.layoutFont.setCharData(lf / 2, (char[][]) this.menuItems2.elementAt(lf + 0), tmp[0]);
                this.layoutFont.setRecordValue(lf / 2, tmp[1]);
                lf += 2;
            }
            this.menuItems2 = null;
        }
        this.currentBox = this.layoutFont;
        // The box is handed over and dropped here, so the next dialog must start a new one.
        this.layoutFont = null;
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

    public final String getCommunity() {
        if (this.headerText == null && !this.isClosed) {
            this.headerText = MidletHolder.getMidlet().getAppProperty("OPERATORCOMMUNITY");
            this.isClosed = true;
        }
        return this.headerText;
    }

    public final String getCatalogUrl() {
        if (this.errorText == null && !this.isSelectable) {
            this.errorText = MidletHolder.getMidlet().getAppProperty("UNITYGAMECATALOGURL");
            this.isSelectable = true;
        }
        return this.errorText;
    }

    public final void refreshText() {
        if (this.dialogIndex == 1) {
            setMenuState(2);
        } else {
            changeScreen(this.bufferedCount);
        }
    }

    public final void enterAltScreen() {
        // Only screens 30 and 31 switch, and only for these three community values.
        if (this.bufferedCount == 30 && (getCommunity().equals("CNG") || getCommunity().equals("SPR") || getCommunity().equals("NXT"))) {
            changeScreen(31);
        }
    }

    public final void exitAltScreen() {
        if (this.bufferedCount == 31 && (getCommunity().equals("CNG") || getCommunity().equals("SPR") || getCommunity().equals("NXT"))) {
            changeScreen(30);
        }
    }

    public final void prepareDialog() {
        this.dialogIndex = 1;
        switch (this.dialogIndex) {
            case 1:
                this.cachedData = null;
                this.cachedResult = this.bonusLabel;
                return;
            default:
                return;
        }
    }

    public final synchronized void notifyWaiters() {
        // A runState of 1 becomes 3 without waking anyone, and 3 is left as it is. Any other value
        // resets to 0 and wakes waiting threads.
        if (this.runState == 1) {
            this.runState = 3;
        } else if (this.runState != 3) {
            this.runState = 0;
            notifyAll();
        }
    }

    public final synchronized void startThread() {
        // The thread is created only once and only while running; otherwise this just wakes the
        // existing one.
        if (this.gameThread != null || !this.running) {
            notifyWaiters();
        } else {
            this.runState = 0;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public final synchronized void resumeResources() {
        if (this.resourceCache != null) {
            synchronized (this.resourceCache) {
                stopPlayer(this.pageWidth);
            }
        }
        // State 2 is left untouched; any other state of a running screen becomes 1.
        if (this.running && this.runState != 2) {
            this.runState = 1;
        }
    }

    public final void pauseResources() {
        if (this.resourceCache != null) {
            synchronized (this.resourceCache) {
                stopPlayerImpl(this.pageWidth);
            }
        }
    }

    public final void stopPlayer(int audioIndex) {
        synchronized (this.resourceCache) {
            stopPlayerImpl(audioIndex);
        }
    }

    public final void releasePlayer(int audioIndex) {
        synchronized (this.resourceCache) {
            try {
                this.history.removeElement(this.audioPlayers[audioIndex]);
                this.audioPlayers[audioIndex].stop();
                this.audioPlayers[audioIndex].close();
                this.audioPlayers[audioIndex] = null;
                // pageWidth holds the index of the current player, and -1 means none.
                if (this.pageWidth == audioIndex) {
                    this.pageWidth = -1;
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
            this.pageWidth = -1;
            this.pageHeight = 0;
        }
    }

    public final char[] getText(boolean truncated) {
        if (this.currentText == null) {
            this.currentText = new char[0];
        }
        int ok = 8;
        char[] text = this.currentText;
        // The limit is 8 characters, with the ellipsis taking the last of them; a null text is
        // replaced by an empty one first.
        if (truncated && this.currentText.length > ok) {
            text = new char[ok];
            System.arraycopy(this.currentText, 0, text, 0, ok - GameText.ellipsisLength);
            System.arraycopy(GameText.ellipsisChars, 0, text, ok - GameText.ellipsisLength, GameText.ellipsisLength);
        }
        return text;
    }

    private void loadRound(int newRound) {
        if (!autoPlay) {
            // This reads lastRound before it is overwritten below, so it holds the round being
            // left.
            remaining = lastRound;
            tryUnlock(-1);
        } else {
            remaining = 0;
        }
        lastRound = newRound;
        this.betIndex = 0;
        int nt = 0;
        for (int i = 0; i < newRound; i++) {
            if (roundModes[i] == 1) {
                nt++;
            }
        }
        // Each earlier round of mode 1 moves the window by one column. The window is then clamped
        // so a full column still fits. Example: columnCount 4 with two earlier mode-1 rounds gives
        // 8; with 10 level codes it is clamped to 6.
        counter = nt * columnCount;
        if (counter + columnCount > levelCodes.length) {
            counter = levelCodes.length - columnCount;
        }
        for (int i = 0; i < 3; i++) {
            this.itemScales[i] = -1;
        }
        switch (roundModes[lastRound]) {
            case 0:
                this.holdStart = true;
                break;
            case 1:
                if (lastRound == 1) {
                    this.blinkOn = true;
                }
                for (int i = 0; i < difficulty; i++) {
                    GameText.updateRecord(i, 0, 0, 0, -1);
                }
                break;
            case 3:
                this.choiceLines = new int[5];
                this.choiceLinesB = new int[5];
                this.choiceIndex = 1;
                this.phaseCount = -1;
                this.isFlipped = false;
                this.hoverIndex = -1;
                break;
            // Round modes other than 0, 1 and 3 return without resetting the menu state.
            default:
                return;
        }
        setMenuState(0);
    }

    // Multi-tap text entry: repeated presses of one key cycle through its characters, a pause of over a second commits.
    public final void handleInput(int dt) {
        if (isPressed(15)) {
            exitAltScreen();
        } else if (isPressed(16)) {
            enterAltScreen();
        } else if (isPressed(17)) {
            backspaceText();
        } else {
            int offset = 0;
            if (this.showCursor) {
                // While showCursor is set, the second half of keypadLabels is used in place of the
                // first.
                offset = this.keypadLabels.length >> 1;
            }
            for (int key = 0; key < this.keypadLabels.length >> 1; key++) {
                if (isPressed(0 + key)) {
                    if (this.keypadState != key) {
                        if (this.emptyChars.length < this.fontSize) {
                            // A one-character label is committed at once and starts no multi-tap
                            // cycle. '$' switches between the label halves and adds nothing.
                            if (this.keypadLabels[key + offset].length == 1) {
                                if (this.keypadLabels[key + offset][0] == '$') {
                                    this.showCursor = !this.showCursor;
                                } else {
                                    appendChar(this.keypadLabels[key + offset][0]);
                                    refreshText();
                                }
                                this.keypadState = -1;
                                this.pageCount = 0;
                            } else {
                                this.keypadState = key;
                                this.pageCount = 0;
                                this.hasFocus = true;
                                appendChar(this.keypadLabels[key + offset][0]);
                                refreshText();
                            }
                        }
                    } else {
                        // A repeat press of the same key replaces the last character rather than
                        // adding one, so the length limit does not apply here. Example: with the
                        // label "abc", presses give a, b, c, then a again.
                        this.pageCount = (this.pageCount + 1) % this.keypadLabels[this.keypadState + offset].length;
                        this.emptyChars[this.emptyChars.length - 1] = this.keypadLabels[this.keypadState + offset][this.pageCount];
                        refreshText();
                    }
                    // Every press restarts the commit timer, so only a gap of over 1000 ms of
                    // summed dt ends the pending character.
                    this.entryCount = 0;
                }
            }
            this.entryCount += dt;
            if (this.entryCount > 1000) {
                this.entryCount = 0;
                this.keypadState = -1;
                this.pageCount = 0;
                this.hasFocus = false;
                refreshText();
            }
        }
    }
}
