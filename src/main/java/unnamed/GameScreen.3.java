package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * volatile makes a write from one thread visible to other threads reading the flag without
     * locking.
     */
    public volatile boolean running;
    public static final boolean[] flags;
    public static String infoText;
    public static int[] values;
    public static int tick;
    public static boolean ready;
    public static int[] bonusCounts;
    public static int level;
    public static boolean dirty;
    public static boolean visible;
    public static int mode;
    public static boolean autoPlay;
    public static int count;
    public static int highScore;
    public static short[] offsets;
    public static short[] sizes;
    public static int[] colors;
    public static String[] texts;
    public static int step;
    public static boolean started;
    public static boolean loaded;
    public static boolean finished;
    public static boolean blocked;
    public static boolean compact;
    public static boolean keyHeld;
    public static boolean repaintNeeded;
    public static int menuIndex;
    public static int ammo;
    public static int lastRound;
    public static int remaining;
    public static int[] positions;
    public static GameText overlay;
    public static int adCounter;
    public static int menuState;
    public static int pageIndex;
    public static long elapsedMillis;
    public static Vector entries;
    public static int langIndex = 0;
    private int cursor;
    private short[] cellData;
    private String errorText;
    private Vector menuItems2;
    private int frameX;
    private int cellCursor;
    public char[][] lines;
    public Image backImage;
    public int bet;
    public GameText font;
    public Image splashImage;
    public Image fadeImage;
    public Object cmdLeft;
    public Object backCommand;
    public Object cmdBack;
    public Object cmdOk;
    public Object cancelCommand;
    public Object cmdAlt;
    public Object cmdThird;
    public char[] enteredNameChars;
    public Image buttonImage;
    public boolean needsReload;
    public int bottomMargin2;
    public boolean gameOver;
    public Menu menuScreen;
    public GameScreen listener;
    public char[] fallbackText;
    public int errorCode;
    public int connectionId;
    public String connectionUrl;
    public int connectionState;
    public GameText currentBox;
    public int bufferedCount;
    public char[] emptyChars;
    public char[] answerChars;
    public Object cachedData;
    public Object cachedResult;

    public final void changeState(int fromState, int state) {
        switch (state) {
            case 1:
                if (isActive()) {
                    enqueueAction(6);
                }
                // One action 11 is queued per count read from "/qp". The fixed sequence that
                // follows must keep this order.
                int count = GameText.readFileByte("/qp");

                for (int i = 0; i < count; ++i) {
                    enqueueAction(11);
                }

                enqueueAction(10);
                enqueueAction(1);
                enqueueAction(2);
                enqueueAction(8);
                enqueueAction(7);
                enqueueAction(0);
                enqueueAction(9);
                enqueueAction(3);
                enqueueAction(13);
                enqueueAction(12);
                enqueueAction(4);
                // This returns rather than breaks, so the cache fields below are not cleared for
                // this state.
                return;
            case 2:
                this.splashImage = null;
                this.backImage = GameText.loadImage("/licensor.png");
                // States 2 and 9 break out of the switch to reach the cache clearing at the end.
                // The other states return early.
                break;
            case 3:
            case 4:
                // Sprites, the editor and the small background are released only when coming from
                // states 7, 8 or 9. The splash image is then reloaded if it is gone.
                if (fromState == 7 || fromState == 8 || fromState == 9) {
                    getInstance().backgroundSmall = null;
                    releaseSprites();
                    menuState = 0;
                    clearEditor();
                    if (this.buttonImage == null) {
                        this.buttonImage = GameText.loadImage("/splash.png");
                    }
                }
                cachedData = null;
                cachedResult = null;
                enqueueAction(4);
                applyState(1);
                return;
            case 5:
                // The screen opened depends on the previous state. From 3 it opens 22 once when
                // autoPlay is set, clearing the flag, and 5 otherwise. From 10 it opens 8 and from
                // 12 it opens frameX. Any other previous state opens nothing.
                if (fromState != 2) {
                    if (fromState != 3) {
                        if (fromState == 1) {
                            setBufferedCount(1);
                            return;
                        }
                        if (fromState != 10) {
                            if (fromState == 11) {
                                setBufferedCount(1);
                                return;
                            }
                            if (fromState == 12) {
                                setBufferedCount(frameX);
                            }
                            return;
                        }
                        setBufferedCount(8);
                    } else if (autoPlay) {
                        autoPlay = false;
                        this.setBufferedCount(22);
                    } else {
                        this.setBufferedCount(5);
                    }
                } else {
                    this.splashImage = null;
                    this.clearRemaining();
                    this.setPageSize(0, 0);
                    this.setBufferedCount(4);
                }
                return;
            case 7:
                // Only state 8 or 9 leads into screen 44. Coming from 8 also clears remaining
                // first.
                if (fromState != 8 && fromState != 9) {
                    return;
                }

                if (fromState == 8) {
                    this.clearRemaining();
                }

                this.setBufferedCount(44);
                return;
            case 8:
                if (fromState != 9) {
                    if (fromState == 7) {
                        this.applyState(0);
                        this.refreshView();
                    }
                    return;
                }

                this.refreshView();
                return;
            case 9:
                // Coming back from 7 keeps the current setup. Any other origin clears the editor
                // and record before queuing 18 actions of kind 5, with adCounter reset.
                if (fromState != 7) {
                    this.clearEditor();
                    this.popRecord();
                    if (fromState == 5) {
                        this.lines = (char[][])null;
                        this.backImage = null;
                        this.fadeImage = null;
                        this.clearEditor();
                    }

                    if (this.buttonImage == null) {
                        this.buttonImage = GameText.loadImage("/splash.png");
                    }

                    int i = 0;
                    adCounter = 0;
                    GameText.readFileByte("/qp");

                    for (; i < 18; ++i) {
                        this.enqueueAction(5);
                    }
                }

                this.applyState(0);
                break;
            case 10:
            case 11:
                this.enqueueAction(0);
                this.enqueueAction(4);
                return;
            case 12:
                this.setBufferedCount(2);
                return;
            default:
                return;
        }

        this.cachedData = null;
        this.cachedResult = null;
    }

    public final void handleEvent(GameText box, int event, Object source) {
        int choice;
        int index;
        switch (event) {
            case 1:
                if (source != this.cmdOk) {
                    if (source == this.cancelCommand) {
                        this.setNeedsReload(false);
                    }
                } else {
                    this.setNeedsReload(true);
                }

                // needsReload was set just above from OK or cancel. Any other source leaves it
                // unchanged.
                if (this.isLocked(-1) && this.moveCursor(-1)) {
                    if (this.isActive()) {
                        if (this.getAnswerChars(false) != null && this.getAnswerChars(false).length != 0) {
                            this.setBufferedCount(28);
                            return;
                        }
                        this.setOrigin(28, 33);
                        this.menuScreen.requestAccount(this.listener);
                        return;
                    }
                    this.replaceState(2);
                    return;
                }

                this.setBufferedCount(21);
                return;
            case 9:
                return;
            case 10:
                if (source == this.cmdOk) {
                    this.clearRemaining();
                    this.moveCursor(-1);
                    this.isLocked(-1);
                    openUrl(this.getCodeValue());
                    this.setBufferedCount(5);
                }
                return;
            case 17:
                if (source == this.cmdOk) {
                    this.moveCursor(-1);
                    this.isLocked(-1);
                    releaseSprites();
                    MidletHolder.getMidlet().destroyApp(true);
                }
                return;
            case 19:
                // This is the only path that falls out of the switch. It reaches the tail below
                // with index 0, so menuIndex becomes 0 and state 9 is entered.
                if (source == this.cmdOk) {
                    rebuildState();
                    if (!autoPlay) {
                        remaining = 0;
                        index = 0;
                        break;
                    }
                    menuIndex = 0;
                    pageIndex = 0;
                    this.replaceState(9);
                } else if (source == this.cancelCommand) {
                    this.setBufferedCount(6);
                }
                return;
            case 20:
                if (source == this.cmdLeft) {
                    if (this.emptyChars.length > 0) {
                        this.enteredNameChars = this.emptyChars;
                        autoPlay = false;
                        this.replaceState(9);
                    }
                } else if (source == this.cmdAlt) {
                    this.toggleHelp();
                } else if (source == this.backCommand) {
                    this.setBufferedCount(5);
                }
                return;
            case 26:
                if (source == this.cmdOk) {
                    // These loops assume bonusCounts holds at least 7 entries and flags at least
                    // 28.
                    for (index = 0; index < 7; ++index) {
                        bonusCounts[index] = 0;
                    }

                    level = 0;

                    for (index = 0; index < 28; ++index) {
                        flags[index] = false;
                    }

                    menuIndex = 0;
                    ammo = 0;
                    lastRound = 0;
                    count = 0;
                    remaining = 0;
                    this.setBufferedCount(8);
                }
                return;
            default:
                // Events 27 and above are handled only while isActive() is true. Otherwise they
                // are ignored.
                if (this.isActive()) {
                    switch (event) {
                        case 27:
                            if (source == this.cmdThird) {
                                this.resetRenderState();
                                this.setBufferedCount(this.cursor);
                            }
                            break;
                        case 28:
                            choice = box.getCurrentWidth();
                            switch (choice) {
                                case 0:
                                    this.gameOver = false;
                                    this.replaceState(2);
                                    break;
                                case 1:
                                    this.gameOver = true;
                                    remaining = 0;
                                    menuIndex = 0;
                                    this.replaceState(2);
                            }
                            break;
                        case 29:
                            if (source == this.cmdBack) {
                                choice = box.getCurrentWidth();
                                if (choice == 0) {
                                    this.setBufferedCount(30);
                                } else {
                                    this.gameOver = true;
                                    this.replaceState(2);
                                }
                            }
                            break;
                        case 30:
                            if (source != this.cmdBack) {
                                if (source == this.cmdAlt) {
                                    this.toggleHelp();
                                } else if (source == this.backCommand) {
                                    this.setBufferedCount(29);
                                }
                            } else if (!this.getCommandCode().equals("CNG") && !this.getCommandCode().equals("SPR") && !this.getCommandCode().equals("NXT")) {
                                this.menuScreen.sendLogin(new String(this.emptyChars), null, this.listener);
                                this.setOrigin(30, 30);
                            } else {
                                this.setBufferedCount(31);
                            }
                            break;
                        case 31:
                            if (source != this.cmdBack) {
                                if (source == this.cmdAlt) {
                                    this.confirmAnswer();
                                } else if (source == this.backCommand) {
                                    this.setBufferedCount(30);
                                }
                            } else {
                                this.menuScreen.sendLogin(new String(this.emptyChars), new String(this.answerChars), this.listener);
                                this.setOrigin(31, 31);
                            }
                            break;
                        case 35:
                            if (source == this.cmdBack) {
                                // The value sent is 10 minus the selected row, as in updateMenu,
                                // but here bet is not updated.
                                index = 10 - box.getCurrentWidth();
                                this.clearScores();
                                this.menuScreen.submitValue(index, null, this.listener);
                                this.setOrigin(35, 37);
                            } else {
                                this.setBufferedCount(40);
                            }
                            break;
                        case 48:
                        case 49:
                            if (source == this.cmdLeft) {
                                autoPlay = false;
                                menuIndex = remaining;
                                this.replaceState(9);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
        }

        menuIndex = index;
        this.replaceState(9);
    }

    private void updateMenu() {
        // Slot 3 holds one target per row. A target of -1 means the row is handled below by the
        // current screen and the top state. -4 means the row does nothing. Any other value is the
        // screen to open.
        int[] result = (int[]) this.currentBox.getSlot(3);
        int cursor = this.currentBox.getCursor();
        int select = result[cursor];
        if (select == -1) {
            int cw;
            GameText box = this.currentBox;
            int index = this.bufferedCount;
            int pop = this.peekState();
            if (pop == 5) {
                cw = box.getCurrentWidth();
                switch (index) {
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
                        this.handleEvent(box, index, this.cmdOk);
                        break;
                    case 3:
                        if (this.isCompact()) {
                            autoPlay = false;
                            this.replaceState(9);
                        } else {
                            this.setBufferedCount(5);
                        }
                        break;
                    case 5:
                        if (cw == 0) {
                            this.setBufferedCount(6);
                        } else if (cw == 1) {
                            this.setBufferedCount(7);
                        }
                        break;
                    case 6:
                        if (cw == 0) {
                            autoPlay = false;
                            menuIndex = remaining;
                            this.replaceState(9);
                        } else if (cw == 1) {
                            autoPlay = false;
                            if (remaining > 0) {
                                this.setBufferedCount(19);
                            } else {
                                remaining = 0;
                                menuIndex = 0;
                                this.replaceState(9);
                            }
                        } else if (cw == 2) {
                            this.setBufferedCount(22);
                        }
                        break;
                    case 7:
                        if (cw == 0) {
                            this.setBufferedCount(25);
                        } else if (cw == 1) {
                            this.setBufferedCount(23);
                        }
                        break;
                    case 8:
                        if (cw == 1) {
                            this.setNeedsReload(!this.needsReload);
                            this.moveCursor(-1);
                            if (this.needsReload) {
                                this.clearRemaining();
                                this.setPageSize(0, 0);
                            }

                            // The cursor is read before screen 8 is rebuilt and then put back, so
                            // the selection stays on the toggled row.
                            int position = this.currentBox.getCursor();
                            this.setBufferedCount(8);
                            this.currentBox.setIndex(position);
                        } else if (cw == 2) {
                            compact = !compact;
                            this.moveCursor(-1);
                            int position = this.currentBox.getCursor();
                            this.setBufferedCount(8);
                            this.currentBox.setIndex(position);
                        } else if (cw == 3) {
                            this.setBufferedCount(26);
                        }
                        break;
                    case 21:
                        if (this.isActive()) {
                            if (this.getAnswerChars(false) != null && this.getAnswerChars(false).length != 0) {
                                this.setBufferedCount(28);
                            } else {
                                this.setOrigin(28, 33);
                                this.menuScreen.requestAccount(this.listener);
                            }
                        } else {
                            this.replaceState(2);
                        }
                        break;
                    case 22:
                        autoPlay = true;
                        highScore = cw;
                        if (remaining > 0) {
                            this.setBufferedCount(19);
                        } else {
                            menuIndex = 0;
                            pageIndex = 0;
                            this.replaceState(9);
                        }
                        break;
                    case 23:
                        // Two menu rows map to each language. Rows 0 and 1 give index 0, rows 2
                        // and 3 give index 1.
                        langIndex = cw >> 1;
                        this.setBufferedCount(24);
                        break;
                    case 26:
                        this.handleEvent(box, index, this.cmdOk);
                        break;
                    default:
                        if (this.isActive()) {
                            switch (index) {
                                case 28:
                                    if (cw == 0) {
                                        this.gameOver = false;
                                        this.replaceState(2);
                                    } else if (cw == 1) {
                                        this.gameOver = true;
                                        remaining = 0;
                                        menuIndex = 0;
                                        this.replaceState(2);
                                    }
                                    break;
                                case 29:
                                    if (cw == 0) {
                                        this.setBufferedCount(30);
                                    } else {
                                        this.replaceState(2);
                                        this.gameOver = true;
                                    }
                                    break;
                                case 30:
                                    if (this.emptyChars.length > 0) {
                                        if (!this.getCommandCode().equals("CNG") && !this.getCommandCode().equals("SPR") && !this.getCommandCode().equals("NXT")) {
                                            this.menuScreen.sendLogin(new String(this.emptyChars), null, this.listener);
                                            this.setOrigin(30, 30);
                                        } else {
                                            this.setBufferedCount(31);
                                        }
                                    }
                                    break;
                                case 31:
                                    if (this.answerChars.length > 0) {
                                        this.menuScreen.sendLogin(new String(this.emptyChars), new String(this.answerChars), this.listener);
                                        this.setOrigin(31, 31);
                                    }
                                    break;
                                case 32:
                                case 33:
                                case 34:
                                    this.replaceState(2);
                                    break;
                                case 35:
                                    this.clearScores();
                                    this.bet = cw;
                                    // The value sent is 10 minus the chosen row, so row 3 sends 7.
                                    // The row itself is kept in bet.
                                    this.menuScreen.submitValue(10 - cw, null, this.listener);
                                    this.setOrigin(35, 37);
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 41:
                                    this.setBufferedCount(40);
                                    break;
                                case 39:
                                    if (!this.isAnswerEmpty()) {
                                        // Each cell takes eight shorts in cellData. Slot 0 is the
                                        // current value, 1 the step, 4 the limit and 5 the
                                        // previous value.
                                        int index2 = this.cellCursor * 8;
                                        short current = this.cellData[index2 + 0];
                                        short limit = this.cellData[index2 + 4];
                                        short step = this.cellData[index2 + 1];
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
                                        this.cellData[index2 + 5] = current;
                                        this.cellData[index2 + 0] = next;
                                    }
                                    break;
                                case 40:
                                    if (cw == 1) {
                                        this.setBufferedCount(35);
                                    } else if (cw == 0) {
                                        this.clearRemaining();
                                        this.clearScores();
                                        this.menuScreen.requestEntries("", 0, this.listener);
                                        this.setOrigin(39, 38);
                                    } else if ((this.getCommandCode().equals("SPR") || this.getCommandCode().equals("CNG") || this.getCommandCode().equals("NXT")) && cw == 3) {
                                        this.clearScores();
                                        this.menuScreen.requestInfo(this.listener);
                                        this.setOrigin(3, 43);
                                    } else if ((this.getCommandCode().equals("SPR") || this.getCommandCode().equals("NXT")) && cw == 2) {
                                        // The address is the two application properties joined
                                        // with nothing between them. The lobby URI therefore has
                                        // to end where the main value can follow directly.
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(((MIDlet) MidletHolder.getMidlet()).getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(((MIDlet) MidletHolder.getMidlet()).getAppProperty("PCS-Game-Main"));
                                        openUrl(buffer.toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            } else if (pop == 7) {
                cw = box.getCurrentWidth();
                switch (index) {
                    case 44:
                        if (cw == 0) {
                            this.popValue();
                        } else if (cw == 2) {
                            this.setNeedsReload(!this.needsReload);
                            this.moveCursor(-1);
                            if (this.needsReload) {
                                this.setPageSize(1, 0);
                            }

                            // As with screen 8, the row position survives the rebuild of screen
                            // 44.
                            int position = this.currentBox.getCursor();
                            this.setBufferedCount(44);
                            this.currentBox.setIndex(position);
                        }
                        break;
                    default:
                        break;
                }
            } else if (pop == 12) {
                this.popValue();
            }
        } else {
            if (select == -4) {
                return;
            }

            this.setBufferedCount(select);
        }

    }

    public final void queueText(int kind, int extra, char[] text, char[][] existing, int option) {
        // Each queued message adds two consecutive elements: the wrapped lines, then {extra,
        // option}. Readers must take them in pairs.
        if (existing == null) {
            existing = (char[][])null;
        }

        char[][] wrapped = this.wrapText(text, existing, kind);
        // The vector is created on first use only.
        if (menuItems2 == null) {
            this.menuItems2 = new Vector(2);
        }

        this.menuItems2.addElement(wrapped);
        this.menuItems2.addElement(new int[]{extra, option});
    }

    // Park-Miller minimal standard generator, computed with Schrage's method to avoid overflow.
    public static int nextRandom(int bound) {
        // A bound of zero or less returns 0 without advancing the generator state. Otherwise each
        // call moves elapsedMillis one step, so calls made in the same order from the same seed
        // give the same sequence.
        if (bound > 0) {
            // 127773 is 2147483647 / 16807 and 2836 is 2147483647 % 16807. Splitting the state
            // this way keeps every product below the 2^31 range before the subtraction. Example: a
            // state of 1 gives 16807*1 - 0 = 16807.
            long r = 2836L * (elapsedMillis / 127773L);
            long s = 16807L * (elapsedMillis % 127773L) - r;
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

            elapsedMillis = s;
            return Math.abs((int)elapsedMillis % bound);
        } else {
            return 0;
        }
    }

    public final char[][] wrapText(char[] text, char[][] existing, int kind) {
        // Text wraps at 90% of bottomMargin2. Kinds 11, 23 and 25 fall through after losing
        // another quarter. Example: 200 gives 180, and 180 - 45 = 135 for those kinds. Every other
        // kind uses 180.
        int width = this.bottomMargin2 * 90 / 100;
        switch(kind) {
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
                return wrapLines(this.font, text, width, existing);
        }
    }

    /**
     * Events reach handleEvent only in state 5. State 7 handles its two screens here, and every
     * other state ignores input.
     */
    public final void handleKey(GameText box, int event, Object source) {
        int pop = this.peekState();
        switch (pop) {
            case 5:
                this.handleEvent(box, event, source);
                break;
            case 7:
                switch (event) {
                    case 44:
                        if (source == this.backCommand) {
                            this.popValue();
                        }
                        break;
                    case 45:
                        if (source == this.cmdOk) {
                            // The editor and record are released before the state is popped, and
                            // then state 3 replaces it.
                            this.clearEditor();
                            this.popRecord();
                            this.popValue();
                            this.replaceState(3);
                        } else {
                            this.setBufferedCount(44);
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

    public final void setItems(Vector items) {
        int value;
        // An empty list opens screen 41 and leaves entries as it was. A non-empty one is kept by
        // reference and opens screen 42. A null items throws NullPointerException.
        if (items.size() <= 0) {
            value = 41;
        } else {
            entries = items;
            value = 42;
        }

        setBufferedCount(value);
    }

    public final void setMessage(String core, int v) {
        this.errorCode = v;
        // A null message leaves fallbackText null rather than empty.
        this.fallbackText = core == null ? null : core.toCharArray();
        this.setBufferedCount(32);
    }

    public final void setConnectionUrl(String url2) {
        // A state of -1 means no request is waiting for a retry, so the status is reported
        // instead.
        if (connectionState == -1) {
            setStatus(-1, "");
            this.fallbackText = null;
            this.fallbackText = url2 == null ? null : url2.toCharArray();
            this.goToState(-3);
        } else {
            setStatus(connectionState, null);
            // The state is reset before resending, so a second call for the same request takes the
            // first branch rather than retrying again.
            connectionState = -1;
            this.menuScreen.resend(connectionId, "", connectionUrl, this.listener);
        }

    }
}
