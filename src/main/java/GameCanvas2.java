import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2
{
    private static final int SPIN_ANGLE_HIGH = 15 << 10;
    /**
     * 180.0 minus the 15.0 margin, i.e. 165.0 in Q10 (168960).
     */
    private static final int SPIN_ANGLE_LOW = (180 << 10) - SPIN_ANGLE_HIGH;
    private static int[] gridColumnOffsets = new int[4];
    /**
     * Q10 constants: 12 << 10 is 12.0, so this is 6.0 (6144).
     */
    private static final int BALL_SPEED = (12 << 10) / 2;
    private static final int MAX_SPEED = 13 << 10;
    /**
     * (1 << 10) / 10 truncates to 102, slightly under 0.1 in Q10.
     */
    private static final int MIN_SPEED = (1 << 10) / 10;
    private static final int DRIFT_RATE = 90 << 10;
    private static final int GRAVITY = 25 << 10;
    private static final int HEAVY_GRAVITY = 12 << 10;
    private static final int SLIDE_SPEED = 1 << 10;
    private int previousState;
    private static final int[] SCORE_TABLE;
    private int[] upgradeLevels = new int[4];
    private static final int[] cellWidths;
    private static final int[] baseValues;
    /**
     * 7168 / 10 truncates to 716, about 0.699 in Q10.
     */
    private static final int CELL_ASPECT = (7 << 10) / 10;
    private static int lifeFactor;
    private static int stripCount;
    private static int bombDelay;
    private static int spinStrength;
    private static int fadeLevel2;
    private static int ballSpeedLimit;
    private static int ballAcceleration;
    private static final int PADDLE_WIDTH_FACTOR = 3 << 10;
    private static final int MAX_PADDLE_WIDTH_FACTOR = 7 << 10;
    private static int ballSpeed;
    private static final int FLASH_DURATION = 2 << 10;
    /**
     * 1024 / 3 truncates to 341, just under one third in Q10.
     */
    private static int stepDuration = (1 << 10) / 3;
    private int[] effectCounts = new int[9];
    private static final int[] shapeTableA;
    private static final int[] ITEM_WEIGHTS;
    private static final int[] ITEM_POINTS;
    private static final int[] PALETTE;
    private int[] itemTypes;
    private int itemCount;
    private int[] itemXPositions;
    private int[] itemYPositions;
    private int[] itemAngles;
    private static Image tileStrip;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Initialized from shapeTableA, so colorCount is 9; the static block must have filled that
     * table before any instance is built, which Java class initialization guarantees.
     */
    private int colorCount = shapeTableA.length;
    private int[] itemKindPool;
    private static final int[] sinTable;
    private long lastFrameTime;
    private static final int[] itemStepTable;
    private static final int[] levelCellCounts;
    private static final int[] palettePrimary;
    private static final int[] paletteSecondary;
    private static final int[] paletteTertiary;
    private static final int[] paletteQuaternary;
    private static final int[] paletteQuinary;
    private static int cellStepX;
    private static int frameCount;
    private static int leftBound;
    private static int rowPixelHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int ballWidth;
    private static int imageWidth;
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int[] stringStarts;
    private static int[] stringsEnds;
    private static String statusMessage;
    private static int ballHeight;
    private static int ballHalfWidth;
    private static int boardWidthFixed;
    private static int boardHeightFixed;
    private static int boardCenterX;
    private static int imageHeightSmall;
    private static int barWidth;
    private static int barHeight;
    private static int boardWidth;
    private static int boardHeight;
    private int offsetX;
    private int posY;
    private int paddleWidth;
    private int panelWidthFixed;
    private int paddleHalfWidth;
    private int panelHalfFixed;
    private int paddleHeight;
    private int paddleHeightFixed;
    private int spriteCount;
    private int lives;
    private int launchCount;
    private int[] ballX;
    private int[] ballY;
    private int[] ballVelX;
    private int[] ballVelY;
    private int[] ballStepX;
    private int[] ballStepY;
    private int[] spinRate;
    private int[] spriteBounces;
    private int[] spinRemaining;
    private int[] spinAngle;
    private int[] ballIdleFrames;
    private boolean[] carFinished;
    private int[] itemModes;
    private int[] ballBrickCombo;
    private int[] ballPaddleCombo;
    private boolean[] ballHitSinceBounce;
    private int[][] cellState;
    private int[][] cellCounter;
    private boolean[][] cellRevealed;
    private int[][] cellIndex;
    private Image[] tileImages;
    private Graphics[] bandGraphics;
    private Image paddleImage;
    private int[] columnX;
    private int[] rowY;
    private int[] cellEdgeX;
    private int[] cellEdgeY;
    private static int padding;
    private int inputState;
    private static int[] screenOrder;
    private static long frameDelayMicros;
    private static long frameRateMilli;
    private static int speedDivisor;
    private int screenState;
    private int nextState;
    private boolean stateChanged;
    private static GameCanvas canvas;
    private int frameCounter;
    protected Command leftCommand;
    protected Command backCommand;
    private static Command cmdPlay;
    private static Command cmdOptions;
    private static Command retryCommand;
    private static Command cancelCommand;
    private static Command powerUpCommand;
    private static Command cmdDown;
    private static Command cmdGarage;
    private static Command cmdUpgrades;
    private static Command rewardsCommand;
    private static Command totalsCommand;
    private static Command cmdScores;
    private static Command cmdStats;
    private static Command cmdSetup;
    private static Command cmdLeft;
    private static Command cmdRight;
    private static Command cmdUp;
    private static Command backCommand2;
    private static Command cmdReset;
    private static Command cmdReplay;
    private int level;
    private static int blinkInterval;
    private static int halfCols;
    private static int cycleLength;
    private static int colorScale;
    private static int baseSpeed;
    private static final int ACCELERATION = 10 << 10;
    private static int gravityFixed;
    private int aliveCount;
    private int activeCount2;
    private int scrollTarget;
    protected boolean running;
    private int enteredValue;
    private boolean hasSavedGame;
    private AdListener levelReader;
    private boolean dataLoaded;
    private int levelCount;
    private byte[] levelSizes;
    private int[] levelOffsets;
    private byte[] levelTiles;
    private boolean[] levelTileFlags;
    private DataInputStream dataInput;
    private int chunkIndex;
    private int chunkStep;
    private int[] pendingBalls;
    private int paddleHitTime;
    private int paddleBounceVelX;
    private int paddleBounceVelY;
    private int paddleBounceStepX;
    private int paddleBounceStepY;
    private int paddleBounceX;
    private int paddleBounceY;
    private int paddleHitOffset;
    private int paddleSpinRate;
    private int paddleSpinAmount;
    private int paddleBounceAngle;
    private int paddleBounceSpeed;
    private static Random random;
    private int animTimer;
    private int bonusCount;
    private int paletteIndex;
    private int bufferHeight;
    private int bufferWidth;
    private int[] activeCol;
    private int[] activeRow;
    private int[] activeLife;
    private int[] activeTimer;
    private int activeCount;
    private int[] hitCol;
    private int[] hitRow;
    private int[] hitX;
    private int[] hitY;
    private boolean[] hitFlipX;
    private boolean[] hitFlipY;
    private int[] hitStepX;
    private int[] hitStepY;
    private int[] hitTime;
    private int[] candidateCells;
    private int viewTop;
    private int viewBottom;
    private int fadeTicks;
    private int fadeLevel;
    private int scrollTime;
    private static int scrollSpeed;
    private int blinkCounter;
    private int balance;
    private static int gridOffsetX;
    private static int offsetY;
    private static int dragFixedA;
    private static int dragFixedB;
    private int tileHeight;
    private Font font;
    private Image overlayImage;
    private Graphics bufferGraphics;
    private int maxPaddleWidth;
    private int minPaddleWidth;
    private static final int DROP_SPEED = 8 << 10;
    /**
     * 1024 / 8 is exactly 128, i.e. 0.125 in Q10.
     */
    private static final int MARKER_WIDTH_FACTOR = (1 << 10) / 8;
    private static final int MARKER_HEIGHT_FACTOR = 2 << 10;
    private int boardColumns;
    private int markerHeight;
    private int boardColumnsFixed;
    private int boardRowsFixed;
    private int[] bevelInsets;
    private int[] delays;
    private int defaultPaddleWidth;
    private int lineHeight;
    private int fontHalfHeight;
    private static boolean assetsReady = false;
    private static boolean infiniteLives = false;
    private int speedA;
    private int attackLevel;
    private int defenseLevel;
    private int bonusCount2;
    private int scoreD;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int bonusD;
    private int rangeLevel;
    private int fireLevel;
    private int clickCount;
    private int flagCount;
    private int comboCount;
    private int maxCombo;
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
    private static int gravityFixedB;
    private int[] obstacleX;
    private int[] obstacleY;
    private int obstacleCount;
    private boolean exploding;
    private int explodeTimer;
    private int explodeFrame;
    private int speedLevel;
    private int speedDivisor2;
    private int lifeCount;
    private long snapshotTime;
    private boolean soundOn;
    private int angle;
    /**
     * 180.0 minus the margin on both sides, i.e. 150.0 in Q10.
     */
    private static final int arcRange = (180 << 10) - (SPIN_ANGLE_HIGH << 1);
    private long[] brickCounts;
    private int[] currentValues;
    /**
     * The first five entries are Q10 values (100.0, 100.0, 80.0, 100.0, 90.0); the last entry is a
     * plain 1, not scaled.
     */
    private static final int[] DEFAULT_SETTINGS = new int[]{100 << 10, 100 << 10, 80 << 10, 100 << 10, 90 << 10, 1};
    private int[] minScores;
    private int[] accelTable;
    /**
     * 0.5 in Q10 (512).
     */
    private static final int ROTATION_RATE = (1 << 10) / 2;
    private static int piScaled;
    private int bounceCount;
    private boolean initialized;
    private int bounceStep;
    private int bounceTimer;
    private int bounceStart;
    private int bounceEnd;
    private boolean hasBounced;
    private int jumpStep;
    private boolean bannerBelow;
    private boolean isJumping;
    private int jumpTimer;
    private boolean[] keysDown;
    private static char[] charBuffer;
    private static int charCount;
    private static int highlightColor;
    private static int accentColor;
    protected static boolean suspended;
    private Command primaryAction;
    private Command savedSoftKeyRight;
    private int actionIndex;
    private int actionFlags;
    protected boolean gameOver;
    private boolean commandPending;
    private boolean isDirty;
    private int fadeSpeed;
    private boolean summaryShown;
    private long idleTime;
    private Ad drawContext;
    private int contextX;
    private int contextY;
    private boolean introShown;
    private int cursorX2;
    private int cursorY2;
    private int contentHeight;
    private int contentWidth;
    private boolean firstRun;
    private static int backgroundColor;
    private static int colorEdge;
    private Image[] cellImages;
    private int[] imageIndexMap;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private Image[] blankCellImages;
    private int animTicks;
    private static final int[] labelIds;
    private static int[][] tileLookup;
    private static final int[][] TILE_TABLE;
    private int loadX;
    private int focusIndex;
    private int loadLimit;
    private int[] hintIds;
    private int focusedRow;
    private int laneCount;
    private boolean gameRunning;
    private int cellsDrawn;
    private int cellsPerFrame;
    private boolean[][] laneGrid;
    private int gridWidth;
    private int firstFreeRow;
    private int cursorX;
    private int cursorY;
    private int moveMode;
    private static boolean keyPrev = false;
    private static boolean keyNext = false;
    private static boolean VIBRATE_ON = false;
    private static boolean NOTIFY_ON = false;
    private static boolean paused = false;
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean selectPrev = false;
    private static boolean rightPressed = false;
    private static boolean fireHeld = false;
    private static boolean actionHeld = false;
    private static boolean exitPressed = false;
    private static boolean backHeld = false;
    private static boolean statsPressed = false;
    private static boolean scoresPressed = false;
    private static boolean selectPressed = false;
    private static boolean nextPressed = false;
    private static boolean setupPressed = false;
    private static boolean confirmCmdPressed = false;
    private static boolean backPressed = false;
    private static boolean garagePressed = false;
    private static boolean optionsPressed = false;
    private static Image digitImage = null;
    private static int[] digitWidths = null;
    private static int[] digitOffsets = null;
    private static int[] digitBuffer = new int[10];
    private long[][] scoreTable;
    private int firstIndex;
    private int comboCount2;
    private int highCombo;
    private int livesLeft;
    private int overflowWidth;
    private int pauseCount;
    private long[] amounts;
    private long[] brickDurations;
    private int[] keyCodes;
    private long[] brickThresholds;
    private int[] brickUpgradeIndex;
    private long[] brickRewards;
    private boolean[] brickDone;
    private int maxOffsetX;
    private int maxOffsetY;
    private int cameraX;
    private int cameraY;
    private int boundsLeft;
    private int boundsTop;
    private int labelX;
    private int listIndex;
    private int maxColumnWidth;
    private int clampX;
    private int clampY;
    private int menuScrollX;
    private int menuScrollY;
    private static boolean garageLoaded = false;
    private static boolean fontReady = false;
    private static boolean bricksLoaded = false;
    private static boolean tableReady = false;
    private static boolean scoresLoaded = false;
    private static boolean effectsReady = false;
    private long[][] gameBoard;
    private boolean gameOver2;
    private int idleLimit;
    private long idleStart;
    
    // Removes an entry by moving the last entry into its slot.
    private void removeEntry(final int n) {
        this.itemTypes[n] = this.itemTypes[this.itemCount - 1];
        this.itemXPositions[n] = this.itemXPositions[this.itemCount - 1];
        this.itemYPositions[n] = this.itemYPositions[this.itemCount - 1];
        this.itemAngles[n] = this.itemAngles[this.itemCount - 1];
        // Slots at itemCount and above keep stale values; only indices below itemCount are
        // meaningful.
        this.itemCount--;
    }
    
    /**
     * Builds the shared tile strip and resets the item pool to 30 empty slots; it must run after
     * imageWidth, imageHeightSmall, font and colorCount are set, because all of them size or style
     * the strip.
     */
    private void createBlockImages() {
        // Sprite size is 2.5 times the base cell image size; integer division truncates, so an
        // imageWidth of 9 gives 45 / 2 = 22 pixels.
        this.spriteWidth = GameCanvas2.imageWidth * 5 / 2;
        this.spriteHeight = GameCanvas2.imageHeightSmall * 5 / 2;
        // The item arrays are parallel and share itemCount as their fill level; all four must stay
        // the same length, since removeEntry indexes them together.
        this.itemTypes = new int[30];
        this.itemCount = 0;
        this.itemXPositions = new int[30];
        this.itemYPositions = new int[30];
        this.itemAngles = new int[30];
        // The strip is one sprite wide per palette entry and two sprites tall: row 0 holds the
        // plain variant of each color, row 1 the highlighted variant. Colors are addressed by
        // index i at x = i * spriteWidth.
        final Graphics graphics = (GameCanvas2.tileStrip = Image.createImage(this.spriteWidth * this.colorCount, this.spriteHeight << 1)).getGraphics();
        graphics.setFont(this.font);
        // Border thickness is half the cell width but at least 1, so a very small cell still gets
        // a visible outline; a width of 1 would otherwise give 0.
        final int max = Math.max(1, GameCanvas2.imageWidth / 2);
        for (int i = 0; i < this.colorCount; ++i) {
            final int n = GameCanvas2.PALETTE[i];
            graphics.setColor(0);
            graphics.fillRect(i * this.spriteWidth, 0, this.spriteWidth, this.spriteHeight);
            graphics.setColor(n);
            // The inner fill is inset by the border on every side, so the drawn interior is
            // spriteWidth - 2 * max wide; with spriteWidth 22 and max 4 that is 14 pixels starting
            // 4 pixels in.
            graphics.fillRect(i * this.spriteWidth + max, max, this.spriteWidth - (max << 1), this.spriteHeight - (max << 1));
            // The first two palette entries get a dark red frame in the second row and every other
            // color a white frame, so the highlight stays visible against the colors that would
            // hide a white one.
            if (i < 2) {
                graphics.setColor(8912896);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(i * this.spriteWidth, this.spriteHeight, this.spriteWidth, this.spriteHeight);
            graphics.setColor(n);
            graphics.fillRect(i * this.spriteWidth + max, this.spriteHeight + max, this.spriteWidth - (max << 1), this.spriteHeight - (max << 1));
        }
    }
    
    // Fixed-point helpers: values carry 10 fractional bits.
    protected static int toFixed(final int value) {
        // Shifting an int left by 10 overflows once the magnitude reaches 2^21 (2097152); use
        // toFixedLong for larger values.
        return value << 10;
    }
    
    protected static long toFixedLong(final long value) {
        return value << 10;
    }
    
    /**
     * Shifts by 20 bits, which is the scale of a product of two Q10 values; use fromFixedWide to
     * undo it, not fromFixed.
     */
    protected static long toFixedWide(final long value) {
        return value << 20;
    }
    
    /**
     * Arithmetic shift floors toward negative infinity, so -1 (just below zero in Q10) becomes -1,
     * not 0.
     */
    private static int fromFixed(final int value) {
        return value >> 10;
    }
    
    /**
     * Adds one half (512 in Q10) before shifting, so 1536 (1.5) becomes 2 and 1535 becomes 1. For
     * negative values this rounds toward positive infinity at the half, because the shift floors.
     */
    protected static int fromFixedRounded(final int value) {
        return value + 512 >> 10;
    }
    
    protected static long fromFixedWide(final long value) {
        return value >> 20;
    }
    
    static {
        SCORE_TABLE = new int[] { 3, 0, 1, 1 };
        cellWidths = new int[] { 399, 16, 63, 213 };
        baseValues = new int[] { 3, 0, 1, 1 };
        shapeTableA = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        ITEM_WEIGHTS = new int[] { 25, 25, 21, 8, 7, 4, 4, 3, 3 };
        ITEM_POINTS = new int[] { 200, 200, 10, 10, 10, 500, 500, 500, 300 };
        // Colors are 0xRRGGBB ints as used by Graphics.setColor; the strip draws one sprite per
        // entry, so this table needs at least colorCount (9) entries.
        PALETTE = new int[] { 16711680, 0, 255, 34816, 16777215, 10066329, 2293504, 16755200, 16711935 };
        sinTable = new int[] { 0, 20, 30, 40, 50, 0, 100, 80, 60 };
        itemStepTable = new int[] { 0, 100, 300, 1000, 2000, 0, 5000, 10000, 4000 };
        levelCellCounts = new int[] { 0, 1, 2, 4, 8, 255, 1, 12, 6 };
        // The five palette tables are indexed in parallel with the nine shape entries; each must
        // keep nine values so an index valid in one is valid in all.
        palettePrimary = new int[] { 0, 16759739, 13434811, 12303359, 12320767, 16777147, 0, 0, 16759807 };
        paletteSecondary = new int[] { 0, 16737894, 13434726, 6711039, 6750207, 16777028, 0, 0, 16738047 };
        paletteTertiary = new int[] { 0, 16711680, 65280, 255, 65535, 16776960, 65280, 0, 16711935 };
        paletteQuaternary = new int[] { 0, 13369344, 52224, 204, 52428, 13421568, 65280, 0, 13369548 };
        paletteQuinary = new int[] { 0, 8912896, 34816, 136, 34952, 8947712, 65280, 0, 8913032 };
        // -1 marks the screen size and center as not yet measured.
        GameCanvas2.screenWidth = -1;
        GameCanvas2.screenHeight = -1;
        GameCanvas2.centerX = -1;
        GameCanvas2.centerY = -1;
        GameCanvas2.statusMessage = null;
        GameCanvas2.screenOrder = new int[] { 91, 22, 21, 93, 94, 15, 92 };
        GameCanvas2.frameDelayMicros = 0L;
        GameCanvas2.frameRateMilli = 7000L;
        GameCanvas2.speedDivisor = 9;
        GameCanvas2.blinkInterval = 7;
        GameCanvas2.halfCols = 8;
        GameCanvas2.cycleLength = 16;
        GameCanvas2.colorScale = 32;
        GameCanvas2.baseSpeed = 2 << 10;
        GameCanvas2.scrollSpeed = 0;
        GameCanvas2.assetsReady = false;
        GameCanvas2.infiniteLives = false;
        GameCanvas2.charBuffer = new char[256];
        GameCanvas2.charCount = 0;
        GameCanvas2.suspended = false;
        GameCanvas2.backgroundColor = 21760;
        GameCanvas2.colorEdge = 13056;
        labelIds = new int[] { 33, 34, 35, 36 };
        // Each row has nine columns, matching the nine shape entries, so a shape index selects one
        // column across all four rows.
        TILE_TABLE = new int[][] { { 0, 2, 1, 0, 0, 0, 0, 0, 0 }, { 0, 10, 10, 20, 30, 0, 0, 0, 25 }, { 0, 100, 100, 100, 100, 0, 100, 15, 10 }, { 0, 0, 0, 2, 2, 0, 1, 0, 0 } };
        // Re-creates the same ten-entry array the field initializer already made; the static block
        // runs after that initializer, so this array is the one in use.
        digitBuffer = new int[10];
        GameCanvas2.garageLoaded = false;
        GameCanvas2.fontReady = false;
        GameCanvas2.bricksLoaded = false;
        GameCanvas2.tableReady = false;
        GameCanvas2.scoresLoaded = false;
        GameCanvas2.effectsReady = false;
    }


    protected GameCanvas2(GameCanvas gameCanvas) {
        // Multipliers are Q10: 2 << 10 is 2.0, the middle value is 1.0, and the multiplier starts
        // at 1.0.
        panelWidthFixed = 2 << 10;
        panelHalfFixed = panelWidthFixed / 2;
        paddleHeightFixed = 1024;
        spriteCount = 0;
        lives = 0;
        launchCount = 0;
        inputState = 0;
        nextState = -1;
        running = false;
        enteredValue = 0;
        hasSavedGame = false;
        levelReader = null;
        dataLoaded = false;
        chunkIndex = 0;
        chunkStep = 15;
        pendingBalls = new int[64];
        animTimer = 0;
        bonusCount = 0;
        paletteIndex = 0;
        activeCol = new int[450];
        activeRow = new int[450];
        activeLife = new int[450];
        activeTimer = new int[450];
        activeCount = 0;
        hitCol = new int[19];
        hitRow = new int[19];
        hitX = new int[19];
        hitY = new int[19];
        hitFlipX = new boolean[19];
        hitFlipY = new boolean[19];
        hitStepX = new int[19];
        hitStepY = new int[19];
        hitTime = new int[19];
        candidateCells = new int[512];
        viewTop = 0;
        viewBottom = 0;
        fadeTicks = 0;
        fadeLevel = 0;
        scrollTime = 0;
        blinkCounter = 0;
        balance = 0;
        exploding = false;
        explodeTimer = 0;
        explodeFrame = 0;
        speedLevel = 1;
        speedDivisor2 = 1;
        lifeCount = 0;
        soundOn = false;
        angle = 30;
        brickCounts = new long[9];
        currentValues = new int[6];
        int[] minValues = new int[6];
        // Setting limits are Q10 as well. Setting 4 ranges from -200 to 200, setting 5 from 0 to
        // 1, and the others from 0 up to their maximum.
        minValues[4] = -200 << 10;
        minScores = minValues;
        int[] maxValues = new int[6];
        maxValues[0] = 300 << 10;
        maxValues[1] = 300 << 10;
        maxValues[2] = 100 << 10;
        maxValues[3] = 500 << 10;
        maxValues[4] = 200 << 10;
        maxValues[5] = 1;
        accelTable = maxValues;
        bounceCount = 0;
        initialized = false;
        bounceStep = 1;
        bounceTimer = 0;
        bounceStart = 0;
        bounceEnd = 0;
        hasBounced = false;
        jumpStep = 1;
        bannerBelow = false;
        jumpTimer = 0;
        keysDown = new boolean[99];
        primaryAction = null;
        savedSoftKeyRight = null;
        actionIndex = 0;
        actionFlags = 0;
        gameOver = false;
        commandPending = false;
        isDirty = false;
        fadeSpeed = 0;
        summaryShown = false;
        idleTime = 0L;
        contextX = 0;
        contextY = 0;
        introShown = false;
        cursorX2 = 0;
        cursorY2 = 0;
        firstRun = true;
        savedClipX = 0;
        loadX = 0;
        focusIndex = -1;
        loadLimit = 1000;
        hintIds = new int[]{23, 24, 25, 26, 27, 28};
        focusedRow = 0;
        laneCount = 0;
        gameRunning = false;
        laneGrid = new boolean[30][15];
        scoreTable = new long[100][2];
        firstIndex = 0;
        comboCount2 = 0;
        highCombo = 0;
        livesLeft = 0;
        overflowWidth = 0;
        pauseCount = 0;
        keyCodes = new int[]{65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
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
        brickThresholds = thresholds;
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
        brickUpgradeIndex = types;
        brickRewards = new long[]{30L, 10L, 30L, 10L, 2L, 2L, 10L, 30L, 1L, 20L, 2L, 20L, 15L, 1L, 1L, 30L, 20L};
        maxOffsetX = 0;
        maxOffsetY = 0;
        cameraX = 0;
        cameraY = 0;
        boundsLeft = screenWidth;
        boundsTop = 0;
        labelX = 0;
        listIndex = 0;
        maxColumnWidth = 0;
        clampX = 0;
        clampY = 0;
        menuScrollX = 0;
        menuScrollY = 0;
        gameOver2 = false;
        idleLimit = 3000;
        idleStart = -1L;
        // The game is seeded from the clock, so sequences differ from run to run.
        random = new Random(System.currentTimeMillis());
        screenWidth = gameCanvas.getScreenWidth();
        centerY = (screenHeight = gameCanvas.getGameHeight()) / 2;
        centerX = screenWidth / 2;
        // In MIDP, type 4 is OK and type 7 is EXIT. The two groups also differ in priority.
        cancelCommand = new Command("Quit", 4, 1);
        cmdDown = new Command("Help", 4, 1);
        cmdGarage = new Command("Test", 4, 1);
        cmdUpgrades = new Command("Details", 4, 1);
        rewardsCommand = new Command("Rewards", 4, 1);
        totalsCommand = new Command("Totals", 4, 1);
        cmdStats = new Command("Cancel", 4, 1);
        cmdUp = new Command("Snd:ON", 4, 1);
        backCommand2 = new Command("Snd:OFF", 4, 1);
        cmdReset = new Command("Continue", 4, 1);
        cmdOptions = new Command("Save", 7, 2);
        cmdPlay = new Command("Back", 7, 2);
        retryCommand = new Command("Retry", 7, 2);
        powerUpCommand = new Command("PowerUp", 7, 2);
        cmdScores = new Command("Pause", 7, 2);
        cmdSetup = new Command("Yes", 7, 2);
        cmdLeft = new Command("Snd:ON", 7, 2);
        cmdRight = new Command("Snd:OFF", 7, 2);
        cmdReplay = new Command("next", 7, 2);
        leftCommand = null;
        backCommand = null;
        stateChanged = false;
        nextState = 0;
        screenState = 0;
        canvas = gameCanvas;
        frameCounter = 0;
        keyNext = false;
        VIBRATE_ON = false;
        NOTIFY_ON = false;
        keyPrev = false;
        cellCounter = new int[30][15];
        cellState = new int[30][15];
        cellRevealed = new boolean[30][15];
        cellIndex = new int[30][15];
        ballX = new int[64];
        ballY = new int[64];
        ballVelX = new int[64];
        ballVelY = new int[64];
        spinAngle = new int[64];
        spinRate = new int[64];
        spriteBounces = new int[64];
        spinRemaining = new int[64];
        ballStepX = new int[64];
        ballStepY = new int[64];
        carFinished = new boolean[64];
        itemModes = new int[64];
        ballIdleFrames = new int[64];
        ballBrickCombo = new int[64];
        ballPaddleCombo = new int[64];
        ballHitSinceBounce = new boolean[64];
        spriteCount = 0;
        columnX = new int[16];
        rowY = new int[31];
        cellEdgeX = new int[16];
        cellEdgeY = new int[31];
        obstacleX = new int[8];
        obstacleY = new int[8];
        obstacleCount = 0;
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
            recalcTileLookup(row);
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
        lineHeight = font.getHeight();
        fontHalfHeight = lineHeight / 2;
        canvas.setDrawFont(font);
        for (int index = 0; index < 100; index++) {
            scoreTable[index][0] = 0L;
            scoreTable[index][1] = 0L;
        }
        for (int index = 0; index < DEFAULT_SETTINGS.length; index++) {
            currentValues[index] = DEFAULT_SETTINGS[index];
        }
        // initState runs last, once the tables, the font and the default settings are in place.
        computeLayout();
    }


    // Recomputes the per-frame speeds and accelerations (Q10 fixed point) for the given frame rate.
    private static void applyFrameRate(long rate) {
        long clamped;
        // The rate is in thousandths of a frame per second and is held between 7000 and 60000, so
        // 7 to 60 fps. The low end keeps framesPerSecond at least 7, so the division for fadeStep
        // below never sees zero.
        frameRateMilli = clamped = Math.max(Math.min(rate, 60000L), 7000L);
        // This is milliseconds per frame: 1000000 / 30000 gives 33 at 30 fps.
        frameDelayMicros = 1000000L / clamped;
        canvas.resetTiming();
        canvas.setTiming(frameDelayMicros, frameRateMilli);
        // This is frames per second in Q10: 30000 << 10 / 1000 = 30720, which is 30.0. Dividing a
        // per-second amount shifted by 10 by this value cancels the Q10 scale and gives a
        // per-frame amount.
        long fps = (int) ((frameRateMilli << 10) / 1000L);
        // framesPerSecond rounds the rate to the nearest whole fps (29600 gives 30). The shift and
        // halving cancel, so blinkFrames equals framesPerSecond. At 30 fps fadeStep is 255 / 30 =
        // 8 and blinkPeriod is 60.
        halfCols = ((blinkInterval = (int) ((frameRateMilli + 500L) / 1000L)) << 1) / 2;
        colorScale = 255 / halfCols;
        cycleLength = halfCols << 1;
        baseSpeed = (int) (((long) (BALL_SPEED * cellWidth) << 10) / fps);
        // stepDuration is scaled by fps and brought down by two 10-bit shifts, with a fifth taken
        // in between. longStepFrames is then five short steps.
        cellStepX = ((int) ((stepDuration * fps) >> 10) / 5) >> 10;
        // A short step lasts at least one frame, so very short durations or low rates never give
        // zero.
        frameCount = (cellStepX = Math.max(1, cellStepX)) * 5;
        // An acceleration is divided by fps squared, which is Q20, so its numerator is shifted by
        // 20 rather than 10.
        dragFixedA = (int) (((long) ((GRAVITY * leftBound) >> 10) << 20) / (fps * fps));
        dragFixedB = (int) (((long) ((HEAVY_GRAVITY * leftBound) >> 10) << 20) / (fps * fps));
        ballSpeed = (int) (((long) (SLIDE_SPEED * cellHeight) << 10) / fps);
        // The per-frame gravity is multiplied back by fps and by two. The shifts cancel the Q10
        // scale of fps, so this is twice the per-second gravity gain.
        lifeFactor = (int) (((dragFixedA * fps << 2) / 2L) >> 10);
        // The square is kept so speed limits can be checked against vx*vx + vy*vy without a square
        // root.
        ballSpeedLimit = (fadeLevel2 = (int) (((long) (MAX_SPEED * cellWidth) << 10) / fps)) * fadeLevel2;
        spinStrength = (int) (((long) DRIFT_RATE << 10) / fps);
        ballAcceleration = (int) (((long) (MIN_SPEED * cellWidth) << 10) / fps);
        gravityFixedB = (int) (((long) (DROP_SPEED * cellHeight) << 10) / fps);
        gravityFixed = (int) (((long) (ACCELERATION * cellWidth) << 20) / (fps * fps));
        piScaled = (int) (((long) ROTATION_RATE << 10) / fps);
        // The current ball speed goes back to the base speed whenever the frame rate is applied.
        scrollSpeed = baseSpeed;
        // FLASH_DURATION * fps is brought down by 20 bits, so it counts in Q10 of a second times
        // Q10 fps.
        bombDelay = (int) ((FLASH_DURATION * fps) >> 20);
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
            cellState[row][column] = type;
            cellRevealed[row][column] = flag;
            // The timer starts from the per-type count, so type must be a valid index into
            // levelCellCounts.
            cellCounter[row][column] = levelCellCounts[type];
            if (type != 5) {
                if (type != 8 && type != 7 && type != 6 && flag) {
                    activeCount2++;
                }
                aliveCount++;
            }
        } else {
            cellState[row][column] = -1;
            cellRevealed[row][column] = true;
            cellCounter[row][column] = -1;
        }
    }


    /**
     * The grid is 30 rows by 15 columns. Every cell is reset to empty, and all counters restart so
     * that the setCell calls that follow rebuild them.
     */
    private void clearGrid() {
        for (int column = 0; column < 15; column++) {
            for (int row = 0; row < 30; row++) {
                cellState[row][column] = -1;
                cellCounter[row][column] = 0;
                cellIndex[row][column] = -1;
                cellRevealed[row][column] = true;
            }
        }
        aliveCount = 0;
        activeCount2 = 0;
        activeCount = 0;
    }


    /**
     * There is no bounds check. The arrays hold 64 sprites, so a 65th add throws.
     */
    private void addSprite(int x, int y, int velX, int velY, boolean isActive, int kind) {
        ballY[spriteCount] = y;
        ballX[spriteCount] = x;
        ballVelX[spriteCount] = velX;
        ballVelY[spriteCount] = velY;
        spinRate[spriteCount] = 0;
        spriteBounces[spriteCount] = 0;
        spinAngle[spriteCount] = 0;
        spinRemaining[spriteCount] = 0;
        ballIdleFrames[spriteCount] = 0;
        carFinished[spriteCount] = isActive;
        itemModes[spriteCount] = kind;
        ballStepX[spriteCount] = 0;
        ballStepY[spriteCount] = 0;
        ballBrickCombo[spriteCount] = 0;
        ballPaddleCombo[spriteCount] = 0;
        ballHitSinceBounce[spriteCount] = false;
        spriteCount++;
    }


    // Removes a sprite by moving the last one into its slot.
    private void removeSprite(int index) {
        ballX[index] = ballX[spriteCount - 1];
        ballY[index] = ballY[spriteCount - 1];
        ballVelX[index] = ballVelX[spriteCount - 1];
        ballVelY[index] = ballVelY[spriteCount - 1];
        ballStepX[index] = ballStepX[spriteCount - 1];
        ballStepY[index] = ballStepY[spriteCount - 1];
        carFinished[index] = carFinished[spriteCount - 1];
        itemModes[index] = itemModes[spriteCount - 1];
        spinRate[index] = spinRate[spriteCount - 1];
        spriteBounces[index] = spriteBounces[spriteCount - 1];
        spinRemaining[index] = spinRemaining[spriteCount - 1];
        spinAngle[index] = spinAngle[spriteCount - 1];
        ballIdleFrames[index] = ballIdleFrames[spriteCount - 1];
        ballBrickCombo[index] = ballBrickCombo[spriteCount - 1];
        ballPaddleCombo[index] = ballPaddleCombo[spriteCount - 1];
        ballHitSinceBounce[index] = ballHitSinceBounce[spriteCount - 1];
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
            posY = 19 * rowPixelHeight;
            countRowEdges(19);
            launchCount = 3;
            lives = 9999;
            setCommands(cmdPlay, null);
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
            posY = rows * rowPixelHeight;
            scrollTarget = posY;
            countRowEdges(rows);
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
                int startX = boardCenterX - ballHalfWidth;
                int startY = boardHeightFixed - (rowPixelHeight << 2);
                posY = boardHeightFixed - rowPixelHeight;
                for (int ball = 0; ball < launchCount; ball++) {
                    // The sine and cosine are treated as Q10 here, so the shift leaves each
                    // velocity component on the scale of baseBallSpeed.
                    addSprite(startX, startY, (SinTable.lookupOffset(angle) * baseSpeed) >> 10, (SinTable.lookup(angle) * baseSpeed) >> 10, false, 0);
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
            InputStream resourceAsStream = Startup.midlet.getClass().getResourceAsStream("/lvldat4.dat");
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
        balance = 0;
        posY = boardHeightFixed - rowPixelHeight;
        offsetX = boardCenterX - panelHalfFixed;
        canvas.setFixedRate(false);
        // The first menu icon shows whether the first saved record holds a value of zero or more.
        if (gameBoard[0][0] >= 0L) {
            screenOrder[0] = 95;
        } else {
            screenOrder[0] = 91;
        }
        loadLevel(0);
        changeState(3);
        setCommands(cancelCommand, cmdRight);
        drawGrid();
        updateViewport(boardHeightFixed);
    }


    /**
     * Moves every free ball one frame, resolving brick and paddle contacts in up to six passes;
     * test enables the paddle check. Balls still pending after six passes are removed and counted
     * as lost.
     */
    private void updateBalls(boolean test) {
        try {
            int pendingCount = 0;
            animTicks = 0;
            for (int i = 0; i < spriteCount; i++) {
                if (!carFinished[i]) {
                    pendingBalls[pendingCount] = i;
                    pendingCount++;
                } else {
                    ballY[i] = posY - ballHeight;
                    animTicks = ballY[i];
                }
            }
            int passes = 0;
            while (pendingCount > 0) {
                // Give up on balls that still collide after too many passes
                if (++passes > 6) {
                    for (int j = pendingCount - 1; j >= 0; j--) {
                        removeSprite(pendingBalls[j]);
                        // removeSprite moved the last ball into the freed index; follow it there.
                        for (int k = 0; k < j; k++) {
                            if (pendingBalls[k] == spriteCount) pendingBalls[k] = pendingBalls[j];
                        }
                        launchCount++;
                        lives++;
                    }
                    pendingCount = 0;
                    continue;
                }
                for (int p = pendingCount - 1; p >= 0; p--) {
                    int ball = pendingBalls[p];
                    boolean collided;
                    if (!carFinished[ball]) {
                        int left = ballX[ball];
                        int right = left + ballWidth;
                        int top = ballY[ball];
                        int bottom = top + ballHeight;
                        int newLeft = left + ballStepX[ball];
                        int newRight = right + ballStepX[ball];
                        int newTop = top + ballStepY[ball];
                        int newBottom = bottom + ballStepY[ball];
                        int sweepLeft = Math.min(left, newLeft);
                        int sweepRight = Math.max(right, newRight);
                        int sweepTop = Math.min(top, newTop);
                        int sweepBottom = Math.max(bottom, newBottom);

                        // Collect the occupied cells covered by the swept rectangle
                        int firstCol = Math.max(sweepLeft / leftBound, 0);
                        int lastCol = Math.min(sweepRight / leftBound, 14);
                        int firstRow = Math.max(sweepTop / rowPixelHeight, 0);
                        int lastRow = Math.min(sweepBottom / rowPixelHeight, 29);
                        int cellCount = 0;
                        for (int col = firstCol; col <= lastCol; col++) {
                            for (int row = firstRow; row <= lastRow; row++) {
                                if (cellState[row][col] > 0) {
                                    candidateCells[cellCount] = row * 15 + col;
                                    cellCount++;
                                }
                            }
                        }

                        boolean hitSomething = false;
                        int hitTotal = 0;
                        int earliest = 999999999;
                        if (cellCount != 0) {
                            for (int k = cellCount - 1; k >= 0; k--) {
                                int cell = candidateCells[k];
                                int col = cell % 15;
                                int row = cell / 15;
                                int hitsBefore = hitTotal;
                                int cellLeftEdge = cellEdgeX[col];
                                int cellRightEdge = cellEdgeX[col + 1];
                                int cellTopEdge = cellEdgeY[row];
                                int cellBottomEdge = cellEdgeY[row + 1];
                                boolean canHitY = true;
                                boolean canHitX = true;
                                // Entry and exit times along X, in 1/1024 of the step
                                int contactX;
                                int enterX;
                                int exitX;
                                if (ballStepX[ball] > 0) {
                                    contactX = cellLeftEdge - ballWidth;
                                    // A side face shared with an occupied neighbour cannot be
                                    // struck, so a ball grazing a flat row of bricks bounces off
                                    // the row instead of off the inner joints.
                                    if (col > 0 && cellState[row][col - 1] > 0) {
                                        canHitX = false;
                                    }
                                    // Times are fractions of the remaining step scaled by 1024: 0
                                    // is the current position and 1024 the full step. With the
                                    // contact edge 5 units ahead and a step of 10, enterX is (5 <<
                                    // 10) / 10 = 512, halfway.
                                    enterX = ((contactX - ballX[ball]) << 10) / ballStepX[ball];
                                    exitX = ((cellRightEdge - ballX[ball]) << 10) / ballStepX[ball];
                                } else if (ballStepX[ball] < 0) {
                                    contactX = cellRightEdge;
                                    // Mirror of the rightward case: a face covered by the brick to
                                    // the right cannot take a side hit.
                                    if (col < 14 && cellState[row][col + 1] > 0) {
                                        canHitX = false;
                                    }
                                    enterX = ((cellRightEdge - ballX[ball]) << 10) / ballStepX[ball];
                                    exitX = ((cellLeftEdge - ballWidth - ballX[ball]) << 10) / ballStepX[ball];
                                } else {
                                    contactX = ballX[ball];
                                    enterX = 0;
                                    exitX = 999999999;
                                }
                                // Entry and exit times along Y
                                int contactY;
                                int enterY;
                                int exitY;
                                if (ballStepY[ball] > 0) {
                                    contactY = cellTopEdge - ballHeight;
                                    // A top face covered by the brick above cannot be hit from
                                    // above.
                                    if (row > 0 && cellState[row - 1][col] > 0) {
                                        canHitY = false;
                                    }
                                    enterY = ((contactY - ballY[ball]) << 10) / ballStepY[ball];
                                    exitY = ((cellBottomEdge - ballY[ball]) << 10) / ballStepY[ball];
                                } else if (ballStepY[ball] < 0) {
                                    contactY = cellBottomEdge;
                                    // A bottom face covered by the brick below cannot be hit from
                                    // below.
                                    if (row < 29 && cellState[row + 1][col] > 0) {
                                        canHitY = false;
                                    }
                                    enterY = ((cellBottomEdge - ballY[ball]) << 10) / ballStepY[ball];
                                    exitY = ((cellTopEdge - ballHeight - ballY[ball]) << 10) / ballStepY[ball];
                                } else {
                                    contactY = ballY[ball];
                                    enterY = 0;
                                    exitY = 999999999;
                                }
                                // The X and Y overlap intervals must intersect for the swept ball
                                // to touch the cell during this step.
                                if (exitX >= enterX && exitX >= enterY && exitY >= enterY && exitY >= enterX) {
                                    // The axis entered last is the face struck; equal entry times
                                    // with both faces open fall through to the corner case.
                                    if (canHitX && enterX > enterY) {
                                        // Side hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        // The rest of the step after contact is kept so the ball
                                        // can finish its motion on a later pass.
                                        int remaining = 1024 - enterX;
                                        hitTime[hitTotal] = enterX;
                                        hitX[hitTotal] = contactX;
                                        hitY[hitTotal] = ballY[ball] + ((enterX * ballStepY[ball]) >> 10);
                                        hitStepX[hitTotal] = (remaining * ballStepX[ball]) >> 10;
                                        hitStepY[hitTotal] = (remaining * ballStepY[ball]) >> 10;
                                        hitFlipX[hitTotal] = true;
                                        hitFlipY[hitTotal] = false;
                                        hitTotal++;
                                    } else if (canHitY && enterY > enterX) {
                                        // Top or bottom hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        int remaining = 1024 - enterY;
                                        hitTime[hitTotal] = enterY;
                                        hitY[hitTotal] = contactY;
                                        hitX[hitTotal] = ballX[ball] + ((enterY * ballStepX[ball]) >> 10);
                                        hitStepY[hitTotal] = (remaining * ballStepY[ball]) >> 10;
                                        hitStepX[hitTotal] = (remaining * ballStepX[ball]) >> 10;
                                        hitFlipY[hitTotal] = true;
                                        hitFlipX[hitTotal] = false;
                                        hitTotal++;
                                    } else if (canHitX && canHitY && enterX == enterY) {
                                        // Corner hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        int remaining = 1024 - enterY;
                                        hitTime[hitTotal] = enterY;
                                        hitY[hitTotal] = contactY;
                                        hitX[hitTotal] = contactX;
                                        // Corner hits store unsigned step parts; the signs are set
                                        // again from the flipped velocity once the hit is applied.
                                        hitStepY[hitTotal] = Math.abs((remaining * ballStepY[ball]) >> 10);
                                        hitStepX[hitTotal] = Math.abs((remaining * ballStepX[ball]) >> 10);
                                        hitFlipY[hitTotal] = true;
                                        hitFlipX[hitTotal] = true;
                                        hitTotal++;
                                    }
                                }
                                // Tracks the earliest contact time; only hits at exactly that time
                                // are applied, so simultaneous hits on several bricks all take
                                // effect.
                                if (hitsBefore != hitTotal) {
                                    hitSomething = true;
                                    if (hitTime[hitTotal - 1] < earliest) {
                                        earliest = hitTime[hitTotal - 1];
                                    }
                                }
                            }
                        }

                        boolean paddleHit = false;
                        boolean reversedX = false;
                        // The paddle is checked only when test is set and the ball is moving down
                        // across the paddle line within this step.
                        if (test && sweepBottom > posY && ballVelY[ball] > 0) {
                            int ballBottom = ballY[ball] + ballHeight;
                            // In 1/1024 of the frame's motion, like enterX and enterY, but divided
                            // by the velocity rather than the step.
                            int contactTime = ((posY - ballBottom) << 10) / ballVelY[ball];
                            int contactLeft = ballX[ball] + ((contactTime * ballVelX[ball]) >> 10);
                            int contactRight = contactLeft + ballWidth;
                            // The paddle's own motion is projected to the same contact time so a
                            // moving paddle can catch or miss the ball.
                            int paddleLeft = offsetX + ((contactTime * explodeTimer) >> 10);
                            boolean onPaddle;
                            if (paddleLeft + panelWidthFixed >= contactLeft && paddleLeft <= contactRight) {
                                paddleSpinRate = 0;
                                paddleSpinAmount = 0;
                                int remaining = 1024 - contactTime;
                                paddleHitTime = contactTime;
                                paddleBounceY = posY - ballHeight - 1;
                                paddleBounceX = contactLeft;
                                int travelAngle = MathUtil.angleOf(ballStepX[ball], ballVelY[ball]);
                                int ballCenter = contactLeft + ballHalfWidth;
                                int paddleCenter = paddleLeft + panelHalfFixed;
                                // Hit offset in 1/1024 units: 0 is a centred hit, and about plus
                                // or minus 1024 is a hit at the very edge.
                                paddleHitOffset = ((paddleCenter - ballCenter) << 10) / (panelHalfFixed + ballHalfWidth);
                                int bounceAngle;
                                if (infiniteLives) {
                                    // Bounce angle depends on where the ball lands on the paddle
                                    int span = (panelHalfFixed + ballHalfWidth) * 14 / 10;
                                    int sine = SinTable.lookup(((paddleCenter - ballCenter) << 10) / span * 90);
                                    // A centred hit gives 90 degrees (straight up), and off-centre
                                    // hits lean up to 85 degrees either way.
                                    bounceAngle = (90 << 10) - (((85 << 10) * -sine) >> 10);
                                    // Paddle speed as a fraction of paddleMaxSpeed in 1/1024
                                    // units; above 102 (about 10%) the hit adds spin.
                                    int speedRatio = (explodeTimer << 10) / lifeFactor;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = bounceAngle;
                                        // Spin only acts when the angle is outside the
                                        // SPIN_ANGLE_LOW to SPIN_ANGLE_HIGH band; spinAmount is
                                        // the turn needed to bring it back to the band edge.
                                        if (spin > 0 && bounceAngle > SPIN_ANGLE_HIGH) {
                                            spinAmount = SPIN_ANGLE_HIGH - bounceAngle;
                                        } else if (spin < 0 && bounceAngle < SPIN_ANGLE_LOW) {
                                            spinAmount = SPIN_ANGLE_LOW - bounceAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                } else {
                                    int speedRatio = (explodeTimer << 10) / lifeFactor;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    bounceAngle = travelAngle;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = travelAngle;
                                        if (spin > 0 && travelAngle > SPIN_ANGLE_HIGH) {
                                            spinAmount = SPIN_ANGLE_HIGH - travelAngle;
                                        } else if (spin < 0 && travelAngle < SPIN_ANGLE_LOW) {
                                            spinAmount = SPIN_ANGLE_LOW - travelAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                }
                                // Clamping to 5–175 degrees keeps the rebound from running level
                                // along the paddle.
                                int clampedAngle = Math.min(175 << 10, Math.max(5 << 10, bounceAngle));
                                int speed = MathUtil.length(ballVelX[ball], ballVelY[ball]);
                                paddleBounceSpeed = speed;
                                paddleBounceVelX = (SinTable.lookupOffset(clampedAngle) * speed) >> 10;
                                // The new vertical velocity is always negative, so the ball always
                                // leaves the paddle upward.
                                paddleBounceVelY = -Math.abs((SinTable.lookup(clampedAngle) * speed) >> 10);
                                paddleBounceStepX = (paddleBounceVelX * remaining) >> 10;
                                paddleBounceStepY = (paddleBounceVelY * remaining) >> 10;
                                onPaddle = true;
                            } else {
                                onPaddle = false;
                            }
                            if (onPaddle) {
                                hitSomething = true;
                                // The paddle wins a tie with a brick, and a later paddle contact
                                // does not override an earlier brick hit.
                                if (paddleHitTime <= earliest) {
                                    paddleHit = true;
                                    earliest = paddleHitTime;
                                    // When the paddle reverses horizontal travel, the brick-hit X
                                    // flip must not undo it.
                                    if (paddleBounceVelX > 0 && ballVelX[ball] < 0) {
                                        reversedX = true;
                                    } else if (paddleBounceVelX < 0 && ballVelX[ball] > 0) {
                                        reversedX = true;
                                    }
                                    ballVelX[ball] = paddleBounceVelX;
                                    ballVelY[ball] = paddleBounceVelY;
                                    ballStepX[ball] = paddleBounceStepX;
                                    ballStepY[ball] = paddleBounceStepY;
                                    ballX[ball] = paddleBounceX;
                                    ballY[ball] = paddleBounceY;
                                    spriteBounces[ball] = paddleBounceSpeed;
                                    spinRate[ball] = paddleSpinRate;
                                    spinRemaining[ball] = paddleSpinAmount;
                                    spinAngle[ball] = paddleBounceAngle;
                                    ballBrickCombo[ball] = 0;
                                    // The paddle combo grows only if the ball hit a non-type-5
                                    // brick since its last bounce.
                                    if (ballHitSinceBounce[ball]) {
                                        ballPaddleCombo[ball]++;
                                        defenseLevel = Math.max(ballPaddleCombo[ball], defenseLevel);
                                    } else {
                                        ballPaddleCombo[ball] = 0;
                                    }
                                    ballHitSinceBounce[ball] = false;
                                    bonusC++;
                                    ballIdleFrames[ball] = 0;
                                }
                            }
                        }

                        boolean hitApplied = false;
                        if (hitSomething) {
                            boolean flipX = false;
                            boolean flipY = false;
                            boolean forceDown = false;
                            // A sticky catch ends the ball's motion for this frame and parks it at
                            // the hit offset.
                            if (paddleHit && bannerBelow) {
                                // Sticky paddle catches the ball
                                ballStepX[ball] = 0;
                                ballStepY[ball] = 0;
                                itemModes[ball] = -paddleHitOffset;
                                carFinished[ball] = true;
                                collided = false;
                            } else {
                                for (int n = 0; n < hitTotal; n++) {
                                    boolean throughBrick = false;
                                    if (hitTime[n] == earliest) {
                                        hitApplied = true;
                                        int brick = cellState[hitRow[n]][hitCol[n]];
                                        if (brick != 5) {
                                            ballHitSinceBounce[ball] = true;
                                            ballIdleFrames[ball] = 0;
                                        }
                                        if (!paddleHit) {
                                            // At power 500, bricks no stronger than the ball are
                                            // passed through without deflecting it.
                                            if (jumpStep == 500 && brick != 5 && cellCounter[hitRow[n]][hitCol[n]] <= jumpStep) {
                                                throughBrick = true;
                                            }
                                            flipY = flipY || (!throughBrick && hitFlipY[n]);
                                            ballStepY[ball] = hitStepY[n];
                                            ballY[ball] = hitY[n];
                                            ballStepX[ball] = hitStepX[n];
                                            ballX[ball] = hitX[n];
                                        }
                                        if (!reversedX) {
                                            flipX = flipX || (!throughBrick && hitFlipX[n]);
                                        }
                                        // A side hit on brick type 7 forces the ball downward
                                        // below.
                                        if (brick == 7 && !throughBrick && hitFlipX[n]) {
                                            forceDown = true;
                                        }
                                        // Points, combo and a possible item drop come only when
                                        // hitCell reports the hit.
                                        if (hitCol[n] >= 0 && hitCell(hitCol[n], hitRow[n], false, jumpStep)) {
                                            ballBrickCombo[ball]++;
                                            attackLevel = Math.max(ballBrickCombo[ball], attackLevel);
                                            spawnItem(brick, hitCol[n], hitRow[n]);
                                        }
                                    }
                                }
                                if (hitApplied) {
                                    if (flipX) {
                                        ballVelX[ball] = -ballVelX[ball];
                                        spinRemaining[ball] = 0;
                                        spinRate[ball] = 0;
                                    }
                                    if (flipY) {
                                        ballVelY[ball] = -ballVelY[ball];
                                        spinRemaining[ball] = 0;
                                        spinRate[ball] = 0;
                                    }
                                    if (!paddleHit) {
                                        // Align the remaining step with the velocity, nudging out of the brick
                                        if (ballVelX[ball] < 0) {
                                            ballStepX[ball] = -Math.abs(ballStepX[ball]);
                                            if (flipX) {
                                                ballX[ball]--;
                                            }
                                        } else {
                                            ballStepX[ball] = Math.abs(ballStepX[ball]);
                                            if (flipX) {
                                                ballX[ball]++;
                                            }
                                        }
                                        if (ballVelY[ball] < 0) {
                                            if (forceDown) {
                                                ballVelY[ball] = Math.abs(ballVelY[ball]);
                                                ballStepY[ball] = Math.abs(ballStepY[ball]);
                                            } else {
                                                ballStepY[ball] = -Math.abs(ballStepY[ball]);
                                            }
                                            if (flipY) {
                                                ballY[ball]--;
                                            }
                                        } else {
                                            ballStepY[ball] = Math.abs(ballStepY[ball]);
                                            if (flipY) {
                                                ballY[ball]++;
                                            }
                                        }
                                    }
                                }
                                collided = hitSomething;
                            }
                        } else {
                            // Nothing in the way: take the whole step
                            ballX[ball] = newLeft;
                            ballY[ball] = newTop;
                            ballStepX[ball] = 0;
                            ballStepY[ball] = 0;
                            collided = hitSomething;
                        }
                    } else {
                        collided = false;
                    }

                    // A ball leaves the pending list only when it moved without collision;
                    // otherwise it is retried with the leftover step.
                    if (!collided) {
                        // Spin turns the direction by at most spinRate per frame until
                        // spinRemaining is used up, keeping the ball moving upward.
                        if (spinRemaining[ball] != 0) {
                            // Turn the ball by its spin, up to the remaining amount
                            int angle = spinAngle[ball];
                            int remainingSpin = spinRemaining[ball];
                            int turn;
                            if (spinRate[ball] > 0) {
                                turn = Math.min(spinRate[ball], spinRemaining[ball]);
                            } else {
                                turn = Math.max(spinRate[ball], spinRemaining[ball]);
                            }
                            remainingSpin = remainingSpin - turn;
                            int newAngle = angle + turn;
                            ballVelX[ball] = fromFixedRounded(SinTable.lookupOffset(newAngle) * spriteBounces[ball]);
                            ballVelY[ball] = -Math.abs(fromFixedRounded(SinTable.lookup(newAngle) * spriteBounces[ball]));
                            if (remainingSpin == 0) {
                                spinRate[ball] = 0;
                                spinRemaining[ball] = 0;
                            } else {
                                spinRemaining[ball] = remainingSpin;
                                spinAngle[ball] = newAngle;
                            }
                        }
                        if (carFinished[ball]) {
                            ballY[ball] = posY - imageHeightSmall;
                        }
                        // Swap-remove keeps the list packed; iterating backward keeps the
                        // unvisited entries valid.
                        pendingBalls[p] = pendingBalls[pendingCount - 1];
                        pendingCount--;
                        animTicks = Math.max(ballY[ball], animTicks);
                    } else {
                        ballIdleFrames[ball]++;
                        maxCombo++;
                        // Each collision pass also speeds the ball up, capped by advanceBall.
                        advanceBall(ball, ballAcceleration);
                    }
                }
            }

            int killLine = posY + paddleHeightFixed;
            for (int i = spriteCount - 1; i >= 0; i--) {
                // The next frame's step is the full velocity again.
                ballStepX[i] = ballVelX[i];
                ballStepY[i] = ballVelY[i];
                // Balls below the kill line count as fallen; balls out of bounds or idle for over
                // 200 retries count as lost.
                if (ballY[i] > killLine) {
                    removeSprite(i);
                    flagCount++;
                } else if (ballY[i] >= 0 && ballX[i] >= 0 && ballX[i] <= boardWidthFixed) {
                    if (ballIdleFrames[i] > 200) {
                        removeSprite(i);
                        launchCount++;
                        lives++;
                    }
                } else {
                    removeSprite(i);
                    launchCount++;
                    lives++;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }


    /**
     * Accelerates a ball along its current direction, capping its speed.
     */
    private void advanceBall(int id, int ratio) {
        int vx = ballVelX[id];
        int vy = ballVelY[id];
        int curAngle = MathUtil.angleOf(vx, vy);
        int newVx = vx + fromFixedRounded(SinTable.lookupOffset(curAngle) * ratio);
        int newVy = vy + fromFixedRounded(SinTable.lookup(curAngle) * ratio);
        if (MathUtil.squaredLength(newVx, newVy) > ballSpeedLimit) {
            ballVelX[id] = fromFixedRounded(SinTable.lookupOffset(curAngle) * fadeLevel2);
            ballVelY[id] = fromFixedRounded(SinTable.lookup(curAngle) * fadeLevel2);
            return;
        }
        ballVelX[id] = newVx;
        ballVelY[id] = newVy;
    }


    /**
     * Records a brick hit: counts it, may drop an item from the cell and adds the brick's points.
     */
    private void spawnItem(int v, int i, int j) {
        effectCounts[v]++;
        int randIndex = randomIndex(100);
        // Chance check against a percentage table entry: 0 never drops, 100 always does.
        if (randIndex < sinTable[v]) {
            int rand = randomIndex(100);
            int itemType = itemKindPool[rand];
            if (itemCount < 30) {
                int x = columnX[i] + shadowOffsetX - spriteWidth / 2;
                int y = rowY[j] + shadowOffsetY - spriteHeight / 2;
                itemTypes[itemCount] = itemType;
                // Item positions are stored with 10 fractional bits.
                itemXPositions[itemCount] = x << 10;
                itemYPositions[itemCount] = y << 10;
                itemAngles[itemCount] = -1 * gravityFixed * (blinkInterval / 2);
                itemCount++;
            }
        }
        lastFrameTime += (long) itemStepTable[v];
        clickCount++;
    }


    // Registers a hit on the cell at (x, y); returns true when the cell is destroyed.
    private boolean hitCell(int x, int y, boolean unused, int damage) {
        int type;
        // Zero or negative types are empty or already destroyed cells (destroyed ones become -2
        // below), so they are neither logged nor damaged.
        if ((type = cellState[y][x]) <= 0) {
            return false;
        }
        int slot;
        // A cell hit again reuses its slot, so hitCount grows only once per cell and the arrays
        // never hold duplicates.
        if ((slot = cellIndex[y][x]) >= 0) {
            activeLife[slot] = frameCount + 1;
            if (type == 8) {
                // Type 8 gets a countdown of bombDelay in its slot; every other type stores -1 as
                // the no-countdown marker.
                activeTimer[slot] = bombDelay;
            } else {
                activeTimer[slot] = -1;
            }
        } else {
            activeCol[activeCount] = x;
            activeRow[activeCount] = y;
            activeLife[activeCount] = frameCount + 1;
            if (type == 8) {
                activeTimer[activeCount] = bombDelay;
            } else {
                activeTimer[activeCount] = -1;
            }
            cellIndex[y][x] = activeCount;
            activeCount++;
        }
        // Type 5 is only logged and marked touched; it never loses health and never reports
        // destruction.
        if (type == 5) {
            cellRevealed[y][x] = true;
            return false;
        }
        // The first damaging hit on a cell spends one point of damage on marking it touched, so a
        // hit of damage 1 only marks it and a hit of 3 takes 2 health.
        if (damage > 0 && !cellRevealed[y][x]) {
            cellRevealed[y][x] = true;
            // Types 5, 6, 7 and 8 are not counted in bonusCount; the same test on destruction
            // takes the count back off, keeping it balanced.
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                activeCount2++;
            }
            damage--;
        }
        // Damage 0 still logs the hit and can still destroy a cell whose health is already zero or
        // below.
        cellCounter[y][x] -= damage;
        if (cellCounter[y][x] <= 0) {
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                activeCount2--;
            }
            aliveCount--;
            cellState[y][x] = -2;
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
        resetGraphics(bufferGraphics);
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
            if (bonusCount != 18) {
                bufferGraphics.setColor(PALETTE[paletteIndex]);
            }
            drawChars(bufferGraphics, bonusCount, bufferWidth / 2, 0, 17);
            return;
        }
        if (showScore) {
            // While countdown is positive and showScore is set, nothing is drawn, not even the
            // clear.
            if (animTimer <= 0) {
                if (clear) {
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                }
                drawNumber(bufferGraphics, 2, 0, lastFrameTime, 13, true, false, false);
                return;
            }
        } else {
            if (clear) {
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            char[] label = getString(0);
            bufferGraphics.drawChars(label, 0, charCount, 2, 0, 20);
            int levelX = 2 + font.charsWidth(label, 0, charCount);
            int levelEnd = levelX + drawNumber(bufferGraphics, levelX, 0, balance, 3, false, false, false);
            int iconX = levelEnd + fontHalfHeight;
            bufferGraphics.drawImage(blankCellImages[0], iconX, bufferHeight / 2 - barHeight, 20);
            int livesX = iconX + (imageWidth + 2);
            livesX += 2;
            drawNumber(bufferGraphics, livesX, 0, lives, 6, false, false, false);
        }
    }


    private void updateViewport(int top) {
        // Moves the view down far enough that the paddle's bottom edge stays visible; top is in
        // whole pixels, the paddle values are 10-bit fixed point.
        int min = Math.min(top, (posY + paddleHeightFixed - (screenHeight << 10)) >> 10);
        // The offset is capped at bufferHeight, which leaves room for the status bar above the
        // board.
        offsetY = Math.min(bufferHeight, -min);
        viewTop = -offsetY;
        viewBottom = viewTop + screenHeight;
        // Only strips from firstStrip to lastStrip overlap the view; both ends are clamped to
        // valid strip indices.
        fadeTicks = Math.max(0, viewTop / tileHeight);
        fadeLevel = Math.min(stripCount - 1, viewBottom / tileHeight);
    }


    private void updateFrame() {
        setCommands(cancelCommand, cmdRight);
        updateBalls(false);
        if (blinkCounter > 0) {
            blinkCounter--;
        } else {
            scrollTime += scrollSpeed;
            // The demo scroll bounces between the top and the lowest view position; at each end it
            // reverses and waits pauseFrames*2 frames.
            if (scrollTime > boardHeightFixed - (screenHeight << 10)) {
                scrollTime = boardHeightFixed - (screenHeight << 10);
                scrollSpeed = -1 * Math.abs(scrollSpeed);
                blinkCounter = blinkInterval << 1;
            } else if (scrollTime < 0) {
                scrollTime = 0;
                scrollSpeed = Math.abs(scrollSpeed);
                blinkCounter = blinkInterval << 1;
            }
        }
        updateViewport(scrollTime >> 10);
        if (fireHeld) {
            switch (inputState) {
                case 0:
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    // A negative stored score in savedData[0][0] means no game has been saved.
                    if (gameBoard[0][0] < 0L) {
                        // no saved game: start a new one
                        balance = 1;
                        lives = 3;
                        changeState(20);
                        clearGrid();
                        initBoard();
                        bounceEnd = 0;
                        hasBounced = false;
                        setCommands(cmdPlay, null);
                        break;
                    }
                    // resume the saved game
                    try {
                        balance = (int) gameBoard[2][0];
                        lives = (int) gameBoard[1][0];
                        bounceStep = (int) gameBoard[4][0];
                        fireLevel = (int) gameBoard[6][0];
                        rangeLevel = (int) gameBoard[5][0];
                        lastFrameTime = gameBoard[0][0];
                        // The saved paddle width is in 10-bit fixed point and goes back through
                        // setPanelWidth, so it is clamped again to the current limits.
                        setPanelWidth((int) (gameBoard[3][0] >> 10));
                        for (int i = 0; i < brickDurations.length; i++) {
                            brickDurations[i] = gameBoard[7][i];
                        }
                        changeState(4);
                        setCommands((Command) null, (Command) null);
                        break;
                    } catch (Exception e) {
                        resetGameBoard();
                        changeState(2);
                        break;
                    }
                case 1:
                    changeState(18);
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    break;
                case 2:
                    changeState(19);
                    break;
                case 3:
                    changeState(22);
                    setCommands(cmdPlay, null);
                    break;
                case 4:
                    changeState(23);
                    setCommands(cmdPlay, null);
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    break;
                case 5:
                    changeState(17);
                    setCommands(cmdPlay, null);
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    break;
                case 6:
                    changeState(25);
                    setCommands(cancelCommand, null);
                    return;
                default:
                    break;
            }
        } else if (upPressed) {
            inputState--;
        } else if (downPressed) {
            inputState++;
        } else if (backHeld) {
            changeState(25);
            setCommands(cancelCommand, null);
            return;
        }
        // Wraps the selection both ways, e.g. with 7 items, -1 becomes 6 and 7 becomes 0.
        inputState = (inputState + screenOrder.length) % screenOrder.length;
    }


    private static void updateGame() {
        canvas.shutdown();
    }


    // Derives all sizes from the screen width; values ending in "Fixed" are 10-bit fixed point.
    private void computeLayout() {
        // The board is 15 cells wide, but the cell size comes from width/13, so the board is wider
        // than the screen and boardOffsetX comes out negative. For example, a 176-pixel screen
        // gives 13-pixel cells, a 195-pixel board and an offset of -9.
        cellWidth = screenWidth / 13;
        cellHeight = (cellWidth * CELL_ASPECT) >> 10;
        shadowOffsetX = cellWidth / 2;
        shadowOffsetY = cellHeight / 2;
        leftBound = cellWidth << 10;
        rowPixelHeight = cellHeight << 10;
        boardWidth = cellWidth * 15;
        boardHeight = cellHeight * 30;
        boardWidthFixed = boardWidth << 10;
        boardHeightFixed = boardHeight << 10;
        boardCenterX = boardWidthFixed / 2;
        gridOffsetX = (screenWidth - boardWidth) / 2;
        offsetY = 0;
        // The ball is half a cell high or a third of a cell wide, whichever is larger, and never
        // smaller than 1 pixel.
        imageHeightSmall = Math.max(cellHeight / 2, cellWidth / 3);
        int max = Math.max(1, imageHeightSmall);
        imageHeightSmall = max;
        imageWidth = max;
        ballWidth = max << 10;
        barWidth = Math.max(1, imageWidth / 2);
        barHeight = Math.max(1, imageHeightSmall / 2);
        ballHeight = imageHeightSmall << 10;
        ballHalfWidth = ballWidth / 2;
        defaultPaddleWidth = (cellWidth * PADDLE_WIDTH_FACTOR) >> 10;
        maxPaddleWidth = (MAX_PADDLE_WIDTH_FACTOR * cellWidth) >> 10;
        // The smallest paddle is half the default width but never under 4 pixels; setPanelWidth
        // clamps into this range.
        minPaddleWidth = defaultPaddleWidth / 2;
        minPaddleWidth = Math.max(4, minPaddleWidth);
        setPanelWidth(defaultPaddleWidth);
        paddleHeight = Math.max((rowPixelHeight / 2) >> 10, (leftBound / 2) >> 10);
        paddleHeightFixed = paddleHeight << 10;
        tileHeight = screenHeight;
        // The board is split into screen-sized strip images, rounded up so the last, partial strip
        // still exists.
        stripCount = boardHeight / tileHeight;
        if (tileHeight * stripCount < boardHeight) {
            stripCount++;
        }
        tileImages = new Image[stripCount];
        bandGraphics = new Graphics[stripCount];
        for (int i = 0; i < stripCount; i++) {
            tileImages[i] = Image.createImage(screenWidth, tileHeight);
            bandGraphics[i] = tileImages[i].getGraphics();
        }
        // The column and row edge tables need 16 and 31 entries, one more than the cell counts.
        for (int i = 0; i <= 15; i++) {
            columnX[i] = i * cellWidth;
            cellEdgeX[i] = columnX[i] << 10;
        }
        for (int i = 0; i <= 30; i++) {
            rowY[i] = i * cellHeight;
            cellEdgeY[i] = rowY[i] << 10;
        }
        boardColumns = (MARKER_WIDTH_FACTOR * cellWidth) >> 10;
        boardColumns = Math.max(1, boardColumns);
        boardColumnsFixed = boardColumns << 10;
        markerHeight = (MARKER_HEIGHT_FACTOR * cellHeight) >> 10;
        boardRowsFixed = markerHeight << 10;
        int segments = shadowOffsetY;
        delays = new int[7];
        bevelInsets = new int[segments];
        for (int i = 0; i <= 6; i++) {
            // Seven deflection values spread evenly from -1/6 to 5/6 of segments in 10-bit steps,
            // then rounded to pixels.
            delays[i] = fromFixedRounded(((i - 1) << 10) / 6 * segments);
        }
        for (int i = 0; i < segments; i++) {
            bevelInsets[i] = i + 1;
        }
    }


    private void setPanelWidth(int width) {
        paddleWidth = Math.min(width, maxPaddleWidth);
        paddleWidth = Math.max(paddleWidth, minPaddleWidth);
        paddleHalfWidth = paddleWidth / 2;
        panelWidthFixed = paddleWidth << 10;
        panelHalfFixed = (paddleWidth / 2) << 10;
    }


    // Draws the two paddle looks (normal and green) one above the other into paddleImage.
    private void buildBackground() {
        assetsReady = true;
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
        animTimer = -1;
        // scale the tuning values by the difficulty percentages
        speedA = (dragFixedA * (currentValues[3] / 100)) >> 10;
        dragFixedB = currentValues[2] / 100;
        lifeFactor = (lifeFactor * (currentValues[0] / 100)) >> 10;
        dragFixedA = (dragFixedA * (currentValues[1] / 100)) >> 10;
        spinStrength = (spinStrength * (currentValues[4] / 100)) >> 10;
        infiniteLives = currentValues[5] == 0;
        explodeTimer = 0;
        level = 0;
        // The paddle starts one cell above the bottom of the board, centred across it.
        posY = boardHeightFixed - rowPixelHeight;
        offsetX = boardCenterX - panelHalfFixed;
        explodeFrame = posY;
        canvas.setFixedRate(true);
        level = 0;
        jumpStep = 1;
        loadLevel(balance);
        itemCount = 0;
        obstacleCount = 0;
        spriteCount = 0;
        jumpStep = 1;
        isJumping = false;
        bannerBelow = false;
        changeState(5);
        explodeFrame = posY;
        bonusD = 0;
        bonusB = 0;
        bonusA = 0;
        attackLevel = 0;
        defenseLevel = 0;
        bonusC = 0;
        bonusCount2 = 0;
        scoreD = 0;
        clickCount = 0;
        flagCount = 0;
        comboCount = 0;
        maxCombo = 0;
        // There is always at least one ball, and never more balls than lives.
        bounceStep = Math.max(1, bounceStep);
        launchCount = Math.min(lives, bounceStep);
        lifeCount = launchCount;
        if (balance > 0) {
            drawStatus(false, true, false);
        } else {
            drawGrid();
        }
        if (balance > 0) {
            setCommands((Command) null, (Command) null);
        } else if (balance < 0) {
            setCommands(cmdPlay, backCommand2);
        }
        // The larger of these is always the full board height, so the view is scrolled to its
        // lowest position and the paddle is in view.
        updateViewport(Math.max(boardHeightFixed, (posY - (rowPixelHeight << 2)) >> 10));
    }


    // Keeps an OK command in leftCommand and an EXIT command in backCommand.
    private void setCommands(Command first, Command second) {
        // Skips the remove/re-add when the same two commands are already installed, in either
        // order, so the soft keys do not flicker on every frame this is called.
        if ((leftCommand != first || backCommand != second) && (leftCommand != second || backCommand != first)) {
            // MIDP ignores removeCommand(null), the emulator throws: remove only installed ones.
            if (backCommand != null) canvas.removeCommand(backCommand);
            if (leftCommand != null) canvas.removeCommand(leftCommand);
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


	private void updateWorld()
	{
		//remember the score and the barrier state of the previous frame
		snapshotTime=lastFrameTime;
		boolean gameOver=false;
		soundOn=bannerBelow;
		if(animTimer==0)
		{
			if(balance>0)drawStatus(true, true, false);
		}else --animTimer;

		// With a negative balance the ball count is topped up to three every frame, and lives are
		// neither checked nor ended here.
		if(balance==-1&&spriteCount<3)
		{
			launchCount=3-spriteCount;
		}else
		if(launchCount==0&&spriteCount==0)
		{
			bonusA=rangeLevel=0;
			if(balance>0)
			{
				animTimer=-1;
				drawStatus(false, true, false);
			}

			if (lives > 0)
			{
				// A volley holds at most bounceStep balls and never more than the lives left;
				// lifeCount keeps that size for the refund at the end of the level.
				launchCount = Math.min(lives, bounceStep);
				lifeCount=launchCount;
				
				jumpStep=1;
				setPanelWidth(defaultPaddleWidth);
				isJumping=false;
				bannerBelow=false;
			}
			else
			{
				gameOver=true;
			}
		}

		//sweep the aiming angle back and forth while balls wait to be launched
		if (launchCount > 0)
		{
			final int t = (level % (6 * blinkInterval));
			//goes from 0 to 1 and back to 0
			int mult;
			// t runs 0..6*blinkInterval; mult = t*1024/(3*blinkInterval) reaches 2048 at the end,
			// so values above 1024 are folded back: t=3*blinkInterval gives 1024,
			// t=6*blinkInterval gives 0 again.
			if ( ( mult = (t << 10) / (3 * blinkInterval) ) > 1024) 
				mult = 2048 - mult;
			// Angles are fixed point with 10 fraction bits; this centers the sweep on 90 degrees,
			// from 90-arcRange/2 (mult 0) to 90+arcRange/2 (mult 1024).
			angle =  ( arcRange *mult - ( ( arcRange << 10) / 2 ) ) >> 10;
			angle += 90 << 10;
		}

		exploding=false;
		++level;
		if(balance>=0)
			if(level==1)
			{
				changeState(11);
				setCommands(null, null);
				return;
			}

		exploding=(activeCount2==0);

		//drag of the paddle
		if(explodeTimer> 0){
			if(!NOTIFY_ON)
				explodeTimer = explodeTimer*dragFixedB>>10;
			else if(VIBRATE_ON)explodeTimer-=speedA<<1;
			if(explodeTimer < 0 ) explodeTimer=0;
		}
		boolean vibrateOn=VIBRATE_ON;
		boolean notifyOn=NOTIFY_ON;
		if(explodeTimer <0){
			if(!vibrateOn)
				explodeTimer = explodeTimer*dragFixedB>>10;
			else if(notifyOn)explodeTimer+=speedA<<1;
			if(explodeTimer > 0 ) explodeTimer=0;
		}
		//acceleration
		if(vibrateOn) explodeTimer-=dragFixedA;
		else if(notifyOn)explodeTimer+=dragFixedA;
		//limits
		explodeTimer=Math.min(lifeFactor,explodeTimer);
		explodeTimer=Math.max(-lifeFactor,explodeTimer);
		int boundaryLeftX=leftBound;
		// The paddle x is its left edge, so the right limit leaves room for the whole paddle
		// width.
		int boundaryRightX=boardWidthFixed-leftBound-panelWidthFixed;
		offsetX=Math.max(offsetX,boundaryLeftX);
		offsetX=Math.min(offsetX, boundaryRightX);
		// Clamping the speed to the remaining distance keeps offsetX inside the bounds after
		// offsetX+=explodeTimer later in this frame.
		explodeTimer=Math.max(explodeTimer,boundaryLeftX-offsetX);
		explodeTimer=Math.min(explodeTimer, boundaryRightX-offsetX);

		//move the shots up and check them against the bricks
		boolean hit2;
		// Counting down lets a removed slot be filled with the last shot without skipping any
		// unvisited shot.
		for(int b=obstacleCount-1;b>=0;--b) //reversed for removing elements
		{
			hit2= false;
			obstacleY[b]-=gravityFixedB;
			
			//row of the shot
			int y1=(obstacleY[b]>>10)/cellHeight;

			//columns touched by the left and the right edge of the shot
			int lft=(obstacleX[b]>>10)/cellWidth;
			// A shot wider than one cell can touch two columns; the loop stops at the first
			// occupied cell so one shot destroys one brick.
			int rit=((obstacleX[b]+boardColumnsFixed)>>10)/cellWidth;

			for(int j=lft;!hit2&&j<=rit;++j)
			{
				int cell=cellState[y1][j];

				if(cell>0)
				{
					if(hitCell(j, y1, false, 1)) spawnItem(cell,j,y1);
					//remove the shot by moving the last one into its slot
					obstacleX[b]=obstacleX[obstacleCount-1];
					obstacleY[b]=obstacleY[obstacleCount-1];
					--obstacleCount;
					hit2=true;
				}
			}
		}

		updateBalls(true);
		for(int i=itemCount-1;i>=0;--i)
		{
			boolean fl=false; //item removed
			itemYPositions[i]+=itemAngles[i];
			itemAngles[i]+=gravityFixed;
			// Items fall with growing speed capped at fadeLevel2.
			itemAngles[i]=Math.min(fadeLevel2, itemAngles[i]);
			//caught by the paddle
			if(itemYPositions[i]+(spriteHeight<<10)>=posY&&itemXPositions[i]<offsetX+panelWidthFixed&&itemXPositions[i]+(spriteWidth<<10)>=offsetX)
			{
				fl=true;
				lastFrameTime+=ITEM_POINTS[itemTypes[i]];
				bonusCount2++;

				++scoreD;
				// Types 0 and 1 extend the good item streak; the other types leave it unchanged.
				if(itemTypes[i]<2)
				{
					++bonusA;
					bonusB=Math.max(bonusA, bonusB);
				}
				int prevW=paddleWidth;
				paletteIndex=itemTypes[i];
				switch(itemTypes[i])
				{
				case 0:
					for(int j=spriteCount-1;j>=0;--j)
					{
						advanceBall(j, baseSpeed/5);
					}
					bonusCount=100;
					break;
				case 2: //duplicate every ball
					// Copies are capped at 64 balls; counting down visits only the balls that
					// existed before copying started, since new ones are appended.
					for(int  j=spriteCount-1;j>=0&&spriteCount<64;--j)
					{
						addSprite(ballX[j],ballY[j], ballVelX[j]*3/4, ballVelY[j]*3/4, carFinished[j], itemModes[j]);
					}

					jumpStep=1;
					bonusCount=13;
					break;
				case 3: //reset every ball to the base speed keeping its direction
					for(int j=spriteCount-1;j>=0;--j)
					{
						int velocity=baseSpeed;
						velocity=Math.min(velocity, fadeLevel2);
						// velocity ends up exactly baseSpeed unless fadeLevel2 is lower, in which
						// case the max restores baseSpeed anyway.
						velocity=Math.max(velocity, baseSpeed);

						final int angl=MathUtil.angleOf(ballVelX[j], ballVelY[j]);
						// Direction is kept by recomputing both components from the ball's angle
						// at the new speed, scaled back by 1024.
						ballVelX[j]=(velocity*SinTable.lookupOffset(angl))>>10;
						ballVelY[j]=(velocity*SinTable.lookup(angl))>>10;
					}

					bonusCount=12;
					break;
				case 4: //enlarge the paddle
					setPanelWidth(paddleWidth+(cellWidth<<1));
					//keep the paddle centered
					int dd = (paddleWidth-prevW)/2;
					offsetX-= dd<<10;
					isJumping=bannerBelow=false;
					bonusCount=18;
					break;
				case 5: //extra life
					++lives;
					bonusCount=14;
					break;
				case 1: //shrink the paddle
					setPanelWidth(3*paddleWidth/4);
					//keep the paddle centered
					dd = (prevW-paddleWidth)/2;
					offsetX+= (dd<<10);
					isJumping=bannerBelow=false;
					bonusCount=101;
					break;
				case 6:
					bannerBelow=true;
					isJumping=false;
					jumpStep=1;
					bonusCount=20;
					break;
				case 7: //barrier
					jumpStep=500;
					isJumping=bannerBelow=false;
					bonusCount=16;
					break;

				case 8: //paddle shoots
					isJumping=true;
					bannerBelow=false;
					jumpStep=1;
					bonusCount=19;
					break;

				}

				if(spriteCount>0)
				{
					animTimer=blinkInterval;
					drawStatus(false,true,true);
				}

				// Items are removed by index while counting down, so the next index checked was
				// not moved.
				removeEntry(i);
			}

			//fell below the paddle
			if(!fl&&itemYPositions[i]>posY+paddleHeightFixed)
			{
				++scoreD;
				removeEntry(i);
			}
		}

		if(snapshotTime!=lastFrameTime&&balance>0)
			drawStatus((launchCount==0), false, false);

		if(spriteCount==0)
		{
			animTicks=posY;
		}

		if(activeCount2<=0)exploding=true;

		{
			// The view tracks four rows above animTicks, which follows the paddle while no ball is
			// in play.
			int absPosY=animTicks-(rowPixelHeight<<2);
			updateViewport(absPosY>>10);
		}

		offsetX+=explodeTimer;

		if(posY>explodeFrame)
		{
			posY-=ballSpeed;

			if(posY<explodeFrame)posY=explodeFrame;
		}else
			if(animTicks<posY-3*rowPixelHeight&&keyPrev&&posY>3*rowPixelHeight)
			{
				int shared= posY-ballSpeed;
				int gridPositon=shared>>10;
				int u=gridPositon/cellHeight;

				//scroll only when the rows ahead hold nothing but walls
				boolean succ=true;
				// Row 0 and columns 0 and 14 are skipped because they hold the border walls; type
				// 5 cells count as walls.
				for(int i=Math.max(1, u-3);succ&&i<=u;++i)
				{
					for(int n=1;succ&&n<14;++n)
					{
						if(cellState[i][n]>0&&cellState[i][n]!=5)succ=false;
					}
				}
				if(succ)
				{
					countRowEdges(u);

					// explodeFrame becomes the new paddle target, so the paddle then moves up by
					// ballSpeed per frame until it stops there.
					explodeFrame=u*rowPixelHeight;
				}
			}

		//state check
		if(gameOver)
		{
			changeState(9);
			gameRunning=false;
			setCommands(null, null);
		}
		else if(exploding)
		{
			// Balls still in play are given back as lives, but never more than were launched in
			// the last volley.
			lives+=Math.min(spriteCount, lifeCount);
			addBrickLayout();

			saveBricks();

			try{
				// Dividing by zero balls launched throws ArithmeticException; the catch turns that
				// into a rate of 0.
				durationB=(1000*clickCount)/bonusD ;
			}catch(Exception dive){durationB=0;}

			try{
				durationC=(1000*clickCount)/bonusC;
			}catch(Exception dive){durationC=0;}

			// level frames times the frame delay gives the level time; a zero divisor here would
			// throw, since this division has no catch.
			int divisor=(int)(level*frameDelayMicros);

			// chanceLevel is the climbed distance in thousandths of a row: two rows climbed gives
			// 2000.
			chanceLevel=fromFixedRounded(((scrollTarget-posY)*1000))/cellHeight;

			durationA = 1000000 * clickCount / divisor;

			//round the values down to tens
			durationB=(durationB/10)*10;
			durationC=(durationC/10)*10;
			chanceLevel=(chanceLevel/10)*10;
			durationA=(durationA/10)*10;

			hasUpgradeB=hasUpgradeA=hasUpgradeD=hasUpgradeC=false;
			
			if(flagCount==0)hasUpgradeB=true;
			if(bonusCount2==scoreD)hasUpgradeD=true;
			if(aliveCount==0)hasUpgradeC=true;
			
			if(hasUpgradeB&&hasUpgradeD&&hasUpgradeC)hasUpgradeA=true;

			if(comboCount==1){
				rangeLevel++;
			}
			fireLevel++;

			capacity = 0;
			// Example: durationB 500, durationA 200, 3 items caught, durationC 0 gives
			// 50+100+300+0 = 450.
			capacity+=100*durationB/1000;
			capacity+=500*durationA/1000;
			capacity+=100*bonusCount2;
			capacity+=durationC; 
			
			regenRate=1000;
			regenRate+=50*attackLevel;
			regenRate+=50*defenseLevel;
			regenRate+=50*bonusCount2;
			regenRate+=500*rangeLevel;
			regenRate+=200 * fireLevel;
			regenRate+=chanceLevel/50;
			
			// regenRate is a multiplier in thousandths, so 1000 leaves capacity unchanged and 1500
			// raises it by half.
			final long divistion=(capacity * regenRate)/1000;
			
			elapsedTicks = divistion;

			//multipliers
			if(hasUpgradeB)elapsedTicks<<=1;
			if(hasUpgradeC)elapsedTicks<<=1;
			if(hasUpgradeD)elapsedTicks<<=1;
			if(hasUpgradeA)elapsedTicks*=5;
			
			setCommands(cmdUpgrades, null);
			canvas.setFixedRate(true);
			applyFrameRate(canvas.getFps()+1000); //one second

			changeState(8);
			scrollTime=posY;
		}

		else if(exitPressed)
		{
			resetGameBoard();
			changeState(2);
		}else
			if(actionHeld)
			{
				changeState(18);
			}

		else if(nextPressed)
		{
			enterSaveScreen(true);
		}else
			if(confirmCmdPressed||backPressed)
			{
				if(balance>0)setCommands(cmdScores, backCommand2);
				else setCommands(cmdPlay, backCommand2);
			}

		//release the balls held on the paddle
		if((bannerBelow&&fireHeld)||(soundOn&&!bannerBelow))
		{
			int mag=0;
			// mag is the paddle speed as a fraction of its maximum (1024 = full), so a moving
			// paddle adds sideways speed up to fadeLevel2/2.
			mag=(explodeTimer<<10)/lifeFactor; 

			for(int k=spriteCount-1;k>=0;--k)
			{
				if(carFinished[k])
				{
					carFinished[k]=false;
					ballX[k]=offsetX+ panelHalfFixed+((panelHalfFixed*itemModes[k])>>10)-ballHalfWidth;
					ballY[k]=posY-ballHeight ;
					ballVelX[k]+=(mag*(fadeLevel2/2))>>10;
				}
			}
		}

		if(fireHeld)
		{
			if(launchCount>0)
			{
				if(balance>0)drawStatus(true, true, false);
				comboCount++;
			}

			int cang;
			cang=angle;
			final int aRight=(90<<10)-(arcRange/2); //right bound of the aiming arc
			final int aLeft=(90<<10)+(arcRange/2); //left bound of the aiming arc
			// Neighbouring balls are spread 2 degrees apart; arr is half the spread,
			// 2*(launchCount/2) degrees in fixed point.
			final int arr=(((launchCount/2)<<10)<<2)/(2); //half the spread of the volley
			//keep the whole volley inside the aiming arc
			if((cang+arr)>aLeft) cang = aLeft-arr;
			else if((cang-arr)<aRight)cang = aRight+arr;

			int execuX=offsetX+panelHalfFixed-ballHalfWidth;
			int dix=0,diy=0; //directions x y
			for(int i=0;i<launchCount;++i)
			{
				int shotAngle=cang;
				if(!(i<=0))
				{
					// Ball i goes (i+1)/2 steps of 2 degrees to alternating sides: i=1 right by 2,
					// i=2 left by 2, i=3 right by 4.
					if(i%2==1) //alternate right and left of the aim
					{
						shotAngle=cang-(((((i+1)/2)<<10)<<2)/2);
					}else
					{
						shotAngle=cang+((((i+1)/2)<<10<<2)/2);
					}

				}
				dix=baseSpeed*SinTable.lookupOffset(shotAngle);
				dix = dix>>10;
				diy=baseSpeed*SinTable.lookup(shotAngle);
				diy = diy>>10;
				
				addSprite(execuX,posY-ballHeight, dix, -diy, false, 0);

				++bonusD;
			
				--lives;
			}

			launchCount=0;
			//fire a shot from each end of the paddle
			if(isJumping&&obstacleCount<6)
			{
				int i=obstacleCount;
				int tsX1=offsetX;
				int tsX2=offsetX+panelWidthFixed-boardColumnsFixed;

				obstacleX[i]=tsX1;
				obstacleY[i]=posY-rowPixelHeight/2-boardRowsFixed;
				++obstacleCount;

				obstacleX[obstacleCount]=tsX2;
				obstacleY[obstacleCount]=posY-rowPixelHeight/2-boardRowsFixed;
				++obstacleCount;
			}
		}
	}


	private void addBrickLayout(){
		for(int n=0;n<brickCounts.length;++n) //add the run's bricks to the totals
		{
			brickCounts[n]+=effectCounts[n];
		}
	}


	private void updateUpgradeMenu()
	{
		setCommands(cmdPlay, null);

		boolean upgraded=false;
		if(selectPrev)--focusIndex;
		else if(rightPressed)++focusIndex;

		//wrap around, -1 is the close entry
		if(focusIndex<-1)
			focusIndex = labelIds.length - 1;
		else if(focusIndex>labelIds.length-1)focusIndex=-1;

		int speed = (int) canvas.getRate();
		//scroll
		if(keyNext)
		{
			// Scroll speed is 100 pixels per second divided by the frame rate, in fixed point;
			// loadX stays between loadLimit and 0.
			loadX-=(100<<20)/(speed)>>10;
		}else if(keyPrev) loadX+=(100<<20)/(speed)>>10;
		loadX=Math.max(loadLimit,loadX);
		loadX=Math.min(0,loadX);

		initialized=false;
		//the focused upgrade can be bought when it is not maxed out and enough bricks are collected
		if(focusIndex>=0&&upgradeLevels[focusIndex]<cellWidths[focusIndex])
		{
			initialized=true;

			// Buying needs every brick kind to reach its cost; tileLookup rows must be no longer
			// than brickCounts.
			for(int y=0;y<tileLookup[focusIndex].length;++y)
			{
				initialized=initialized&&tileLookup[focusIndex][y]<=brickCounts[y];
			}
		}

		if(fireHeld)
		{
			if(initialized)
			{
				++upgradeLevels[focusIndex];

				//pay the bricks
				for(int n=0;n<tileLookup[focusIndex].length;++n)
				{
					brickCounts[n]-=tileLookup[focusIndex][n];
				}

				recalcTileLookup(focusIndex);

				gridColumnOffsets[focusIndex]=SCORE_TABLE[focusIndex]+upgradeLevels[focusIndex];
			}
		}else if(actionHeld) //save when going back
		{
			saveUpgrades();

			saveBricks();

			changeState(3);

			return;
		}
	}


	//brick cost of the next level of an upgrade
	private void recalcTileLookup(int index)
	{
		int lower=upgradeLevels[index];
		for(int f=0;f<tileLookup[index].length;++f)
		{
			// Cost grows linearly: at level 2 each brick kind costs three times its base value.
			tileLookup[index][f]=TILE_TABLE[index][f]*(lower+1);
		}
	}


	private void updateSelection()
	{
		if(upPressed)
		{
			--bounceTimer;
			bounceTimer=Math.max(0,bounceTimer);
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}
		else if(downPressed)
		{
			++bounceTimer;
			bounceTimer=Math.min(gridColumnOffsets.length-1,bounceTimer);
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}

		boolean canUp=false;
		boolean canDown=false;
		if(selectPrev)
		{
			bounceStart-=1024;
			bounceCount=0;
			canUp=true;
		}else if(VIBRATE_ON)
		{
			canUp=true;
		}
		else if(rightPressed)
		{
			bounceStart+=1024;
			bounceCount=0;

			canDown=true;
		}
		else if(NOTIFY_ON)
		{
			canDown=true;
		}

		if(!canDown&&!canUp)
		{
			bounceCount=0;
			// Without input the selected value is reset to its stored position, dropping the
			// accumulated speed.
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}

		//held keys speed up the change
		if(canDown)
		{
			bounceCount+=piScaled;
		}else if(canUp)
		{
			bounceCount-=piScaled;
		}
		bounceStart+=bounceCount;
		gridColumnOffsets[bounceTimer]=fromFixedRounded(bounceStart);
		// The chosen value is kept within baseValues up to baseValues plus the bought upgrade
		// level.
		gridColumnOffsets[bounceTimer]=Math.max(baseValues[bounceTimer], gridColumnOffsets[bounceTimer]);

		gridColumnOffsets[bounceTimer]=Math.min(gridColumnOffsets[bounceTimer], baseValues[bounceTimer]+upgradeLevels[bounceTimer]);
		++bounceEnd;

		//a changing level value reloads the preview
		if((bounceCount!=0)&&(bounceTimer==3))
		{
			bounceEnd=0;
			hasBounced=false;
		}

		if(fireHeld)
		{
			balance=gridColumnOffsets[3];
			lives=gridColumnOffsets[0];
			bounceStep=gridColumnOffsets[2];

			fireLevel=rangeLevel=0;
			setPanelWidth(((defaultPaddleWidth<<10)+((gridColumnOffsets[1]<<10)/4)*cellWidth)>>10);

			lastFrameTime=0;
			for(int y=0;y<brickDurations.length;++y)brickDurations[y]=0;

			saveSetup();

			setCommands(cmdScores, null);

			idleTime=0;
			changeState(26);
			return;
		}else if(actionHeld)
		{
			saveSetup();
			setCommands(cancelCommand, null);
			clearGrid();
			loadLevelRows(0);
			initBoard();

			changeState(2);
			return;
		}

		//load the preview of the selected level
		if(!hasBounced&&bounceEnd>=1) 
		{
			clearGrid();
			loadLevelRows(gridColumnOffsets[3]);

			// The preview adds a top wall across all 15 columns and side walls in columns 0 and 14
			// for rows 1 to 29.
			for(int f=0;f<15;++f)setCell(f, 0, 5,true); //top wall

			for(int f=1;f<30;++f)
			{
				setCell(0, f, 5,true);
				setCell(14, f, 5,true);
			}
			initBoard();
			hasBounced=true;
		}
	}


	//count the wall cells at both ends of a row
	private void countRowEdges(int row){
		boolean stop=false;
		speedLevel=0;
		for(int f=0;!stop&&f<14;++f)
		{
			if(cellState[row][f]==5)++speedLevel;
			else stop=true;
		}
		stop=false;
		speedDivisor2=0;
		// Scanning from both ends counts separately, so an all wall row counts 14 from the left
		// and 15 from the right.
		for(int f=14;!stop&&f>=0;--f)
		{
			if(cellState[row][f]==5)++speedDivisor2;
			else stop=true;
		}
	}


	private void updatePausedScores()
	{
		if (paused)
		{
			for (int y = 0; y < keysDown.length; ++y) {keysDown[y] = false;}
			
			accumulateStats(); 
			
			brickDurations[2] += 1;
			brickDurations[3] += lastFrameTime;
			
			for (int y = 0; y < brickDurations.length; ++y) 
				keysDown[y] = advanceBrickTimer(y, brickDurations[y], true);
			
			saveStats();

			addBrickLayout();

			saveBricks();
			resetGameBoard();

			long diff =  lastFrameTime ;
			
			//insert the score into the sorted high score table
			int rank = 0;
			// The table is kept sorted from best down; only a score strictly greater than an entry
			// is inserted, so ties go below older ones.
			for (; rank < 100; ++rank)
			{
				if (diff > scoreTable[rank][1])
				{
					// Starting at 98 drops the last of the 100 entries and moves each lower entry
					// one place without overwriting.
					for (int c = 98; c >= rank; --c) //shift the lower entries down
					{
						scoreTable[c + 1][0] = scoreTable[c][0];
						scoreTable[c + 1][1] = scoreTable[c][1];
					}
					
					scoreTable[rank][0] = balance;
					scoreTable[rank][1] = diff;
					pauseCount =rank;
					
					saveLongGrid(scoreTable, "SCORES");
					
					break;
				}
			}

			resetGame();
			// The list view starts two entries above the new rank, in fixed point, not before the
			// first entry.
			firstIndex = Math.max(0, (rank - 2) << 10);
			jumpTimer = 0;
			changeState(24);
		}

		jumpTimer++;
	}

	
	private void resetGameBoard()
	{
		for (int a = 0; a < gameBoard.length; ++a)
			for (int b = 0; b < gameBoard[a].length; ++b)
				gameBoard[a][b] = 0;
		
		// A -1 in the first cell marks the saved game as empty.
		gameBoard[0][0] = -1L;
		saveLongGrid(gameBoard, "INGAME");
	}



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
            highlightColor = (t1 << 8) + (t1 << 16) + (t1 << 24);
            accentColor = (t2 << 8) + (t2 << 16) + (t2 << 24);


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
                        changeState(2);
                        canvas.resetTiming();
                        canvas.setFixedRate(false);
                        // From here on, frames run at the 7000L rate. The loading frames before
                        // this run at whatever rate was set earlier.
                        applyFrameRate(7000L);
                        if (hasSavedGame) {
                            changeState(24);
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
                                    DataInputStream in = new DataInputStream(Startup.midlet.getClass().getResourceAsStream(str));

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
                                createDigitImage();
                                runtime.gc();
                                enteredValue = 7;
                            } else if (!SinTable.isLoaded()) {
                                SinTable.load();
                                MathUtil.load();
                                runtime.gc();
                                enteredValue = 10;
                            } else if (!TrigTable.isLoaded()) {
                                TrigTable.load();

                                runtime.gc();
                                enteredValue = 14;
                            } else if (tileStrip == null) {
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
                                bufferHeight = lineHeight;
                                bufferWidth = screenWidth;
                                // The off-screen strip is one text line tall and as wide as the
                                // screen. It uses the font that must already be set by this point.
                                overlayImage = Image.createImage(bufferWidth, bufferHeight);
                                bufferGraphics = overlayImage.getGraphics();
                                bufferGraphics.setFont(font);
                                enteredValue = 24;
                            } else if (brickDone == null) {

                                resetBrickState();
                                enteredValue = 27;
                            } else if (levelReader == null) {
                                // The level reader is created before loadCellImages and the level
                                // data, and state 26 relies on it being non-null.
                                levelReader = new AdListener(Startup.midlet, 11989, 7314, 6);
                                enteredValue = 30;
                            } else if (cellImages == null) {
                                loadCellImages();
                                enteredValue = 35;
                            } else if (gameBoard == null) {
                                loadGameState();
                                enteredValue = 37;
                            } else if (!tableReady) {
                                loadStats();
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
                                backCommand2 = null;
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
                        changeState(2);
                    }
                    break;
                case 2:
                    resetGame();
                    break;
                case 3:
                    updateFrame();
                    break;
                case 4:
                    startGame();
                    break;
                case 5:
                    updateWorld();
                    break;
                case 8:
                    summaryShown = true;
                    if (scoresPressed) {
                        setCommands(cmdPlay, null);
                        cursorY2 = 0;
                        cursorX2 = 0;
                        changeState(21);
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
                        accumulateStats();
                        lastFrameTime += elapsedTicks;
                        drawStatus(true, true, false);
                        balance++;
                        saveGameState();
                        // When balance passes lastItem-1 the run is over; otherwise the next level
                        // follows after the ad screen (state 26) with its timer reset.
                        if (balance > levelCount - 1) {
                            setCommands(null, null);
                            resetGameBoard();
                            changeState(9);
                        } else {
                            idleTime = 0L;
                            changeState(26);
                        }
                    }
                    // auto-scroll back and forth, pausing at each end
                    if (blinkCounter > 0) {
                        blinkCounter--;
                    } else {
                        scrollTime += scrollSpeed;
                        // If the content is shorter than the screen, this limit is negative; the
                        // next frame then clamps back to 0, and the direction flips at each end.
                        if (scrollTime > posY + cellHeight - (screenHeight << 10)) {
                            scrollTime = posY + cellHeight - (screenHeight << 10);
                            scrollSpeed = -1 * Math.abs(scrollSpeed);
                            blinkCounter = blinkInterval << 1;
                        } else if (scrollTime < 0) {
                            scrollTime = 0;
                            scrollSpeed = Math.abs(scrollSpeed);
                            blinkCounter = blinkInterval << 1;
                        }
                    }
                    updateViewport(scrollTime >> 10);
                    break;
                case 9:
                    updatePausedScores();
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
                        setCommands(cmdScores, backCommand2);
                        changeState(5);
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
                    // one is set, setup confirms it, select cancels it and other keys wait.
                    if (isDirty) {
                        if (setupPressed) {
                            restoreScreenState();
                            resetGameBoard();
                            setCommands(null, null);
                            changeState(2);
                        } else if (selectPressed) {
                            isDirty = false;
                            // Screens 4, 5, 8, 11 and 21, and game over, get two commands on
                            // return; every other screen gets only Cancel.
                            if (!gameOver && actionIndex != 5 && actionIndex != 4 && actionIndex != 8 && actionIndex != 11 && actionIndex != 21) {
                                setCommands(cancelCommand, null);
                            } else {
                                setCommands(cmdOptions, cancelCommand);
                            }
                        }
                    } else if (commandPending) {
                        if (setupPressed) {
                            if (!gameOver) {
                                restoreScreenState();

                                updateGame();
                            } else {
                                restoreScreenState();
                                changeState(2);
                            }
                        } else if (selectPressed) {
                            commandPending = false;
                            if (!gameOver && actionIndex != 5 && actionIndex != 4 && actionIndex != 8 && actionIndex != 11 && actionIndex != 21) {
                                setCommands(cancelCommand, null);
                            } else {
                                setCommands(cmdOptions, cancelCommand);
                            }
                        }
                    } else if (fireHeld | actionHeld) {
                        restoreScreenState();
                    } else if (exitPressed) {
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
                        // The speed is 100 pixels per second: getFps counts thousandths of a
                        // frame per second, so at 25 fps (25000), (100<<20)/fps is 4194, which
                        // shifted right by 10 gives 4 pixels. An fps of 0 would throw, and the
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
                        changeState(3);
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
                        saveIntArray(currentValues, "GARAGE");
                        changeState(2);
                    } else if (fireHeld | statsPressed) {
                        // Starting a race resets balance to -1 and gives bestLap a value so high
                        // that any real lap beats it.
                        balance = -1;
                        lives = 999999;
                        setPanelWidth(defaultPaddleWidth);
                        changeState(4);
                    }
                    break;
                case 19:
                    updateUpgradeMenu();
                    break;
                case 20:
                    updateSelection();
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
                        changeState(8);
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
                        setCommands(cancelCommand, null);
                        changeState(3);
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
                        setCommands(cancelCommand, null);
                        changeState(3);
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

                    drawContext = levelReader.getCurrentAd();
                    drawContext.setFixedWidth(screenWidth - 16);
                    drawContext.setTextColor(0);
                    drawContext.setBackgroundColor(255);


                    if (idleTime > 3000L && !introShown) {
                        introShown = true;
                        setCommands(cmdReplay, cmdReset);
                    }


                    // One frame delay is added per frame, so idleTime counts in the same units as
                    // frameDelayMicros.
                    idleTime += frameDelayMicros;


                    contextX = drawContext.getTotalWidth();
                    contextY = drawContext.getTotalHeight();


                    if (fireHeld) {
                        levelReader.openAd(drawContext);
                    } else if (garagePressed) {
                        changeState(4);
                    } else if (optionsPressed) {
                        levelReader.rotateAd();
                        idleTime = 0L;
                    }

                    break;
                default:
                    break;
            }
            // The input flags are edge-triggered and last one frame. They are cleared even for
            // states that ignore them.
            resetInput();

        } catch (Exception e) {
        }
    }


    /**
     * Shows the save screen and stores the current screen, next state and soft keys so
     * restoreScreenState can bring them back. Calling it while already on screen 16 only sets the
     * flag; a second call while suspended is set does nothing, so the first saved state is
     * never overwritten.
     */
    protected final void enterSaveScreen(boolean fromGameOver) {
        if (screenState == 16) {
            suspended = true;
            return;
        }

        if (suspended) {
            return;
        }

        gameOver = fromGameOver;

        actionIndex = screenState;
        actionFlags = nextState;

        suspended = true;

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
        resetInput();
        keyPrev = false;
        keyNext = false;
        VIBRATE_ON = false;
        NOTIFY_ON = false;
    }


    /**
     * Undoes enterSaveScreen; it relies on actionIndex and actionFlags having been stored there.
     */
    private void restoreScreenState() {
        suspended = false;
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
        int panelHeight = contextY + lineHeight * 3 + 4;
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
        drawContext.paint((Canvas) canvas, graphics, (screenWidth - contextX) / 2, textY);
    }


    private void accumulateStats() {
        brickDurations[0] += level * frameDelayMicros;
        brickDurations[8] += bonusB;
        brickDurations[4] += flagCount;
        brickDurations[9] += maxCombo;
        brickDurations[7] += clickCount;
        // Shifting by 10 and dividing by 1000 scales by 1024/1000, so a chanceLevel of 1000 adds
        // 1024.
        brickDurations[11] += (chanceLevel << 10) / 1000;
        brickDurations[10] += scoreD;
        // One is subtracted from the combo count before it is added.
        brickDurations[5] += comboCount - 1;
        brickDurations[6] += bonusCount2;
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

        textOffset += GameCanvas2.padding;
        textOffset += drawChars(graphics, 37, textOffset, startY, Graphics.TOP | Graphics.LEFT);
        textOffset += GameCanvas2.padding;

        if (highlightWorst) {
            textOffset += drawSecondsMillis(graphics, textOffset, startY, time3,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset += drawNumber(graphics, textOffset, startY, time3, digits, false, false, true);
        }

        textOffset += GameCanvas2.padding << 1;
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
        return levelCount - 1;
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
        for (int i = 0; i < stripCount; i++) {
            resetGraphics(bandGraphics[i]);
            bandGraphics[i].setColor(backgroundColor);
            bandGraphics[i].fillRect(0, 0, boardWidth, tileHeight);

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
                    life = frameCount + 1;
                    timer = cellCounter[y][x] < levelCellCounts[8] ? bombDelay : -1;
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
        int px = columnX[col];
        int py = rowY[row];
        int firstBand = py / tileHeight;
        // The shadow reaches below the cell, so the last band is reckoned from the cell height
        // plus the shadow height; a cell near a band border is drawn into both bands.
        int lastBand = (py + cellHeight + shadowOffsetY + 1) / tileHeight;
        firstBand = Math.max(firstBand, 0);
        lastBand = Math.min(lastBand, stripCount - 1);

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


	/**
	 * Draws one board cell at (cx, cy) of cellWidth by cellHeight; cell types 1 to 6 and 8 get a
	 * bevelled block, type 7 gets stripes, any other type draws nothing.
	 */
	private void drawBeveledBar(final Graphics g, final int cx, final int cy, final int cellType, int row, final boolean showLeadImage,final int skyStye) {
		int highlightColor;
		int edgeColor;
		int blankColor;
		int bgColor;
		boolean widenShadowX = false;
		boolean widenShadowY = false;
		// A shadow thinner than half the cell gets one extra pixel so the drop shadow still
		// reaches the neighbouring cell edge.
		if ((shadowOffsetX << 1) < cellWidth) {
			widenShadowX = true;
		}
		if ((shadowOffsetY << 1) < cellHeight) {
			widenShadowY = true;
		}
		// Rows past the end of delays reuse the last entry, so delays must hold at least one
		// element.
		if (row >= delays.length) {
			row = delays.length - 1;
		}
		final int width = cx + cellWidth;
		final int height = cy + cellHeight; 
		switch (cellType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
		   // full colors shaded block with depth cue
		   highlightColor = cellColor(cellType, 1);
		   bgColor = cellColor(cellType, 0);
		   edgeColor = cellColor(cellType, 3);
		   blankColor = cellColor(cellType, 4);
		   int foregroundColor = cellColor(cellType, 2);
		   
		   // skyStye 1 to 5 turn chosen shades white; 0 or any other value keeps the palette from
		   // cellColor.
		   if (skyStye==1) {
				  highlightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
		    }
		   
		   
		   else if (skyStye==2) {
				  highlightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==3) {
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==4) {
				  edgeColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==5) {
				  edgeColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
		    }	

		   

		   g.setColor(bgColor);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   g.setColor(blankColor);
		   g.fillRect(width - shadowOffsetX, cy, shadowOffsetX, cellHeight);
		   // delays[row] is the bevel depth; trackTypes needs at least that many entries, each the
		   // inset of one bevel line.
		   final int stripeCount = delays[row];
		   final int lastBottomY = height - 1;
		   for (int i = 0; i < stripeCount; i++) {
		      final int inset = bevelInsets[i];
		      g.setColor(highlightColor);
		      g.drawLine(cx + inset, cy + i, width - inset - 1, cy + i);
		      g.setColor(edgeColor);
		      g.drawLine(cx + inset, lastBottomY - (i + 1), width - inset - 1, lastBottomY - (i + 1));
		   }

		   // The face is filled inside the innermost bevel line; with no bevel the whole cell
		   // becomes the face.
		   if (stripeCount > 0) {
			  final int last = bevelInsets[stripeCount - 1];
		      g.setColor(foregroundColor);
		      g.fillRect(cx + last, cy + last, cellWidth - (last << 1) - 1, cellHeight - (stripeCount << 1) - 1);
		   }
		   else {
		      g.setColor(foregroundColor);
		      g.fillRect(cx, cy, cellWidth, cellHeight);
		   }

		   g.setColor(0x00000000);
		   g.drawLine(cx, height - 1, width - 1, height - 1);
		   g.drawLine(width - 1, cy, width - 1, height - 1);
		   // The drop shadow sits to the right of and below the cell, so the cell to the right or
		   // below must be drawn first or it will cover the shadow.
		   if (showLeadImage) {
		      g.setColor(colorEdge);
		      g.fillRect(width, height - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(width, height, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(width - shadowOffsetX, height, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   return;
			case 7:
		   // horizontal stripe pattern on white background
		   g.setColor(0x00FFFFFF);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   // skyStye sets where the stripes begin: step 3 puts the first line 1 pixel into the
		   // cell, then one line every 5 pixels.
		   final int step = 5 - skyStye;
		   g.setColor(0x00000000);
		   for (int hy = cy + step - 2; hy < height; hy += 5) {
		      // A line on the top edge (hy equal to cy) is skipped.
		      if (hy > cy) {
		         g.drawLine(cx, hy, width - 1, hy);
		      }
		   }

		   g.setColor(0x00000000);
		   g.drawLine(cx, height - 1, width - 1, height - 1);
		   g.drawLine(width - 1, cy, width - 1, height - 1);
		   if (showLeadImage) {
		      g.setColor(colorEdge);
		      g.fillRect(width, height - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(width, height, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(width - shadowOffsetX, height, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   default:
		   return;
		}
	}


	/**
	 * Holds only one saved clip, so save and restore calls must not be nested.
	 */
	private void saveClip(final Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}


	private void restoreClip(final Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}


	private void drawBanner(final Graphics g, int x, int y) {
		saveClip(g);
		// Clips to a boxWidth by bandSize window; when bannerBelow is set the image is moved up by
		// bandSize, so its lower band shows through the window.
		g.setClip(x, y, paddleWidth, paddleHeight);
		if (bannerBelow) {
			y -= paddleHeight;
		}
		g.drawImage(paddleImage, x, y, 20);
		restoreClip(g);
		if (isJumping) {
			g.setColor(0x00CCCCCC);
			g.fillRect(x - boardColumns, y - shadowOffsetY, boardColumns << 1, cellHeight << 1);
			g.fillRect(x - boardColumns + paddleWidth - 1, y - shadowOffsetY, boardColumns << 1, cellHeight << 1);
		}
	}


	private void drawMarker(final Graphics g, int x, int y, final boolean isFixedPoint, final int direction) {
		if (isFixedPoint) {
			// The direction is a fixed point factor: with 1 << 10 the marker sits a full
			// panelHalfFixed right of the panel centre, with 0 on the centre.
			final int px = offsetX + panelHalfFixed + ((panelHalfFixed * direction) >> 10);
			int halfW = barWidth;
			x = (px >> 10) - halfW;
			y = (posY >> 10) - imageHeightSmall;
		}
		// Markers with a y outside soundCount to musicState are skipped.
		if ((y < viewTop) || (y > viewBottom)) {
			return;
		}
		// jumpStep chooses the image; any value other than 1, 2 or 500 draws no marker.
		switch (jumpStep) {
			case 1:
		   g.drawImage(blankCellImages[0], x, y, 20);
		   break;
			case 2:
		   g.drawImage(blankCellImages[1], x, y, 20);
		   break;
			case 500:
		   g.drawImage(blankCellImages[2], x, y, 20);
		   break;
			}
	}


	/**
	 * Draw order counts: tiles, obstacles, items, aiming arc, markers, banner, then the overlay on
	 * top after the translation is cleared.
	 */
	private void paintScene(final Graphics g) {
		int x;
		int y;
		int item;
		updateCells(false);

		g.setClip(0, 0, screenWidth, screenHeight);
		int row = fadeTicks;
		// Only tile rows fadeTicks to fadeLevel are drawn; tileImages must reach fadeLevel.
		for (; row <= fadeLevel; row++) {
			g.drawImage(tileImages[row], 0, offsetY + row * tileHeight, 20);
		}

		// Everything up to resetGraphics is drawn in board coordinates moved by gridOffsetX and
		// offsetY.
		g.translate(gridOffsetX, offsetY);
		item = obstacleCount - 1;
		for (; item >= 0; item--) {
			x = obstacleX[item] >> 10; 
			y = obstacleY[item] >> 10; 
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, boardColumns, markerHeight);
		}

		item = itemCount - 1;
		for (; item >= 0; item--) {
			final int type = itemTypes[item];
			x = itemXPositions[item] >> 10;
			y = itemYPositions[item] >> 10;
			saveClip(g);
			g.setClip(x, y, spriteWidth, spriteHeight);
			// The sprite sheet holds one column per item type and two rows for a two frame
			// animation chosen by frameCounter parity.
			g.drawImage(tileStrip, x - (type * spriteWidth), y - (spriteHeight * (frameCounter % 2)), 20);
			restoreClip(g);
		}

		if (launchCount > 0) {
			// Aiming arc, kept inside the allowed angle range.
			int a = angle;
			final int minA = (90 << 10) - (arcRange / 2);
			final int maxA = (90 << 10) + (arcRange / 2);
			// Arc half width is the volley's half spread, 2 * (launchCount / 2) degrees in fixed
			// point, e.g. launchCount 6 gives hw = 6 << 10, a 12 degree arc.
			int hw = ((launchCount / 2) << 10) << 2;
			hw = hw / 2; // half width in angle units
			// The arc centre is moved so both ends stay inside 90 degrees plus or minus arcRange /
			// 2.
			if (a + hw > maxA) {
				a = maxA - hw;
			} else if (a - hw < minA) {
				a = minA + hw;
			}
			final int arcRay = cellHeight << 2;
			// One extra degree on each side keeps narrow arcs visible, so 6 degrees half width
			// draws 14 degrees.
			final int startDeg = (a >> 10) - (hw >> 10) - 1;
			final int endDeg = (2 * (hw >> 10)) + 2;
			g.setColor(0xFF0000);
			g.fillArc(((offsetX + panelHalfFixed) >> 10) - arcRay, ((posY - (ballHeight / 2)) >> 10) - arcRay, arcRay << 1, arcRay << 1, startDeg, endDeg);
		}

		g.setColor(0xFF0000);
		item = spriteCount - 1;
		for (; item >= 0; item--) {
			drawMarker(g, ballX[item] >> 10, ballY[item] >> 10, carFinished[item], itemModes[item]);
		}

		g.setColor(0xFFFFFF);
		// If the banner would cross the bottom of the screen only its outline is pinned to the
		// bottom edge, and the image is drawn only while its top is on screen.
		if ((screenHeight - offsetY) < (y = (posY >> 10)) + paddleHeight) {
			g.drawRect(offsetX >> 10, screenHeight - paddleHeight - offsetY, paddleWidth, paddleHeight);
			if (y < (screenHeight - offsetY)) {
				drawBanner(g, offsetX >> 10, posY >> 10);
			}
		} else {
			drawBanner(g, offsetX >> 10, posY >> 10);
			if (launchCount > 0) {
				drawMarker(g, (offsetX + panelHalfFixed - ballHalfWidth) >> 10, (posY - ballHeight) >> 10, false, 0);
			}

			if ((screenHeight - offsetY) > y + paddleHeight) {
				g.setColor(0xFF00);
				g.setColor(0xFF0000 | highlightColor);
				// Fills from under the banner down to boardPixelHeight across the full screen
				// width; the x of -gridOffsetX undoes the translation.
				g.fillRect(-gridOffsetX, (posY >> 10) + paddleHeight, screenWidth, boardHeight - ((posY >> 10) + paddleHeight));
			}
		}

		resetGraphics(g);

		// With a positive balance the overlay is drawn at the screen origin and the offset step
		// below is skipped.
		if (balance > 0) {
			g.drawImage(overlayImage, 0, 0, 20);
			return;
		}
		if (offsetY >= 0) {
			g.drawImage(overlayImage, 0, offsetY - bufferHeight, 20);
			g.setColor(0xFF00FF);
		}
	}


	private void drawArcIndicator(final Graphics g, final int centerX, final int centerY, final boolean isStartArc, final boolean outlineOnly) {
		final int arcWidth = lineHeight;
		final int arcHeight = lineHeight;
		int fillColor = 0;
		int outlineColor = 0;
		final int ARC_SPAN = 60;

		int startAngle;
		if (isStartArc) {
			fillColor = highlightColor;
			outlineColor = highlightColor;
			startAngle = 330;
		} else {
			fillColor = accentColor;
			outlineColor = accentColor;
			startAngle = 150;
		}

		final int arcX = centerX - (arcWidth / 2);
		final int arcY = centerY - (arcHeight / 2);
		if (outlineOnly) {
			g.setColor(outlineColor);
			g.drawArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
			return;
		}
		g.setColor(fillColor);
		g.fillArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
	}


	/**
	 * Splits millis into days, hours, minutes and seconds, e.g. 90061000 ms gives 1 day, 01:01:01;
	 * returns the pixel width drawn.
	 */
	private int drawElapsedTime(final long millis, final int x, final int baseY, final Graphics g) {
		long totalSeconds;
		totalSeconds = millis / 1000;
		long minutes;
		totalSeconds = minutes = totalSeconds;
		long hours;
		minutes = hours = minutes / 60;
		long days;
		hours = days = hours / 60;
		days = days / 24;
		final int totalSeconds2 = (int) (totalSeconds % 60);
		final int totalMinutes = (int) (minutes % 60);
		final int totalHours = (int) (hours % 24);

		minutes = x;
		// Days are drawn with up to 4 digits and are not wrapped; hours, minutes and seconds are
		// drawn with 2 digits each.
		minutes += drawNumber(g, (int) minutes, baseY, days, 4, false, false, false);
		final int timeX = (int) minutes;
		// Each number is followed by a unit glyph from drawChars and then padding pixels before
		// the next field.
		minutes += drawChars(g, 87, timeX, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalHours, 2, false, true, true);
		minutes += drawChars(g, 88, (int) minutes, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalMinutes, 2, false, true, true);
		minutes += drawChars(g, 89, (int) minutes, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalSeconds2, 2, false, true, true);
		minutes += drawChars(g, 90,(int) minutes, baseY, 20); 

		return (int) (minutes - x);
	}


	/**
	 * Undoes any translation and resets the clip to the full screen, so the next call draws in
	 * screen coordinates.
	 */
	private static void resetGraphics(final Graphics g) {
		g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
		g.setClip(0, 0, screenWidth, screenHeight); 
	}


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
                drawTitleScreen(a1);
                return;

            case 1:
                drawTitleScreen(a1);
                return;

            case 2:
                a1.setColor(0xffffff);
                a1.fillRect(0,0,screenWidth,screenHeight);
                a1.setColor(0);
                return;

            case 3:
            {
                // Advances the animation before drawing so this frame shows the new positions.
                updateCells(false);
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
                    drawMarker(a1,
                            fromFixed(this.ballX[car]),
                            fromFixed(this.ballY[car]),
                            false, 0);
                }
                resetGraphics(a1);
                // The overlay is drawn only while the grid has not scrolled above the top edge.
                if(offsetY >= 0)
                {
                    a1.drawImage(this.overlayImage, 0, offsetY - this.bufferHeight,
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
                if(!this.gameRunning)
                {
                    this.paintScene(a1);
                    this.cellsDrawn = 0;
                    // Spreads the fill over time: with frameInterval 5 this draws 5 cells per
                    // frame, and with frameInterval above 20 it draws 1. frameInterval must not be
                    // zero.
                    this.cellsPerFrame = 20 / blinkInterval + 1;
                    this.gameRunning = true;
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
                    final char[] name = getString(this.hintIds[slotIndex]);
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
                if(this.initialized)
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

                for(int row = 0; row < gridColumnOffsets.length; ++row)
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
                    boolean canDecrease = gridColumnOffsets[this.bounceTimer] > baseValues[this.bounceTimer];
                    boolean canIncrease = gridColumnOffsets[this.bounceTimer] < baseValues[this.bounceTimer] + this.upgradeLevels[this.bounceTimer];
                    if(selected)
                    {
                        drawArcIndicator(a1, textX, y+this.fontHalfHeight, true, !canDecrease);
                        textX += this.lineHeight+2;
                    }

                    a1.setColor(0);
                    int end = textX + drawNumber(a1, textX, y, Math.abs(gridColumnOffsets[row]), 3, false, true, true);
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
                int state = canvas.getPlatform();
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


    public static void setActionKey(boolean held) {
        paused = held;
    }


    public static void setUpKey(boolean held) {
        if (held) {
            upPressed = true;
        }
        keyPrev = held;
    }


    public static void setDownKey(boolean held) {
        if (held) {
            downPressed = true;
        }
        keyNext = held;
    }


    public static void setLeftKey(boolean held) {
        if (held) {
            selectPrev = true;
        }
        VIBRATE_ON = held;
    }


    public static void setRightKey(boolean held) {
        if (held) {
            rightPressed = true;
        }
        NOTIFY_ON = held;
    }


    public static void setFireKey(boolean pressed) {
        if (pressed) {
            fireHeld = true;
        }
    }


    private static void resetInput() {
        paused = false;
        upPressed = false;
        downPressed = false;
        selectPrev = false;
        rightPressed = false;
        fireHeld = false;
        actionHeld = false;
        exitPressed = false;
        backHeld = false;
        statsPressed = false;
        scoresPressed = false;
        nextPressed = false;
        selectPressed = false;
        setupPressed = false;
        confirmCmdPressed = false;
        backPressed = false;
        garagePressed = false;
        optionsPressed = false;
    }


    public static void handleCommand(Command command) {
        if (command == cmdPlay) {
            actionHeld = true;
            return;
        }
        if (command == cmdOptions) {
            exitPressed = true;
            return;
        }
        if (command == cancelCommand) {
            backHeld = true;
            return;
        }
        if (command != retryCommand && command != powerUpCommand && command != cmdDown) {
            if (command == cmdGarage) {
                statsPressed = true;
                return;
            }
            if (command == cmdUpgrades) {
                scoresPressed = true;
                return;
            }
            if (command != rewardsCommand && command != totalsCommand) {
                if (command == cmdScores) {
                    nextPressed = true;
                    return;
                }
                if (command == cmdStats) {
                    selectPressed = true;
                    return;
                }
                if (command == cmdSetup) {
                    setupPressed = true;
                    return;
                }
                if (command == backCommand2) {
                    backPressed = true;
                    return;
                }
                if (command == cmdUp) {
                    confirmCmdPressed = true;
                    return;
                }
                if (command == cmdRight) {
                    backPressed = true;
                    return;
                }
                if (command == cmdLeft) {
                    confirmCmdPressed = true;
                    return;
                }
                if (command == cmdReset) {
                    garagePressed = true;
                    return;
                }
                if (command == cmdReplay) {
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
        // A fraction of 0.95 or more rounds to ten tenths, which carry into the seconds.
        secs += tenths / 10;
        tenths %= 10;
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
                recalcTileLookup(brickUpgradeIndex[i]);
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


        int fps = (int) canvas.getFps();
        if (keyNext) {
            // Scrolls 100 pixels per second: getFps counts thousandths of a frame per second, so
            // (100 << 20) / fps is the per-frame step in 1/1024 pixels, e.g. at 20 fps (20000) it
            // is 5242 >> 10 = 5 pixels. Divides by fps, so a zero frame rate would throw.
            menuScrollY += ((100 << 20) / fps) >> 10;
        } else if (keyPrev) {
            menuScrollY -= ((100 << 20) / fps) >> 10;
        }
        if (NOTIFY_ON) {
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
                changeState(2);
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
                    changeState(19);
                } else {
                    setCommands(cmdPlay, null);
                    changeState(22);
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
        int boxW = screenWidth - cellWidth;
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
            try {
                for (int row = 0, l = grid.length; row < l; ++row) {
                    for (int col = 0, k = grid[row].length; col < k; ++col) {
                        grid[row][col] = ins.readLong();
                    }
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            try {
                ins.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Runtime.getRuntime().gc();
        } catch (Throwable t) {
            throw GameCanvas2.<RuntimeException>sneakyThrow(t);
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
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = ins.readInt();
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            try {
                ins.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw GameCanvas2.<RuntimeException>sneakyThrow(t);
        }
    }


    private void loadGarage() {
        try {
            // On failure the garage values fall back to the defaults, so DEFAULT_HISCORES must be
            // at least as long as currentValues.
            loadIntArray(currentValues, "GARAGE");
        } catch (Exception e) {
            for (int i = 0; i < currentValues.length; i++) {
                currentValues[i] = DEFAULT_SETTINGS[i];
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
            recalcTileLookup(i);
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


    /*
     * Restores the counters from the "STATS" record, clears negative values and
     * marks which entries have reached their threshold.
     */
    private void loadStats() {
        try {
            readLongRecord(amounts, "STATS");
            for (int i = 0; i < amounts.length; i++) {
                // Stored negative counters are treated as zero so a bad record cannot push a
                // counter below its start.
                if (amounts[i] < 0L) {
                    amounts[i] = 0L;
                }
            }
        } catch (Exception e) {
            // Any read failure, including a missing store or a record shorter than the array,
            // resets every counter to zero.
            for (int i = 0; i < amounts.length; i++) {
                amounts[i] = 0L;
            }
        }

        for (int i = 0; i < amounts.length; i++) {
            // A counter equal to its threshold already counts as done.
            brickDone[i] = amounts[i] >= brickThresholds[i];
        }
        tableReady = true;
    }


    /*
     * Rows 0 to 6 hold one value each, row 7 one value per duration entry;
     * row 0 defaults to -1.
     */
    private void loadGameState() {
        gameBoard = new long[8][];
        gameBoard[0] = new long[1];
        gameBoard[1] = new long[1];
        gameBoard[2] = new long[1];
        gameBoard[3] = new long[1];
        gameBoard[4] = new long[1];
        gameBoard[5] = new long[1];
        gameBoard[6] = new long[1];
        // Row 7 is sized from brickDurations, so that array must already exist before the state is
        // loaded.
        gameBoard[7] = new long[brickDurations.length];

        for (int i = 0; i < gameBoard.length; i++) {
            for (int j = 0; j < gameBoard[i].length; j++) {
                gameBoard[i][j] = 0L;
            }
        }

        // A -1 in row 0 marks that no saved game exists; it is set again after a failed read
        // because a partial read may have overwritten it.
        gameBoard[0][0] = -1L;
        try {
            // readLongGrid may fill some rows and then throw, which is why the catch clears the
            // whole board rather than trusting what was read.
            loadLongGrid(gameBoard, "INGAME");
        } catch (Exception e) {
            for (int i = 0; i < gameBoard.length; i++) {
                for (int j = 0; j < gameBoard[i].length; j++) {
                    gameBoard[i][j] = 0L;
                }
            }
            gameBoard[0][0] = -1L;
        }
    }


    private void saveGameState() {
        // Row order must match loadGameState: row 0 is the frame time, row 1 lives, row 2 balance,
        // rows 3 to 6 panel width, bounce step, range and fire level, row 7 the durations.
        gameBoard[0][0] = lastFrameTime;
        gameBoard[2][0] = balance;
        gameBoard[1][0] = lives;
        gameBoard[3][0] = panelWidthFixed;
        gameBoard[4][0] = bounceStep;
        gameBoard[5][0] = rangeLevel;
        gameBoard[6][0] = fireLevel;
        for (int i = 0; i < brickDurations.length; i++) {
            gameBoard[7][i] = brickDurations[i];
        }
        saveLongGrid(gameBoard, "INGAME");
    }


    private static void readLongRecord(long[] list, String tag) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(tag, true);
        byte[] record;
        try {
            // The store is opened with create set to true, so a new empty store makes getRecord(1)
            // throw and the caller falls back to defaults.
            record = recordStore.getRecord(1);
        } catch (Exception e) {
            recordStore.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        int length = list.length;
        // Exactly list.length longs are read; a shorter record ends in an EOFException that
        // closes the store and reaches the caller.
        try {
            for (int i = 0; i < length; i++) {
                list[i] = dis.readLong();
            }
        } catch (Exception e) {
            recordStore.closeRecordStore();
            throw e;
        }
        try {
            dis.close();
            recordStore.closeRecordStore();
        } catch (Exception e2) {
        }
        Runtime.getRuntime().gc();
    }


    /*
     * Writes the first n values (all of them when n is negative) into record 1;
     * the store is deleted when writing fails.
     */
    private static void writeLongRecord(long[] list, String tag, int n) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (n < 0) {
                n = list.length;
            }
            for (int i = 0; i < n; i++) {
                dos.writeLong(list[i]);
            }
            dos.flush();
            byte[] serialisedList = baos.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(tag, true);
            try {
                // Only record 1 is ever used: it is added on the first save and overwritten
                // afterwards.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(serialisedList, 0, serialisedList.length);
                } else {
                    recordStore.setRecord(1, serialisedList, 0, serialisedList.length);
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            try {
                dos.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            try {
                // Deleting the store after a failed write makes the next read fail and fall back
                // to defaults instead of reading stale data.
                RecordStore.deleteRecordStore(tag);
            } catch (Exception e2) {
            }
        }
        Runtime.getRuntime().gc();
    }


    private static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int glow, int glowRadius, int shadowDepth) {
        int halfHeight = h / 2;
        int drawX = x - w / 2;
        int drawY = y - halfHeight;
        if (shadowDepth > 0) {
            // The shadow is shifted right by half its depth, but at least one pixel, and down by
            // the full depth.
            int offset = Math.max(1, shadowDepth / 2);
            g.setColor(border);
            g.fillRoundRect(drawX + offset, drawY + shadowDepth, w, h, 6, 6);
        }
        g.setColor(glow);
        // The glow is drawn three pixels larger on every side before the fill, so only a rim of it
        // shows.
        g.fillRoundRect(drawX - 3, drawY - 3, w + 6, h + 6, 6, 6);
        g.setColor(fill);
        g.fillRoundRect(drawX, drawY, w, h, 6, 6);
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
