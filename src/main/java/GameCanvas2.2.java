import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class GameCanvas2 {
    private static final int SCORE_BASE;
    private static final int SCORE_STEP;
    private static int[] gridColumnOffsets;
    private static final int BALL_SPEED;
    private static final int MAX_SPEED;
    private static final int MIN_SPEED;
    private static final int DRIFT_RATE;
    private static final int GRAVITY;
    private static final int HEAVY_GRAVITY;
    private static final int SLIDE_SPEED;
    private int selectionIndex = 0;
    private static final int[] SCORE_TABLE;
    private static final int MARGIN;
    private static int gravityStep;
    private static int flashFrames;
    private static int driftRate;
    private static int maxSpeed;
    private static int maxSpeedSquared;
    private static int minSpeed;
    private static int slideSpeed;
    private static final int FLASH_DURATION;
    private static int stepDuration;
    private static final int[] ITEM_WEIGHTS;
    private int[] itemKindPool;
    private static final int[] levelCellCounts;
    private static int stepFrames;
    private static int longStepFrames;
    private static int verticalScale;
    private static int rowHeight;
    private static int pixelScale;
    private static int horizontalScale;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int ballRadius;
    private static int boardBottom;
    private static int boardCenterX;
    private int scrollY = 0;
    private int maxMultiplier;
    private int midMultiplier;
    private int multiplier;
    private int spriteCount;
    private int lives;
    private int launchCount;
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteVelX;
    private int[] spriteVelY;
    private int[] spriteSubX;
    private int[] spriteSubY;
    private int[] spriteTimer;
    private int[] spriteBounces;
    private int[] spriteSpin;
    private int[] spriteAge;
    private int[] spriteHits;
    private boolean[] spriteActive;
    private int[] spriteKind;
    private int[] spriteTrailX;
    private int[] spriteTrailY;
    private boolean[] spriteStuck;
    private int[][] gameBoard;
    private int[][] gameTimer;
    private boolean[][] boardState;
    private int[][] isUnlocked;
    private int[] leftEdges;
    private int[] horizontalEdges;
    private int[] topEdges;
    private int[] verticalEdges;
    private int inputState;
    private static long frameDelayMillis;
    private static long frameRateMilli;
    private int screenState;
    private int nextState;
    private boolean stateChanged;
    private static GameCanvas canvas;
    private int gameMode;
    protected Command leftCommand;
    protected Command backCommand;
    private static Command menuBackCommand;
    private static Command saveCommand;
    private static Command retryCommand;
    private static Command quitCommand;
    private static Command powerUpCommand;
    private static Command helpCommand;
    private static Command testCommand;
    private static Command detailsCommand;
    private static Command rewardsCommand;
    private static Command totalsCommand;
    private static Command pauseCommand;
    private static Command cancelCommand;
    private static Command yesCommand;
    private static Command soundOnKeyCommand;
    private static Command soundOffKeyCommand;
    private static Command soundOnCommand;
    private static Command soundOffCommand;
    private static Command continueCommand;
    private static Command nextCommand;
    private static int framesPerSecond;
    private static int blinkFrames;
    private static int blinkPeriod;
    private static int fadeStep;
    private static int baseBallSpeed;
    private static final int ACCELERATION;
    private static int acceleration;
    private int maxItems;
    private int activeCount2;
    protected boolean active;
    private int selectedItem;
    private boolean dirty;
    private Popup popup;
    private boolean dataLoaded;
    private byte[] levelSizes;
    private int[] levelOffsets;
    private byte[] levelTiles;
    private boolean[] levelTileFlags;
    private int chunkIndex;
    private int visibleRows;
    private int[] spriteOrder;
    private static Random random;
    private int score;
    private int bonus;
    private int combo;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVelX;
    private int[] particleVelY;
    private int activeCount;
    private int[] itemX;
    private int[] itemY;
    private int[] itemVelX;
    private int[] itemVelY;
    private boolean[] itemActive;
    private boolean[] itemCaught;
    private int[] itemKind;
    private int[] itemTimer;
    private int[] itemFrame;
    private int[] eventQueue;
    private int queueHead;
    private int queueTail;
    private int queueSize;
    private int messageTimer;
    private int messageId;
    private static int ballSpeed;
    private int cursorX;
    private int cursorY;
    private static int gravity;
    private static int heavyGravity;
    private Font font;
    private static final int DROP_SPEED;
    private int fontHeight;
    private int halfFontHeight;
    private static int dropSpeed;
    private int[] keyCodes;
    private int[] keyTimes;
    private int keyCount;
    private boolean menuOpen;
    private int menuX;
    private int menuY;
    private int zoomLevel;
    private int speedLevel;
    private int speedTimer;
    private boolean fastMode;
    private int frameSkip;
    private long[] timers;
    private int[] settings;
    private static final int[] DEFAULT_SETTINGS;
    private int[] settingMin;
    private int[] settingMax;
    private static final int ROTATION_RATE;
    private static int rotationRate;
    private int comboTimer;
    private boolean comboActive;
    private int comboMultiplier;
    private int bonusX;
    private int bonusY;
    private int bonusTimer;
    private boolean bonusVisible;
    private int page;
    private boolean scrolling;
    private int scrollOffset;
    private boolean[] unlockedItems;
    protected static boolean demoMode;
    private Command pendingLeftCommand;
    private Command pendingRightCommand;
    private int pendingState;
    private int returnState;
    protected boolean finished;
    private boolean levelCleared;
    private boolean gameOver;
    private int gameOverTimer;
    private boolean timerRunning;
    private long startTime;
    private int elapsedSeconds;
    private int pausedSeconds;
    private boolean timeUp;
    private int shakeX;
    private int shakeY;
    private boolean firstRun;
    private int tutorialStep;
    private static int[][] tileLookup;
    private static final int[][] TILE_TABLE;
    private int hintIndex;
    private int hintCell;
    private int hintDelay;
    private int[] hintIds;
    private int hintCount;
    private int hintTimer;
    private boolean hintShown;
    private boolean[][] frozenCells;
    private static boolean SFX_ON;
    private static boolean VIBRATE_ON;
    private static boolean NOTIFY_ON;
    private static boolean MUSIC_ON;
    private long[][] statistics;
    private int recordIndex;
    private int recordCount;
    private int recordLevel;
    private int recordScore;
    private int recordTime;
    private int recordBonus;
    private int[] rewardIds;
    private long[] rewardThresholds;
    private int[] rewardTypes;
    private long[] rewardValues;
    private int statBricks;
    private int statBalls;
    private int statPowerUps;
    private int statLevels;
    private int wrapWidth;
    private int listScroll;
    private int listScrollMax;
    private int listIndex;
    private int listTop;
    private int listSize;
    private int detailIndex;
    private int detailTop;
    private int detailSize;
    private boolean toastVisible;
    private int toastDuration;
    private long toastStart;

    protected GameCanvas2(GameCanvas gameCanvas) {
        // Multipliers are Q10: 2 << 10 is 2.0, the middle value is 1.0, and the multiplier starts
        // at 1.0.
        maxMultiplier = 2 << 10;
        midMultiplier = maxMultiplier / 2;
        multiplier = 1024;
        spriteCount = 0;
        lives = 0;
        launchCount = 0;
        inputState = 0;
        nextState = -1;
        active = false;
        selectedItem = 0;
        dirty = false;
        popup = null;
        dataLoaded = false;
        chunkIndex = 0;
        visibleRows = 15;
        spriteOrder = new int[64];
        score = 0;
        bonus = 0;
        combo = 0;
        particleX = new int[450];
        particleY = new int[450];
        particleVelX = new int[450];
        particleVelY = new int[450];
        activeCount = 0;
        itemX = new int[19];
        itemY = new int[19];
        itemVelX = new int[19];
        itemVelY = new int[19];
        itemActive = new boolean[19];
        itemCaught = new boolean[19];
        itemKind = new int[19];
        itemTimer = new int[19];
        itemFrame = new int[19];
        eventQueue = new int[512];
        queueHead = 0;
        queueTail = 0;
        queueSize = 0;
        messageTimer = 0;
        messageId = 0;
        cursorX = 0;
        cursorY = 0;
        menuOpen = false;
        menuX = 0;
        menuY = 0;
        zoomLevel = 1;
        speedLevel = 1;
        speedTimer = 0;
        fastMode = false;
        frameSkip = 30;
        timers = new long[9];
        settings = new int[6];
        int[] minValues = new int[6];
        // Setting limits are Q10 as well. Setting 4 ranges from -200 to 200, setting 5 from 0 to
        // 1, and the others from 0 up to their maximum.
        minValues[4] = -200 << 10;
        settingMin = minValues;
        int[] maxValues = new int[6];
        maxValues[0] = 300 << 10;
        maxValues[1] = 300 << 10;
        maxValues[2] = 100 << 10;
        maxValues[3] = 500 << 10;
        maxValues[4] = 200 << 10;
        maxValues[5] = 1;
        settingMax = maxValues;
        comboTimer = 0;
        comboActive = false;
        comboMultiplier = 1;
        bonusX = 0;
        bonusY = 0;
        bonusTimer = 0;
        bonusVisible = false;
        page = 1;
        scrolling = false;
        scrollOffset = 0;
        unlockedItems = new boolean[99];
        pendingLeftCommand = null;
        pendingRightCommand = null;
        pendingState = 0;
        returnState = 0;
        finished = false;
        levelCleared = false;
        gameOver = false;
        gameOverTimer = 0;
        timerRunning = false;
        startTime = 0L;
        elapsedSeconds = 0;
        pausedSeconds = 0;
        timeUp = false;
        shakeX = 0;
        shakeY = 0;
        firstRun = true;
        tutorialStep = 0;
        hintIndex = 0;
        hintCell = -1;
        hintDelay = 1000;
        hintIds = new int[]{23, 24, 25, 26, 27, 28};
        hintCount = 0;
        hintTimer = 0;
        hintShown = false;
        frozenCells = new boolean[30][15];
        statistics = new long[100][2];
        recordIndex = 0;
        recordCount = 0;
        recordLevel = 0;
        recordScore = 0;
        recordTime = 0;
        recordBonus = 0;
        rewardIds = new int[]{65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
        long[] thresholds = new long[17];
        thresholds[0] = 10800000L;
        thresholds[1] = 10L;
        thresholds[2] = 45L;
        thresholds[3] = 75000000L;
        thresholds[4] = 2000L;
        thresholds[5] = 195L;
        thresholds[6] = 30L;
        thresholds[7] = 10000L;
        thresholds[8] = 500L;
        thresholds[9] = 80000L;
        thresholds[10] = 17500L;
        thresholds[11] = 285 << 10;
        thresholds[12] = 30L;
        thresholds[13] = 20L;
        thresholds[14] = 30L;
        thresholds[15] = 10L;
        thresholds[16] = 7000000L;
        rewardThresholds = thresholds;
        int[] types = new int[17];
        types[0] = 3;
        types[1] = 3;
        types[2] = 3;
        types[3] = 2;
        types[4] = 1;
        types[5] = 1;
        types[8] = 2;
        types[10] = 1;
        types[11] = 3;
        types[12] = 3;
        types[13] = 2;
        types[14] = 2;
        types[15] = 3;
        rewardTypes = types;
        rewardValues = new long[]{30L, 10L, 30L, 10L, 2L, 2L, 10L, 30L, 1L, 20L, 2L, 20L, 15L, 1L, 1L, 30L, 20L};
        statBricks = 0;
        statBalls = 0;
        statPowerUps = 0;
        statLevels = 0;
        wrapWidth = screenWidth;
        listScroll = 0;
        listScrollMax = 0;
        listIndex = 0;
        listTop = 0;
        listSize = 0;
        detailIndex = 0;
        detailTop = 0;
        detailSize = 0;
        toastVisible = false;
        toastDuration = 3000;
        toastStart = -1L;
        // The game is seeded from the clock, so sequences differ from run to run.
        random = new Random(System.currentTimeMillis());
        screenWidth = gameCanvas.getScreenWidth();
        centerY = (screenHeight = gameCanvas.getScreenHeight()) / 2;
        centerX = screenWidth / 2;
        // In MIDP, type 4 is OK and type 7 is EXIT. The two groups also differ in priority.
        quitCommand = new Command("Quit", 4, 1);
        helpCommand = new Command("Help", 4, 1);
        testCommand = new Command("Test", 4, 1);
        detailsCommand = new Command("Details", 4, 1);
        rewardsCommand = new Command("Rewards", 4, 1);
        totalsCommand = new Command("Totals", 4, 1);
        cancelCommand = new Command("Cancel", 4, 1);
        soundOnCommand = new Command("Snd:ON", 4, 1);
        soundOffCommand = new Command("Snd:OFF", 4, 1);
        continueCommand = new Command("Continue", 4, 1);
        saveCommand = new Command("Save", 7, 2);
        menuBackCommand = new Command("Back", 7, 2);
        retryCommand = new Command("Retry", 7, 2);
        powerUpCommand = new Command("PowerUp", 7, 2);
        pauseCommand = new Command("Pause", 7, 2);
        yesCommand = new Command("Yes", 7, 2);
        soundOnKeyCommand = new Command("Snd:ON", 7, 2);
        soundOffKeyCommand = new Command("Snd:OFF", 7, 2);
        nextCommand = new Command("next", 7, 2);
        leftCommand = null;
        backCommand = null;
        stateChanged = false;
        nextState = 0;
        screenState = 0;
        canvas = gameCanvas;
        gameMode = 0;
        VIBRATE_ON = false;
        NOTIFY_ON = false;
        MUSIC_ON = false;
        SFX_ON = false;
        gameTimer = new int[30][15];
        gameBoard = new int[30][15];
        boardState = new boolean[30][15];
        isUnlocked = new int[30][15];
        spriteX = new int[64];
        spriteY = new int[64];
        spriteVelX = new int[64];
        spriteVelY = new int[64];
        spriteAge = new int[64];
        spriteTimer = new int[64];
        spriteBounces = new int[64];
        spriteSpin = new int[64];
        spriteSubX = new int[64];
        spriteSubY = new int[64];
        spriteActive = new boolean[64];
        spriteKind = new int[64];
        spriteHits = new int[64];
        spriteTrailX = new int[64];
        spriteTrailY = new int[64];
        spriteStuck = new boolean[64];
        spriteCount = 0;
        leftEdges = new int[16];
        horizontalEdges = new int[31];
        topEdges = new int[16];
        verticalEdges = new int[31];
        keyCodes = new int[8];
        keyTimes = new int[8];
        keyCount = 0;
        // each kind appears in the pool as many times as its weight
        itemKindPool = new int[100];
        int poolIndex = 0;
        for (int kind = 0; kind < ITEM_WEIGHTS.length; kind++) {
            for (int count = 0; count < ITEM_WEIGHTS[kind]; count++) {
                itemKindPool[poolIndex] = kind;
                poolIndex++;
            }
        }
        tileLookup = new int[TILE_TABLE.length][TILE_TABLE[0].length];
        for (int row = 0; row < TILE_TABLE.length; row++) {
            buildTileRow(row);
        }
        for (int index = 0; index < gridColumnOffsets.length; index++) {
            gridColumnOffsets[index] = SCORE_TABLE[index];
        }
        try {
            // This asks for the system face, plain style, small size. If the device refuses, the
            // default font is used, so font is never left null.
            font = Font.getFont(0, 0, 8);
        } catch (Exception e) {
            font = Font.getDefaultFont();
        }
        fontHeight = font.getHeight();
        halfFontHeight = fontHeight / 2;
        canvas.setFont(font);
        for (int index = 0; index < 100; index++) {
            statistics[index][0] = 0L;
            statistics[index][1] = 0L;
        }
        for (int index = 0; index < DEFAULT_SETTINGS.length; index++) {
            settings[index] = DEFAULT_SETTINGS[index];
        }
        // initState runs last, once the tables, the font and the default settings are in place.
        initState();
    }

    // Recomputes the per-frame speeds and accelerations (Q10 fixed point) for the given frame rate.
    private static void applyFrameRate(long rate) {
        long clamped;
        // The rate is in thousandths of a frame per second and is held between 7000 and 60000, so
        // 7 to 60 fps. The low end keeps framesPerSecond at least 7, so the division for fadeStep
        // below never sees zero.
        frameRateMilli = clamped = Math.max(Math.min(rate, 60000L), 7000L);
        // This is milliseconds per frame: 1000000 / 30000 gives 33 at 30 fps.
        frameDelayMillis = 1000000L / clamped;
        canvas.resetTimer();
        canvas.setFrameTiming(frameDelayMillis, frameRateMilli);
        // This is frames per second in Q10: 30000 << 10 / 1000 = 30720, which is 30.0. Dividing a
        // per-second amount shifted by 10 by this value cancels the Q10 scale and gives a
        // per-frame amount.
        long fps = (int) ((frameRateMilli << 10) / 1000L);
        // framesPerSecond rounds the rate to the nearest whole fps (29600 gives 30). The shift and
        // halving cancel, so blinkFrames equals framesPerSecond. At 30 fps fadeStep is 255 / 30 =
        // 8 and blinkPeriod is 60.
        blinkFrames = ((framesPerSecond = (int) ((frameRateMilli + 500L) / 1000L)) << 1) / 2;
        fadeStep = 255 / blinkFrames;
        blinkPeriod = blinkFrames << 1;
        baseBallSpeed = (int) (((long) (BALL_SPEED * pixelScale) << 10) / fps);
        // stepDuration is scaled by fps and brought down by two 10-bit shifts, with a fifth taken
        // in between. longStepFrames is then five short steps.
        stepFrames = ((int) ((stepDuration * fps) >> 10) / 5) >> 10;
        // A short step lasts at least one frame, so very short durations or low rates never give
        // zero.
        longStepFrames = (stepFrames = Math.max(1, stepFrames)) * 5;
        // An acceleration is divided by fps squared, which is Q20, so its numerator is shifted by
        // 20 rather than 10.
        gravity = (int) (((long) ((GRAVITY * verticalScale) >> 10) << 20) / (fps * fps));
        heavyGravity = (int) (((long) ((HEAVY_GRAVITY * verticalScale) >> 10) << 20) / (fps * fps));
        slideSpeed = (int) (((long) (SLIDE_SPEED * horizontalScale) << 10) / fps);
        // The per-frame gravity is multiplied back by fps and by two. The shifts cancel the Q10
        // scale of fps, so this is twice the per-second gravity gain.
        gravityStep = (int) (((gravity * fps << 2) / 2L) >> 10);
        // The square is kept so speed limits can be checked against vx*vx + vy*vy without a square
        // root.
        maxSpeedSquared = (maxSpeed = (int) (((long) (MAX_SPEED * pixelScale) << 10) / fps)) * maxSpeed;
        driftRate = (int) (((long) DRIFT_RATE << 10) / fps);
        minSpeed = (int) (((long) (MIN_SPEED * pixelScale) << 10) / fps);
        dropSpeed = (int) (((long) (DROP_SPEED * horizontalScale) << 10) / fps);
        acceleration = (int) (((long) (ACCELERATION * pixelScale) << 20) / (fps * fps));
        rotationRate = (int) (((long) ROTATION_RATE << 10) / fps);
        // The current ball speed goes back to the base speed whenever the frame rate is applied.
        ballSpeed = baseBallSpeed;
        // FLASH_DURATION * fps is brought down by 20 bits, so it counts in Q10 of a second times
        // Q10 fps.
        flashFrames = (int) ((FLASH_DURATION * fps) >> 20);
    }

    private void changeState(int state) {
        this.nextState = state;
        stateChanged = true;
    }

    /**
     * Cells are indexed [row][column]. A type of zero or less makes an empty cell with timer -1.
     * Type 5 is never counted in maxItems. Types 6, 7 and 8, and any cell whose flag is false, are
     * never counted in activeCount2.
     */
    private void setCell(int column, int row, int type, boolean flag) {
        if (type > 0) {
            gameBoard[row][column] = type;
            boardState[row][column] = flag;
            // The timer starts from the per-type count, so type must be a valid index into
            // levelCellCounts.
            gameTimer[row][column] = levelCellCounts[type];
            if (type != 5) {
                if (type != 8 && type != 7 && type != 6 && flag) {
                    activeCount2++;
                }
                maxItems++;
            }
        } else {
            gameBoard[row][column] = -1;
            boardState[row][column] = true;
            gameTimer[row][column] = -1;
        }
    }

    /**
     * The grid is 30 rows by 15 columns. Every cell is reset to empty, and all counters restart so
     * that the setCell calls that follow rebuild them.
     */
    private void clearGrid() {
        for (int column = 0; column < 15; column++) {
            for (int row = 0; row < 30; row++) {
                gameBoard[row][column] = -1;
                gameTimer[row][column] = 0;
                isUnlocked[row][column] = -1;
                boardState[row][column] = true;
            }
        }
        maxItems = 0;
        activeCount2 = 0;
        activeCount = 0;
    }

    /**
     * There is no bounds check. The arrays hold 64 sprites, so a 65th add throws.
     */
    private void addSprite(int x, int y, int velX, int velY, boolean isActive, int kind) {
        spriteY[spriteCount] = y;
        spriteX[spriteCount] = x;
        spriteVelX[spriteCount] = velX;
        spriteVelY[spriteCount] = velY;
        spriteTimer[spriteCount] = 0;
        spriteBounces[spriteCount] = 0;
        spriteAge[spriteCount] = 0;
        spriteSpin[spriteCount] = 0;
        spriteHits[spriteCount] = 0;
        spriteActive[spriteCount] = isActive;
        spriteKind[spriteCount] = kind;
        spriteSubX[spriteCount] = 0;
        spriteSubY[spriteCount] = 0;
        spriteTrailX[spriteCount] = 0;
        spriteTrailY[spriteCount] = 0;
        spriteStuck[spriteCount] = false;
        spriteCount++;
    }

    // Removes a sprite by moving the last one into its slot.
    private void removeSprite(int index) {
        spriteX[index] = spriteX[spriteCount - 1];
        spriteY[index] = spriteY[spriteCount - 1];
        spriteVelX[index] = spriteVelX[spriteCount - 1];
        spriteVelY[index] = spriteVelY[spriteCount - 1];
        spriteSubX[index] = spriteSubX[spriteCount - 1];
        spriteSubY[index] = spriteSubY[spriteCount - 1];
        spriteActive[index] = spriteActive[spriteCount - 1];
        spriteKind[index] = spriteKind[spriteCount - 1];
        spriteTimer[index] = spriteTimer[spriteCount - 1];
        spriteBounces[index] = spriteBounces[spriteCount - 1];
        spriteSpin[index] = spriteSpin[spriteCount - 1];
        spriteAge[index] = spriteAge[spriteCount - 1];
        spriteHits[index] = spriteHits[spriteCount - 1];
        spriteTrailX[index] = spriteTrailX[spriteCount - 1];
        spriteTrailY[index] = spriteTrailY[spriteCount - 1];
        spriteStuck[index] = spriteStuck[spriteCount - 1];
        spriteCount--;
    }

    /**
     * Level rows are 13 cells wide and go into columns 1 to 13 from row 1 down. Column 0, column
     * 14 and row 0 are left for the walls. A stored size of 6 means 5 rows, which is 65 cells.
     */
    private void loadLevelRows(int levelIndex) {
        int rowOffset = levelOffsets[levelIndex];
        int cellCount = (levelSizes[levelIndex] - 1) * 13;
        int first = rowOffset * 13;
        int last = first + (cellCount - 1);
        for (int cell = first; cell <= last; cell++) {
            // levelTiles holds every level back to back, so the row is global and the level's row
            // offset is taken away to make it local.
            int row = cell / 13;
            setCell(cell % 13 + 1, row - rowOffset + 1, levelTiles[cell], levelTileFlags[cell]);
        }
    }

    private void loadLevel(int levelIndex) {
        clearGrid();
        spriteCount = 0;
        if (levelIndex == -1) {
            for (int column = 0; column < 15; column++) {
                setCell(column, 0, 5, true);
            }
            for (int row = 1; row < 30; row++) {
                setCell(0, row, 5, true);
                setCell(14, row, 5, true);
            }
            // The open board (levelIndex -1) has walls on the top and sides only, no bottom wall,
            // and counts large enough that it never ends by clearing or by running out of balls.
            activeCount2 = 9999;
            scrollY = 19 * rowHeight;
            setPanelRows(19);
            launchCount = 3;
            lives = 9999;
            setCommands(menuBackCommand, null);
        } else {
            loadLevelRows(levelIndex);
            // The walls are placed after the tiles, so they overwrite any tile loaded into row 0.
            for (int column = 0; column < 15; column++) {
                setCell(column, 0, 5, true);
            }
            for (int row = 1; row < 30; row++) {
                setCell(0, row, 5, true);
                setCell(14, row, 5, true);
            }
            int rows = levelSizes[levelIndex] - 1;
            scrollY = rows * rowHeight;
            scrollTarget = scrollY;
            setPanelRows(rows);
            if (levelIndex == 0) {
                // Only the first level closes row 29 with a wall.
                for (int column = 0; column < 15; column++) {
                    setCell(column, 29, 5, true);
                }
                // the first level starts with balls fanned out from the bottom centre
                launchCount = 4;
                // Angles are Q10 degrees. Four balls 90 degrees apart start at 30, so they move at
                // 30, 120, 210 and 300 degrees.
                int angle = 30 << 10;
                int angleStep = (360 << 10) / launchCount;
                int startX = boardCenterX - ballRadius;
                int startY = boardBottom - (rowHeight << 2);
                scrollY = boardBottom - rowHeight;
                for (int ball = 0; ball < launchCount; ball++) {
                    // The sine and cosine are treated as Q10 here, so the shift leaves each
                    // velocity component on the scale of baseBallSpeed.
                    addSprite(startX, startY, (SinTable.cos(angle) * baseBallSpeed) >> 10, (SinTable.sin(angle) * baseBallSpeed) >> 10, false, 0);
                    angle += angleStep;
                }
                // These balls are all placed at once, so none are left waiting to launch.
                launchCount = 0;
            }
        }
        initBoard();
    }

    private void readLevelFile() {
        try {
            InputStream resourceAsStream = Startup.instance.getClass().getResourceAsStream("/lvldat4.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Header: the level count, then the total number of rows. Each row is 13 cells, so
            // that total sets the size of the tile arrays.
            levelCount = stream.readInt();
            int tileCount = stream.readInt() * 13;
            levelTiles = new byte[tileCount];
            levelTileFlags = new boolean[tileCount];
            levelSizes = new byte[levelCount];
            levelOffsets = new int[levelCount];
            int offset = 0;
            for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
                // Sizes are stored one higher than the row count. The offsets count rows from the
                // start of all tile data, so stored sizes 6 and 4 give offsets 0 and 5.
                levelSizes[levelIndex] = (byte) (stream.readByte() + 1);
                levelOffsets[levelIndex] = offset;
                offset += levelSizes[levelIndex] - 1;
            }
            // the tiles are read later, a few levels at a time
            dataInput = stream;
        } catch (Exception e) {
        }
        // The tiles have not been decoded yet. readLevelChunk sets this to true once every level
        // is read. Read errors here are dropped and leave the arrays as they were.
        dataLoaded = false;
    }

    // Decodes the tiles of up to ten more levels; each byte holds two 4-bit cells.
    private void readLevelChunk() {
        DataInputStream input = this.dataInput;
        try {
            int levelIndex;
            // At most ten levels are decoded in each call, starting from chunkIndex.
            for (levelIndex = this.chunkIndex; levelIndex < levelCount && levelIndex < this.chunkIndex + 10; levelIndex++) {
                int cellCount = (levelSizes[levelIndex] - 1) * 13;
                // Each byte holds two cells, high nibble first. An odd cell count rounds up, so
                // the last byte's low nibble is padding: 65 cells need 33 bytes.
                int pairCount = (cellCount + 1) / 2;
                int packed = 0;
                for (int pair = 0; pair < pairCount; pair++) {
                    int cell = pair << 1;
                    int nextCell = cell + 1;
                    int row = cell / 13;
                    int column = cell % 13 + 1;
                    int rowNumber = row + 1;
                    // Bytes are read four at a time as a big-endian int. When fewer than four
                    // bytes are left in this level, they are read one by one into the same
                    // positions, so the read never runs into the next level's data. With 33 bytes,
                    // byte 32 is read alone.
                    if (pair % 4 == 0) {
                        if (pair >= pairCount - 3) {
                            packed = 0;
                            for (int byteIndex = 0; byteIndex < pairCount - pair; byteIndex++) {
                                // Subtraction binds tighter than shift, so this is (3 - byteIndex)
                                // << 3: the first byte goes to bits 24 to 31.
                                packed |= (0xff & input.readByte()) << (3 - byteIndex << 3);
                            }
                        } else {
                            packed = input.readInt();
                        }
                    }
                    // This takes byte pair % 4 of the packed int, counting from the most
                    // significant byte.
                    int value = 0xff & packed >> (3 - pair % 4 << 3);
                    int high = value >> 4;
                    int low = value & 0xf;
                    boolean highFlag = decodeTileFlag(high);
                    boolean lowFlag = decodeTileFlag(low);
                    int highType = decodeTileType(high);
                    int lowType = decodeTileType(low);
                    // Every level starts on a byte boundary, because its cells count from 0 again.
                    int index = (rowNumber + levelOffsets[levelIndex] - 1) * 13 + (column - 1);
                    levelTiles[index] = (byte) highType;
                    levelTileFlags[index] = highFlag;
                    // The padding nibble of an odd-sized level is skipped, so it never spills into
                    // the next level's first cell.
                    if (nextCell < cellCount) {
                        index++;
                        levelTiles[index] = (byte) lowType;
                        levelTileFlags[index] = lowFlag;
                    }
                }
            }
            // chunkIndex moves on only when the whole batch is read. After an exception it stays
            // put and dataLoaded stays false.
            this.chunkIndex = levelIndex;
        } catch (Exception e) {
        }
        // Once every level is decoded, the stream is closed and released, and no more chunks are
        // read.
        if (this.chunkIndex == levelCount) {
            dataLoaded = true;
            try {
                this.dataInput.close();
                this.dataInput = null;
            } catch (Exception e) {
            }
        }
    }

    // Codes 9 to 15 stand for types 1-5, 7 and 8 with the flag cleared.
    private static int decodeTileType(int code) {
        switch (code) {
            case 9:
                return 1;
            case 10:
                return 2;
            case 11:
                return 3;
            case 12:
                return 4;
            case 13:
                return 5;
            case 14:
                return 7;
            case 15:
                return 8;
            default:
                return code;
        }
    }

    /**
     * This follows the same split as decodeTileType: codes 9 to 15 clear the flag and all others
     * set it.
     */
    private static boolean decodeTileFlag(int code) {
        switch (code) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return false;
            default:
                return true;
        }
    }

    /**
     * Loading level 0 fills the board and places the starting balls before the state change to 3
     * and the new commands take effect.
     */
    private void resetGame() {
        level = 0;
        scrollY = boardBottom - rowHeight;
        paddleX = boardCenterX - paddleHalfWidth;
        canvas.setPaused(false);
        // The first menu icon shows whether the first saved record holds a value of zero or more.
        if (savedRecords[0][0] >= 0L) {
            menuIcons[0] = 95;
        } else {
            menuIcons[0] = 91;
        }
        loadLevel(0);
        changeState(3);
        setCommands(quitCommand, soundOffKeyCommand);
        drawGrid();
        updateViewport(boardBottom);
    }
}
