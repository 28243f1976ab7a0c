import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2
{
    /**
     * Static final fields with no initializer here must be assigned in a static initializer, or
     * the class will not compile.
     */
    private static final int TICK_MILLIS;
    private static final int START_LIVES;
    private static int[] pendingValues;
    private static final int MAX_SPEED;
    private static final int SCORE_STEP;
    private static final int BONUS_POINTS;
    private static final int[] UPGRADE_PRICES;
    /**
     * One upgrade level per entry of labelIds/baseValues; the title on screen 19 shows
     * baseValues[i] + upgradeLevels[i] as the current level.
     */
    private int[] upgradeLevels = new int[4];
    private static final int[] baseValues;
    private long lastFrameTime;
    private static final int[] levelCellCounts;
    private static int cellWidth;
    private static int cellHeight;
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private int spriteCount;
    private int[] carX;
    private int[] carY;
    private Image[] tileImages;
    private static int padding;
    private int inputState;
    private static int[] screenOrder;
    private int screenState;
    private static GameCanvas canvas;
    private int frameCounter;
    protected Command menuCommand;
    private static int frameInterval;
    protected boolean running;
    private int menuIndex;
    private int bottomPadding;
    private int fadeTicks;
    private int fadeLevel;
    private int balance;
    private static int gridOffsetX;
    private static int offsetY;
    private int tileHeight;
    private Font font;
    private Image overlayImage;
    private int lineHeight;
    private int fontHalfHeight;
    private int attackLevel;
    private int defenseLevel;
    private int bonusCount2;
    private int rangeLevel;
    private int fireLevel;
    private int durationA;
    private int durationB;
    private int chanceLevel;
    private int durationC;
    private boolean hasUpgradeA;
    private boolean hasUpgradeB;
    private boolean hasUpgradeC;
    private boolean hasUpgradeD;
    private long capacity;
    private long regenRate;
    private long elapsedTicks;
    private long[] brickCounts;
    private int[] currentValues;
    private int[] minScores;
    private int[] accelTable;
    private boolean isBouncing;
    private int bounceTimer;
    private static int charCount;
    private static int highlightColor;
    private static int accentColor;
    private boolean commandPending;
    private boolean isDirty;
    private int fadeSpeed;
    private int cursorX2;
    private int cursorY2;
    private int contentHeight;
    private int contentWidth;
    private static int backgroundColor;
    private static int colorEdge;
    private static final int[] labelIds;
    private static int[][] tileLookup;
    private int loadX;
    private int focusIndex;
    private int loadLimit;
    private int[] slotLabelIds;
    private int focusedRow;
    private int laneCount;
    private boolean initialized;
    private int cellsDrawn;
    private int cellsPerFrame;
    private boolean[][] laneGrid;
    private int gridWidth;
    private int firstFreeRow;
    private int cursorX;
    private int cursorY;
    private int moveMode;
    private long[][] scoreTable;
    private int firstIndex;
    private int comboCount2;
    private int livesLeft;
    private int overflowWidth;
    private int pauseCount;
    private long[] amounts;
    private int[] keyCodes;
    private long[] brickThresholds;
    private int[] brickUpgradeIndex;
    private long[] brickRewards;
    private boolean[] brickDone;
    private int boundsLeft;
    private int boundsTop;
    private int labelX;
    private int maxColumnWidth;
    private int clampX;
    private int clampY;

    /**
     * Draws the screen selected by screenState; unknown states draw nothing. Any exception thrown
     * while painting is caught and dropped, so a failing state leaves a partly drawn frame rather
     * than stopping the paint loop.
     */
    protected final void paint(Graphics a0)
    {
        try
        {
            final Graphics a1 = a0;
            resetGraphics(a0);
            switch(screenState)
            {
            // States 0 and 1 both draw the menu.
            case 0:
                paintMenu(a1);
                return;

            case 1:
                paintMenu(a1);
                return;

            case 2:
                a1.setColor(0xffffff);
                a1.fillRect(0,0,screenWidth,screenHeight);
                a1.setColor(0);
                return;

            case 3:
            {
                // Advances the animation before drawing so this frame shows the new positions.
                advanceAnimation(false);
                resetGraphics(a1);
                a1.setColor(0xff0000);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                a1.setColor(0x00ff00);
                // Only the tile rows from fadeTicks to fadeLevel inclusive are drawn; each
                // tileImages index must exist for that whole range.
                for(int tile = this.fadeTicks; tile <= this.fadeLevel; ++tile)
                {
                    a1.drawImage(this.tileImages[tile], 0, offsetY+tile*this.tileHeight, Graphics.TOP | Graphics.LEFT);
                }
                // Cars are drawn relative to the grid origin, so the translation must come before
                // the car loop and be undone before the overlay.
                a1.translate(gridOffsetX, offsetY);
                a1.setColor(0xff0000);
                // Cars are drawn from last to first, so lower indices end up on top.
                for(int car = this.spriteCount - 1; car >= 0; --car)
                {
                    drawCar(a1,
                            fromFixed(this.carX[car]),
                            fromFixed(this.carY[car]),
                            false, 0);
                }
                resetGraphics(a1);
                // The overlay is drawn only while the grid has not scrolled above the top edge.
                if(offsetY >= 0)
                {
                    a1.drawImage(this.overlayImage, 0, offsetY - this.bottomPadding,
                            Graphics.TOP | Graphics.LEFT);
                }
                resetGraphics(a1);
                int rows = screenOrder.length;
                // an odd number of rows keeps the selected item in the middle
                if(rows % 2 == 0)
                    --rows;
                // Keeps at least one row when screenOrder is empty or has one entry; with an empty
                // screenOrder the modulo below would still divide by zero.
                rows = Math.max(rows, 1);

                // Each menu row takes a line plus half a line of spacing. With lineHeight 12,
                // fontHalfHeight 6 and 5 rows the box is 90 pixels high.
                int boxHeight = (this.lineHeight + this.fontHalfHeight)*rows;
                int boxWidth = this.measureCharsWidth(21) + (padding << 1);
                int boxX = centerX - boxWidth / 2;
                int boxY = centerY - boxHeight / 2;
                a1.setColor(colorEdge);
                a1.fillRoundRect(boxX + shadowOffsetX, boxY + shadowOffsetY,
                        boxWidth, boxHeight, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                // Clipping keeps text from overflowing the rounded box horizontally.
                a1.setClip(boxX + padding/2, boxY, boxWidth-padding, boxHeight);
                // The window is centred on the selected entry (inputState) and runs rows/2 entries
                // either side. With 5 rows and inputState 0 it covers -2..2.
                final int first = this.inputState - rows/2;
                final int last = this.inputState + rows / 2;
                int top = centerY - rows / 2*(this.lineHeight + this.fontHalfHeight) - this.fontHalfHeight;
                for(int i = first; i <= last; ++i)
                {
                    // Adding the length first keeps the index non-negative for the negative
                    // positions above, so the menu wraps around. With length 6, i = -2 gives item
                    // 4. This only holds while rows/2 does not exceed the length.
                    int item = (screenOrder.length+i)%screenOrder.length;
                    int x = centerX;
                    int y = top+(i - first) * (this.lineHeight + this.fontHalfHeight);
                    if(item == this.inputState)
                    {
                        // The selected entry is drawn twice, offset by one pixel in accentColor,
                        // to give a drop shadow behind the highlight colour.
                        a1.setColor(accentColor);
                        drawChars(a1, screenOrder[item], x+1, y+1, Graphics.HCENTER | Graphics.TOP);
                        a1.setColor(highlightColor);
                        drawChars(a1, screenOrder[item], x, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        a1.setColor(0);
                        drawChars(a1, screenOrder[item], x, y, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                return;
            }

            case 4:
                a1.setColor(0);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                a1.setColor(0xffffff);
                return;

            case 5:
                paintScene(a1);
                return;

            case 8:
            {
                paintScene(a1);
                resetGraphics(a1);
                // Five text lines plus 2 pixels of margin above and below.
                int panelHeight = this.lineHeight * 5+4;
                int y = centerY - panelHeight / 2;
                drawRoundedPanel(a1,
                        centerX, centerY, screenWidth, panelHeight, 0xffffff,0,accentColor,3,shadowOffsetX);
                a1.setColor(0);
                y += 2;
                int x = centerX;
                a1.setColor(accentColor);
                drawChars(a1, 62, x, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                a1.setColor(0x008800);
                drawChars(a1, 56, x, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                a1.setColor(0);
                // The number is centred by measuring it with the same arguments that are then
                // passed to drawNumber.
                drawNumber(a1,x-measureNumber(this.elapsedTicks,14,true,false,false)/2,y,this.elapsedTicks,14,true,false,false);
                y += this.lineHeight;

                // blinking prompt
                a1.setColor(this.frameCounter/2%2*0x00ff00);
                drawChars(a1, 104, centerX, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                a1.setColor(highlightColor);
                drawChars(a1, 6, x, y, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 9:
            {
                // The first frame in this state repaints the scene once and sets up the fill.
                // Later frames keep drawing on top of it without clearing.
                if(!this.initialized)
                {
                    this.paintScene(a1);
                    this.cellsDrawn = 0;
                    // Spreads the fill over time: with frameInterval 5 this draws 5 cells per
                    // frame, and with frameInterval above 20 it draws 1. frameInterval must not be
                    // zero.
                    this.cellsPerFrame = 20 / frameInterval + 1;
                    this.initialized = true;
                    // laneGrid must be at least 30 rows by 15 columns.
                    for(int column = 0; column < 15; ++column)
                    {
                        for(int row = 0; row < 30; ++row)
                        {
                            this.laneGrid[row][column] = false;
                        }
                    }
                    this.gridWidth = 15;
                    // Rows from firstFreeRow downward are below the screen and are marked as
                    // filled, so the spiral treats them as walls. With screenHeight 320 and
                    // cellHeight 16 this gives 21.
                    this.firstFreeRow = screenHeight / cellHeight + 1;
                    for(int column = 0; column < this.gridWidth; ++column)
                    {
                        for(int row = this.firstFreeRow; row < 30; ++row)
                        {
                            this.laneGrid[row][column] = true;
                        }
                    }
                    // The cursor starts one column left of the grid. The negative column makes the
                    // up and down checks read as blocked, so the first step moves right into
                    // column 0.
                    this.cursorX = -1;
                    this.cursorY = 0;
                    this.moveMode = randomIndex(2);
                }
                a1.setClip(0, 0, screenWidth, screenHeight);
                resetGraphics(a1);
                // The fill ends after gridWidth * firstFreeRow cells, which is every on-screen
                // cell.
                if(this.cellsDrawn < this.gridWidth * this.firstFreeRow)
                {
                    if(this.moveMode == 0)
                    {
                        // fill the screen row by row
                        for(int step = 0; step < this.cellsPerFrame; ++step)
                        {
                            // Row-major order with a fixed width of 15 columns, matching
                            // gridWidth.
                            int column = this.cellsDrawn % 15;
                            int row = this.cellsDrawn / 15;
                            drawBeveledBar(a1, column * cellWidth, row * cellHeight, randomIndex(5) + 1, randomIndex(7) + 1, false, 0);
                            ++this.cellsDrawn;
                        }
                    }
                    else
                    {
                        // fill the screen along a spiral, turning when the way ahead is blocked
                        for(int step = 0; step < this.cellsPerFrame; ++step)
                        {
                            int column = this.cursorX;
                            int row = this.cursorY;
                            int openA = 0;
                            int openB = 0;
                            int openC = 0;
                            int openD = 0;
                            // Each flag is 1 when that direction is blocked: up (A), down (B),
                            // left (C), right (D). Running into the edge or a filled cell counts
                            // as blocked. The negative checks short-circuit before the array is
                            // read.
                            if(column < 0 || this.cursorY <= 0 ||
                                    this.laneGrid[row-1][column])
                            {
                                openA = 1;
                            }
                            if(column < 0 || this.cursorY >= 29 ||
                                    this.laneGrid[row + 1][column])
                            {
                                openB = 1;
                            }
                            if(row < 0 || this.cursorX <= 0 ||
                                    this.laneGrid[row][column-1])
                            {
                                openC = 1;
                            }
                            if(row < 0 || this.cursorX >= 14 ||
                                    this.laneGrid[row][column+1])
                            {
                                openD = 1;
                            }
                            // The cursor turns clockwise: it moves right when the cell above is
                            // blocked, down when the right is blocked, left when below is blocked
                            // and up when the left is blocked. If no rule matches, the cursor
                            // stays put and redraws its current cell while cellsDrawn still
                            // advances.
                            if(openA != 0 && openD == 0)
                                column++;
                            else if(openD != 0 && openB == 0)
                                row++;
                            else if(openB != 0 && openC == 0)
                                column--;
                            else if(openC != 0 && openA == 0)
                                row--;
                            this.laneGrid[row][column] = true;
                            drawBeveledBar(a1, column * cellWidth, row * cellHeight, randomIndex(5) + 1, randomIndex(7) + 1, false, 0);
                            this.cursorX = column;
                            this.cursorY = row;
                            ++this.cellsDrawn;
                        }
                    }
                }
                final int x = centerX;
                // String 42 is shown unless balance is past lastIndex(), in which case string 99
                // is shown.
                int message = 42;
                if(this.balance > this.lastIndex())
                {
                    message = 99;
                }
                a1.setColor(0);
                // A black copy offset by the shadow amounts is drawn first, so it shows behind the
                // white box.
                a1.fillRoundRect(2 +shadowOffsetX, centerY - this.lineHeight +shadowOffsetY-2,
                        screenWidth - 4, (this.lineHeight << 1)+4, 5, 5);
                a1.setColor(0xffffff);
                a1.fillRoundRect(2, centerY - this.lineHeight-2,
                        screenWidth - 4, (this.lineHeight << 1)+4, 5, 5);
                a1.setColor(0);
                final int y = centerY - this.lineHeight;
                drawChars(a1, message, x, y, Graphics.HCENTER | Graphics.TOP);
                final int timeY = y + this.lineHeight;
                a1.setColor(highlightColor);
                int timeWidth = measureNumber(this.lastFrameTime,14,true, false, false);
                drawNumber(a1, centerX-timeWidth/2, timeY, this.lastFrameTime,14, true, false, false);
                return;
            }

            case 11:
                try
                {
                    paintScene(a1);
                    // Cancels whatever translation paintScene left, so the bar is placed in screen
                    // coordinates.
                    a1.translate(a1.getTranslateX() * -1, a1.getTranslateY() * -1);
                    int textHeight = this.font.getHeight();
                    int textBlock = textHeight * 3;
                    int barHeight;
                    // fadeSpeed is a signed fixed-point factor, and only its size sets the bar
                    // height. When it is zero nothing is drawn over the scene.
                    if(this.fadeSpeed > 0)
                    {
                        barHeight = fromFixed(this.fadeSpeed * textBlock);
                    }
                    else if(this.fadeSpeed < 0)
                    {
                        barHeight = fromFixed(Math.abs(this.fadeSpeed * textBlock));
                    }
                    else
                    {
                        return;
                    }
                    int barY = centerY - barHeight / 2;
                    a1.setClip(0, barY, screenWidth, barHeight);
                    a1.setColor(0xffffff);
                    a1.fillRect(0, barY, screenWidth, barHeight);
                    a1.setColor(0);
                    final int textY = barY + 3;

                    // Centres the label, a gap of two paddings, and the balance as one group. The
                    // same gap is added again when the number is drawn.
                    int x = centerX - ((padding << 1) + this.measureCharsWidth(0) + measureNumber(this.balance, 3,false,true,true)) / 2;
                    a1.setColor(0);
                    x += drawChars(a1, 0, x, textY, Graphics.TOP | Graphics.LEFT);
                    drawNumber(a1, x+(padding<<1), textY, this.balance, 3, false, true, true);

                    final int promptY = textY + textHeight;
                    a1.setColor(highlightColor);
                    a1.drawChars(getString(6), 0, charCount, centerX, promptY, Graphics.HCENTER | Graphics.TOP);
                    a1.setColor(0);
                    a1.drawRect(0, barY, screenWidth - 1, barHeight-1);
                    // Clears the clip that was set to the bar, so the corner prompt can be drawn
                    // anywhere on screen.
                    a1.setClip(0, 0, screenWidth, screenHeight);
                    a1.setColor(0xffffff);
                    a1.fillRect(0, 0, this.measureCharsWidth(104) + 1, this.lineHeight + 2);
                    a1.setColor(highlightColor);
                    // Drawn in highlightColor and then again one pixel down and right in
                    // accentColor, so the accent copy ends up on top.
                    drawChars(a1, 104, 0, 0, Graphics.TOP | Graphics.LEFT);
                    a1.setColor(accentColor);
                    drawChars(a1, 104, 1, 1, Graphics.TOP | Graphics.LEFT);
                }
                catch(Exception ex)
                {
                }
                return;

            case 16:
            {
                final int boxWidth = Math.max(measureCharsWidth(97),measureCharsWidth(96)) + (padding << 1);
                final int boxHeight = this.lineHeight * 3;
                final int boxX = centerX - boxWidth / 2;
                // The grid pitch is counted with shadowOffsetX but the lines are spaced by
                // cellWidth. When the two differ, the lines do not span the screen evenly.
                // shadowOffsetX must not be zero.
                final int rows = screenHeight/shadowOffsetX;
                final int columns = screenWidth/shadowOffsetX;
                a1.setColor(0);
                for(int i = 0; i < rows; ++i)
                {
                    a1.drawLine(0, shadowOffsetX + cellWidth * i, screenWidth, shadowOffsetX + cellWidth * i);
                }
                for(int i = 0; i < columns; ++i)
                {
                    a1.drawLine(shadowOffsetX + cellWidth * i, 0, shadowOffsetX + cellWidth * i, screenHeight);
                }
                a1.setColor(colorEdge);
                final int boxY = centerY - boxHeight / 2;
                a1.fillRoundRect(boxX+shadowOffsetX, boxY+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                a1.setColor(0);
                a1.fillRoundRect(boxX-1, boxY-1, boxWidth+2, boxHeight+2, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                // isDirty takes priority over commandPending. The two-line prompt shows only when
                // neither is set.
                if(this.isDirty)
                {
                    final int y = centerY - this.fontHalfHeight;
                    a1.setColor(0xff0000);
                    drawChars(a1, 97, centerX, y, Graphics.HCENTER | Graphics.TOP);
                }
                else if(this.commandPending)
                {
                    final int y = centerY - this.fontHalfHeight;
                    a1.setColor(0x008800);
                    drawChars(a1, 96, centerX, y, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    a1.setColor(highlightColor);
                    final int y = centerY - this.lineHeight;
                    drawChars(a1, 10, centerX, y, Graphics.HCENTER | Graphics.TOP);
                    final int y2 = y + this.lineHeight;
                    a1.setColor(accentColor);
                    drawChars(a1, 6, centerX, y2, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }

            case 17:
                drawUpgradeScreen(a1);
                return;

            case 18:
            {
                int rowHeight = this.lineHeight+2;
                int rowTop = 5 + this.focusedRow * rowHeight;
                // scroll so the focused row stays on screen
                if(rowTop + this.laneCount < 0)
                {
                    this.laneCount += rowHeight;
                }
                else if(rowTop + this.laneCount > screenHeight - rowHeight)
                {
                    this.laneCount -= rowHeight;
                }
                a1.setColor(backgroundColor);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                a1.translate(0,this.laneCount);
                int indent = cellWidth+2;
                // Exactly six slots. The arrays currentValues, minScores, accelTable and
                // slotLabelIds need at least six entries.
                for(int slotIndex = 0; slotIndex < 6; ++slotIndex)
                {
                    boolean selected = false;
                    int x;
                    // The focused row is drawn flush left; the others are indented by one cell
                    // width plus 2 pixels.
                    if(this.focusedRow == slotIndex)
                    {
                        x = 0;
                        selected = true;
                    }
                    else
                    {
                        x = indent;
                    }
                    int y = 5 + slotIndex * rowHeight;
                    a1.setColor(colorEdge);
                    a1.fillRoundRect(x+shadowOffsetX, y+shadowOffsetY, screenWidth, rowHeight, 5, 5);
                    a1.setColor(0xffffff);
                    a1.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                    int textX = x + this.fontHalfHeight;
                    // An arrow is drawn dimmed when the value already sits at its lower bound
                    // (minScores) or upper bound (accelTable).
                    boolean canDecrease = this.currentValues[slotIndex] > this.minScores[slotIndex];
                    boolean canIncrease = this.currentValues[slotIndex] < this.accelTable[slotIndex];
                    if(selected)
                    {
                        drawArcIndicator(a1, textX, y+this.fontHalfHeight, true, !canDecrease);
                        textX += this.lineHeight+2;
                    }

                    a1.setColor(0);
                    int end;
                    // Slot 5 is an on/off setting: a value of 0 shows string 30, anything else
                    // shows string 29. The other slots show a signed number.
                    if(5 != slotIndex)
                    {
                        final char[] prefix = getString(4);
                        a1.drawChars(prefix, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        int valueX = textX + this.font.charsWidth(prefix, 0, charCount);
                        valueX++;
                        int value = fromFixed(this.currentValues[slotIndex]);
                        // The minus sign is drawn as its own string, and the number is then drawn
                        // from its absolute value.
                        if(value < 0)
                        {
                            final char[] minus = getString(31);
                            a1.drawChars(minus, 0, charCount, valueX, y, Graphics.TOP | Graphics.LEFT);
                            valueX += this.font.charsWidth(minus, 0, charCount);
                        }
                        end = valueX + drawNumber(a1, valueX, y, Math.abs(value), 3, false, true, true);
                    }
                    else
                    {
                        a1.setColor(0);
                        char[] state;
                        if(this.currentValues[slotIndex] == 0)
                        {
                            state = getString(30);
                        }
                        else
                        {
                            state = getString(29);
                        }
                        a1.drawChars(state, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        end = textX + (this.font.charsWidth(state, 0, charCount) + 2);
                    }
                    if(selected)
                    {
                        end += this.lineHeight+2;
                        drawArcIndicator(a1, end, y+this.fontHalfHeight, false, !canIncrease);
                        end += 2;
                    }
                    int colonX = end + padding;
                    a1.setColor(0);
                    final char[] colon = getString(2);
                    a1.drawChars(colon, 0, charCount, colonX, y, Graphics.TOP | Graphics.LEFT);
                    int nameX = colonX + (this.font.charsWidth(colon, 0, charCount) + 2) + padding;
                    final char[] name = getString(this.slotLabelIds[slotIndex]);
                    a1.drawChars(name, 0, charCount, nameX, y, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }

            case 19:
            {
                a1.setColor(backgroundColor);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                // loadX is the vertical scroll offset of this screen; loadLimit, set below, gives
                // the lowest useful value.
                a1.translate(0, this.loadX);
                a1.setColor(colorEdge);
                a1.fillRoundRect(2 + shadowOffsetX, 0 + shadowOffsetY, screenWidth - 4, this.lineHeight + 4, 5, 5);
                a1.setColor(0xffffff);
                a1.fillRoundRect(2, 0, screenWidth - 4, this.lineHeight + 4, 5, 5);
                int titleEnd;
                // A negative focusIndex shows the overall title and the current brickCounts.
                // Otherwise the entry's label and level are shown, with requirements taken from
                // tileLookup.
                if(this.focusIndex < 0)
                {
                    final char[] title = getString(32);
                    int titleX = centerX - this.font.charsWidth(title, 0, charCount)/2;
                    a1.setColor(0);
                    a1.drawChars(title, 0, charCount, titleX, 2, Graphics.TOP | Graphics.LEFT);
                    titleEnd = titleX + this.font.charsWidth(title, 0, charCount);
                }
                else
                {
                    final char[] title = getString(labelIds[this.focusIndex]);
                    final int level = baseValues[this.focusIndex] + this.upgradeLevels[this.focusIndex];
                    final int levelWidth = measureNumber(level,4,false, false, false);
                    final int titleX = centerX - (padding + levelWidth + this.font.charsWidth(title, 0, charCount)) / 2;
                    a1.setColor(0);
                    a1.drawChars(title, 0, charCount, titleX, 2, Graphics.TOP | Graphics.LEFT);
                    int levelX = titleX + this.font.charsWidth(title, 0, charCount) + padding;
                    drawNumber(a1, levelX, 2, level, 4, false, false, false);
                    titleEnd = levelX + levelWidth;
                }
                // The arrows are placed symmetrically about centerX, just outside the end of the
                // title.
                int arrowOffset = titleEnd + padding + this.lineHeight - centerX;
                drawArcIndicator(a1, centerX - arrowOffset,
                        2 + this.fontHalfHeight, true, false);
                drawArcIndicator(a1, centerX + arrowOffset,
                        2 + this.fontHalfHeight, false, false);
                int rowY = 2 + ((this.lineHeight << 1) + 1);
                int rowHeight = Math.max(this.lineHeight, cellHeight) + 2;
                int barOffset = rowHeight/2-shadowOffsetY;
                int textOffset = rowHeight/2-this.fontHalfHeight;
                // Rows 1 to 8 are drawn with row 5 skipped, so seven rows appear. brickCounts,
                // levelCellCounts and each tileLookup row need index 8.
                for(int i = 1; i < 9; ++i)
                {
                    if(i != 5)
                    {
                        long required;
                        if(this.focusIndex == -1)
                        {
                            required = this.brickCounts[i];
                        }
                        else
                        {
                            required = tileLookup[this.focusIndex][i];
                        }
                        drawBeveledBar(a1, 2, rowY + barOffset, i, levelCellCounts[i], true, 0);
                        int x = 2 + (cellWidth << 1);
                        a1.setColor(colorEdge);
                        a1.fillRoundRect(x + shadowOffsetX, rowY + shadowOffsetY, screenWidth, rowHeight, 5, 5);
                        a1.setColor(0xffffff);
                        a1.fillRoundRect(x, rowY, screenWidth, rowHeight, 5, 5);
                        a1.setColor(0);
                        x += 5;
                        if(this.focusIndex >= 0)
                        {
                            // A met requirement shows the required count in green as done. An
                            // unmet one shows in red how many are still missing.
                            if(required <= this.brickCounts[i])
                            {
                                final char[] label = getString(37);
                                a1.drawChars(label, 0, charCount, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                                int numberX = x + (this.font.charsWidth(label, 0, charCount) << 1);
                                // The cast to int truncates required values above the int range.
                                int afterX = numberX + drawNumber(a1, numberX, rowY + textOffset, (int) required, 7, true, false, false);
                                afterX += 5;
                                a1.setColor(0x00aa00);
                                final char[] done = getString(39);
                                a1.drawChars(done, 0, charCount, afterX, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                a1.setColor(0xff0000);
                                int numberX = x + drawChars(a1, 38, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                                int afterX = numberX + drawNumber(a1, numberX, rowY + textOffset, required - this.brickCounts[i], 14, true, false, false);
                                drawChars(a1, 102, afterX + padding, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else
                        {
                            final char[] label = getString(37);
                            a1.drawChars(label, 0, charCount, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            drawNumber(a1, x + (this.font.charsWidth(label, 0, charCount) << 1), rowY + textOffset, (int) required, 7, true, false, false);
                        }
                        rowY += rowHeight;
                    }
                }
                // How far the list may scroll up so that its last row still reaches the bottom of
                // the screen.
                this.loadLimit = screenHeight - rowY;
                // The overlay reads focusIndex as an array index, so it must be non-negative while
                // isBouncing is set.
                if(this.isBouncing)
                {
                    resetGraphics(a1);
                    a1.setColor(highlightColor);
                    int bandHeight = this.lineHeight * 3;
                    a1.fillRect(0, centerY - bandHeight / 2, screenWidth, bandHeight);
                    a1.setColor(0xffffff);
                    a1.fillRect(0, centerY - this.lineHeight, screenWidth, this.lineHeight << 1);
                    a1.setColor(0);
                    final int y = centerY - this.lineHeight;
                    final int value = baseValues[this.focusIndex]+this.upgradeLevels[this.focusIndex];
                    final int textX = centerX - (measureCharsWidth(40) + padding
                            + measureNumber(value, 4,true,false,false)) / 2;
                    final int numberX = textX + drawChars(a1, 40, textX, y, Graphics.TOP | Graphics.LEFT);
                    drawNumber(a1, numberX+padding, y, value, 4,true,false,false);
                    a1.setColor(accentColor);
                    drawChars(a1, 41, centerX, y + this.lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }

            case 20:
            {
                a1.drawImage(this.tileImages[0],0,0, Graphics.TOP | Graphics.LEFT);
                int rowHeight = this.lineHeight+2;
                int listTop = screenHeight-(rowHeight<<2);
                // bounceTimer is the selected row index on this screen, not a timer.
                int selectedTop = listTop+this.bounceTimer*rowHeight;
                // scroll so the selected row stays on screen
                if(selectedTop+this.laneCount < 0)
                {
                    this.laneCount+=rowHeight;
                }
                else if(selectedTop+this.laneCount > screenHeight-rowHeight)
                {
                    this.laneCount-=rowHeight;
                }
                a1.translate(0, this.laneCount);
                int indent = cellWidth+2;

                for(int row = 0; row < pendingValues.length; ++row)
                {
                    boolean selected = false;
                    int x;
                    if(this.bounceTimer == row)
                    {
                        x = 0;
                        selected = true;
                    }
                    else
                    {
                        x = indent;
                    }
                    int y = listTop + row * rowHeight;
                    a1.setColor(colorEdge);
                    a1.fillRoundRect(x+shadowOffsetX, y+shadowOffsetY, screenWidth, rowHeight, 5, 5);
                    a1.setColor(0xffffff);
                    a1.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                    int textX = x + this.fontHalfHeight;
                    // Both bounds are read from the selected row, not from the row being drawn, so
                    // every row's arrows would reflect the selection. The values are clamped
                    // between the base and base + upgrade level.
                    boolean canDecrease = pendingValues[this.bounceTimer] > baseValues[this.bounceTimer];
                    boolean canIncrease = pendingValues[this.bounceTimer] < baseValues[this.bounceTimer] + this.upgradeLevels[this.bounceTimer];
                    if(selected)
                    {
                        drawArcIndicator(a1, textX, y+this.fontHalfHeight, true, !canDecrease);
                        textX += this.lineHeight+2;
                    }

                    a1.setColor(0);
                    int end = textX + drawNumber(a1, textX, y, Math.abs(pendingValues[row]), 3, false, true, true);
                    if(selected)
                    {
                        end += this.lineHeight+2;
                        drawArcIndicator(a1, end, y+this.fontHalfHeight, false, !canIncrease);
                        end += 2;
                    }
                    int colonX = end + padding;
                    a1.setColor(0);
                    final char[] colon = getString(2);
                    a1.drawChars(colon, 0, charCount, colonX, y, Graphics.TOP | Graphics.LEFT);
                    int nameX = colonX + (this.font.charsWidth(colon, 0, charCount) + 2) + padding;
                    final char[] name = getString(labelIds[row]);
                    a1.drawChars(name, 0, charCount, nameX, y, Graphics.TOP | Graphics.LEFT);
                }

                int panelHeight = (this.lineHeight << 1) + this.fontHalfHeight;
                int panelWidth = Math.max(this.measureCharsWidth(106), this.measureCharsWidth(105)) + padding;
                drawRoundedPanel(a1,centerX,this.lineHeight, panelWidth,panelHeight, 0xffffff,0, highlightColor, 3, 6);

                a1.setColor(0);
                measureCharsWidth(106);
                drawChars(a1, 106, centerX, 0, Graphics.HCENTER | Graphics.TOP);
                int y = 0+this.lineHeight;
                drawChars(a1, 105, centerX, y, Graphics.HCENTER | Graphics.TOP);
                return;
            }

            case 21:
            {
                a1.setColor(backgroundColor);
                a1.fillRect(0,0,screenWidth,screenHeight);
                // The translation uses cursorY2 for x and cursorX2 for y.
                a1.translate(-this.cursorY2, -this.cursorX2);
                // contentHeight is reset here and recomputed at the end, so it always describes
                // the most recent paint.
                this.contentHeight = 0;
                int boxHeight = this.lineHeight*7;
                a1.setColor(colorEdge);
                a1.fillRoundRect(0+shadowOffsetX, 2+shadowOffsetY, this.contentWidth+padding, boxHeight, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(0, 2, this.contentWidth+padding, boxHeight, 6, 6);
                a1.setColor(0);
                int titleWidth = drawChars(a1, 56, 2, 2, Graphics.TOP | Graphics.LEFT);
                drawNumber(a1, 2 + (titleWidth + (padding << 2)), 2, this.capacity, 14, true, false, false);
                int y = 2 + this.lineHeight;
                a1.setColor(0);
                a1.drawLine(2, y, 2+titleWidth, y);
                y += this.lineHeight;
                a1.setColor(0);
                // contentWidth grows to the widest row drawn. It was already read above to size
                // the box, so a wider row only takes effect on the next frame.
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        this.durationC * 1000 / 1000, 1000L, this.durationC, 47, false, false, true, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        this.durationB * 100 / 1000, 100L, this.durationB, 48, false, false, true, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        this.durationA * 500 / 1000, 500L, this.durationA, 49, false, false, true, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        this.bonusCount2 * 100, 100L, this.bonusCount2, 50, false, false, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += (this.lineHeight<<1) + this.lineHeight;
                final int ratesHeight = this.lineHeight*9+2;
                a1.setColor(colorEdge);
                a1.fillRoundRect(0+shadowOffsetX, y+shadowOffsetY, this.contentWidth+padding, ratesHeight, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(0, y, this.contentWidth+padding, ratesHeight, 6, 6);
                y += 2;
                a1.setColor(0);
                int ratesWidth = drawChars(a1, 57, 2, y, Graphics.TOP | Graphics.LEFT);
                drawSecondsMillis(a1, 2 + (ratesWidth + (padding << 2)), y, this.regenRate, 2, 2, false, false, true);
                y += this.lineHeight;
                a1.setColor(0);
                a1.drawLine(2, y, 2+ratesWidth, y);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        50 * this.attackLevel, 50, this.attackLevel, 51, true, true, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        50 * this.defenseLevel, 50, this.defenseLevel, 52, true, true, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        50 * this.bonusCount2, 50, this.bonusCount2, 53, true, true, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        200 * this.fireLevel, 200L, this.fireLevel, 103, true, true, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        500 * this.rangeLevel, 500, this.rangeLevel, 54, true, true, false, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;
                // Unlike the rows above, this one divides chanceLevel by 50. With chanceLevel 250
                // it shows 5.
                this.contentWidth = Math.max(this.drawStatsPanel(a1, 2, y,
                        this.chanceLevel / 50, 50, this.chanceLevel, 55, true, true, true, false, 6, this.cursorX2
                ), this.contentWidth);
                y += this.lineHeight;

                long total = this.capacity;
                y += (this.lineHeight<<1);
                int flagsHeight = (this.lineHeight<<2)+4;
                if(this.hasUpgradeC)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.hasUpgradeB)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.hasUpgradeD)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.hasUpgradeA)
                {
                    flagsHeight+=this.lineHeight;
                }
                a1.setColor(colorEdge);
                a1.fillRoundRect(0+shadowOffsetX, y+shadowOffsetY, this.contentWidth+padding, flagsHeight, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(0, y, this.contentWidth+padding, flagsHeight, 6, 6);
                y += 2;
                a1.setColor(0);
                int headerWidth = drawChars(a1, 32, 2, y, Graphics.TOP | Graphics.LEFT);
                drawNumber(a1, 2 + (headerWidth + (padding << 2)), y, this.elapsedTicks, 14, true, false, false);
                y += this.lineHeight;
                a1.drawLine(2, y, 2+headerWidth, y);
                y += this.lineHeight;
                // regenRate is read as parts per thousand of capacity. With capacity 2000 and
                // regenRate 150, amount is 300.
                final long amount = total * this.regenRate / 1000L;
                this.drawStatsPanel(a1, 2, y,
                        amount, total, this.regenRate, 56, false, false, true, false, 8, this.cursorX2
                );
                y += this.lineHeight;
                long base = amount;
                // each active upgrade doubles the previous amount
                if(this.hasUpgradeC)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(a1, 2, y,
                            doubled, base, 2000L, 58, false, false, true, false, 8, this.cursorX2
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.hasUpgradeB)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(a1, 2, y,
                            doubled, base, 2000L, 59, false, false, true, false, 8, this.cursorX2
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.hasUpgradeD)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(a1, 2, y,
                            doubled, base, 2000L, 60, false, false, true, false, 8, this.cursorX2
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.hasUpgradeA)
                {
                    this.drawStatsPanel(a1, 2, y,
                            base*5L, base, 5000L, 61, false, false, true, false, 8, this.cursorX2
                    );
                    y += this.lineHeight;
                }
                this.contentHeight = y+this.lineHeight;
                return;
            }

            case 22:
            {
                a1.setColor(backgroundColor);
                a1.fillRect(0,0,screenWidth,screenHeight);
                // livesLeft is used here as a fixed-point horizontal scroll offset.
                a1.translate(-fromFixed(this.livesLeft), 0);
                final int boxX = shadowOffsetX;
                final int boxY = shadowOffsetY;
                final int boxHeight = this.lineHeight*(3+this.comboCount2);
                final int boxWidth = screenWidth+this.overflowWidth;

                a1.setColor(colorEdge);
                a1.fillRoundRect(boxX+shadowOffsetX, boxY+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(boxX,boxY,boxWidth,boxHeight,6,6);
                final int rankX = boxX+padding;
                final int headerY = boxY+this.fontHalfHeight;
                int valueX = rankX + this.font.charsWidth(getString(63),0,charCount)+(padding<<1);
                int scoreX = valueX + this.font.charsWidth(getString(0),0,charCount)+padding;
                a1.setColor(highlightColor);
                drawChars(a1, 63, rankX, headerY, Graphics.TOP | Graphics.LEFT);
                drawChars(a1, 0, valueX, headerY, Graphics.TOP | Graphics.LEFT);
                drawChars(a1, 64, scoreX, headerY, Graphics.TOP | Graphics.LEFT);
                int rowY = headerY+this.lineHeight+this.fontHalfHeight;
                a1.setColor(0);
                // Rows run from fromFixed(firstIndex) for comboCount2 entries. scoreTable must
                // hold index first + comboCount2 - 1.
                final int first = fromFixed(this.firstIndex);
                final int last = first+this.comboCount2-1;
                int widest = 0;
                for(int i = first; i <= last; ++i)
                {
                    // The row whose index equals pauseCount is struck through in the highlight
                    // colour.
                    if(this.pauseCount == i)
                    {
                        a1.setColor(highlightColor);
                        a1.drawLine(4,rowY+this.fontHalfHeight,screenWidth+4,rowY+this.fontHalfHeight);
                    }
                    else
                    {
                        a1.setColor(0);
                    }
                    drawNumber(a1, rankX, rowY, i + 1, 2, false, false, false);
                    drawNumber(a1, valueX, rowY, this.scoreTable[i][0], 3, false, false, false);
                    widest = Math.max(widest, drawNumber(a1, scoreX, rowY, this.scoreTable[i][1], 14, true, false, false));
                    rowY += this.lineHeight;
                }

                // Records how far the widest score ran past the screen edge. This widens the box
                // and allows more horizontal scrolling on the next frame.
                this.overflowWidth = Math.max(this.overflowWidth, scoreX+widest-screenWidth);
                return;
            }

            case 23:
            {
                // boundsLeft is the content width measured on the last frame. It is never allowed
                // below the screen width.
                this.boundsLeft = Math.max(this.boundsLeft, screenWidth);
                a1.setColor(backgroundColor);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                a1.translate(-this.clampX, -this.clampY);
                int visibleTop = this.clampY;
                int visibleBottom = visibleTop+screenHeight;
                int headerX = shadowOffsetX;
                int headerY = shadowOffsetY;
                a1.setColor(colorEdge);
                a1.fillRoundRect(headerX+shadowOffsetX, headerY+shadowOffsetY, screenWidth-(headerX<<1),this.lineHeight+2, 6, 6);
                a1.setColor(0xffffff);
                a1.fillRoundRect(headerX, headerY, screenWidth-(headerX<<1), this.lineHeight+2, 6, 6);
                a1.setColor(highlightColor);
                drawChars(a1, 83, centerX, headerY, Graphics.HCENTER | Graphics.TOP);
                int y = headerY + this.fontHalfHeight;
                this.labelX = headerX + padding;
                this.maxColumnWidth = Math.max(this.labelX + (padding<<1), this.maxColumnWidth);
                int labelWidth = 0;
                int rowWidth = 0;
                for(int entry = 0; entry < this.keyCodes.length; ++entry)
                {
                    int top = y + this.fontHalfHeight + this.lineHeight;
                    boolean done = this.brickDone[entry];
                    // only draw entries that intersect the visible area
                    if(top < visibleBottom && top + (this.lineHeight<<2) > visibleTop)
                    {
                        int boxX = shadowOffsetX;
                        a1.setColor(colorEdge);
                        int boxHeight = this.lineHeight<<2;
                        int boxWidth = this.boundsLeft-shadowOffsetX;
                        a1.fillRoundRect(boxX+shadowOffsetX, top+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                        a1.setColor(0xffffff);
                        a1.fillRoundRect(boxX, top, boxWidth, boxHeight, 6, 6);
                        int lineY = top + this.fontHalfHeight;
                        int textX = boxX + padding;
                        if(done)
                        {
                            a1.setColor(accentColor);
                        }
                        else
                        {
                            a1.setColor(0);
                        }
                        labelWidth = Math.max(labelWidth, drawChars(a1, this.keyCodes[entry], textX, lineY, Graphics.TOP | Graphics.LEFT));

                        lineY += this.lineHeight;
                        int valueX = textX+(padding<<1);
                        int widest = Math.max(rowWidth, valueX+labelWidth);
                        long amount = this.amounts[entry];
                        // Entry 0 is shown as an elapsed time, entry 11 as a fixed-point time, and
                        // all others as plain numbers. Thresholds use the same format.
                        if(entry != 0 && entry != 11)
                        {
                            drawNumber(a1, valueX, lineY, amount, 14, true, false, false);
                        }
                        else if(entry == 0)
                        {
                            drawElapsedTime(amount, valueX, lineY, a1);
                        }
                        else
                        {
                            drawFixedPointTime(a1, valueX, lineY, amount, 14, 1, true, false, false);
                        }
                        lineY += this.lineHeight;
                        long reward = this.brickRewards[entry];
                        long threshold = this.brickThresholds[entry];
                        // brickUpgradeIndex picks which upgrade label names the reward.
                        int rewardLabel = labelIds[this.brickUpgradeIndex[entry]];
                        int x;
                        if(done)
                        {
                            a1.setColor(highlightColor);
                            x = valueX + drawChars(a1, 86, valueX, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            a1.setColor(0);
                            int afterThreshold;
                            if(entry != 0 && entry != 11)
                            {
                                afterThreshold = valueX + drawNumber(a1, valueX, lineY, threshold, 14, true, false, false);
                            }
                            else if(entry == 0)
                            {
                                afterThreshold = valueX + drawElapsedTime(threshold, valueX, lineY, a1);
                            }
                            else
                            {
                                afterThreshold = valueX + drawFixedPointTime(a1, valueX, lineY, threshold, 14, 1, true, false, false);
                            }
                            int suffixX = afterThreshold + (padding<<1);
                            x = suffixX + drawChars(a1, 84, suffixX, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                        a1.setColor(0x008800);
                        int rewardTextX = x + (padding<<1);
                        int rewardX = rewardTextX + drawChars(a1, 85, rewardTextX, lineY, Graphics.TOP | Graphics.LEFT);
                        int nameX = rewardX + drawNumber(a1, rewardX, lineY, reward, 3, false, false, false) + padding;
                        rowWidth = Math.max(widest, nameX + drawChars(a1, rewardLabel, nameX, lineY, Graphics.TOP | Graphics.LEFT));
                        y = lineY + this.lineHeight;
                    }
                    else
                    {
                        y = top + (this.lineHeight*3 + this.fontHalfHeight);
                    }
                }

                this.maxColumnWidth = Math.max(this.labelX + padding,this.maxColumnWidth);
                // The widths and total height gathered this frame set the scroll bounds used on
                // the next frame.
                this.boundsLeft = rowWidth;
                this.boundsTop = y;
                return;
            }

            case 24:
                drawGarageScreen(a1);
                return;

            case 25:
            {
                a1.setColor(backgroundColor);
                a1.fillRect(0, 0, screenWidth, screenHeight);
                int panelHeight = this.lineHeight;
                // In canvas state 2 an extra line, string 107, is shown above the message, and the
                // panel doubles in height.
                int state = canvas.getState();
                if(state == 2)
                {
                    panelHeight = this.lineHeight<<1;
                }
                drawRoundedPanel(a1, centerX, centerY, screenWidth, panelHeight, 0xffffff,0, highlightColor, 3, 6);
                int y = centerY - panelHeight / 2;
                a1.setColor(highlightColor);
                if(state == 2)
                {
                    drawChars(a1, 107, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += this.lineHeight;
                }
                a1.setColor(0);
                drawChars(a1, 108, centerX, y, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 26:
                this.drawSaveScreen(a1);
                return;

            default:
                return;
            }
        }
        catch(Exception ignored)
        {
        }
    }
}
