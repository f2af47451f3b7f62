/*
 * Holds the game's shared data and helpers: a compressed question bank that is loaded in budgeted
 * steps and turned into multiple-choice questions, a flat table of contestant records that drives
 * simulated rounds and voting, bitmap-font text drawing, sprite-frame drawing, and requests to an
 * HTTP service. Static state filled by loadChunks, loadFont and registerFrames must be in place
 * before nextQuestion, drawText or the sprite constructor use it. Each instance takes one of three
 * roles, chosen by its constructor: a slot-based menu or dialog model, a font bound to a loaded
 * descriptor, or a sprite bound to a registered frame slot. Records are nine ints each in one
 * shared array that every record method indexes directly. Linked records (isHuman) store -(id+1)
 * in field 1, while computer records store a probability row index there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class GameText {
    /**
     * Three copies of one character; ellipsisLength caches the array length, 3.
     */
    public static final char[] ellipsisChars = {46, 46, 46};
    public static final int ellipsisLength = ellipsisChars.length;

    /**
     * Twelve resource paths, indexed by avatar number 0 to 11.
     */
    public static final String[] avatarPaths = {
        "/avatar1", "/avatar2", "/avatar3", "/avatar4",
        "/avatar5", "/avatar6", "/avatar7", "/avatar8",
        "/avatar9", "/avatar10", "/avatar11", "/avatar12"
    };

    /**
     * Holds each of the values 0 to 9 exactly once.
     */
    public static final byte[] orderTable = {9, 6, 2, 4, 3, 1, 5, 8, 7, 0};

    // {range size, first code, code length in bits}; entry 0 is the end-of-string code
    public static final int[][] codeRanges = {{0, 0, 8}, {191, 1, 8}, {16384, 49152, 16}};

    /**
     * Per question: byte 0 is the answer-string count, which selectText also reads as the question
     * kind. The header strings and then the answer strings follow as one coded stream, which
     * decompressText reads from byte 1.
     */
    private static byte[][] answerData;
    /**
     * Row and column counts of each answer table, in table order; loadChunks fills both in state
     * 4.
     */
    private static int[] rowCounts;
    private static int[] colCounts;
    /**
     * Cells of all tables stored back to back, row-major within a table. A cell's index is the sum
     * of rows*columns over earlier tables, plus row*columns+column.
     */
    private static byte[][] cellData;
    /**
     * Font descriptors appended by loadFont. Each is an Object[5] of metric ints, characters,
     * glyph metrics, engine ids and the glyph image.
     */
    private static Vector fontList;
    /**
     * Read while loading and clamped to at least 1, so groupStarts and groupSizes always have at
     * least one row and one column.
     */
    private static int subgroupCount;
    private static int groupCount;
    /**
     * Number of answer tables; 0 means that questions carry no per-question flag byte and that no
     * table section follows.
     */
    private static int tableCount;
    /**
     * When set, each question record in the data carries one extra byte, stored in extraBytes.
     */
    private static boolean hasExtraBytes;
    /**
     * Start index of the run of questions for each [group][subgroup]; groupSizes holds the run
     * length, and nextQuestion picks only inside one run.
     */
    private static short[][] groupStarts;
    private static short[][] groupSizes;
    private static byte[] extraBytes;

    /**
     * Characters of the most recently loaded font; a character's position in this string, times 6,
     * indexes its glyphMetrics entry.
     */
    public static String fontChars;
    /**
     * One entry per original record, starting as the identity. removeRecord sets a removed entry
     * to -1 and lowers each later live entry by one, so every live entry keeps the record's
     * current position.
     */
    public static byte[] charIndex;
    /**
     * Number of records that initRecords creates.
     */
    public static int entryCount;
    /**
     * Per-group byte lists, read only when groupCount is above 1.
     */
    public static byte[][] variants;
    public static MIDlet midlet;
    /**
     * Glyph sheet of the most recently loaded font; drawTextInternal copies regions of it.
     */
    public static Image fontImage;
    // 9 ints per record; field 1 is negative for linked players
    public static int[] records;
    public static Image[] images;
    /**
     * Per question: 0 for a plain question not yet used, -1 for a used plain question, and a
     * positive value for a 1-based table number.
     */
    public static byte[] statusFlags;
    /**
     * One row per computer skill level: [0] is the time per answer, [1] the chance of a correct
     * answer, and [2+streak] the chance of banking after that many correct answers in a row. The
     * chances are compared against GameScreen.random(100).
     */
    public static byte[][] probabilities;
    public static String languageCode = "";
    /**
     * Question last passed to selectText; nextQuestion reuses it when a question is repeated.
     */
    public static int currentIndex;
    /**
     * Per frame slot: six shorts per frame, namely x offset, y offset, source x, source y, width
     * and height.
     */
    public static short[][] frameData;
    /**
     * Coded question text per question, decoded from byte 0.
     */
    public static byte[][] questionData;
    /**
     * Six bytes per glyph: x offset, y offset, source x, source y, width (also used as the
     * advance) and height.
     */
    public static byte[] glyphMetrics;
    /**
     * Question text after template substitution and optional numbering.
     */
    public static String currentText;
    /**
     * Added after every character's advance when measuring or drawing text.
     */
    public static int letterSpacing;
    /**
     * Answer strings for the current question; the correct one sits at correctIndex.
     */
    public static String[] choices;
    /**
     * Advance used for characters that are missing from the font or have a zero width.
     */
    public static int spaceWidth;
    /**
     * Its length minus GameScreen.playerCount, divided by 3, gives the number of characters that
     * shuffleRecords assigns; each character owns three consecutive name entries.
     */
    public static String[] stringTable;
    public static int fontStyle;
    /**
     * Per character: the probabilities row to use, or -1 for a random row.
     */
    public static byte[] presetLevels;
    public static int fontHeight;
    public static int correctIndex;
    /**
     * Text of every string-table entry, stored back to back; charOffsets and entryLengths slice it
     * per entry.
     */
    public static char[] charData;
    /**
     * Per character: vote mode 0, 1 or 2 for chooseVotes, or -1 for a random mode.
     */
    public static byte[] voteModes;
    public static int recordCount;
    /**
     * Length of each string-table entry, as one signed byte.
     */
    public static byte[] entryLengths;
    /**
     * Widest frame of each slot, truncated to a byte; frameHeights holds the tallest.
     */
    public static byte[] frameWidths;
    public static short[] charOffsets;
    /**
     * Anchor point per slot, subtracted when drawing aligned so that (x, y) marks the anchor
     * rather than the corner.
     */
    public static byte[] frameAnchorY;
    public static byte[] frameAnchorX;
    /**
     * Step of loadChunks: 0 string-table header, 1 characters, 2 question-bank header, 3
     * questions, 4 tables.
     */
    public static int loadState;
    /**
     * Id per slot; -1 marks a slot freed by releaseImage, which registerFrames reuses before
     * growing the arrays.
     */
    public static byte[] frameIds;
    /**
     * Resume point for loadChunks; it holds the next character in state 1, the next question in
     * state 3 and the next table in state 4.
     */
    public static int loadPos;
    public static byte[] frameHeights;
    /**
     * Across a pause in state 3 this holds the last run's group and savedCol its subgroup; in
     * state 4 it holds the next cell index.
     */
    public static int savedRow;
    public static int savedCol;
    /**
     * Questions still left in the current run when loading paused.
     */
    public static int pendingRun;
    public static int savedGroup;
    public static int savedSub;
    /**
     * Number of the next chunk file that loadChunks opens.
     */
    public static int loadIndex;
    /**
     * Slots in use, freed ones included; new slots are appended at this index.
     */
    public static int frameCount;

    /**
     * Filled by readRecordTable, one entry per row of the response; the arrays grow only when a
     * larger row count arrives.
     */
    public String[] displayNames;
    public String[] names;
    public int[] scores;
    public int[] ids;
    /**
     * Per-instance storage whose layout depends on the constructor: a menu model uses 0 state
     * ints, 1 rows, 2 row values, 3 row targets, 4 and 5 soft-key labels, 6 title lines and 7
     * metrics; a font instance keeps its descriptor in slot 0.
     */
    public Object[] slots;
    /**
     * Frame slot that a sprite draws from; readRecordTable also overwrites it with a value from
     * the response.
     */
    public int frameIndex;
    public boolean mirrored;
    public boolean drawAligned;
    /**
     * When non-zero, itemCount selects a block of framesPerPose frames and indexMap chooses frames
     * inside that block.
     */
    public int framesPerPose;
    /**
     * Set only when the sprite constructor finds its id; drawFrames draws nothing while it is
     * false.
     */
    public boolean active;
    public byte[] indexMap;
    /**
     * Current frame or pose of a sprite; readRecordTable reuses it as the number of rows read.
     */
    public int itemCount;

    /**
     * State int 1 is the style; setIndex, stepForward and stepBackward treat -3 specially, and the
     * step methods also treat -9 and -11 specially.
     */
    public void setStyle(int value) {
        ((int[]) getSlot(0))[1] = value;
    }

    public void setTickInterval(int value) {
        ((int[]) getSlot(0))[5] = value;
    }

    public void setBlinkInterval(int value) {
        ((int[]) getSlot(0))[6] = value;
    }

    /**
     * Finds the record linked to id by matching field 1 against -(id+1) and overwrites selected
     * fields of it.
     */
    public static void updateRecord(int id, int score, int hits, int misses, int target) {
        int offset = 0;
        boolean success = false;
        // Steps nine ints at a time; when no record matches, offset runs past the end and nothing
        // is written.
        while (!success && offset < records.length) {
            if (records[offset + 1] != -(id + 1)) {
                offset += 9;
                continue;
            }
            success = true;
        }
        if (success) {
            // An argument of -1 leaves its field unchanged; for example updateRecord(2, 50, -1,
            // -1, -1) sets only the score (field 6) of the record linked to id 2.
            if (score != -1)
                records[offset + 6] = score;
            if (hits != -1)
                records[offset + 8] = hits;
            if (misses != -1)
                records[offset + 7] = misses;
            if (target != -1)
                records[offset + 5] = target;
        }
    }

    /**
     * i is a record position, not a linked id; field 1 is negative only for records that
     * linkRecord has linked.
     */
    public static boolean isHuman(int i) {
        return records[i * 9 + 1] < 0;
    }

    /**
     * Sets record n's target field (field 5) to n itself.
     */
    public static void eliminate(int n) {
        records[n * 9 + 5] = n;
    }

    public static void init(MIDlet mid, String langCode) {
        // The MIDlet must be set here before any request, because openConnection and
        // openPostStream read its app properties.
        midlet = mid;
        languageCode = langCode;
    }

    /**
     * The label goes to slot 4 and its target to state int 3; getSoftKeyTarget later matches the
     * label by identity to return the target.
     */
    public void setLeftSoftKey(Object keyLabel, int keyTarget) {
        ((int[]) getSlot(0))[3] = keyTarget;
        this.setSlot(4, keyLabel);
    }

    public void setRightSoftKey(Object keyLabel, int keyTarget) {
        ((int[]) getSlot(0))[4] = keyTarget;
        this.setSlot(5, keyLabel);
    }

    /**
     * Slot 3 must already exist, so allocateRows has to run first.
     */
    public void setRowTarget(int rowIndex, int rowTarget) {
        ((int[]) getSlot(3))[rowIndex] = rowTarget;
    }

    /**
     * Stores a row's wrapped lines and its value; allocateRows must have sized slots 1 and 2.
     */
    public void setRow(int index, char[][] data, int rowValue) {
        ((char[][][]) getSlot(1))[index] = data;
        ((int[]) getSlot(2))[index] = rowValue;
    }

    /**
     * Clears both the cursor (state 2) and the line position (state 7).
     */
    public void reset() {
        ((int[]) getSlot(0))[2] = 0;
        ((int[]) getSlot(0))[7] = 0;
    }

    public int getCursor() {
        return ((int[]) getSlot(0))[2];
    }

    public int getStyle() {
        return ((int[]) getSlot(0))[1];
    }

    /**
     * Value of the row under the cursor, taken from slot 2.
     */
    public int getCurrentValue() {
        return ((int[]) getSlot(2))[this.getCursor()];
    }

    /**
     * Reads the height from the font descriptor in slot 0, so it works only on an instance built
     * by the font constructor.
     */
    public int getFontHeight() {
        return ((int[]) ((Object[]) slots[0])[0])[1];
    }

    /**
     * Total lines over all rows, i.e. the prefix sum taken up to the row count.
     */
    public int getLineCount() {
        return this.countLinesBefore(this.getRows().length);
    }

    public char[][][] getRows() {
        return (char[][][]) this.getSlot(1);
    }

    public char[][] getTitleLines() {
        return (char[][]) this.getSlot(6);
    }

    /**
     * A bare slot array; the other constructors build on it or fill the slots.
     */
    public GameText(int slotCount) {
        this.slots = new Object[slotCount];
    }

    /**
     * Menu-model constructor: eight slots plus a ten-int state array in slot 0, all zero, so
     * style, cursor and line position start at 0.
     */
    public GameText(boolean flag) {
        this(8);
        this.setSlot(0, new int[10]);
    }

    public void setTitleLines(char[][] words) {
        setSlot(6, words);
    }

    public void setMetrics(Object obj) {
        setSlot(7, obj);
    }

    public void drawAt(Graphics graphics, int x, int y) {
        // Uses the current drawAligned setting, which defaults to true only after the sprite
        // constructor has found its id.
        drawFrames(graphics, x, y);
    }

    public void drawRaw(Graphics graphics, int x, int y) {
        // Drawing unaligned ignores the anchor and frame offsets; the flag is set back to true
        // afterwards, whatever its earlier value was.
        drawAligned = false;
        drawFrames(graphics, x, y);
        drawAligned = true;
    }

    public int measureText(char[] chars, int offset, int textLength) {
        // A null Graphics makes drawTextInternal only add up advances, so this returns the pixel
        // width without drawing.
        return drawTextInternal(null, chars, offset, textLength, 0, 0, 0);
    }

    public void drawText(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        drawTextInternal(graphics, chars, offset, length, x, y, anchor);
    }

    public static DataInputStream openResource(String name) {
        // Resolves the name through the String class's getResourceAsStream, so names are absolute
        // resource paths such as avatarPaths entries.
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }

    private static String decodeText(byte[] data) {
        // Question text is coded from byte 0 and holds exactly one string, so nothing is skipped.
        return decompressText(data, 0, 0);
    }

    public final Object getSlot(int id) {
        return this.slots[id];
    }

    public final void setSlot(int id, Object value) {
        this.slots[id] = value;
    }

    /**
     * Returns null when the image cannot be created, instead of throwing.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Leaves slots null; suited only to the static helpers and to fields that readRecordTable
     * sets.
     */
    public GameText() {}

    public void clearIndexMap() {
        // Without the index map a sprite draws a single frame again, and getWidth and getHeight
        // fall back to that frame.
        indexMap = null;
    }

    /**
     * Multiplies two numbers that carry 12 fractional bits; for example 4096 (1.0) times 8192
     * (2.0) gives 33554432 >> 12 = 8192 (2.0). The long product avoids overflow before the shift.
     */
    public static int multiplyFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * Divides two numbers with 12 fractional bits by scaling a up by 24 bits and dropping 12 after
     * the divide; for example 8192 (2.0) divided by 4096 (1.0) gives 8192 << 12, then >> 12, which
     * is 8192 (2.0). A zero b throws ArithmeticException.
     */
    public static int divideFixed(int a, int b) {
        return (int) (((long) a << 24) / b >> 12);
    }

    public static HttpConnection openConnection() throws IOException {
        // The service address comes from an app property, trimmed; it has to be present, or trim
        // throws.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public void setIndex(int n) {
        // Moves the cursor to row n and keeps the line position in step with it.
        int[] state = (int[]) getSlot(0);
        state[2] = n;
        // In style -3 the cursor is a line position, so no prefix sum is needed.
        if (state[1] != -3) {
            state[7] = countLinesBefore(state[2]);
        }
    }

    /**
     * Only id is range-checked; slot is the record position to link. Storing -(1+id) makes even id
     * 0 negative (-1), so isHuman holds for every linked record.
     */
    public static void linkRecord(int id, int slot, int nameEntry, int avatarIndex) {
        if (id >= recordCount || id < 0) {
            return;
        }
        int off = slot * 9;
        records[1 + off] = -(1 + id);
        records[0 + off] = nameEntry;
        records[2 + off] = avatarIndex;
    }

    public static int addRecordValue(int id, int field, int value) {
        // Adding to field 6 also adds to GameScreen.gameStats[5], even when no record matches id.
        if (field == 6) {
            GameScreen.gameStats[5] += value;
        }
        // Returns the field's new value from the record linked to id, or 0 when no record is
        // linked to it.
        for (int i = 0; i < recordCount; i++) {
            if (records[i * 9 + 1] == -(1 + id)) {
                int off = i * 9;
                records[off + field] += value;
                return records[off + field];
            }
        }
        return 0;
    }

    public static int getRecordValue(int id, int field) {
        // Returns 0 both when no record is linked to id and when the field itself is 0.
        for (int i = 0; i < recordCount; i++) {
            if (records[i * 9 + 1] == -(1 + id)) {
                return records[i * 9 + field];
            }
        }
        return 0;
    }

    public static boolean cpuAnswersRight() {
        // Only the first computer record decides: its correct-answer chance, probabilities[v][1],
        // is compared with one GameScreen.random(100) draw.
        for (int i = 0; i < recordCount; i++) {
            int v = records[i * 9 + 1];
            if (v < 0) {
                continue;
            }
            if (probabilities[v][1] > GameScreen.random(100)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sum of field 6 over every record.
     */
    public static int totalScore() {
        int ret = 0;
        for (int i = 0; i < recordCount; i++) {
            ret += records[i * 9 + 6];
        }
        return ret;
    }

    /**
     * Largest value of a field across records, with 0 as the floor, so all-negative fields give 0.
     */
    public static int maxValue(int field) {
        int best = 0;
        for (int i = 0; i < recordCount; i++) {
            int v = records[i * 9 + field];
            if (v > best) {
                best = v;
            }
        }
        return best;
    }

    /**
     * Looks for record index's target (field 5) among targetValues and returns the position where
     * it is found.
     */
    public static int findMatchingIndex(int index, int[] targetValues) {
        int item = records[index * 9 + 5];
        for (int j = 0; j < targetValues.length; j++) {
            if (targetValues[j] == item) {
                return j;
            }
        }
        // With a single candidate, position 0 is the only answer.
        if (targetValues.length == 1) {
            return 0;
        }
        // Otherwise it makes up to ten random picks for a position whose value differs from index,
        // falling back to 0 when all ten fail.
        for (int j = 10; j != 0; j--) {
            int v = GameScreen.random(targetValues.length);
            if (targetValues[v] != index) {
                return v;
            }
        }
        return 0;
    }

    /**
     * Compares labels by reference: the label in slot 4 gives state int 3, the one in slot 5 gives
     * state int 4, and anything else gives -1.
     */
    public int getSoftKeyTarget(Object item) {
        int idx;
        int[] state = (int[]) this.getSlot(0);
        Object first = this.getSlot(4);
        Object second = this.getSlot(5);
        idx = first == item ? 3 : (second == item ? 4 : -1);
        return idx == -1 ? idx : state[idx];
    }

    /**
     * Counts how many records target each record (field 5, where -1 means no target) and returns
     * every record tied for the highest count.
     */
    public static int[] findMostCommonIndexes() {
        int[] count = new int[recordCount];
        for (int i = 0; i < recordCount; i++) {
            count[i] = 0;
        }
        int offset = 0;
        for (int i = 0; i < recordCount; i++) {
            int v = records[offset + 5];
            // A target must be below recordCount; removeRecord keeps this by shifting and clearing
            // targets.
            if (v != -1) count[v]++;
            offset += 9;
        }
        int mostCommonCount = 0;
        int mostCommonAmount = 0;
        // Starting from 0, a record with no votes ties whenever no record has any, so with no
        // votes every index is returned.
        for (int i = 0; i < recordCount; i++) {
            if (count[i] > mostCommonAmount) {
                mostCommonAmount = count[i];
                mostCommonCount = 1;
            } else if (count[i] == mostCommonAmount) {
                mostCommonCount++;
            }
        }
        int slot = 0;
        int[] output = new int[mostCommonCount];
        // Fills from the last record down, so counts [2, 0, 2] give [2, 0].
        for (int i = recordCount - 1; i >= 0; i--)
            if (count[i] == mostCommonAmount) {
                output[slot++] = i;
            }
        return output;
    }

    /**
     * Picks the record with the highest score (field 6); ties go to more hits (field 8), then
     * fewer misses (field 7), then a linked record over a computer one.
     */
    public static int selectBestRecord() {
        int best = 0;
        int offset = 0;
        int bestOffset = 0;
        int bestScore = -1;

        for (int i = 0; i < recordCount; i++) {
            int score = records[offset + 6];
            // In GameScreen.debugTestMode the first linked record wins at once and
            // onPlayerStrongest is not called.
            if (GameScreen.debugTestMode && isHuman(i)) {
                return i;
            }
            if (score > bestScore) {
                bestScore = score;
                best = i;
                bestOffset = offset;
            } else if (score == bestScore) {
                if (records[offset + 8] > records[bestOffset + 8]) {
                    best = i;
                    bestOffset = offset;
                } else if (records[offset + 8] == records[bestOffset + 8]) {
                    if (records[offset + 7] < records[bestOffset + 7]) {
                        best = i;
                        bestOffset = offset;
                    } else if (records[offset + 7] == records[bestOffset + 7]
                            && isHuman(i) && !isHuman(best)) {
                        best = i;
                        bestOffset = offset;
                    }
                }
            }
            offset += 9;
        }
        // When a linked record comes out strongest, GameScreen.onPlayerStrongest is notified
        // before returning.
        if (isHuman(best))
            GameScreen.onPlayerStrongest();
        return best;
    }

    /**
     * Mirror of selectBestRecord: lowest score, then fewer hits, then more misses; on a full tie a
     * computer record replaces a linked one.
     */
    public static int selectWorstRecord() {
        int best = 0;
        int offset = 0;
        int bestOffset = 0;
        // Starting above any expected score makes the first record always become the candidate.
        int bestScore = 999999999;
        for (int i = 0; i < recordCount; i++) {
            int score = records[offset + 6];
            if (score < bestScore) {
                bestScore = score;
                best = i;
                bestOffset = offset;
            } else if (score == bestScore) {
                if (records[offset + 8] < records[bestOffset + 8]) {
                    best = i;
                    bestOffset = offset;
                } else if (records[offset + 8] == records[bestOffset + 8]) {
                    if (records[offset + 7] > records[bestOffset + 7]) {
                        best = i;
                        bestOffset = offset;
                    } else if (records[offset + 7] == records[bestOffset + 7]
                            && !isHuman(i) && isHuman(best)) {
                        best = i;
                        bestOffset = offset;
                    }
                }
            }
            offset += 9;
        }
        // When a linked record comes out weakest, GameScreen.onPlayerWeakest is notified.
        if (isHuman(best))
            GameScreen.onPlayerWeakest();
        return best;
    }

    /**
     * Plays out a round for every computer record and stores its points, misses and hits; linked
     * records keep their fields.
     */
    public static void simulateRound(int duration) {
        for (int i = 0; i < recordCount; i++) {
            int offset = i * 9;
            int id = records[offset + 1];
            int streak = 0;
            int misses = 0;
            // Every record's current target becomes its previous target (field 4), which
            // chooseVotes reads next.
            records[offset + 4] = records[offset + 5];
            int points = 0;
            int hits = 0;
            int elapsed = 0;
            if (id >= 0) {
                // Each answer costs probabilities[id][0] time units, so that value must be
                // positive or the loop never ends; with duration 60 and a cost of 10, six answers
                // are played.
                while (elapsed < duration) {
                    elapsed += probabilities[id][0];
                    int correctOdd = probabilities[id][1];
                    int streakOdd = probabilities[id][2 + streak];
                    // A correct answer extends the streak; with the row's chance for that streak
                    // length, the streak is banked for GameScreen.prizeValues at
                    // prizeOffset+streak-1 and restarts from 0.
                    if (GameScreen.random(100) < correctOdd) {
                        streak++;
                        hits++;
                        if (GameScreen.random(100) < streakOdd) {
                            points += GameScreen.prizeValues[GameScreen.prizeOffset + streak - 1];
                            streak = 0;
                        }
                        continue;
                    }
                    // A wrong answer counts a miss and drops the unbanked streak without scoring
                    // it.
                    misses++;
                    streak = 0;
                }
                records[offset + 6] = points;
                records[offset + 7] = misses;
                records[offset + 8] = hits;
            }
        }
    }

    /**
     * Removes the record at position index, fixes up other records' targets, and shifts every
     * later record down by one.
     */
    public static void removeRecord(int index) {
        int item = 0;
        int offset = 0;
        while (item < recordCount) {
            // Targets at the removed record are cleared to -1, and targets above it move down by
            // one to follow the shift.
            if (records[offset + 5] == index) {
                records[offset + 5] = -1;
            } else if (records[offset + 5] > index) {
                records[offset + 5]--;
            }
            item++;
            offset += 9;
        }
        // Copies each later record nine ints back; the last slot keeps stale data, and recordCount
        // drops so that it is ignored.
        for (int i = index + 1; i < recordCount; i++) {
            int offset1 = i * 9;
            for (int j = 0; j < 9; j++) {
                records[offset1 + j - 9] = records[offset1 + j];
            }
        }
        recordCount--;
        int id = 0;
        boolean found = false;
        // Clears the index-th live charIndex entry and lowers every later live entry; for example
        // [0, 1, 2, 3] with index 1 becomes [0, -1, 1, 2].
        for (int i = 0; i < charIndex.length; i++) {
            if (!found) {
                if (id == index && charIndex[i] != -1) {
                    charIndex[i] = -1;
                    found = true;
                } else if (charIndex[i] != -1)
                    id++;
                continue;
            }
            if (charIndex[i] == -1)
                continue;
            charIndex[i]--;
        }
    }

    /**
     * Gives every unlinked record a random unused character: the character is its avatar (field 2),
     * and its name (field 0) is a random one of the character's 3 string-table entries.
     */
    public static void shuffleRecords() {
        // One entry per character that can be assigned, filled with 0, 1, 2 and so on.
        int[] looseChars = new int[(stringTable.length - GameScreen.playerCount) / 3];
        int offset = 0;
        for (int selected = 0; selected < looseChars.length; selected++) {
            looseChars[selected] = selected;
        }
        // availableChars is the last usable position; each linked record's avatar is removed by
        // overwriting it with that last entry and shrinking the range.
        int availableChars = looseChars.length - 1;
        for (int selected = 0; selected < recordCount; selected++) {
            if (isHuman(selected)) {
                // A linked record's avatar (field 2) must be one of the character numbers, or
                // indexOf gives -1 and the store fails.
                looseChars[indexOf(records[selected * 9 + 2], looseChars)] = looseChars[availableChars];
                availableChars--;
            }
        }
        // Shuffles the remaining characters by swapping each position with a random one.
        for (int selected = 0; selected < availableChars; selected++) {
            int id = GameScreen.random(availableChars);
            int c = looseChars[selected];
            looseChars[selected] = looseChars[id];
            looseChars[id] = c;
        }
        int id = 0;
        for (int record = 0; record < recordCount; record++) {
            if (!isHuman(record)) {
                int c = looseChars[id];
                // Each character owns three consecutive name entries, so character 4 gets entry
                // 12, 13 or 14.
                int nameEntry = GameScreen.random(3) + 3 * c;
                // presetLevels fixes the skill row for a character; -1 picks a random row of
                // probabilities.
                int chanceIndex = presetLevels[c];
                records[offset + 0] = nameEntry;
                records[offset + 2] = c;

                id++;

                if (chanceIndex == -1) {
                    chanceIndex = GameScreen.random(probabilities.length);
                }
                records[offset + 1] = chanceIndex;

                // nameEntry / 3 is c again, so the vote mode is looked up per character, with -1
                // meaning a random mode from 0 to 2.
                int voteMode = voteModes[nameEntry / 3];
                if (voteMode == -1)
                    voteMode = GameScreen.random(3);

                records[offset + 3] = voteMode;
                // A fresh computer record has no previous target.
                records[offset + 4] = -1;
            }
            offset += 9;
        }
    }

    /**
     * Sets a target (field 5) for each computer record, weighting the other records by a stat
     * chosen by its vote mode (field 3); linked records are skipped.
     */
    public static void chooseVotes() {
        int[] voteWeights = new int[recordCount];
        for (int i = 0; i < recordCount; i++) {
            int currentEntry = i * 9;
            boolean descending = false;
            if (records[currentEntry + 1] < 0) {
                continue;
            }
            int mode = records[currentEntry + 3];
            for (int j = 0; j < recordCount; j++) {
                int v = 0;
                // A record's weight for itself stays 0; it is then left out when the others are
                // compacted.
                if (i != j) {
                    int offset2 = j * 9;
                    // Checks whether the other record targeted this one last round (its field 4),
                    // and whether this record targeted that one last round.
                    boolean votedForThis = i == records[offset2 + 4];
                    boolean wasPreviousTarget = records[currentEntry + 4] == j;
                    switch (mode) {
                        case 0:
                            // Mode 0 weights by score plus 1, mode 1 by hits plus 1, and both
                            // double the weight for each of the two previous-round links.
                            v = records[offset2 + 6] + 1;
                            if (wasPreviousTarget)
                                v = v * 200 / 100;
                            if (votedForThis)
                                v = v * 200 / 100;
                            break;
                        case 1:
                            v = records[offset2 + 8] + 1;
                            if (wasPreviousTarget)
                                v = v * 200 / 100;
                            if (votedForThis)
                                v = v * 200 / 100;
                            break;
                        case 2:
                            // Mode 2 weights by misses plus 1, halves the weight for each
                            // previous-round link, and reverses the selection order below.
                            v = records[offset2 + 7] + 1;
                            descending = true;
                            if (wasPreviousTarget)
                                v = v * 100 / 200;
                            if (votedForThis)
                                v = v * 100 / 200;
                            break;
                    }
                }
                voteWeights[j] = v;
            }
            int newIdx = 0;
            // Compacts the other records into otherRecords and moves their weights to the front of voteWeights.
            int[] otherRecords = new int[recordCount - 1];

            int totalWeight = 0;
            for (int j = 0; j < recordCount; j++) {
                if (i != j) {
                    otherRecords[newIdx] = j;
                    voteWeights[newIdx] = voteWeights[j];
                    totalWeight += voteWeights[newIdx];
                    newIdx++;
                }
            }

            // Pairwise swap sort of weights, carrying the record positions along: ascending for
            // modes 0 and 1, descending for mode 2.
            for (int j = 0; j < otherRecords.length - 1; j++)
                for (int k = j + 1; k < otherRecords.length; k++)
                    if ((voteWeights[j] > voteWeights[k] && !descending) || (voteWeights[j] < voteWeights[k] && descending)) {
                        int temp = voteWeights[j];
                        voteWeights[j] = voteWeights[k];
                        voteWeights[k] = temp;
                        int temp2 = otherRecords[j];
                        otherRecords[j] = otherRecords[k];
                        otherRecords[k] = temp2;
                    }

            newIdx = 0;
            int index = 0;
            boolean secondPass = false;
            boolean succ = false;
            // Scans the sorted candidates and accepts one when a roll in [0, totalWeight) beats its
            // weight. After two full passes with no success the first candidate is taken. A totalWeight of
            // 0 (one record) makes random(0) be called.
            while (!succ) {
                int cv = voteWeights[index];
                int pickRoll = GameScreen.random(totalWeight);
                // Modes 0 and 1 accept a candidate when the roll exceeds its weight, favouring low
                // weights, which come first; mode 2 accepts when the roll is below the weight,
                // favouring high ones. For example, with scores 0, 4 and 9 the weights are 1, 5
                // and 10 out of 16.
                if ((pickRoll < cv && descending) || (pickRoll > cv && !descending)) {
                    succ = true;
                    newIdx = otherRecords[index];
                }
                index++;
                if (index == otherRecords.length) {
                    index = 0;
                    if (secondPass) {
                        succ = true;
                        newIdx = otherRecords[0];
                    }
                    secondPass = true;
                }
            }
            // GameScreen.debugTestMode overrides the choice, so each record targets the next one,
            // wrapping around.
            if (GameScreen.debugTestMode) {
                newIdx = (i + 1) % recordCount;
            }
            records[currentEntry + 5] = newIdx;
        }
    }

    /**
     * Moves the cursor back by 1, or by 2 for styles -11 and -9, wrapping to the end. Style -3
     * moves only the line position, floored at 0.
     */
    public void stepBackward() {
        // Steps the cursor back and refreshes the line position in state 7.
        char[][][] dialogRows = this.getRows();
        int[] state = (int[]) this.getSlot(0);
        int cursor = state[2];
        int stepSize = 1;
        if (this.getStyle() == -11 || this.getStyle() == -9) {
            ++stepSize;
        }

        int position;
        if (state[1] != -3) {
            // Wrapping sets the cursor to the row count before subtracting, so with five rows and
            // a step of 2, cursor 0 becomes 3.
            if (cursor - stepSize < 0) {
                cursor = dialogRows.length;
            }

            state[2] = cursor - stepSize;
            position = this.countLinesBefore(state[2]);
        } else {
            position = Math.max(0, cursor - stepSize);
        }

        state[7] = position;
    }

    /**
     * Mirror of stepBackward; wraps to 0 and, for style -3, caps at the line count minus the step.
     */
    public void stepForward() {
        // Steps the cursor forward and refreshes the line position.
        char[][][] dialogRows = this.getRows();
        int[] state = (int[]) this.getSlot(0);
        int cursor = state[2];
        int stepSize = 1;
        if (this.getStyle() == -11 || this.getStyle() == -9) {
            ++stepSize;
        }

        int position;
        if (state[1] != -3) {
            // A step that would reach or pass the row count restarts at 0, so with five rows
            // cursor 4 and step 1, or cursor 3 and step 2, both go to 0.
            if (cursor + stepSize < dialogRows.length) {
                cursor += stepSize;
            } else {
                cursor = 0;
            }

            state[2] = cursor;
            position = this.countLinesBefore(state[2]);
        } else {
            // Style -3 moves only the line position, so it cannot go past the last full step.
            position = Math.min(this.getLineCount() - stepSize, cursor + stepSize);
        }

        state[7] = position;
    }

    public static void initRecords() {
        // Creates entryCount empty records: no target or previous target (-1), zero stats, and an
        // identity charIndex.
        recordCount = entryCount;
        records = new int[recordCount * 9];
        charIndex = new byte[recordCount];
        int offset = 0;
        for (int selected = 0; selected < recordCount; selected++) {
            charIndex[selected] = (byte) selected;
            records[offset + 0] = 0;
            records[offset + 2] = 0;
            records[offset + 1] = 0;
            records[offset + 3] = 0;
            records[offset + 4] = -1;
            records[offset + 5] = -1;
            records[offset + 6] = 0;
            records[offset + 7] = 0;
            records[offset + 8] = 0;
            offset += 9;
        }
    }

    /**
     * Frees the slot registered under id so that registerFrames can reuse it; an unknown id does
     * nothing, and exceptions are swallowed.
     */
    public static void releaseImage(int id) {
        try {
            int slot = 0;
            while (true) {
                if (slot >= frameCount) {
                    slot = -1;
                    break;
                }
                if (id == frameIds[slot]) {
                    break;
                }
                slot++;
            }

            if (slot != -1) {
                // The slot stays counted in frameCount; -1 marks it free.
                frameIds[slot] = -1;
                images[slot] = null;
                frameWidths[slot] = 0;
                frameHeights[slot] = 0;
                frameAnchorX[slot] = 0;
                frameAnchorY[slot] = 0;
                frameData[slot] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the response body positioned after its fixed header, or null for anything but HTTP
     * 200; a failure to read the status also gives null.
     */
    public static DataInputStream readResponse(HttpConnection conn) throws IOException {
        int status;
        try {
            status = conn.getResponseCode();
        } catch (IOException ex) {
            status = 0;
        }

        // Callers read from the returned stream directly, so a null leads to an exception inside
        // their try blocks and they return their default.
        if (status == HttpConnection.HTTP_OK) {
            DataInputStream dis = conn.openDataInputStream();

            // The header holds a long, an int, a UTF string and an int; all four are skipped.
            dis.readLong();
            dis.readInt();
            dis.readUTF();
            dis.readInt();

            return dis;
        }
        return null;
    }

    /**
     * Each stream and the connection is closed on its own and close errors are ignored, so one
     * failure does not stop the rest from closing; nulls are skipped.
     */
    public static void closeAll(DataInputStream ds, DataOutputStream dos, HttpConnection conn) {
        if (dos != null) {
            try { dos.close(); } catch (IOException ex) {}
        }
        if (ds != null) {
            try { ds.close(); } catch (IOException ex) {}
        }
        if (conn != null) {
            try { conn.close(); } catch (IOException ex) {}
        }
    }

    /**
     * Reads the rows of a stream from getHighScores, closes the stream, and returns the row count,
     * or -1 if reading failed.
     */
    public int readRecordTable(DataInputStream dis) {
        int count;
        try {
            // Skips a string and an int, keeps the next int in frameIndex, then skips one more int
            // before the row count.
            dis.readUTF();
            dis.readInt();
            this.frameIndex = dis.readInt();
            dis.readInt();
            count = dis.readInt();
            // Arrays are reallocated only when they must grow; a smaller count reuses them, and
            // itemCount limits the rows treated as valid.
            if (count > this.itemCount) {
                this.ids = new int[count];
                this.names = new String[count];
                this.scores = new int[count];
                this.displayNames = new String[count];
            }

            this.itemCount = count;
            for (int i = 0; i < this.itemCount; i++) {
                this.ids[i] = dis.readInt();
                this.names[i] = dis.readUTF();
                this.scores[i] = dis.readInt();
                this.displayNames[i] = null;
                this.displayNames[i] = dis.readUTF();
            }
        } catch (IOException e) {
            count = -1;
        } finally {
            // The stream is closed in every case, so the caller must not read from it afterwards.
            try {
                dis.close();
            } catch (IOException e) {
            }
        }

        return count;
    }

    /**
     * Sprite constructor: binds to the frame slot registered under id and resets the pose,
     * mirroring and map. When the id is unknown the instance stays inactive and draws nothing.
     */
    public GameText(int id, boolean frameMarker, boolean spriteMarker) {
        for (int i = 0; i < frameCount; i++) {
            if (id == frameIds[i]) {
                this.frameIndex = i;
                this.active = true;
                this.itemCount = 0;
                this.mirrored = false;
                this.framesPerPose = 0;
                this.indexMap = null;
                this.drawAligned = true;
                break;
            }
        }
    }

    /**
     * Must run before setRow, setRowTarget or any cursor method: rows start empty, values at 0 and
     * targets at -1.
     */
    public void allocateRows(int rowCount) {
        this.setSlot(1, new char[rowCount][0][0]);
        this.setSlot(2, new int[rowCount]);
        int[] values = new int[rowCount];

        for (int i = 0; i < rowCount; ++i) {
            values[i] = -1;
        }

        this.setSlot(3, values);
    }

    /**
     * Sum of the line counts of the first count rows, i.e. the line where row count
     * starts.
     */
    private int countLinesBefore(int count) {
        // For example, rows with 2, 3 and 1 lines give countLinesBefore(2) = 5, the line where row
        // 2 begins.
        int pos = 0;
        char[][][] strs = getRows();
        for (int i = 0; i < count; i++) {
            pos += strs[i].length;
        }
        return pos;
    }

    /**
     * Returns record positions from last to first, e.g. [2, 1, 0] for three records.
     */
    public static int[] buildReverseIndex() {
        int pos = 0;
        int[] reverseIndex = new int[recordCount];
        int i = recordCount - 1;
        while (i >= 0 && pos < recordCount) {
            reverseIndex[pos++] = i;
            i--;
        }
        return reverseIndex;
    }

    public int getCharHeight(char c) {
        // Six metric bytes per glyph; chars not in the font fall back to the font height.
        int ch = fontChars.indexOf(c, 0) * 6;
        // Byte 5 of a glyph's metrics is its height; any character missing from the font gets the
        // font height instead.
        return ch < glyphMetrics.length && ch >= 0 ? glyphMetrics[ch + 5] & 0xff : this.getFontHeight();
    }

    /**
     * Turns text into an integer scaled to the given number of decimal places; for example "1.5"
     * with decimals 2 collects 15, counts one digit after the point, then multiplies once by 10 to
     * give 150.
     */
    private static int parseNumber(char[] chars, int decimals) {
        boolean dot = false;
        boolean negative = false;
        int result = 0;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '.') {
                dot = true;
            }

            // A minus sign counts only before any non-zero digit, so "-3.2" with 2 decimals gives
            // -320.
            if (chars[i] == '-' && result == 0) {
                negative = true;
            }

            if (chars[i] >= '0' && chars[i] <= '9') {
                result = result * 10 + (chars[i] - 48);
                if (dot) {
                    --decimals;
                }
            }
        }

        // When the text has more decimal digits than requested, decimals goes negative and no
        // scaling happens.
        for (int j = 0; j < decimals; ++j) {
            result *= 10;
        }

        if (negative) {
            return -result;
        }
        return result;
    }

    /**
     * Sums the advance plus letterSpacing of each character, drawing glyphs only when graphics is
     * non-null, and returns the width; for example two glyphs with advances 5 and 6 and a spacing
     * of 1 give 13.
     */
    private int drawTextInternal(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        // Bits 0x80 and 0x100 are flags and are masked out of the anchor used for alignment.
        boolean restoreColor = (anchor & 0x80) != 0;
        boolean invert = (anchor & 0x100) != 0;
        int clipHeight = 0;
        int clipWidth = 0;
        int clipY = 0;
        int align = anchor & ~0x180;
        int clipX = 0;
        int width = 0;
        if (graphics != null) {
            // The clip is saved here because each glyph narrows it; it is restored after the loop.
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            switch (align & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) {
                case Graphics.BOTTOM:
                    break;
                case Graphics.BASELINE:
                    // A baseline anchor moves y up by the baseline stored in the font descriptor,
                    // in slot 0.
                    y -= ((int[]) ((Object[]) slots[0])[0])[2];
                    break;
                default:
                    break;
            }
            int factor = 2;
            // HCENTER shifts x left by half the measured width; RIGHT uses a factor of 2, so the
            // shift is the full width.
            switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                case Graphics.HCENTER:
                    factor = 1;
                    x -= factor * drawTextInternal(null, chars, offset, length, x, y, align) / 2;
                    break;
                case Graphics.RIGHT:
                    x -= factor * drawTextInternal(null, chars, offset, length, x, y, align) / 2;
                    break;
                default:
                    break;
            }
        }

        int end = offset + length;
        while (offset < end) {
            // Glyph metrics come from the static fontChars, glyphMetrics and fontImage, which the
            // last loadFont call set, and not from this instance's descriptor.
            int glyph = fontChars.indexOf(chars[offset], 0);
            int advance;
            // A missing character, or one whose width byte is 0, advances by spaceWidth without
            // drawing.
            if (glyph >= 0 && (advance = glyphMetrics[glyph * 6 + 4] & 0xff) != 0) {
                if (graphics != null) {
                    int base = glyph * 6;
                    int left = x + width;
                    if (base < glyphMetrics.length && base >= 0) {
                        int drawX = left + (glyphMetrics[base + 0] & 0xff);
                        int drawY = y + (glyphMetrics[base + 1] & 0xff);
                        // Each glyph's rectangle goes to GameScreen.clip before its region is
                        // copied from the font image at its offset position.
                        GameScreen.clip(graphics, drawX, drawY, glyphMetrics[base + 4] & 0xff, glyphMetrics[base + 5] & 0xff);
                        graphics.drawRegion(fontImage, glyphMetrics[base + 2] & 0xff, glyphMetrics[base + 3] & 0xff,
                                glyphMetrics[base + 4] & 0xff, glyphMetrics[base + 5] & 0xff, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int drawX = left + (glyphMetrics[base + 0] & 0xff);
                        int drawY = y + (glyphMetrics[base + 1] & 0xff);
                        GameScreen.clip(graphics, drawX, drawY, glyphMetrics[base + 4] & 0xff, glyphMetrics[base + 5] & 0xff);
                        graphics.drawImage(fontImage, drawX - (glyphMetrics[base + 2] & 0xff),
                                drawY - (glyphMetrics[base + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                advance = spaceWidth;
            }
            offset++;
            width += advance + letterSpacing;
        }

        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (restoreColor) {
                int color = graphics.getColor();
                if (invert) {
                    graphics.setColor(color ^ 0xffffff);
                    graphics.setColor(color);
                }
            }
        }

        return width;
    }

    /**
     * Draws frame itemCount, or, when framesPerPose is set, the indexMap entries of block itemCount
     * * framesPerPose. Transform 2 mirrors. Out-of-range frames are skipped and the clip is restored
     * afterwards.
     */
    private void drawFrames(Graphics graphics, int x, int y) {
        // The caller's clip is saved because each frame narrows it before drawing.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        if (this.active) {
            int transform = Sprite.TRANS_NONE;
            if (this.mirrored) {
                transform = Sprite.TRANS_MIRROR;
            }
            int base = this.itemCount * 6;
            int count = 1;
            // With framesPerPose set, base starts at block itemCount*framesPerPose and every
            // indexMap entry is drawn from that block.
            if (this.framesPerPose != 0) {
                count = this.indexMap.length;
                base *= this.framesPerPose;
            }

            for (int i = 0; i < count; ++i) {
                int frame;
                if (this.indexMap != null) {
                    frame = base + this.indexMap[i] * 6;
                } else {
                    frame = base;
                }

                // Frames that fall outside this slot's data are skipped rather than drawn.
                if (frame >= 0 && frame < frameData[this.frameIndex].length) {
                    int drawX;
                    int drawY;
                    if (this.drawAligned) {
                        int left;
                        int shift;
                        // Mirroring flips the frame around x: with an anchor of 10, frame x 2,
                        // width 20 and x 100, the frame spans 92 to 112 normally and 88 to 108
                        // when mirrored.
                        if (this.mirrored) {
                            left = x + -frameData[this.frameIndex][frame + 0] + -frameData[this.frameIndex][frame + 4];
                            shift = frameAnchorX[this.frameIndex] & 0xff;
                        } else {
                            left = x - (frameAnchorX[this.frameIndex] & 0xff);
                            shift = frameData[this.frameIndex][frame + 0];
                        }
                        drawX = left + shift;
                        drawY = y - (frameAnchorY[this.frameIndex] & 0xff) + frameData[this.frameIndex][frame + 1];
                    } else if (this.mirrored) {
                        drawX = x + -frameData[this.frameIndex][frame + 4];
                        drawY = y;
                    } else {
                        drawX = x;
                        drawY = y;
                    }

                    // The clip is narrowed to the frame's rectangle before its region is copied
                    // from the slot's image.
                    GameScreen.clip(graphics, drawX, drawY, frameData[this.frameIndex][frame + 4],
                            frameData[this.frameIndex][frame + 5]);
                    graphics.drawRegion(images[this.frameIndex], frameData[this.frameIndex][frame + 2],
                            frameData[this.frameIndex][frame + 3], frameData[this.frameIndex][frame + 4],
                            frameData[this.frameIndex][frame + 5], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Stores an image and its frame table under id; an id already registered is left unchanged.
     * Ids are stored as bytes.
     */
    public static void registerFrames(int id, Image image, DataInputStream dis, int anchorX, int anchorY) {
        if (frameIds == null) {
            // The parallel slot arrays start with room for 15 slots.
            frameIds = new byte[15];
            images = new Image[15];
            frameWidths = new byte[15];
            frameHeights = new byte[15];
            frameAnchorX = new byte[15];
            frameAnchorY = new byte[15];
            frameData = new short[15][];
            frameCount = 0;
        }

        for (int i = 0; i < frameCount; i++) {
            if (id == frameIds[i]) {
                return;
            }
        }

        int slot = frameCount;
        // A slot freed by releaseImage (-1) is reused before a new one is appended.
        for (int i = 0; i < frameCount; i++) {
            if (frameIds[i] == -1) {
                slot = i;
                break;
            }
        }

        // When no slot is free and the arrays are full, every parallel array grows by five
        // entries, keeping the existing slots.
        if (slot == frameCount && frameCount >= frameIds.length) {
            byte[] oldIds = frameIds;
            frameIds = new byte[frameCount + 5];
            System.arraycopy(oldIds, 0, frameIds, 0, frameCount);
            Image[] oldImages = images;
            images = new Image[frameCount + 5];
            System.arraycopy(oldImages, 0, images, 0, frameCount);
            byte[] oldWidths = frameWidths;
            frameWidths = new byte[frameCount + 5];
            System.arraycopy(oldWidths, 0, frameWidths, 0, frameCount);
            byte[] oldHeights = frameHeights;
            frameHeights = new byte[frameCount + 5];
            System.arraycopy(oldHeights, 0, frameHeights, 0, frameCount);
            byte[] oldAnchorX = frameAnchorX;
            frameAnchorX = new byte[frameCount + 5];
            System.arraycopy(oldAnchorX, 0, frameAnchorX, 0, frameCount);
            byte[] oldAnchorY = frameAnchorY;
            frameAnchorY = new byte[frameCount + 5];
            System.arraycopy(oldAnchorY, 0, frameAnchorY, 0, frameCount);
            short[][] oldData = frameData;
            frameData = new short[frameCount + 5][];
            for (int i = 0; i < frameCount; i++) {
                frameData[i] = new short[oldData[i].length];
                System.arraycopy(oldData[i], 0, frameData[i], 0, oldData[i].length);
            }
        }

        frameIds[slot] = (byte) id;
        images[slot] = image;

        try {
            // The frame table is a count, two skipped shorts, and then six shorts per frame.
            short count = dis.readShort();
            dis.readShort();
            dis.readShort();
            short[] frames = new short[count * 6];
            for (int i = 0; i < count; i++) {
                short frameX = dis.readShort();
                short frameY = dis.readShort();
                int base = i * 6;
                frames[base + 0] = frameX;
                frames[base + 1] = frameY;
                frames[base + 2] = dis.readShort();
                frames[base + 3] = dis.readShort();
                short frameW = dis.readShort();
                short frameH = dis.readShort();
                // A 2 by 2 size is stored as 0 by 0, which makes drawing skip the frame and
                // getWidth and getHeight ignore it.
                if (frameW == 2 && frameH == 2) {
                    frameW = 0;
                    frameH = 0;
                }
                frames[base + 4] = frameW;
                frames[base + 5] = frameH;
            }
            frameData[slot] = frames;
        } catch (Throwable t) {
        }

        frameAnchorX[slot] = (byte) anchorX;
        frameAnchorY[slot] = (byte) anchorY;
        short maxWidth = 0;
        short maxHeight = 0;
        // Largest width and height over all frames, truncated to bytes.
        for (int i = 0; i < frameData[slot].length; i += 6) {
            if (frameData[slot][i + 4] > maxWidth) {
                maxWidth = frameData[slot][i + 4];
            }
            if (frameData[slot][i + 5] > maxHeight) {
                maxHeight = frameData[slot][i + 5];
            }
        }
        frameWidths[slot] = (byte) maxWidth;
        frameHeights[slot] = (byte) maxHeight;
        // frameCount grows only when a new slot was appended.
        if (slot == frameCount) {
            frameCount++;
        }
    }

    /**
     * Sends a POST and writes the request header that every service call starts with; the caller
     * then writes its command and arguments.
     */
    public static DataOutputStream openPostStream(HttpConnection conn, int code) throws IOException {
        conn.setRequestMethod(HttpConnection.POST);
        String ct = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (ct != null) {
            ct = ct.trim();
            if ("NONE".equals(ct)) ct = null;
        } else {
            ct = "*/*";
        }
        if (ct != null) {
            conn.setRequestProperty("content-type", ct);
        }
        conn.setRequestProperty("accept", "*/*");

        DataOutputStream dos = new DataOutputStream(conn.openOutputStream());

        String userIdKey = "UNITYUSERID";
        // The user-tag app property, when set, names the app property that holds the user id;
        // otherwise a default key is used.
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userIdKey = midlet.getAppProperty("UNITYUSERTAG").trim();
        }

        // Header order: a fixed int, the user id, the device id (which must parse as an int), the
        // game id (-1 when absent or not a number), languageCode, 0 and code.
        dos.writeInt(90001);
        dos.writeUTF(midlet.getAppProperty(userIdKey).trim());
        dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        int gameId = -1;
        try {
            String gid = midlet.getAppProperty("UNITYGAMEID");
            if (gid != null) {
                gameId = Integer.parseInt(gid.trim());
            }
        } catch (Exception ex) {
            gameId = -1;
        }

        dos.writeInt(gameId);
        dos.writeUTF(languageCode);
        dos.writeInt(0);
        dos.writeInt(code);

        return dos;
    }

    /**
     * Returns the first byte of name + ".cmp", sign-extended, or 0 if the file cannot be opened or
     * read.
     */
    public static int readFileByte(String name) {
        DataInputStream dis = null;
        int value;
        try {
            dis = openResource(name + ".cmp");
            value = dis.readByte();
        } catch (Throwable t) {
            try {
                dis.close();
            } catch (Exception e) {
            }
            return 0;
        }

        try {
            dis.close();
        } catch (Exception e) {
        }

        return value;
    }

    public static int rateGame(int score, String comment) {
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        int result = 0;
        // The request is sent once readResponse asks for the response code, after the body has
        // been written.
        try {
            conn = openConnection();
            dos = openPostStream(conn, 1);
            dos.writeUTF("RATEGAME");
            dos.writeInt(score);
            if (comment != null) {
                dos.writeUTF(comment);
            }
            dis = readResponse(conn);
            // The server's int reply is returned; any failure, a non-OK status included, gives 0.
            result = dis.readInt();
        } catch (Exception ex) {
            return 0;
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }

    /**
     * Appends the server's text reply to sb and returns its int reply; a failure after the int has
     * been read still returns that int.
     */
    public static int lookupUserProp(String key, StringBuffer sb) {
        int result = 0;
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openConnection();
            dos = openPostStream(conn, 1);
            dos.writeUTF("LookupUserProp");
            dos.writeUTF(key);
            dis = readResponse(conn);
            result = dis.readInt();
            sb.append(dis.readUTF());
        } catch (Exception ex) {
            return result;
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }

    /**
     * Returns the response stream positioned after the rank int, for readRecordTable to consume
     * and close; the output stream and connection are closed here.
     */
    public static DataInputStream getHighScores(int category, int count, String playerName) {
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        DataInputStream result;
        try {
            conn = openConnection();
            dos = openPostStream(conn, 1);
            dos.writeUTF("getHighScore");
            dos.writeInt(category);
            dos.writeInt(count);
            // A null player name is sent as an empty string.
            if (playerName == null) {
                playerName = "";
            }
            dos.writeUTF(playerName);
            dis = readResponse(conn);
            int rank = dis.readInt();
            // A negative rank closes the stream and returns null.
            if (rank < 0) {
                dis.close();
                dis = null;
            }
            result = dis;
        } catch (Exception ex) {
            closeAll(dis, dos, conn);
            return null;
        } catch (Error err) {
            closeAll(null, dos, conn);
            throw err;
        }
        closeAll(null, dos, conn);
        return result;
    }

    /**
     * Returns the server's int reply and appends its text to sb; the result stays -1 when the
     * request fails before the reply arrives.
     */
    public static int addHighScore(int score, String name, String comment, StringBuffer sb) {
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        int result = -1;
        try {
            conn = openConnection();
            dos = openPostStream(conn, 1);
            dos.writeUTF("addHighScore");
            dos.writeInt(score);
            if (name == null) {
                name = "";
            }
            dos.writeUTF(name);
            if (comment == null) {
                comment = "";
            }
            dos.writeUTF(comment);
            dis = readResponse(conn);
            result = dis.readInt();
            sb.append(dis.readUTF());
        } catch (Exception ex) {
            return result;
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }

    /**
     * Registers a name, with an optional password that is written only when non-null, and returns
     * the server's int reply with its text appended to sb.
     */
    public static int registerUser(String name, String password, StringBuffer sb) {
        int result = 0;
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openConnection();
            dos = openPostStream(conn, 1);
            dos.writeUTF("REGISTERUSER");
            dos.writeUTF(name);
            if (password != null) {
                dos.writeUTF(password);
            }
            dis = readResponse(conn);
            result = dis.readInt();
            sb.append(dis.readUTF());
        } catch (Exception ex) {
            return result;
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }

    /**
     * Reads a whole resource into one array, or returns null if it cannot be opened or read.
     */
    public static byte[] readAllBytes(String name) {
        InputStream in;
        try {
            in = openResource(name);
        } catch (Exception e) {
            return null;
        }

        byte[] result;
        try {
            Vector blocks = new Vector();
            byte[] block = new byte[1024];
            int read = 0;
            int filled = 0;
            // Data is gathered in 1024-byte blocks; for example 2500 bytes give two full blocks
            // and 452 bytes in the last, copied into a 2500-byte result.
            do {
                filled += read;
                if (filled == 1024) {
                    blocks.addElement(block);
                    block = new byte[1024];
                    filled = 0;
                }
                // read returns -1 at the end of the stream, which ends the loop.
                read = in.read(block, filled, 1024 - filled);
            } while (read > 0);

            int size = blocks.size();
            result = new byte[size * 1024 + filled];
            for (int i = 0; i < size; i++) {
                System.arraycopy((byte[]) blocks.elementAt(i), 0, result, i * 1024, 1024);
            }
            if (filled > 0) {
                System.arraycopy(block, 0, result, size * 1024, filled);
            }
        } catch (Exception e) {
            result = null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Font constructor: binds slot 0 to the first loaded descriptor whose id list contains
     * engineId, and throws IllegalArgumentException if none does.
     */
    public GameText(int engineId, boolean fontMarker) {
        this(1);
        int count = fontList.size();
        for (int i = 0; i < count; ++i) {
            Object[] font = (Object[]) fontList.elementAt(i);
            int[] fontIds = (int[]) font[3];

            for (int j = 0; j < fontIds.length; ++j) {
                if (fontIds[j] == engineId) {
                    this.setSlot(0, font);
                    return;
                }
            }
        }

        throw new IllegalArgumentException("No overloaded graphical font found with id = " + engineId);
    }

    /**
     * Builds currentText and choices for question index, with the correct answer built at
     * choices[0] and then moved to a random slot.
     */
    private static void selectText(int index, int maxAnswers) {
        currentIndex = index;
        byte kind = answerData[index][0];
        // A positive flag is a 1-based table number, and the question is built from table rows; 0
        // and -1 use the stored answer strings.
        if (statusFlags[index] != 0 && statusFlags[index] != -1) {
            String suffix = "";
            // In rounds flagged by GameScreen.roundDropsChoice, outside numbered mode, one
            // distractor is dropped when GameScreen.random(100) exceeds 50, so three can become
            // two.
            if (GameScreen.roundDropsChoice[GameScreen.roundIndex] && !GameScreen.numberedMode && maxAnswers > 1 && GameScreen.random(100) > 50) {
                maxAnswers--;
            }
            int firstColumn = -1;
            int secondColumn = -1;
            int secondMarker = -1;
            choices = new String[maxAnswers + 1];
            byte table = statusFlags[index];
            String question = decodeText(questionData[index]);
            // The marker character in the question text is followed by a 1-based column digit, and
            // that pair is replaced by the correct row's cell.
            int firstMarker = question.indexOf(126);
            if (firstMarker != -1) {
                // The second marker is found in the text after the first marker and its digit,
                // then made absolute by adding firstMarker+2; a first marker at 5 and a relative 7
                // give 14.
                secondMarker = question.substring(firstMarker + 2).indexOf(126);
                // The digit after a marker is a 1-based column, so 1 gives column 0.
                firstColumn = Character.digit(question.charAt(firstMarker + 1), 10) - 1;
                if (secondMarker != -1) {
                    secondMarker += 2 + firstMarker;
                    secondColumn = Character.digit(question.charAt(secondMarker + 1), 10) - 1;
                }
            }
            int tableStart = 0;
            // Header string 0 holds the 1-based answer column.
            int answerColumn = parseNumber(decompressText(answerData[index], 0, 1).toCharArray(), 0) - 1;
            // The table's first cell is the sum of rows*columns of the earlier tables; with tables
            // of 10x3 and 5x4, table 2 starts at cell 30.
            for (int i = 0; i < table - 1; i++) {
                tableStart += rowCounts[i] * colCounts[i];
            }
            int totalRows = rowCounts[table - 1];
            short[] order = new short[totalRows];
            for (int i = 0; i < totalRows; i++) {
                order[i] = (short) i;
            }
            // Each position is swapped with a random one, giving a random row order.
            for (int i = 0; i < totalRows; i++) {
                short tmp = order[i];
                int swap = GameScreen.random(totalRows);
                order[i] = order[swap];
                order[swap] = tmp;
            }
            // The correct row is the first row in that order, and distractors are drawn from
            // order[1] onward.
            short correctRow = order[0];
            int columns = colCounts[table - 1];
            int next = 1;
            if (firstMarker != -1) {
                String firstValue = decodeText(cellData[tableStart + correctRow * columns + firstColumn]);
                int tailStart;
                StringBuffer buffer;
                if (secondMarker != -1) {
                    tailStart = secondMarker;
                    String secondValue = decodeText(cellData[tableStart + correctRow * columns + secondColumn]);
                    buffer = new StringBuffer().append(question.substring(0, firstMarker)).append(firstValue)
                            .append(question.substring(firstMarker + 2, secondMarker)).append(secondValue);
                } else {
                    buffer = new StringBuffer().append(question.substring(0, firstMarker)).append(firstValue);
                    tailStart = firstMarker;
                }
                // The text after the last marker is kept after dropping the marker and its digit;
                // for example A, marker, 1, B with cell x becomes AxB.
                currentText = buffer.append(question.substring(tailStart + 2)).toString();
            } else {
                currentText = question;
            }

            // Kinds 0 and 1 ask for the answer column of one row, with kind 1 adding header string
            // 1 as a suffix. Kinds 2 and 3 order rows by a column, with kind 3 adding string 3 as
            // a suffix.
            if (kind != 2 && kind != 3) {
                if (kind == 0 || kind == 1) {
                    if (kind == 1) {
                        suffix = decompressText(answerData[index], 1, 1);
                    }
                    int correctCell = tableStart + correctRow * columns;
                    choices[0] = new StringBuffer().append(decodeText(cellData[correctCell + answerColumn])).append(suffix).toString();
                    int[] picked = new int[choices.length - 1];
                    for (int slot = 0; slot < maxAnswers; slot++) {
                        boolean rejected;
                        // A candidate row is rejected when it is the correct row or repeats the
                        // correct answer or template values, and again when it matches a row or
                        // answer already placed in another slot.
                        do {
                            short row = order[next++];
                            rejected = true;
                            if (row == correctRow) {
                                continue;
                            }
                            int cell = tableStart + row * columns;
                            if (decodeText(cellData[cell + answerColumn]).equals(decodeText(cellData[correctCell + answerColumn]))) {
                                continue;
                            }
                            if (firstColumn != -1) {
                                String candidate = decodeText(cellData[cell + firstColumn]);
                                String correct = decodeText(cellData[correctCell + firstColumn]);
                                if (firstMarker != -1 && candidate.equals(correct)) {
                                    continue;
                                }
                            }
                            if (secondMarker != -1 && decodeText(cellData[cell + secondColumn]).equals(decodeText(cellData[correctCell + secondColumn]))) {
                                continue;
                            }
                            rejected = false;
                            for (int other = 0; other < maxAnswers; other++) {
                                if (other != slot) {
                                    if (picked[other] == row) {
                                        rejected = true;
                                        break;
                                    }
                                    if (decodeText(cellData[cell + answerColumn]).equals(decodeText(cellData[tableStart + picked[other] * columns + answerColumn]))) {
                                        rejected = true;
                                        break;
                                    }
                                }
                            }
                            if (!rejected) {
                                picked[slot] = row;
                            }
                        } while (rejected);
                    }
                    // Distractors are written after the correct answer, each with the same suffix.
                    for (int i = 1; i < choices.length; i++) {
                        choices[i] = new StringBuffer().append(decodeText(cellData[tableStart + picked[i - 1] * columns + answerColumn])).append(suffix).toString();
                    }
                }
            } else {
                if (kind == 3) {
                    suffix = decompressText(answerData[index], 3, 1);
                }
                boolean ascending;
                // Header string 1 starting with '<' asks for the smallest value; anything else
                // asks for the largest.
                switch (decompressText(answerData[index], 1, 1).toCharArray()[0]) {
                    case '<':
                        ascending = true;
                        break;
                    default:
                        ascending = false;
                        break;
                }
                // Header string 2 holds the 1-based column the rows are ordered by.
                int sortColumn = parseNumber(decompressText(answerData[index], 2, 1).toCharArray(), 0) - 1;
                // Here every choice, the correct one included, comes from rows with distinct sort
                // values.
                int[] picked = new int[choices.length];
                for (int slot = 0; slot < choices.length; slot++) {
                    boolean rejected;
                    do {
                        short row = order[next++];
                        rejected = false;
                        String value = decodeText(cellData[tableStart + row * columns + sortColumn]);
                        for (int other = 0; other < choices.length; other++) {
                            if (picked[other] == row) {
                                rejected = true;
                                break;
                            }
                            if (value.equals(decodeText(cellData[tableStart + picked[other] * columns + sortColumn]))) {
                                rejected = true;
                                break;
                            }
                        }
                        if (!rejected) {
                            picked[slot] = row;
                        }
                    } while (rejected);
                }
                // most digits after a decimal point among the picked values
                int decimals = 0;
                for (int i = 0; i < choices.length; i++) {
                    int digits = 0;
                    boolean seenDot = false;
                    char[] chars = decodeText(cellData[tableStart + picked[i] * columns + sortColumn]).toCharArray();
                    for (int c = 0; c < chars.length; c++) {
                        if (chars[c] != '.') {
                            if (chars[c] >= '0' && chars[c] <= '9' && seenDot) {
                                digits++;
                            }
                        } else {
                            seenDot = true;
                        }
                    }
                    if (digits > decimals) {
                        decimals = digits;
                    }
                }
                // Values are compared at a shared scale, so "1.5" and "1.25" with 2 decimals
                // become 150 and 125.
                for (int i = 0; i < choices.length - 1; i++) {
                    int best = parseNumber(decodeText(cellData[tableStart + picked[i] * columns + sortColumn]).toCharArray(), decimals);
                    for (int j = i + 1; j < choices.length; j++) {
                        int value = parseNumber(decodeText(cellData[tableStart + picked[j] * columns + sortColumn]).toCharArray(), decimals);
                        // After pass i, picked[i] holds the smallest remaining value when
                        // ascending and the largest otherwise, so choices[0] ends up holding the
                        // extreme value, which is the correct answer.
                        if (ascending ? value < best : value > best) {
                            int tmp = picked[i];
                            picked[i] = picked[j];
                            picked[j] = tmp;
                            best = value;
                        }
                    }
                }
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = new StringBuffer().append(decodeText(cellData[tableStart + picked[i] * columns + answerColumn])).append(suffix).toString();
                }
            }
        } else {
            // A plain question uses its stored strings: string 0 is correct and the next count
            // strings are the others, with count capped at maxAnswers.
            int count;
            if (kind > maxAnswers) {
                count = maxAnswers;
            } else {
                count = kind;
            }
            if (GameScreen.roundDropsChoice[GameScreen.roundIndex] && !GameScreen.numberedMode && count > 1 && GameScreen.random(100) > 50) {
                count--;
            }
            choices = new String[count + 1];
            // Marks the question used so that nextQuestion skips it until its run is reset.
            statusFlags[index] = -1;
            currentText = decodeText(questionData[index]);
            choices[0] = decompressText(answerData[index], 0, 1);
            for (int i = 0; i < count; i++) {
                choices[1 + i] = decompressText(answerData[index], i + 1, 1);
            }
        }

        // Moves the correct answer, which is always built at index 0, to a random slot;
        // correctIndex records where it went.
        int correct = GameScreen.random(choices.length);
        // For example a draw of 2 swaps choices 0 and 2 and sets correctIndex to 2.
        if (correct != 0) {
            String tmp = choices[correct];
            choices[correct] = choices[0];
            choices[0] = tmp;
        }
        correctIndex = correct;
    }

    public static void nextQuestion() {
        // In sequential mode during phase 0, questions are taken in file order, wrapping to the
        // first after the last.
        if (GameScreen.sequentialMode && GameScreen.phase == 0) {
            if (GameScreen.questionIndex >= statusFlags.length) {
                GameScreen.questionIndex = 0;
            }

            GameScreen.category = GameScreen.startCategory;
            GameScreen.savedCategory = GameScreen.category;
            selectText(GameScreen.questionIndex, 3);
            ++GameScreen.questionIndex;
        } else if (!GameScreen.repeatQuestion) {
            GameScreen.savedCategory = GameScreen.category;
            // A random group and subgroup pick the run, and a random offset inside it picks the
            // starting question.
            int group = GameScreen.random(groupCount);
            int sub = GameScreen.random(subgroupCount);
            if (groupCount <= 1) {
                group = 0;
            }

            if (subgroupCount <= 1) {
                sub = 0;
            }

            int skipped = 0;
            short start = groupStarts[group][sub];
            int pick = GameScreen.random(groupSizes[group][sub]) + start;

            // Steps forward over used questions, wrapping inside the run, at most once through the
            // run's length.
            while (statusFlags[pick] == -1 && skipped < groupSizes[group][sub]) {
                ++skipped;
                int nextPick = pick + 1;
                if (nextPick < start + groupSizes[group][sub]) {
                    pick = nextPick;
                } else {
                    pick = start;
                }
            }

            boolean reset = false;
            // Used marks are cleared when every question in the run is used, or when the skip
            // landed on a table question and no plain question is left unused.
            if (skipped < groupSizes[group][sub]) {
                if (statusFlags[pick] != 0 && skipped != 0) {
                    reset = true;
                    // keep the used questions while an unused plain one is left
                    for (int k = 0; reset && k < groupSizes[group][sub]; k++) {
                        if (statusFlags[start + k] == 0) {
                            reset = false;
                        }
                    }
                }
            } else {
                reset = true;
            }

            if (reset) {
                for (int k = 0; k < groupSizes[group][sub]; ++k) {
                    if (statusFlags[start + k] == -1) {
                        statusFlags[start + k] = 0;
                    }
                }
            }

            selectText(pick, 3);
        } else {
            // A repeat rebuilds the last question with fresh choices and restores the saved
            // category.
            GameScreen.repeatQuestion = false;
            GameScreen.category = GameScreen.savedCategory;
            selectText(currentIndex, 3);
        }

        // In GameScreen.debugAutoAnswer mode the correct choice is wrapped in '>' and '<'.
        if (GameScreen.debugAutoAnswer) {
            choices[correctIndex] = new StringBuffer().append('>').append(choices[correctIndex]).append('<').toString();
        }

        // In numbered mode the text is prefixed with the 1-based question number, e.g. "3.\n" when
        // questionNumber is 2.
        if (GameScreen.numberedMode && GameScreen.questionCounts[GameScreen.currentPlayer] > 0) {
            currentText = new StringBuffer().append("").append(GameScreen.questionNumber + 1).append(".\n").append(currentText).toString();
        }
    }

    /**
     * Reads name + ".dat" and name + ".png" into the static font fields and appends a descriptor
     * holding them, which the font constructor finds by id.
     */
    public static void loadFont(int[] ids, String name) {
        if (fontList == null) {
            fontList = new Vector();
        }

        int baseline = 0;
        try {
            DataInputStream dataInput = openResource(name + ".dat");
            try {
                // Layout: glyph count as a short, style, height and baseline bytes, six metric
                // bytes per glyph, then the glyph characters as UTF.
                short charCount = dataInput.readShort();
                fontStyle = dataInput.readByte() & 255;
                fontHeight = dataInput.readByte() & 255;
                baseline = dataInput.readByte() & 255;
                glyphMetrics = new byte[charCount * 6];

                for (int i = 0; i < charCount; ++i) {
                    glyphMetrics[i * 6 + 0] = dataInput.readByte();
                    glyphMetrics[i * 6 + 1] = dataInput.readByte();
                    glyphMetrics[i * 6 + 2] = dataInput.readByte();
                    glyphMetrics[i * 6 + 3] = dataInput.readByte();
                    glyphMetrics[i * 6 + 4] = dataInput.readByte();
                    glyphMetrics[i * 6 + 5] = dataInput.readByte();
                }

                fontChars = dataInput.readUTF();
            } catch (Throwable t) {
            }
            try {
                dataInput.close();
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }

        Object[] result = new Object[5];
        // The last two ints mirror the letterSpacing of 1 and spaceWidth of 4 set below.
        result[0] = new int[]{fontStyle, fontHeight, baseline, 1, 4};
        result[1] = fontChars;
        result[2] = glyphMetrics;
        fontImage = loadImage(name + ".png");
        result[4] = fontImage;
        letterSpacing = 1;
        spaceWidth = 4;
        result[3] = ids;
        fontList.addElement(result);
    }

    // Loads the text data in steps of about 6000 bytes; returns true once all of it is in.
    public static boolean loadChunks(String baseName) {
        DataInputStream input = null;
        boolean paused = false;
        int bytesRead = 0;
        boolean done = false;

        try {
            // loadChunks never resets loadState to 0 itself, so loading starts over only when the
            // field is 0 on entry.
            if (loadState == 0) {
                loadIndex = 0;
            }

            // Each call reads its own numbered file, baseName.c0, .c1 and so on, so each file must
            // begin exactly where the previous call paused.
            input = openResource(baseName + ".c" + loadIndex);
            ++loadIndex;
            if (loadState == 0) {
                int offset = 0;
                short stringCount = input.readShort();
                charData = new char[input.readShort()];
                entryLengths = new byte[stringCount];
                charOffsets = new short[stringCount];

                // Offsets are running sums of the entry lengths; lengths 3, 5 and 2 give offsets
                // 0, 3 and 8.
                for (int i = 0; i < stringCount; ++i) {
                    byte length = input.readByte();
                    charOffsets[i] = (short) offset;
                    offset += length;
                    entryLengths[i] = length;
                }

                loadState = 1;
                loadPos = 0;
            }

            if (loadState == 1) {
                for (int i = loadPos; i < charData.length; ++i) {
                    charData[i] = input.readChar();
                    bytesRead += 2;
                    // Characters count two bytes each; past 6000 bytes the position is saved and
                    // the call ends, to resume at loadPos from the next file.
                    if (bytesRead > 6000) {
                        loadPos = i + 1;
                        paused = true;
                        break;
                    }
                }

                if (!paused) {
                    loadState = 2;
                }
            }

            if (loadState == 2 && !paused) {
                subgroupCount = input.readByte();
                if (subgroupCount < 1) {
                    subgroupCount = 1;
                }

                tableCount = input.readByte();
                hasExtraBytes = input.readBoolean();
                groupCount = input.readByte();
                if (groupCount < 1) {
                    groupCount = 1;
                }

                // Per-group byte lists come first, one length byte and its bytes per group, only
                // when there is more than one group.
                if (groupCount > 1) {
                    variants = new byte[groupCount][];

                    for (int i = 0; i < groupCount; ++i) {
                        byte length = input.readByte();
                        variants[i] = new byte[length];

                        for (int j = 0; j < length; ++j) {
                            variants[i][j] = input.readByte();
                        }
                    }
                }

                short questionCount = input.readShort();
                groupStarts = new short[groupCount][subgroupCount];
                groupSizes = new short[groupCount][subgroupCount];
                // An existing statusFlags array of the same length is kept, so used (-1) marks
                // survive a reload.
                if (statusFlags == null || statusFlags.length != questionCount) {
                    statusFlags = new byte[questionCount];
                }

                extraBytes = new byte[questionCount];
                questionData = new byte[questionCount][];
                answerData = new byte[questionCount][];
                loadPos = 0;
                savedRow = -1;
                savedCol = -1;
                pendingRun = 0;
                savedGroup = 0;
                savedSub = 0;
                loadState = 3;
            }

            if (loadState == 3 && !paused) {
                int remaining = pendingRun;
                int pos = loadPos;
                int lastGroup = savedRow;
                int lastSub = savedCol;
                int group = savedGroup;
                int sub = savedSub;

                while (pos < statusFlags.length && !paused) {
                    // A group and subgroup pair is read only when the previous run is used up;
                    // each byte is absent when there is only one group or subgroup.
                    if (remaining == 0) {
                        if (groupCount <= 1) {
                            group = 0;
                        } else {
                            group = input.readByte();
                        }

                        if (subgroupCount <= 1) {
                            sub = 0;
                        } else {
                            sub = input.readByte();
                        }
                    }

                    // A new pair starts a run, recording its start and reading its length as one
                    // byte, or 255 followed by a short; a byte of 12 means twelve questions.
                    if (group != lastGroup || sub != lastSub) {
                        groupStarts[group][sub] = (short) pos;
                        remaining = input.readByte() & 255;
                        if (remaining == 255) {
                            remaining = input.readShort();
                        }

                        lastGroup = group;
                        lastSub = sub;
                        groupSizes[group][sub] = (short) remaining;
                    }

                    --remaining;
                    if (tableCount > 0) {
                        byte flag = input.readByte();
                        // A flag of 0 marks a plain question but keeps an existing used mark; any
                        // other flag is a table number.
                        if (flag == 0) {
                            if (statusFlags[pos] != -1) {
                                statusFlags[pos] = 0;
                            }
                        } else {
                            statusFlags[pos] = flag;
                        }
                    }

                    if (hasExtraBytes) {
                        extraBytes[pos] = input.readByte();
                    }

                    // bytesRead counts label, header and answer bytes toward the 6000 budget, but
                    // not the length bytes.
                    byte labelLength = input.readByte();
                    int total = bytesRead + labelLength;
                    questionData[pos] = new byte[labelLength];
                    for (int k = 0; k < labelLength; ++k) {
                        questionData[pos][k] = input.readByte();
                    }

                    byte headerLength = input.readByte();
                    byte[] header = new byte[headerLength];
                    bytesRead = total + headerLength;
                    for (int k = 0; k < headerLength; ++k) {
                        header[k] = input.readByte();
                    }

                    byte answerCount = input.readByte();
                    byte[][] answers = new byte[answerCount][];
                    int answerBytes = 0;
                    for (int a = 0; a < answerCount; ++a) {
                        byte length = input.readByte();
                        answers[a] = new byte[length];
                        bytesRead += length;
                        answerBytes += length;
                        for (int k = 0; k < length; ++k) {
                            answers[a][k] = input.readByte();
                        }
                    }

                    // Stored as the answer count, then header bytes, then answer bytes, which is
                    // the layout selectText and decompressText expect.
                    answerData[pos] = new byte[1 + answerBytes + header.length];
                    answerData[pos][0] = answerCount;
                    int dst = 1;
                    for (int k = 0; k < header.length; ++k) {
                        answerData[pos][dst] = header[k];
                        ++dst;
                    }
                    for (int a = 0; a < answerCount; ++a) {
                        for (int k = 0; k < answers[a].length; ++k) {
                            answerData[pos][dst] = answers[a][k];
                            ++dst;
                        }
                    }

                    ++pos;
                    // The budget is checked after each whole question, so a question is never
                    // split across files.
                    if (bytesRead > 6000) {
                        loadPos = pos;
                        savedRow = lastGroup;
                        savedCol = lastSub;
                        pendingRun = remaining;
                        savedGroup = group;
                        paused = true;
                        savedSub = sub;
                    }
                }

                if (!paused) {
                    loadPos = 0;
                    savedRow = 0;
                    loadState = 4;
                    // With tables present, the cell count follows the questions as an unsigned
                    // short and sizes the flat cell array.
                    if (tableCount > 0) {
                        int cellCount = input.readShort() & 0xffff;
                        rowCounts = new int[tableCount];
                        colCounts = new int[tableCount];
                        cellData = new byte[cellCount][];
                    }
                }
            }

            if (loadState == 4 && !paused) {
                if (tableCount > 0) {
                    // The shared resume fields are reused here: savedRow is the next cell and
                    // loadPos the next table.
                    int cell = savedRow;
                    int table = loadPos;

                    while (table < tableCount && !paused) {
                        colCounts[table] = input.readByte() & 255;
                        rowCounts[table] = input.readByte() & 255;
                        int cells = rowCounts[table] * colCounts[table];
                        for (int c = 0; c < cells; c++) {
                            int length = input.readByte() & 255;
                            bytesRead += length;
                            cellData[cell] = new byte[length];
                            for (int k = 0; k < length; ++k) {
                                cellData[cell][k] = input.readByte();
                            }
                            ++cell;
                        }

                        ++table;
                        // The budget is checked after each whole table, so a table is never split.
                        if (bytesRead > 6000) {
                            loadPos = table;
                            savedRow = cell;
                            paused = true;
                        }
                    }

                    if (!paused) {
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        } catch (Throwable t) {
            // Any failure returns false with the state unchanged, so a later call retries from the
            // same point.
            try {
                input.close();
            } catch (Exception e) {
            }
            return false;
        }

        try {
            input.close();
        } catch (Exception e) {
        }

        return done;
    }

    /**
     * Decodes string skipCount of a coded stream that starts at bytePos, appending each
     * string-table entry that a code names until the end code.
     */
    private static String decompressText(byte[] data, int skipCount, int bytePos) {
        StringBuffer sb = new StringBuffer("");
        int current = 0;
        int bitsLeft = 0;
        int code = 0;
        int codeLength = 0;
        // skip whole strings; each one starts on a byte boundary
        while (skipCount > 0) {
            if (bitsLeft == 0) {
                bitsLeft = 8;
                current = data[bytePos++] & 0xff;
            }
            // Bits are taken most significant first, one per step, until the code matches a range
            // at its length.
            code = code << 1 | current >> 7 & 1;
            current <<= 1;
            codeLength++;
            bitsLeft--;
            if (codeLength == codeRanges[0][2] && code == codeRanges[0][1]) {
                skipCount--;
                bitsLeft = 0;
                code = 0;
                codeLength = 0;
                continue;
            }
            for (int k = 1; k < codeRanges.length; k++) {
                if (codeLength == codeRanges[k][2] && code >= codeRanges[k][1] && code < codeRanges[k][0] + codeRanges[k][1]) {
                    codeLength = 0;
                    code = 0;
                }
            }
        }
        boolean done = false;
        while (!done) {
            if (bitsLeft == 0) {
                current = data[bytePos++] & 0xff;
                bitsLeft = 8;
            }
            codeLength++;
            code = code << 1 | current >> 7 & 1;
            current <<= 1;
            bitsLeft--;
            // An 8-bit code of 0 ends the string.
            if (codeLength == codeRanges[0][2] && code == codeRanges[0][1]) {
                done = true;
                continue;
            }
            int charOffset = 0;
            for (int k = 1; k < codeRanges.length; k++) {
                // An 8-bit code from 1 to 191 names entry code-1; a 16-bit code from 49152 up
                // names entry 191 plus code-49152. So 5 gives entry 4 and 49153 gives entry 192.
                if (codeLength == codeRanges[k][2] && code >= codeRanges[k][1] && code < codeRanges[k][0] + codeRanges[k][1]) {
                    int entry = code - codeRanges[k][1] + charOffset;
                    short start = charOffsets[entry];
                    byte count = entryLengths[entry];
                    for (int n = 0; n < count; n++) {
                        sb.append(charData[start + n]);
                    }
                    code = 0;
                    codeLength = 0;
                }
                charOffset += codeRanges[k][0];
            }
        }
        return sb.toString();
    }

    /**
     * With an index map, returns the combined height of indexMap.length consecutive frames from
     * the pose block, ignoring 0-height frames; otherwise the current frame's height.
     */
    public int getHeight() {
        if (indexMap != null) {
            int top = Integer.MAX_VALUE;
            int bottom = 0;
            int offset = itemCount * framesPerPose * 6;
            for (int i = 0; i < indexMap.length; i++) {
                short frameY = frameData[frameIndex][offset + 1];
                short frameH = frameData[frameIndex][offset + 5];
                if (frameH != 0) {
                    if (frameY < top) {
                        top = frameY;
                    }
                    // For frames with y 0 height 10 and y 4 height 12, top is 0 and bottom 16, so
                    // the height is 16.
                    if (frameY + frameH > bottom) {
                        bottom = frameY + frameH;
                    }
                }
                offset += 6;
            }
            return bottom - top;
        }
        int offset = itemCount * 6;
        // An out-of-range frame falls back to frame 0.
        if (offset >= frameData[frameIndex].length || offset < 0) {
            offset = 0;
        }
        return frameData[frameIndex][offset + 5];
    }

    /**
     * Same as getHeight but along x, using each frame's x offset and width.
     */
    public int getWidth() {
        if (indexMap != null) {
            int left = Integer.MAX_VALUE;
            int offset = itemCount * framesPerPose * 6;
            int right = 0;
            for (int i = 0; i < indexMap.length; i++) {
                short frameX = frameData[frameIndex][offset + 0];
                short frameW = frameData[frameIndex][offset + 4];
                if (frameW != 0) {
                    if (frameX < left) {
                        left = frameX;
                    }
                    // Frames with x -3 width 6 and x 1 width 8 give left -3 and right 9, a width
                    // of 12.
                    if (frameX + frameW > right) {
                        right = frameX + frameW;
                    }
                }
                offset += 6;
            }
            return right - left;
        }
        int offset = itemCount * 6;
        if (offset >= frameData[frameIndex].length || offset < 0) {
            offset = 0;
        }
        return frameData[frameIndex][offset + 4];
    }

    /** Sprite frame sequences of the contestant animations: standing, cheering, losing, winning. */
    public static final int[] idleFrames = {0};
    public static final int[] cheerFrames = {1, 0, 1, 0};
    public static final int[] defeatFrames = {0, 1, 0, 1};
    public static final int[] victoryFrames = {1, 0, 1, 0, 1};

    /** Position of value in table, or -1. */
    public static int indexOf(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
