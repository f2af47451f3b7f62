package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {
	
	public volatile boolean running;
	public static final int [] thresholds;
	public static final boolean [] flags;
	public static boolean active;
	public static int[] bonusCounts;
	public static int mode;
	public static boolean helpVisible;
	public static int count;
	public static boolean autoPlay;
	public static long lastTickTime;
	public static long inputValue;
	public static boolean compact;
	public static boolean fastMode;
	public static boolean keyHeld;
	public static int remaining;
	public static GameText listFont;
	public static int animPhase;
	public static int adCounter;
	public static int animFrame;
	/**
	 * strings listed on screen 42
	 */
	public static Vector entries;
	public static int langIndex = 0;
	private int cursor;
	private int inputMode;
	private String errorText;
	private String appVersion;
	private String appVendor;
	private String appName;
	public char [][] lines;
	public Image backImage;
	public boolean drawFlag;
	public int selectedTopic;
	public char [][] bodyLines;
	public char [][] menuLabels;
	public GameText font;
	public Object cmdLeft;
	public Object backCommand;
	public Object cmdBack;
	public Object cmdOk;
	public Object cancelCommand;
	public Object cmdExtra;
	public Object cmdAlt;
	public Object cmdSecond;
	public Object cmdThird;
	public boolean needsReload;
	public int wrapWidth;
	public boolean gameOver;
	public char [] messageText;
	public int errorCode;
	public GameText scoreBoard;
	public GameText currentScreen;
	public int editMode;
	public char [] emptyChars;
	public char [] answerChars;

	/**
	 * Builds the screen with the given id. Most screens end with one last item
	 * (id, row, text, args, target) added at the bottom.
	 */
	public final GameText build(int screenId){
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
			setControls (1, -3, null, -2, -1, cmdOk, cancelCommand);
			char [][] values = new char [1][];
			// A negative inputMode is shown as 0, so the value shown is never negative.
			int shown = inputMode;
			if (shown < 0) {
				shown = 0;
			}
			values[0] = Integer.toString (shown).toCharArray ();
			// Four texts: 77 or 79 when needsReload is false, 78 or 80 when it is true; the lower
			// id is used when the shown value is 1.
			int textId = needsReload? (shown==1? 78: 80): (shown==1? 77: 79);
			addItem (1, 0, getText (textId, lines, 1), values, -1);
			GameText screen = newScreen ();
			screen.setSpacing (1000);
			return screen;
		}
		case 3: {
			backImage = null;
			setControls (3, -6, null, -3, -3, cmdLeft, backCommand);
			char [] label;
			if (drawFlag) {
				label = getText (73, lines, 1);
			} else {
				label = "".toCharArray ();
			}
			addItem (3, 0, label, (char[][])null, -1);
			GameText screen = newScreen ();
			screen.setSpacing (600);
			screen.setTop (10000);
			return screen;
		}
		case 4: {
			setControls (4, -7, null, -3, -3, cmdLeft, backCommand);
			char [] label;
			if (drawFlag){
				label = getText (73, lines, 1);
			} else {
				label = "".toCharArray ();
			}
			addItem (4, 0, label, (char[][])null, 3);
			GameText screen = newScreen ();
			screen.setSpacing (600);
			screen.setTop (2000);
			return screen;
		}
		case 5:
			setControls (5, -2, getText (86, lines, 1), -2, 17, cmdBack, cmdExtra);
			addItem (5, 0, getText (67, lines, 1), args, -1);
			if (isTrial () && !gameOver){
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
			// Row 1 is left out only for a trial that is over; row 40 appears only for a trial
			// that is not over.
			if (!isTrial () || !gameOver) {
				addItem (5, 1, getText (70, lines, 1), args, -1);
			}
			if (getPromptValue () != null) {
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
			setControls (6, -2, getText (67, lines, 1), -2, 5, cmdBack, backCommand);
			if (remaining > 0 ) {
				addItem (6, 0, getText (68, lines, 1), (char[][])null, -1);
			}
			addItem (6, 1, getText (74, lines, 1), (char[][])null, -1);
			row = 2;
			id = 6;
			text = getText (42, menuLabels, 0);
			break;
		case 7:
			id = 7;
			setControls (7, -2, getText (70, lines, 1), -2, 5, cmdBack, backCommand);
			addItem (7, 0, getText (71, lines, 1), (char[][])null, -1);
			row = 1;
			text = menuLabels[41];
			break;
		case 8:
			setControls (8, -2, getText (76, lines, 1), -2, 5, cmdBack, backCommand);
			addItem (8, 1, getText (needsReload? 22: 23, menuLabels, 0), (char[][])null, -1);
			addItem (8, 2, menuLabels[compact? 25: 24], (char[][])null, -1);
			// Same condition as in case 5: the item is hidden only for a trial that is over.
			if (!isTrial () || (isTrial () && !gameOver)) {
				addItem (8, 3, getText (72, lines, 1), (char[][])null, -1);
			}
			return newScreen ();
		case 10:
			id = 10;
			row = 0;
			setControls (10, -3, null, -1, 5, cmdOk, cancelCommand);
			text = getText (81, lines, 1);
			break;
		case 11:
		case 12:
		case 17:
			row = 0;
			// Ids 11, 12 and 17 all build the same screen, registered as 17.
			id = 17;
			setControls (17, -3, null, -1, 5, cmdOk, cancelCommand);
			text = getText (88, lines, 1);
			break;
		case 13:
			return buildChildScreen (screenId, 5);
		case 14:
		case 15:
			return buildChildScreen (screenId, 13);
		case 16: {
			char [][] values = new char [4][];
			if (appName == null) {
				appName = ((MIDlet)MidletHolder.getMidlet ()).getAppProperty ("MIDlet-Name");
			}
			// A missing property falls back to a placeholder that is kept in the field, so the
			// property is not read again.
			if (appName == null) {
				appName = "??";
			}
			values[0] = appName.toCharArray ();
			if (appVersion == null) {
				appVersion = ((MIDlet)MidletHolder.getMidlet ()).getAppProperty ("MIDlet-Version");
			}
			if (appVersion == null) {
				appVersion = "?.?.?";
			}
			values[1] = appVersion.toCharArray ();
			if (appVendor == null) {
				appVendor = ((MIDlet)MidletHolder.getMidlet ()).getAppProperty ("MIDlet-Vendor");
			}
			if (appVendor == null) {
				appVendor = "??";
			}
			values[2] = appVendor.toCharArray ();
			values[3] = getText (116, lines, 1);
			return buildDialog (16, -10, getText (66, lines, 1), lines, 1, 65, values, 5);
		}
		case 19:
			if (!isTrial ()) {
			}
			id = 19;
			setControls (19, -3, null, -1, 5, cmdOk, cancelCommand);
			row = 0;
			text = getText (83, lines, 1);
			break;
		case 20:
			text = emptyChars;
			// When input is not complete, a copy with '_' appended is shown, so "AB" shows as
			// "AB_"; emptyChars itself is not changed.
			if (!isComplete ()){
				char [] grown = new char [text.length + 1];
				System.arraycopy (text, 0, grown, 0, text.length);
				text = grown;
				grown[grown.length - 1] = '_';
			}
			id = 20;
			row = 1;
			// With no input the screen offers only backCommand; once there is input it offers
			// cmdLeft and cmdAlt.
			setControls (20, -4, null, (emptyChars.length != 0? -1: -3), -1, emptyChars.length != 0? cmdLeft: null, emptyChars.length == 0? backCommand: cmdAlt);
			addItem (20, 0, getText (43, lines, 1), (char[][])null, -1);
			break;
		case 21:
			id = 21;
			row = 0;
			setControls (21, -3, null, -2, -3, cmdLeft, backCommand);
			text = getText (87, lines, 1);
			break;
		case 22: {
			setControls (22, -2, getText (42, menuLabels, 0), -2, 6, cmdBack, backCommand);
			char [][] values = new char [1][];
			int last = count;
			// Rows 0 to count are listed, labelled 1 to count+1, except that when count equals
			// mode the last row is dropped. With count 3 and mode 5 this gives labels 1 to 4; with
			// count 5 and mode 5 it gives labels 1 to 5.
			if (last == mode) {
				last--;
			}
			for (int i=0;i<=last;++i){
				values[0] = Integer.toString (i + 1).toCharArray ();
				addItem (22, i, getText (75, lines, 1), values, -1);
			}
			return newScreen ();
		}
		case 23:
			setControls (23, -11, menuLabels[41], -2, 7, cmdBack, backCommand);
			// Fourteen pairs: the even row 2*i holds name menuLabels[44+i] and the odd row 2*i+1
			// holds the state from flags[i+14]. For example, i = 3 fills rows 6 and 7 and reads
			// flags[17].
			for (int i=0;i<14;++i){
				addItem (23, i << 1, menuLabels[44 + i], (char[][])null, -1);
				addItem (23, (i << 1) + 1, menuLabels[flags[i+14]? 28: 29], (char[][])null, -1);
			}
			return newScreen ();
		case 24: {
			char [][] values = new char [3][];
			// All three values and the title use the same langIndex, which must be a valid index
			// into thresholds and must also stay in range after the offsets 93 and 44 are added.
			values[0] = getText (93 + langIndex, lines, 1);
			values[1] = compact? menuLabels[27]: menuLabels[26];
			values[2] = new StringBuffer ().append ("").append (thresholds[langIndex]).toString ().toCharArray ();
			return buildDialog (24, -10, menuLabels[44+langIndex], lines, 1, 92, values, 23);
		}
		case 25: {
			char [][] noArgs = (char [][])null;
			setControls (23, -11, getText (71, lines, 1), -1, 7, null, backCommand);
			addItem (25, 0, getText (107, lines, 1), noArgs, -1);
			addItem (25, 1, new StringBuffer ().append ("").append (bonusCounts[1]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 2, getText (108, lines, 1), noArgs, -1);
			addItem (25, 3, new StringBuffer ().append ("").append (bonusCounts[2]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 4, getText (109, lines, 1), noArgs, -1);
			// The percentage is the whole-number share of bonusCounts[1] in the pair, rounded
			// down: 1 and 2 give 33%. A zero total shows "0%" instead of dividing.
			// bonusCounts[1]*100 must fit in an int.
			String share = (bonusCounts[1] + bonusCounts[2] != 0? new StringBuffer ().append ("").append ((bonusCounts[1]*100)/(bonusCounts[1] + bonusCounts[2])).append ("%").toString (): "0%");
			addItem (25, 5, share.toCharArray (), noArgs, -1);
			addItem (25, 6, getText (110, lines, 1), noArgs, -1);
			addItem (25, 7, new StringBuffer ().append ("").append (bonusCounts[3]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 8, getText (111, lines, 1), noArgs, -1);
			addItem (25, 9, new StringBuffer ().append ("").append (bonusCounts[4]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 10, getText (112, lines, 1), noArgs, -1);
			String share2 = (bonusCounts[3] + bonusCounts[4] != 0? new StringBuffer ().append ("").append ((bonusCounts[3]*100)/(bonusCounts[3] + bonusCounts[4])).append ("%").toString (): "0%");
			addItem (25, 11, share2.toCharArray (), noArgs, -1);
			addItem (25, 12, getText (113, lines, 1), noArgs, -1);
			addItem (25, 13, new StringBuffer ().append ("").append (bonusCounts[5]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 14, getText (114, lines, 1), noArgs, -1);
			addItem (25, 15, new StringBuffer ().append ("").append (bonusCounts[6]).toString ().toCharArray (), noArgs, -1);
			addItem (25, 16, getText (115, lines, 1), noArgs, -1);
			id = 25;
			row = 17;
			// The final row shows count over mode, for example "3/5".
			text = new StringBuffer ().append ("").append (count).append ("/").append (mode).toString ().toCharArray ();
			break;
		}
		case 26:
			id = 26;
			setControls (26, -3, null, -1, 8, cmdOk, cancelCommand);
			row = 0;
			text = getText (91, lines, 1);
			break;
		default:
			if (!isTrial ()) {
				return current;
			}
			switch (screenId) {
			case 27: {
				// cmdThird is offered only while cursor is not -1.
				setControls (27, -3, null, -3, (cursor != -1? -1: -3), null, cursor == -1? null: cmdThird);
				addItem (27, 0, menuLabels[58], getSuffixLines (false), -1);
				GameText screen = newScreen ();
				screen.setTop (60000);
				screen.setSpacing (100);
				return screen;
			}
			case 28:
				setControls (28, -2, getText (141, lines, 1), -1, -3, cmdBack, backCommand);
				id = 28;
				row = 1;
				addItem (28, 0, new StringBuffer ().append (new String (getText (117, lines, 1))).append (" ").append (new String (getSuffix (true))).toString ().toCharArray (), (char[][])null, -1);
				text = getText (142, lines, 1);
				break;
			case 29: {
				setControls (29, -2, getText (140, lines, 1), -1, -3, cmdBack, backCommand);
				int textId;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					textId = 119;
				} else if (getGameCode ().equals ("CNG")) {
					textId = 118;
				} else {
					textId = 156;
				}
				addItem (29, 0, getText (textId, lines, 1), (char[][])null, -1);
				id = 29;
				row = 1;
				text = getText (142, lines, 1);
				break;
			}
			case 30: {
				editMode = 12;
				// Games other than CNG, SPR and NXT get a two-row screen with the selection on
				// index 0. CNG, SPR and NXT also show answerChars in rows 3 and 4.
				if (!getGameCode ().equals ("CNG") && !getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT")) {
					char [] shown = emptyChars;
					if (!isComplete ()){
						char [] grown = new char [shown.length + 1];
						System.arraycopy (shown, 0, grown, 0, shown.length);
						grown[grown.length - 1] = '_';
						shown = grown;
					}
					char [] title = getText (120, lines, 1);
					setControls (30, -4, title, -1, -1, emptyChars.length != 0? cmdLeft: null, emptyChars.length == 0? backCommand: cmdAlt);
					addItem (30, 1, getText (121, lines, 1), (char[][])null, -1);
					addItem (30, 2, shown, (char[][])null, -1);
					GameText screen = newScreen ();
					screen.setSelection (0);
					return screen;
				}
				char [] shown = emptyChars;
				if (!isComplete ()){
					char [] grown = new char [shown.length + 1];
					System.arraycopy (shown, 0, grown, 0, shown.length);
					grown[grown.length - 1] = '_';
					shown = grown;
				}
				char [] subject = answerChars;
				char [] title = getText (120, lines, 1);
				char [][] noArgs = (char [][])null;
				setControls (30, -4, title, -1, -1, emptyChars.length != 0? cmdBack: null, emptyChars.length == 0? backCommand: cmdAlt);
				addItem (30, 1, getText (121, lines, 1), noArgs, -1);
				if (shown.length == 0) {
					shown = new char [0];
				}
				addItem (30, 2, shown, noArgs, -1);
				addItem (30, 3, getText (122, lines, 1), noArgs, -1);
				if (subject.length == 0) {
					subject = new char [0];
				}
				addItem (30, 4, subject, noArgs, -1);
				return newScreen ();
			}
			case 31: {
				if (!getGameCode ().equals ("CNG") && !getGameCode ().equals ("SPR") && !getGameCode ().equals ("NXT")) {
					return current;
				}
				char [] source = answerChars;
				// The answer always gets a trailing '_' here, even when it is empty, so an empty
				// answer shows as "_".
				char [] subject = new char [source.length + 1];
				System.arraycopy (source, 0, subject, 0, source.length);
				subject[subject.length - 1] = '_';
				char [] shown = emptyChars;
				char [] title = getText (120, lines, 1);
				char [][] noArgs = (char [][])null;
				setControls (31, -5, title, -1, -1, answerChars.length == 0? null: cmdBack, answerChars.length != 0? cmdAlt: backCommand);
				addItem (31, 1, getText (121, lines, 1), noArgs, -1);
				if (shown.length == 0) {
					shown = new char [0];
				}
				addItem (31, 2, shown, noArgs, -1);
				addItem (31, 3, getText (122, lines, 1), noArgs, -1);
				if (subject.length == 0) {
					subject = new char [0];
				}
				addItem (31, 4, subject, noArgs, -1);
				GameText screen = newScreen ();
				screen.setSelection (3);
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
				setControls (32, -3, null, -2, -3, cmdLeft, null);
				id = 32;
				break;
			case 33: {
				setControls (33, -3, null, -2, -3, cmdLeft, null);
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
				addItem (33, 0, getText (textId, lines, 1), (char[][])null, -1);
				return newScreen ();
			}
			case 34:
				id = 34;
				setControls (34, -3, null, -2, -3, cmdLeft, backCommand);
				text = messageText;
				row = 0;
				break;
			case 35: {
				int lastText;
				// IPC fills only rows 5 to 8, while the other games fill rows 0 to 8; every game
				// ends with row 9.
				if (getGameCode ().equals ("IPC")) {
					char [][] noArgs = (char [][])null;
					setControls (35, -2, getText (136, lines, 1), -2, 40, cmdBack, backCommand);
					addItem (35, 5, getText (159, lines, 1), noArgs, -1);
					addItem (35, 6, getText (160, lines, 1), noArgs, -1);
					addItem (35, 7, getText (161, lines, 1), noArgs, -1);
					lastText = 163;
					addItem (35, 8, getText (162, lines, 1), noArgs, -1);
				} else if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					setControls (35, -2, getText (136, lines, 1), -2, 40, cmdBack, backCommand);
					char [][] noArgs = (char [][])null;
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
					char [][] noArgs = (char [][])null;
					setControls (35, -2, getText (136, lines, 1), -2, 40, cmdBack, backCommand);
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
				addItem (35, 9, getText (lastText, lines, 1), (char[][])null, -1);
				GameText screen = newScreen ();
				// Only CNG starts with the selection on index 5.
				if (getGameCode ().equals ("CNG")) {
					screen.setSelection (5);
				}
				return screen;
			}
			case 36: {
				// The text id is firstText plus the selected row, so SPR and NXT row 2 gives 166,
				// and IPC rows 5 to 8 give 159 to 162.
				int topic = selectedTopic;
				int firstText;
				if (getGameCode ().equals ("SPR") || getGameCode ().equals ("NXT")) {
					firstText = 164;
				} else if (getGameCode ().equals ("IPC")) {
					firstText = 159;
					// the IPC topic list starts at row 5
					topic -= 5;
				} else {
					firstText = 145;
				}
				args = new char [1][];
				args[0] = getText (firstText + topic, lines, 1);
				setControls (36, -3, null, -2, 35, cmdSecond, backCommand);
				id = 36;
				row = 0;
				text = getText (137, lines, 1);
				break;
			}
			case 37:
				setControls (37, -3, null, -2, -3, cmdSecond, backCommand);
				row = 0;
				id = 37;
				text = getText (138, lines, 1);
				break;
			case 38:
				id = 38;
				setControls (38, -3, null, -2, -3, cmdLeft, backCommand);
				row = 0;
				text = getText (133, lines, 1);
				break;
			case 39: {
				if (scoreBoard.entryCount != 0) {
					setControls (39, -9, getText (132, lines, 1), -3, 40, null, backCommand);
					int entryTotal = scoreBoard.entryCount;
					StringBuffer buffer = new StringBuffer ();
					for (int i=0;i<entryTotal;++i){
						buffer.setLength (0);
						buffer.append (i + 1);
						buffer.append (". ");
						buffer.append (scoreBoard.entryNames[i]);
						char [] line = buffer.toString ().toCharArray ();
						// Entry i uses two rows: its numbered name on row 2*i and its score on row
						// 2*i+1.
						int itemRow = i << 1;
						// long names are cut and end with an ellipsis
						StringBuffer clipped = new StringBuffer ();
						// A line longer than 15 chars keeps its first 15 - ELLIPSIS_LENGTH chars
						// and then the ellipsis; a line of 15 chars or fewer is kept whole.
						if (line.length > 15) {
							clipped.append (line, 0, 15 - GameText.ELLIPSIS_LENGTH);
							clipped.append (GameText.ELLIPSIS);
						} else if (line.length > 0) {
							clipped.append (line, 0, line.length);
						}
						addItem (39, itemRow, clipped.toString ().toCharArray (), (char[][])null, -1);
						buffer.setLength (0);
						buffer.append (scoreBoard.entryScores[i]);
						addItem (39, (i << 1) + 1, buffer.toString ().toCharArray (), (char[][])null, -1);
					}
				} else {
					setControls (39, -9, getText (132, lines, 1), -3, 40, null, backCommand);
					addItem (39, 0, getText (139, lines, 1), (char[][])null, -1);
				}
				char [][] values;
				char [] footer;
				// A position of 0 selects footer 175 with no arguments; any other position is
				// passed as an argument to footer 174.
				if (scoreBoard.position != 0) {
					values = new char [1][];
					values[0] = new StringBuffer ().append ("").append (scoreBoard.position).toString ().toCharArray ();
					footer = getText (174, lines, 1);
				} else {
					footer = getText (175, lines, 1);
					values = (char [][])null;
				}
				// The footer goes into bodyLines, wrapped to wrapWidth, rather than becoming an
				// item.
				bodyLines = wrapText (font, footer, wrapWidth, values);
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
				char [][] noArgs = (char [][])null;
				setControls (40, -2, getText (textId, lines, 1), -2, 5, cmdBack, backCommand);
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
				setControls (41, -3, null, -2, -3, cmdLeft, backCommand);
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
				for (int i=0;i<entries.size ();++i){
					String entry = (String)entries.elementAt (i);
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
				setControls (48, -3, null, -2, -3, cmdLeft, null);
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
}
