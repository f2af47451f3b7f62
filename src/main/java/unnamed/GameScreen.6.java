package unnamed;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
public static final boolean[] flags;
public static int[] levelCodes;
public static int count;
public static int endCode;
public static boolean[] flagsW;
public static boolean[] disabledFlags;
public static GameText buttonSprites;
public static GameText listFont;
public static int animSpeed;
public static int bgOffsetX;
public static int bgOffsetY;
public static int clipWidth;
public static int clipHeight;
public static int animFrame;
private short[] cellData;
private String errorText;
private int[] cellColors;
private int cellCursor;
public char[] currentLine;
public GameText font;
public int bottomMargin2;
public int canvasHeight;
public volatile boolean running;

/**
 * Tries each language file in turn and returns the lines of the given section from the first one
 * that reads; the index of that file is passed to setLanguage.
 */
public final char[][] loadLocalizedStrings(int section) {
char[][] strings = (char[][]) null;

int i = 0;
// try each language file in turn until one can be read
while(i < 45) {
char[][] s = (char[][]) null;
// Every entry in this string is exactly 9 characters, so i steps by 9 and i / 9 gives the language
// index 0 to 4.
String sub = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(i, i + 9);

try {
DataInputStream in = GameText.openResource(sub);

try {
// the file starts with a table of (first, end) line indices per section
cellColors = new int[in.readShort() * 2];

for(int k = 0; k < cellColors.length; ++k) {
cellColors[k] = in.readInt();
}

int ix = 0;
int start = cellColors[section * 2];
int end = cellColors[section * 2 + 1];
strings = new char[end - start][];
int stored = 0;

// readUTF ends the loop by throwing at the end of the file
while(true) {
// s follows strings here so that the catch keeps the lines read once the end of file is reached. A
// failure before this point leaves s null, and the next file is tried.
s = strings;
String line = in.readUTF();
if(line == null) {
break;
}

if(ix >= start && ix < end) {
strings[stored] = line.toCharArray();
++stored;
}

++ix;
}
} finally {
in.close();
}
} catch (Exception e) {
strings = s;
}

if(strings != null) {
this.setLanguage(i / 9);
// Together with the += 9 below, this takes i past 45 and ends the search.
i = 45;
}

i += 9;
}

return strings;
}

/**
 * Fills the next 8-short slot, moving the cursor first and capping it at slot 4. Example: index
 * 10, rnd 3, src 7 stores 3 at +1 and 4 at +2.
 */
public final void storeSlot(int index, int src, int rnd, int allOr1, boolean canSpend) {
this.cellCursor = Math.min(this.cellCursor + 1, 4);
int i = 8 * this.cellCursor;
short value;
// A zero rnd skips the division and zeroes both derived fields.
if(rnd != 0) {
this.cellData[i + 1] = (short)(index / rnd);
value = (short)(src - this.cellData[i + 1]);
this.cellData[i + 2] = value;
} else {
value = 0;
this.cellData[i + 2] = 0;
this.cellData[i + 1] = value;
}

value = (short)rnd;
this.cellData[i + 3] = value;
value = (short)src;
this.cellData[i + 4] = value;
this.cellData[i + 0] = 0;
this.cellData[i + 5] = 0;
short[] slots = this.cellData;
int flagIndex = i + 7;
short flag;
if(!canSpend) {
flag = 0;
} else {
flag = 1;
}

slots[flagIndex] = flag;
this.cellData[i + 6] = (short)allOr1;
}

/**
 * Clamps the rectangle to the background window. Example: bgOffsetX 10, x 4, width 20 gives x 10,
 * width 14. A rectangle that ends up negative in size becomes an empty clip at 0,0.
 */
public static final void setClipRegion(int x, int y, int width, int height) {
if(x < bgOffsetX) {
width -= bgOffsetX - x;
x = bgOffsetX;
}

int top;
if(y >= bgOffsetY) {
top = y;
} else {
top = bgOffsetY;
height -= bgOffsetY - y;
}

if(x + width > bgOffsetX + clipWidth) {
width = bgOffsetX + clipWidth - x;
}

if(top + height > bgOffsetY + clipHeight) {
height = bgOffsetY + clipHeight - top;
}

if(width < 0 || height < 0) {
top = x = 0;
height = 0;
width = 0;
}

applyClip(x, top, width, height);
}

/**
 * Applies the same clamping as setClipRegion, but straight to g.
 */
public static final void setGraphicsClip(Graphics g, int x, int y, int width, int height) {
if(x < bgOffsetX) {
width -= bgOffsetX - x;
x = bgOffsetX;
}

int top;
if(y < bgOffsetY) {
top = bgOffsetY;
height -= bgOffsetY - y;
} else {
top = y;
}

if(x + width > bgOffsetX + clipWidth) {
width = bgOffsetX + clipWidth - x;
}

if(top + height > bgOffsetY + clipHeight) {
height = bgOffsetY + clipHeight - top;
}

if(width < 0 || height < 0) {
top = x = 0;
height = 0;
width = 0;
}

g.setClip(x, top, width, height);
}

/**
 * Items base+0 to base+3 are the corners and base+4 and base+5 are the sides; highlighted panels
 * use the second set of 8. Returns the height actually used, which may be larger than the one
 * asked for.
 */
public static final int drawPanel(Graphics g, int x, int y, int width, int height, boolean highlighted) {
int base;
if(!highlighted) {
base = 0;
} else {
base = 8;
}

buttonSprites.itemCount = base + 0;
// Here getTextHeight serves as an item's horizontal size and getTextWidth as its vertical size.
int cornerHeight = buttonSprites.getTextWidth();
int lineLeft = x + buttonSprites.getTextHeight();
int sideY = y + buttonSprites.getTextWidth();
buttonSprites.itemCount = base + 4;
int sideHeight = buttonSprites.getTextWidth();
buttonSprites.itemCount = base + 3;
int bottomHeight = buttonSprites.getTextWidth();
// A height with room for only part of a side piece is raised so one whole side piece fits.
if(height > cornerHeight + bottomHeight && height < cornerHeight + sideHeight + bottomHeight) {
height = cornerHeight + sideHeight + bottomHeight;
}

int right = x + width - buttonSprites.getTextHeight();
int bottom = y + height - buttonSprites.getTextWidth();
int sideEnd = bottom - buttonSprites.getTextWidth();
buttonSprites.itemCount = base + 0;
buttonSprites.drawAt(g, x, y);
buttonSprites.itemCount = base + 1;
buttonSprites.drawAt(g, right, y);
buttonSprites.itemCount = base + 2;
buttonSprites.drawAt(g, x, bottom);
buttonSprites.itemCount = base + 3;
buttonSprites.drawAt(g, right, bottom);
g.setColor(16777215);
g.drawLine(lineLeft, y, right, y);
g.setColor(0);
g.drawLine(lineLeft, y + 1, right, y + 1);
g.setColor(0);
int lowerY = y + height - 1;
g.drawLine(lineLeft, lowerY, right, lowerY);
g.setColor(16777215);
g.drawLine(lineLeft, lowerY - 1, right, lowerY - 1);

// horizontal gradient from the panel colour towards black, drawn from both edges inwards
int span = right - lineLeft;
// The gradient divides by steps, so lineLeft and right must be at least 2 pixels apart.
int steps = span >> 1;
int beginColor;
if(!highlighted) {
// 11336 is 0x002C48: red 0, green 44, blue 72.
beginColor = 11336;
} else {
beginColor = 11937835;
}

int greenChannel = 0;
int beginGreen = (beginColor & 0xff00) >> 8;
int[] colors = new int[steps];
int beginBlue = beginColor & 0xff;
int beginRed = (beginColor & 0xff0000) >> 16;
int endColor = 0;
// Steps are in 12-bit fixed point so that small per-column changes add up without rounding to
// zero.
int redStep = ((endColor >> 16) - beginRed << 12) / steps;
int greenStep = ((endColor >> 8) - beginGreen << 12) / steps;
int blueStep = (endColor - beginBlue << 12) / steps;
int redChannel = 0;
int blueChannel = 0;

for(int k = 0; k < steps; ++k) {
colors[k] = (beginRed + (redChannel >> 12) << 16) + (beginGreen + (greenChannel >> 12) << 8) + (beginBlue + (blueChannel >> 12));
greenChannel += greenStep;
redChannel += redStep;
blueChannel += blueStep;
}

int lineRight = lineLeft + span;
int top = y + 2;
int lineBottom = top + (height - 5);

for(int k = 0; k < colors.length; ++k) {
g.setColor(colors[k]);
g.drawLine(lineLeft, top, lineLeft, lineBottom);
++lineLeft;
g.drawLine(lineRight, top, lineRight, lineBottom);
--lineRight;
}

// The middle column or columns left after the loop get the last gradient colour.
g.drawLine(lineLeft, top, lineLeft, lineBottom);
g.drawLine(lineRight, top, lineRight, lineBottom);

if(bottom > sideY) {
// Side pieces tile downwards, and the last one is placed flush with the bottom corner, overlapping
// the previous one if needed.
do {
buttonSprites.itemCount = base + 4;
buttonSprites.drawAt(g, x, sideY);
buttonSprites.itemCount = base + 5;
buttonSprites.drawAt(g, right, sideY);
sideY += buttonSprites.getTextWidth();
} while(sideY < sideEnd);

int lastY = bottom - buttonSprites.getTextWidth();
buttonSprites.itemCount = base + 4;
buttonSprites.drawAt(g, x, lastY);
buttonSprites.itemCount = base + 5;
buttonSprites.drawAt(g, right, lastY);
}

return height;
}

/**
 * Replaces "$n" (one digit, n below substitutions.length) with substitutions[n], then wraps to
 * maxWidth. Text with no characters comes back as a single empty line.
 */
public final char[][] wrapText(GameText font, char[] text, int maxWidth, char[][] substitutions) {
if(substitutions != null && substitutions.length > 0) {
// replace each "$n" with substitutions[n]
boolean m = false;
int length = text.length;
StringBuffer sb = new StringBuffer();
int start = 0;

for(int k = 0; k < length; ++k) {
char ch = text[k];
if(ch != '$') {
if(m && ch >= '0' && ch <= '9' && ch - 48 < substitutions.length) {
// Minus one leaves out the '$'.
int copyLength = k - 1 - start;
if(text.length != 0) {
sb.append(text, start, copyLength);
}

char[] replacement = substitutions[ch - 48];
if(replacement.length != 0) {
sb.append(replacement, 0, replacement.length);
}

start = k + 1;
m = false;
}
} else {
m = true;
}
}

int rest = length - start;
if(text.length != 0) {
sb.append(text, start, rest);
}

text = new char[sb.length()];
if(sb.length() != 0) {
sb.getChars(0, sb.length(), text, 0);
}
}

int length = text.length;
Vector result = new Vector(10);
if(text.length != 0) {
int lineStart = 0;
StringBuffer founded = new StringBuffer();
char[] dashArr = new char[]{'-'};
int dashWidth = font.measureText(dashArr, 0, dashArr.length);
int lastSpace = 0;
int lastSpaceLength = 0;

for(int pos = 0; pos < length; ++pos) {
char ch = text[pos];
boolean lineDone = false;
// Newlines, U+0082 break marks and U+00AD soft hyphens are never copied into the line.
if(ch != '\n' && ch != '\u0082' && ch != '\u0082' && ch != '\u00ad') {
founded.append(ch);
}

if(ch == ' ' || pos == length - 1 || ch == '\n') {
int num = founded.length();
if(ch == ' ') {
// A trailing space is not measured.
--num;
}

char[] sub = new char[num];
if(num != 0) {
founded.getChars(0, num, sub, 0);
}

if(font.measureText(sub, 0, num) > maxWidth) {
if(lastSpace == 0) {
// no space on this line: break at a break mark or a soft hyphen
boolean breakFound = false;
int tail = 0;

for(int back = 0; back < pos - lineStart - lastSpace; ++back) {
char mark = text[pos - back];
if(mark != '\u0082' && mark != '\u0082' && mark != '\u00ad') {
++tail;
} else if(mark == '\u00ad') {
// At a soft hyphen the break is taken only if the added '-' still fits.
if(font.measureText(sub, 0, founded.length() - tail) <= maxWidth - dashWidth) {
breakFound = true;
founded.delete(founded.length() - tail, founded.length());
founded.append('-');
pos -= back;
break;
}
} else if(font.measureText(sub, 0, founded.length() - tail) <= maxWidth) {
pos -= back;
founded.delete(founded.length() - tail, founded.length());
breakFound = true;
break;
}
}

if(!breakFound) {
// cut the word where it stops fitting
for(int cut = lastSpace; cut < founded.length() - lastSpaceLength - 1; ++cut) {
if(font.measureText(sub, 0, cut) > maxWidth) {
founded.delete(cut - 1, pos - lineStart + 1);
pos = lineStart + (cut - 1) - 1;
}
}
}
} else {
founded.delete(lastSpaceLength, founded.length());
// Goes back to the last space; the loop increment then resumes just after it.
pos = lastSpace;
}

lineDone = true;
} else if(pos != length - 1 && ch != '\n') {
lastSpaceLength = founded.length() - 1;
lastSpace = pos;
} else {
lineDone = true;
}
}

if(lineDone) {
int num = founded.length();
char[] line = new char[num];
if(num != 0) {
founded.getChars(0, num, line, 0);
}

founded = new StringBuffer();
result.addElement(line);
lastSpace = 0;
lastSpaceLength = 0;
lineStart = pos + 1;
}
}
} else {
result.addElement(text);
}

char[][] lines = new char[result.size()][];

for(int i = 0; i < result.size(); ++i) {
lines[i] = (char[])result.elementAt(i);
}

return lines;
}

public final int drawLines(Graphics g, GameText font, char[][] lines, int x, int y, int width, int first, int maxLines, boolean centered, int spacing) {
int total = lines.length;

// Returns the y just below the last line drawn; anchor 20 is TOP | LEFT.
for(int i = 0; first < total && i < maxLines; y += font.getFrameHeight() + spacing) {
this.currentLine = lines[first];
int lineX = centered?x + (width - font.measureText(this.currentLine, 0, this.currentLine.length) >> 1):x;
++i;
++first;
font.drawText(g, this.currentLine, 0, this.currentLine.length, lineX, y, 20);
}

return y;
}

public final void drawSoftKeys(Graphics g, char[] left, char[] right) {
g.setColor(16777215);
if(left != null) {
int i = this.canvasHeight - 1;
int textHeight;
if(left.length == 1) {
textHeight = this.font.getCharWidth(left[0]);
} else {
textHeight = this.font.getFrameHeight();
}

this.font.drawText(g, left, 0, left.length, 1, i - textHeight, 20);
}

if(right != null) {
int i = this.canvasHeight - 1;
if(right.length == 1) {
i -= this.font.getCharWidth(right[0]);
if(right[0] == '\u2566') {
i += 0;
}
} else {
i -= this.font.getFrameHeight();
}

this.font.drawText(g, right, 0, right.length, this.bottomMargin2 - this.font.measureText(right, 0, right.length) - 1, i, 20);
}

}

public final int drawButton(Graphics g, int type, int x, int y, String label, boolean pressed, boolean alternate) {
GameText sprites;
int enabledSpriteIdx;
switch(type) {
case 0:
enabledSpriteIdx = 0;
sprites = listFont;
break;
case 1:
enabledSpriteIdx = 2;
sprites = listFont;
break;
case 2:
sprites = listFont;
enabledSpriteIdx = 4;
break;
default:
sprites = listFont;
enabledSpriteIdx = 4;
break;
}

sprites.itemCount = enabledSpriteIdx;
if(pressed) {
// A pressed button uses the item after its normal one.
listFont.itemCount++;
}

if(alternate && type == 2) {
// For type 2 the alternate look overrides the pressed item.
listFont.itemCount = 6;
}

int buttonWidth = listFont.getTextHeight();
// With a null g this only measures and returns the button width.
if(g != null) {
listFont.drawAt(g, x, y);
if(label != null) {
char[] chars = label.toCharArray();
int dstX = x + (buttonWidth - this.font.measureText(chars, 0, chars.length) >> 1) + 0;
int dstY = y + Math.abs(listFont.getTextWidth() - this.font.getFrameHeight() >> 1) + 0;
this.font.drawText(g, chars, 0, chars.length, dstX, dstY, 20);
}
}

return buttonWidth;
}

public final int drawMessageBox(Graphics g, int x, int y, int width, boolean highlighted, String text, String buttonLabel) {
// A label equal to text line 28 is drawn as a button sprite rather than as plain text.
boolean trimmed_str_equ = buttonLabel.equals(new String(this.getTextLines()[28]));
int innerWidth = width - 12;
int half = innerWidth >> 1;
// Text wraps to three quarters of the inner width. Example: width 112 gives an inner width of 100
// and a text width of 75.
int textWidth = half + (half >> 1);
char[][] lines = this.wrapText(this.font, text.toCharArray(), textWidth, (char[][])null);
// Lines are spaced 3 pixels apart, with no gap after the last.
int textHeight = lines.length * (this.font.getFrameHeight() + 3) - 3;
int textX = x + 6;
char[] labelChars = buttonLabel.toCharArray();
int strWidth = this.font.measureText(labelChars, 0, labelChars.length);
int boxHeight_2 = this.font.getFrameHeight();
if(trimmed_str_equ) {
listFont.itemCount = 4;
boxHeight_2 = listFont.getTextWidth();
strWidth = animSpeed;
}

int boxHeight;
if(textHeight <= boxHeight_2) {
boxHeight = boxHeight_2;
} else {
boxHeight = textHeight;
}

boxHeight += 4;
if(g != null) {
drawPanel(g, x, y, width, boxHeight, highlighted);
this.drawLines(g, this.font, lines, textX, y + (boxHeight - textHeight >> 1) + 0, textWidth, 0, lines.length, false, 3);
if(trimmed_str_equ) {
this.drawButton(g, 2, textX + (innerWidth - strWidth), y + (boxHeight - boxHeight_2 >> 1) + 0, buttonLabel, false, false);
return boxHeight;
}

this.font.drawText(g, labelChars, 0, labelChars.length, textX + (innerWidth - strWidth), y + (boxHeight - boxHeight_2 >> 1) + 0, 20);
}

return boxHeight;
}

}
