import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 {

    private static final int BORDER_MARGIN;
    private static final int CELL_PADDING;
    private static int[] gridColumnOffsets;
    private static final int BOARD_WIDTH;
    private static final int BOARD_HEIGHT;
    private static final int COL_OFFSET;
    private static final int ICON_SIZE;
    private static final int SPEED_LIMIT;
    private static final int HUD_HEIGHT;
    private int previousState = 0;
    private static final int[] SCORE_TABLE;
    private int[] slotValues = new int[4];
    private static final int[] cellWidths;
    private static int columnCount;
    private static int jumpCoeff;
    private static int fadeLevel2;
    private static int animationTick;
    private static int scoreDigits;
    private static final int LEFT_PAD;
    private static int ballSpeed;
    private static int panelCount;
    private int[] shapeTableA = new int[9];
    private static final int[] loadStats;
    private static final int[] loadGameState;
    private static final int[] PALETTE;
    private static final int[] DATA_TABLE;
    private static Image titleImage;
    private long lastFrameTime;
    private static int cellWidth;
    private static int cellHeight;
    private static int imageWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] stringStarts;
    private static int[] stringsEnds;
    private static String statusMessage;
    private static int imageHeightSmall;
    private static int barWidth;
    private static int barHeight;
    private int scrollExtent = 0;
    private int bestLap;
    private static int padding;
    private static long frameDelayMicros;
    private static int speedDivisor;
    private int screenState;
    private int nextState;
    private boolean stateChanged;
    private static GameCanvas canvas;
    private int frameCounter;
    protected Command activeCommand;
    private static Command cmdPlay;
    private static Command cmdOptions;
    private static Command cmdCancel;
    private static Command cmdGarage;
    private static Command cmdUpgrades;
    private static Command cmdScores;
    private static Command cmdStats;
    private static Command cmdSetup;
    private static Command cmdLeft;
    private static Command cmdRight;
    private static Command cmdUp;
    private static Command cmdDown;
    private static Command cmdReset;
    private static Command cmdReplay;
    private static int blinkInterval;
    private static int halfCols;
    private static int cycleLength;
    private static int colorScale;
    protected boolean running;
    private int enteredValue;
    private boolean hasSavedGame;
    private AdListener levelReader;
    private boolean dataLoaded;
    private int lastItem;
    private byte[] levelTiles;
    private int chunkIndex;
    private int chunkStep;
    private int bottomPadding;
    private int bufferWidth;
    private int lastSpeed;
    private static int scrollStep;
    private int blinkCounter;
    private int balance;
    private Font font;
    private Image overlayImage;
    private Graphics backGraphics;
    private int panelWidth;
    private int lineHeight;
    private static boolean assetsReady;
    private boolean hasUpgradeA;
    private boolean hasUpgradeB;
    private boolean hasUpgradeC;
    private boolean hasUpgradeD;
    private long elapsedTicks;
    private int[] currentValues;
    private int[] minScores;
    private int[] accelTable;
    private static int piScaled;
    private int bounceCount;
    private boolean[] keysDown;
    private static char[] charBuffer;
    private static int charCount;
    private static int pulseColor;
    private static int pulseColorAlt;
    protected static boolean enabled;
    private int actionIndex;
    protected boolean gameOver;
    private boolean commandPending;
    private boolean isDirty;
    private int fadeSpeed;
    private boolean summaryShown;
    private long idleTime;
    private AdBanner drawContext;
    private int contextX;
    private int contextY;
    private boolean introShown;
    private int cursorX2;
    private int cursorY2;
    private int contentHeight;
    private int contentWidth;
    private boolean firstRun;
    private Image[] cellImages;
    private Image[] blankCellImages;
    private int focusedRow;
    private static boolean keyPrev;
    private static boolean keyNext;
    private static boolean VIBRATE_ON;
    private static boolean NOTIFY_ON;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean fireHeld;
    private static boolean actionHeld;
    private static boolean backPressed;
    private static boolean backHeld;
    private static boolean backPressed2;
    private static boolean mapPressed;
    private static boolean selectPressed;
    private static boolean menuPressed;
    private static boolean setupPressed;
    private static boolean skipPressed;
    private static boolean reloadPressed;
    private static Image digitImage;
    private int firstIndex;
    private int comboCount2;
    private int highCombo;
    private int livesLeft;
    private int overflowWidth;
    private long[] brickDurations;
    private boolean[] brickDone;
    private int maxOffsetX;
    private int maxOffsetY;
    private int cameraX;
    private int cameraY;
    private int boundsLeft;
    private int boundsTop;
    private int clampX;
    private int clampY;
    private static boolean garageLoaded;
    private static boolean fontReady;
    private static boolean bricksLoaded;
    private static boolean tableReady;
    private static boolean scoresLoaded;
    private static boolean effectsReady;
    private long[][] gameBoard;
    private boolean gameOver2;
    private int idleLimit;
    private long idleStart;


    /**
     * Returns the shared charBuffer, which is overwritten on every call, with the string's length
     * left in charCount; callers must read charCount right away and copy the chars if they need
     * them after the next call.
     */
    private static char[] getString(int index) {

        // The string runs from stringStarts[index] up to but not including stringsEnds[index], so
        // it never includes the '^' separators.
        statusMessage.getChars(stringStarts[index], stringsEnds[index], charBuffer, 0);
        charCount = stringsEnds[index] - stringStarts[index];
        return charBuffer;
    }


    /**
     * Runs one logic step per frame: it updates the pulse colours, applies any pending screen
     * change, dispatches on screenState, then clears the per-frame input flags. Any exception is
     * swallowed, so a failing step is simply retried or skipped on the next frame.
     */
    protected final void update(int frame) {
        try {
            frameCounter = frame;
            int t1;
            int t2;
            // triangle waves over the frame counter, offset by half a cycle
            if ((t1 = frameCounter % cycleLength) > halfCols) t1 = (cycleLength - t1) * colorScale;
            else t1 = t1 * colorScale;
            int t3;
            // Shifting the frame by halfCols puts this wave half a cycle out of phase with t1, so
            // one colour is bright while the other is dark.
            if ((t3 = (frameCounter + halfCols) % cycleLength) > halfCols) t2 = (cycleLength - t3) * colorScale;
            else t2 = t3 * colorScale;


            // The same level is written into bits 8, 16 and 24, giving a grey whose top byte also
            // carries the level. This only stays within each byte while t1*colorScale is at most
            // 255.
            pulseColor = (t1 << 8) + (t1 << 16) + (t1 << 24);
            pulseColorAlt = (t2 << 8) + (t2 << 16) + (t2 << 24);


            int fps;
            // The screen change is applied at the start of a frame, so setNextState during a frame
            // takes effect only on the next update. A nextState of -1 means returning to the
            // previous screen.
            if (stateChanged) {
                stateChanged = false;
                // previousState is assigned after nextState is resolved, so two -1 requests in a
                // row toggle between the same two screens.
                if (nextState == -1) nextState = previousState;
                previousState = screenState;
                screenState = nextState;

            }
            switch (screenState) {
                case 0: {
                    Runtime runtime = Runtime.getRuntime();
                    // Loading is done once running is set. The menu is then queued, and it is
                    // replaced by state 24 when a saved game exists, because the later
                    // setNextState wins.
                    if (running) {
                        setNextState(2);
                        canvas.loadingFinished();
                        canvas.setLoading(false);
                        // From here on, frames run at the 7000L rate. The loading frames before
                        // this run at whatever rate was set earlier.
                        applyFrameRate(7000L);
                        if (hasSavedGame) {
                            setNextState(24);
                        }
                    } else {

                        // one loading step per frame; enteredValue is the progress shown
                        try {
                            if (statusMessage == null) {
                                String str = "/allstr.dat";
                                try {

                                    // The file holds an int count of strings followed by one UTF
                                    // string with all the texts. If the count is smaller than the
                                    // number of '^' separators plus one, the arrays overflow and
                                    // the exception is printed.
                                    DataInputStream in = new DataInputStream(Startup.instance.getClass().getResourceAsStream(str));

                                    stringStarts = new int[in.readInt()];
                                    stringsEnds = new int[stringStarts.length];
                                    statusMessage = in.readUTF();

                                    // strings are separated by '^'
                                    stringStarts[0] = 1;
                                    int cnt = 1;
                                    for (int i = 1; i < statusMessage.length(); i++) {
                                        if (statusMessage.charAt(i) == '^') {
                                            stringStarts[cnt] = (i + 1);
                                            stringsEnds[(cnt - 1)] = i;

                                            cnt++;

                                        }
                                    }
                                    // The last string has no trailing '^', so it ends at the end
                                    // of the text.
                                    stringsEnds[(cnt - 1)] = statusMessage.length();
                                    in.close();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Collecting after each large allocation keeps peak heap low on
                                // small devices while loading.
                                runtime.gc();
                                enteredValue = 5;
                            } else if (digitImage == null) {
                                buildDigitImage();
                                runtime.gc();
                                enteredValue = 7;
                            } else if (!SinTable.isReady()) {
                                SinTable.init();
                                LookupTables.init();
                                runtime.gc();
                                enteredValue = 10;
                            } else if (!ResourceCache.isLoaded()) {
                                ResourceCache.load();

                                runtime.gc();
                                enteredValue = 14;
                            } else if (titleImage == null) {
                                createBlockImages();

                                runtime.gc();
                                enteredValue = 18;
                            } else if (!assetsReady) {
                                buildBackground();
                                enteredValue = 20;
                            } else if (blankCellImages == null) {
                                // Three tile variants (grey, blue and red) share one layout: a
                                // darker body with a lighter barWidth x barHeight highlight at the
                                // top-left.
                                blankCellImages = new Image[3];

                                Image i = Image.createImage(imageWidth, imageHeightSmall);
                                Graphics g2 = i.getGraphics();
                                g2.setColor(0);
                                // The black fill is one pixel larger than the image and is
                                // clipped, so it is fully covered by the next fill.
                                g2.fillRect(0, 0, imageWidth + 1, imageHeightSmall + 1);
                                g2.setColor(0x888888);
                                g2.fillRect(0, 0, imageWidth, imageHeightSmall);
                                g2.setColor(0xDDDDDD);
                                g2.fillRect(0, 0, barWidth, barHeight);
                                blankCellImages[0] = i;

                                i = Image.createImage(imageWidth, imageHeightSmall);
                                g2 = i.getGraphics();
                                g2.setColor(0);
                                g2.fillRect(0, 0, imageWidth + 1, imageHeightSmall + 1);
                                g2.setColor(0x4444FF);
                                g2.fillRect(0, 0, imageWidth, imageHeightSmall);
                                g2.setColor(0xCCCCFF);
                                g2.fillRect(0, 0, barWidth, barHeight);
                                blankCellImages[1] = i;

                                i = Image.createImage(imageWidth, imageHeightSmall);
                                g2 = i.getGraphics();
                                g2.setColor(0);
                                g2.fillRect(0, 0, imageWidth + 1, imageHeightSmall + 1);
                                g2.setColor(0xFF9999);
                                g2.fillRect(0, 0, imageWidth, imageHeightSmall);
                                g2.setColor(0xffff00);
                                g2.fillRect(0, 0, barWidth, barHeight);
                                blankCellImages[2] = i;
                                enteredValue = 22;
                            } else if (overlayImage == null) {
                                bottomPadding = lineHeight;
                                bufferWidth = screenWidth;
                                // The off-screen strip is one text line tall and as wide as the
                                // screen. It uses the font that must already be set by this point.
                                overlayImage = Image.createImage(bufferWidth, bottomPadding);
                                backGraphics = overlayImage.getGraphics();
                                backGraphics.setFont(font);
                                enteredValue = 24;
                            } else if (brickDone == null) {

                                createBrickFlags();
                                enteredValue = 27;
                            } else if (levelReader == null) {
                                // The level reader is created before loadCellImages and the level
                                // data, and state 26 relies on it being non-null.
                                levelReader = new AdListener(Startup.instance, 11989, 7314, 6);
                                enteredValue = 30;
                            } else if (cellImages == null) {
                                loadCellImages();
                                enteredValue = 35;
                            } else if (gameBoard == null) {
                                loadLevelGrid();
                                enteredValue = 37;
                            } else if (!tableReady) {
                                loadTable();
                                enteredValue = 39;
                            } else if (!scoresLoaded) {
                                loadScores();
                                enteredValue = 42;
                            } else if (levelTiles == null) {
                                readLevelFile();
                                enteredValue = 43;
                            } else if (!dataLoaded) {
                                readLevelChunk();
                                // Level data is read in chunks over several frames. Progress moves
                                // from 43 toward 96 as chunkIndex grows by four per percent, and
                                // readLevelChunk sets dataLoaded when it finishes.
                                enteredValue = 43 + chunkIndex / 4;
                            } else if (!garageLoaded) {
                                loadGarage();
                                enteredValue = 96;
                            } else if (!effectsReady) {
                                loadUpgrades();
                                enteredValue = 97;
                            } else if (!fontReady) {
                                loadSetup();
                                enteredValue = 98;
                            } else if (!bricksLoaded) {
                                loadBricks();
                                enteredValue = 99;


                            } else if (gameOver2) {
                                // Only the first brickDurations.length flags are cleared, so
                                // keysDown must be at least that long.
                                for (int i = 0; i < brickDurations.length; ++i) keysDown[i] = false;
                                // Flag 1 from the brick timer decides whether a saved game is
                                // resumed at the end of loading.
                                keysDown[1] = advanceBrickTimer(1, 1L, true);
                                hasSavedGame = keysDown[1];
                                saveStats();
                                runtime.gc();
                                running = true;
                                enteredValue = 100;
                                // measureCharsWidth(3) reads string 3, so the string table must
                                // already be loaded here.
                                padding = measureCharsWidth(3);
                            } else {
                                gameOver2 = true;
                                System.out.println("initialize sound...");
                                // The directional commands are cleared, so later setCommands calls
                                // that pass them pass null.
                                cmdDown = null;
                                cmdUp = null;
                                cmdRight = null;
                                cmdLeft = null;
                                System.out.println("initialize sound...done!");
                                enteredValue = 100;
                            }
                        } catch (Exception e) {
                        }
                    }
                    runtime.gc();
                    break;
                }
                case 1:
                    // The splash screen counts down while fire is not held. When chunkStep reaches
                    // 0, or fire is pressed, it goes to the menu.
                    if (!fireHeld && chunkStep > 0) chunkStep--;
                    else {
                        setNextState(2);
                    }
                    break;
                case 2:
                    resetGame();
                    break;
                case 3:
                    updateFrame();
                    break;
                case 4:
                    resetGame2();
                    break;
                case 5:
                    updateLevel();
                    break;
                case 8:
                    summaryShown = true;
                    if (mapPressed) {
                        setCommands(cmdPlay, null);
                        cursorY2 = 0;
                        cursorX2 = 0;
                        setNextState(21);
                    } else if (fireHeld) {
                        summaryShown = false;
                        // Each owned upgrade adds one use to its counter in brickDurations, at
                        // indices 12 to 15; index 16 collects the elapsed ticks.
                        if (hasUpgradeD) {
                            brickDurations[14] += 1L;
                        }
                        if (hasUpgradeC) {
                            brickDurations[12] += 1L;
                        }
                        if (hasUpgradeB) {
                            brickDurations[13] += 1L;
                        }
                        if (hasUpgradeA) {
                            brickDurations[15] += 1L;
                        }
                        brickDurations[16] += elapsedTicks;
                        updateRecords();
                        lastFrameTime += elapsedTicks;
                        resetLap(true, true, false);
                        balance++;
                        updateLapInfo();
                        // When balance passes lastItem-1 the run is over; otherwise the next level
                        // follows after the ad screen (state 26) with its timer reset.
                        if (balance > lastItem - 1) {
                            setCommands(null, null);
                            finishLevel();
                            setNextState(9);
                        } else {
                            idleTime = 0L;
                            setNextState(26);
                        }
                    }
                    // auto-scroll back and forth, pausing at each end
                    if (blinkCounter > 0) {
                        blinkCounter--;
                    } else {
                        lastSpeed += scrollStep;
                        // If the content is shorter than the screen, this limit is negative; the
                        // next frame then clamps back to 0, and the direction flips at each end.
                        if (lastSpeed > scrollExtent + cellHeight - (screenHeight << 10)) {
                            lastSpeed = scrollExtent + cellHeight - (screenHeight << 10);
                            scrollStep = -1 * Math.abs(scrollStep);
                            blinkCounter = blinkInterval << 1;
                        } else if (lastSpeed < 0) {
                            lastSpeed = 0;
                            scrollStep = Math.abs(scrollStep);
                            blinkCounter = blinkInterval << 1;
                        }
                    }
                    scrollTo(lastSpeed >> 10);
                    break;
                case 9:
                    updateTitle();
                    break;
                case 11:
                    // Operator precedence makes this (1024/speedDivisor) << 1. Starting from a
                    // negative fadeSpeed, the fade reaches 0 and then 1024.
                    fadeSpeed += 1024 / speedDivisor << 1;
                    if (fadeSpeed > 1024) {
                        fadeSpeed = 1024;
                    }
                    // Once fadeSpeed has risen to 0 the screen switches to state 5. Pressing fire
                    // at full fade starts it again from -1024.
                    if (firstRun == false && fadeSpeed >= 0) {
                        setCommands(cmdScores, cmdDown);
                        setNextState(5);
                        firstRun = true;
                        fadeSpeed = 0;
                    } else if (firstRun == true && fadeSpeed >= 1024 && fireHeld) {
                        setCommands(null, null);
                        fadeSpeed = -fadeSpeed;
                        firstRun = false;
                    }

                    break;
                case 16:

                    // isDirty and commandPending each mark a different pending confirmation. While
                    // one is set, setup confirms it and select cancels it.
                    if (isDirty) {
                        if (setupPressed) {
                            closePauseMenu();
                            finishLevel();
                            setCommands(null, null);
                            setNextState(2);
                        } else if (selectPressed) {
                            isDirty = false;
                            // Screens 4, 5, 8, 11 and 21, and game over, get two commands on
                            // return; every other screen gets only Cancel.
                            if (!gameOver && actionIndex != 5 && actionIndex != 4 && actionIndex != 8 && actionIndex != 11 && actionIndex != 21) {
                                setCommands(cmdCancel, null);
                            } else {
                                setCommands(cmdOptions, cmdCancel);
                            }
                        }
                    }

                    if (commandPending) {
                        if (setupPressed) {
                            if (!gameOver) {
                                closePauseMenu();

                                updateGame();
                            } else {
                                closePauseMenu();
                                setNextState(2);
                            }
                        } else if (selectPressed) {
                            commandPending = false;
                            if (!gameOver && actionIndex != 5 && actionIndex != 4 && actionIndex != 8 && actionIndex != 11 && actionIndex != 21) {
                                setCommands(cmdCancel, null);
                            } else {
                                setCommands(cmdOptions, cmdCancel);
                            }
                        }
                    } else if (fireHeld | actionHeld) {
                        closePauseMenu();
                    } else if (backPressed) {
                        commandPending = true;
                        setCommands(cmdStats, cmdSetup);
                    } else if (backHeld) {
                        isDirty = true;
                        setCommands(cmdStats, cmdSetup);
                    }
                    break;
                case 17:
                    maxOffsetY = lineHeight * 10;

                    maxOffsetX = measureCharsWidth(45) + (padding << 1) + cellWidth;

                    fps = (int) canvas.getFps();
                    if (keyNext) {
                        // The speed is 100 pixels per second: (100<<20)/fps, shifted right by 10,
                        // gives about 100*1024/fps pixels per frame. For example, at fps 25 that
                        // is 102400/25 = 4096, giving 4 pixels. An fps of 0 would throw, and the
                        // exception is swallowed.
                        cameraY += ((100 << 20) / fps) >> 10;
                    } else if (keyPrev) {
                        cameraY -= ((100 << 20) / fps) >> 10;
                    }
                    if (NOTIFY_ON) {
                        cameraX += ((100 << 20) / fps) >> 10;
                    } else if (VIBRATE_ON) {
                        cameraX -= ((100 << 20) / fps) >> 10;
                    }


                    // The upper clamp is applied before the lower one, so when the content is
                    // smaller than the screen, the lower clamp wins and the position is 0.
                    cameraX = Math.min(maxOffsetX - screenWidth, cameraX);
                    cameraY = Math.min(maxOffsetY - screenHeight, cameraY);


                    cameraX = Math.max(0, cameraX);
                    cameraY = Math.max(0, cameraY);


                    if (fireHeld | actionHeld) {
                        setNextState(3);
                    }
                    break;
                case 18:
                    setCommands(cmdPlay, cmdGarage);


                    if (upPressed) {
                        focusedRow--;
                        bounceCount = 0;

                        focusedRow = Math.max(0, focusedRow);
                    } else if (downPressed) {
                        focusedRow++;
                        bounceCount = 0;

                        // Rows are 0 to 5, so currentValues, minScores and accelTable must have at
                        // least 6 entries.
                        focusedRow = Math.min(5, focusedRow);
                    } else {
                        // holding a direction accelerates the change
                        if (VIBRATE_ON) {
                            if (bounceCount <= 0) {
                                bounceCount -= piScaled;
                            } else {
                                bounceCount = -piScaled;
                            }
                        } else if (NOTIFY_ON) {
                            if (bounceCount >= 0) {
                                bounceCount += piScaled;
                            } else {
                                bounceCount = piScaled;
                            }
                        } else {
                            bounceCount = 0;
                        }


                        currentValues[focusedRow] += bounceCount;

                        // Each value is kept within the row's minimum and maximum, with the
                        // minimum applied last, so it wins if the bounds cross.
                        currentValues[focusedRow] = Math.min(accelTable[focusedRow], currentValues[focusedRow]);
                        currentValues[focusedRow] = Math.max(minScores[focusedRow], currentValues[focusedRow]);
                    }


                    if (actionHeld) {
                        balance = 0;
                        saveRecord(currentValues, "GARAGE");
                        setNextState(2);
                    } else if (fireHeld | backPressed2) {
                        // Starting a race resets balance to -1 and gives bestLap a value so high
                        // that any real lap beats it.
                        balance = -1;
                        bestLap = 999999;
                        setPanelWidth(panelWidth);
                        setNextState(4);
                    }
                    break;
                case 19:
                    updateCollision();
                    break;
                case 20:
                    updateLoading();
                    break;
                case 21:
                    fps = (int) canvas.getFps();
                    if (keyNext) {
                        cursorX2 += ((100 << 20) / fps) >> 10;
                    } else if (keyPrev) {
                        cursorX2 -= ((100 << 20) / fps) >> 10;
                    }
                    if (NOTIFY_ON) {
                        cursorY2 += ((100 << 20) / fps) >> 10;
                    } else if (VIBRATE_ON) {
                        cursorY2 -= ((100 << 20) / fps) >> 10;
                    }


                    // This screen's clamps are in the opposite order from state 17, so an
                    // oversized upper bound leaves the position at the maximum, which can be
                    // negative. cursorY2 is limited by contentWidth and cursorX2 by contentHeight.
                    cursorY2 = Math.max(0, cursorY2);
                    cursorX2 = Math.max(0, cursorX2);


                    cursorY2 = Math.min(contentWidth - screenWidth, cursorY2);
                    cursorX2 = Math.min(contentHeight - screenHeight, cursorX2);


                    if (fireHeld | actionHeld) {
                        setCommands(cmdUpgrades, null);
                        setNextState(8);
                    }
                    break;
                case 22:
                    if (keyNext) {
                        // highCombo holds the current scroll speed. It grows by 1/fps in 10-bit
                        // fixed point each frame while held, is forced to one sign per direction,
                        // and drops to 0 on release.
                        highCombo = (int) ((long) highCombo + (1 << 20) / canvas.getFps());
                        highCombo = Math.max(0, highCombo);
                    } else if (keyPrev) {
                        highCombo = (int) ((long) highCombo - (1 << 20) / canvas.getFps());
                        highCombo = Math.min(0, highCombo);
                    } else {
                        highCombo = 0;
                    }

                    if (NOTIFY_ON) {
                        livesLeft = (int) ((long) livesLeft + (50 << 20) / canvas.getFps());
                    } else if (VIBRATE_ON) {
                        livesLeft = (int) ((long) livesLeft - (50 << 20) / canvas.getFps());
                    }


                    livesLeft = Math.max(0, livesLeft);
                    // livesLeft is a horizontal offset in 1/1024 units, limited to overflowWidth
                    // pixels.
                    livesLeft = Math.min(overflowWidth << 10, livesLeft);


                    firstIndex += highCombo;

                    comboCount2 = ((screenHeight - (lineHeight << 2)) / lineHeight);
                    firstIndex = Math.max(0, firstIndex);
                    // The list has 100 rows. comboCount2 rows fit below a four-line header, so the
                    // first visible row stops at 99 minus that count, in fixed point.
                    firstIndex = Math.min((99 - comboCount2) << 10, firstIndex);


                    if (fireHeld | actionHeld) {
                        setCommands(cmdCancel, null);
                        setNextState(3);
                    }
                    break;
                case 23:
                    // The scrollable height is never less than one screen, so the vertical limit
                    // below is at least lineHeight.
                    boundsTop = Math.max(screenHeight, boundsTop);

                    fps = (int) canvas.getFps();
                    if (keyNext) {
                        clampY += ((100 << 20) / fps) >> 10;
                    } else if (keyPrev) {
                        clampY -= ((100 << 20) / fps) >> 10;
                    }
                    if (NOTIFY_ON) {
                        clampX += ((100 << 20) / fps) >> 10;
                    } else if (VIBRATE_ON) {
                        clampX -= ((100 << 20) / fps) >> 10;
                    }


                    clampX = Math.min(boundsLeft - screenWidth, clampX);
                    clampY = Math.min(boundsTop + lineHeight - screenHeight, clampY);


                    clampX = Math.max(0, clampX);
                    clampY = Math.max(0, clampY);


                    if (actionHeld | fireHeld) {
                        setCommands(cmdCancel, null);
                        setNextState(3);
                    }

                    break;
                case 24:
                    updateMenu();
                    break;
                case 25: {
                    // idleStart set to -1 means the timer is not started. It is set on the first
                    // frame here and is never reset on this screen.
                    if (idleStart == -1L) idleStart = System.currentTimeMillis();
                    long tmp = System.currentTimeMillis() - idleStart;
                    boolean cmd1 = false;
                    boolean cmd2 = false;
                    // Within idleLimit milliseconds the player can accept or dismiss; after that
                    // the screen is dismissed automatically.
                    if (tmp < idleLimit) {
                        if (fireHeld) cmd1 = true;
                        else if (backHeld) cmd2 = true;
                    } else {
                        cmd2 = true;
                    }
                    if (cmd1) {
                        try {
                            canvas.openUrl("http://promo.example?ss=ABP");
                        } catch (Exception e) {
                        }
                        updateGame();

                    } else if (cmd2) {
                        updateGame();
                    }
                    break;
                }
                case 26:
                    // idleTime is 0 only on the first frame after entry or after a reload. The
                    // second command appears once more than 3000 has accumulated.
                    if (idleTime == 0L) {
                        introShown = false;
                        setCommands(cmdReplay, null);
                    }

                    drawContext = levelReader.getAd();
                    drawContext.setMaxWidth(screenWidth - 16);
                    drawContext.setTextColor(0);
                    drawContext.setBackgroundColor(255);


                    if (idleTime > 3000L && !introShown) {
                        introShown = true;
                        setCommands(cmdReplay, cmdReset);
                    }


                    // One frame delay is added per frame, so idleTime counts in the same units as
                    // frameDelayMicros.
                    idleTime += frameDelayMicros;


                    contextX = drawContext.getWidth();
                    contextY = drawContext.getHeight();


                    if (fireHeld) {
                        levelReader.click(drawContext);
                    } else if (skipPressed) {
                        setNextState(4);
                    } else if (reloadPressed) {
                        levelReader.refresh();
                        idleTime = 0L;
                    }

                    break;
                default:
                    break;
            }
            // The input flags are edge-triggered and last one frame. They are cleared even for
            // states that ignore them.
            resetFlags();

        } catch (Exception e) {
        }
    }

}
