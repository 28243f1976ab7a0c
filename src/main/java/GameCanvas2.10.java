import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 {
    private static final int maxLevel;
    private static final int frameDelay;

    /** The setup values, saved as "SETUP". */
    private static int[] gridColumnOffsets;
    private static final int hudHeight;
    private static final int cellPadding;

    /** The default setup values. */
    private static final int[] SCORE_TABLE;

    /** The upgrade state. */
    private int[] upgradeLevels = new int[4];

    /** The highest level of each upgrade. */
    private static final int[] cellWidths;
    private static int columnCount;
    private static int cellWidth;
    private static int rowCount;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    private static final int borderWidth;
    private static final int titleHeight;
    private static int delayTicks;
    private static final int animationTick;
    private static int frameCount;
    private int[] rowOffsets = new int[9];
    private static final int[] columnWidths;

    /** The screen size information. */
    private static int boxMargin;
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int padding;

    private static GameCanvas canvas;

    /** The commands. */
    protected Command backCommand;
    private static Command cmdPlay;
    private static Command cmdExit;
    private static Command cmdReset;
    private static Command cmdSetup;
    private static Command cmdUp;
    private static Command cmdDown;
    private static Command cmdStats;
    private static Command cmdScores;
    private static Command cmdLeft;
    private static Command cmdRight;
    private static Command cmdNext;
    private static Command cmdPrev;
    private static Command cmdUpgrades;
    private static Command cmdConfirm;
    private static Command cmdBack;
    private static Command cmdSelect;
    private static Command cancelCommand;
    private static Command cmdGarage;
    private static Command cmdOptions;

    protected boolean running;
    private boolean hasSavedGame;
    private Font font;
    private int lineHeight;
    private int fontHalfHeight;

    /** The brick counts, saved as "BRICKS". */
    private long[] brickCounts;

    /** The garage values and their defaults. */
    private int[] currentValues;
    private static final int[] DEFAULT_HISCORES;

    /** The key states. */
    private boolean[] keysDown;
    private static int highlightColor;
    private static int accentColor;
    protected static boolean soundEnabled;
    private static int backgroundColor;
    private static int colorEdge;

    /** The text id of each upgrade's name. */
    private static final int[] labelIds;

    /** The brick counts each upgrade requires. */
    private static int[][] tileLookup;
    private int focusIndex;

    /** The key and command states. */
    private static boolean NOTIFY_ON; // up key held
    private static boolean MUSIC_ON; // down key held
    private static boolean VIBRATE_ON; // left key held
    private static boolean SFX_ON; // right key held
    private static boolean actionHeld;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean fireHeld;
    private static boolean playPressed;
    private static boolean exitPressed;
    private static boolean setupPressed;
    private static boolean statsPressed;
    private static boolean scoresPressed;
    private static boolean prevPressed;
    private static boolean nextPressed;
    private static boolean upgradesPressed;
    private static boolean confirmCmdPressed;
    private static boolean backPressed;
    private static boolean garagePressed;
    private static boolean optionsPressed;

    /** The pre-rendered digits and the comma. */
    private static Image digitImage;
    private static int[] digitWidths;
    private static int[] digitOffsets;
    private static int[] digitBuffer;

    private long[][] scoreTable;

    /** The brick state. */
    private long[] amounts;
    private long[] brickDurations;
    private int[] keyCodes;
    private long[] brickThresholds;
    private int[] brickUpgradeIndex;
    private long[] brickRewards;
    private boolean[] brickDone;

    private int cameraX;
    private int cameraY;
    private int menuScrollX;
    private int menuScrollY;

    /** What has been loaded from the record stores. */
    private static boolean garageLoaded;
    private static boolean fontReady;
    private static boolean bricksLoaded;
    private static boolean scoresLoaded;
    private static boolean effectsReady;

    public static void setActionKey(boolean held) {
        actionHeld = held;
    }

    public static void setUpKey(boolean held) {
        if (held) {
            upPressed = true;
        }
        NOTIFY_ON = held;
    }

    public static void setDownKey(boolean held) {
        if (held) {
            downPressed = true;
        }
        MUSIC_ON = held;
    }

    public static void setLeftKey(boolean held) {
        if (held) {
            leftPressed = true;
        }
        VIBRATE_ON = held;
    }

    public static void setRightKey(boolean held) {
        if (held) {
            rightPressed = true;
        }
        SFX_ON = held;
    }

    public static void setFireKey(boolean pressed) {
        if (pressed) {
            fireHeld = true;
        }
    }

    private static void resetInput() {
        actionHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        fireHeld = false;
        playPressed = false;
        exitPressed = false;
        setupPressed = false;
        statsPressed = false;
        scoresPressed = false;
        nextPressed = false;
        prevPressed = false;
        upgradesPressed = false;
        confirmCmdPressed = false;
        backPressed = false;
        garagePressed = false;
        optionsPressed = false;
    }

    public static void handleCommand(Command command) {
        if (command == cmdPlay) {
            playPressed = true;
            return;
        }
        if (command == cmdExit) {
            exitPressed = true;
            return;
        }
        if (command == cmdSetup) {
            setupPressed = true;
            return;
        }
        if (command != cmdReset && command != cmdUp && command != cmdDown) {
            if (command == cmdStats) {
                statsPressed = true;
                return;
            }
            if (command == cmdScores) {
                scoresPressed = true;
                return;
            }
            if (command != cmdLeft && command != cmdRight) {
                if (command == cmdNext) {
                    nextPressed = true;
                    return;
                }
                if (command == cmdPrev) {
                    prevPressed = true;
                    return;
                }
                if (command == cmdUpgrades) {
                    upgradesPressed = true;
                    return;
                }
                if (command == cancelCommand) {
                    backPressed = true;
                    return;
                }
                if (command == cmdSelect) {
                    confirmCmdPressed = true;
                    return;
                }
                if (command == cmdBack) {
                    backPressed = true;
                    return;
                }
                if (command == cmdConfirm) {
                    confirmCmdPressed = true;
                    return;
                }
                if (command == cmdGarage) {
                    garagePressed = true;
                    return;
                }
                if (command == cmdOptions) {
                    optionsPressed = true;
                }
            }
        }
    }

    // renders the digits 0-9 followed by the separator into one strip image
    private void createDigitImage() {
        if (digitImage != null) {
            return;
        }
        int offset = 0;
        digitWidths = new int[11];
        digitOffsets = new int[11];
        for (int i = 0; i < 10; i++) {
            // Each cell is one pixel wider than the glyph to keep adjacent digits from touching.
            digitWidths[i] = font.charWidth((char) (i + '0')) + 1;
            digitOffsets[i] = offset;
            offset += digitWidths[i];
        }
        digitOffsets[10] = offset;
        // Index 10 is the group separator, taken from text id 98; its width joins the same strip
        // after the ten digits.
        digitWidths[10] = measureCharsWidth(98) + 1;
        int width = offset + digitWidths[10];
        int height = font.getHeight();
        digitImage = Image.createImage(width, height);
        Graphics g = digitImage.getGraphics();
        g.setFont(font);
        for (int i = 0; i < 10; i++) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, digitWidths[i], height);
            g.setColor(0x0);
            g.drawChar((char) (i + '0'), 0, 0, Graphics.LEFT | Graphics.TOP);
            // Translating after each digit packs the cells side by side at the offsets recorded
            // above.
            g.translate(digitWidths[i], 0);
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, digitWidths[10], height);
        g.setColor(0x0);
        drawChars(g, 98, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private int drawFixedPointTime(Graphics g, int x, int y, long value, int maxDigits, int extra, boolean groupThousands, boolean showAll, boolean padZeros) {
        // Splits a 22.10 fixed-point value: the top bits are the whole part and the low 10 bits
        // are a fraction of 1024. The maxDigits, extra, groupThousands, showAll and padZeros
        // arguments are ignored here.
        long whole = value >> 10;
        long frac = value % 1024;
        frac *= 10;
        // Scaling the fraction by ten and adding half of 1024 rounds to the nearest tenth when
        // shifted down, e.g. 768/1024 gives (7680 + 512) >> 10 = 8.
        frac += 512;
        long secs = whole;
        long tenths = frac >> 10;
        int end1 = x + drawNumber(g, x, y, secs, 14, true, false, false);
        int end2 = end1 + drawChars(g, 1, end1, y, Graphics.LEFT | Graphics.TOP);
        // One pixel of space between the separator and the tenths digit.
        end2++;
        int end3 = end2 + drawNumber(g, end2, y, tenths, 1, false, true, true);
        return end3 - x;
    }

    private int drawSecondsMillis(Graphics g, int x, int y, long value, int maxDigits, int extra, boolean groupThousands, boolean showAll, boolean padZeros) {
        // Value is in milliseconds, e.g. 12345 gives 12 seconds and (345 * 100) / 1000 = 34
        // hundredths, truncated rather than rounded.
        long seconds = value / 1000L;
        long frac = value % 1000L;
        frac *= 100L;
        long hundredths = frac / 1000L;
        int end1 = x + drawNumber(g, x, y, seconds, maxDigits, groupThousands, false, true);
        int end2 = end1 + drawChars(g, 1, end1, y, Graphics.LEFT | Graphics.TOP);
        end2++;
        // Two digits, all shown, so 5 hundredths draws as "05".
        int end3 = end2 + drawNumber(g, end2, y, hundredths, 2, false, true, true);
        return end3 - x;
    }

    /**
     * Must walk the digits exactly as drawNumber does so the returned width equals the drawn
     * width; change both together. Uses the shared digitBuffer, so it overwrites any digits
     * drawNumber is holding.
     */
    private static int measureNumber(long value, int maxDigits, boolean groupThousands, boolean showAll, boolean padZeros) {
        int total = 0;
        boolean leadingZero = true;
        boolean prevZero = true;
        // At most 10 digits are kept; higher digits of larger values are silently dropped.
        int len = Math.min(maxDigits, 10);
        for (int i = 0; i < len; i++) {
            digitBuffer[i] = (int) (value % 10L);
            value /= 10L;
        }

        // Stops before index 0, so the lowest digit is always counted even when the value is zero.
        for (int i = len - 1; i > 0; i--) {
            if (digitBuffer[i] != 0) leadingZero = false;
            if (!leadingZero || showAll) {
                if (!prevZero || showAll) {
                    // A separator goes before every third digit from the right except ahead of the
                    // top digit, e.g. 1234567 with 7 digits gets separators before indices 5 and
                    // 2: "1,234,567".
                    if (groupThousands && (i % 3 == 2) && (i < len - 1)) {
                        total += digitWidths[10];
                    }
                }
                if (showAll || !leadingZero) {
                    total += digitWidths[digitBuffer[i]];
                }
            }
            // Padding reserves the width of each suppressed leading zero without drawing it, so
            // numbers right-align in a fixed field.
            if (leadingZero && padZeros && !showAll) {
                total += digitWidths[digitBuffer[i]];
            }
            if (digitBuffer[i] != 0) prevZero = false;
        }

        total += digitWidths[digitBuffer[0]];
        return total;
    }

    /**
     * Draws a non-negative value from the digit strip, one clipped glyph at a time, and returns
     * the width used. Negative values draw nothing and return 0. Requires createDigitImage to have
     * run and digitBuffer to hold at least 10 entries.
     */
    private int drawNumber(Graphics g, int x, int y, long value, int maxDigits, boolean groupThousands, boolean showAll, boolean padZeros) {
        if (value < 0L) {
            System.out.println("drawing num=" + value + ", which is less than 0");
            return 0;
        }
        boolean leadingZero = true;
        boolean prevZero = true;
        int len = Math.min(maxDigits, 10);

        // break it down into digits
        for (int i = 0; i < len; i++) {
            digitBuffer[i] = (int) (value % 10L);
            value /= 10L;
        }

        // Each glyph is drawn by clipping to its cell and offsetting the whole strip; the caller's
        // clip is put back at the end.
        saveClip(g);

        int drawX = x;
        // draw highest order to lowest order
        for (int i = len - 1; i > 0; i--) {
            if (digitBuffer[i] != 0) leadingZero = false;
            if (!leadingZero || showAll) {
                // draw a comma, if appropriate
                if ((!prevZero) || showAll) {
                    if (groupThousands && (i % 3 == 2) && (i < len - 1)) {
                        g.setClip(drawX, y, digitWidths[10], lineHeight);
                        // Shifting the strip left by the glyph's offset puts only that glyph
                        // inside the clip rectangle.
                        g.drawImage(digitImage, drawX - digitOffsets[10], y, Graphics.LEFT | Graphics.TOP);
                        drawX += digitWidths[10];
                    }
                }

                // draw the digit
                if (showAll || !leadingZero) {
                    g.setClip(drawX, y, digitWidths[digitBuffer[i]], lineHeight);
                    g.drawImage(digitImage, drawX - digitOffsets[digitBuffer[i]], y, Graphics.LEFT | Graphics.TOP); // draw just the one digit
                    drawX += digitWidths[digitBuffer[i]];
                }
            }
            // Skips the width of a leading zero so padded numbers line up with unpadded ones
            // without drawing the zero.
            if (leadingZero && padZeros && !showAll) {
                drawX += digitWidths[digitBuffer[i]];
            }
            if (digitBuffer[i] != 0) prevZero = false;
        }

        // draw the last digit
        g.setClip(drawX, y, digitWidths[digitBuffer[0]], lineHeight);
        g.drawImage(digitImage, drawX - digitOffsets[digitBuffer[0]], y, Graphics.LEFT | Graphics.TOP);
        drawX += digitWidths[digitBuffer[0]];
        restoreClip(g);

        return drawX - x;
    }

    private void resetBrickState() {
        // init brick data
        brickDone = new boolean[brickRewards.length];
        amounts = new long[brickDone.length];
        brickDurations = new long[amounts.length];
        for (int i = 0; i < brickDone.length; i++) {
            brickDone[i] = false;
            amounts[i] = 0;
            brickDurations[i] = 0;
        }
    }

    /**
     * Adds delta to brick i's running amount and returns true only on the call where it first
     * reaches its threshold. The reward is granted once per reset, even though later calls keep
     * advancing the amount.
     */
    private boolean advanceBrickTimer(int i, long delta, boolean onBtn) {
        boolean completed = false;
        boolean alreadyDone = brickDone[i];

        // advance internal time
        amounts[i] += delta;

        if (brickThresholds[i] <= amounts[i]) {
            completed = true;
            brickDone[i] = true;
            if (!alreadyDone) {
                upgradeLevels[brickUpgradeIndex[i]] += brickRewards[i];
                // Caps the upgrade at its highest level, so rewards beyond the cap are lost.
                upgradeLevels[brickUpgradeIndex[i]] = Math.min(upgradeLevels[brickUpgradeIndex[i]], cellWidths[brickUpgradeIndex[i]]);
                applyUpgrade(brickUpgradeIndex[i]);
                // the setup value is the default plus the upgrade level
                gridColumnOffsets[brickUpgradeIndex[i]] = SCORE_TABLE[brickUpgradeIndex[i]] + upgradeLevels[brickUpgradeIndex[i]];
                saveUpgrades();
            }
        }

        return !alreadyDone && completed;
    }

    private void drawUpgradeScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.translate(-cameraX, -cameraY);

        // draw a white rounded rectangle with a shadow as the border
        int boxX = shadowOffsetX;
        int boxY = fontHalfHeight;
        int boxW = measureCharsWidth(45) + (padding << 1);
        int boxH = lineHeight << 2;
        g.setColor(colorEdge);
        g.fillRoundRect(boxX + shadowOffsetX, boxY + shadowOffsetY, boxW, boxH, 6, 6);
        g.setColor(0xffffff);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);

        // draw the description lines
        int drawX = boxX + padding;
        int drawY = boxY + fontHalfHeight;
        g.setColor(0x0);

        drawChars(g, 17, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;
        drawChars(g, 43, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;
        drawChars(g, 70, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;

        drawY += fontHalfHeight;
        drawY += lineHeight;

        // draw a white rounded rectangle with a shadow as the border
        boxX = shadowOffsetX;
        boxH = lineHeight * 5;
        g.setColor(colorEdge);
        g.fillRoundRect(boxX + shadowOffsetX, drawY + shadowOffsetY, boxW, boxH, 6, 6);
        g.setColor(0xffffff);
        g.fillRoundRect(boxX, drawY, boxW, boxH, 6, 6);

        // draw the second block of lines
        drawX = boxX + padding;
        drawY += fontHalfHeight;
        g.setColor(0x0);

        drawChars(g, 44, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;
        drawChars(g, 45, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;
        drawChars(g, 46, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        drawY += lineHeight;

        g.setColor(highlightColor);
        drawChars(g, 11, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        g.setColor(accentColor);
        drawChars(g, 11, drawX + 1, drawY + 1, Graphics.LEFT | Graphics.TOP);
    }

    private void updateMenu() {
        boolean hasInput = false;
        int keyCount = 0;
        for (int i = 0; i < keysDown.length; i++) {
            hasInput = hasInput || keysDown[i];
            if (keysDown[i]) {
                keyCount++;
            }
        }


        int fps = (int) canvas.getFrameRate();
        if (MUSIC_ON) {
            // Scrolls 100 pixels per second: (100 << 20) / fps is the per-frame step in 1/1024
            // pixels, e.g. at 20 fps it is 5120 >> 10 = 5 pixels. Divides by fps, so a zero frame
            // rate would throw.
            menuScrollY += ((100 << 20) / fps) >> 10;
        } else if (NOTIFY_ON) {
            menuScrollY -= ((100 << 20) / fps) >> 10;
        }
        if (SFX_ON) {
            menuScrollX += ((100 << 20) / fps) >> 10;
        } else if (VIBRATE_ON) {
            menuScrollX -= ((100 << 20) / fps) >> 10;
        }

        int maxMenuScrollX = shadowOffsetX + padding * 3 + measureCharsWidth(78);
        // Vertical scroll range grows with the number of keys held, one line each plus three lines
        // for the title area.
        int maxMenuScrollY = lineHeight * (keyCount + 3);
        menuScrollX = Math.min(maxMenuScrollX, menuScrollX);
        menuScrollY = Math.min(maxMenuScrollY, menuScrollY);
        menuScrollX = Math.max(0, menuScrollX);
        menuScrollY = Math.max(0, menuScrollY);

        // Leaves the menu when no key is held or fire was pressed.
        if (!hasInput || fireHeld) {
            if (hasSavedGame) {
                menuScrollX = 0;
                menuScrollY = 0;
                setNextState(2);
                return;
            } else {
                menuScrollX = 0;
                menuScrollY = 0;
                boolean meetsReq = false;

                // check to see if we have any upgrades waiting
                for (int i = 0; i < upgradeLevels.length; i++) {
                    // Only upgrades below their highest level are checked; a later unlocked
                    // upgrade overrides an earlier one as the focus.
                    if (upgradeLevels[i] < cellWidths[i]) {
                        boolean unlocked = true;
                        for (int j = 0; j < tileLookup[i].length; j++) {
                            // every brick count requirement must be met
                            unlocked = unlocked && tileLookup[i][j] <= brickCounts[j];
                        }
                        if (unlocked) {
                            meetsReq = true;
                            focusIndex = i;
                        }
                    }
                }

                if (meetsReq) { // focus on the last unlocked upgrade
                    // start the game
                    resetGame();
                    setCommands(cmdPlay, null);
                    setNextState(19);
                } else {
                    setCommands(cmdPlay, null);
                    setNextState(22);
                }
            }
        }
    }


    private void drawGarageScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(-menuScrollX, -menuScrollY);
        boolean hasKey = false;
        for (int i = 0; i < keysDown.length; i++) {
            hasKey = hasKey || keysDown[i];
        }
        // With no key held nothing is drawn beyond the background, and the translate is left in
        // place on g.
        if (!hasKey) return;

        // draw a white rounded rectangle with a shadow as the border
        int boxX = shadowOffsetX;
        int boxY = shadowOffsetY;
        int boxW = screenWidth - boxMargin;
        int boxH = lineHeight << 1;
        g.setColor(colorEdge);
        g.fillRoundRect(boxX + shadowOffsetX, boxY + shadowOffsetY, boxW, boxH, 6, 6);
        g.setColor(0xffffff);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);

        // draw the title
        g.setColor(0x0);
        int drawX = centerX;
        int drawY = boxY + fontHalfHeight;
        drawChars(g, 86, drawX, drawY, Graphics.HCENTER | Graphics.TOP);
        drawY += lineHeight;

        drawY += fontHalfHeight;
        int y = drawY;
        int maxUpgradeWidth = (padding << 1) + measureCharsWidth(78);
        // now display boxes for all keys that are pressed
        for (int i = 0; i < brickDone.length; i++) {
            if (keysDown[i]) {
                // draw a white rounded rectangle with a shadow as the border
                boxX = shadowOffsetX;
                drawY = y + fontHalfHeight + lineHeight;
                boxH = lineHeight * 3;
                boxW = maxUpgradeWidth;
                g.setColor(colorEdge);
                g.fillRoundRect(boxX + shadowOffsetX, drawY + shadowOffsetY, boxW, boxH, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX, drawY, boxW, boxH, 6, 6);
                // and now draw the upgrade info
                drawX = boxX + padding;
                drawY += fontHalfHeight;

                // draw the key's label
                g.setColor(accentColor);
                drawChars(g, keyCodes[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawY += lineHeight;
                // The reward is narrowed to int for drawing and shown with at most three digits.
                int rewards = (int) brickRewards[i];
                int upgradeID = labelIds[brickUpgradeIndex[i]];

                g.setColor(highlightColor);
                drawX += drawChars(g, 85, drawX, drawY, Graphics.LEFT | Graphics.TOP);

                // display the reward
                drawX += drawNumber(g, drawX, drawY, rewards, 3, false, false, false);
                drawX += padding;

                // draw the upgrade's name
                drawChars(g, upgradeID, drawX, drawY, Graphics.LEFT | Graphics.TOP);

                y = drawY + lineHeight;
            }
        }
    }

    /**
     * Stores arr as one record of big-endian ints in the named store, adding record 1 the first
     * time and overwriting it after. On any failure the whole store is deleted, so the next load
     * falls back to defaults.
     */
    private static void saveIntArray(int arr[], String file) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outs = new DataOutputStream(baos);
            for (int i = 0; i < arr.length; i++) {
                outs.writeInt(arr[i]);
            }
            outs.flush();
            byte data[] = baos.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(file, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                // Closes the store before rethrowing so the outer handler can delete it.
                throw e;
            }
            try {
                outs.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.out.println("error saving array values :" + e.toString());
            e.printStackTrace();
            // something went wrong
            try {
                RecordStore.deleteRecordStore(file);
            } catch (Exception e2) { // the record store does not exist
            }
        }
    }

    /**
     * Fills grid row by row from record 1 of the named store. The grid's shape must match what was
     * saved; a shorter record ends in an exception, which is rethrown unchecked for the caller's
     * defaults path.
     */
    private static void loadLongGrid(long[][] grid, String file) {
        try {
            // work with the default file, and create if one does not exist
            RecordStore recordStore = RecordStore.openRecordStore(file, true);
            byte data[];
            try {
                // Opening with create=true makes an empty store on first run, so this read throws
                // and the caller uses its defaults.
                data = recordStore.getRecord(1);
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream ins = new DataInputStream(bais);
            for (int row = 0, l = grid.length; row < l; ++row) {
                for (int col = 0, k = grid[row].length; col < k; ++col) {
                    grid[row][col] = ins.readLong();
                }
            }
            try {
                ins.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Runtime.getRuntime().gc();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fills values from record 1 of the named store. Any failure, including a missing record or
     * too few bytes, is rethrown unchecked.
     */
    private static void loadIntArray(int[] values, String file) {
        try {
            // work with the default file, and create if one does not exist
            RecordStore recordStore = RecordStore.openRecordStore(file, true);
            byte data[];
            try {
                data = recordStore.getRecord(1);
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream ins = new DataInputStream(bais);
            for (int i = 0; i < values.length; i++) {
                values[i] = ins.readInt();
            }
            try {
                ins.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void loadGarage() {
        try {
            // On failure the garage values fall back to the defaults, so DEFAULT_HISCORES must be
            // at least as long as currentValues.
            loadIntArray(currentValues, "GARAGE");
        } catch (Exception e) {
            for (int i = 0; i < currentValues.length; i++) {
                currentValues[i] = DEFAULT_HISCORES[i];
            }
        }
        garageLoaded = true;
    }

    private void saveSetup() {
        saveIntArray(gridColumnOffsets, "SETUP");
    }

    private void loadSetup() {
        try {
            loadIntArray(gridColumnOffsets, "SETUP");
        } catch (Exception e) {
            for (int i = 0; i < gridColumnOffsets.length; i++) {
                gridColumnOffsets[i] = SCORE_TABLE[i];
            }
        }
        fontReady = true;
    }

    private void saveUpgrades() {
        saveIntArray(upgradeLevels, "UPGRADES");
    }

    private void loadUpgrades() {

        // If unable to load existing data, start by initializing all upgrades
        // to zero
        try {
            loadIntArray(upgradeLevels, "UPGRADES");
        } catch (Exception e) {
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = 0;
            }
        }

        for (int i = 0; i < upgradeLevels.length; i++) {
            // Stored levels are clamped to each upgrade's highest level before being applied.
            upgradeLevels[i] = Math.min(upgradeLevels[i], cellWidths[i]);
            applyUpgrade(i);
        }
        effectsReady = true;
    }

    private void saveBricks() {
        writeLongRecord(brickCounts, "BRICKS", brickCounts.length);
    }

    private void loadBricks() {
        try {
            readLongRecord(brickCounts, "BRICKS");
        } catch (Exception e) {
            for (int i = 0; i < brickCounts.length; i++) {
                brickCounts[i] = 0;
            }
        }
        bricksLoaded = true;
    }

    private static void saveLongGrid(long[][] grid, String file) {
        RecordStore recordStore = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outs = new DataOutputStream(baos);
            // The record holds rows back to back with no sizes, so the loader needs the same grid
            // shape.
            for (int row = 0, l = grid.length; row < l; ++row) {
                for (int col = 0, k = grid[row].length; col < k; ++col) {
                    outs.writeLong(grid[row][col]);
                }
                outs.flush();
            }
            outs.flush();
            byte data[] = baos.toByteArray();
            recordStore = RecordStore.openRecordStore(file, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            try {
                outs.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // something went wrong
            try {
                RecordStore.deleteRecordStore(file);
            } catch (Exception e2) { // the record store does not exist
            }
        }

        Runtime.getRuntime().gc();
    }

    private void loadScores() {
        try {
            loadLongGrid(scoreTable, "SCORES");
        } catch (Exception e) {
            for (int r = 0; r < scoreTable.length; r++) {
                // Only the first two columns of each row are cleared on failure; any further
                // columns keep whatever they held.
                scoreTable[r][0] = 0;
                scoreTable[r][1] = 0;
            }
        }
        scoresLoaded = true;
    }

    private void saveStats() {
        writeLongRecord(amounts, "STATS", amounts.length);
    }

}
