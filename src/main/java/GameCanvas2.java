import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2
{
    private static final int BORDER_MARGIN = 15 << 10;
    /**
     * 180.0 minus the 15.0 margin, i.e. 165.0 in Q10 (168960).
     */
    private static final int CELL_PADDING = (180 << 10) - BORDER_MARGIN;
    private static int[] gridColumnOffsets = new int[4];
    /**
     * Q10 constants: 12 << 10 is 12.0, so this is 6.0 (6144).
     */
    private static final int maxLevel = (12 << 10) / 2;
    private static final int BOARD_WIDTH = 13 << 10;
    /**
     * (1 << 10) / 10 truncates to 102, slightly under 0.1 in Q10.
     */
    private static final int BOARD_HEIGHT = (1 << 10) / 10;
    private static final int COL_OFFSET = 90 << 10;
    private static final int ICON_SIZE = 25 << 10;
    private static final int SPEED_LIMIT = 12 << 10;
    private static final int HUD_HEIGHT = 1 << 10;
    private int previousState;
    private static final int[] SCORE_TABLE;
    private int[] upgradeLevels = new int[4];
    private static final int[] cellWidths;
    private static final int[] baseValues;
    /**
     * 7168 / 10 truncates to 716, about 0.699 in Q10.
     */
    private static final int MAX_SPRITES = (7 << 10) / 10;
    private static int lifeFactor;
    private static int columnCount;
    private static int delayTicks;
    private static int jumpCoeff;
    private static int fadeLevel2;
    private static int liftCoeff;
    private static int dragCoeff;
    private static final int LEFT_PAD = 3 << 10;
    private static final int TOP_PAD = 7 << 10;
    private static int ballSpeed;
    private static final int TIMER_BASE = 2 << 10;
    /**
     * 1024 / 3 truncates to 341, just under one third in Q10.
     */
    private static int panelCount = (1 << 10) / 3;
    private int[] brickLayout = new int[9];
    private static final int[] shapeTableA;
    private static final int[] loadStats;
    private static final int[] loadGameState;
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
    private static int cellStepY;
    private static int leftBound;
    private static int rowPixelHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int halfHeightFixed;
    private static int imageWidth;
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int[] stringStarts;
    private static int[] stringEnds;
    private static String statusMessage;
    private static int markerFixed;
    private static int boardOffsetX;
    private static int boardWidthFixed;
    private static int boardHeightFixed;
    private static int boardRightEdge;
    private static int imageHeightSmall;
    private static int barWidth;
    private static int barHeight;
    private static int boardPixelWidth;
    private static int boardPixelHeight;
    private int offsetX;
    private int posY;
    private int boxWidth;
    private int panelWidthFixed;
    private int panelHalfWidth;
    private int panelHalfFixed;
    private int bandSize;
    private int bandFixed;
    private int spriteCount;
    private int lives;
    private int launchCount;
    private int[] carX;
    private int[] carY;
    private int[] carDirX;
    private int[] carDirY;
    private int[] carVelX;
    private int[] carVelY;
    private int[] spriteAnimA;
    private int[] spriteAnimB;
    private int[] spriteAnimC;
    private int[] spriteTimer;
    private int[] spriteFlags;
    private boolean[] carFinished;
    private int[] itemModes;
    private int[] spriteHitA;
    private int[] spriteHitB;
    private boolean[] spriteDead;
    private int[][] cellState;
    private int[][] cellCounter;
    private boolean[][] cellRevealed;
    private int[][] cellIndex;
    private Image[] tileImages;
    private Graphics[] bandGraphics;
    private Image backgroundImage;
    private int[] cellX;
    private int[] cellY;
    private int[] colFixed;
    private int[] gridRowEdges;
    private static int padding;
    private int inputState;
    private static int[] screenOrder;
    private static long frameDelayMicros;
    private static long frameDelayMillis;
    private static int speedDivisor;
    private int screenState;
    private int nextState;
    private boolean stateChanged;
    private static GameCanvas canvas;
    private int frameCounter;
    protected Command leftCommand;
    protected Command rightCommand;
    private static Command cmdPlay;
    private static Command cmdOptions;
    private static Command cmdBack;
    private static Command cancelCommand;
    private static Command cmdSelect;
    private static Command cmdConfirm;
    private static Command cmdGarage;
    private static Command cmdUpgrades;
    private static Command cmdPrev;
    private static Command cmdNext;
    private static Command cmdScores;
    private static Command cmdStats;
    private static Command cmdSetup;
    private static Command cmdLeft;
    private static Command cmdRight;
    private static Command cmdUp;
    private static Command backCommand2;
    private static Command cmdReset;
    private static Command cmdExit;
    private int level;
    private static int blinkInterval;
    private static int halfCols;
    private static int cycleLength;
    private static int colorScale;
    private static int baseSpeed;
    private static final int GRAVITY_BASE = 10 << 10;
    private static int gravityFixed;
    private int aliveCount;
    private int activeCount2;
    private int scrollTarget;
    protected boolean running;
    private int enteredValue;
    private boolean hasSavedGame;
    private AdListener levelReader;
    private boolean dataLoaded;
    private int lastItem;
    private byte[] levelSizes;
    private int[] levelOffsets;
    private byte[] levelTiles;
    private boolean[] levelTileFlags;
    private DataInputStream dataInput;
    private int chunkIndex;
    private int chunkStep;
    private int[] activeCarIndices;
    private int tileCol;
    private int tileRow;
    private int tileCode;
    private int tileCount;
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;
    private int runLength;
    private int runValue;
    private int blockIndex;
    private int blockCount;
    private static Random random;
    private int animTimer;
    private int bonusCount;
    private int paletteIndex;
    private int bottomPadding;
    private int bufferWidth;
    private int[] activeCol;
    private int[] activeRow;
    private int[] activeLife;
    private int[] activeTimer;
    private int activeCount;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyVx;
    private int[] enemyVy;
    private boolean[] enemyAlive;
    private boolean[] enemyStunned;
    private int[] enemyFrame;
    private int[] enemyTimer;
    private int[] enemyKind;
    private int[] soundQueue;
    private int soundCount;
    private int musicState;
    private int fadeTicks;
    private int fadeLevel;
    private int flashTicks;
    private static int lastSpeed;
    private int blinkCounter;
    private int balance;
    private static int gridOffsetX;
    private static int offsetY;
    private static int dragFixedA;
    private static int dragFixedB;
    private int tileHeight;
    private Font font;
    private Image overlayImage;
    private Graphics backGraphics;
    private int panelWidthPx;
    private int minPanel;
    private static final int JUMP_BASE = 8 << 10;
    /**
     * 1024 / 8 is exactly 128, i.e. 0.125 in Q10.
     */
    private static final int MAX_COLS = (1 << 10) / 8;
    private static final int MAX_ROWS = 2 << 10;
    private int boardColumns;
    private int boardRows;
    private int boardColumnsFixed;
    private int boardRowsFixed;
    private int[] bandLines;
    private int[] delays;
    private int hudLeft;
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
    private long lastUpdateTime;
    private boolean soundOn;
    private int angle;
    /**
     * 180.0 minus the margin on both sides, i.e. 150.0 in Q10.
     */
    private static final int arcRange = (180 << 10) - (BORDER_MARGIN << 1);
    private long[] brickCounts;
    private int[] currentValues;
    /**
     * The first five entries are Q10 values (100.0, 100.0, 80.0, 100.0, 90.0); the last entry is a
     * plain 1, not scaled.
     */
    private static final int[] DEFAULT_HISCORES = new int[]{100 << 10, 100 << 10, 80 << 10, 100 << 10, 90 << 10, 1};
    private int[] minScores;
    private int[] accelTable;
    /**
     * Despite the name this is 0.5 in Q10 (512).
     */
    private static final int PI_FIXED = (1 << 10) / 2;
    private static int piScaled;
    private int bounceCount;
    private boolean isBouncing;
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
    protected static boolean soundEnabled;
    private Command primaryAction;
    private Command savedSoftKeyRight;
    private int actionIndex;
    private int actionFlags;
    protected boolean gameOver;
    private boolean commandPending;
    private boolean isDirty;
    private int fadeSpeed;
    private boolean inputActive;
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
    private int[] laneRows;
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
    private static boolean MUSIC_ON = false;
    private static boolean SFX_ON = false;
    private static boolean VIBRATE_ON = false;
    private static boolean NOTIFY_ON = false;
    private static boolean paused = false;
    private static boolean keyPrev = false;
    private static boolean keyNext = false;
    private static boolean selectPrev = false;
    private static boolean downPressed = false;
    private static boolean fireHeld = false;
    private static boolean actionHeld = false;
    private static boolean backPressed = false;
    private static boolean backHeld = false;
    private static boolean backPressed2 = false;
    private static boolean exitPressed = false;
    private static boolean selectPressed = false;
    private static boolean pauseRequested = false;
    private static boolean setupPressed = false;
    private static boolean endRequested = false;
    private static boolean downPressedCmd = false;
    private static boolean replayPressed = false;
    private static boolean confirmCmdPressed = false;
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
    private int statH;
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
        loadStats = new int[] { 25, 25, 21, 8, 7, 4, 4, 3, 3 };
        loadGameState = new int[] { 200, 200, 10, 10, 10, 500, 500, 500, 300 };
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
        GameCanvas2.frameDelayMillis = 7000L;
        GameCanvas2.speedDivisor = 9;
        GameCanvas2.blinkInterval = 7;
        GameCanvas2.halfCols = 8;
        GameCanvas2.cycleLength = 16;
        GameCanvas2.colorScale = 32;
        GameCanvas2.baseSpeed = 2 << 10;
        GameCanvas2.lastSpeed = 0;
        GameCanvas2.assetsReady = false;
        GameCanvas2.infiniteLives = false;
        GameCanvas2.charBuffer = new char[256];
        GameCanvas2.charCount = 0;
        GameCanvas2.soundEnabled = false;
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
}
