package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	public volatile boolean running;
	public static final boolean[] flags;
	private Object lock;
	private static int maxTileWidth;
	private static int bottomMargin;
	private static int overlayFrame;
	private static int bannerX;
	private static int revealMode;
	private static int listStartY;
	private static int fadeBase;
	private static int columnCount;
	private static int fadeAmount;
	private static int fadeStart;
	private static int fadeResult;
	private static boolean scrollPending;
	public static String debugText;
	public static int[] levelCodes;
	public static int counter;
	public static boolean coreStarted;
	public static int[] bonusArray;
	public static int level;
	public static boolean autoMode;
	public static short[] subLevels;
	public static boolean[] eventFlags;
	public static boolean[] itemFlags;
	public static boolean[] stageFlags;
	public static boolean active;
	public static boolean dirty;
	public static boolean endFlag;
	public static long inputValue;
	public static long lastTickTime;
	public static int menuIndexArr;
	public static int bulletCount;
	public static int centerX;
	public static byte[] menuOrder;
	public static int codeHigh;
	public static int sideMargin;
	public static int animSpeed;
	public static int bgOffsetX;
	public static int animFrame;
	public static int menuState;
	public static int firstVisible;
	private short[] cellData;
	private String errorText;
	private char[][] debugLines;
	private int cellCursor;
	private int columnWidth;
	private int[] itemScales;
	private String lastAction;
	private char[][] promptLines;
	private String hintText;
	private char[][] helpPages;
	private int bgOffset;
	private Image backgroundTile;
	private Image pedestalImage;
	private Image foregroundTile;
	private GameText[] items;
	private boolean showLevelColumn;
	private boolean hasHelp;
	private boolean blinkOn;
	private String currentItemText;
	private int columnStart;
	private int columnsNeeded;
	private int frameStep;
	private int leftBound;
	private int listBottom;
	private int listScroll;
	private int bottomBound;
	private int[] listItems;
	private int orderIndex;
	private int listSize;
	private GameText overlaySprite;
	private boolean choicesHidden;
	private int menuCursor;
	private int betIndex;
	private int headerY;
	private int[] itemYs;
	private boolean betHigh;
	private int currentItem;
	private int heldItem;
	private int heldItemFrame;
	private int[] choiceLines;
	private int[] choiceLinesB;
	private char[][] choiceText;
	private char[][] choiceTextB;
	private int choiceIndex;
	public Image backImage;
	public boolean drawFlag;
	public char[][] bodyLines;
	public int dialogIndex;
	public char[][] menuLabels;
	public GameText font;
	public Image splashImage;
	public Image fadeImage;
	public char[] titleChars;
	public char[] footerChars;
	public Image buttonImage;
	public int areaHeight;
	public int bottomMargin2;
	public int canvasHeight;
	public boolean gameOver;
	public GameText currentBox;
	public Object cachedData;
	public Object cachedResult;
	public GameText debugFont;

	/**
	 * Draws one frame according to peekState(). States 1-4 and 9-11 show a splash or progress bar,
	 * 5-7 and 12 show the current dialog box by its status, and 8 shows the game scene when
	 * dialogIndex is 1.
	 */
	public final void paint(Graphics g) {
		// The whole frame is drawn under lock, so state and layout fields cannot change halfway
		// through a paint by other code holding the same lock.
		synchronized (lock) {
			// The Graphics clip and setClipRegion are both reset each frame, so no earlier clip
			// carries over.
			g.setClip(0, 0, bottomMargin2, canvasHeight);
			setClipRegion(0, 0, bottomMargin2, canvasHeight);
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
					g.fillRect(0, 0, bottomMargin2, canvasHeight);
					if (buttonImage != null) {
						img = buttonImage;
						x = bottomMargin2 / 2 - buttonImage.getWidth() / 2;
						y = canvasHeight / 2;
						g.drawImage(img, x, y - buttonImage.getHeight() / 2,
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					if (state != 1) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, bottomMargin2, canvasHeight);
						img = backImage;
						x = bottomMargin2 / 2 - backImage.getWidth() / 2;
						y = canvasHeight / 2 - backImage.getHeight() / 2;
					} else {
						g.setColor(0xffffff);
						g.fillRect(0, 0, bottomMargin2, canvasHeight);
						img = splashImage;
						x = bottomMargin2 / 2 - splashImage.getWidth() / 2;
						y = canvasHeight / 2 - splashImage.getHeight() / 2;
					}
					g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
				}
				// -4096 means there is no progress value. Every state except 1 then skips the bar
				// entirely.
				int progress = getProgressAngle();
				if (progress == -4096 && state != 1) {
					break;
				}
				// progress bar, laid out in tenths of a percent of the screen
				int unit = (canvasHeight * 1000) / 100;
				int barY = (unit * 85) / 1000;
				int barHeight = (unit * 4) / 1000 + 0;
				int barTopY = barY + 1;
				int unitW = (bottomMargin2 * 1000) / 100;
				int barW = (unitW * 70) / 1000;
				int barX = (unitW * 15) / 1000;
				if (state != 1) {
					int labelIndex;
					if (state == 9) {
						labelIndex = 0;
					} else {
						labelIndex = 1;
					}
					char[] label = getLabel(labelIndex, menuLabels, 0);
					g.setColor(0xffffff);
					font.drawText(g, label, 0, label.length, bottomMargin2 / 2
							- font.measureText(label, 0, label.length) / 2, barY - font.getFrameHeight(),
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
				switch (dialog.getStatus()) {
				case -11:
				case -9:
				case -8:
				case -5:
				case -4:
				case -2: {
					int listTop = 0;
					drawBackground(g);
					int maxWidth = 0;
					if (dialog.getWords() != null
							&& dialog.getWords().length > 0
							&& dialog.getWords()[0].length > 0) {
						for (int k = 0; k < dialog.getWords().length; ++k) {
							if (font.measureText(dialog.getWords()[k], 0,
									dialog.getWords()[k].length) > maxWidth) {
								maxWidth = font.measureText(dialog.getWords()[k], 0,
										dialog.getWords()[k].length);
							}
						}
						// Subtraction binds tighter than the shift, so this is (width - maxWidth)
						// / 2, which centres the heading panel.
						int left = bottomMargin2 - maxWidth >> 1;
						// Each heading line takes frame height + 5, less the trailing gap, plus 4
						// of panel padding and a 2 gap. With 2 lines at height 12 this is 35,
						// while the panel itself is 33 high.
						listTop = dialog.getWords().length
								* (5 + font.getFrameHeight()) - 5 + 4 + 2;
						drawPanel(g, left - 6, 0, maxWidth + 12,
								dialog.getWords().length
										* (font.getFrameHeight() + 5) - 5 + 4, false);
						drawLines(g, font, dialog.getWords(), left, 2,
								maxWidth, 0, dialog.getWords().length, true, 5);
					}
					if (dialog.getCharData() != null) {
						int areaHeight = this.areaHeight;
						int col = bottomMargin2;
						int kind = dialog.getStatus();
						boolean isTwoCol;
						if (kind != -11 && kind != -9) {
							isTwoCol = false;
						} else {
							isTwoCol = true;
						}
						int lineH = font.getFrameHeight();
						int rowH = lineH + 4 + 2;
						int hintW = font.getCharWidth(menuLabels[37][0]);
						int itemCount = dialog.getCharData().length;
						int selected = dialog.getCursor();
						boolean moreBelow = false;
						boolean moreAbove = false;
						// In two-column forms each entry is a pair of charData rows, so the cursor
						// and count are halved into entry units. The loop below skips the second
						// row of each pair.
						if (isTwoCol) {
							selected >>= 1;
							itemCount >>= 1;
						}
						// When the entries do not fit, a band hintW high is taken off the top and
						// the bottom for the scroll markers, and the row count is recomputed from
						// what is left.
						int visibleRows = areaHeight / rowH;
						int listY = listTop + 2;
						if (itemCount > visibleRows) {
							listY += hintW;
							visibleRows = (areaHeight - hintW * 2) / rowH;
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
						int rowsTotal = dialog.getCharData().length;
						int selectedRow = dialog.getCursor();
						for (int r = 0; r < rowsTotal; r++) {
							char[][] rowLines = dialog.getCharData()[r];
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
							int boxW = bottomMargin2 * 90 / 100;
							int boxH = lineH * rowLines.length + 4;
							if (rowY >= listEnd) {
								break;
							}
							if (rowY >= listY) {
								int lineCount = rowLines.length;
								int lineY = rowY + 2;
								int li = 0;
								drawPanel(g, bottomMargin2 - boxW >> 1, rowY, boxW, boxH,
										highlight);
								int drawY = 0;
								while (li < lineCount) {
									char[] lineText = rowLines[li];
									int align;
									GameText lineFont;
									int lineX;
									int lineTextY;
									if (isTwoCol && r + 1 < dialog.getCharData().length) {
										align = Graphics.TOP | Graphics.LEFT;
										lineFont = font;
										lineX = (bottomMargin2 - boxW >> 1) + 6;
										lineTextY = lineY + 0;
									} else {
										lineTextY = lineY + 0;
										align = Graphics.TOP | Graphics.HCENTER;
										lineFont = font;
										lineX = bottomMargin2 >> 1;
									}
									drawY += lineH;
									li++;
									lineY += lineH;
									lineFont.drawText(g, lineText, 0, lineText.length, lineX, lineTextY,
											align);
								}
								if (isTwoCol && r + 1 < dialog.getCharData().length) {
									// the second row of a pair is shown at the right of the first
									char[] nextLine = dialog.getCharData()[r + 1][0];
									// The right text is placed 6 in from the right edge of the box
									// and centred vertically on the rows drawn. Buttons shift left
									// by animSpeed.
									int hintX = (bottomMargin2 >> 1) + (boxW >> 1) - 6;
									int hintY = rowY + 2 + (drawY - lineH >> 1);
									// A first character matching label 28 or 29 draws a button in
									// the two styles. Any other text is right-aligned at hintX.
									if (nextLine[0] == menuLabels[28][0]) {
										drawButton(g, 2, hintX - animSpeed, hintY + 0,
												new String(nextLine), false, false);
									} else if (nextLine[0] == menuLabels[29][0]) {
										drawButton(g, 2, hintX - animSpeed, hintY + 0,
												new String(nextLine), true, false);
									} else {
										int hintTextX = hintX - font.measureText(nextLine, 0,
												nextLine.length);
										font.drawText(g, nextLine, 0, nextLine.length, hintTextX,
												hintY + 0, Graphics.TOP | Graphics.LEFT);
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
						g.setClip(0, 0, bottomMargin2, canvasHeight);
						setClipRegion(0, 0, bottomMargin2, canvasHeight);
						int titleW = font.measureText(titleChars, 0, titleChars.length);
						int titleX = bottomMargin2 - titleW >> 1;
						if (moreAbove) {
							font.drawText(g, titleChars, 0, titleChars.length, titleX, listTop,
									Graphics.TOP | Graphics.LEFT);
						}
						if (moreBelow) {
							int footerY = canvasHeight - hintW / 2 - font.getFrameHeight();
							if (kind == -11) {
								footerY += 0;
							}
							if (kind == -9) {
								footerY = listY + listH + 0;
							}
							font.drawText(g, footerChars, 0, footerChars.length, titleX, footerY,
									Graphics.TOP | Graphics.LEFT);
						}
					}
					if (dialog.getStatus() == -9) {
						g.setColor(0xffffff);
						int y = listTop + (areaHeight + 0);
						int entryH = bodyLines.length
								* (font.getFrameHeight() + 1) - 1 + 4;
						drawPanel(g, 2, y - 2, bottomMargin2 - 4, entryH, false);
						for (int e = 0; e < bodyLines.length; e++) {
							font.drawText(g, bodyLines[e], 0, bodyLines[e].length,
									bottomMargin2 / 2, y + 0, 273);
							y += font.getFrameHeight() + 5;
						}
					}
					btnL = (char[]) cachedData;
					btnRObj = cachedResult;
					break;
				}
				case -10:
				case -3: {
					drawBackground(g);
					int listTop = 0;
					int maxWidth = 0;
					if (dialog.getWords() != null
							&& dialog.getWords().length > 0
							&& dialog.getWords()[0].length > 0) {
						for (int k = 0; k < dialog.getWords().length; ++k) {
							if (font.measureText(dialog.getWords()[k], 0,
									dialog.getWords()[k].length) > maxWidth) {
								maxWidth = font.measureText(dialog.getWords()[k], 0,
										dialog.getWords()[k].length);
							}
						}
						int left = bottomMargin2 - maxWidth >> 1;
						listTop = dialog.getWords().length
								* (5 + font.getFrameHeight()) - 5 + 4 + 2;
						drawPanel(g, left - 6, 0, maxWidth + 12,
								dialog.getWords().length
										* (font.getFrameHeight() + 5) - 5 + 4, false);
						drawLines(g, font, dialog.getWords(), left, 2,
								maxWidth, 0, dialog.getWords().length, true, 5);
					}
					int titleW = font.measureText(titleChars, 0, titleChars.length);
					int titleX = bottomMargin2 - titleW >> 1;
					boolean atTop;
					// A cellCursor of -1, or a cell whose first field is 0, counts as the top. The
					// upper marker is drawn only when there is text above.
					if (cellCursor != -1) {
						if (cellData[cellCursor * 8 + 0] == 0) {
							atTop = true;
						} else {
							atTop = false;
						}
					} else {
						atTop = true;
					}
					if (!atTop) {
						font.drawText(g, titleChars, 0, titleChars.length,
								titleX, listTop, Graphics.TOP | Graphics.LEFT);
					}
					int panelY = listTop + (font.getCharWidth(menuLabels[37][0]) + 2);
					int footerY = canvasHeight
							- (2 + font.getCharWidth(menuLabels[37][0]))
							- font.getFrameHeight();
					if (!hasNoCells()) {
						font.drawText(g, footerChars, 0, footerChars.length,
								titleX, footerY, Graphics.TOP | Graphics.LEFT);
					}
					int panelW = bottomMargin2 - 4;
					int panelH;
					// Text that fits is centred in a shrunk panel. Longer text takes the whole
					// areaHeight, and drawLines shows only the visible window from
					// getScrollLine().
					if (dialog.getCharData()[0].length <= getVisibleLineCount()) {
						int textH = dialog.getCharData()[0].length
								* (font.getFrameHeight() + 5) - 5;
						panelY = (areaHeight - textH >> 1) + panelY;
						panelH = textH + 4;
					} else {
						panelH = areaHeight;
					}
					drawPanel(g, 2, panelY, panelW, panelH, false);
					drawLines(g, font, dialog.getCharData()[0], 0, panelY + 2,
							bottomMargin2, getScrollLine(), getVisibleLineCount(), true, 5);
					Object btnLObj = cachedData;
					// For status -10 with no cells, the left soft key is hidden.
					if (dialog.getStatus() == -10 && hasNoCells()) {
						btnLObj = null;
					}
					btnRObj = cachedResult;
					btnL = (char[]) btnLObj;
					break;
				}
				case -7: {
					g.setColor(0xffffff);
					g.fillRect(0, 0, bottomMargin2, canvasHeight);
					g.drawImage(backImage, bottomMargin2 / 2
							- backImage.getWidth() / 2, canvasHeight / 2
							- backImage.getHeight() / 2, Graphics.LEFT
							| Graphics.TOP);
					int panelW = bottomMargin2 - 4;
					int panelH = font.getFrameHeight() * dialog.getCharData()[0].length
							+ 5 * (dialog.getCharData()[0].length - 1) + 4;
					int panelX = (bottomMargin2 >> 1) - (panelW >> 1);
					int panelY = canvasHeight - panelH - 2;
					int contentY = panelY + 2;
					drawPanel(g, panelX, panelY, panelW, panelH, true);
					if (drawFlag) {
						drawLines(g, font, dialog.getCharData()[0], 0, contentY + 0,
								bottomMargin2, getScrollLine(), getVisibleLineCount(), true, 5);
					}
					btnL = (char[]) cachedData;
					btnRObj = cachedResult;
					break;
				}
				case -6: {
					drawBackground(g);
					Image fade = fadeImage;
					int panelW = bottomMargin2 - 4;
					int panelH = font.getFrameHeight() * dialog.getCharData()[0].length
							+ 5 * (dialog.getCharData()[0].length - 1) + 4;
					int panelX = (bottomMargin2 >> 1) - (panelW >> 1);
					int panelY = canvasHeight - panelH - 2;
					drawPanel(g, panelX, panelY, panelW, panelH, true);
					drawLines(g, font, dialog.getCharData()[0], 0, panelY + 2,
							bottomMargin2, getScrollLine(), getVisibleLineCount(), true, 5);
					btnL = (char[]) cachedData;
					btnRObj = cachedResult;
					break;
				}
				// An unknown dialog status leaves the outer switch, so no soft keys are drawn for
				// it.
				default:
					break states;
				}
				drawSoftKeys(g, btnL, (char[]) btnRObj);
				break;
			}
			case 8:
				switch (dialogIndex) {
				case 1: {
					int width = bottomMargin2;
					// The ground tile is bottom-aligned. Any strip above it is filled black so
					// nothing from the last frame remains.
					int groundY = canvasHeight - backgroundTile.getHeight();
					if (groundY > 0) {
						g.setColor(0);
						g.fillRect(0, 0, bottomMargin2, groundY);
					}
					// Tiles repeat from bgOffset to the right edge, so the tile width must be
					// positive or this loop never ends.
					for (int tileX = bgOffset; tileX < bottomMargin2; tileX += backgroundTile.getWidth()) {
						g.drawImage(backgroundTile, tileX, groundY, Graphics.LEFT | Graphics.TOP);
					}
					if (menuState != 9) {
						for (int tileX = bannerX; tileX < bottomMargin2; tileX += foregroundTile.getWidth()) {
							g.drawImage(foregroundTile, tileX, canvasHeight - foregroundTile.getHeight(),
									Graphics.LEFT | Graphics.TOP);
						}
					}
					int columnW = 0;
					if (showLevelColumn) {
						int signW = drawButton(g, 0, 0, headerY + 0,
								Integer.toString(GameText.getRecordValue(0, 6)), false, false);
						// A null Graphics is passed only to get the width back. The same
						// measure-then-draw pattern is used with drawTextItem and drawHeader
						// below.
						int buttonW = drawButton(null, 1, 0, 0, null, false, false);
						int buttonX = 0 + (signW - buttonW >> 1);
						int k = 0;
						int buttonY = headerY - font.getFrameHeight() + 0;
						// The first betIndex codes are stacked upward from the sign, one text line
						// apart. The rest sit at their itemYs rows, and the last column is drawn
						// in style 0 at x 0.
						while (k < betIndex) {
							drawButton(g, 1, buttonX, buttonY,
									Integer.toString(levelCodes[counter + k]), false, false);
							k++;
							buttonY -= font.getFrameHeight() - 0;
						}
						int col = betIndex;
						while (col < columnCount) {
							int codeX = 0 + (signW - buttonW >> 1);
							int kind = 1;
							if (columnCount - 1 == col) {
								codeX = 0;
								kind = 0;
							}
							int codeY = itemYs[col];
							String code = Integer.toString(levelCodes[counter + col]);
							boolean current;
							if (col == betIndex) {
								current = true;
							} else {
								current = false;
							}
							col++;
							drawButton(g, kind, codeX, codeY, code, current, false);
						}
						columnW = 0 + signW;
						width -= columnW;
					}
					int left = columnW + 2;
					width -= 4;
					int innerW = width - 4;
					int innerX = left + (width - innerW >> 1);
					if (hasHelp) {
						drawHeader(g);
					}
					if (heldItem != -1) {
						if (heldItem != -1) {
							// The item sprites are shared objects, so itemCount must be set to the
							// wanted frame before every drawAt.
							items[heldItem].itemCount = heldItemFrame;
							items[heldItem].drawAt(g, left + (width >> 1),
									canvasHeight - bottomMargin - pedestalImage.getHeight() + 0);
						}
						if (0 != 0 || heldItem != -1) {
							// The pedestal is drawn after the item so that it covers the item's
							// lower part.
							int pedestalX = left + (width - pedestalImage.getWidth() >> 1);
							g.drawImage(pedestalImage, pedestalX, canvasHeight
									- pedestalImage.getHeight() + 0, Graphics.LEFT | Graphics.TOP);
							if (currentItemText != null) {
								int textX = left + (width - font.measureText(currentItemText.toCharArray(), 0,
										currentItemText.length()) >> 1);
								font.drawText(g, currentItemText.toCharArray(), 0,
										currentItemText.length(), textX, canvasHeight
												- pedestalImage.getHeight() + 16,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					int topTextH = 0;
					if (lastAction != null) {
						topTextH = drawTextItem(null, 4, 2, columnWidth, false, lastAction,
								promptLines, true, -1);
					}
					int textY;
					// Text starts under the top prompt, or at the pedestal top when an item is
					// held.
					if (heldItem == -1) {
						textY = topTextH;
					} else {
						textY = canvasHeight - pedestalImage.getHeight();
					}
					if (menuState != 21) {
						if (menuState != 18) {
							switch (menuOrder[menuIndexArr]) {
							case 0:
								switch (menuState) {
								case 1:
								case 2: {
									int markX = bottomMargin2 - 2 - 21;
									// The mark shows when the bit selected by orderTable for the
									// current item is set in level.
									if ((level >> GameText.orderTable[currentItem] & 1) != 0 && menuState == 1) {
										drawButton(g, 2, markX, topTextH + 2 + 3,
												"" + menuLabels[28][0], false, false);
									}
									if (menuState == 1) {
										int arrowW = font.measureText(menuLabels[32], 0, 1);
										int arrowY = canvasHeight - arrowW >> 1;
										// During the first 100 ms of every 500 ms the arrow is
										// replaced by a white dot, giving the blink.
										if (blinkOn && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
													Graphics.LEFT | Graphics.TOP);
										}
										if (blinkOn && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(bottomMargin2 - (arrowW + 2), arrowY,
													arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[33], 0, 1,
													bottomMargin2 - (font.measureText(menuLabels[33], 0, 1) + 2),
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
								switch (menuState) {
								case 0:
								case 1:
								case 6:
								case 7:
								case 11:
								case 12:
								case 14:
								case 17: {
									int textH = drawTextItem(null, 4, textY, columnWidth, false,
											hintText, helpPages, true, -1);
									// The height is measured first with a null Graphics. Then the
									// text is drawn centred vertically, since (height - textH) is
									// shifted as a whole.
									textY = canvasHeight - textH >> 1;
									drawTextItem(g, 4, textY, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								}
								case 2: {
									char[][] noLines = (char[][]) null;
									int questionH = drawTextItem(null, innerX, 0, innerW, false,
											GameText.currentText, noLines, true, -1);
									int choicesH = 0;
									for (int k = 0; k < GameText.choices.length; k++) {
										boolean sel;
										if (k != menuCursor) {
											sel = false;
										} else {
											sel = true;
										}
										choicesH = choicesH + drawTextItem(null, innerX, 0, innerW, sel,
												GameText.choices[k], noLines, true, -1) + 2;
									}
									// This drops the 2 gap counted after the last choice.
									choicesH -= 2;
									if (!choicesHidden) {
										// Choices are bottom-aligned above the band kept for the
										// lower marker. When they are hidden, the question takes
										// their place.
										textY = canvasHeight - (font.getCharWidth(menuLabels[37][0]) + choicesH + 2);
										for (int k = 0; k < GameText.choices.length; k++) {
											boolean sel;
											if (k == menuCursor) {
												sel = true;
											} else {
												sel = false;
											}
											textY = textY + drawTextItem(g, innerX, textY, innerW, sel,
													GameText.choices[k], noLines, true, -1) + 2;
										}
									} else {
										textY = canvasHeight - (font.getCharWidth(menuLabels[37][0]) + questionH + 2);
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
									int arrowY = canvasHeight
											- (font.getCharWidth(menuLabels[37][0]) + blockH + arrowW + 2);
									if (blinkOn && System.currentTimeMillis() % 500 < 100) {
										g.setColor(0xffffff);
										g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
									} else {
										font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
												Graphics.LEFT | Graphics.TOP);
									}
									int rightEdge = bottomMargin2;
									// Near the top the right arrow would overlap the header, so it
									// is moved left by the header width.
									if (arrowY < 19) {
										rightEdge -= drawHeader((Graphics) null);
									}
									if (blinkOn && System.currentTimeMillis() % 500 < 100) {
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
											hintText, helpPages, true, -1) + 4;
									int buttonX = innerX + 2;
									int buttonW = (innerW >> 1) - 4;
									boolean firstSelected;
									if (!betHigh) {
										firstSelected = true;
									} else {
										firstSelected = false;
									}
									drawTextItem(g, buttonX, textY, buttonW, firstSelected,
											new String(getLabel(11, menuLabels, 0)),
											(char[][]) null, true, -1);
									drawTextItem(g, buttonX + (buttonW + 4), textY, buttonW, betHigh,
											new String(getLabel(10, menuLabels, 0)),
											(char[][]) null, true, -1);
									break;
								}
								case 4:
									textY += 36;
									drawTextItem(g, innerX, textY, innerW, false, hintText,
											helpPages, true, -1);
									break;
								case 8:
									// One sprite is drawn twice, mirrored about the centre. Its
									// mirrored flag is left true afterwards.
									overlaySprite.itemCount = overlayFrame;
									overlaySprite.mirrored = false;
									overlaySprite.drawAt(g, (bottomMargin2 >> 1)
											- overlaySprite.getTextHeight(), 0);
									overlaySprite.mirrored = true;
									overlaySprite.drawAt(g, (bottomMargin2 >> 1)
											+ overlaySprite.getTextHeight(), 0);
									break;
								case 9:
								case 15: {
									int headerH = drawTextItem(null, 4, 2, columnWidth, false,
											lastAction, (char[][]) null, true, -1) + 4;
									int arrowY = headerH + drawValueItem(g, 4, headerH, columnWidth,
											false, hintText, "" + fadeResult) + 2;
									// Only reveal mode 2 pages the list, by bottomBound rows. The
									// other modes draw every entry.
									if (revealMode == 2 && listSize > bottomBound) {
										if (listScroll > 0) {
											font.drawText(g, menuLabels[37], 0, 1,
													bottomMargin2 - font.measureText(menuLabels[37], 0, 1) >> 1,
													arrowY, Graphics.LEFT | Graphics.TOP);
										}
										if (listScroll + bottomBound < listItems.length) {
											font.drawText(g, menuLabels[38], 0, 1,
													bottomMargin2 - font.measureText(menuLabels[38], 0, 1) >> 1,
													canvasHeight - font.getCharWidth(menuLabels[38][0]),
													Graphics.LEFT | Graphics.TOP);
										}
									}
									// The list is clipped from leftBound to listBottom inclusive,
									// hence the +1.
									g.setClip(0, leftBound, bottomMargin2, listBottom - leftBound + 1);
									setClipRegion(0, leftBound + 0, bottomMargin2, listBottom - leftBound + 1);
									textY = listStartY + 0;
									int shown;
									if (revealMode != 2) {
										shown = listItems.length;
									} else {
										shown = bottomBound;
									}
									for (int row = listScroll; row < listScroll + shown
											&& row < listItems.length; row++) {
										boolean sel = false;
										currentItem = listItems[row];
										currentItemText = GameText.stringTable[GameText.records[currentItem * 9 + 0]];
										int leftValue;
										int middleValue;
										int rightValue;
										if (row == orderIndex) {
											if (revealMode != 0) {
												if (revealMode == 1) {
													// the selected entry counts up while it is revealed
													int full6 = GameText.records[currentItem * 9 + 6];
													int full8 = GameText.records[currentItem * 9 + 8];
													int full7 = GameText.records[currentItem * 9 + 7];
													// While revealing, each value is scaled by (1000 -
													// itemScales[0]) / 1000. For example, a full value
													// of 200 with itemScales[0] at 250 shows as 150.
													leftValue = full6 * (1000 - itemScales[0]) / 1000;
													middleValue = full8 * (1000 - itemScales[0]) / 1000;
													rightValue = full7 * (1000 - itemScales[0]) / 1000;
													// This is done in three steps on a static field, so
													// fadeBase * 1000 must fit in an int. The header at
													// 772 has already been drawn this frame, so it shows
													// the fadeResult from the previous frame.
													fadeAmount = fadeBase;
													fadeAmount *= 1000 - itemScales[0];
													fadeAmount /= 1000;
													fadeResult = fadeStart + fadeAmount;
												} else {
													leftValue = GameText.records[currentItem * 9 + 6];
													sel = true;
													middleValue = GameText.records[currentItem * 9 + 8];
													rightValue = GameText.records[currentItem * 9 + 7];
												}
											} else {
												middleValue = 0;
												rightValue = 0;
												leftValue = 0;
											}
										} else {
											leftValue = GameText.records[currentItem * 9 + 6];
											middleValue = GameText.records[currentItem * 9 + 8];
											rightValue = GameText.records[currentItem * 9 + 7];
										}
										textY = textY + drawBarItem(g, 4, textY, columnWidth, sel, currentItem,
												currentItemText, leftValue, middleValue, rightValue) + 2;
										// Drawing stops once a row reaches the list bottom, even
										// if more entries remain.
										if (textY >= listBottom) {
											break;
										}
									}
									g.setClip(0, 0, bottomMargin2, canvasHeight);
									setClipRegion(0, 0, bottomMargin2, canvasHeight);
									break;
								}
								case 10: {
									int slotX = columnStart;
									int slot = currentItem;
									for (int k = 0; k < columnsNeeded; k++) {
										// An empty slot (-1) shows only a bare pedestal. A slot
										// outside the table draws nothing.
										if (slot >= 0 && slot < GameText.charIndex.length
												&& GameText.charIndex[slot] != -1) {
											byte record = GameText.charIndex[slot];
											char[] name = GameText.stringTable[GameText.records[record * 9 + 0]]
													.toCharArray();
											int sprite = 0 + GameText.records[record * 9 + 2];
											items[sprite].itemCount = 1;
											items[sprite].drawAt(g, slotX, canvasHeight - bottomMargin
													- pedestalImage.getHeight() + 0);
											int pedestalX = slotX - (pedestalImage.getWidth() >> 1);
											g.drawImage(pedestalImage, pedestalX,
													canvasHeight - pedestalImage.getHeight() + 0,
													Graphics.LEFT | Graphics.TOP);
											int nameX = slotX - (font.measureText(name, 0, name.length) >> 1);
											font.drawText(g, name, 0, name.length, nameX,
													canvasHeight - pedestalImage.getHeight() + 16,
													Graphics.LEFT | Graphics.TOP);
											// Only the first slot also shows its linked record's
											// name, 44 below the pedestal top.
											if (k == 0) {
												int linkIndex = GameText.records[record * 9 + 5] * 9 + 0;
												int textIndex = GameText.records[linkIndex];
												char[] linked = GameText.stringTable[textIndex].toCharArray();
												int linkedX = slotX - (font.measureText(linked, 0, linked.length) >> 1);
												font.drawText(g, linked, 0, linked.length, linkedX,
														canvasHeight - pedestalImage.getHeight() + 44,
														Graphics.LEFT | Graphics.TOP);
											}
										} else if (slot < GameText.charIndex.length && slot >= 0) {
											int pedestalX = slotX - (pedestalImage.getWidth() >> 1);
											g.drawImage(pedestalImage, pedestalX,
													canvasHeight - pedestalImage.getHeight() + 0,
													Graphics.LEFT | Graphics.TOP);
										}
										// This always advances at least one slot, then skips
										// entries already finished.
										do {
											slot++;
										} while (GameText.charIndex.length > slot
												&& GameText.charIndex[slot] != -1
												&& GameText.isFinished(GameText.charIndex[slot]));
										slotX += maxTileWidth + centerX;
									}
									if (frameStep == 3) {
										int textH = drawTextItem(null, 4, 2, columnWidth, false,
												hintText, (char[][]) null, true, -1);
										textY = canvasHeight - (font.getFrameHeight() + textH);
										drawTextItem(g, 4, textY, columnWidth, false, hintText,
												(char[][]) null, true, -1);
									}
									break;
								}
								case 13:
								case 16:
									textY += 36;
									drawTextItem(g, 4, textY, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								case 19:
								case 20: {
									int textH = drawTextItem(null, 4, textY, columnWidth, false,
											hintText, helpPages, true, -1);
									textY = canvasHeight - (font.getFrameHeight() + textH);
									drawTextItem(g, 4, textY, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								}
								default:
									break;
								}
								break;
							case 3:
								switch (menuState) {
								case 0: {
									int textH = drawTextItem(null, 4, textY, columnWidth, false,
											hintText, helpPages, true, -1);
									textY = canvasHeight - textH >> 1;
									drawTextItem(g, 4, textY, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								}
								case 1: {
									int firstH = 2 + drawOptionItem(null, 4, textY, columnWidth,
											choiceIndex == 0, new String(choiceText[0]), choiceLines, 0);
									// The first option ends 2 above the centre line and the second
									// starts 2 below it.
									int firstY = (canvasHeight >> 1) - firstH;
									drawOptionItem(g, 4, firstY, columnWidth, choiceIndex == 0,
											new String(choiceText[0]), choiceLines, 0);
									textY = (canvasHeight >> 1) + 2;
									drawOptionItem(g, 4, textY, columnWidth, choiceIndex == 1,
											new String(choiceTextB[0]), choiceLinesB, 1);
									break;
								}
								case 2: {
									int choicesH = 0;
									char[][] noLines = (char[][]) null;
									int questionH = drawTextItem(null, 4, textY, columnWidth, false,
											GameText.currentText, noLines, true, -1);
									for (int k = 0; k < GameText.choices.length; k++) {
										boolean sel;
										if (k == menuCursor) {
											sel = true;
										} else {
											sel = false;
										}
										choicesH = choicesH + drawTextItem(null, 4, textY, columnWidth, sel,
												GameText.choices[k], noLines, true, -1) + 2;
									}
									choicesH -= 2;
									if (!choicesHidden) {
										textY = canvasHeight - (font.getCharWidth(menuLabels[37][0]) + choicesH + 2);
										for (int k = 0; k < GameText.choices.length; k++) {
											boolean sel;
											if (k == menuCursor) {
												sel = true;
											} else {
												sel = false;
											}
											textY = textY + drawTextItem(g, 4, textY, columnWidth, sel,
													GameText.choices[k], noLines, true, -1) + 2;
										}
									} else {
										textY = canvasHeight - (font.getCharWidth(menuLabels[37][0]) + questionH + 2);
										drawTextItem(g, 4, textY, columnWidth, false,
												GameText.currentText, noLines, true, -1);
									}
									// The arrows are shown only once choiceIndex is finished.
									if (GameText.isFinished(choiceIndex)) {
										int blockH;
										if (questionH <= choicesH) {
											blockH = choicesH;
										} else {
											blockH = questionH;
										}
										int arrowW = font.measureText(menuLabels[32], 0, 1);
										int arrowY = canvasHeight
												- (font.getCharWidth(menuLabels[37][0]) + blockH + arrowW + 2);
										if (blinkOn && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(left, arrowY, arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[32], 0, 1, left, arrowY,
													Graphics.LEFT | Graphics.TOP);
										}
										if (blinkOn && System.currentTimeMillis() % 500 < 100) {
											g.setColor(0xffffff);
											g.fillArc(bottomMargin2 - (arrowW + 2), arrowY,
													arrowW, arrowW, 0, 360);
										} else {
											font.drawText(g, menuLabels[33], 0, 1,
													bottomMargin2 - (font.measureText(menuLabels[33], 0, 1) + 2),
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
									drawTextItem(g, 4, textY, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								case 7:
									drawTextItem(g, 4, textY + 0, columnWidth, false, hintText,
											helpPages, true, -1);
									break;
								default:
									break;
								}
								break;
							default:
								break;
							}
						}
					} else {
						int arrowX = bottomMargin2 - font.measureText(menuLabels[37], 0, 1) >> 1;
						textY += 6;
						if (listScroll > 0) {
							font.drawText(g, menuLabels[37], 0, 1, arrowX, textY,
									Graphics.LEFT | Graphics.TOP);
						}
						textY = leftBound;
						int shown = bottomBound;
						for (int row = listScroll; row < listScroll + shown && row < listItems.length; row++) {
							boolean sel;
							if (row == orderIndex) {
								sel = true;
							} else {
								sel = false;
							}
							// Each entry's label is menuLabels[44 + item], with label 28 shown as
							// its value.
							textY = textY + drawValueItem(g, 4, textY, columnWidth, sel,
									new String(menuLabels[44 + listItems[row]]),
									new String(menuLabels[28])) + 2;
						}
						if (listScroll + bottomBound < listItems.length) {
							font.drawText(g, menuLabels[38], 0, 1, arrowX, listBottom + 2 + 4,
									Graphics.LEFT | Graphics.TOP);
						}
					}
					// Overlays are drawn after the scene so that they cover it.
					if (isMenuOpen() && !gameOver) {
						switch (menuState) {
						case -4:
						case -3:
							if (scrollPending) {
								int boxW = columnWidth;
								int top = leftBound;
								drawPanel(g, 4, top, boxW, listBottom - leftBound, false);
								if (listScroll > 0) {
									font.drawText(g, menuLabels[37], 0, 1,
											bottomMargin2 - font.measureText(menuLabels[37], 0, 1) >> 1,
											textY, Graphics.LEFT | Graphics.TOP);
								}
								if (listScroll + bottomBound < listSize) {
									font.drawText(g, menuLabels[38], 0, 1,
											bottomMargin2 - font.measureText(menuLabels[38], 0, 1) >> 1,
											canvasHeight - font.getCharWidth(menuLabels[38][0]),
											Graphics.LEFT | Graphics.TOP);
								}
								int wrapWidth = columnWidth - 12;
								char[][] lines = wrapText(font, hintText.toCharArray(), wrapWidth,
										(char[][]) null);
								drawLines(g, font, lines, 10, top + 2, wrapWidth, listScroll,
										bottomBound, true, 1);
							}
							break;
						case -2:
						case -1: {
							int textH = drawTextItem(null, 4, textY, columnWidth, false,
									hintText, helpPages, true, -1);
							drawTextItem(g, 4, canvasHeight - textH >> 1, columnWidth, false,
									hintText, helpPages, true, -1);
							break;
						}
						default:
							break;
						}
					}
					if (lastAction != null) {
						drawTextItem(g, 4, 2, columnWidth, false, lastAction,
								promptLines, true, -1);
					}
					// The status line shows codeHigh and inputValue while bullets remain.
					// Otherwise it shows currentIndex and lastTickTime, with '#' as the separator.
					if (active && bulletCount != 0) {
						drawTextItem(g, sideMargin, 0, bottomMargin2 - (sideMargin << 1), false,
								"" + codeHigh + "#" + inputValue + "#",
								(char[][]) null, true, -1);
					} else if (endFlag || active) {
						drawTextItem(g, sideMargin, 0, bottomMargin2 - (sideMargin << 1), false,
								"" + GameText.currentIndex + "#" + lastTickTime + "#",
								(char[][]) null, true, -1);
					}
					// Soft keys come last so nothing in the scene covers them.
					drawSoftKeys(g, (char[]) cachedData, (char[]) cachedResult);
					break;
				}
				default:
					break;
				}
				break;
			default:
				break;
			}

			if (0 != 0) {
				g.setColor(4349360);
				g.fillRect(0, canvasHeight - font.getFrameHeight() - 1,
						bottomMargin2, canvasHeight);
				char[] text = getLabel(64, menuLabels, 0);
				font.drawText(g, text, 0, text.length, (bottomMargin2 - font
						.measureText(text, 0, text.length)) / 2,
						canvasHeight - font.getFrameHeight(),
						Graphics.LEFT | Graphics.TOP);
			}
			if (dirty) {
				// Collecting first keeps garbage out of the free-memory figure, at the cost of a
				// collection every frame.
				System.gc();
				char[] freeText = Integer.toString(
						(int) Runtime.getRuntime().freeMemory()).toCharArray();
				font.drawText(g, freeText, 0, freeText.length, 5, 5,
						Graphics.LEFT | Graphics.TOP);
				int lineY = 5 + font.getFrameHeight();
				char[] nameText = debugText.toCharArray();
				font.drawText(g, nameText, 0, nameText.length, 5, lineY,
						Graphics.LEFT | Graphics.TOP);
			}
			if (debugLines[0] != null || debugLines[2] != null
					&& debugFont != null) {
				g.setClip(0, 0, bottomMargin2, canvasHeight);
				int y = 0;
				int lineH = debugFont.getFrameHeight() + 1;
				// Up to three debug lines are shown, each on a magenta strip as wide as its text.
				// A missing line still takes its row.
				for (int idx = 0; idx < 3; idx++) {
					char[] line = debugLines[idx];
					if (line != null) {
						int lineW = debugFont.measureText(line, 0, line.length);
						g.setColor(0xff00ff);
						g.fillRect(0, y, lineW, lineH);
						g.setColor(0);
						debugFont.drawText(g, line, 0, line.length, 0, y,
								Graphics.LEFT | Graphics.TOP);
					}
					y += lineH;
				}
			}
		}
	}
}
