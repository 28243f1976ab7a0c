import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 {
    private static final int MIN_BALL_SPEED;
    private static final int MAX_BALL_SPEED;
    private static int[] levelLayout;
    private static final int BALL_ACCELERATION;
    private static final int PADDLE_ACCELERATION;
    private static final int BONUS_FALL_SPEED;
    private static final int BONUS_DURATION;
    private static final int POINTS_PER_CELL;
    private static final int POINTS_PER_LEVEL;
    private static final int EXTRA_LIFE_POINTS;
    private static final int[] CELL_POINTS;
    // cell height relative to cell width, 10-bit fixed point
    private static final int CELL_ASPECT;
    private static int ballSpeed;
    private static int stripCount;
    private static int bombDelay;
    private static int bonusChance;
    private static final int PADDLE_WIDTH_FACTOR;
    private static final int MAX_PADDLE_WIDTH_FACTOR;
    private int[] effectCounts = new int[9];
    private static final int[] PALETTE;
    private int ballCount;
    private long score;
    private static int frameCount;
    private static int cellWidthFixed;
    private static int cellHeightFixed;
    private static int cellWidth;
    private static int cellHeight;
    private static int ballSizeFixed;
    private static int ballSize;
    private static int halfCellHeight;
    private static int halfCellWidth;
    private static int screenWidth;
    private static int viewHeight;
    private static int ballDiameterFixed;
    private static int ballHalfSizeFixed;
    private static int boardWidthFixed;
    private static int boardHeightFixed;
    private static int boardCenterXFixed;
    private static int ballDiameter;
    private static int ballHalfSize;
    private static int ballRadius;
    private static int boardWidth;
    private static int boardHeight;
    private int paddleXFixed = 0;
    private int paddleYFixed = 0;
    private int paddleWidth;
    private int paddleWidthFixed;
    private int paddleHalfWidth;
    private int paddleHalfWidthFixed;
    private int paddleHeight;
    private int paddleHeightFixed;
    private int bonusTimer;
    private int lives;
    private int ballsLeft;
    private int[][] cellTypes;
    private int[][] cellHealth;
    private boolean[][] cellTouched;
    private int[][] cellSlot;
    private Image[] stripImages;
    private Graphics[] stripGraphics;
    private Image paddleImage;
    private int[] columnX;
    private int[] rowY;
    private int[] columnXFixed;
    private int[] rowYFixed;
    private int menuIndex;
    private static int[] menuItems;
    private static MainCanvas canvas;
    protected Command leftCommand;
    protected Command backCommand;
    private static Command cmdPlay;
    private static Command cancelCommand;
    private static Command cmdRight;
    private static Command cmdMenu;
    private int frameTicks;
    private static int pauseFrames;
    private int aliveCount;
    private int bonusCount;
    private int cursorState;
    private static Random random;
    private int countdown;
    private int displayNumber;
    private int colorIndex;
    private int bufferHeight;
    private int bufferWidth;
    private int[] hitX;
    private int[] hitY;
    private int[] hitFrame;
    private int[] hitTimer;
    private int hitCount;
    private int viewTop;
    private int viewBottom;
    private int firstStrip;
    private int lastStrip;
    private int scrollTime;
    private static int scrollSpeed;
    private int scrollPause;
    private int level;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int paddleSpeed;
    private static int speedBonus;
    private int stripHeight;
    private Font font;
    private Graphics bufferGraphics;
    private int maxPaddleWidth;
    private int minPaddleWidth;
    private static final int MARKER_WIDTH_FACTOR;
    private static final int MARKER_HEIGHT_FACTOR;
    private int markerWidth;
    private int markerHeight;
    private int markerWidthFixed;
    private int markerHeightFixed;
    private int[] bevelInsets;
    private int[] deflections;
    private int defaultPaddleWidth;
    private int iconGap;
    private static boolean paddleImageReady;
    private static boolean effectsOff;
    private int paddleStep;
    private int wideTimer;
    private int narrowTimer;
    private int slowTimer;
    private int fastTimer;
    private int stickyTimer;
    private int laserTimer;
    private int shieldTimer;
    private int magnetTimer;
    private int rangeLevel;
    private int fireLevel;
    private int reverseTimer;
    private int ghostTimer;
    private int multiBallTimer;
    private int fireTimer;
    private int levelScore;
    private int comboCount;
    private int lastPaddleY;
    private int ballsInPlay;
    private int[] difficultySettings;
    private int ballLimit;
    private int saveTimer;
    private boolean gameSaved;
    private int multiplier;
    private boolean levelCleared;
    private boolean gameOver;
    private static int levelLabelLength;
    protected static boolean paused;
    private Image[] icons;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean firePressed;
    private static boolean backPressed;
    private long[] brickDurations;
    private long[][] savedData;

    // Registers a hit on the cell at (x, y); returns true when the cell is destroyed.
    private boolean hitCell(int x, int y, boolean unused, int damage) {
        int type;
        // Zero or negative types are empty or already destroyed cells (destroyed ones become -2
        // below), so they are neither logged nor damaged.
        if ((type = cellTypes[y][x]) <= 0) {
            return false;
        }
        int slot;
        // A cell hit again reuses its slot, so hitCount grows only once per cell and the arrays
        // never hold duplicates.
        if ((slot = cellSlot[y][x]) >= 0) {
            hitFrame[slot] = frameCount + 1;
            if (type == 8) {
                // Type 8 gets a countdown of bombDelay in its slot; every other type stores -1 as
                // the no-countdown marker.
                hitTimer[slot] = bombDelay;
            } else {
                hitTimer[slot] = -1;
            }
        } else {
            hitX[hitCount] = x;
            hitY[hitCount] = y;
            hitFrame[hitCount] = frameCount + 1;
            if (type == 8) {
                hitTimer[hitCount] = bombDelay;
            } else {
                hitTimer[hitCount] = -1;
            }
            cellSlot[y][x] = hitCount;
            hitCount++;
        }
        // Type 5 is only logged and marked touched; it never loses health and never reports
        // destruction.
        if (type == 5) {
            cellTouched[y][x] = true;
            return false;
        }
        // The first damaging hit on a cell spends one point of damage on marking it touched, so a
        // hit of damage 1 only marks it and a hit of 3 takes 2 health.
        if (damage > 0 && !cellTouched[y][x]) {
            cellTouched[y][x] = true;
            // Types 5, 6, 7 and 8 are not counted in bonusCount; the same test on destruction
            // takes the count back off, keeping it balanced.
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                bonusCount++;
            }
            damage--;
        }
        // Damage 0 still logs the hit and can still destroy a cell whose health is already zero or
        // below.
        cellHealth[y][x] -= damage;
        if (cellHealth[y][x] <= 0) {
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                bonusCount--;
            }
            aliveCount--;
            cellTypes[y][x] = -2;
            return true;
        }
        return false;
    }

    private static int randomIndex(int bound) {
        // Math.abs of Integer.MIN_VALUE stays negative, so in that one case the result can be
        // negative.
        return Math.abs(random.nextInt()) % bound;
    }

    private void drawGrid() {
        resetClip(bufferGraphics);
        bufferGraphics.setColor(65280);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // Centres the 16 drawn columns (0..15) on a 15-cell span, which is wider than the buffer,
        // so the side columns are cut off evenly.
        int offsetX = (15 * cellWidth - bufferWidth) / 2;
        // Rounds up by one row so the top of the buffer is covered; rows are laid from the bottom
        // edge upward.
        int rows = (bufferHeight + cellHeight) / cellHeight;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col <= 15; col++) {
                int x = col * cellWidth - offsetX;
                int y = -row * cellHeight + (bufferHeight - cellHeight);
                drawBeveledBar(bufferGraphics, x, y, 5, 255, false, 0);
            }
        }
    }

    private void drawStatus(boolean showScore, boolean clear, boolean showNumber) {
        if (showNumber) {
            if (clear) {
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            // Every value except 18 is drawn in the current palette colour; 18 stays black.
            if (displayNumber != 18) {
                bufferGraphics.setColor(PALETTE[colorIndex]);
            }
            drawChars(bufferGraphics, displayNumber, bufferWidth / 2, 0, 17);
            return;
        }
        if (showScore) {
            // While countdown is positive and showScore is set, nothing is drawn, not even the
            // clear.
            if (countdown <= 0) {
                if (clear) {
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                }
                drawNumber(bufferGraphics, 2, 0, score, 13, true, false, false);
                return;
            }
        } else {
            if (clear) {
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            char[] label = getString(0);
            bufferGraphics.drawChars(label, 0, levelLabelLength, 2, 0, 20);
            int levelX = 2 + font.charsWidth(label, 0, levelLabelLength);
            int levelEnd = levelX + drawNumber(bufferGraphics, levelX, 0, level, 3, false, false, false);
            int iconX = levelEnd + iconGap;
            bufferGraphics.drawImage(icons[0], iconX, bufferHeight / 2 - ballRadius, 20);
            int livesX = iconX + (ballSize + 2);
            livesX += 2;
            drawNumber(bufferGraphics, livesX, 0, lives, 6, false, false, false);
        }
    }

    private void updateViewport(int top) {
        // Moves the view down far enough that the paddle's bottom edge stays visible; top is in
        // whole pixels, the paddle values are 10-bit fixed point.
        int min = Math.min(top, (paddleYFixed + paddleHeightFixed - (viewHeight << 10)) >> 10);
        // The offset is capped at bufferHeight, which leaves room for the status bar above the
        // board.
        boardOffsetY = Math.min(bufferHeight, -min);
        viewTop = -boardOffsetY;
        viewBottom = viewTop + viewHeight;
        // Only strips from firstStrip to lastStrip overlap the view; both ends are clamped to
        // valid strip indices.
        firstStrip = Math.max(0, viewTop / stripHeight);
        lastStrip = Math.min(stripCount - 1, viewBottom / stripHeight);
    }

    private void updateFrame() {
        setCommands(cancelCommand, cmdRight);
        updateCars(false);
        if (scrollPause > 0) {
            scrollPause--;
        } else {
            scrollTime += scrollSpeed;
            // The demo scroll bounces between the top and the lowest view position; at each end it
            // reverses and waits pauseFrames*2 frames.
            if (scrollTime > boardHeightFixed - (viewHeight << 10)) {
                scrollTime = boardHeightFixed - (viewHeight << 10);
                scrollSpeed = -1 * Math.abs(scrollSpeed);
                scrollPause = pauseFrames << 1;
            } else if (scrollTime < 0) {
                scrollTime = 0;
                scrollSpeed = Math.abs(scrollSpeed);
                scrollPause = pauseFrames << 1;
            }
        }
        updateViewport(scrollTime >> 10);
        if (firePressed) {
            switch (menuIndex) {
                case 0:
                    canvas.setLoading(true);
                    applyFrameRate(canvas.currentTime() + 1000L);
                    // A negative stored score in savedData[0][0] means no game has been saved.
                    if (savedData[0][0] < 0L) {
                        // no saved game: start a new one
                        level = 1;
                        lives = 3;
                        setNextState(20);
                        clearGrid();
                        createBoard();
                        saveTimer = 0;
                        gameSaved = false;
                        setCommands(cmdPlay, null);
                        break;
                    }
                    // resume the saved game
                    try {
                        level = (int) savedData[2][0];
                        lives = (int) savedData[1][0];
                        ballLimit = (int) savedData[4][0];
                        fireLevel = (int) savedData[6][0];
                        rangeLevel = (int) savedData[5][0];
                        score = savedData[0][0];
                        // The saved paddle width is in 10-bit fixed point and goes back through
                        // setPanelWidth, so it is clamped again to the current limits.
                        setPanelWidth((int) (savedData[3][0] >> 10));
                        for (int i = 0; i < brickDurations.length; i++) {
                            brickDurations[i] = savedData[7][i];
                        }
                        setNextState(4);
                        setCommands((Command) null, (Command) null);
                        break;
                    } catch (Exception e) {
                        resetRun();
                        setNextState(2);
                        break;
                    }
                case 1:
                    setNextState(18);
                    canvas.setLoading(true);
                    applyFrameRate(canvas.currentTime() + 1000L);
                    break;
                case 2:
                    setNextState(19);
                    break;
                case 3:
                    setNextState(22);
                    setCommands(cmdPlay, null);
                    break;
                case 4:
                    setNextState(23);
                    setCommands(cmdPlay, null);
                    break;
                case 5:
                    setNextState(17);
                    setCommands(cmdPlay, null);
                    break;
                case 6:
                    setNextState(25);
                    setCommands(cancelCommand, null);
                    return;
                default:
                    break;
            }
        } else if (upPressed) {
            menuIndex--;
        } else if (downPressed) {
            menuIndex++;
        } else if (backPressed) {
            setNextState(25);
            setCommands(cancelCommand, null);
            return;
        }
        // Wraps the selection both ways, e.g. with 7 items, -1 becomes 6 and 7 becomes 0.
        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
    }

    private static void updateGame() {
        canvas.refresh();
    }

    // Derives all sizes from the screen width; values ending in "Fixed" are 10-bit fixed point.
    private void computeLayout() {
        // The board is 15 cells wide, but the cell size comes from width/13, so the board is wider
        // than the screen and boardOffsetX comes out negative. For example, a 176-pixel screen
        // gives 13-pixel cells, a 195-pixel board and an offset of -9.
        cellWidth = screenWidth / 13;
        cellHeight = (cellWidth * CELL_ASPECT) >> 10;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;
        cellWidthFixed = cellWidth << 10;
        cellHeightFixed = cellHeight << 10;
        boardWidth = cellWidth * 15;
        boardHeight = cellHeight * 30;
        boardWidthFixed = boardWidth << 10;
        boardHeightFixed = boardHeight << 10;
        boardCenterXFixed = boardWidthFixed / 2;
        boardOffsetX = (screenWidth - boardWidth) / 2;
        boardOffsetY = 0;
        // The ball is half a cell high or a third of a cell wide, whichever is larger, and never
        // smaller than 1 pixel.
        ballDiameter = Math.max(cellHeight / 2, cellWidth / 3);
        int max = Math.max(1, ballDiameter);
        ballDiameter = max;
        ballSize = max;
        ballSizeFixed = max << 10;
        ballHalfSize = Math.max(1, ballSize / 2);
        ballRadius = Math.max(1, ballDiameter / 2);
        ballDiameterFixed = ballDiameter << 10;
        ballHalfSizeFixed = ballSizeFixed / 2;
        defaultPaddleWidth = (cellWidth * PADDLE_WIDTH_FACTOR) >> 10;
        maxPaddleWidth = (MAX_PADDLE_WIDTH_FACTOR * cellWidth) >> 10;
        // The smallest paddle is half the default width but never under 4 pixels; setPanelWidth
        // clamps into this range.
        minPaddleWidth = defaultPaddleWidth / 2;
        minPaddleWidth = Math.max(4, minPaddleWidth);
        setPanelWidth(defaultPaddleWidth);
        paddleHeight = Math.max((cellHeightFixed / 2) >> 10, (cellWidthFixed / 2) >> 10);
        paddleHeightFixed = paddleHeight << 10;
        stripHeight = viewHeight;
        // The board is split into screen-sized strip images, rounded up so the last, partial strip
        // still exists.
        stripCount = boardHeight / stripHeight;
        if (stripHeight * stripCount < boardHeight) {
            stripCount++;
        }
        stripImages = new Image[stripCount];
        stripGraphics = new Graphics[stripCount];
        for (int i = 0; i < stripCount; i++) {
            stripImages[i] = Image.createImage(screenWidth, stripHeight);
            stripGraphics[i] = stripImages[i].getGraphics();
        }
        // The column and row edge tables need 16 and 31 entries, one more than the cell counts.
        for (int i = 0; i <= 15; i++) {
            columnX[i] = i * cellWidth;
            columnXFixed[i] = columnX[i] << 10;
        }
        for (int i = 0; i <= 30; i++) {
            rowY[i] = i * cellHeight;
            rowYFixed[i] = rowY[i] << 10;
        }
        markerWidth = (MARKER_WIDTH_FACTOR * cellWidth) >> 10;
        markerWidth = Math.max(1, markerWidth);
        markerWidthFixed = markerWidth << 10;
        markerHeight = (MARKER_HEIGHT_FACTOR * cellHeight) >> 10;
        markerHeightFixed = markerHeight << 10;
        int segments = halfCellHeight;
        deflections = new int[7];
        bevelInsets = new int[segments];
        for (int i = 0; i <= 6; i++) {
            // Seven deflection values spread evenly from -1/6 to 5/6 of segments in 10-bit steps,
            // then rounded to pixels.
            deflections[i] = fromFixedRounded(((i - 1) << 10) / 6 * segments);
        }
        for (int i = 0; i < segments; i++) {
            bevelInsets[i] = i + 1;
        }
    }

    private void setPanelWidth(int width) {
        paddleWidth = Math.min(width, maxPaddleWidth);
        paddleWidth = Math.max(paddleWidth, minPaddleWidth);
        paddleHalfWidth = paddleWidth / 2;
        paddleWidthFixed = paddleWidth << 10;
        paddleHalfWidthFixed = (paddleWidth / 2) << 10;
    }

    // Draws the two paddle looks (normal and green) one above the other into paddleImage.
    private void buildBackground() {
        paddleImageReady = true;
        // Twice the paddle height, with the normal look in the top half and the green look below
        // it.
        paddleImage = Image.createImage(maxPaddleWidth, paddleHeight << 1);
        Graphics graphics = paddleImage.getGraphics();
        graphics.setFont(font);
        // Drawing sets paddleWidth to the maximum and leaves it there; setPanelWidth has to be
        // called again afterwards to get back a clamped width.
        paddleWidth = maxPaddleWidth;
        int color1 = 16777215;
        int color2 = 14540253;
        int color3 = 13421772;
        int color4 = 12303291;
        int color5 = 10066329;
        for (int barIndex = 0; barIndex < 2; barIndex++) {
            if (barIndex == 1) {
                color1 = 13434828;
                color2 = 8978312;
                color3 = 65280;
                color4 = 52224;
                color5 = 34816;
            }
            int top = barIndex * paddleHeight;
            int right = 0 + paddleWidth;
            int bottom = top + paddleHeight;

            // fill main bar body
            graphics.setColor(color1);
            graphics.fillRect(0, top, paddleWidth, paddleHeight);
            // right panel shadow stripe
            graphics.setColor(color5);
            graphics.fillRect(right - paddleHalfWidth, top, paddleHalfWidth, paddleHeight);

            int halfHeight = paddleHeight / 2;
            int lastRow = bottom - 1;
            // Each bevel line is pulled in one more pixel at both ends than the line before it,
            // drawn from the top down and from the bottom up.
            for (int seg = 0; seg < halfHeight; seg++) {
                int shadowing = seg;
                graphics.setColor(color2);
                graphics.drawLine(shadowing + 0, top + seg, right - shadowing - 1, top + seg);
                graphics.setColor(color4);
                graphics.drawLine(shadowing + 0, lastRow - (seg + 1), right - shadowing - 1, lastRow - (seg + 1));
            }
            if (halfHeight > 0) {
                // bevelInsets has halfCellHeight entries, so this relies on paddleHeight/2 not
                // being larger than that.
                int inset = bevelInsets[halfHeight - 1];
                graphics.setColor(color3);
                graphics.fillRect(inset + 0, top + inset, paddleWidth - (inset << 1) - 1, paddleHeight - (halfHeight << 1) - 1);
            } else {
                graphics.setColor(color3);
                graphics.fillRect(0, top, paddleWidth, paddleHeight);
            }
            // border lines
            graphics.setColor(0);
            graphics.drawLine(0, bottom - 1, right - 1, bottom - 1);
            graphics.drawLine(right - 1, top, right - 1, bottom - 1);
        }
    }

    private void startGame() {
        for (int i = 0; i < effectCounts.length; i++) {
            effectCounts[i] = 0;
        }
        countdown = -1;
        // scale the tuning values by the difficulty percentages
        paddleStep = (paddleSpeed * (difficultySettings[3] / 100)) >> 10;
        speedBonus = difficultySettings[2] / 100;
        ballSpeed = (ballSpeed * (difficultySettings[0] / 100)) >> 10;
        paddleSpeed = (paddleSpeed * (difficultySettings[1] / 100)) >> 10;
        bonusChance = (bonusChance * (difficultySettings[4] / 100)) >> 10;
        effectsOff = difficultySettings[5] == 0;
        comboCount = 0;
        frameTicks = 0;
        // The paddle starts one cell above the bottom of the board, centred across it.
        paddleYFixed = boardHeightFixed - cellHeightFixed;
        paddleXFixed = boardCenterXFixed - paddleHalfWidthFixed;
        lastPaddleY = paddleYFixed;
        canvas.setLoading(true);
        frameTicks = 0;
        multiplier = 1;
        loadLevel(level);
        ballCount = 0;
        levelScore = 0;
        bonusTimer = 0;
        multiplier = 1;
        gameOver = false;
        levelCleared = false;
        setNextState(5);
        lastPaddleY = paddleYFixed;
        magnetTimer = 0;
        laserTimer = 0;
        stickyTimer = 0;
        wideTimer = 0;
        narrowTimer = 0;
        shieldTimer = 0;
        slowTimer = 0;
        fastTimer = 0;
        reverseTimer = 0;
        ghostTimer = 0;
        multiBallTimer = 0;
        fireTimer = 0;
        // There is always at least one ball, and never more balls than lives.
        ballLimit = Math.max(1, ballLimit);
        ballsLeft = Math.min(lives, ballLimit);
        ballsInPlay = ballsLeft;
        if (level > 0) {
            drawStatus(false, true, false);
        } else {
            drawGrid();
        }
        if (level > 0) {
            setCommands((Command) null, (Command) null);
        } else if (level < 0) {
            setCommands(cmdPlay, cmdMenu);
        }
        // The larger of these is always the full board height, so the view is scrolled to its
        // lowest position and the paddle is in view.
        updateViewport(Math.max(boardHeightFixed, (paddleYFixed - (cellHeightFixed << 2)) >> 10));
    }

    // Keeps an OK command in leftCommand and an EXIT command in backCommand.
    private void setCommands(Command first, Command second) {
        // Skips the remove/re-add when the same two commands are already installed, in either
        // order, so the soft keys do not flicker on every frame this is called.
        if ((leftCommand != first || backCommand != second) && (leftCommand != second || backCommand != first)) {
            canvas.removeCommand(backCommand);
            canvas.removeCommand(leftCommand);
            // Command type 4 is OK and 7 is EXIT; whichever pair matches keeps its order,
            // otherwise the two are swapped so OK sits in leftCommand.
            if (first != null && first.getCommandType() == 4 || second != null && second.getCommandType() == 7) {
                leftCommand = first;
                backCommand = second;
            } else {
                leftCommand = second;
                backCommand = first;
            }
            if (leftCommand != null) {
                canvas.addMenuCommand(leftCommand);
            }
            if (backCommand != null) {
                canvas.addMenuCommand(backCommand);
            }
        }
    }
}
