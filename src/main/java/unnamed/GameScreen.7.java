package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
public volatile boolean running;
public static int[] levelCodes;
public static int[] levelValues;
public static boolean staticBackground;
public static boolean[] flagsW;
public static boolean[] flagsX;
public static boolean[] flagsY;
public static boolean compact;
public static GameText buttonSprite;
public static int barIndent;
public static int counter;
private String errorText;
private GameText[] items;
private boolean isFlipped;
public char[][] menuLabels;
public GameText listFont;

///////////////////////////////////////////////////////////////////////////////////////////////////////150
// Draws a panel holding an optional icon and a block of wrapped text; returns the panel height
private int drawTextItem(Graphics g, int x, int y, int width, boolean flagHigh, String text, char[][] lines, boolean invert, int indexOffset) {
   int indexForm = 0;
   // Twelve pixels of border, six on each side, come off the width before any icon or text space
   // is taken.
   int textWidth = width - 12;      // Even number for borders
   int iconX = x + 6;
   int iconHeight = 0;
   int faceWidth;

   // An index of -1 means no icon; otherwise 38 pixels of the row go to the icon column.
   if (indexOffset != -1) {
      // Records are nine ints each, and the third one selects the entry in items.
      indexForm = 0 + GameText.records[indexOffset * 9 + 2];
      // itemCount is reset before the icon's height is read and before it is drawn.
      items[indexForm].itemCount = 0;
      textWidth = textWidth - 38;
      faceWidth = iconX + 38;
      iconHeight = items[indexForm].getHeight();
   } else {
      faceWidth = iconX;
   }
   faceWidth = faceWidth + 6;

   int wrapWidth = textWidth - 6;
   char[][] faceLines = wrapText(listFont, text.toCharArray(), wrapWidth, lines);
   // One pixel of spacing between lines, none after the last: 3 lines of a 10-pixel font give
   // 3*11-1 = 32.
   int faceHeight = faceLines.length * (listFont.getFontHeight() + 1) - 1;
   int contentHeight;
   if (iconHeight > faceHeight) {
      contentHeight = iconHeight;
   } else {
      contentHeight = faceHeight;
   }

   int boxHeight = contentHeight + 4; // Box 2 pixels larger on each side
   // With a null Graphics nothing is drawn and only the height is returned, so the same call can
   // measure a row.
   if (g != null) {
      drawPanel(g, x, y, width, boxHeight, flagHigh);
      int clipHeight  = boxHeight - 4;
      if (indexOffset != -1) {
         // The clip keeps a taller icon inside the 2-pixel inset of the panel.
         setClipRegion(iconX, y + 2, items[indexForm].getWidth(), clipHeight);
         items[indexForm].drawRaw(g, iconX, y + 2);
         resetClip();
      }
      
      if (faceLines.length == 1) {
         // Text is centred vertically: a box of 46 and text of 32 put it 7 pixels below y.
         drawLines(g, listFont, faceLines, faceWidth, y + ((boxHeight - faceHeight) >> 1) + 0, wrapWidth, 0, faceLines.length, invert, 1);
         return boxHeight;
      }
      drawLines(g, listFont, faceLines, faceWidth, y + ((boxHeight - faceHeight) >> 1)    , wrapWidth, 0, faceLines.length, invert, 1);
   }
   return boxHeight;
}
///////////////////////////////////////////////////////////////////////////////////////////////////////174
// Draws a panel with an optional icon, a label and three value bars scaled against their maxima; returns the panel height
private int drawBarItem(Graphics g, int x, int y, int width, boolean bg_selected, int index_barLength, String label, int userScoreA, int userScoreB, int highScoreB) {
   int rectWidth      = width - 12;
   int iconX          = x + 6;
   int index_form     = 0; // Index of the icon
   int label_x;
   if (index_barLength != -1) {
      rectWidth = rectWidth - 42;
      index_form = 0 + GameText.records[index_barLength * 9 + 2];
      items[index_form].itemCount = 0;
      label_x = iconX + 42;
   } else {
      label_x = iconX;
   }
   // The label is measured as a single line, and the row is never shorter than 42 pixels so both
   // bar rows fit.
   int h = 1 * (listFont.getFontHeight() + 1) - 1;
   if (42 > h) {
      h = 42;
   }
   int boxHeight = h + 4;
   if (g != null) {
      drawPanel(g, x, y, width, boxHeight, bg_selected);
      int clipHeight = boxHeight - 4;
      if (index_barLength != -1) {
         setClipRegion(iconX, y + 2, items[index_form].getWidth(), clipHeight);
         items[index_form].drawRaw(g, iconX, y + 2);
         resetClip();
      }
      // The first row is centred on the line a quarter of the way down the box, the second on the
      // line three quarters down.
      int label_y = y + ((boxHeight >> 2) - (listFont.getFontHeight() >> 1));
      char[][] v = wrapText(listFont, label.toCharArray(), rectWidth, (char[][]) null);
      drawLines(g, listFont, v, label_x + 0, label_y, rectWidth, 0, v.length, false, 1);

      int columnX = label_x + (rectWidth >> 1) + 2;
      int barX = columnX + 2 + barIndent;
      int w2 = label_x + rectWidth - barX;
      int barWidth = 0;
      int barThickness = listFont.getFontHeight() >> 1;
      int buttonY = label_y + 0;
      // This parses as (11 - barThickness) >> 1 and centres the bar on an 11-pixel button row: a
      // 12-pixel font gives a thickness of 6 and an offset of 2.
      int barY = buttonY + (11 - barThickness >> 1);
      drawButton(g, 2, columnX, buttonY, new String(menuLabels[28]), false, false);

      // Score bar (green)
      if (GameText.maxValue(8) > 0) {
         // Bar width scales linearly: w2 = 60, score 25 and maximum 100 give 15.
         barWidth = w2 * userScoreB / GameText.maxValue(8);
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

      // Progress bar (red)
      if (GameText.maxValue(7) > 0) {
         barWidth = w2 * highScoreB / GameText.maxValue(7);
      }
      if (barWidth == 0) {
         barWidth = 1;
      }
      g.setColor(0xF84146);
      g.fillRect(barX, secondBarY, barWidth, barThickness);

      GameText font = listFont;
      int labelIndex;
      if (compact) {
         labelIndex = 27;
      } else {
         labelIndex = 26;
      }
      int textX = label_x + 2;
      char[][] modeLines = wrapText(font, getMenuText(labelIndex, menuLabels, 0), rectWidth, (char[][]) null);
      drawLines(g, listFont, modeLines, label_x, secondRowY, rectWidth, 0, modeLines.length, false, 1);

      // Score progress bar (white), placed after the first character of the label
      int whiteWidth = 0;
      // The white bar starts after the width of the label's first character.
      int whiteX = textX + listFont.charsWidth(getMenuText(labelIndex, menuLabels, 0), 0, 1);
      int whiteY = secondRowY + (listFont.getFontHeight() - barThickness >> 1);
      if (GameText.maxValue(6) > 0) {
         whiteWidth = w2 * userScoreA / GameText.maxValue(6);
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
private int drawOptionItem(Graphics g, int x, int y, int width, boolean bg_selected, String label, int[] settings, int img_index) {
   int label_y = y + 2;
   int iconIndex = 0;
   int rect_width = width - 12; // x2 even number for borders
   int iconX = x + 6;
   int contentHeight = 0;
   int label_x;

   if (img_index != -1) {
      iconIndex = 0 + GameText.records[img_index * 9 + 2];
      label_x = iconX + 38;
      items[iconIndex].itemCount = 0;
      contentHeight = items[iconIndex].getHeight();
      rect_width = rect_width - 38;
   } else {
      label_x = iconX;
   }

   // Add space for text
   label_x = label_x + 6;
   rect_width = rect_width - 6;

   char[][] v = wrapText(listFont, label.toCharArray(), rect_width, (char[][]) null);
   int textHeight = v.length * (listFont.getFontHeight() + 1) - 1;
   // The row is as tall as the taller of icon and text.
   if (contentHeight <= textHeight) {
      contentHeight = textHeight;
   }

   int rect_height = contentHeight + 4;
   if (g != null) {
      int clipHeight = rect_height - 4;
      drawPanel(g, x, y, width, rect_height, bg_selected);

      if (img_index != -1) {
         setClipRegion(iconX, y + 2, items[iconIndex].getWidth(), clipHeight);
         items[iconIndex].drawRaw(g, iconX, y + 2);
         resetClip();
      }
      drawLines(g, listFont, v, label_x, label_y, 
         rect_width, 0, v.length, false, 1);

      // Buttons go one line below the label
      int buttonY = label_y + listFont.getFontHeight();

      if (!isFlipped) {
         // One button per entry: positive, negative or the entry's number when zero
         int i = 0;
         buttonSprite.itemCount = 4;
         while (i < settings.length) {
            char[] buttonLabel;
            boolean lastSelectable;
            boolean lastIsEmpty;
            // Positive entries take label 28, negative ones label 29 and are the only selectable
            // ones, and a zero shows its 1-based position marked as empty.
            if (settings[i] <= 0) {
               if (settings[i] >= 0) {
                  buttonLabel = new StringBuffer().append("").append(i + 1).toString().toCharArray();
                  lastIsEmpty = true;
                  lastSelectable = false;
               } else {
                  lastIsEmpty = false;
                  buttonLabel = menuLabels[29];
                  lastSelectable = true;
               }
            } else {
               buttonLabel = menuLabels[28];
               lastIsEmpty = false;
               lastSelectable = false;
            }
            i++;
            drawButton(g, 2, label_x, buttonY, new String(buttonLabel), lastSelectable, lastIsEmpty);
            // Buttons are laid out left to right with a 2-pixel gap.
            label_x = label_x + buttonSprite.getWidth() + 2;
         }
      } else {
         // Only the last entry, centered
         char[] buttonLabel;
         boolean lastSelectable;
         boolean lastIsEmpty;
         if (settings[settings.length - 1] <= 0) {
            if (settings[settings.length - 1] >= 0) {
               // In flipped mode a zero entry shows a blank label instead of its number.
               buttonLabel = " ".toCharArray();
               lastSelectable = false;
               lastIsEmpty = true;
            } else {
               lastSelectable = true;
               buttonLabel = menuLabels[29];
               lastIsEmpty = false;
            }
         } else {
            buttonLabel = menuLabels[28];
            lastIsEmpty = false;
            lastSelectable = false;
         }
         // This parses as (rect_width - spriteWidth) >> 1, which centres the single button in the
         // text area.
         drawButton(g, 2, label_x + (rect_width - buttonSprite.getWidth() >> 1), buttonY, new String(buttonLabel), lastSelectable, lastIsEmpty);
      }
   }
   return rect_height;
}
}
