package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable{

    public volatile boolean running;

    public static boolean autoPlay;

    public static long lastTickTime;
    public static byte[] menuFlags;
    public static boolean soundOn;
    public static int menuIndex;
    public static int menuState;
    public static int[] levelCodes;
    public static int mode;
    public static int level;
    /**
     * Must keep 28 entries, matching the fixed loop in saveProgress.
     */
    public static final boolean[] flags = new boolean[28];
    public int canvasHeight;

    public static String debugText;
    public static int[] bonusCounts;
    public static int highScore;
    public static int endCode;
    public static int remaining;
    public static boolean active;
    public static int comboCount;
    public static int lastRound;
    public static boolean hintShown;
    public static int ammo;
    public static int count;
    public static boolean compact;
    public static int enemyCount;
    public static short[] hitboxes;
    public static int counter;

    public char[][] lines;
    public char[][] extraLines;
    public byte[][] packedFrames;
    public char[][] menuLabels;
    private int[] inputCopy;
    private int[] eventQueue;
    private Vector eventNames;
    private int[] itemScales;
    public Vector history;
    private long idleMillis;
    private long repeatMillis;
    private int eventIndex;
    private int pendingEvents;
    private int pushCount;
    private int pendingEvent;
    private int maxEntryWidth;
    public char[] enteredNameChars;
    private StringBuffer inputBuffer;
    public int pageWidth;
    public int pageHeight;
    public int bottomMargin2;
    public boolean gameOver;
    public int updateCount;
    public boolean needsReload;
    public int bufferedCount;
    private int[] glyphWidths;
    private int headerY;
    private GameText layoutFont;
    public GameText currentBox;
    private boolean hasSaveData2;
    public GameText font;
    private boolean isRunningLoop;
    private Object cacheLock;
    private String message;
    public int areaHeight;
    public Object resourceCache;
    public String[] resourceNames;
    public Player[] audioPlayers;
    public int connectionId;
    public String connectionUrl;
    public Object backCommand;
    public Object cmdBack;
    public Object cmdOk;
    public Object cancelCommand;
    public Object cachedData;
    public Object cachedResult;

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
        int x = 0;
        if (this.itemScales[1] != -1) {
            // itemScales[1] is in milliseconds, and -1 means no timer. Example: 125000 gives
            // "2:05".
            int minutes = this.itemScales[1] / 1000 / 60;
            int seconds = (this.itemScales[1] / 1000) % 60;
            StringBuffer buffer = new StringBuffer();
            buffer.append(minutes);
            buffer.append(':');
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            // This call has no Graphics and is used only for its returned height.
            int bottomY = this.bottomMargin2 - drawButton((Graphics) null, 0, 0, this.headerY, (String) null, false, false) + 0;
            String text = buffer.toString();
            // The flag is set once the value falls below 10000 ms.
            x = drawButton(graphics, 0, bottomY, 0, text, this.itemScales[1] < 10000, false);
        }
        return x;
    }

    public final void keyPressed(int keyCode) {
        // '#' always starts a fresh code entry.
        if (keyCode == 35) {
            this.inputBuffer = new StringBuffer();
        }
        if (this.inputBuffer != null) {
            // Digits extend the entry only up to maxEntryWidth. '*' and '#' are appended
            // regardless, and any other key abandons the entry.
            if ((this.inputBuffer.length() < this.maxEntryWidth && keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
                this.inputBuffer.append((char) keyCode);
                int matchIndex = this.eventNames.indexOf(this.inputBuffer.toString());
                // A full match in eventNames ends entry and queues that name's index as
                // pendingEvent.
                if (matchIndex != -1) {
                    this.inputBuffer = null;
                    this.pendingEvent = matchIndex;
                }
            } else {
                this.inputBuffer = null;
            }
        }
        System.currentTimeMillis();
        applyKey(keyCode, 1);
    }

    public final boolean isPressed(int keyFlag) {
        boolean isInput;
        int[] inputMap;
        // Bit 27 selects the live key states, which are marked once a press is reported.
        if ((keyFlag & 134217728) != 0) {
            isInput = true;
            inputMap = this.glyphWidths;
        } else {
            isInput = false;
            inputMap = this.inputCopy;
        }
        // Clears bit 27, leaving the plain action index used to index both maps.
        int keyCode = keyFlag & -134217729;
        // Without bit 27 this recursive call reads inputCopy, so a key already down in the copy
        // wins at once.
        if (isInput && isPressed(keyCode)) {
            return true;
        }
        boolean pressed = (inputMap[keyCode] & 1) != 0 && (inputMap[keyCode] & 4) == 0;
        if (!pressed) {
            int state = peekState();
            int mappedKey = -1;
            // Whether the direction keys may also be answered by the matching digit keys.
            boolean shootEligible = state == 5 && this.bufferedCount != 20 && this.bufferedCount != 31 && this.bufferedCount != 30
                    || state == 8 && menuIndex != -99 && menuFlags[menuIndex] == 0 && menuState != 2
                    || state != 5 && state != 8;

            switch (keyCode) {
                case 14:
                    mappedKey = shootEligible ? 5 : -1;
                    break;
                case 18:
                    mappedKey = shootEligible ? 6 : -1;
                    break;
                case 15:
                    mappedKey = shootEligible ? 2 : -1;
                    break;
                case 16:
                    mappedKey = shootEligible ? 8 : -1;
                    break;
                case 17:
                    mappedKey = shootEligible ? 4 : -1;
                    break;
                default:
                    break;
            }
            // From here keyCode is the digit slot (or -1), so the bit-1 mark below lands on the
            // digit that answered, not on the direction.
            keyCode = mappedKey;
            if (mappedKey != -1) {
                // Keeps bit 27 so the digit is read from the same map. Digits are never remapped,
                // so this recursion goes only one level deep.
                pressed = isPressed((keyFlag & 134217728) | mappedKey);
            }
        }
        if (isInput && pressed) {
            this.glyphWidths[keyCode] |= 2;
        }
        return pressed;
    }

    public final void pushEvent(int eventCode) {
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
        int insertAt = (this.eventIndex + this.pendingEvents) % capacity;
        this.eventQueue[insertAt] = eventCode;
        this.pendingEvents++;
        this.pushCount++;
    }

    /**
     * Resets the idle and repeat timers. The scene is built according to peekState, and the body
     * height left over is stored in areaHeight.
     */
    public final synchronized void rebuildScreen(int sceneId) {
        this.bufferedCount = sceneId;
        GameText nextScreen = null;
        this.idleMillis = 0L;
        this.repeatMillis = 0L;
        int sceneType = peekState();
        int previousHeaderHeight = this.currentBox.getStatus();
        if (sceneType == 1 || sceneType == 3 || sceneType == 5) {
            nextScreen = buildScreen(sceneId);
        } else if (sceneType == 7 || sceneType == 9) {
            nextScreen = this.currentBox;
            switch (sceneId) {
                case 14:
                case 15:
                    nextScreen = createMenu(sceneId, 46);
                    break;
                case 44: {
                    setPrompt(44, -2, getMenuText(5, this.menuLabels, 0), -2, -1, this.cmdBack, this.cmdOk);
                    char[][] emptyLines = (char[][]) null;
                    queueText(44, 0, getMenuText(2, this.menuLabels, 0), emptyLines, -1);
                    int launchTextRow = this.needsReload ? 22 : 23;
                    queueText(44, 2, getMenuText(launchTextRow, this.menuLabels, 0), emptyLines, -1);
                    queueText(44, 3, getMenuText(19, this.menuLabels, 0), emptyLines, 46);
                    queueText(44, 4, getMenuText(4, this.menuLabels, 0), emptyLines, 45);
                    nextScreen = createScreen();
                    break;
                }
                case 45:
                    setPrompt(45, -3, null, -1, 44, this.cancelCommand, this.backCommand);
                    queueText(45, 0, getMenuText(3, this.menuLabels, 0), (char[][]) null, -4);
                    nextScreen = createScreen();
                    break;
                case 46:
                    nextScreen = createMenu(sceneId, 44);
                    break;
                default:
                    break;
            }
        } else if (sceneType == 12) {
            setPrompt(2, -3, getMenuText(5, this.menuLabels, 0), -3, -3, (Object) null, (Object) null);
            queueText(2, 0, getMenuText(73, this.lines, 1), (char[][]) null, -1);
            nextScreen = createScreen();
        }
        // Example: frame height 10 and three lines give 3*15-5+6 = 46. A screen with no words, or
        // an empty first line, gets 0.
        int textHeight = nextScreen.getWords() != null && nextScreen.getWords().length > 0
                && nextScreen.getWords()[0].length > 0
                ? (nextScreen.getWords().length * (this.font.getFrameHeight() + 5) - 5) + 4 + 2
                : 0;
        int bodyTopPadding = 0;
        int menuHeight = this.font.getFrameHeight() + 2;
        int bottomMenuHeight = 0;
        switch (nextScreen.getStatus()) {
            case -10:
            case -3:
                bottomMenuHeight = (this.font.getCharWidth(this.menuLabels[37][0]) + 2) << 1;
                break;
            case -9:
                // Falls through to the break. Only -9 reserves room for extraLines above the body.
                bodyTopPadding = (this.extraLines.length * (this.font.getFrameHeight() + 5) - 5) + 4;
            case -8:
            default:
                break;
        }
        this.areaHeight = this.canvasHeight - (menuHeight + textHeight + bottomMenuHeight + bodyTopPadding);
        // These five statuses are the ones that never get a slot stored below, including -9's own
        // store. So each stored slot is popped exactly once, when its screen is replaced.
        if (previousHeaderHeight != -1 && previousHeaderHeight != -2 && previousHeaderHeight != -11 && previousHeaderHeight != -4 && previousHeaderHeight != -5) {
            popRecord();
        }
        if (nextScreen.getStatus() != -1 && nextScreen.getStatus() != -2 && nextScreen.getStatus() != -11 && nextScreen.getStatus() != -4 && nextScreen.getStatus() != -5 && nextScreen.getStatus() != -9) {
            storeSlot(this.areaHeight, nextScreen.getTextLength(), this.font.getFrameHeight() + 5, 0, false);
        }
        // A -9 screen stores a slot shortened by one frame height plus 6.
        if (nextScreen.getStatus() == -9) {
            int shiftedVisibleHeight = this.font.getFrameHeight() + 4 + 2;
            storeSlot(this.areaHeight - shiftedVisibleHeight, nextScreen.getTextLength(), this.font.getFrameHeight() + 5, 0, false);
        }
        this.currentBox = nextScreen;
        // Cached so callers read slots 4 and 5 without asking currentBox again.
        this.cachedData = this.currentBox.getSlot(4);
        this.cachedResult = this.currentBox.getSlot(5);
    }

    public final void setPrompt(int capacity, int style, char[] text, int leftSlot, int rightSlot, Object leftValue, Object rightValue) {
        this.layoutFont = new GameText(false);
        this.layoutFont.setLeft(style);
        char[][] wrappedText = text != null ? wrapText(text, (char[][]) null, capacity) : (char[][]) null;
        this.layoutFont.setWords(wrappedText);
        if (leftSlot == -3) {
            leftValue = null;
            leftSlot = -2;
        }
        this.layoutFont.setSlotItem(leftValue, leftSlot);
        if (rightSlot == -3) {
            rightValue = null;
            rightSlot = -2;
        }
        this.layoutFont.setTargetItem(rightValue, rightSlot);
        this.layoutFont.setTop(-1);
        this.layoutFont.setSpacing(-1);
        this.layoutFont.reset();
        this.layoutFont.setMetrics(null);
    }

    /**
     * Digits 0-9 become actions 0-9, '*' becomes 10 and '#' 11; the negative codes take actions
     * 14-22. Other keys are ignored.
     */
    private void applyKey(int keyCode, int pressState) {
        int mappedAction = -1;
        if (keyCode >= 48 && keyCode <= 57) {
            mappedAction = keyCode - 48;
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
                case 35:
                    mappedAction = 11;
                    break;
                case 42:
                    mappedAction = 10;
                    break;
                default:
                    break;
            }
        }
        // Key events and the game loop both touch glyphWidths, so writes are made under cacheLock.
        synchronized (this.cacheLock) {
            if (mappedAction != -1) {
                // A press (state 1) replaces the whole entry and drops earlier marks. Any other
                // state is ORed into the bits already there.
                if (pressState != 1) {
                    pressState |= this.glyphWidths[mappedAction];
                }
                this.glyphWidths[mappedAction] = pressState;
            }
        }
    }

    public final void playTrack(int trackType, int repeatCount) {
        // Nothing plays when needsReload is false or the track has neither a player nor packed
        // data.
        if (!this.needsReload || (this.audioPlayers[trackType] == null && this.packedFrames[trackType] == null)) {
            return;
        }
        synchronized (this.resourceCache) {
            // A new request interrupts the current track only if nothing is current, the current
            // player is not STARTED (400), or the new repeatCount is strictly higher.
            if (this.pageWidth == -1 || this.audioPlayers[this.pageWidth].getState() != 400 || this.pageHeight < repeatCount) {
                if (this.audioPlayers[trackType] == null && this.packedFrames[trackType] != null) {
                    // When history holds exactly one player, that player is removed before another
                    // is built from packed data.
                    if (this.history.size() == 1) {
                        Object oldestPlayer = this.history.elementAt(0);
                        for (int playerIndex = 0; playerIndex < this.audioPlayers.length; playerIndex++) {
                            if (this.audioPlayers[playerIndex] == oldestPlayer) {
                                removePlayer(playerIndex);
                                break;
                            }
                        }
                    }
                    this.audioPlayers[trackType] = createPlayer(new ByteArrayInputStream(this.packedFrames[trackType]), this.resourceNames[trackType]);
                }
                releasePlayer(this.pageWidth);
                this.pageWidth = trackType;
                this.pageHeight = repeatCount;
                try {
                    // Moves this player to the end of history, so the most recent is always last.
                    if (this.history.size() == 0 || this.history.elementAt(this.history.size() - 1) != this.audioPlayers[trackType]) {
                        this.history.removeElement(this.audioPlayers[trackType]);
                        this.history.addElement(this.audioPlayers[trackType]);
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
                    stopAudio();
                }
            }
        }
    }

    public final boolean saveSettings(int slot) {
        // Slots above 4 and saves while the loop is not running are refused.
        if (slot > 4 || !this.isRunningLoop) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            // Without hasSaveData2 an empty record "b" is written. Otherwise the order is boolean,
            // int, boolean, and a reader must follow the same order.
            if (this.hasSaveData2) {
                output.writeBoolean(this.needsReload);
                output.writeInt(this.updateCount);
                output.writeBoolean(compact);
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
        // Once game over with save data present, nothing more is written, and the call reports
        // success.
        if (hasSaveData() && this.gameOver) {
            return true;
        }
        if (slot > 4 || !this.isRunningLoop) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            if (this.hasSaveData2) {
                // Field order is the record format for "a"; any change must be mirrored by its
                // reader.
                output.writeUTF(new String(this.enteredNameChars));
                if (hasSaveData()) {
                    output.writeUTF(new String(getUserChars(false)));
                    output.writeInt(this.connectionId);
                    output.writeUTF(this.connectionUrl);
                }
                // writeByte keeps only the low 8 bits of the value.
                output.writeByte(GameScreen.getInstance().getFocusIndex());
                output.writeInt(remaining);
                output.writeByte(count);
                output.writeInt(ammo);
                output.writeInt(lastRound);
                output.writeInt(level);
                output.writeInt(comboCount);
                for (int index = 0; index < 7; index++) {
                    output.writeInt(bonusCounts[index]);
                }
                for (int index = 0; index < 28; index++) {
                    output.writeBoolean(flags[index]);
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
                }
                if (GameText.charIndex != null) {
                    output.writeByte(GameText.charIndex.length);
                    for (int index = 0; index < GameText.charIndex.length; index++) {
                        output.writeByte(GameText.charIndex[index]);
                    }
                }
                if (GameText.records != null) {
                    output.writeByte(GameText.records.length);
                    for (int index = 0; index < GameText.records.length; index++) {
                        output.writeInt(GameText.records[index]);
                    }
                }
                // The hitboxes count is not written, so a reader must already know it.
                for (int index = 0; index < hitboxes.length; index++) {
                    output.writeShort(hitboxes[index]);
                }
                output.writeInt(enemyCount);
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
}
