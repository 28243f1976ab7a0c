import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 {
    private static final int MODE_COUNT;
    private static final int ITEM_COUNT;
    private static final int STAGE_COUNT;
    private static final int[] MODE_TABLE;
    private int[] upgradeLevels = new int[4];
    private static final int[] ITEM_TABLE;
    private static final int[] STAGE_TABLE;
    private static final int STEP_COUNT;

    protected Command leftCommand;
    protected Command backCommand;
    private static Command cmdOptions;
    private static Command cancelCommand;

    private int level;
    protected boolean running;

    private int lastItem;
    private int stateCounter;
    private int enteredValue;

    private int[] activeCol;
    private int[] activeRow;
    private int[] activeLife;
    private int[] activeTimer;
    private int activeCount;

    private static int gridOffsetX;
    private int tileHeight;
    private Font font;
    private int[] delays;
    private int lineHeight;
    private int fontHalfHeight;
    private int bonusCount;
    private int bonusScore;
    private int bonusHits;

    private int clickCount;
    private int flagCount;
    private int comboCount;
    private int maxCombo;

    private int chanceLevel;

    private static int charCount;
    private static int highlightColor;
    private static int accentColor;
    protected static boolean soundEnabled;
    private Command primaryAction;
    private Command savedSoftKeyRight;
    private int actionIndex;
    private int actionFlags;
    protected boolean gameOver;
    private boolean commandPending;

    private int frameCounter;

    private int nextState;

    private int[] cellX;
    private int[] cellY;

    private int screenState;

    private int[][] cellState;
    private int[][] cellCounter;
    private boolean[][] cellRevealed;
    private int[][] cellIndex;

    private Graphics[] bandGraphics;

    private boolean isDirty;

    private Ad drawContext;

    private int contextX;

    private int contextY;

    private static int backgroundColor;

    private static int colorEdge;

    private Image[] cellImages;

    private int[] imageIndexMap;

    private Image[] blankCellImages;

    private long[] statTotals;

    private static int columnCount;
    private static int delayTicks;
    private static final int[] levelCellCounts;
    private static final int[] palettePrimary;
    private static final int[] paletteSecondary;
    private static final int[] paletteTertiary;
    private static final int[] paletteQuaternary;
    private static final int[] paletteQuinary;
    private static int cellStepX;
    private static int cellStepY;
    private static int cellWidth;
    private static int cellHeight;
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static String statusMessage;
    private static int boardPixelWidth;
    private static int itemSpacing;
    private static long frameDelayMicros;
    private static MainCanvas canvas;

    private static boolean MUSIC_ON;
    private static boolean SFX_ON;
    private static boolean VIBRATE_ON;
    private static boolean NOTIFY_ON;

    /**
     * Shows the save screen and stores the current screen, next state and soft keys so
     * restoreScreenState can bring them back. Calling it while already on screen 16 only sets the
     * flag; a second call while soundEnabled is set does nothing, so the first saved state is
     * never overwritten.
     */
    protected final void enterSaveScreen(boolean fromGameOver) {
        if (screenState == 16) {
            soundEnabled = true;
            return;
        }

        if (soundEnabled) {
            return;
        }

        gameOver = fromGameOver;

        actionIndex = screenState;
        actionFlags = nextState;

        soundEnabled = true;

        primaryAction = leftCommand;
        savedSoftKeyRight = backCommand;
        isDirty = false;
        commandPending = false;

        // These screens, and the game-over case, get two soft keys; all others get only cancel.
        if (fromGameOver || actionIndex == 5 || actionIndex == 4 || actionIndex == 8 || actionIndex == 11 || actionIndex == 21) {
            setCommands(cmdOptions, cancelCommand);
        } else {
            setCommands(cancelCommand, null);
        }

        screenState = 16;
        resetFlags();
        MUSIC_ON = false;
        SFX_ON = false;
        VIBRATE_ON = false;
        NOTIFY_ON = false;
    }

    /**
     * Undoes enterSaveScreen; it relies on actionIndex and actionFlags having been stored there.
     */
    private void restoreScreenState() {
        soundEnabled = false;
        screenState = actionIndex;
        nextState = actionFlags;
        setCommands(primaryAction, savedSoftKeyRight);
        gameOver = false;
    }

    private void drawSaveScreen(Graphics graphics) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, lineHeight);

        graphics.setColor(accentColor);

        graphics.drawString("...game saved", centerX - font.stringWidth("...game saved") / 2, 0, Graphics.TOP | Graphics.LEFT);

        // The panel fits the ad height plus three text lines and 4 pixels of separator space, and
        // is centred on the screen.
        int panelHeight = contextX + lineHeight * 3 + 4;
        int textY = centerY - panelHeight / 2 + fontHalfHeight;

        drawRoundedPanel(graphics, centerX, centerY, screenWidth, panelHeight, 0xFFFFFF, highlightColor, accentColor, 3, 6);

        graphics.setColor(0);
        graphics.drawString("Press fire to visit", centerX, textY, Graphics.TOP | Graphics.HCENTER);
        textY += lineHeight;
        graphics.drawString("sponsor", centerX, textY, Graphics.TOP | Graphics.HCENTER);
        textY += lineHeight;
        textY += 2;

        graphics.drawLine(centerX - centerX / 2, textY, centerX + centerX / 2, textY);
        textY += 2;

        graphics.setColor(0x0000FF);
        textY += lineHeight;
        drawContext.drawAd((Canvas) canvas, graphics, (screenWidth - contextY) / 2, textY);
    }

    private void accumulateStats() {
        statTotals[0] += level * frameDelayMicros;
        statTotals[8] += bonusHits;
        statTotals[4] += flagCount;
        statTotals[9] += maxCombo;
        statTotals[7] += clickCount;
        // Shifting by 10 and dividing by 1000 scales by 1024/1000, so a chanceLevel of 1000 adds
        // 1024.
        statTotals[11] += (chanceLevel << 10) / 1000;
        statTotals[10] += bonusScore;
        // One is subtracted from the combo count before it is added.
        statTotals[5] += comboCount - 1;
        statTotals[6] += bonusCount;
    }

    private int drawStatsPanel(Graphics graphics, int index, int startY, long time1, long time2, long time3,
                               int labelIndex, boolean showRemainder, boolean isUpgradePanel,
                               boolean highlightWorst, boolean isComparison,
                               int durationTime1, int durationTime2) {
        // Rows that are scrolled fully above or below the screen are skipped and report zero
        // width.
        if (startY + lineHeight - durationTime2 < 0) {
            return 0;
        }

        if (startY - durationTime2 > screenHeight) {
            return 0;
        }

        // At least 6 digits are used; times show two fewer digits for seconds plus 2 for
        // milliseconds.
        int digits = Math.max(durationTime1, 6);
        int secondsDigits = digits - 2;

        int padding = 2;
        int textOffset;

        if (showRemainder) {
            textOffset = padding + drawSecondsMillis(graphics, padding, startY, time1,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset = padding + drawNumber(graphics, padding, startY, time1, digits, false, false, true);
        }

        textOffset += padding;
        textOffset += drawChars(graphics, 2, textOffset, startY, Graphics.TOP | Graphics.LEFT);
        textOffset += padding;

        if (isUpgradePanel) {
            textOffset += drawSecondsMillis(graphics, textOffset, startY, time2,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset += drawNumber(graphics, textOffset, startY, time2, digits, false, false, true);
        }

        textOffset += itemSpacing;
        textOffset += drawChars(graphics, 37, textOffset, startY, Graphics.TOP | Graphics.LEFT);
        textOffset += itemSpacing;

        if (highlightWorst) {
            textOffset += drawSecondsMillis(graphics, textOffset, startY, time3,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset += drawNumber(graphics, textOffset, startY, time3, digits, false, false, true);
        }

        textOffset += itemSpacing << 1;
        textOffset += drawChars(graphics, labelIndex, textOffset, startY, Graphics.TOP | Graphics.LEFT);

        // The leading padding is taken off, so the result is the drawn width measured from the
        // padding.
        return textOffset - padding;
    }

    private int measureCharsWidth(int messageIndex) {
        char[] chars = getString(messageIndex);
        // Only the first charCount characters are measured, as in drawChars, so getString must
        // have set charCount for this message.
        return font.charsWidth(chars, 0, charCount);
    }

    private int drawChars(Graphics graphics, int messageIndex, int x, int y, int anchor) {
        char[] chars = getString(messageIndex);
        graphics.drawChars(chars, 0, charCount, x, y, anchor);
        return font.charsWidth(chars, 0, charCount);
    }

    private int lastIndex() {
        return lastItem - 1;
    }

    private void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (statusMessage != null) {
            int textX = centerX;
            int textY = centerY - font.getHeight() * 5 / 2;

            graphics.setColor(0x0000FF);
            graphics.drawChars(getString(9), 0, charCount, textX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();

            graphics.setColor(0x00BB00);
            graphics.drawChars(getString(8), 0, charCount, textX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();
            graphics.drawChars(getString(11), 0, charCount, textX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();

            graphics.setColor(0);

            int labelWidth = font.charsWidth(getString(5), 0, charCount);
            int valueWidth = labelWidth + measureNumber(enteredValue, 3, false, false, true);
            int totalWidth = valueWidth + font.charsWidth(getString(4), 0, charCount);
            int startX = centerX - totalWidth / 2;

            graphics.drawChars(getString(5), 0, charCount, startX, textY, Graphics.TOP | Graphics.LEFT);
            startX += font.charsWidth(getString(5), 0, charCount);
            // The value is clamped to 99 after its width was measured, so a larger value is
            // measured unclamped but drawn as 99.
            enteredValue = Math.min(99, enteredValue);
            startX += drawNumber(graphics, startX, textY, enteredValue, 3,
                    false, false, true);
            graphics.drawChars(getString(4), 0, charCount, startX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears every band buffer and shifts its origin so board coordinates can be drawn directly:
     * band i covers board rows i * tileHeight up to one band below. Then every cell of the 15 by
     * 30 grid is listed as active with life 1, and a full refresh draws them all.
     */
    private void initBoard() {
        for (int i = 0; i < columnCount; i++) {
            resetGraphics(bandGraphics[i]);
            bandGraphics[i].setColor(backgroundColor);
            bandGraphics[i].fillRect(0, 0, boardPixelWidth, tileHeight);

            bandGraphics[i].translate(gridOffsetX, -i * tileHeight);
        }

        activeCount = 0;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 30; y++) {
                activeCol[activeCount] = x;
                activeRow[activeCount] = y;
                activeLife[activeCount] = 1;
                cellIndex[y][x] = activeCount;
                activeCount++;
            }
        }

        updateCells(true);
    }

    /**
     * Ticks every active cell once, redrawing those that are due and removing spent ones from the
     * active list.
     */
    private void updateCells(boolean fullRefresh) {
        int rhythmModulo = 64;
        if (fullRefresh) {
            rhythmModulo = 1;
        }

        int currentBeat = frameCounter % rhythmModulo;

        // Walks backwards so that swapping the last entry into a removed slot never skips an
        // entry: the moved entry has already been visited this pass.
        for (int i = activeCount - 1; i >= 0; i--) {
            int x = activeCol[i];
            int y = activeRow[i];
            int value = cellState[y][x];
            boolean died = false;

            int life = activeLife[i];
            life--;
            activeLife[i] = life;
            int timer = activeTimer[i] - 1;

            // An entry is repainted when its timer runs out or when its life crosses a multiple of
            // cellStepX; life / cellStepX then picks the brightness column, so with cellStepX 4 a
            // life of 9 draws column 2.
            if (timer == 0 || life % cellStepX == 0) {
                // cells of type 6 are only redrawn on their own beat
                if (value != 6 || (y * 15 + x) % rhythmModulo == currentBeat) {
                    value = drawCell(x, y, life / cellStepX);
                }

                if (value == 0) {
                    life = 0;
                    // clear the cell and drop it from the active list
                    cellCounter[y][x] = 0;
                    cellState[y][x] = -1;
                    // A negative index marks a cell with no active entry, so it must not be
                    // removed twice.
                    int oldIndex = cellIndex[y][x];
                    if (oldIndex >= 0) {
                        int last = activeCount - 1;
                        if (last >= 0) {
                            int lastRow = activeRow[last];
                            int lastCol = activeCol[last];
                            // Swap-remove: the last entry takes the freed slot, and its grid
                            // back-pointer is redirected before the arrays are copied, keeping
                            // cellIndex and the active arrays in step.
                            cellIndex[lastRow][lastCol] = oldIndex;
                            activeLife[oldIndex] = activeLife[activeCount - 1];
                            activeTimer[oldIndex] = activeTimer[activeCount - 1];
                            activeCol[oldIndex] = activeCol[activeCount - 1];
                            activeRow[oldIndex] = activeRow[activeCount - 1];
                        }
                        cellIndex[y][x] = -1;
                        activeCount--;
                    }
                    died = true;
                } else if (value == -2) {
                    cellState[y][x] = 0;
                    life = 1;
                } else if (value == 8 && timer == 0 && cellCounter[y][x] < levelCellCounts[8]) {
                    cellCounter[y][x]++;
                    life = cellStepY + 1;
                    timer = cellCounter[y][x] < levelCellCounts[8] ? delayTicks : -1;
                }
            }

            if (!died) {
                // Life is clamped at -1 so repeated decrements on a lingering entry cannot run
                // down toward overflow.
                int clampedLife = Math.max(life, -1);
                activeTimer[i] = timer;
                activeLife[i] = clampedLife;
                // Type 6 cells never expire; their life is pinned at 1 so only the beat test above
                // controls their redraw.
                if (value == 6) {
                    clampedLife = 1;
                    activeLife[i] = 1;
                }

                // An entry leaves the list only when both its life and its timer are spent; a
                // pending timer keeps it listed even at life 0.
                if (clampedLife <= 0 && timer <= 0) {
                    int last = activeCount - 1;
                    int lastRow = activeRow[last];
                    int lastCol = activeCol[last];

                    cellIndex[lastRow][lastCol] = i;
                    cellIndex[y][x] = -1;

                    activeLife[i] = activeLife[activeCount - 1];
                    activeTimer[i] = activeTimer[activeCount - 1];
                    activeCol[i] = activeCol[activeCount - 1];
                    activeRow[i] = activeRow[activeCount - 1];

                    activeCount--;
                }
            }
        }
    }

    /**
     * Returns -1 when a palette lookup fails, for example when the index is out of range. A
     * brightness outside 0 to 4 gives 0 (black).
     */
    private static int cellColor(int cellValue, int brightness) {
        try {
            int color = 0;

            if (cellValue == 6) {
                if (brightness <= 2) {
                    color = highlightColor;
                } else {
                    color = accentColor;
                }
            } else if (cellValue == 7) {
                color = 0xFF0000;
            } else {
                switch (brightness) {
                    case 0:
                        color = palettePrimary[cellValue];
                        break;
                    case 1:
                        color = paletteSecondary[cellValue];
                        break;
                    case 2:
                        color = paletteTertiary[cellValue];
                        break;
                    case 3:
                        color = paletteQuaternary[cellValue];
                        break;
                    case 4:
                        color = paletteQuinary[cellValue];
                        break;
                }
            }
            return color;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Paints one cell into every band buffer it overlaps and returns its state; -1 means nothing
     * to draw. Edges only reach into neighbours whose index is in range: column 14 and row 29 are
     * the grid limits.
     */
    private int drawCell(int col, int row, int revealFactor) {
        int px = cellX[col];
        int py = cellY[row];
        int firstBand = py / tileHeight;
        // The shadow reaches below the cell, so the last band is reckoned from the cell height
        // plus the shadow height; a cell near a band border is drawn into both bands.
        int lastBand = (py + cellHeight + shadowOffsetY + 1) / tileHeight;
        firstBand = Math.max(firstBand, 0);
        lastBand = Math.min(lastBand, columnCount - 1);

        int cellValue = cellState[row][col];

        int counter = cellCounter[row][col];
        boolean isRevealed = cellRevealed[row][col];

        // Counters past the end of the delay table reuse its last entry.
        if (counter >= delays.length) {
            counter = delays.length - 1;
        }

        if (cellValue == -1) {
            return cellValue;
        }

        int rightEdge = px + cellWidth;
        int bottomEdge = py + cellHeight;

        int extraStepX = 0;
        int extraStepY = 0;
        // When the shadow is under half the cell size, each shadow strip is widened by one pixel
        // to fill the gap at the corners.
        if (shadowOffsetX * 2 < cellWidth) {
            extraStepX = 1;
        }
        if (shadowOffsetY * 2 < cellHeight) {
            extraStepY = 1;
        }

        for (int band = firstBand; band <= lastBand; band++) {
            Graphics g = bandGraphics[band];

            switch (cellValue) {
                case -2:
                    // Drawing one pixel of the blank image under a 1x1 clip before painting seems
                    // to be needed on this target; every branch keeps this step before it fills.
                    saveClip(g);
                    g.setClip(px, py, 1, 1);
                    g.drawImage(blankCellImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                    restoreClip(g);

                    g.setColor(0xFFFFFF);
                    g.fillRect(px, py, cellWidth, cellHeight);

                    g.setColor(backgroundColor);

                    if (col < 14 && (cellState[row][col + 1] <= 0 || !cellRevealed[row][col + 1])) {
                        g.fillRect(rightEdge, bottomEdge - shadowOffsetY,
                                shadowOffsetX + extraStepX, shadowOffsetY);
                    }
                    if (col < 14 && row < 29 && (cellState[row + 1][col + 1] <= 0 || !cellRevealed[row + 1][col + 1])) {
                        g.fillRect(rightEdge, bottomEdge,
                                shadowOffsetX + extraStepX, shadowOffsetY + extraStepY);
                    }
                    if (row < 29 && (cellState[row + 1][col] <= 0 || !cellRevealed[row + 1][col])) {
                        g.fillRect(rightEdge - shadowOffsetX, bottomEdge,
                                shadowOffsetX, shadowOffsetY + extraStepY);
                    }
                    break;

                case 0:
                    saveClip(g);
                    g.setClip(px, py, 1, 1);
                    g.drawImage(blankCellImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                    restoreClip(g);

                    g.setColor(backgroundColor);
                    g.fillRect(px, py, cellWidth, cellHeight);

                    g.setColor(colorEdge);

                    if (col > 0 && row > 0 && cellState[row - 1][col - 1] > 0 && cellRevealed[row - 1][col - 1]) {
                        g.fillRect(px, py,
                                shadowOffsetX + extraStepX, shadowOffsetY + extraStepY);
                    }
                    if (row > 0 && cellState[row - 1][col] > 0 && cellRevealed[row - 1][col]) {
                        g.fillRect(rightEdge - shadowOffsetX, py,
                                shadowOffsetX, shadowOffsetY + extraStepY);
                    }
                    if (col > 0 && cellState[row][col - 1] > 0 && cellRevealed[row][col - 1]) {
                        g.fillRect(px, bottomEdge - shadowOffsetY,
                                shadowOffsetX + extraStepX, shadowOffsetY);
                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (isRevealed) {
                        if (cellValue != 6) {
                            saveClip(g);

                            g.setClip(px, py, cellWidth, cellHeight);

                            int sourceRow = imageIndexMap[counter];
                            // Type 5 images hold a single row, so row 0 is always used.
                            if (cellValue == 5) {
                                sourceRow = 0;
                            }

                            // The strip image is shifted so that the clip shows only the frame at
                            // (revealFactor, sourceRow); for example revealFactor 2 moves it left
                            // by 2 * cellWidth.
                            int offsetY = py - sourceRow * cellHeight;
                            int offsetX = px - revealFactor * cellWidth;
                            g.drawImage(cellImages[cellValue], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

                            restoreClip(g);
                        } else {
                            saveClip(g);
                            g.setClip(px, py, 1, 1);
                            g.drawImage(blankCellImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                            restoreClip(g);
                            g.setColor(highlightColor);
                            g.fillRect(px, py, cellWidth, cellHeight);
                            g.setColor(0);
                            g.drawLine(px, bottomEdge - 1, rightEdge - 1, bottomEdge - 1);
                            g.drawLine(rightEdge - 1, py, rightEdge - 1, bottomEdge - 1);
                        }

                        if (col < 14 && row < 29) {
                            g.setColor(colorEdge);
                            if (col < 14 && (cellState[row][col + 1] <= 0 || !cellRevealed[row][col + 1])) {
                                g.fillRect(rightEdge, bottomEdge - shadowOffsetY,
                                        shadowOffsetX + extraStepX, shadowOffsetY);
                            }
                            if (col < 14 && row < 29 && (cellState[row + 1][col + 1] <= 0 || !cellRevealed[row + 1][col + 1])) {
                                g.fillRect(rightEdge, bottomEdge,
                                        shadowOffsetX + extraStepX, shadowOffsetY + extraStepY);
                            }
                            if (row < 29 && (cellState[row + 1][col] <= 0 || !cellRevealed[row + 1][col])) {
                                g.fillRect(rightEdge - shadowOffsetX, bottomEdge,
                                        shadowOffsetX, shadowOffsetY + extraStepY);
                            }
                        }
                        break;
                    } else {
                        saveClip(g);
                        g.setClip(px, py, 1, 1);
                        g.drawImage(blankCellImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                        g.setColor(backgroundColor);
                        g.fillRect(px, py, 1, 1);
                        restoreClip(g);

                        // Hidden cells draw their borders only at brightness 0, so the edges are
                        // not redrawn on every fading step.
                        if (revealFactor == 0) {
                            g.setColor(colorEdge);

                            if (col < 14 && row < 29) {
                                if (col > 0 && row > 0 && cellState[row - 1][col - 1] > 0 && cellRevealed[row - 1][col - 1]) {
                                    g.fillRect(px, py,
                                            shadowOffsetX + extraStepX, shadowOffsetY + extraStepY);
                                }
                                if (row > 0 && cellState[row - 1][col] > 0 && cellRevealed[row - 1][col]) {
                                    g.fillRect(rightEdge - shadowOffsetX, py,
                                            shadowOffsetX, shadowOffsetY + extraStepY);
                                }
                                if (col > 0 && cellState[row][col - 1] > 0 && cellRevealed[row][col - 1]) {
                                    g.fillRect(px, bottomEdge - shadowOffsetY,
                                            shadowOffsetX + extraStepX, shadowOffsetY);
                                }
                            }

                            g.setColor(backgroundColor);

                            if (col < 14 && (cellState[row][col + 1] <= 0 || !cellRevealed[row][col + 1])) {
                                g.fillRect(rightEdge, bottomEdge - shadowOffsetY,
                                        shadowOffsetX + extraStepX, shadowOffsetY);
                            }
                            if (col < 14 && row < 29 && (cellState[row + 1][col + 1] <= 0 || !cellRevealed[row + 1][col + 1])) {
                                g.fillRect(rightEdge, bottomEdge,
                                        shadowOffsetX + extraStepX, shadowOffsetY + extraStepY);
                            }
                            if (row < 29 && (cellState[row + 1][col] <= 0 || !cellRevealed[row + 1][col])) {
                                g.fillRect(rightEdge - shadowOffsetX, bottomEdge,
                                        shadowOffsetX, shadowOffsetY + extraStepY);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }

        return cellValue;
    }

    /**
     * Pre-renders one strip image per cell type 1 to 8. Each image has 5 columns, one per
     * brightness level, and one row for each distinct delay group a counter can reach. gc runs
     * before and after because these images are large.
     */
    private void loadCellImages() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();

        cellImages = new Image[9];

        int currentDelay = 0;
        imageIndexMap = new int[257];

        int rotationIndex = -1;

        // map each counter value to the image row of its delay group
        for (int i = 0; i < imageIndexMap.length; i++) {
            int previousDelay = currentDelay;

            if (i < delays.length) {
                currentDelay = delays[i];
            } else {
                currentDelay = delays[delays.length - 1];
            }

            if (i == 0) {
                currentDelay = -1;
            } else if (currentDelay != previousDelay) {
                rotationIndex++;
            }

            imageIndexMap[i] = rotationIndex;
        }

        for (int i = 1; i < cellImages.length; i++) {
            int frameCount = levelCellCounts[i];
            // The image holds as many rows as the group index of that type's highest counter, plus
            // one.
            int rowCount = imageIndexMap[frameCount] + 1;
            int imageWidth = 5 * cellWidth;
            int imageHeight = rowCount * cellHeight;

            if (i == 5) {
                imageHeight = cellHeight;
            }

            cellImages[i] = Image.createImage(imageWidth, imageHeight);
            Graphics g = cellImages[i].getGraphics();

            int imageRow = -1;

            for (int j = 1; j <= frameCount; j++) {
                // Type 5 draws only its final frame, in a single row.
                if (i == 5) {
                    j = frameCount;
                }

                int previousRow = imageRow;
                imageRow = imageIndexMap[j];

                // Only one frame is drawn per row, the first counter value that opens it; later
                // counters in the same group reuse it.
                if (imageRow != previousRow) {
                    if (i == 5) {
                        imageRow = 0;
                    }

                    int densityStep = imageRow * cellHeight;

                    for (int column = 0; column < 5; column++) {
                        drawBeveledBar(g, column * cellWidth, densityStep, i, j, false, column);
                    }
                }
            }
        }

        runtime.gc();
    }

}
