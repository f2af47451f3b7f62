package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
  public volatile boolean running;
  public static final boolean[] achievements;
  private static int playerNameIndex;
  private static String[] playerPhrases;
  private static int splitFrame;
  private static int splitTimer;
  private static int compareStep;
  private static int listMode;
  private static int listTop;
  private static int rowHeight;
  private static int selectedStat;
  private static int roundCount;
  private static String[] winnerPhrases;
  private static String[] bonusPhrases;
  private static int targetPoints;
  private static int displayedPoints;
  private static boolean progressChanged;
  private static boolean messageMode;
  public static String statusText;
  public static int[] roundRewards;
  public static int currentFrame;
  public static boolean gameOver;
  public static int[] stats;
  public static int beatenMask;
  public static int lastLevel;
  public static boolean challengeMode;
  public static int unlockedLevel;
  public static int currentLevel;
  public static int pendingState;
  public static int[] levelTargets;
  public static String[] levelTexts;
  public static int menuIndex;
  public static boolean optionEnabled;
  public static long startTime;
  public static boolean altUnits;
  public static boolean soundOn;
  public static int gameMode;
  public static int totalScore;
  public static int scoreBase;
  public static byte[] modeTypes;
  public static int comboCount;
  public static int[] modeTimes;
  public static int selectedCharacter;
  public static boolean[] levelFlags;
  public static int bestResult;
  public static boolean[] seenHints;
  public static int state;
  public static short[] scoreDetails;
  private String footerText;
  private int contentWidth;
  private int[] timers;
  private int[] playerInfo;
  private String headerText;
  private char[][] headerArgs;
  private String bodyText;
  private char[][] bodyArgs;
  private boolean showPortrait;
  private boolean showName;
  private boolean timedIntro;
  private String nameText;
  private int centerX;
  private int compareStage;
  private int areaTop;
  private int areaBottom;
  private int scrollOffset;
  private int visibleRows;
  private int[] listItems;
  private int selectedIndex;
  private int itemCount;
  private Engine splitAnimation;
  private boolean introRunning;
  private int introFrame;
  private boolean introDone;
  private int roundIndex;
  private boolean roundStarted;
  private int selectedRecord;
  private int portraitId;
  private int portraitFrame;
  private int duelStep;
  private int highlightIndex;
  private boolean playerTurn;
  private int[] leftResults;
  private int[] rightResults;
  private char[][] leftLines;
  private char[][] rightLines;
  private int turn;
  private int duelRound;
  private boolean shortMatch;
  private int winner;
  private char[][] texts;
  public Object leftCommand;
  public Object rightCommand;
  public char[][] systemTexts;
  public Engine font;
  public Object okCommand;
  public Object backCommand;
  public Object acceptCommand;
  public Object declineCommand;
  public Object menuCommand;
  public Object deleteCommand;
  public Object abortCommand;
  public int screenWidth;
  public int screenHeight;
  public boolean requestPending;
  public ScoreClient scoreService;
  public GameScreen listener;
  public char[] errorMessage;
  public int pendingRecordId;
  public String pendingRecordData;
  public int pendingScore;
  public int maxNameLength;
  public char[] nameBuffer;
  public Object activeLeftCommand;
  public Object activeRightCommand;

  /**
   * Switches to screen state newWhat, or to the queued pendingState, and sets up its texts,
   * portrait, timers and commands. State 21 starts a level instead; negative states are online
   * dialogs.
   */
  public void enterMenu(int newWhat) {
    // state still holds the previous screen here. Leaving list states 9 or 15 drops their list
    // before the new state is set.
    switch (state) {
      case 9:
      case 15:
        listItems = null;
        break;
      default:
        break;
    }
    // a queued state replaces the requested one
    if (pendingState != -1) {
      // Taking the queued state also sets timers[1] to -1 and clears pendingState, so the queued
      // state is used only once.
      timers[1] = -1;
      newWhat = pendingState;
      pendingState = -1;
    }
    char[][] noArgs = (char[][]) null;
    // Everything shown is reset before the per-state setup, so each state sets only what it uses.
    // By default the left command is empty and the right one is menuCommand.
    state = newWhat;
    showPortrait = false;
    showName = false;
    portraitId = -1;
    portraitFrame = 0;
    headerText = null;
    headerArgs = noArgs;
    bodyText = null;
    this.bodyArgs = noArgs;
    nameText = null;
    leftCommand = null;
    rightCommand = menuCommand;
    if (newWhat != 21) {
      if (newWhat == 18) {
        // achievements list
        headerText = new String(systemTexts[41]);
        leftCommand = okCommand;
        areaTop = 2;
        // With a null first argument the call is used only for its return value. That value is the
        // height the title takes and is added to areaTop.
        areaTop += drawTitle(null, 4, 2, contentWidth, false, headerText, noArgs, true, -1);
        areaTop += 2;
        areaTop += font.getCharWidth(systemTexts[37][0]) + 2;
        areaBottom = screenHeight - (font.getCharWidth(systemTexts[38][0]) + 2);
        int entryHeight = drawLabel(null, 4, 0, contentWidth, false, new String(systemTexts[44]), new String(systemTexts[28]));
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
        scrollOffset = 0;
        int index = 0;
        selectedIndex = 0;
        // Two passes, count then fill, so listItems is exactly as long as the unlocked count, in
        // ascending achievement order, and empty when none are unlocked. achievements needs at
        // least 14 entries.
        for (; index < 14; index++) {
          if (achievements[index]) {
            unlockedCount++;
          }
        }
        int slot = 0;
        int achievement = 0;
        listItems = new int[unlockedCount];
        for (; achievement < 14; achievement++) {
          if (achievements[achievement]) {
            listItems[slot] = achievement;
            slot++;
          }
        }
      } else {
        // gameMode must be a valid index into modeTypes. Only types 0, 1 and 3 configure screens;
        // other types keep the reset values.
        switch (modeTypes[gameMode]) {
          case 0:
            switch (newWhat) {
              case 1:
              case 2:
                {
                  Object leftAction;
                  if (newWhat != 1) {
                    maxNameLength = 8;
                    headerText = new String(systemTexts[43]);
                    selectedRecord = Engine.getRecordValue(0, 2);
                    portraitId = 0 + selectedRecord;
                    maxNameLength = 8;
                    char[] name = this.nameBuffer;
                    if (!isNameFull()) {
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
                    if (nameText.length() <= 1 && !isNameFull()) {
                      backAction = this.backCommand;
                    } else {
                      backAction = deleteCommand;
                    }
                    rightCommand = backAction;
                    // OK appears only once nameBuffer holds at least two characters.
                    if (this.nameBuffer.length <= 1) {
                      leftAction = null;
                    } else {
                      leftAction = okCommand;
                    }
                  } else {
                    headerText = new String(getText(194, texts, 2));
                    selectedRecord = selectedCharacter;
                    portraitId = 0 + Engine.characterPortraits[selectedRecord];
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
            switch (newWhat) {
              case 0:
                timers[0] = 5000;
                leftCommand = getText(199, texts, 2);
                bodyText = new String(getText(178, texts, 2));
                if (challengeMode) {
                  timers[0] = 5000;
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(levelTexts[currentLevel]).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!altUnits ? 26 : 27, systemTexts, 0);
                }
                progressChanged = true;
                break;
              case 1:
                timers[0] = 2000;
                bodyText = new String(getText(179, texts, 2));
                this.bodyArgs = new char[1][];
                this.bodyArgs[0] = new String(new StringBuffer().append("").append(gameMode).toString())
                    .toCharArray();
                break;
              case 2:
                if (timedIntro) {
                  timers[2] = 2000;
                }
                showPortrait = true;
                showName = true;
                portraitId = playerInfo[0];
                portraitFrame = 1;
                nameText = Engine.stringTable[playerNameIndex + 0];
                Engine.startDuel();
                introFrame = 0;
                introRunning = true;
                introDone = false;
                break;
              case 3:
                {
                  progressChanged = true;
                  onRoundWon();
                  timers[0] = 4000;
                  leftCommand = okCommand;
                  showPortrait = true;
                  showName = true;
                  portraitId = playerInfo[0];
                  portraitFrame = 1;
                  nameText = Engine.stringTable[playerNameIndex + 0];
                  Engine.addRecordValue(0, 8, 1);
                  roundIndex++;
                  // After the last round (roundIndex reaching roundCount), the reward comes from
                  // roundRewards[roundIndex - 1]; roundCount 3 gives roundRewards[2]. The counter
                  // then restarts and state 2 is entered again. That nested call resets and
                  // replaces everything set above.
                  if (roundIndex == roundCount) {
                    achievements[3] = true;
                    applyReward(Engine.addRecordValue(0, 6, roundRewards[roundIndex - 1]), true);
                    roundIndex = 0;
                    enterMenu(2);
                    break;
                  }
                  bodyText = new String(getText(180, texts, 2));
                  roundStarted = false;
                  break;
                }
              case 4:
                {
                  showPortrait = true;
                  showName = true;
                  timers[0] = 1000;
                  portraitId = playerInfo[0];
                  portraitFrame = 1;
                  nameText = Engine.stringTable[playerNameIndex + 0];
                  // Achievement 12 is set when the loss comes on the final round.
                  if (roundIndex + 1 == roundCount) {
                    achievements[12] = true;
                  }
                  onRoundLost();
                  progressChanged = true;
                  Engine.addRecordValue(0, 7, 1);
                  roundIndex = 0;
                  bodyText = new String(getText(182, texts, 2));
                  break;
                }
              case 6:
                {
                  timers[0] = 4000;
                  Engine.addTimeBonus(modeTimes[gameMode] / 1000);
                  // Points are added to totalScore before Engine.resetRound() runs. The time bonus
                  // uses integer division by 1000; for example, 90500 gives 90.
                  totalScore += Engine.getPoints();
                  Engine.resetRound();
                  bodyText = new String(getText(196, texts, 2));
                  this.bodyArgs = new char[3][];
                  this.bodyArgs[0] = getText(!altUnits ? 26 : 27, systemTexts, 0);
                  this.bodyArgs[1] = new String(new StringBuffer().append("").append(Engine.getRecordValue(0, 6)).toString())
                      .toCharArray();
                  this.bodyArgs[2] = bonusPhrases[nextRandom(bonusPhrases.length)].toCharArray();
                  break;
                }
              case 7:
                timers[0] = 2000;
                bodyText = new String(getText(183, texts, 2));
                break;
              case 8:
                loadImage(4, "/splitlong", false);
                splitAnimation = new Engine(4, false, false);
                splitFrame = 0;
                splitTimer = 0;
                break;
              case 9:
              case 15:
                {
                  String title;
                  if (newWhat != 15) {
                    leftCommand = getText(199, texts, 2);
                    title = new String(getText(197, texts, 2));
                  } else {
                    leftCommand = okCommand;
                    title = new String(getText(185, texts, 2));
                  }
                  headerText = title;
                  bodyText = new String(getText(198, texts, 2));
                  displayedPoints = 0;
                  areaTop = 2;
                  areaTop += drawTitle(null, 4, 2, contentWidth, false, headerText, noArgs, true, -1);
                  areaTop += 4;
                  areaTop += drawLabel(null, 4, 0, contentWidth, false, bodyText,
                      new StringBuffer().append("").append(displayedPoints).toString());
                  areaTop += 2;
                  areaTop += font.getCharWidth(systemTexts[37][0]) + 2;
                  areaBottom = screenHeight - font.getCharWidth(systemTexts[38][0]);
                  int points;
                  if (newWhat == 15) {
                    listMode = 2;
                    // In state 15 the player gets achievement 1 when the best record is theirs.
                    // Otherwise timers[0] is set to 2000.
                    playerTurn = Engine.isPlayer(Engine.selectBestRecord());
                    if (playerTurn) {
                      achievements[1] = true;
                    }
                    listItems = Engine.findMostCommonIndexes();
                    highlightIndex = -1;
                    if (!playerTurn) {
                      timers[0] = 2000;
                    }
                    selectedIndex = 0;
                    points = Engine.getPoints();
                  } else {
                    listMode = 0;
                    playerTurn = true;
                    listItems = Engine.listAllRecords();
                    // State 9 starts on the last record, and its list is drawn one row (rowHeight
                    // + 2) above areaTop.
                    selectedIndex = listItems.length - 1;
                    points = 0;
                  }
                  targetPoints = points;
                  scrollOffset = selectedIndex;
                  itemCount = listItems.length;
                  displayedPoints = targetPoints;
                  // Row height is measured from the first entry, so listItems must hold at least
                  // one record here.
                  rowHeight = drawMenuItem(null, 4, 0, contentWidth, false, listItems[0], "NAME", 0, 0, 0);
                  int areaHeight = areaBottom - areaTop;
                  int entryHeight = rowHeight;
                  visibleRows = areaHeight / entryHeight;
                  // Drops a single row when the gaps push the rows past the area. Example:
                  // areaHeight 100 and rowHeight 24 give 4 rows, 96 + 6 = 102, so 3 rows are kept.
                  if (entryHeight * visibleRows + 2 * (visibleRows - 1) > areaHeight) {
                    visibleRows--;
                  }
                  areaBottom = areaTop + (visibleRows * (rowHeight + 2) - 2);
                  selectedRecord = listItems[selectedIndex];
                  int top;
                  if (newWhat != 15) {
                    top = areaTop - (rowHeight + 2);
                  } else {
                    top = areaTop;
                  }
                  listTop = top;
                  // records holds 9 ints per entry. This code reads offset 0 as a stringTable
                  // index for the name, offset 2 as the portrait id and offset 6 for selectedStat.
                  selectedStat = Engine.records[selectedRecord * 9 + 6];
                  break;
                }
              case 10:
                {
                  compareStep = 0;
                  centerX = screenWidth >> 1;
                  timers[0] = 2000;
                  compareStage = 1;
                  selectedRecord = 0;
                  leftCommand = getText(Engine.isPlayer(Engine.recordOrder[selectedRecord]) ? 199 : 200, texts, 2);
                  // The header is set only when the first record is the best or the worst;
                  // otherwise it stays null from the reset.
                  if (Engine.selectBestRecord() != selectedRecord) {
                    if (Engine.selectWorstRecord() == selectedRecord) {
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
                  int[] ranking = Engine.findMostCommonIndexes();
                  String name = Engine.stringTable[Engine.records[ranking[0] * 9 + 0]];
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
                  selectedIndex = 0;
                  int[] ranking = Engine.findMostCommonIndexes();
                  nameText = Engine.stringTable[Engine.records[ranking[0] * 9 + 0]];
                  portraitId = 0 + Engine.records[ranking[0] * 9 + 2];
                  portraitFrame = Engine.idleFrames[0];
                  headerText = Engine.stringTable[Engine.records[ranking[0] * 9 + 0]];
                  bodyText = winnerPhrases[nextRandom(winnerPhrases.length)];
                  break;
                }
              case 14:
                leftCommand = okCommand;
                headerText = new String(getText(185, texts, 2));
                bodyText = new String(getText(184, texts, 2));
                this.bodyArgs = new char[1][];
                this.bodyArgs[0] = Engine.stringTable[Engine.records[Engine.selectBestRecord() * 9 + 0]].toCharArray();
                break;
              case 16:
                endGame();
                timers[0] = 500;
                selectedIndex = 0;
                nameText = Engine.stringTable[playerNameIndex];
                portraitId = playerInfo[0];
                portraitFrame = Engine.idleFrames[0];
                headerText = new String(getText(189, texts, 2));
                headerArgs = new char[1][];
                headerArgs[0] = Engine.stringTable[playerNameIndex].toCharArray();
                bodyText = playerPhrases[nextRandom(playerPhrases.length)];
                break;
              case 17:
                gameOver = true;
                leftCommand = okCommand;
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(187, texts, 2));
                break;
              case 19:
                {
                  headerText = new String(getText(42, systemTexts, 0));
                  bodyText = levelTexts[currentLevel];
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(new String(getText(205, texts, 2))).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!altUnits ? 26 : 27, systemTexts, 0);
                  leftCommand = okCommand;
                  selectedIndex = -1;
                  timers[0] = 3000;
                  portraitId = 0 + Engine.records[2];
                  portraitFrame = Engine.cheerFrames[0];
                  break;
                }
              case 20:
                {
                  headerText = new String(getText(42, systemTexts, 0));
                  bodyText = levelTexts[currentLevel];
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").toString();
                  bodyText = new StringBuffer().append(bodyText).append(new String(getText(206, texts, 2))).toString();
                  this.bodyArgs = new char[1][];
                  this.bodyArgs[0] = getText(!altUnits ? 26 : 27, systemTexts, 0);
                  leftCommand = okCommand;
                  selectedIndex = -1;
                  portraitId = 0 + Engine.records[2];
                  portraitFrame = Engine.idleFrames[0];
                  timers[0] = 3000;
                  break;
                }
              default:
                break;
            }
            break;
          case 3:
            switch (newWhat) {
              case 0:
                timers[0] = 3000;
                bodyText = new String(getText(190, texts, 2));
                progressChanged = true;
                break;
              case 1:
                {
                  int index = 0;
                  timers[0] = 3000;
                  int rightWins = 0;
                  int leftWins = 0;
                  for (; index < this.leftResults.length; index++) {
                    if (this.leftResults[index] > 0) {
                      leftWins++;
                    }
                  }
                  for (int k = 0; k < this.rightResults.length; k++) {
                    if (this.rightResults[k] > 0) {
                      rightWins++;
                    }
                  }
                  // a side that can no longer catch up decides the winner early
                  int rightRemaining = 5 - duelRound;
                  int leftRemaining;
                  if (turn != 0) {
                    leftRemaining = rightRemaining - 1;
                    rightRemaining--;
                  } else {
                    leftRemaining = rightRemaining - 1;
                  }
                  if (leftWins + leftRemaining < rightWins) {
                    winner = 1;
                  }
                  if (rightWins + rightRemaining < leftWins) {
                    winner = 0;
                  }
                  // The round number advances only after right's turn, so states 3 and 4 write
                  // results[duelRound] once per side per round.
                  if (turn != 0) {
                    turn = 0;
                    duelRound++;
                  } else {
                    turn = 1;
                  }
                  // Fresh empty display lines for each side: 6 in a full match, 2 when shortMatch
                  // is set.
                  leftLines = new char[!shortMatch ? 6 : 2][];
                  for (int k = 0; k < leftLines.length; k++) {
                    leftLines[k] = "".toCharArray();
                  }
                  rightLines = new char[!shortMatch ? 6 : 2][];
                  for (int k = 0; k < rightLines.length; k++) {
                    rightLines[k] = "".toCharArray();
                  }
                  break;
                }
              case 2:
                Engine.startDuel();
                playerTurn = Engine.isPlayer(turn);
                duelStep = 0;
                if (!playerTurn) {
                  timers[0] = 3000;
                }
                nameText = Engine.stringTable[Engine.records[turn * 9 + 0]];
                introFrame = 0;
                introRunning = true;
                introDone = false;
                break;
              case 3:
                {
                  timers[0] = 3000;
                  playerTurn = Engine.isPlayer(turn);
                  // Progress is updated only on the player's turns.
                  if (playerTurn) {
                    onRoundWon();
                    progressChanged = true;
                  }
                  nameText = Engine.stringTable[Engine.records[turn * 9 + 0]];
                  portraitId = 0 + Engine.records[turn * 9 + 2];
                  portraitFrame = 1;
                  // A win stores 1 and a loss stores -1 at duelRound. State 1 counts only values
                  // above 0 as wins.
                  int[] results = turn == 0 ? this.leftResults : this.rightResults;
                  results[duelRound] = 1;
                  bodyText = new String(getText(181, texts, 2));
                  break;
                }
              case 4:
                {
                  timers[0] = 3000;
                  playerTurn = Engine.isPlayer(turn);
                  if (playerTurn) {
                    onRoundLost();
                    progressChanged = true;
                  }
                  nameText = Engine.stringTable[Engine.records[turn * 9 + 0]];
                  portraitId = 0 + Engine.records[turn * 9 + 2];
                  portraitFrame = 1;
                  int[] results = turn != 0 ? this.rightResults : this.leftResults;
                  results[duelRound] = -1;
                  bodyText = new String(getText(182, texts, 2));
                  break;
                }
              case 5:
                comboCount = 0;
                endGame();
                gameOver = true;
                timers[0] = 3000;
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(204, texts, 2));
                break;
              case 6:
                leftCommand = okCommand;
                selectedIndex = 0;
                nameText = Engine.stringTable[Engine.records[0]];
                portraitId = 0 + Engine.records[2];
                portraitFrame = Engine.idleFrames[0];
                headerText = new String(getText(188, texts, 2));
                bodyText = new String(getText(193, texts, 2));
                timers[0] = 500;
                break;
              case 7:
                {
                  comboCount = 0;
                  timers[0] = 500;
                  leftCommand = okCommand;
                  selectedIndex = 0;
                  nameText = Engine.stringTable[Engine.records[winner * 9 + 0]];
                  portraitId = 0 + Engine.records[winner * 9 + 2];
                  portraitFrame = Engine.cheerFrames[0];
                  headerText = new String(getText(191, texts, 2));
                  bodyText = new String(getText(192, texts, 2));
                  this.bodyArgs = new char[4][];
                  this.bodyArgs[0] = getText(!altUnits ? 26 : 27, systemTexts, 0);
                  // Argument 1 is this match's score, totalScore - scoreBase, and argument 3 is
                  // the running total; both follow the same label text.
                  this.bodyArgs[1] = Integer.toString(totalScore - scoreBase).toCharArray();
                  this.bodyArgs[2] = this.bodyArgs[0];
                  this.bodyArgs[3] = Integer.toString(totalScore).toCharArray();
                  int score = totalScore;
                  if (challengeMode) {
                    int target = levelTargets[currentLevel];
                    int next;
                    // A target of zero or less always passes. A pass unlocks the next level only
                    // when this was the highest unlocked one and unlockedLevel has not passed
                    // lastLevel, so it can reach lastLevel + 1. The next state goes into
                    // pendingState, which the next enterMenu call takes: 20 after a miss, 19 after
                    // a pass.
                    if (target > 0 && score < target) {
                      next = 20;
                    } else {
                      if (currentLevel == unlockedLevel && unlockedLevel <= lastLevel) {
                        unlockedLevel++;
                      }
                      next = 19;
                    }
                    pendingState = next;
                  }
                  int opponentId = Engine.records[winner * 9 + 2];
                  if (!challengeMode) {
                    int matchScore = totalScore - scoreBase;
                    // stats[6] keeps the best single match score and stats[1] counts these
                    // results. Both are saved only outside challenge mode.
                    if (matchScore > stats[6]) {
                      stats[6] = matchScore;
                    }
                    stats[1]++;
                    // Sets one bit per id taken from records[winner * 9 + 2]. 1023 is bits 0 to 9,
                    // so achievement 4 needs all ten ids 0 to 9 and no other bit set.
                    beatenMask |= 1 << opponentId;
                    if (beatenMask == 1023) {
                      achievements[4] = true;
                    }
                    saveStats();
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
      // -99 cannot index modeTypes, so it is replaced with 0 before the level starts.
      if (gameMode == -99) {
        gameMode = 0;
      }
      startLevel(-1);
      rightCommand = null;
      changeScreen(3);
    }
    // Runs after the per-mode setup for every state, so the negative online states can override
    // commands set above. It is skipped while a request is pending.
    if (isOnlineEnabled() && !requestPending) {
      switch (newWhat) {
        case -4:
        case -3:
          {
            leftCommand = null;
            rightCommand = null;
            String message;
            if (newWhat != -4) {
              if (errorMessage == null) {
                message = new String(systemTexts[62]);
              } else {
                message = new String(errorMessage);
              }
            } else {
              message = new String(systemTexts[60]);
            }
            bodyText = message;
            scrollOffset = 0;
            // The shift binds after the addition, so twice the bar height is kept free (first
            // character width of systemTexts[37] plus 2). Example: screenHeight 208 and width 10
            // leave 208 - 24 = 184.
            int maxHeight = screenHeight - (font.getCharWidth(systemTexts[37][0]) + 2 << 1);
            itemCount = wrapText(font, bodyText.toCharArray(), contentWidth - 12, noArgs).length;
            // Lines of fontHeight + 1 each, less the last gap, plus 12 of padding to match the 12
            // taken off the wrap width. Example: 5 lines at font height 12 give 5*13 - 1 + 12 =
            // 76.
            int textHeight = itemCount * (font.getFontHeight() + 1) - 1 + 12;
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
              rows = itemCount;
            }
            visibleRows = rows;
            leftCommand = okCommand;
            rightCommand = null;
            messageMode = true;
            break;
          }
        case -2:
          {
            bodyText = new String(systemTexts[58]);
            this.bodyArgs = buildScoreArgs(true);
            rightCommand = abortCommand;
            int score = totalScore;
            // Details are slash-separated: stats 1 to 6, unlockedLevel, focus index, gameMode,
            // then every scoreDetails entry. Example: 2/0/1/0/0/350/3/0/1 followed by the details.
            StringBuffer buffer = new StringBuffer();
            buffer.append(stats[1]);
            buffer.append('/');
            buffer.append(stats[2]);
            buffer.append('/');
            buffer.append(stats[3]);
            buffer.append('/');
            buffer.append(stats[4]);
            buffer.append('/');
            buffer.append(stats[5]);
            buffer.append('/');
            buffer.append(stats[6]);
            buffer.append('/');
            buffer.append(unlockedLevel);
            buffer.append('/');
            buffer.append(getInstance().getFocusIndex());
            buffer.append('/');
            buffer.append(gameMode);
            for (int k = 0; k < scoreDetails.length; k++) {
              buffer.append('/');
              buffer.append(scoreDetails[k]);
            }
            String details = buffer.toString();
            // a pending record is resent instead of the new score
            if (pendingRecordId == -1) {
              storeLocalScore(score, details);
              scoreService.send(score, "", details, listener);
            } else {
              pendingScore = score;
              scoreService.send(pendingRecordId, "", pendingRecordData, listener);
            }
            // timers[0] gets 60000 here, far longer than any other state in this method sets.
            timers[0] = 60000;
            messageMode = false;
            break;
          }
        case -1:
          // Only the platform string "IPC" gets text and accept/decline here; elsewhere the reset
          // defaults stay.
          if (getPlatform().equals("IPC")) {
            bodyText = new String(systemTexts[63]);
            leftCommand = acceptCommand;
            rightCommand = declineCommand;
          }
          break;
        default:
          break;
      }
    }
    // Copied last so the active commands include changes from the online section.
    activeLeftCommand = leftCommand;
    activeRightCommand = rightCommand;
  }
}
