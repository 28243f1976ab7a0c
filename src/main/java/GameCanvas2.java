/*
 * Runs a brick-breaking game on a MIDP canvas: the host GameCanvas calls update once per frame to
 * advance the current screen and paint to draw it, while the static key and command setters latch
 * input that resetInput clears after each update. screenState picks the screen, changeState queues
 * the next one for the start of the following update, and enterPauseScreen and restoreScreenState
 * save and bring back a screen around the pause dialog. Play uses 10-bit fixed point (Q10) on a 15
 * by 30 cell grid: updateWorld moves the paddle, shots and falling items, updateBalls sweeps each
 * ball against bricks and the paddle, and hitCell and updateCells track damaged cells and repaint
 * them into screen-high tile strips that paint copies to the screen. Loading is spread over many
 * frames in state 0, one step per frame, and settings, upgrades, banked bricks, statistics, scores
 * and the current run are kept in RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor overwrites static fields such as canvas, random, the screen size and every
 * command, so the static methods and tables always see the values set by the most recently built
 * instance.
 */
public final class GameCanvas2
{
    /**
     * 15 degrees in Q10 (15360). A paddle hit with enough sideways paddle speed gives the ball
     * spin that turns its angle toward this bound or toward SPIN_ANGLE_MAX, whichever way the spin
     * points, and the turning stops at the bound.
     */
    private static final int SPIN_ANGLE_MIN = 15 << 10;
    /**
     * 165 degrees in Q10, the mirror of SPIN_ANGLE_MIN around 90 degrees, so spin never steers a
     * ball flatter than 15 degrees from the horizontal on either side.
     */
    private static final int SPIN_ANGLE_MAX = (180 << 10) - SPIN_ANGLE_MIN;
    /**
     * Start values chosen on the setup screen, indexed the way updateSelection reads them: 0
     * lives, 1 extra paddle width in quarter cells, 2 balls per volley, 3 starting level. Static,
     * so all instances share one copy; loadSetup and saveSetup keep it in the SETUP record store.
     */
    private static int[] setupValues = new int[4];
    /**
     * Launch speed of six cells per second in Q10; applyFrameRate multiplies it by cellWidth and
     * divides by the frame rate to get baseSpeed in Q10 pixels per frame.
     */
    private static final int BALL_SPEED = (12 << 10) / 2;
    /**
     * Top ball speed of 13 cells per second; applyFrameRate turns it into maxBallSpeed and its
     * square.
     */
    private static final int MAX_SPEED = 13 << 10;
    /**
     * A tenth of a cell per second (102 in Q10); after scaling it becomes ballAcceleration, which
     * advanceBall adds along the direction of travel on each collision pass.
     */
    private static final int BALL_ACCELERATION = (1 << 10) / 10;
    /**
     * Spin turn rate of 90 degrees per second; spinStrength is this divided by the frame rate.
     */
    private static final int DRIFT_RATE = 90 << 10;
    /**
     * Paddle acceleration of 25 cells per second squared, turned into paddleAccel in Q10 pixels
     * per frame squared.
     */
    private static final int PADDLE_ACCEL = 25 << 10;
    /**
     * Paddle glide of 12 cells per second squared; applyFrameRate stores its per-frame form in
     * paddleGlide, and startGame then replaces paddleGlide with a Q10 keep-fraction taken from
     * garageSettings[2].
     */
    private static final int PADDLE_GLIDE = 12 << 10;
    /**
     * Paddle climb speed of one row per second, converted to climbSpeed in Q10 pixels per frame.
     */
    private static final int CLIMB_SPEED = 1 << 10;
    /**
     * Screen used when changeState(-1) asks to go back; update stores the outgoing screenState
     * here on every switch.
     */
    private int previousState;
    /**
     * Base setup values; the shop and the achievements write this default plus the matching
     * upgrade level back into setupValues.
     */
    private static final int[] SETUP_DEFAULTS;
    /**
     * Upgrade levels bought in the shop or granted by achievements, one per setup row; each raises
     * that row's maximum in updateSelection and scales its brick cost in recalcUpgradeCosts.
     */
    private int[] upgradeLevels = new int[4];
    /**
     * Upper limits for upgradeLevels, checked before a purchase, applied to achievement rewards
     * and applied again after loading.
     */
    private static final int[] MAX_UPGRADE_LEVELS;
    /**
     * Lower limit of each setup value; the upper limit is this plus the matching upgrade level.
     */
    private static final int[] SETUP_MINIMUMS;
    /**
     * Cell height as a fraction of cell width, 0.7 in Q10 (716); a 13-pixel cell width gives 13 *
     * 716 >> 10 = 9 pixels.
     */
    private static final int CELL_ASPECT = (7 << 10) / 10;
    /**
     * Q10 pixels per frame; applyFrameRate sets it from paddleAccel and startGame scales it by the
     * garage speed percentage.
     */
    private static int paddleMaxSpeed;
    /**
     * Number of screen-high tile strips covering the board, rounded up by computeLayout.
     */
    private static int stripCount;
    /**
     * Frames between regrowth steps of a damaged type 8 cell: two seconds of frames, 50 at 25
     * frames per second.
     */
    private static int bombDelay;
    /**
     * Q10 degrees per frame a spinning ball turns; startGame scales it by the garage spin
     * percentage, which may be negative.
     */
    private static int spinStrength;
    private static int maxBallSpeed;
    /**
     * Square of maxBallSpeed, so advanceBall can compare against MathUtil.squaredLength without
     * taking a square root.
     */
    private static int maxBallSpeedSquared;
    /**
     * Speed added on each collision pass by advanceBall, in Q10 pixels per frame.
     */
    private static int ballAcceleration;
    /**
     * Default paddle width, three cells in Q10.
     */
    private static final int PADDLE_WIDTH_FACTOR = 3 << 10;
    /**
     * Widest paddle, seven cells in Q10; buildPaddleImage draws the paddle image at this width.
     */
    private static final int MAX_PADDLE_WIDTH_FACTOR = 7 << 10;
    /**
     * Q10 pixels per frame the paddle rises toward paddleTargetY while climbing.
     */
    private static int climbSpeed;
    /**
     * Two seconds in Q10, from which applyFrameRate derives bombDelay.
     */
    private static final int FLASH_DURATION = 2 << 10;
    /**
     * A third of a second in Q10 (341); applyFrameRate splits it into five flash steps of
     * shortStepFrames frames each.
     */
    private static int stepDuration = (1 << 10) / 3;
    /**
     * Bricks destroyed per cell type during the current run; bankLevelBricks adds them into
     * brickCounts and startGame clears them.
     */
    private int[] levelBricks = new int[9];
    /**
     * Only its length is read, to give the item sprite strip one column per item type.
     */
    private static final int[] itemKinds;
    /**
     * Drop weights per item type; they add up to 100, so they exactly fill the 100-slot
     * itemKindPool built by the constructor.
     */
    private static final int[] ITEM_WEIGHTS;
    /**
     * Score for catching an item of each type with the paddle.
     */
    private static final int[] ITEM_POINTS;
    /**
     * Fill colour of each item type's sprite; drawStatus also uses the caught type's entry to
     * colour the item message.
     */
    private static final int[] PALETTE;
    /**
     * Falling items are kept in parallel arrays of 30: type, Q10 x, Q10 y and Q10 vertical speed,
     * with itemCount entries in use.
     */
    private int[] itemTypes;
    private int itemCount;
    private int[] itemXPositions;
    private int[] itemYPositions;
    private int[] itemVelY;
    /**
     * Shared sprite strip: the column is the item type and the row the blink frame, chosen by
     * frameCounter % 2 in paintScene.
     */
    private static Image itemSprites;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Initialized from itemKinds, so colorCount is 9; the static block must have filled that
     * table before any instance is built, which Java class initialization guarantees.
     */
    private int colorCount = itemKinds.length;
    /**
     * 100 item types laid out by weight; one random index into it picks a dropped item's type with
     * the ITEM_WEIGHTS odds.
     */
    private int[] itemKindPool;
    /**
     * Percent chance per brick type that destroying it drops an item; spawnItem compares
     * randomIndex(100) with it.
     */
    private static final int[] dropChances;
    private long score;
    /**
     * Score for destroying a brick of each type, added by spawnItem.
     */
    private static final int[] brickPoints;
    /**
     * Starting hit points per cell type. Type 5 starts at 255 but hitCell returns before damaging
     * it, so type 5 cells are never destroyed.
     */
    private static final int[] brickHealth;
    /**
     * Five colour tables, one per brightness column 0 to 4, each indexed by cell type; cellColor
     * chooses among them.
     */
    private static final int[] palettePrimary;
    private static final int[] paletteSecondary;
    private static final int[] paletteTertiary;
    private static final int[] paletteQuaternary;
    private static final int[] paletteQuinary;
    /**
     * Frames per flash step after a hit, at least 1.
     */
    private static int shortStepFrames;
    /**
     * Five flash steps; a hit cell's life starts at this plus one so every step, down to step 0,
     * is drawn.
     */
    private static int longStepFrames;
    /**
     * Cell size in Q10 and in pixels; computeLayout derives all four from the screen width.
     */
    private static int cellWidthFixed;
    private static int cellHeightFixed;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Ball size in Q10 (ballWidth, ballHeight) and in pixels (ballWidthPx, ballHeightPx);
     * computeLayout makes the ball square.
     */
    private static int ballWidth;
    private static int ballWidthPx;
    /**
     * Half a cell in each direction; used as the cell shadow size, the number of bevel rows and
     * the offset of panel shadows.
     */
    private static int shadowOffsetY;
    private static int shadowOffsetX;
    /**
     * Screen size and centre from GameCanvas; -1 until the first constructor reads them.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    /**
     * Start and end character offsets of each string in allStrings, filled during loading in state
     * 0.
     */
    private static int[] stringStarts;
    private static int[] stringsEnds;
    private static String allStrings;
    private static int ballHeight;
    private static int ballHalfWidth;
    /**
     * Board size in Q10 (15 by 30 cells) and the Q10 horizontal centre of the board.
     */
    private static int boardWidthFixed;
    private static int boardHeightFixed;
    private static int boardCenterX;
    private static int ballHeightPx;
    private static int ballHalfWidthPx;
    private static int ballHalfHeightPx;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Paddle left edge and top edge in Q10 board coordinates.
     */
    private int paddleX;
    private int paddleY;
    /**
     * Paddle width in pixels; panelWidthFixed holds the same width in Q10, and setPanelWidth keeps
     * the pair in step.
     */
    private int paddleWidth;
    private int panelWidthFixed;
    private int paddleHalfWidth;
    private int panelHalfFixed;
    private int paddleHeight;
    private int paddleHeightFixed;
    /**
     * Balls in play, lives left (each launched ball spends one) and balls still waiting on the
     * paddle for the next launch.
     */
    private int ballCount;
    private int lives;
    private int launchCount;
    /**
     * Per-ball state in parallel arrays of 64; addBall appends and removeBall moves the last entry
     * in, so a ball's index can change whenever another ball is removed.
     */
    private int[] ballX;
    private int[] ballY;
    private int[] ballVelX;
    private int[] ballVelY;
    /**
     * Motion still to be applied this frame, in Q10; set from the velocity at the end of
     * updateBalls and shortened to the remainder after each collision.
     */
    private int[] ballStepX;
    private int[] ballStepY;
    /**
     * Spin state set by a paddle hit: turn per frame, degrees still to turn, the current Q10 angle
     * and the speed that angle is applied at.
     */
    private int[] spinRate;
    private int[] ballBounceSpeed;
    private int[] spinRemaining;
    private int[] spinAngle;
    /**
     * Collision passes since the ball last hit a non-wall brick or the paddle; past 200 the ball
     * is removed and refunded.
     */
    private int[] ballIdleFrames;
    /**
     * Balls caught by a sticky paddle; heldOffset is the ball centre relative to the paddle centre
     * in Q10 half-widths, +1024 at the right end.
     */
    private boolean[] ballHeld;
    private int[] heldOffset;
    /**
     * Combo counters: bricks destroyed since the last paddle hit, and consecutive paddle hits that
     * each followed a brick hit.
     */
    private int[] ballBrickCombo;
    private int[] ballPaddleCombo;
    private boolean[] ballHitSinceBounce;
    /**
     * Cell grid indexed [row][column], 30 by 15. -1 is empty, 1 to 8 a brick type, -2 a brick just
     * destroyed and waiting to be drawn white, and 0 a cleared cell waiting for its background
     * repaint.
     */
    private int[][] cellState;
    /**
     * Remaining hit points of each cell; damaged type 8 cells regrow them over time in
     * updateCells.
     */
    private int[][] cellHealth;
    /**
     * False for a hidden brick: it is drawn as background, left out of bricksToClear, and
     * uncovered by its first hit.
     */
    private boolean[][] cellRevealed;
    /**
     * Index of the cell's entry in the active repaint list, or -1 when it has none.
     */
    private int[][] cellIndex;
    /**
     * One screen-high image per board strip with its Graphics; cells are painted into these, and
     * paint copies only the visible strips to the screen.
     */
    private Image[] tileImages;
    private Graphics[] bandGraphics;
    private Image paddleImage;
    /**
     * Pixel and Q10 positions of the 16 column boundaries and 31 row boundaries.
     */
    private int[] columnX;
    private int[] rowY;
    private int[] cellEdgeX;
    private int[] cellEdgeY;
    /**
     * Width of string 3 in the font, used as the spacing unit on every screen.
     */
    private static int padding;
    /**
     * Selected main menu entry, wrapped into the range of menuItems.
     */
    private int menuIndex;
    /**
     * String ids of the main menu entries; resetGame switches entry 0 between two ids depending on
     * whether a saved game exists.
     */
    private static int[] menuItems;
    /**
     * Milliseconds per frame, 1000000 divided by frameRateMilli: 40 at 25 frames per second.
     */
    private static long frameDelayMillis;
    /**
     * Target frame rate in thousandths of a frame per second, clamped to 7000..60000 by
     * applyFrameRate.
     */
    private static long frameRateMilli;
    /**
     * The level banner's scale advances by (1024 / speedDivisor) * 2 per frame.
     */
    private static int speedDivisor;
    /**
     * Current screen, the screen queued by changeState, and whether a switch is pending.
     */
    private int screenState;
    private int nextState;
    private boolean stateChanged;
    /**
     * The host canvas, used for timing, soft keys, the font, the screen size and shutdown.
     */
    private static GameCanvas canvas;
    /**
     * Frame number passed to update; drives the blinking colours, item sprite rows and the type 6
     * repaint rhythm.
     */
    private int frameCounter;
    /**
     * Commands currently installed on the canvas, in the slots setCommands chose.
     */
    protected Command leftCommand;
    protected Command backCommand;
    /**
     * Soft-key commands made by the constructor; handleCommand compares by identity, so these
     * exact objects are the ones that must be installed.
     */
    private static Command cmdBack;
    private static Command cmdSave;
    private static Command retryCommand;
    private static Command cmdQuit;
    private static Command powerUpCommand;
    private static Command cmdHelp;
    private static Command cmdTest;
    private static Command cmdDetails;
    private static Command rewardsCommand;
    private static Command totalsCommand;
    private static Command cmdPause;
    private static Command cmdCancel;
    private static Command cmdYes;
    private static Command cmdSoundOnExit;
    private static Command cmdSoundOffExit;
    private static Command cmdSoundOnOk;
    private static Command cmdSoundOffOk;
    private static Command cmdContinue;
    private static Command cmdNextAd;
    /**
     * Frames since the level started; the first frame switches to the banner, and the count feeds
     * play time and bricksPerSecond.
     */
    private int levelFrames;
    /**
     * Frames per second rounded to a whole number, derived from frameRateMilli.
     */
    private static int framesPerSecond;
    /**
     * Timing of the blinking colours: rising half, full period and colour step per frame of a
     * triangle wave.
     */
    private static int blinkFrames;
    private static int blinkPeriod;
    private static int fadeStep;
    /**
     * Ball launch speed in Q10 pixels per frame.
     */
    private static int baseSpeed;
    /**
     * Item gravity of ten cells per second squared; itemGravity is its per-frame-squared form.
     */
    private static final int ITEM_GRAVITY = 10 << 10;
    private static int itemGravity;
    /**
     * Non-wall bricks still on the board, and revealed bricks of types 1 to 4 that must still be
     * destroyed for the level to be cleared.
     */
    private int bricksLeft;
    private int bricksToClear;
    /**
     * Paddle y at the start of the level, used to measure rowsClimbed.
     */
    private int levelStartY;
    /**
     * Set once loading in state 0 has finished; the loading steps stop and the menu is queued.
     */
    protected boolean running;
    /**
     * Loading progress in percent, shown by drawTitleScreen.
     */
    private int loadProgress;
    /**
     * Whether the games-started achievement completed during loading, which sends the player to
     * the unlocked screen before the menu.
     */
    private boolean unlockedAtStart;
    private AdListener adListener;
    private boolean dataLoaded;
    /**
     * Level data: level count, rows per level plus one, starting row of each level in the tile
     * arrays, and the tiles themselves at 13 cells per row.
     */
    private int levelCount;
    private byte[] levelSizes;
    private int[] levelOffsets;
    private byte[] levelTiles;
    private boolean[] levelTileFlags;
    /**
     * Open level file stream, kept between readLevelChunk calls until every level has been read.
     */
    private DataInputStream dataInput;
    /**
     * Next level whose tiles readLevelChunk decodes.
     */
    private int chunkIndex;
    /**
     * Splash countdown in frames for state 1.
     */
    private int splashFrames;
    /**
     * Indices of the balls that still need collision passes in updateBalls.
     */
    private int[] pendingBalls;
    /**
     * Result of the paddle test in updateBalls, held in fields until the paddle hit time has been
     * compared with the earliest brick hit.
     */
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
    /**
     * Shared random source, reseeded from the clock by each constructor.
     */
    private static Random random;
    /**
     * Frames left for a caught-item message; at 0 updateWorld redraws the score, and a negative
     * value keeps falling without any redraw.
     */
    private int messageTimer;
    /**
     * String id of the last caught item's message.
     */
    private int itemMessageId;
    private int paletteIndex;
    /**
     * Status bar image size: the screen width by one text line.
     */
    private int bufferHeight;
    private int bufferWidth;
    /**
     * Active repaint list: cells with a pending flash, timer or redraw, activeCount entries long;
     * cellIndex keeps each cell in it at most once.
     */
    private int[] activeCol;
    private int[] activeRow;
    private int[] activeLife;
    private int[] activeTimer;
    private int activeCount;
    /**
     * Scratch lists for the brick hits found in one collision pass: cell, contact position,
     * remaining step, which axes flip, and the Q10 hit time.
     */
    private int[] hitCol;
    private int[] hitRow;
    private int[] hitX;
    private int[] hitY;
    private boolean[] hitFlipX;
    private boolean[] hitFlipY;
    private int[] hitStepX;
    private int[] hitStepY;
    private int[] hitTime;
    /**
     * Occupied cells under a ball's swept rectangle, packed as row * 15 + column.
     */
    private int[] candidateCells;
    /**
     * Visible board rows in pixels and the first and last tile strips they touch.
     */
    private int viewTop;
    private int viewBottom;
    private int firstStrip;
    private int lastStrip;
    /**
     * Demo scroll position in Q10, its per-frame speed and the pause frames left at either end.
     */
    private int autoScrollY;
    private static int scrollSpeed;
    private int autoScrollPause;
    /**
     * Level number; 0 is the demo board behind the menu and -1 the test board.
     */
    private int currentLevel;
    /**
     * Horizontal offset of the board on screen (negative, see computeLayout) and vertical offset
     * of the board in pixels.
     */
    private static int gridOffsetX;
    private static int offsetY;
    /**
     * Per-frame paddle acceleration and per-frame glide fraction.
     */
    private static int paddleAccel;
    private static int paddleGlide;
    /**
     * Height of each tile strip, equal to the screen height.
     */
    private int tileHeight;
    private Font font;
    /**
     * One-line status bar image and its Graphics; drawStatus and drawGrid paint into it.
     */
    private Image statusBarImage;
    private Graphics bufferGraphics;
    /**
     * Paddle width limits in pixels, enforced by setPanelWidth.
     */
    private int maxPaddleWidth;
    private int minPaddleWidth;
    /**
     * Shots travel up eight rows per second.
     */
    private static final int SHOT_SPEED = 8 << 10;
    /**
     * Shot width is an eighth of a cell, at least one pixel, and shot height two cells.
     */
    private static final int SHOT_WIDTH_FACTOR = (1 << 10) / 8;
    private static final int SHOT_HEIGHT_FACTOR = 2 << 10;
    private int shotWidth;
    private int shotHeight;
    private int shotWidthFixed;
    private int shotHeightFixed;
    /**
     * bevelInsets[i] is i + 1, the inset of bevel line i; bevelDepths maps a hit point count 0 to
     * 6 to the number of bevel lines drawn.
     */
    private int[] bevelInsets;
    private int[] bevelDepths;
    /**
     * Default paddle width in pixels, three cells.
     */
    private int defaultPaddleWidth;
    /**
     * Font line height and half of it.
     */
    private int lineHeight;
    private int fontHalfHeight;
    /**
     * Set once buildPaddleImage has run, so loading does not repeat that step.
     */
    private static boolean paddleImageReady = false;
    /**
     * True when garage slot 5 is 0; the paddle rebound angle then depends on where the ball lands.
     */
    private static boolean positionalBounce = false;
    /**
     * Extra slowdown per frame while the key opposite the paddle's motion is held; it is applied
     * twice.
     */
    private int paddleBrake;
    /**
     * Per-level statistics reset by startGame and summed into gameStats by accumulateStats.
     */
    private int bestBrickCombo;
    private int bestPaddleCombo;
    private int itemsCaught;
    private int itemsDropped;
    private int badItemStreak;
    private int longestBadItemStreak;
    private int paddleBounces;
    private int ballsLaunched;
    private int oneVolleyStreak;
    private int levelStreak;
    private int bricksBroken;
    private int ballsLost;
    private int volleys;
    private int ballBounces;
    private int bricksPerSecond;
    private int bricksPerBall;
    private int rowsClimbed;
    private int bricksPerBounce;
    /**
     * Level bonuses decided when a level is cleared.
     */
    private boolean perfectLevel;
    private boolean noBallLost;
    private boolean cleanSweep;
    private boolean allItemsCaught;
    /**
     * Level score parts: basePoints, the multiplier in thousandths, and the final amount after the
     * bonus doublings.
     */
    private long basePoints;
    private long pointsMultiplier;
    private long levelPoints;
    /**
     * Shots rise shotSpeed Q10 pixels per frame; up to eight Q10 positions live in shotX and
     * shotY.
     */
    private static int shotSpeed;
    private int[] shotX;
    private int[] shotY;
    private int shotCount;
    /**
     * Recomputed on every frame of updateWorld from bricksToClear.
     */
    private boolean levelCleared;
    /**
     * Paddle speed in Q10 pixels per frame; negative moves left.
     */
    private int paddleVelX;
    /**
     * Q10 y the paddle climbs to; equal to paddleY when no climb is in progress.
     */
    private int paddleTargetY;
    /**
     * Number of wall cells at each end of a row, refreshed by countRowEdges.
     */
    private int leftWallCells;
    private int rightWallCells;
    /**
     * Size of the current volley; when the level is cleared, lives are refunded for surviving
     * balls up to this many.
     */
    private int volleySize;
    /**
     * Score at the start of the frame; a change triggers a status bar redraw.
     */
    private long previousScore;
    /**
     * stickyPaddle at the start of the frame; losing stickiness during the frame releases held
     * balls.
     */
    private boolean wasSticky;
    /**
     * Current aiming angle in Q10 degrees, swept back and forth while balls wait.
     */
    private int angle;
    /**
     * Width of the aiming arc, 150 degrees in Q10, centred on 90.
     */
    private static final int arcRange = (180 << 10) - (SPIN_ANGLE_MIN << 1);
    /**
     * Banked bricks per type, spent in the upgrade shop and kept in the BRICKS record store.
     */
    private long[] brickCounts;
    /**
     * Six garage tuning slots: Q10 percentages for top speed, acceleration, glide, brake and spin,
     * then a flag where 0 selects position-based bounces.
     */
    private int[] garageSettings;
    /**
     * Factory values for garageSettings, also used when loading fails.
     */
    private static final int[] DEFAULT_SETTINGS = new int[]{100 << 10, 100 << 10, 80 << 10, 100 << 10, 90 << 10, 1};
    /**
     * Bounds for each garage slot; the spin slot alone can go negative, down to -200 percent.
     */
    private int[] garageMinimums;
    private int[] garageMaximums;
    /**
     * 0.5 in Q10 (512).
     */
    private static final int HOLD_ACCELERATION = (1 << 10) / 2;
    /**
     * Q10 amount the held-key change grows per frame on the setup and garage screens.
     */
    private static int holdAcceleration;
    /**
     * Current held-key change per frame, in Q10; its sign gives the direction.
     */
    private int holdSpeed;
    /**
     * Whether the focused upgrade can be bought this frame; paint also shows the buy overlay while
     * it is set.
     */
    private boolean canBuyUpgrade;
    /**
     * Balls launched per volley, chosen on the setup screen.
     */
    private int ballsPerVolley;
    /**
     * Selected setup row and its value in Q10 while a key is held.
     */
    private int setupRow;
    private int setupValueFixed;
    /**
     * Frames since the level choice changed; the preview reloads once this reaches 1.
     */
    private int framesSinceChange;
    private boolean previewLoaded;
    /**
     * Damage dealt per hit: 1 normally, 500 after the fireball item.
     */
    private int ballDamage;
    /**
     * Paddle power-ups; stickyPaddle catches balls and laserPaddle fires shots.
     */
    private boolean stickyPaddle;
    private boolean laserPaddle;
    /**
     * Frames spent on the game over screen.
     */
    private int gameOverFrames;
    /**
     * Achievements completed during the last evaluation, read by the unlocked screen.
     */
    private boolean[] newlyUnlocked;
    /**
     * Scratch buffer that getString copies a string into, and the length of that string.
     */
    private static char[] charBuffer;
    private static int charCount;
    /**
     * Blinking greys recomputed by each update, half a cycle out of phase with each other.
     */
    private static int highlightColor;
    private static int accentColor;
    /**
     * Set while the pause screen is up, so a second pause request cannot overwrite the saved
     * screen.
     */
    protected static boolean suspended;
    /**
     * Commands and screens saved by enterPauseScreen for restoreScreenState.
     */
    private Command savedLeftCommand;
    private Command savedBackCommand;
    private int savedScreenState;
    private int savedNextState;
    /**
     * Whether the pause came from the player; the pause screen then offers save and quit.
     */
    protected boolean pausedByPlayer;
    /**
     * Confirmation pending on the pause screen.
     */
    private boolean confirmingExit;
    private boolean confirmingQuit;
    /**
     * Q10 scale of the level banner, running from -1024 through 0 up to 1024.
     */
    private int bannerScale;
    /**
     * Set while the level summary screen is shown.
     */
    private boolean summaryShown;
    /**
     * Time on the ad screen, summed from frameDelayMillis.
     */
    private long adScreenTime;
    private Ad currentAd;
    /**
     * Size of the current ad as it reports it.
     */
    private int adWidth;
    private int adHeight;
    /**
     * Whether the continue command has been added on the ad screen.
     */
    private boolean continueShown;
    /**
     * Scroll offsets of the details screen and the content size measured while painting it.
     */
    private int detailsScrollY;
    private int detailsScrollX;
    private int contentHeight;
    private int contentWidth;
    /**
     * Drives the banner in state 11: true waits for fire at full size, false grows from the
     * negative scale toward 0.
     */
    private boolean firstRun;
    /**
     * Board background colour and cell shadow colour.
     */
    private static int backgroundColor;
    private static int shadowColor;
    /**
     * Pre-rendered cell strips by type, and the map from hit points to a strip row.
     */
    private Image[] cellImages;
    private int[] imageIndexMap;
    /**
     * One saved clip rectangle; saveClip and restoreClip pairs therefore cannot nest.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Three ball images; ballDamage selects one in drawBall.
     */
    private Image[] ballImages;
    /**
     * Largest ball y in Q10, used to keep the view above the balls and to allow climbing.
     */
    private int lowestBallY;
    /**
     * String ids naming the four upgrades.
     */
    private static final int[] labelIds;
    /**
     * Brick cost of the next level of each upgrade: base cost times (level + 1).
     */
    private static int[][] upgradeCosts;
    /**
     * Base brick cost per upgrade (row) and brick type (column).
     */
    private static final int[][] BASE_UPGRADE_COSTS;
    /**
     * Upgrade shop scroll, focused entry (-1 for the summary) and lowest allowed scroll value.
     */
    private int shopScrollY;
    private int focusIndex;
    private int shopScrollMin;
    /**
     * String ids of the six garage slots.
     */
    private int[] slotLabelIds;
    /**
     * Selected garage row and the list scroll offset shared by the garage and setup screens.
     */
    private int focusedRow;
    private int listScrollY;
    /**
     * Game over wipe state: started flag, cells drawn, cells per frame, filled cells, width and
     * rows to fill, spiral cursor and fill mode.
     */
    private boolean wipeStarted;
    private int cellsDrawn;
    private int cellsPerFrame;
    private boolean[][] wipeFilled;
    private int gridWidth;
    private int firstFreeRow;
    private int cursorX;
    private int cursorY;
    private int moveMode;
    /**
     * Held flags follow the key; pressed flags latch a press until resetInput clears them at the
     * end of update.
     */
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean anyKeyPressed = false;
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean firePressed = false;
    /**
     * Latched command flags set by handleCommand and cleared by resetInput.
     */
    private static boolean backCmdPressed = false;
    private static boolean saveCmdPressed = false;
    private static boolean quitCmdPressed = false;
    private static boolean testCmdPressed = false;
    private static boolean detailsCmdPressed = false;
    private static boolean cancelCmdPressed = false;
    private static boolean pauseCmdPressed = false;
    private static boolean yesCmdPressed = false;
    private static boolean soundOnCmdPressed = false;
    private static boolean soundOffCmdPressed = false;
    private static boolean continueCmdPressed = false;
    private static boolean nextAdCmdPressed = false;
    /**
     * Strip image of the ten digits and the separator, with each glyph's width and x offset in the
     * strip.
     */
    private static Image digitImage = null;
    private static int[] digitWidths = null;
    private static int[] digitOffsets = null;
    /**
     * Digits of the number being measured or drawn, lowest first; shared by measureNumber and
     * drawNumber.
     */
    private static int[] digitBuffer = new int[10];
    /**
     * High score table of 100 rows: [0] level reached and [1] score, sorted by score from highest.
     */
    private long[][] scoreTable;
    /**
     * High score screen state: Q10 first row, rows that fit, Q10 scroll speed, Q10 horizontal
     * offset and the measured overflow width.
     */
    private int scoreListTop;
    private int visibleScoreRows;
    private int scoreScrollSpeed;
    private int scoreScrollX;
    private int overflowWidth;
    /**
     * Rank of the newest score, struck through in the list.
     */
    private int newScoreRank;
    /**
     * Achievement data for 17 entries: progress toward each goal, this game's stats, name ids,
     * goals, which upgrade each rewards, reward sizes and completion.
     */
    private long[] achievementProgress;
    private long[] gameStats;
    private int[] achievementLabelIds;
    private long[] achievementGoals;
    private int[] achievementUpgrade;
    private long[] achievementRewards;
    private boolean[] achievementDone;
    /**
     * Help screen scroll limits and position.
     */
    private int maxOffsetX;
    private int maxOffsetY;
    private int cameraX;
    private int cameraY;
    /**
     * Achievements screen size measured while painting, used to clamp its scroll.
     */
    private int achievementsWidth;
    private int achievementsHeight;
    private int labelX;
    private int listIndex;
    private int maxColumnWidth;
    private int achievementsScrollX;
    private int achievementsScrollY;
    /**
     * Unlocked screen scroll offsets.
     */
    private int menuScrollX;
    private int menuScrollY;
    /**
     * Each loading step sets its flag so state 0 moves on to the next step.
     */
    private static boolean garageLoaded = false;
    private static boolean setupLoaded = false;
    private static boolean bricksLoaded = false;
    private static boolean statsLoaded = false;
    private static boolean scoresLoaded = false;
    private static boolean upgradesLoaded = false;
    /**
     * Saved run rows: 0 score (-1 when none), 1 lives, 2 level, 3 Q10 paddle width, 4 balls per
     * volley, 5 and 6 streaks, 7 the game stats.
     */
    private long[][] savedGame;
    /**
     * Flag for the second-to-last loading step.
     */
    private boolean soundInitDone;
    /**
     * Milliseconds the exit screen waits, and when it first showed (-1 before that).
     */
    private int idleLimit;
    private long idleStart;
    
    // Removes an entry by moving the last entry into its slot.
    private void removeItem(final int index) {
        // The last entry overwrites this slot, so item order is not kept; updateWorld walks items
        // from the end, so the moved entry has already been handled this frame.
        this.itemTypes[index] = this.itemTypes[this.itemCount - 1];
        this.itemXPositions[index] = this.itemXPositions[this.itemCount - 1];
        this.itemYPositions[index] = this.itemYPositions[this.itemCount - 1];
        this.itemVelY[index] = this.itemVelY[this.itemCount - 1];
        this.itemCount--;
    }
    
    /**
     * Builds the shared tile strip and resets the item pool to 30 empty slots; it must run after
     * ballWidthPx, ballHeightPx, font and colorCount are set, because all of them size or style
     * the strip.
     */
    private void createItemSprites() {
        // Sprite size is 2.5 times the ball size; integer division truncates, so a ballWidthPx of
        // 9 gives 45 / 2 = 22 pixels.
        this.spriteWidth = GameCanvas2.ballWidthPx * 5 / 2;
        this.spriteHeight = GameCanvas2.ballHeightPx * 5 / 2;
        // The item arrays are parallel and share itemCount as their fill level; all four must stay
        // the same length, since removeItem indexes them together.
        this.itemTypes = new int[30];
        this.itemCount = 0;
        this.itemXPositions = new int[30];
        this.itemYPositions = new int[30];
        this.itemVelY = new int[30];
        // The strip is one sprite wide per item type and two sprites high; row 0 has a black frame
        // and row 1 a coloured frame, and paintScene alternates the rows to blink.
        final Graphics graphics = (GameCanvas2.itemSprites = Image.createImage(this.spriteWidth * this.colorCount, this.spriteHeight << 1)).getGraphics();
        graphics.setFont(this.font);
        // Frame thickness is half the ball width but at least 1, so tiny screens still show a
        // frame.
        final int border = Math.max(1, GameCanvas2.ballWidthPx / 2);
        for (int i = 0; i < this.colorCount; ++i) {
            final int color = GameCanvas2.PALETTE[i];
            graphics.setColor(0);
            graphics.fillRect(i * this.spriteWidth, 0, this.spriteWidth, this.spriteHeight);
            graphics.setColor(color);
            graphics.fillRect(i * this.spriteWidth + border, border, this.spriteWidth - (border << 1), this.spriteHeight - (border << 1));
            // The first two palette entries, the two bad items, get a dark red frame in the second
            // row and every other color a white frame.
            if (i < 2) {
                graphics.setColor(8912896);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(i * this.spriteWidth, this.spriteHeight, this.spriteWidth, this.spriteHeight);
            graphics.setColor(color);
            graphics.fillRect(i * this.spriteWidth + border, this.spriteHeight + border, this.spriteWidth - (border << 1), this.spriteHeight - (border << 1));
        }
    }
    
    // Fixed-point helpers: values carry 10 fractional bits.
    protected static int toFixed(final int value) {
        return value << 10;
    }
    
    protected static long toFixedLong(final long value) {
        return value << 10;
    }
    
    /**
     * Shifts by 20, the scale of a product of two Q10 values, as in the per-frame-squared
     * constants of applyFrameRate.
     */
    protected static long toFixedWide(final long value) {
        return value << 20;
    }
    
    /**
     * An arithmetic shift floors, so a Q10 value of -1 gives -1 rather than 0.
     */
    private static int fromFixed(final int value) {
        return value >> 10;
    }
    
    /**
     * Adds half (512) before shifting, rounding to nearest: 1536 (1.5) gives 2 and 1535 gives 1.
     */
    protected static int fromFixedRounded(final int value) {
        return value + 512 >> 10;
    }
    
    /**
     * Undoes toFixedWide, flooring like fromFixed.
     */
    protected static long fromFixedWide(final long value) {
        return value >> 20;
    }
    
    static {
        // Setup defaults and minimums are the same: 3 lives, 0 extra width, 1 ball per volley,
        // level 1.
        SETUP_DEFAULTS = new int[] { 3, 0, 1, 1 };
        MAX_UPGRADE_LEVELS = new int[] { 399, 16, 63, 213 };
        SETUP_MINIMUMS = new int[] { 3, 0, 1, 1 };
        itemKinds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        ITEM_WEIGHTS = new int[] { 25, 25, 21, 8, 7, 4, 4, 3, 3 };
        ITEM_POINTS = new int[] { 200, 200, 10, 10, 10, 500, 500, 500, 300 };
        PALETTE = new int[] { 16711680, 0, 255, 34816, 16777215, 10066329, 2293504, 16755200, 16711935 };
        // Brick types 0 and 5 never drop an item; type 6 always does.
        dropChances = new int[] { 0, 20, 30, 40, 50, 0, 100, 80, 60 };
        // Walls (type 5) score nothing because they are never destroyed.
        brickPoints = new int[] { 0, 100, 300, 1000, 2000, 0, 5000, 10000, 4000 };
        // Hit points per type; type 7 takes twelve hits and type 8 six, and type 8 also regrows.
        brickHealth = new int[] { 0, 1, 2, 4, 8, 255, 1, 12, 6 };
        palettePrimary = new int[] { 0, 16759739, 13434811, 12303359, 12320767, 16777147, 0, 0, 16759807 };
        paletteSecondary = new int[] { 0, 16737894, 13434726, 6711039, 6750207, 16777028, 0, 0, 16738047 };
        paletteTertiary = new int[] { 0, 16711680, 65280, 255, 65535, 16776960, 65280, 0, 16711935 };
        paletteQuaternary = new int[] { 0, 13369344, 52224, 204, 52428, 13421568, 65280, 0, 13369548 };
        paletteQuinary = new int[] { 0, 8912896, 34816, 136, 34952, 8947712, 65280, 0, 8913032 };
        // Screen size and centre stay -1 until the first constructor reads them from the canvas.
        GameCanvas2.screenWidth = -1;
        GameCanvas2.screenHeight = -1;
        GameCanvas2.centerX = -1;
        GameCanvas2.centerY = -1;
        GameCanvas2.allStrings = null;
        GameCanvas2.menuItems = new int[] { 91, 22, 21, 93, 94, 15, 92 };
        GameCanvas2.frameDelayMillis = 0L;
        // The game starts at the slowest allowed rate, 7000 thousandths, and applyFrameRate(7000)
        // is applied again when loading ends.
        GameCanvas2.frameRateMilli = 7000L;
        GameCanvas2.speedDivisor = 9;
        GameCanvas2.framesPerSecond = 7;
        GameCanvas2.blinkFrames = 8;
        GameCanvas2.blinkPeriod = 16;
        GameCanvas2.fadeStep = 32;
        GameCanvas2.baseSpeed = 2 << 10;
        GameCanvas2.scrollSpeed = 0;
        GameCanvas2.paddleImageReady = false;
        GameCanvas2.positionalBounce = false;
        GameCanvas2.charBuffer = new char[256];
        GameCanvas2.charCount = 0;
        GameCanvas2.suspended = false;
        GameCanvas2.backgroundColor = 21760;
        GameCanvas2.shadowColor = 13056;
        labelIds = new int[] { 33, 34, 35, 36 };
        // Base costs per upgrade (rows) and brick type (columns 0 to 8); a zero means that brick
        // type is not needed.
        BASE_UPGRADE_COSTS = new int[][] { { 0, 2, 1, 0, 0, 0, 0, 0, 0 }, { 0, 10, 10, 20, 30, 0, 0, 0, 25 }, { 0, 100, 100, 100, 100, 0, 100, 15, 10 }, { 0, 0, 0, 2, 2, 0, 1, 0, 0 } };
        digitBuffer = new int[10];
        GameCanvas2.garageLoaded = false;
        GameCanvas2.setupLoaded = false;
        GameCanvas2.bricksLoaded = false;
        GameCanvas2.statsLoaded = false;
        GameCanvas2.scoresLoaded = false;
        GameCanvas2.upgradesLoaded = false;
    }


    /**
     * Sets up fixed-size buffers, tables and commands, reads the screen size from gameCanvas and
     * calls computeLayout last. Nothing is read from record stores or resource files here; state 0
     * of update does that one step per frame.
     */
    protected GameCanvas2(GameCanvas gameCanvas) {
        // Placeholder paddle sizes in Q10 (2 << 10 is 2.0); computeLayout sets the real ones at the
        // end of the constructor.
        panelWidthFixed = 2 << 10;
        panelHalfFixed = panelWidthFixed / 2;
        paddleHeightFixed = 1024;
        ballCount = 0;
        lives = 0;
        launchCount = 0;
        menuIndex = 0;
        nextState = -1;
        running = false;
        loadProgress = 0;
        unlockedAtStart = false;
        adListener = null;
        dataLoaded = false;
        chunkIndex = 0;
        splashFrames = 15;
        pendingBalls = new int[64];
        messageTimer = 0;
        itemMessageId = 0;
        paletteIndex = 0;
        // 450 slots, one per board cell, since cellIndex keeps each cell in the active list at
        // most once.
        activeCol = new int[450];
        activeRow = new int[450];
        activeLife = new int[450];
        activeTimer = new int[450];
        activeCount = 0;
        // Up to 19 brick hits can be recorded in one collision pass.
        hitCol = new int[19];
        hitRow = new int[19];
        hitX = new int[19];
        hitY = new int[19];
        hitFlipX = new boolean[19];
        hitFlipY = new boolean[19];
        hitStepX = new int[19];
        hitStepY = new int[19];
        hitTime = new int[19];
        // 512 candidate slots, more than the 450 board cells, so one sweep cannot overflow them.
        candidateCells = new int[512];
        viewTop = 0;
        viewBottom = 0;
        firstStrip = 0;
        lastStrip = 0;
        autoScrollY = 0;
        autoScrollPause = 0;
        currentLevel = 0;
        levelCleared = false;
        paddleVelX = 0;
        paddleTargetY = 0;
        leftWallCells = 1;
        rightWallCells = 1;
        volleySize = 0;
        wasSticky = false;
        angle = 30;
        brickCounts = new long[9];
        garageSettings = new int[6];
        // Garage bounds: minimums are 0 except spin at -200 percent; maximums are 300, 300, 100,
        // 500 and 200 percent in Q10, and 1 for the bounce flag.
        int[] minValues = new int[6];
        minValues[4] = -200 << 10;
        garageMinimums = minValues;
        int[] maxValues = new int[6];
        maxValues[0] = 300 << 10;
        maxValues[1] = 300 << 10;
        maxValues[2] = 100 << 10;
        maxValues[3] = 500 << 10;
        maxValues[4] = 200 << 10;
        maxValues[5] = 1;
        garageMaximums = maxValues;
        holdSpeed = 0;
        canBuyUpgrade = false;
        ballsPerVolley = 1;
        setupRow = 0;
        setupValueFixed = 0;
        framesSinceChange = 0;
        previewLoaded = false;
        ballDamage = 1;
        stickyPaddle = false;
        gameOverFrames = 0;
        // 99 flags, more than the 17 achievements, so loops bounded by gameStats.length stay in
        // range.
        newlyUnlocked = new boolean[99];
        savedLeftCommand = null;
        savedBackCommand = null;
        savedScreenState = 0;
        savedNextState = 0;
        pausedByPlayer = false;
        confirmingExit = false;
        confirmingQuit = false;
        bannerScale = 0;
        summaryShown = false;
        adScreenTime = 0L;
        adWidth = 0;
        adHeight = 0;
        continueShown = false;
        detailsScrollY = 0;
        detailsScrollX = 0;
        firstRun = true;
        savedClipX = 0;
        shopScrollY = 0;
        focusIndex = -1;
        shopScrollMin = 1000;
        slotLabelIds = new int[]{23, 24, 25, 26, 27, 28};
        focusedRow = 0;
        listScrollY = 0;
        wipeStarted = false;
        // Same 30 by 15 shape as the board.
        wipeFilled = new boolean[30][15];
        scoreTable = new long[100][2];
        scoreListTop = 0;
        visibleScoreRows = 0;
        scoreScrollSpeed = 0;
        scoreScrollX = 0;
        overflowWidth = 0;
        newScoreRank = 0;
        // Seventeen achievements; goals, rewards and rewardUpgrade share this index, which also
        // matches gameStats.
        achievementLabelIds = new int[]{65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
        long[] thresholds = new long[17];
        // Goals are compared with the summed gameStats of the same index: entry 0 counts play time
        // in milliseconds, so 10800000 is three hours, and entry 11 counts rows climbed in Q10,
        // hence its shift.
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
        achievementGoals = thresholds;
        // Index into upgradeLevels that each achievement raises; entries left unset reward upgrade
        // 0.
        int[] rewardUpgrade = new int[17];
        rewardUpgrade[0] = 3;
        rewardUpgrade[1] = 3;
        rewardUpgrade[2] = 3;
        rewardUpgrade[3] = 2;
        rewardUpgrade[4] = 1;
        rewardUpgrade[5] = 1;
        rewardUpgrade[8] = 2;
        rewardUpgrade[10] = 1;
        rewardUpgrade[11] = 3;
        rewardUpgrade[12] = 3;
        rewardUpgrade[13] = 2;
        rewardUpgrade[14] = 2;
        rewardUpgrade[15] = 3;
        achievementUpgrade = rewardUpgrade;
        // Levels added to that upgrade when each achievement first completes.
        achievementRewards = new long[]{30L, 10L, 30L, 10L, 2L, 2L, 10L, 30L, 1L, 20L, 2L, 20L, 15L, 1L, 1L, 30L, 20L};
        maxOffsetX = 0;
        maxOffsetY = 0;
        cameraX = 0;
        cameraY = 0;
        // screenWidth is assigned further down in this constructor, so this reads the static value
        // from before; paint state 23 raises the width to at least the screen width anyway.
        achievementsWidth = screenWidth;
        achievementsHeight = 0;
        labelX = 0;
        listIndex = 0;
        maxColumnWidth = 0;
        achievementsScrollX = 0;
        achievementsScrollY = 0;
        menuScrollX = 0;
        menuScrollY = 0;
        soundInitDone = false;
        idleLimit = 3000;
        idleStart = -1L;
        // Seeded from the clock; randomIndex uses it for item drops and the game over wipe.
        random = new Random(System.currentTimeMillis());
        // screenHeight comes from getGameHeight, so the play area can be shorter than the display.
        screenWidth = gameCanvas.getScreenWidth();
        centerY = (screenHeight = gameCanvas.getGameHeight()) / 2;
        centerX = screenWidth / 2;
        // Command type 4 is OK and 7 is EXIT in MIDP; setCommands uses the type to decide which
        // slot a command takes.
        cmdQuit = new Command("Quit", 4, 1);
        cmdHelp = new Command("Help", 4, 1);
        cmdTest = new Command("Test", 4, 1);
        cmdDetails = new Command("Details", 4, 1);
        rewardsCommand = new Command("Rewards", 4, 1);
        totalsCommand = new Command("Totals", 4, 1);
        cmdCancel = new Command("Cancel", 4, 1);
        cmdSoundOnOk = new Command("Snd:ON", 4, 1);
        cmdSoundOffOk = new Command("Snd:OFF", 4, 1);
        cmdContinue = new Command("Continue", 4, 1);
        cmdSave = new Command("Save", 7, 2);
        cmdBack = new Command("Back", 7, 2);
        retryCommand = new Command("Retry", 7, 2);
        powerUpCommand = new Command("PowerUp", 7, 2);
        cmdPause = new Command("Pause", 7, 2);
        cmdYes = new Command("Yes", 7, 2);
        cmdSoundOnExit = new Command("Snd:ON", 7, 2);
        cmdSoundOffExit = new Command("Snd:OFF", 7, 2);
        cmdNextAd = new Command("next", 7, 2);
        leftCommand = null;
        backCommand = null;
        stateChanged = false;
        nextState = 0;
        screenState = 0;
        canvas = gameCanvas;
        frameCounter = 0;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        cellHealth = new int[30][15];
        cellState = new int[30][15];
        cellRevealed = new boolean[30][15];
        cellIndex = new int[30][15];
        // Up to 64 balls; the duplicate-balls item stops adding once ballCount reaches 64.
        ballX = new int[64];
        ballY = new int[64];
        ballVelX = new int[64];
        ballVelY = new int[64];
        spinAngle = new int[64];
        spinRate = new int[64];
        ballBounceSpeed = new int[64];
        spinRemaining = new int[64];
        ballStepX = new int[64];
        ballStepY = new int[64];
        ballHeld = new boolean[64];
        heldOffset = new int[64];
        ballIdleFrames = new int[64];
        ballBrickCombo = new int[64];
        ballPaddleCombo = new int[64];
        ballHitSinceBounce = new boolean[64];
        ballCount = 0;
        // 16 and 31 entries, one more than the columns and rows, for the far edges.
        columnX = new int[16];
        rowY = new int[31];
        cellEdgeX = new int[16];
        cellEdgeY = new int[31];
        // Eight shot slots.
        shotX = new int[8];
        shotY = new int[8];
        shotCount = 0;
        // each kind appears in the pool as many times as its weight
        itemKindPool = new int[100];
        int poolIndex = 0;
        for (int kind = 0; kind < ITEM_WEIGHTS.length; kind++) {
            for (int count = 0; count < ITEM_WEIGHTS[kind]; count++) {
                itemKindPool[poolIndex] = kind;
                poolIndex++;
            }
        }
        // upgradeLevels is still all zero here, so every cost starts at its base value;
        // loadUpgrades recomputes the costs later.
        upgradeCosts = new int[BASE_UPGRADE_COSTS.length][BASE_UPGRADE_COSTS[0].length];
        for (int row = 0; row < BASE_UPGRADE_COSTS.length; row++) {
            recalcUpgradeCosts(row);
        }
        for (int index = 0; index < setupValues.length; index++) {
            setupValues[index] = SETUP_DEFAULTS[index];
        }
        try {
            // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
            font = Font.getFont(0, 0, 8);
        } catch (Exception e) {
            font = Font.getDefaultFont();
        }
        lineHeight = font.getHeight();
        fontHalfHeight = lineHeight / 2;
        canvas.setDrawFont(font);
        // Empty high score table until loadScores fills it.
        for (int index = 0; index < 100; index++) {
            scoreTable[index][0] = 0L;
            scoreTable[index][1] = 0L;
        }
        for (int index = 0; index < DEFAULT_SETTINGS.length; index++) {
            garageSettings[index] = DEFAULT_SETTINGS[index];
        }
        // computeLayout runs last, once the tables, the font and the default settings are in place.
        computeLayout();
    }


    // Recomputes the per-frame speeds and accelerations (Q10 fixed point) for the given frame rate.
    private static void applyFrameRate(long rate) {
        // Example at 25 frames per second: rate 25000 gives frameDelayMillis 40, fps 25600 in Q10,
        // framesPerSecond 25, blinkFrames 25, fadeStep 10 and blinkPeriod 50.
        frameRateMilli = Math.max(Math.min(rate, 60000L), 7000L);
        frameDelayMillis = 1000000L / frameRateMilli;
        // The canvas timing is reset before the new frame period is set.
        canvas.resetTiming();
        canvas.setTiming(frameDelayMillis, frameRateMilli);
        // fps is frames per second in Q10; each speed below is a per-second value times a cell
        // size, shifted up by 10 and divided by fps.
        long fps = (frameRateMilli << 10) / 1000L;
        blinkFrames = ((framesPerSecond = (int) ((frameRateMilli + 500L) / 1000L)) << 1) / 2;
        fadeStep = 255 / blinkFrames;
        blinkPeriod = blinkFrames << 1;
        // With 13-pixel cells at 25 frames per second: 6 cells/s * 13 px / 25 = 3.12 px per frame,
        // stored as 3194.
        baseSpeed = (int) (((long) (BALL_SPEED * cellWidth) << 10) / fps);
        // At 25 frames per second a third of a second is about 8.3 frames, split into 5 steps that
        // truncate to 1 frame each; Math.max keeps the step at least 1.
        shortStepFrames = ((int) ((stepDuration * fps) >> 10) / 5) >> 10;
        longStepFrames = (shortStepFrames = Math.max(1, shortStepFrames)) * 5;
        // Accelerations divide by fps squared, which is why the shift is 20: 25 cells/s² with
        // 13-pixel cells at 25 frames per second gives 532, about 0.52 px per frame squared.
        paddleAccel = (int) (((long) ((PADDLE_ACCEL * cellWidthFixed) >> 10) << 20) / (fps * fps));
        paddleGlide = (int) (((long) ((PADDLE_GLIDE * cellWidthFixed) >> 10) << 20) / (fps * fps));
        climbSpeed = (int) (((long) (CLIMB_SPEED * cellHeight) << 10) / fps);
        // The per-frame paddle acceleration is multiplied back by fps and by two. The shifts cancel
        // the Q10 scale of fps, so the paddle reaches its top speed after two seconds.
        paddleMaxSpeed = (int) (((paddleAccel * fps << 2) / 2L) >> 10);
        // maxBallSpeed at 25 frames per second with 13-pixel cells is 169 / 25 = 6.76 px per frame
        // (6922); its square is kept for advanceBall.
        maxBallSpeedSquared = (maxBallSpeed = (int) (((long) (MAX_SPEED * cellWidth) << 10) / fps)) * maxBallSpeed;
        // 90 degrees per second at 25 frames per second is 3.6 degrees per frame, 3686 in Q10.
        spinStrength = (int) (((long) DRIFT_RATE << 10) / fps);
        ballAcceleration = (int) (((long) (BALL_ACCELERATION * cellWidth) << 10) / fps);
        shotSpeed = (int) (((long) (SHOT_SPEED * cellHeight) << 10) / fps);
        // Gravity is per frame squared like the paddle values: 130 px/s² at 25 frames per second
        // gives 213, about 0.21 px per frame squared.
        itemGravity = (int) (((long) (ITEM_GRAVITY * cellWidth) << 20) / (fps * fps));
        // Half a unit per second squared; at 25 frames per second this is 20, so a held key gains
        // 0.02 units per frame each frame.
        holdAcceleration = (int) (((long) HOLD_ACCELERATION << 10) / fps);
        // The demo scroll speed goes back to the base speed whenever the frame rate is applied.
        scrollSpeed = baseSpeed;
        // Two seconds of frames: 2048 * 25600 >> 20 is 50 at 25 frames per second.
        bombDelay = (int) ((FLASH_DURATION * fps) >> 20);
    }


    /**
     * Queues a screen; update switches at the start of its next call, and a later call in the same
     * frame replaces an earlier one.
     */
    private void changeState(int state) {
        this.nextState = state;
        stateChanged = true;
    }


    /**
     * Cells are indexed [row][column]. A type of zero or less makes an empty cell with timer -1.
     * Type 5 is never counted in bricksLeft. Types 6, 7 and 8, and any cell whose flag is false, are
     * never counted in bricksToClear.
     */
    private void setCell(int column, int row, int type, boolean flag) {
        if (type > 0) {
            cellState[row][column] = type;
            cellRevealed[row][column] = flag;
            // The timer starts from the per-type count, so type must be a valid index into
            // brickHealth.
            cellHealth[row][column] = brickHealth[type];
            if (type != 5) {
                if (type != 8 && type != 7 && type != 6 && flag) {
                    bricksToClear++;
                }
                bricksLeft++;
            }
        } else {
            cellState[row][column] = -1;
            cellRevealed[row][column] = true;
            cellHealth[row][column] = -1;
        }
    }


    /**
     * Empties every cell, drops the active repaint list and zeroes both brick counters, but leaves
     * the tile images untouched; initBoard repaints them.
     */
    private void clearGrid() {
        for (int column = 0; column < 15; column++) {
            for (int row = 0; row < 30; row++) {
                cellState[row][column] = -1;
                cellHealth[row][column] = 0;
                cellIndex[row][column] = -1;
                cellRevealed[row][column] = true;
            }
        }
        bricksLeft = 0;
        bricksToClear = 0;
        activeCount = 0;
    }


    /**
     * Appends a ball with the given Q10 position and velocity, with spin, combo and step state
     * zeroed. It writes at index ballCount without a bounds check, and the arrays hold 64.
     */
    private void addBall(int x, int y, int velX, int velY, boolean held, int offset) {
        ballY[ballCount] = y;
        ballX[ballCount] = x;
        ballVelX[ballCount] = velX;
        ballVelY[ballCount] = velY;
        spinRate[ballCount] = 0;
        ballBounceSpeed[ballCount] = 0;
        spinAngle[ballCount] = 0;
        spinRemaining[ballCount] = 0;
        ballIdleFrames[ballCount] = 0;
        ballHeld[ballCount] = held;
        heldOffset[ballCount] = offset;
        ballStepX[ballCount] = 0;
        ballStepY[ballCount] = 0;
        ballBrickCombo[ballCount] = 0;
        ballPaddleCombo[ballCount] = 0;
        ballHitSinceBounce[ballCount] = false;
        ballCount++;
    }


    // Removes a ball by moving the last one into its slot.
    private void removeBall(int index) {
        // Order is not kept; updateBalls walks balls from the end, and its pending list fix-up
        // follows the moved ball to its new index.
        ballX[index] = ballX[ballCount - 1];
        ballY[index] = ballY[ballCount - 1];
        ballVelX[index] = ballVelX[ballCount - 1];
        ballVelY[index] = ballVelY[ballCount - 1];
        ballStepX[index] = ballStepX[ballCount - 1];
        ballStepY[index] = ballStepY[ballCount - 1];
        ballHeld[index] = ballHeld[ballCount - 1];
        heldOffset[index] = heldOffset[ballCount - 1];
        spinRate[index] = spinRate[ballCount - 1];
        ballBounceSpeed[index] = ballBounceSpeed[ballCount - 1];
        spinRemaining[index] = spinRemaining[ballCount - 1];
        spinAngle[index] = spinAngle[ballCount - 1];
        ballIdleFrames[index] = ballIdleFrames[ballCount - 1];
        ballBrickCombo[index] = ballBrickCombo[ballCount - 1];
        ballPaddleCombo[index] = ballPaddleCombo[ballCount - 1];
        ballHitSinceBounce[index] = ballHitSinceBounce[ballCount - 1];
        ballCount--;
    }


    /**
     * Copies a level's rows from levelTiles into the grid through setCell, shifted one column
     * right and one row down so the walls of column 0 and row 0 fit around them. Example: a level
     * of three rows starting at tile row 5 reads tiles 65 to 103 into grid rows 1 to 3. The
     * level's tiles must already have been decoded by readLevelChunk.
     */
    private void loadLevelRows(int levelIndex) {
        int rowOffset = levelOffsets[levelIndex];
        int cellCount = (levelSizes[levelIndex] - 1) * 13;
        int first = rowOffset * 13;
        int last = first + (cellCount - 1);
        for (int cell = first; cell <= last; cell++) {
            int row = cell / 13;
            setCell(cell % 13 + 1, row - rowOffset + 1, levelTiles[cell], levelTileFlags[cell]);
        }
    }


    /**
     * Builds the board for a level: -1 is the test board with only walls, 0 the demo board with a
     * closed bottom and four balls already moving, and other values a real level with walls on
     * three sides. initBoard then repaints everything.
     */
    private void loadLevel(int levelIndex) {
        clearGrid();
        ballCount = 0;
        // Test board: walls only, lives and bricksToClear too large to run out, and three balls
        // waiting to launch.
        if (levelIndex == -1) {
            for (int column = 0; column < 15; column++) {
                setCell(column, 0, 5, true);
            }
            for (int row = 1; row < 30; row++) {
                setCell(0, row, 5, true);
                setCell(14, row, 5, true);
            }
            // 9999 keeps the test board from ever counting as cleared.
            bricksToClear = 9999;
            paddleY = 19 * cellHeightFixed;
            countRowEdges(19);
            launchCount = 3;
            lives = 9999;
            setCommands(cmdBack, null);
        } else {
            loadLevelRows(levelIndex);
            for (int column = 0; column < 15; column++) {
                setCell(column, 0, 5, true);
            }
            for (int row = 1; row < 30; row++) {
                setCell(0, row, 5, true);
                setCell(14, row, 5, true);
            }
            int rows = levelSizes[levelIndex] - 1;
            paddleY = rows * cellHeightFixed;
            levelStartY = paddleY;
            countRowEdges(rows);
            // Level 0 is the board behind the main menu; the bottom wall keeps its balls bouncing
            // forever, since the menu does not test the paddle.
            if (levelIndex == 0) {
                for (int column = 0; column < 15; column++) {
                    setCell(column, 29, 5, true);
                }
                // the first level starts with balls fanned out from the bottom centre
                launchCount = 4;
                int angle = 30 << 10;
                // Four balls 90 degrees apart, starting at 30 degrees: 30, 120, 210 and 300.
                int angleStep = (360 << 10) / launchCount;
                int startX = boardCenterX - ballHalfWidth;
                int startY = boardHeightFixed - (cellHeightFixed << 2);
                paddleY = boardHeightFixed - cellHeightFixed;
                for (int ball = 0; ball < launchCount; ball++) {
                    // The sine and cosine are treated as Q10 here, so the shift leaves each
                    // velocity component on the scale of baseSpeed.
                    addBall(startX, startY, (SinTable.lookupOffset(angle) * baseSpeed) >> 10, (SinTable.lookup(angle) * baseSpeed) >> 10, false, 0);
                    angle += angleStep;
                }
                // No balls wait on the paddle; all four are already moving.
                launchCount = 0;
            }
        }
        // Every strip and cell is repainted from the new grid.
        initBoard();
    }


    /**
     * Reads the level file header, the level count, the total row count and one size byte per
     * level, and builds levelOffsets as the running sum of rows. The tiles stay in the open stream
     * for readLevelChunk. Exceptions are swallowed.
     */
    private void readLevelFile() {
        try {
            DataInputStream stream = new DataInputStream(Startup.midlet.getClass().getResourceAsStream("/lvldat4.dat"));
            levelCount = stream.readInt();
            int tileCount = stream.readInt() * 13;
            levelTiles = new byte[tileCount];
            levelTileFlags = new boolean[tileCount];
            levelSizes = new byte[levelCount];
            levelOffsets = new int[levelCount];
            int offset = 0;
            for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
                // The stored byte is the level's row count; one is added so levelSizes holds rows
                // + 1, and every reader subtracts it again.
                levelSizes[levelIndex] = (byte) (stream.readByte() + 1);
                levelOffsets[levelIndex] = offset;
                offset += levelSizes[levelIndex] - 1;
            }
            // the tiles are read later, a few levels at a time
            dataInput = stream;
        } catch (Exception e) {
        }
        // dataLoaded stays false until readLevelChunk has read every level.
        dataLoaded = false;
    }


    // Decodes the tiles of up to ten more levels; each byte holds two 4-bit cells.
    private void readLevelChunk() {
        DataInputStream input = this.dataInput;
        try {
            int levelIndex;
            // At most ten levels per call, so loading spreads over several frames; chunkIndex
            // records where the next call continues.
            for (levelIndex = this.chunkIndex; levelIndex < levelCount && levelIndex < this.chunkIndex + 10; levelIndex++) {
                int cellCount = (levelSizes[levelIndex] - 1) * 13;
                // Two cells per byte, so an odd cell count leaves the last low nibble unused.
                int pairCount = (cellCount + 1) / 2;
                int packed = 0;
                for (int pair = 0; pair < pairCount; pair++) {
                    int cell = pair << 1;
                    int nextCell = cell + 1;
                    int row = cell / 13;
                    int column = cell % 13 + 1;
                    int rowNumber = row + 1;
                    // Every fourth pair starts a new 32-bit word. Near the end only the remaining
                    // bytes are read and packed into the high end of the word, so the file holds
                    // no padding.
                    if (pair % 4 == 0) {
                        if (pair >= pairCount - 3) {
                            packed = 0;
                            for (int byteIndex = 0; byteIndex < pairCount - pair; byteIndex++) {
                                packed |= (0xff & input.readByte()) << (3 - byteIndex << 3);
                            }
                        } else {
                            packed = input.readInt();
                        }
                    }
                    // Picks byte pair % 4 of the word, most significant first; the high nibble is
                    // the even cell and the low nibble the odd one.
                    int value = 0xff & packed >> (3 - pair % 4 << 3);
                    int high = value >> 4;
                    int low = value & 0xf;
                    boolean highFlag = decodeTileFlag(high);
                    boolean lowFlag = decodeTileFlag(low);
                    int highType = decodeTileType(high);
                    int lowType = decodeTileType(low);
                    // Global tile index: the level's first row plus the row within it, times 13,
                    // plus the column; rowNumber and column are one-based here, hence the minus
                    // ones.
                    int index = (rowNumber + levelOffsets[levelIndex] - 1) * 13 + (column - 1);
                    levelTiles[index] = (byte) highType;
                    levelTileFlags[index] = highFlag;
                    if (nextCell < cellCount) {
                        index++;
                        levelTiles[index] = (byte) lowType;
                        levelTileFlags[index] = lowFlag;
                    }
                }
            }
            // Only reached without an exception; a failure leaves chunkIndex unchanged, so the
            // next frame tries from the same level.
            this.chunkIndex = levelIndex;
        } catch (Exception e) {
        }
        // Once every level is read the stream is closed and released.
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
     * Codes 0 to 8 are visible cells of that type and codes 9 to 15 hidden ones, matching
     * decodeTileType.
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
     * Returns to the main menu with the demo board: level 0, paddle centred at the bottom,
     * variable frame rate, and the view scrolled to the paddle.
     */
    private void resetGame() {
        currentLevel = 0;
        paddleY = boardHeightFixed - cellHeightFixed;
        paddleX = boardCenterX - panelHalfFixed;
        canvas.setFixedRate(false);
        // The first menu entry reads Continue when a game is saved (a score of zero or more).
        if (savedGame[0][0] >= 0L) {
            menuItems[0] = 95;
        } else {
            menuItems[0] = 91;
        }
        loadLevel(0);
        changeState(3);
        setCommands(cmdQuit, cmdSoundOffExit);
        drawGrid();
        // The Q10 board height is far beyond any pixel row, so the paddle term inside
        // updateViewport decides the view.
        updateViewport(boardHeightFixed);
    }


    /**
     * Moves every free ball one frame, resolving brick and paddle contacts in up to six passes;
     * checkPaddle enables the paddle check. Balls still pending after six passes are removed and
     * given back for relaunch.
     */
    private void updateBalls(boolean checkPaddle) {
        try {
            int pendingCount = 0;
            // lowestBallY is rebuilt each frame; held balls count at their place on the paddle.
            lowestBallY = 0;
            for (int i = 0; i < ballCount; i++) {
                if (!ballHeld[i]) {
                    pendingBalls[pendingCount] = i;
                    pendingCount++;
                } else {
                    // Held balls sit on the paddle top and get no collision passes.
                    ballY[i] = paddleY - ballHeight;
                    lowestBallY = ballY[i];
                }
            }
            int passes = 0;
            while (pendingCount > 0) {
                // Give up on balls that still collide after too many passes
                if (++passes > 6) {
                    // Removing from the end of pendingBalls keeps the entries still to be removed
                    // valid, apart from the one moved by removeBall, which the inner loop
                    // redirects.
                    for (int j = pendingCount - 1; j >= 0; j--) {
                        removeBall(pendingBalls[j]);
                        // removeBall moved the last ball into the freed index; follow it there.
                        for (int k = 0; k < j; k++) {
                            if (pendingBalls[k] == ballCount) pendingBalls[k] = pendingBalls[j];
                        }
                        launchCount++;
                        // The ball is given back as a waiting launch and its life refunded.
                        lives++;
                    }
                    pendingCount = 0;
                    continue;
                }
                // Backwards, so finishing a ball by moving the last pending entry into its slot
                // skips nothing.
                for (int p = pendingCount - 1; p >= 0; p--) {
                    int ball = pendingBalls[p];
                    boolean collided;
                    if (!ballHeld[ball]) {
                        int left = ballX[ball];
                        int right = left + ballWidth;
                        int top = ballY[ball];
                        int bottom = top + ballHeight;
                        int newLeft = left + ballStepX[ball];
                        int newRight = right + ballStepX[ball];
                        int newTop = top + ballStepY[ball];
                        int newBottom = bottom + ballStepY[ball];
                        // The swept rectangle covers the ball both at the start and at the end of
                        // its remaining step.
                        int sweepLeft = Math.min(left, newLeft);
                        int sweepRight = Math.max(right, newRight);
                        int sweepTop = Math.min(top, newTop);
                        int sweepBottom = Math.max(bottom, newBottom);

                        // Collect the occupied cells covered by the swept rectangle
                        int firstCol = Math.max(sweepLeft / cellWidthFixed, 0);
                        // Columns and rows are clamped to the grid, so a ball partly outside is
                        // tested only against cells inside.
                        int lastCol = Math.min(sweepRight / cellWidthFixed, 14);
                        int firstRow = Math.max(sweepTop / cellHeightFixed, 0);
                        int lastRow = Math.min(sweepBottom / cellHeightFixed, 29);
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
                        // Smallest hit time found so far, in 1/1024 of the remaining step;
                        // 999999999 stands for no hit.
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
                                // Moving right the ball can only meet the cell's left face; a
                                // brick directly to the left covers that face, so a side hit on
                                // this cell is ruled out.
                                if (ballStepX[ball] > 0) {
                                    contactX = cellLeftEdge - ballWidth;
                                    if (col > 0 && cellState[row][col - 1] > 0) {
                                        canHitX = false;
                                    }
                                    // Hit time along X: distance to the contact position over the
                                    // step. For example, 2 px away with a 4 px step gives 512,
                                    // halfway through the step.
                                    enterX = ((contactX - ballX[ball]) << 10) / ballStepX[ball];
                                    exitX = ((cellRightEdge - ballX[ball]) << 10) / ballStepX[ball];
                                } else if (ballStepX[ball] < 0) {
                                    contactX = cellRightEdge;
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
                                    if (row > 0 && cellState[row - 1][col] > 0) {
                                        canHitY = false;
                                    }
                                    enterY = ((contactY - ballY[ball]) << 10) / ballStepY[ball];
                                    exitY = ((cellBottomEdge - ballY[ball]) << 10) / ballStepY[ball];
                                } else if (ballStepY[ball] < 0) {
                                    contactY = cellBottomEdge;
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
                                // The ball meets the cell only if the two axis intervals overlap:
                                // each exit comes no sooner than the other axis's entry.
                                if (exitX >= enterX && exitX >= enterY && exitY >= enterY && exitY >= enterX) {
                                    // The axis entered last names the face that was hit; a later X
                                    // entry means a side face.
                                    if (canHitX && enterX > enterY) {
                                        // Side hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        int remaining = 1024 - enterX;
                                        hitTime[hitTotal] = enterX;
                                        hitX[hitTotal] = contactX;
                                        // The other coordinate is where the ball is after enterX
                                        // of its step.
                                        hitY[hitTotal] = ballY[ball] + ((enterX * ballStepY[ball]) >> 10);
                                        // The part of the step left after contact, spent in the
                                        // next pass.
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
                                        // Corner hits keep positive magnitudes here; the signs are
                                        // restored from the velocity after the flips below.
                                        hitStepY[hitTotal] = Math.abs((remaining * ballStepY[ball]) >> 10);
                                        hitStepX[hitTotal] = Math.abs((remaining * ballStepX[ball]) >> 10);
                                        hitFlipY[hitTotal] = true;
                                        hitFlipX[hitTotal] = true;
                                        hitTotal++;
                                    }
                                }
                                // This cell recorded a hit; keep the earliest time over all cells.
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
                        // The paddle is tested only when enabled, when the swept ball reaches
                        // below the paddle top, and while the ball moves down.
                        if (checkPaddle && sweepBottom > paddleY && ballVelY[ball] > 0) {
                            int ballBottom = ballY[ball] + ballHeight;
                            // In 1/1024 of the frame's motion, like enterX and enterY, but divided
                            // by the velocity rather than the step.
                            int contactTime = ((paddleY - ballBottom) << 10) / ballVelY[ball];
                            int contactLeft = ballX[ball] + ((contactTime * ballVelX[ball]) >> 10);
                            int contactRight = contactLeft + ballWidth;
                            // Paddle position at the same moment, from its own velocity for this
                            // frame.
                            int paddleLeft = paddleX + ((contactTime * paddleVelX) >> 10);
                            boolean onPaddle;
                            // Horizontal overlap of ball and paddle at contact decides whether the
                            // paddle is hit.
                            if (paddleLeft + panelWidthFixed >= contactLeft && paddleLeft <= contactRight) {
                                paddleSpinRate = 0;
                                paddleSpinAmount = 0;
                                int remaining = 1024 - contactTime;
                                paddleHitTime = contactTime;
                                paddleBounceY = paddleY - ballHeight - 1;
                                paddleBounceX = contactLeft;
                                int travelAngle = MathUtil.angleOf(ballStepX[ball], ballVelY[ball]);
                                int ballCenter = contactLeft + ballHalfWidth;
                                int paddleCenter = paddleLeft + panelHalfFixed;
                                // Q10 offset of the ball centre from the paddle centre: +1024 when
                                // the ball's right edge just touches the paddle's left end,
                                // negative when the ball is right of centre.
                                paddleHitOffset = ((paddleCenter - ballCenter) << 10) / (panelHalfFixed + ballHalfWidth);
                                int bounceAngle;
                                if (positionalBounce) {
                                    // Bounce angle depends on where the ball lands on the paddle
                                    int span = (panelHalfFixed + ballHalfWidth) * 14 / 10;
                                    int sine = SinTable.lookup(((paddleCenter - ballCenter) << 10) / span * 90);
                                    // A centred hit gives 90 degrees; off-centre hits move the
                                    // angle by 85 times the sine, so a sine of 0.5 (512) gives 90
                                    // + 42.5 = 132.5 degrees.
                                    bounceAngle = (90 << 10) - (((85 << 10) * -sine) >> 10);
                                    // Paddle speed as a Q10 fraction of its maximum; spin applies
                                    // above 102, about a tenth of full speed.
                                    int speedRatio = (paddleVelX << 10) / paddleMaxSpeed;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = bounceAngle;
                                        // Positive spin turns the angle toward SPIN_ANGLE_MIN and
                                        // negative spin toward SPIN_ANGLE_MAX; spinAmount is the
                                        // turn needed to reach that edge.
                                        if (spin > 0 && bounceAngle > SPIN_ANGLE_MIN) {
                                            spinAmount = SPIN_ANGLE_MIN - bounceAngle;
                                        } else if (spin < 0 && bounceAngle < SPIN_ANGLE_MAX) {
                                            spinAmount = SPIN_ANGLE_MAX - bounceAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                } else {
                                    // Without positional bounces the rebound keeps the incoming
                                    // angle, and a moving paddle can still add spin.
                                    int speedRatio = (paddleVelX << 10) / paddleMaxSpeed;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    bounceAngle = travelAngle;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = travelAngle;
                                        if (spin > 0 && travelAngle > SPIN_ANGLE_MIN) {
                                            spinAmount = SPIN_ANGLE_MIN - travelAngle;
                                        } else if (spin < 0 && travelAngle < SPIN_ANGLE_MAX) {
                                            spinAmount = SPIN_ANGLE_MAX - travelAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                }
                                // Clamping to 5–175 degrees keeps the rebound from running level
                                // along the paddle.
                                int clampedAngle = Math.min(175 << 10, Math.max(5 << 10, bounceAngle));
                                // The rebound keeps the incoming speed and only changes direction,
                                // with the Y part always upward.
                                int speed = MathUtil.length(ballVelX[ball], ballVelY[ball]);
                                paddleBounceSpeed = speed;
                                paddleBounceVelX = (SinTable.lookupOffset(clampedAngle) * speed) >> 10;
                                paddleBounceVelY = -Math.abs((SinTable.lookup(clampedAngle) * speed) >> 10);
                                // The step left after the paddle contact within this frame.
                                paddleBounceStepX = (paddleBounceVelX * remaining) >> 10;
                                paddleBounceStepY = (paddleBounceVelY * remaining) >> 10;
                                onPaddle = true;
                            } else {
                                onPaddle = false;
                            }
                            if (onPaddle) {
                                hitSomething = true;
                                // The paddle wins a tie with the earliest brick hit; a later
                                // paddle hit is ignored in this pass.
                                if (paddleHitTime <= earliest) {
                                    paddleHit = true;
                                    earliest = paddleHitTime;
                                    // reversedX records that the paddle turned the ball
                                    // horizontally, so a brick side hit at the same moment does
                                    // not flip it back.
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
                                    ballBounceSpeed[ball] = paddleBounceSpeed;
                                    spinRate[ball] = paddleSpinRate;
                                    spinRemaining[ball] = paddleSpinAmount;
                                    spinAngle[ball] = paddleBounceAngle;
                                    ballBrickCombo[ball] = 0;
                                    // The paddle combo grows only if the ball hit a brick since
                                    // its last paddle bounce.
                                    if (ballHitSinceBounce[ball]) {
                                        ballPaddleCombo[ball]++;
                                        bestPaddleCombo = Math.max(ballPaddleCombo[ball], bestPaddleCombo);
                                    } else {
                                        ballPaddleCombo[ball] = 0;
                                    }
                                    ballHitSinceBounce[ball] = false;
                                    paddleBounces++;
                                    ballIdleFrames[ball] = 0;
                                }
                            }
                        }

                        boolean hitApplied = false;
                        if (hitSomething) {
                            boolean flipX = false;
                            boolean flipY = false;
                            boolean forceDown = false;
                            if (paddleHit && stickyPaddle) {
                                // Sticky paddle catches the ball
                                ballStepX[ball] = 0;
                                ballStepY[ball] = 0;
                                heldOffset[ball] = -paddleHitOffset;
                                ballHeld[ball] = true;
                                // collided false ends this ball's passes; from now on it rides the
                                // paddle.
                                collided = false;
                            } else {
                                for (int n = 0; n < hitTotal; n++) {
                                    boolean throughBrick = false;
                                    // Only hits at the earliest time are applied; later ones may
                                    // no longer happen once the ball turns.
                                    if (hitTime[n] == earliest) {
                                        hitApplied = true;
                                        int brick = cellState[hitRow[n]][hitCol[n]];
                                        if (brick != 5) {
                                            ballHitSinceBounce[ball] = true;
                                            ballIdleFrames[ball] = 0;
                                        }
                                        if (!paddleHit) {
                                            // A fireball passes through any non-wall brick it
                                            // destroys, so those hits neither flip nor block it.
                                            if (ballDamage == 500 && brick != 5 && cellHealth[hitRow[n]][hitCol[n]] <= ballDamage) {
                                                throughBrick = true;
                                            }
                                            // Flips are combined over all simultaneous hits, so
                                            // two hits on the same axis flip it once, not twice.
                                            flipY = flipY || (!throughBrick && hitFlipY[n]);
                                            ballStepY[ball] = hitStepY[n];
                                            ballY[ball] = hitY[n];
                                            ballStepX[ball] = hitStepX[n];
                                            ballX[ball] = hitX[n];
                                        }
                                        if (!reversedX) {
                                            flipX = flipX || (!throughBrick && hitFlipX[n]);
                                        }
                                        // A side hit on a type 7 brick sends the ball downward
                                        // after the flips.
                                        if (brick == 7 && !throughBrick && hitFlipX[n]) {
                                            forceDown = true;
                                        }
                                        // hitCell returns true only when the cell is destroyed,
                                        // which raises the combo and may drop an item.
                                        if (hitCol[n] >= 0 && hitCell(hitCol[n], hitRow[n], false, ballDamage)) {
                                            ballBrickCombo[ball]++;
                                            bestBrickCombo = Math.max(ballBrickCombo[ball], bestBrickCombo);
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
                                    // The paddle case already set position, velocity and step
                                    // consistently.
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
                                // A hit keeps the ball pending, so the remaining step is resolved
                                // in another pass.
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

                    // Finished for this frame: apply one spin step and take the ball off the
                    // pending list.
                    if (!collided) {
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
                            // Velocity is rebuilt from the new angle at the stored bounce speed,
                            // always upward.
                            ballVelX[ball] = fromFixedRounded(SinTable.lookupOffset(newAngle) * ballBounceSpeed[ball]);
                            ballVelY[ball] = -Math.abs(fromFixedRounded(SinTable.lookup(newAngle) * ballBounceSpeed[ball]));
                            if (remainingSpin == 0) {
                                spinRate[ball] = 0;
                                spinRemaining[ball] = 0;
                            } else {
                                spinRemaining[ball] = remainingSpin;
                                spinAngle[ball] = newAngle;
                            }
                        }
                        if (ballHeld[ball]) {
                            ballY[ball] = paddleY - ballHeightPx;
                        }
                        // Swap-removal from the pending list; the backward loop has already
                        // handled the moved entry.
                        pendingBalls[p] = pendingBalls[pendingCount - 1];
                        pendingCount--;
                        lowestBallY = Math.max(ballY[ball], lowestBallY);
                    } else {
                        // Each collision counts as a bounce and speeds the ball up slightly.
                        ballIdleFrames[ball]++;
                        ballBounces++;
                        advanceBall(ball, ballAcceleration);
                    }
                }
            }

            int killLine = paddleY + paddleHeightFixed;
            for (int i = ballCount - 1; i >= 0; i--) {
                // The next frame's step is the full velocity.
                ballStepX[i] = ballVelX[i];
                ballStepY[i] = ballVelY[i];
                // Balls below the kill line are lost; balls out of bounds or idle for over 200
                // retries are removed and given back for relaunch.
                if (ballY[i] > killLine) {
                    removeBall(i);
                    ballsLost++;
                } else if (ballY[i] >= 0 && ballX[i] >= 0 && ballX[i] <= boardWidthFixed) {
                    if (ballIdleFrames[i] > 200) {
                        removeBall(i);
                        launchCount++;
                        lives++;
                    }
                } else {
                    removeBall(i);
                    launchCount++;
                    lives++;
                }
            }
        } catch (Exception ex) {
            // Exceptions are printed and the frame continues with whatever this frame already
            // changed.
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
        // Direction comes from the current velocity, and ratio is added along it; the speed-up
        // item calls this with baseSpeed / 5, a fifth of the launch speed.
        int curAngle = MathUtil.angleOf(vx, vy);
        int newVx = vx + fromFixedRounded(SinTable.lookupOffset(curAngle) * ratio);
        int newVy = vy + fromFixedRounded(SinTable.lookup(curAngle) * ratio);
        // Over the cap the speed becomes exactly maxBallSpeed in the same direction.
        if (MathUtil.squaredLength(newVx, newVy) > maxBallSpeedSquared) {
            ballVelX[id] = fromFixedRounded(SinTable.lookupOffset(curAngle) * maxBallSpeed);
            ballVelY[id] = fromFixedRounded(SinTable.lookup(curAngle) * maxBallSpeed);
            return;
        }
        ballVelX[id] = newVx;
        ballVelY[id] = newVy;
    }


    /**
     * Records a broken brick: counts it, may drop an item from the cell and adds the brick's points.
     */
    private void spawnItem(int brick, int col, int row) {
        // levelBricks counts destroyed bricks by type, later banked as upgrade currency.
        levelBricks[brick]++;
        // Chance check against a percentage table entry: 0 never drops, 100 always does.
        if (randomIndex(100) < dropChances[brick]) {
            // A second roll picks the item type from the weighted pool.
            int itemType = itemKindPool[randomIndex(100)];
            // At most 30 items fall at once; further drops are skipped while the brick still
            // scores.
            if (itemCount < 30) {
                // Items are centred on the cell centre: the cell edge plus half a cell, minus half
                // a sprite.
                int x = columnX[col] + shadowOffsetX - spriteWidth / 2;
                int y = rowY[row] + shadowOffsetY - spriteHeight / 2;
                itemTypes[itemCount] = itemType;
                itemXPositions[itemCount] = x << 10;
                itemYPositions[itemCount] = y << 10;
                // Items start moving up at framesPerSecond / 2 frames of gravity and then fall; at
                // 25 frames per second that is 12 * itemGravity upward.
                itemVelY[itemCount] = -1 * itemGravity * (framesPerSecond / 2);
                itemCount++;
            }
        }
        score += brickPoints[brick];
        bricksBroken++;
    }


    // Registers a hit on the cell at (x, y); returns true when the cell is destroyed.
    private boolean hitCell(int x, int y, boolean unused, int damage) {
        int type;
        // Empty, cleared or just-destroyed cells ignore hits.
        if ((type = cellState[y][x]) <= 0) {
            return false;
        }
        int slot;
        // A cell hit again reuses its slot, so activeCount grows only once per cell and the arrays
        // never hold duplicates.
        if ((slot = cellIndex[y][x]) >= 0) {
            // A fresh flash of longStepFrames + 1 frames; type 8 also restarts its regrowth timer.
            activeLife[slot] = longStepFrames + 1;
            if (type == 8) {
                activeTimer[slot] = bombDelay;
            } else {
                activeTimer[slot] = -1;
            }
        } else {
            activeCol[activeCount] = x;
            activeRow[activeCount] = y;
            activeLife[activeCount] = longStepFrames + 1;
            if (type == 8) {
                activeTimer[activeCount] = bombDelay;
            } else {
                activeTimer[activeCount] = -1;
            }
            cellIndex[y][x] = activeCount;
            activeCount++;
        }
        // Walls only flash and reveal; they take no damage.
        if (type == 5) {
            cellRevealed[y][x] = true;
            return false;
        }
        if (damage > 0 && !cellRevealed[y][x]) {
            cellRevealed[y][x] = true;
            // Types 5, 6, 7 and 8 are not counted in bricksToClear; the same test on destruction
            // takes the count back off, keeping it balanced.
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                bricksToClear++;
            }
            // Revealing uses up one point of damage, so a normal ball's first hit on a hidden
            // brick only uncovers it.
            damage--;
        }
        // Example: a fireball (500) on a revealed type 4 brick with 8 points leaves -492,
        // destroying it.
        cellHealth[y][x] -= damage;
        if (cellHealth[y][x] <= 0) {
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                bricksToClear--;
            }
            bricksLeft--;
            // -2 tells updateCells to draw the cell white once and then clear it.
            cellState[y][x] = -2;
            return true;
        }
        return false;
    }


    /**
     * Remainder by bound of the absolute value of a random int, used as an index below bound.
     */
    private static int randomIndex(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }


    /**
     * Fills the status bar image with rows of wall bars stacked up from its bottom, one per
     * column, used on the demo and test boards where no level number is shown.
     */
    private void drawGrid() {
        resetGraphics(bufferGraphics);
        bufferGraphics.setColor(65280);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // Half the width by which 15 cells exceed the buffer, so the bars line up with the board
        // below.
        int offsetX = (15 * cellWidth - bufferWidth) / 2;
        int rows = (bufferHeight + cellHeight) / cellHeight;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col <= 15; col++) {
                int x = col * cellWidth - offsetX;
                int y = -row * cellHeight + (bufferHeight - cellHeight);
                drawBeveledBar(bufferGraphics, x, y, 5, 255, false, 0);
            }
        }
    }


    /**
     * Repaints the status bar image in one of three modes: showNumber draws the item message in
     * its item's colour, showScore draws the score when no message is pending, and otherwise the
     * level label, level number, a ball icon and the lives count. clear wipes the bar to white
     * first.
     */
    private void drawStatus(boolean showScore, boolean clear, boolean showNumber) {
        if (showNumber) {
            if (clear) {
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            // Message 18 is drawn in black rather than its item's palette colour.
            if (itemMessageId != 18) {
                bufferGraphics.setColor(PALETTE[paletteIndex]);
            }
            drawChars(bufferGraphics, itemMessageId, bufferWidth / 2, 0, 17);
            return;
        }
        if (showScore) {
            // While an item message is showing the score redraw is skipped and the message stays.
            if (messageTimer <= 0) {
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
            bufferGraphics.drawChars(label, 0, charCount, 2, 0, Graphics.TOP | Graphics.LEFT);
            int levelX = 2 + font.charsWidth(label, 0, charCount);
            int levelEnd = levelX + drawNumber(bufferGraphics, levelX, 0, currentLevel, 3, false, false, false);
            int iconX = levelEnd + fontHalfHeight;
            bufferGraphics.drawImage(ballImages[0], iconX, bufferHeight / 2 - ballHalfHeightPx, Graphics.TOP | Graphics.LEFT);
            int livesX = iconX + (ballWidthPx + 2);
            livesX += 2;
            drawNumber(bufferGraphics, livesX, 0, lives, 6, false, false, false);
        }
    }


    /**
     * Scrolls so the view top is at pixel row top, but never so far down that the paddle's bottom
     * leaves the screen; offsetY is the negated view top, capped at bufferHeight so at most a
     * status bar's height shows above the board.
     */
    private void updateViewport(int top) {
        int min = Math.min(top, (paddleY + paddleHeightFixed - (screenHeight << 10)) >> 10);
        offsetY = Math.min(bufferHeight, -min);
        viewTop = -offsetY;
        viewBottom = viewTop + screenHeight;
        // Strip range of the visible rows; paint copies only these.
        firstStrip = Math.max(0, viewTop / tileHeight);
        lastStrip = Math.min(stripCount - 1, viewBottom / tileHeight);
    }


    /**
     * Runs the main menu: the demo board keeps playing without a paddle while the view scrolls up
     * and down, up and down keys pick an entry and fire activates it.
     */
    private void updateMainMenu() {
        setCommands(cmdQuit, cmdSoundOffExit);
        // false disables the paddle test; the demo board's bottom wall keeps the balls in.
        updateBalls(false);
        if (autoScrollPause > 0) {
            autoScrollPause--;
        } else {
            autoScrollY += scrollSpeed;
            // The demo scroll bounces between the top and the lowest view position; at each end it
            // reverses and waits framesPerSecond*2 frames.
            if (autoScrollY > boardHeightFixed - (screenHeight << 10)) {
                autoScrollY = boardHeightFixed - (screenHeight << 10);
                scrollSpeed = -1 * Math.abs(scrollSpeed);
                autoScrollPause = framesPerSecond << 1;
            } else if (autoScrollY < 0) {
                autoScrollY = 0;
                scrollSpeed = Math.abs(scrollSpeed);
                autoScrollPause = framesPerSecond << 1;
            }
        }
        updateViewport(autoScrollY >> 10);
        if (firePressed) {
            switch (menuIndex) {
                case 0:
                    canvas.setFixedRate(true);
                    // Adds one frame per second (1000 thousandths) to the canvas's current rate.
                    applyFrameRate(canvas.getFps() + 1000L);
                    // A negative stored score in savedGame[0][0] means no game has been saved.
                    if (savedGame[0][0] < 0L) {
                        // no saved game: start a new one
                        currentLevel = 1;
                        lives = 3;
                        // A new game goes to the setup screen (20) on an empty board.
                        changeState(20);
                        clearGrid();
                        initBoard();
                        framesSinceChange = 0;
                        previewLoaded = false;
                        setCommands(cmdBack, null);
                        break;
                    }
                    // resume the saved game
                    try {
                        // Restores the saved run in the row order saveGameState writes; row 3
                        // holds the Q10 paddle width, hence the shift.
                        currentLevel = (int) savedGame[2][0];
                        lives = (int) savedGame[1][0];
                        ballsPerVolley = (int) savedGame[4][0];
                        levelStreak = (int) savedGame[6][0];
                        oneVolleyStreak = (int) savedGame[5][0];
                        score = savedGame[0][0];
                        setPanelWidth((int) (savedGame[3][0] >> 10));
                        for (int i = 0; i < gameStats.length; i++) {
                            gameStats[i] = savedGame[7][i];
                        }
                        // State 4 then calls startGame for the saved level.
                        changeState(4);
                        setCommands(null, null);
                        break;
                    } catch (Exception e) {
                        // A save that cannot be read is discarded and the menu rebuilt.
                        clearSavedGame();
                        changeState(2);
                        break;
                    }
                // Entries 1 to 6 open the garage (18), upgrade shop (19), high scores (22),
                // achievements (23), help (17) and the exit screen (25).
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
                    setCommands(cmdBack, null);
                    break;
                case 4:
                    changeState(23);
                    setCommands(cmdBack, null);
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    break;
                case 5:
                    changeState(17);
                    setCommands(cmdBack, null);
                    canvas.setFixedRate(true);
                    applyFrameRate(canvas.getFps() + 1000L);
                    break;
                case 6:
                    changeState(25);
                    setCommands(cmdQuit, null);
                    return;
                default:
                    break;
            }
        } else if (upPressed) {
            menuIndex--;
        } else if (downPressed) {
            menuIndex++;
        } else if (quitCmdPressed) {
            changeState(25);
            setCommands(cmdQuit, null);
            return;
        }
        // Wraps the selection; adding the length first turns -1 into the last entry.
        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
    }


    /**
     * Hands shutdown to the canvas.
     */
    private static void exitGame() {
        canvas.shutdown();
    }


    // Derives all sizes from the screen width; values ending in "Fixed" are 10-bit fixed point.
    private void computeLayout() {
        // The board is 15 cells wide, but the cell size comes from width/13, so the board is wider
        // than the screen and gridOffsetX comes out negative. For example, a 176-pixel screen
        // gives 13-pixel cells, a 195-pixel board and an offset of -9.
        cellWidth = screenWidth / 13;
        cellHeight = (cellWidth * CELL_ASPECT) >> 10;
        shadowOffsetX = cellWidth / 2;
        shadowOffsetY = cellHeight / 2;
        cellWidthFixed = cellWidth << 10;
        cellHeightFixed = cellHeight << 10;
        boardWidth = cellWidth * 15;
        boardHeight = cellHeight * 30;
        boardWidthFixed = boardWidth << 10;
        boardHeightFixed = boardHeight << 10;
        boardCenterX = boardWidthFixed / 2;
        gridOffsetX = (screenWidth - boardWidth) / 2;
        offsetY = 0;
        // Ball size is the larger of half a cell height and a third of a cell width, at least 1:
        // 13 by 9 pixel cells give 4 pixels.
        ballHeightPx = Math.max(cellHeight / 2, cellWidth / 3);
        int max = Math.max(1, ballHeightPx);
        ballHeightPx = max;
        ballWidthPx = max;
        ballWidth = max << 10;
        ballHalfWidthPx = Math.max(1, ballWidthPx / 2);
        ballHalfHeightPx = Math.max(1, ballHeightPx / 2);
        ballHeight = ballHeightPx << 10;
        ballHalfWidth = ballWidth / 2;
        // Paddle widths in pixels: 13-pixel cells give a default of 39, a maximum of 91 and a
        // minimum of 19, never below 4.
        defaultPaddleWidth = (cellWidth * PADDLE_WIDTH_FACTOR) >> 10;
        maxPaddleWidth = (MAX_PADDLE_WIDTH_FACTOR * cellWidth) >> 10;
        minPaddleWidth = defaultPaddleWidth / 2;
        minPaddleWidth = Math.max(4, minPaddleWidth);
        setPanelWidth(defaultPaddleWidth);
        // Paddle height is half the larger cell dimension: 6 pixels for 13 by 9 cells.
        paddleHeight = Math.max((cellHeightFixed / 2) >> 10, (cellWidthFixed / 2) >> 10);
        paddleHeightFixed = paddleHeight << 10;
        // One strip per screen height; a 270-pixel board on a 208-pixel screen needs two strips.
        tileHeight = screenHeight;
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
        for (int i = 0; i <= 15; i++) {
            columnX[i] = i * cellWidth;
            cellEdgeX[i] = columnX[i] << 10;
        }
        for (int i = 0; i <= 30; i++) {
            rowY[i] = i * cellHeight;
            cellEdgeY[i] = rowY[i] << 10;
        }
        // Shots are an eighth of a cell wide, at least 1 pixel, and two cells high.
        shotWidth = (SHOT_WIDTH_FACTOR * cellWidth) >> 10;
        shotWidth = Math.max(1, shotWidth);
        shotWidthFixed = shotWidth << 10;
        shotHeight = (SHOT_HEIGHT_FACTOR * cellHeight) >> 10;
        shotHeightFixed = shotHeight << 10;
        // segments is half a cell height; it sets both the deepest bevel and the length of
        // bevelInsets.
        int segments = shadowOffsetY;
        bevelDepths = new int[7];
        bevelInsets = new int[segments];
        for (int i = 0; i <= 6; i++) {
            // Seven bevel depths, one per hit count, spread evenly from -1/6 to 5/6 of segments in
            // 10-bit steps, then rounded to pixels.
            bevelDepths[i] = fromFixedRounded(((i - 1) << 10) / 6 * segments);
        }
        // With 4 segments the depths come out -1, 0, 1, 1, 2, 3, 3 and the insets 1, 2, 3, 4.
        for (int i = 0; i < segments; i++) {
            bevelInsets[i] = i + 1;
        }
    }


    /**
     * Sets the paddle width in pixels, clamped to minPaddleWidth..maxPaddleWidth, plus its Q10 and
     * half-width forms. The Q10 half is the pixel half shifted, so an odd width rounds it down: 39
     * gives 19 pixels.
     */
    private void setPanelWidth(int width) {
        paddleWidth = Math.min(width, maxPaddleWidth);
        paddleWidth = Math.max(paddleWidth, minPaddleWidth);
        paddleHalfWidth = paddleWidth / 2;
        panelWidthFixed = paddleWidth << 10;
        panelHalfFixed = (paddleWidth / 2) << 10;
    }


    // Draws the two paddle looks (normal and green) one above the other into paddleImage.
    private void buildPaddleImage() {
        paddleImageReady = true;
        // Both looks are drawn at maxPaddleWidth; drawPaddle clips to the current width, so a
        // narrower paddle shows the image's left part.
        paddleImage = Image.createImage(maxPaddleWidth, paddleHeight << 1);
        Graphics graphics = paddleImage.getGraphics();
        graphics.setFont(font);
        // paddleWidth stays at maxPaddleWidth after this until the next setPanelWidth call.
        paddleWidth = maxPaddleWidth;
        int bodyColor = 16777215;
        int topBevelColor = 14540253;
        int faceColor = 13421772;
        int bottomBevelColor = 12303291;
        int stripeColor = 10066329;
        for (int barIndex = 0; barIndex < 2; barIndex++) {
            if (barIndex == 1) {
                bodyColor = 13434828;
                topBevelColor = 8978312;
                faceColor = 65280;
                bottomBevelColor = 52224;
                stripeColor = 34816;
            }
            int top = barIndex * paddleHeight;
            int right = paddleWidth;
            int bottom = top + paddleHeight;

            // fill main bar body
            graphics.setColor(bodyColor);
            graphics.fillRect(0, top, paddleWidth, paddleHeight);
            // right panel shadow stripe
            graphics.setColor(stripeColor);
            // The right half gets the stripe colour first, and the bevels and face are drawn over
            // it.
            graphics.fillRect(right - paddleHalfWidth, top, paddleHalfWidth, paddleHeight);

            int halfHeight = paddleHeight / 2;
            int lastRow = bottom - 1;
            // Bevel lines step inward one pixel per row from top and bottom, for half the paddle
            // height.
            for (int seg = 0; seg < halfHeight; seg++) {
                graphics.setColor(topBevelColor);
                graphics.drawLine(seg, top + seg, right - seg - 1, top + seg);
                graphics.setColor(bottomBevelColor);
                graphics.drawLine(seg, lastRow - (seg + 1), right - seg - 1, lastRow - (seg + 1));
            }
            if (halfHeight > 0) {
                // bevelInsets has shadowOffsetY entries, so this relies on paddleHeight/2 not
                // being larger than that.
                int inset = bevelInsets[halfHeight - 1];
                graphics.setColor(faceColor);
                graphics.fillRect(inset, top + inset, paddleWidth - (inset << 1) - 1, paddleHeight - (halfHeight << 1) - 1);
            } else {
                graphics.setColor(faceColor);
                graphics.fillRect(0, top, paddleWidth, paddleHeight);
            }
            // border lines
            graphics.setColor(0);
            graphics.drawLine(0, bottom - 1, right - 1, bottom - 1);
            graphics.drawLine(right - 1, top, right - 1, bottom - 1);
        }
    }


    /**
     * Prepares a level for play from currentLevel, lives and ballsPerVolley: applies the garage
     * tuning, loads the board, clears power-ups, items, shots and per-level statistics, and queues
     * state 5.
     */
    private void startGame() {
        for (int i = 0; i < levelBricks.length; i++) {
            levelBricks[i] = 0;
        }
        messageTimer = -1;
        // scale the tuning values by the difficulty percentages
        paddleBrake = (paddleAccel * (garageSettings[3] / 100)) >> 10;
        // Garage values are Q10 percentages, so dividing by 100 gives a Q10 factor: 80 << 10 is
        // 81920, and / 100 gives 819, so a gliding paddle keeps about 80 percent of its speed each
        // frame. 100 percent gives exactly 1024 and leaves a value unchanged.
        paddleGlide = garageSettings[2] / 100;
        paddleMaxSpeed = (paddleMaxSpeed * (garageSettings[0] / 100)) >> 10;
        paddleAccel = (paddleAccel * (garageSettings[1] / 100)) >> 10;
        spinStrength = (spinStrength * (garageSettings[4] / 100)) >> 10;
        // Slot 5 at 0 turns on position-based paddle bounces.
        positionalBounce = garageSettings[5] == 0;
        paddleVelX = 0;
        levelFrames = 0;
        paddleY = boardHeightFixed - cellHeightFixed;
        paddleX = boardCenterX - panelHalfFixed;
        paddleTargetY = paddleY;
        canvas.setFixedRate(true);
        levelFrames = 0;
        ballDamage = 1;
        loadLevel(currentLevel);
        itemCount = 0;
        shotCount = 0;
        ballCount = 0;
        ballDamage = 1;
        laserPaddle = false;
        stickyPaddle = false;
        changeState(5);
        paddleTargetY = paddleY;
        ballsLaunched = 0;
        longestBadItemStreak = 0;
        badItemStreak = 0;
        bestBrickCombo = 0;
        bestPaddleCombo = 0;
        paddleBounces = 0;
        itemsCaught = 0;
        itemsDropped = 0;
        bricksBroken = 0;
        ballsLost = 0;
        volleys = 0;
        ballBounces = 0;
        ballsPerVolley = Math.max(1, ballsPerVolley);
        // The first volley is ballsPerVolley balls, never more than the lives left.
        launchCount = Math.min(lives, ballsPerVolley);
        volleySize = launchCount;
        // Real levels show the level and lives bar; the demo and test boards show the wall strip.
        if (currentLevel > 0) {
            drawStatus(false, true, false);
        } else {
            drawGrid();
        }
        if (currentLevel > 0) {
            setCommands(null, null);
        } else if (currentLevel < 0) {
            setCommands(cmdBack, cmdSoundOffOk);
        }
        // Math.max with the Q10 board height makes the argument larger than any pixel row, so the
        // view starts with the paddle at the bottom of the screen.
        updateViewport(Math.max(boardHeightFixed, (paddleY - (cellHeightFixed << 2)) >> 10));
    }


    // Keeps an OK command in leftCommand and an EXIT command in backCommand.
    private void setCommands(Command first, Command second) {
        // Skipped when the same two commands are already installed, in either order, so calling it
        // every frame leaves the soft keys alone.
        if ((leftCommand != first || backCommand != second) && (leftCommand != second || backCommand != first)) {
            // MIDP ignores removeCommand(null), the emulator throws: remove only installed ones.
            if (backCommand != null) canvas.removeCommand(backCommand);
            if (leftCommand != null) canvas.removeCommand(leftCommand);
            // An OK first or an EXIT second keeps the given order; otherwise the two swap slots.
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


	/**
	 * Advances one frame of play in this order: volley refills and game over, the aim sweep,
	 * paddle physics, shots, balls, falling items, the view and climbing, end-of-level scoring,
	 * commands, and finally releasing held balls and launching a volley on fire.
	 */
	private void updateWorld()
	{
		//remember the score and the sticky paddle state of the previous frame
		previousScore=score;
		boolean gameOver=false;
		wasSticky=stickyPaddle;
		// The score redraw happens once, on the frame the message timer reaches 0.
		if(messageTimer==0)
		{
			if(currentLevel>0)drawStatus(true, true, false);
		}else --messageTimer;

		// On the test board (level -1) the ball count is topped up to three every frame, and lives
		// are neither checked nor ended here.
		if(currentLevel==-1&&ballCount<3)
		{
			launchCount=3-ballCount;
		}else
		if(launchCount==0&&ballCount==0)
		{
			// All balls gone and none waiting: a new volley when lives remain, otherwise game
			// over. Losing a volley also ends the bad item and one-volley streaks, and the new
			// volley resets the power-ups and paddle width.
			badItemStreak=oneVolleyStreak=0;
			if(currentLevel>0)
			{
				messageTimer=-1;
				drawStatus(false, true, false);
			}

			if (lives > 0)
			{
				// A volley holds at most ballsPerVolley balls and never more than the lives left;
				// volleySize keeps that size for the refund at the end of the level.
				launchCount = Math.min(lives, ballsPerVolley);
				volleySize=launchCount;
				
				ballDamage=1;
				setPanelWidth(defaultPaddleWidth);
				laserPaddle=false;
				stickyPaddle=false;
			}
			else
			{
				gameOver=true;
			}
		}

		//sweep the aiming angle back and forth while balls wait to be launched
		if (launchCount > 0)
		{
			// Frame within a six-second sweep cycle.
			final int t = (levelFrames % (6 * framesPerSecond));
			//goes from 0 to 1 and back to 0
			int mult;
			// t runs 0..6*framesPerSecond; mult = t*1024/(3*framesPerSecond) reaches 2048 at the end,
			// so values above 1024 are folded back: t=3*framesPerSecond gives 1024,
			// t=6*framesPerSecond gives 0 again.
			if ( ( mult = (t << 10) / (3 * framesPerSecond) ) > 1024) 
				mult = 2048 - mult;
			// mult 0 gives 15 degrees and 1024 gives 165, since the arc is 150 degrees wide and
			// centred on 90.
			angle =  ( arcRange *mult - ( ( arcRange << 10) / 2 ) ) >> 10;
			angle += 90 << 10;
		}

		levelCleared=false;
		++levelFrames;
		// The first frame of a level switches to the banner (state 11); play resumes with frame 2
		// once the banner ends.
		if(currentLevel>=0)
			if(levelFrames==1)
			{
				changeState(11);
				setCommands(null, null);
				return;
			}

		levelCleared=(bricksToClear==0);

		//drag of the paddle
		if(paddleVelX> 0){
			// Releasing the key lets the paddle glide, keeping paddleGlide/1024 of its speed each
			// frame; pressing the other key brakes twice as hard, and braking stops at zero
			// instead of reversing.
			if(!rightHeld)
				paddleVelX = paddleVelX*paddleGlide>>10;
			else if(leftHeld)paddleVelX-=paddleBrake<<1;
			if(paddleVelX < 0 ) paddleVelX=0;
		}
		// left and right copy the held keys for the second half; the first half reads the statics
		// directly.
		boolean left=leftHeld;
		boolean right=rightHeld;
		if(paddleVelX <0){
			if(!left)
				paddleVelX = paddleVelX*paddleGlide>>10;
			else if(right)paddleVelX+=paddleBrake<<1;
			if(paddleVelX > 0 ) paddleVelX=0;
		}
		//acceleration
		if(left) paddleVelX-=paddleAccel;
		else if(right)paddleVelX+=paddleAccel;
		//limits
		paddleVelX=Math.min(paddleMaxSpeed,paddleVelX);
		paddleVelX=Math.max(-paddleMaxSpeed,paddleVelX);
		int boundaryLeftX=cellWidthFixed;
		int boundaryRightX=boardWidthFixed-cellWidthFixed-panelWidthFixed;
		// The paddle stays between the side walls, one cell from each edge.
		paddleX=Math.max(paddleX,boundaryLeftX);
		paddleX=Math.min(paddleX, boundaryRightX);
		// Clamping the speed to the remaining distance keeps paddleX inside the bounds after
		// paddleX+=paddleVelX later in this frame.
		paddleVelX=Math.max(paddleVelX,boundaryLeftX-paddleX);
		paddleVelX=Math.min(paddleVelX, boundaryRightX-paddleX);

		//move the shots up and check them against the bricks
		boolean shotSpent;
		for(int b=shotCount-1;b>=0;--b) //reversed for removing elements
		{
			shotSpent= false;
			// The shot's top edge decides the row it tests; row 0 holds the top wall, so any shot
			// that reaches row 0 ends there.
			shotY[b]-=shotSpeed;
			
			//row of the shot
			int y1=(shotY[b]>>10)/cellHeight;

			//columns touched by the left and the right edge of the shot
			int lft=(shotX[b]>>10)/cellWidth;
			int rit=((shotX[b]+shotWidthFixed)>>10)/cellWidth;

			for(int j=lft;!shotSpent&&j<=rit;++j)
			{
				int cell=cellState[y1][j];

				if(cell>0)
				{
					// A shot deals one point of damage; a destroyed cell scores and may drop an
					// item like a ball hit.
					if(hitCell(j, y1, false, 1)) spawnItem(cell,j,y1);
					//remove the shot by moving the last one into its slot
					shotX[b]=shotX[shotCount-1];
					shotY[b]=shotY[shotCount-1];
					--shotCount;
					shotSpent=true;
				}
			}
		}

		// Balls move after the paddle speed is set but before the paddle moves, so the paddle test
		// uses this frame's start position plus paddleVelX.
		updateBalls(true);
		for(int i=itemCount-1;i>=0;--i)
		{
			boolean caught=false; //item removed
			// Position moves before gravity is added, so a new item's first frame moves at its
			// launch speed.
			itemYPositions[i]+=itemVelY[i];
			itemVelY[i]+=itemGravity;
			// Items fall with growing speed capped at maxBallSpeed.
			itemVelY[i]=Math.min(maxBallSpeed, itemVelY[i]);
			//caught by the paddle
			if(itemYPositions[i]+(spriteHeight<<10)>=paddleY&&itemXPositions[i]<paddleX+panelWidthFixed&&itemXPositions[i]+(spriteWidth<<10)>=paddleX)
			{
				caught=true;
				score+=ITEM_POINTS[itemTypes[i]];
				itemsCaught++;

				// itemsDropped counts every item that ends, caught or not, so allItemsCaught just
				// compares the two counts.
				++itemsDropped;
				// Types 0 and 1 extend the bad item streak; the other types leave it unchanged.
				if(itemTypes[i]<2)
				{
					++badItemStreak;
					longestBadItemStreak=Math.max(badItemStreak, longestBadItemStreak);
				}
				int prevW=paddleWidth;
				paletteIndex=itemTypes[i];
				switch(itemTypes[i])
				{
				case 0:
					for(int j=ballCount-1;j>=0;--j)
					{
						advanceBall(j, baseSpeed/5);
					}
					itemMessageId=100;
					break;
				case 2: //duplicate every ball
					// Each existing ball gets a copy at three quarters of its speed, stopping at
					// 64 balls; walking backwards means the new copies are not copied again.
					for(int  j=ballCount-1;j>=0&&ballCount<64;--j)
					{
						addBall(ballX[j],ballY[j], ballVelX[j]*3/4, ballVelY[j]*3/4, ballHeld[j], heldOffset[j]);
					}

					ballDamage=1;
					itemMessageId=13;
					break;
				case 3: //reset every ball to the base speed keeping its direction
					for(int j=ballCount-1;j>=0;--j)
					{
						int velocity=baseSpeed;
						velocity=Math.min(velocity, maxBallSpeed);
						// velocity ends up exactly baseSpeed unless maxBallSpeed is lower, in which
						// case the max restores baseSpeed anyway.
						velocity=Math.max(velocity, baseSpeed);

						final int angl=MathUtil.angleOf(ballVelX[j], ballVelY[j]);
						ballVelX[j]=(velocity*SinTable.lookupOffset(angl))>>10;
						ballVelY[j]=(velocity*SinTable.lookup(angl))>>10;
					}

					itemMessageId=12;
					break;
				case 4: //enlarge the paddle
					setPanelWidth(paddleWidth+(cellWidth<<1));
					//keep the paddle centered
					int dd = (paddleWidth-prevW)/2;
					paddleX-= dd<<10;
					laserPaddle=stickyPaddle=false;
					itemMessageId=18;
					break;
				case 5: //extra life
					++lives;
					itemMessageId=14;
					break;
				case 1: //shrink the paddle
					setPanelWidth(3*paddleWidth/4);
					//keep the paddle centered
					dd = (prevW-paddleWidth)/2;
					paddleX+= (dd<<10);
					laserPaddle=stickyPaddle=false;
					itemMessageId=101;
					break;
				case 6:
					stickyPaddle=true;
					laserPaddle=false;
					ballDamage=1;
					itemMessageId=20;
					break;
				case 7: //fireball
					ballDamage=500;
					laserPaddle=stickyPaddle=false;
					itemMessageId=16;
					break;

				case 8: //paddle shoots
					laserPaddle=true;
					stickyPaddle=false;
					ballDamage=1;
					itemMessageId=19;
					break;

				}

				// The message shows only while balls are in play.
				if(ballCount>0)
				{
					messageTimer=framesPerSecond;
					drawStatus(false,true,true);
				}

				// Removal moves in the last item, which the backward loop has already handled this
				// frame.
				removeItem(i);
			}

			//fell below the paddle
			if(!caught&&itemYPositions[i]>paddleY+paddleHeightFixed)
			{
				++itemsDropped;
				removeItem(i);
			}
		}

		// Any score change this frame refreshes the bar: the score while no volley waits, the
		// level and lives otherwise.
		if(previousScore!=score&&currentLevel>0)
			drawStatus((launchCount==0), false, false);

		if(ballCount==0)
		{
			lowestBallY=paddleY;
		}

		if(bricksToClear<=0)levelCleared=true;

		{
			// The view tracks four rows above lowestBallY, which follows the paddle while no ball is
			// in play.
			updateViewport((lowestBallY-(cellHeightFixed<<2))>>10);
		}

		paddleX+=paddleVelX;

		// While a climb is in progress the paddle rises by climbSpeed per frame until it reaches
		// the target.
		if(paddleY>paddleTargetY)
		{
			paddleY-=climbSpeed;

			if(paddleY<paddleTargetY)paddleY=paddleTargetY;
		}else
			if(lowestBallY<paddleY-3*cellHeightFixed&&upHeld&&paddleY>3*cellHeightFixed)
			{
				// The row just above the paddle; paddleY sits on a row boundary, so this is one
				// row up. The check below covers it and up to three rows above, never the top wall
				// row 0.
				int climbRow=((paddleY-climbSpeed)>>10)/cellHeight;

				//scroll only when the rows ahead hold nothing but walls
				boolean noBricksAhead=true;
				for(int i=Math.max(1, climbRow-3);noBricksAhead&&i<=climbRow;++i)
				{
					for(int n=1;noBricksAhead&&n<14;++n)
					{
						if(cellState[i][n]>0&&cellState[i][n]!=5)noBricksAhead=false;
					}
				}
				if(noBricksAhead)
				{
					countRowEdges(climbRow);

					// paddleTargetY becomes the new paddle target, so the paddle then moves up by
					// climbSpeed per frame until it stops there.
					paddleTargetY=climbRow*cellHeightFixed;
				}
			}

		//state check
		if(gameOver)
		{
			// Game over goes to state 9, whose paint starts the wipe.
			changeState(9);
			wipeStarted=false;
			setCommands(null, null);
		}
		else if(levelCleared)
		{
			// Balls still in play return to lives, up to the size of the last volley.
			lives+=Math.min(ballCount, volleySize);
			// Bricks earned this level are banked and saved at once.
			bankLevelBricks();

			saveBricks();

			try{
				// Ratios in thousandths; a zero divisor throws ArithmeticException and the ratio
				// becomes 0.
				bricksPerBall=(1000*bricksBroken)/ballsLaunched ;
			}catch(Exception dive){bricksPerBall=0;}

			try{
				bricksPerBounce=(1000*bricksBroken)/paddleBounces;
			}catch(Exception dive){bricksPerBounce=0;}

			// Level time in milliseconds.
			int divisor=(int)(levelFrames*frameDelayMillis);

			// rowsClimbed is the climbed distance in thousandths of a row: two rows climbed gives
			// 2000.
			rowsClimbed=fromFixedRounded(((levelStartY-paddleY)*1000))/cellHeight;

			// Bricks per second in thousandths: 40 bricks in 20000 ms give 2000.
			bricksPerSecond = 1000000 * bricksBroken / divisor;

			//round the values down to tens
			bricksPerBall=(bricksPerBall/10)*10;
			bricksPerBounce=(bricksPerBounce/10)*10;
			rowsClimbed=(rowsClimbed/10)*10;
			bricksPerSecond=(bricksPerSecond/10)*10;

			// All bonuses are recomputed here; perfectLevel needs all three of the others.
			noBallLost=perfectLevel=allItemsCaught=cleanSweep=false;
			
			if(ballsLost==0)noBallLost=true;
			if(itemsCaught==itemsDropped)allItemsCaught=true;
			if(bricksLeft==0)cleanSweep=true;
			
			if(noBallLost&&allItemsCaught&&cleanSweep)perfectLevel=true;

			// oneVolleyStreak counts consecutive levels cleared with one volley; losing a volley
			// resets it.
			if(volleys==1){
				oneVolleyStreak++;
			}
			levelStreak++;

			basePoints = 0;
			// Example: bricksPerBall 500, bricksPerSecond 200, 3 items caught, bricksPerBounce 0 gives
			// 50+100+300+0 = 450.
			basePoints+=100*bricksPerBall/1000;
			basePoints+=500*bricksPerSecond/1000;
			basePoints+=100*itemsCaught;
			basePoints+=bricksPerBounce; 
			
			pointsMultiplier=1000;
			// Each term adds in thousandths: a best brick combo of 4 adds 200, raising the
			// multiplier by 0.2.
			pointsMultiplier+=50*bestBrickCombo;
			pointsMultiplier+=50*bestPaddleCombo;
			pointsMultiplier+=50*itemsCaught;
			pointsMultiplier+=500*oneVolleyStreak;
			pointsMultiplier+=200 * levelStreak;
			pointsMultiplier+=rowsClimbed/50;
			
			// pointsMultiplier is a multiplier in thousandths, so 1000 leaves basePoints unchanged
			// and 1500 raises it by half.
			levelPoints=(basePoints * pointsMultiplier)/1000;

			//multipliers
			if(noBallLost)levelPoints<<=1;
			// Each doubling bonus applies in turn and a perfect level multiplies by five more, so
			// all bonuses together give 8 * 5 = 40 times.
			if(cleanSweep)levelPoints<<=1;
			if(allItemsCaught)levelPoints<<=1;
			if(perfectLevel)levelPoints*=5;
			
			setCommands(cmdDetails, null);
			canvas.setFixedRate(true);
			applyFrameRate(canvas.getFps()+1000); //one frame per second more

			changeState(8);
			// The summary screen's scroll starts from the paddle's position.
			autoScrollY=paddleY;
		}

		else if(saveCmdPressed)
		{
			// The save command here discards the saved run and returns to the menu.
			clearSavedGame();
			changeState(2);
		}else
			if(backCmdPressed)
			{
				changeState(18);
			}

		else if(pauseCmdPressed)
		{
			// The pause screen saves this state and shows save and quit.
			enterPauseScreen(true);
		}else
			if(soundOnCmdPressed||soundOffCmdPressed)
			{
				// Reinstalls the play commands; the sound commands are null after loading.
				if(currentLevel>0)setCommands(cmdPause, cmdSoundOffOk);
				else setCommands(cmdBack, cmdSoundOffOk);
			}

		//release the balls held on the paddle
		if((stickyPaddle&&firePressed)||(wasSticky&&!stickyPaddle))
		{
			int mag=0;
			// mag is the paddle speed as a fraction of its maximum (1024 = full), so a moving
			// paddle adds sideways speed up to maxBallSpeed/2.
			mag=(paddleVelX<<10)/paddleMaxSpeed; 

			for(int k=ballCount-1;k>=0;--k)
			{
				if(ballHeld[k])
				{
					// Released balls keep the rebound velocity they had when caught and start from
					// their spot on the paddle.
					ballHeld[k]=false;
					ballX[k]=paddleX+ panelHalfFixed+((panelHalfFixed*heldOffset[k])>>10)-ballHalfWidth;
					ballY[k]=paddleY-ballHeight ;
					// A paddle at full speed adds half of maxBallSpeed sideways.
					ballVelX[k]+=(mag*(maxBallSpeed/2))>>10;
				}
			}
		}

		if(firePressed)
		{
			// Starting a volley refreshes the score bar and counts the volley.
			if(launchCount>0)
			{
				if(currentLevel>0)drawStatus(true, true, false);
				volleys++;
			}

			int cang;
			cang=angle;
			final int aRight=(90<<10)-(arcRange/2); //right bound of the aiming arc
			final int aLeft=(90<<10)+(arcRange/2); //left bound of the aiming arc
			final int arr=(((launchCount/2)<<10)<<2)/(2); //half the spread of the volley
			//keep the whole volley inside the aiming arc
			if((cang+arr)>aLeft) cang = aLeft-arr;
			else if((cang-arr)<aRight)cang = aRight+arr;

			// All balls of a volley start from the paddle centre, one ball height above the
			// paddle.
			int launchX=paddleX+panelHalfFixed-ballHalfWidth;
			int velX=0,velY=0; //velocity x y
			for(int i=0;i<launchCount;++i)
			{
				// Balls fan out alternately right and left of the aim by 2 degrees per pair: with
				// five balls the offsets are 0, -2, +2, -4 and +4 degrees.
				int shotAngle=cang;
				if(!(i<=0))
				{
					if(i%2==1) //alternate right and left of the aim
					{
						shotAngle=cang-(((((i+1)/2)<<10)<<2)/2);
					}else
					{
						shotAngle=cang+((((i+1)/2)<<10<<2)/2);
					}

				}
				velX=baseSpeed*SinTable.lookupOffset(shotAngle);
				velX = velX>>10;
				velY=baseSpeed*SinTable.lookup(shotAngle);
				velY = velY>>10;
				
				// Y is negated so the ball moves up.
				addBall(launchX,paddleY-ballHeight, velX, -velY, false, 0);

				++ballsLaunched;
			
				// Each launched ball costs a life; lives come back only for balls refunded or
				// surviving a cleared level.
				--lives;
			}

			launchCount=0;
			//fire a shot from each end of the paddle
			if(laserPaddle&&shotCount<6)
			{
				// Entered only while shotCount < 6, which leaves room for both new shots in the
				// eight slots.
				int i=shotCount;
				int tsX1=paddleX;
				int tsX2=paddleX+panelWidthFixed-shotWidthFixed;

				shotX[i]=tsX1;
				shotY[i]=paddleY-cellHeightFixed/2-shotHeightFixed;
				++shotCount;

				shotX[shotCount]=tsX2;
				shotY[shotCount]=paddleY-cellHeightFixed/2-shotHeightFixed;
				++shotCount;
			}
		}
	}


	/**
	 * Adds the run's brick counts per type into the banked totals; callers save them afterwards.
	 */
	private void bankLevelBricks(){
		for(int n=0;n<brickCounts.length;++n) //add the run's bricks to the totals
		{
			brickCounts[n]+=levelBricks[n];
		}
	}


	/**
	 * Runs the upgrade shop: left and right move the focus through -1 (the summary) and the four
	 * upgrades, up and down scroll, and fire buys the focused upgrade when every brick cost is
	 * covered. Back saves the upgrades and bricks and returns to the menu.
	 */
	private void updateUpgradeMenu()
	{
		setCommands(cmdBack, null);

		boolean upgraded=false;
		if(leftPressed)--focusIndex;
		else if(rightPressed)++focusIndex;

		//wrap around, -1 is the close entry
		if(focusIndex<-1)
			focusIndex = labelIds.length - 1;
		else if(focusIndex>labelIds.length-1)focusIndex=-1;

		int rate = (int) canvas.getRate();
		//scroll
		if(downHeld)
		{
			// Scroll speed is 100 pixels per second divided by the frame rate, in fixed point;
			// shopScrollY stays between shopScrollMin and 0.
			shopScrollY-=(100<<20)/(rate)>>10;
		}else if(upHeld) shopScrollY+=(100<<20)/(rate)>>10;
		shopScrollY=Math.max(shopScrollMin,shopScrollY);
		shopScrollY=Math.min(0,shopScrollY);

		canBuyUpgrade=false;
		//the focused upgrade can be bought when it is not maxed out and enough bricks are collected
		if(focusIndex>=0&&upgradeLevels[focusIndex]<MAX_UPGRADE_LEVELS[focusIndex])
		{
			canBuyUpgrade=true;

			// Buying needs every brick kind to reach its cost; upgradeCosts rows must be no longer
			// than brickCounts.
			for(int y=0;y<upgradeCosts[focusIndex].length;++y)
			{
				canBuyUpgrade=canBuyUpgrade&&upgradeCosts[focusIndex][y]<=brickCounts[y];
			}
		}

		if(firePressed)
		{
			if(canBuyUpgrade)
			{
				// Buying raises the level, pays the bricks, recomputes the next costs and sets the
				// setup value to its default plus the level.
				++upgradeLevels[focusIndex];

				//pay the bricks
				for(int n=0;n<upgradeCosts[focusIndex].length;++n)
				{
					brickCounts[n]-=upgradeCosts[focusIndex][n];
				}

				recalcUpgradeCosts(focusIndex);

				setupValues[focusIndex]=SETUP_DEFAULTS[focusIndex]+upgradeLevels[focusIndex];
			}
		}else if(backCmdPressed) //save when going back
		{
			// Purchases reach storage only here, when leaving the shop.
			saveUpgrades();

			saveBricks();

			changeState(3);

			return;
		}
	}


	//brick cost of the next level of an upgrade
	private void recalcUpgradeCosts(int index)
	{
		int upgradeLevel=upgradeLevels[index];
		for(int f=0;f<upgradeCosts[index].length;++f)
		{
			// Example: upgrade 1 at level 2 costs three times its base, so 30 bricks of type 1.
			upgradeCosts[index][f]=BASE_UPGRADE_COSTS[index][f]*(upgradeLevel+1);
		}
	}


	/**
	 * Runs the setup screen: up and down pick a row, left and right change its value by a tap or
	 * an accelerating hold, fire starts a new game from the chosen values, and back returns to the
	 * menu. Changing the level row reloads the board preview.
	 */
	private void updateSelection()
	{
		if(upPressed)
		{
			--setupRow;
			setupRow=Math.max(0,setupRow);
			setupValueFixed=setupValues[setupRow]<<10;
		}
		else if(downPressed)
		{
			++setupRow;
			setupRow=Math.min(setupValues.length-1,setupRow);
			setupValueFixed=setupValues[setupRow]<<10;
		}

		boolean decreasing=false;
		boolean increasing=false;
		if(leftPressed)
		{
			// A tap moves one whole step and restarts the hold acceleration.
			setupValueFixed-=1024;
			holdSpeed=0;
			decreasing=true;
		}else if(leftHeld)
		{
			decreasing=true;
		}
		else if(rightPressed)
		{
			setupValueFixed+=1024;
			holdSpeed=0;

			increasing=true;
		}
		else if(rightHeld)
		{
			increasing=true;
		}

		if(!increasing&&!decreasing)
		{
			holdSpeed=0;
			setupValueFixed=setupValues[setupRow]<<10;
		}

		//held keys speed up the change
		if(increasing)
		{
			holdSpeed+=holdAcceleration;
		}else if(decreasing)
		{
			holdSpeed-=holdAcceleration;
		}
		setupValueFixed+=holdSpeed;
		setupValues[setupRow]=fromFixedRounded(setupValueFixed);
		// The chosen value is kept within SETUP_MINIMUMS up to SETUP_MINIMUMS plus the bought upgrade
		// level.
		setupValues[setupRow]=Math.max(SETUP_MINIMUMS[setupRow], setupValues[setupRow]);

		setupValues[setupRow]=Math.min(setupValues[setupRow], SETUP_MINIMUMS[setupRow]+upgradeLevels[setupRow]);
		++framesSinceChange;

		//a changing level value reloads the preview
		if((holdSpeed!=0)&&(setupRow==3))
		{
			framesSinceChange=0;
			previewLoaded=false;
		}

		if(firePressed)
		{
			currentLevel=setupValues[3];
			lives=setupValues[0];
			ballsPerVolley=setupValues[2];

			levelStreak=oneVolleyStreak=0;
			setPanelWidth(((defaultPaddleWidth<<10)+((setupValues[1]<<10)/4)*cellWidth)>>10);

			score=0;
			for(int y=0;y<gameStats.length;++y)gameStats[y]=0;

			saveSetup();

			setCommands(cmdPause, null);

			adScreenTime=0;
			changeState(26);
			return;
		}else if(backCmdPressed)
		{
			saveSetup();
			setCommands(cmdQuit, null);
			clearGrid();
			loadLevelRows(0);
			initBoard();

			changeState(2);
			return;
		}

		//load the preview of the selected level
		if(!previewLoaded&&framesSinceChange>=1) 
		{
			clearGrid();
			loadLevelRows(setupValues[3]);

			for(int f=0;f<15;++f)setCell(f, 0, 5,true); //top wall

			for(int f=1;f<30;++f)
			{
				setCell(0, f, 5,true);
				setCell(14, f, 5,true);
			}
			initBoard();
			previewLoaded=true;
		}
	}


	//count the wall cells at both ends of a row
	private void countRowEdges(int row){
		boolean stop=false;
		leftWallCells=0;
		for(int f=0;!stop&&f<14;++f)
		{
			if(cellState[row][f]==5)++leftWallCells;
			else stop=true;
		}
		stop=false;
		rightWallCells=0;
		for(int f=14;!stop&&f>=0;--f)
		{
			if(cellState[row][f]==5)++rightWallCells;
			else stop=true;
		}
	}


	private void updateGameOver()
	{
		if (anyKeyPressed)
		{
			for (int y = 0; y < newlyUnlocked.length; ++y) {newlyUnlocked[y] = false;}
			
			accumulateStats(); 
			
			gameStats[2] += 1;
			gameStats[3] += score;
			
			for (int y = 0; y < gameStats.length; ++y) 
				newlyUnlocked[y] = advanceAchievement(y, gameStats[y], true);
			
			saveStats();

			bankLevelBricks();

			saveBricks();
			clearSavedGame();

			//insert the score into the sorted high score table
			int rank = 0;
			for (; rank < 100; ++rank)
			{
				if (score > scoreTable[rank][1])
				{
					for (int c = 98; c >= rank; --c) //shift the lower entries down
					{
						scoreTable[c + 1][0] = scoreTable[c][0];
						scoreTable[c + 1][1] = scoreTable[c][1];
					}
					
					scoreTable[rank][0] = currentLevel;
					scoreTable[rank][1] = score;
					newScoreRank =rank;
					
					saveLongGrid(scoreTable, "SCORES");
					
					break;
				}
			}

			resetGame();
			scoreListTop = Math.max(0, (rank - 2) << 10);
			gameOverFrames = 0;
			changeState(24);
		}

		gameOverFrames++;
	}

	
	private void clearSavedGame()
	{
		for (int a = 0; a < savedGame.length; ++a)
			for (int b = 0; b < savedGame[a].length; ++b)
				savedGame[a][b] = 0;
		
		savedGame[0][0] = -1L;
		saveLongGrid(savedGame, "INGAME");
	}



    private static char[] getString(int index) {

        allStrings.getChars(stringStarts[index], stringsEnds[index], charBuffer, 0);
        charCount = stringsEnds[index] - stringStarts[index];
        return charBuffer;
    }



    protected final void update(int frame) {
        try {
            frameCounter = frame;
            int t1;
            int t2;
            // triangle waves over the frame counter, offset by half a cycle
            if ((t1 = frameCounter % blinkPeriod) > blinkFrames) t1 = (blinkPeriod - t1) * fadeStep;
            else t1 = t1 * fadeStep;
            int t3;
            // Shifting the frame by blinkFrames puts this wave half a cycle out of phase with t1, so
            // one colour is bright while the other is dark.
            if ((t3 = (frameCounter + blinkFrames) % blinkPeriod) > blinkFrames) t2 = (blinkPeriod - t3) * fadeStep;
            else t2 = t3 * fadeStep;


            // The same level is written into bits 8, 16 and 24, giving a grey whose top byte also
            // carries the level. This only stays within each byte while t1 is at most 255.
            highlightColor = (t1 << 8) + (t1 << 16) + (t1 << 24);
            accentColor = (t2 << 8) + (t2 << 16) + (t2 << 24);


            int fps;
            // The screen change is applied at the start of a frame, so changeState during a frame
            // takes effect only on the next update. A nextState of -1 means returning to the
            // previous screen.
            if (stateChanged) {
                stateChanged = false;
                if (nextState == -1) nextState = previousState;
                previousState = screenState;
                screenState = nextState;

            }
            switch (screenState) {
                case 0: {
                    Runtime runtime = Runtime.getRuntime();
                    // Loading is done once running is set. The menu is then queued, and it is
                    // replaced by state 24 when an achievement was unlocked while loading, because
                    // the later changeState wins.
                    if (running) {
                        changeState(2);
                        canvas.resetTiming();
                        canvas.setFixedRate(false);
                        applyFrameRate(7000L);
                        if (unlockedAtStart) {
                            changeState(24);
                        }
                    } else {

                        // one loading step per frame; loadProgress is the progress shown
                        try {
                            if (allStrings == null) {
                                try {

                                    DataInputStream in = new DataInputStream(Startup.midlet.getClass().getResourceAsStream("/allstr.dat"));

                                    stringStarts = new int[in.readInt()];
                                    stringsEnds = new int[stringStarts.length];
                                    allStrings = in.readUTF();

                                    // strings are separated by '^'
                                    stringStarts[0] = 1;
                                    int cnt = 1;
                                    for (int i = 1; i < allStrings.length(); i++) {
                                        if (allStrings.charAt(i) == '^') {
                                            stringStarts[cnt] = (i + 1);
                                            stringsEnds[(cnt - 1)] = i;

                                            cnt++;

                                        }
                                    }
                                    stringsEnds[(cnt - 1)] = allStrings.length();
                                    in.close();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                runtime.gc();
                                loadProgress = 5;
                            } else if (digitImage == null) {
                                createDigitImage();
                                runtime.gc();
                                loadProgress = 7;
                            } else if (!SinTable.isLoaded()) {
                                SinTable.load();
                                MathUtil.load();
                                runtime.gc();
                                loadProgress = 10;
                            } else if (!TrigTable.isLoaded()) {
                                TrigTable.load();

                                runtime.gc();
                                loadProgress = 14;
                            } else if (itemSprites == null) {
                                createItemSprites();

                                runtime.gc();
                                loadProgress = 18;
                            } else if (!paddleImageReady) {
                                buildPaddleImage();
                                loadProgress = 20;
                            } else if (ballImages == null) {
                                // Three tile variants (grey, blue and red) share one layout: a
                                // darker body with a lighter ballHalfWidthPx x ballHalfHeightPx highlight at the
                                // top-left.
                                ballImages = new Image[3];

                                Image i = Image.createImage(ballWidthPx, ballHeightPx);
                                Graphics g2 = i.getGraphics();
                                g2.setColor(0);
                                g2.fillRect(0, 0, ballWidthPx + 1, ballHeightPx + 1);
                                g2.setColor(0x888888);
                                g2.fillRect(0, 0, ballWidthPx, ballHeightPx);
                                g2.setColor(0xDDDDDD);
                                g2.fillRect(0, 0, ballHalfWidthPx, ballHalfHeightPx);
                                ballImages[0] = i;

                                i = Image.createImage(ballWidthPx, ballHeightPx);
                                g2 = i.getGraphics();
                                g2.setColor(0);
                                g2.fillRect(0, 0, ballWidthPx + 1, ballHeightPx + 1);
                                g2.setColor(0x4444FF);
                                g2.fillRect(0, 0, ballWidthPx, ballHeightPx);
                                g2.setColor(0xCCCCFF);
                                g2.fillRect(0, 0, ballHalfWidthPx, ballHalfHeightPx);
                                ballImages[1] = i;

                                i = Image.createImage(ballWidthPx, ballHeightPx);
                                g2 = i.getGraphics();
                                g2.setColor(0);
                                g2.fillRect(0, 0, ballWidthPx + 1, ballHeightPx + 1);
                                g2.setColor(0xFF9999);
                                g2.fillRect(0, 0, ballWidthPx, ballHeightPx);
                                g2.setColor(0xffff00);
                                g2.fillRect(0, 0, ballHalfWidthPx, ballHalfHeightPx);
                                ballImages[2] = i;
                                loadProgress = 22;
                            } else if (statusBarImage == null) {
                                bufferHeight = lineHeight;
                                bufferWidth = screenWidth;
                                statusBarImage = Image.createImage(bufferWidth, bufferHeight);
                                bufferGraphics = statusBarImage.getGraphics();
                                bufferGraphics.setFont(font);
                                loadProgress = 24;
                            } else if (achievementDone == null) {

                                resetAchievements();
                                loadProgress = 27;
                            } else if (adListener == null) {
                                // The ad listener is created before loadCellImages and the level
                                // data, and state 26 relies on it being non-null.
                                adListener = new AdListener(Startup.midlet, 11989, 7314, 6);
                                loadProgress = 30;
                            } else if (cellImages == null) {
                                loadCellImages();
                                loadProgress = 35;
                            } else if (savedGame == null) {
                                loadGameState();
                                loadProgress = 37;
                            } else if (!statsLoaded) {
                                loadStats();
                                loadProgress = 39;
                            } else if (!scoresLoaded) {
                                loadScores();
                                loadProgress = 42;
                            } else if (levelTiles == null) {
                                readLevelFile();
                                loadProgress = 43;
                            } else if (!dataLoaded) {
                                readLevelChunk();
                                loadProgress = 43 + chunkIndex / 4;
                            } else if (!garageLoaded) {
                                loadGarage();
                                loadProgress = 96;
                            } else if (!upgradesLoaded) {
                                loadUpgrades();
                                loadProgress = 97;
                            } else if (!setupLoaded) {
                                loadSetup();
                                loadProgress = 98;
                            } else if (!bricksLoaded) {
                                loadBricks();
                                loadProgress = 99;


                            } else if (soundInitDone) {
                                // Only the first gameStats.length flags are cleared, so
                                // newlyUnlocked must be at least that long.
                                for (int i = 0; i < gameStats.length; ++i) newlyUnlocked[i] = false;
                                // Achievement 1 (games started) decides whether the unlocked
                                // screen shows at the end of loading.
                                newlyUnlocked[1] = advanceAchievement(1, 1L, true);
                                unlockedAtStart = newlyUnlocked[1];
                                saveStats();
                                runtime.gc();
                                running = true;
                                loadProgress = 100;
                                padding = measureCharsWidth(3);
                            } else {
                                soundInitDone = true;
                                System.out.println("initialize sound...");
                                // The sound on/off commands are cleared, so later setCommands calls
                                // that pass them pass null.
                                cmdSoundOffOk = null;
                                cmdSoundOnOk = null;
                                cmdSoundOffExit = null;
                                cmdSoundOnExit = null;
                                System.out.println("initialize sound...done!");
                                loadProgress = 100;
                            }
                        } catch (Exception e) {
                        }
                    }
                    runtime.gc();
                    break;
                }
                case 1:
                    // The splash screen counts down while fire is not held. When splashFrames reaches
                    // 0, or fire is pressed, it goes to the menu.
                    if (!firePressed && splashFrames > 0) splashFrames--;
                    else {
                        changeState(2);
                    }
                    break;
                case 2:
                    resetGame();
                    break;
                case 3:
                    updateMainMenu();
                    break;
                case 4:
                    startGame();
                    break;
                case 5:
                    updateWorld();
                    break;
                case 8:
                    summaryShown = true;
                    if (detailsCmdPressed) {
                        setCommands(cmdBack, null);
                        detailsScrollX = 0;
                        detailsScrollY = 0;
                        changeState(21);
                    } else if (firePressed) {
                        summaryShown = false;
                        // Each level bonus won adds one to its counter in gameStats, at indices
                        // 12 to 15; index 16 collects the level points.
                        if (allItemsCaught) {
                            gameStats[14] += 1L;
                        }
                        if (cleanSweep) {
                            gameStats[12] += 1L;
                        }
                        if (noBallLost) {
                            gameStats[13] += 1L;
                        }
                        if (perfectLevel) {
                            gameStats[15] += 1L;
                        }
                        gameStats[16] += levelPoints;
                        accumulateStats();
                        score += levelPoints;
                        drawStatus(true, true, false);
                        currentLevel++;
                        saveGameState();
                        // When currentLevel passes levelCount-1 the run is over; otherwise the next
                        // level follows after the ad screen (state 26) with its timer reset.
                        if (currentLevel > levelCount - 1) {
                            setCommands(null, null);
                            clearSavedGame();
                            changeState(9);
                        } else {
                            adScreenTime = 0L;
                            changeState(26);
                        }
                    }
                    // auto-scroll back and forth, pausing at each end
                    if (autoScrollPause > 0) {
                        autoScrollPause--;
                    } else {
                        autoScrollY += scrollSpeed;
                        if (autoScrollY > paddleY + cellHeight - (screenHeight << 10)) {
                            autoScrollY = paddleY + cellHeight - (screenHeight << 10);
                            scrollSpeed = -1 * Math.abs(scrollSpeed);
                            autoScrollPause = framesPerSecond << 1;
                        } else if (autoScrollY < 0) {
                            autoScrollY = 0;
                            scrollSpeed = Math.abs(scrollSpeed);
                            autoScrollPause = framesPerSecond << 1;
                        }
                    }
                    updateViewport(autoScrollY >> 10);
                    break;
                case 9:
                    updateGameOver();
                    break;
                case 11:
                    // Operator precedence makes this (1024/speedDivisor) << 1. Starting from a
                    // negative bannerScale, the fade reaches 0 and then 1024.
                    bannerScale += 1024 / speedDivisor << 1;
                    if (bannerScale > 1024) {
                        bannerScale = 1024;
                    }
                    // Once bannerScale has risen to 0 the screen switches to state 5. Pressing fire
                    // at full fade starts it again from -1024.
                    if (firstRun == false && bannerScale >= 0) {
                        setCommands(cmdPause, cmdSoundOffOk);
                        changeState(5);
                        firstRun = true;
                        bannerScale = 0;
                    } else if (firstRun == true && bannerScale >= 1024 && firePressed) {
                        setCommands(null, null);
                        bannerScale = -bannerScale;
                        firstRun = false;
                    }

                    break;
                case 16:

                    // confirmingQuit and confirmingExit each mark a different pending confirmation.
                    // While one is set, Yes confirms it, Cancel cancels it and other keys wait.
                    if (confirmingQuit) {
                        if (yesCmdPressed) {
                            restoreScreenState();
                            clearSavedGame();
                            setCommands(null, null);
                            changeState(2);
                        } else if (cancelCmdPressed) {
                            confirmingQuit = false;
                            if (!pausedByPlayer && savedScreenState != 5 && savedScreenState != 4 && savedScreenState != 8 && savedScreenState != 11 && savedScreenState != 21) {
                                setCommands(cmdQuit, null);
                            } else {
                                setCommands(cmdSave, cmdQuit);
                            }
                        }
                    } else if (confirmingExit) {
                        if (yesCmdPressed) {
                            if (!pausedByPlayer) {
                                restoreScreenState();

                                exitGame();
                            } else {
                                restoreScreenState();
                                changeState(2);
                            }
                        } else if (cancelCmdPressed) {
                            confirmingExit = false;
                            if (!pausedByPlayer && savedScreenState != 5 && savedScreenState != 4 && savedScreenState != 8 && savedScreenState != 11 && savedScreenState != 21) {
                                setCommands(cmdQuit, null);
                            } else {
                                setCommands(cmdSave, cmdQuit);
                            }
                        }
                    } else if (firePressed | backCmdPressed) {
                        restoreScreenState();
                    } else if (saveCmdPressed) {
                        confirmingExit = true;
                        setCommands(cmdCancel, cmdYes);
                    } else if (quitCmdPressed) {
                        confirmingQuit = true;
                        setCommands(cmdCancel, cmdYes);
                    }
                    break;
                case 17:
                    maxOffsetY = lineHeight * 10;

                    maxOffsetX = measureCharsWidth(45) + (padding << 1) + cellWidth;

                    fps = (int) canvas.getFps();
                    if (downHeld) {
                        // The speed is 100 pixels per second: getFps counts thousandths of a
                        // frame per second, so at 25 fps (25000), (100<<20)/fps is 4194, which
                        // shifted right by 10 gives 4 pixels. An fps of 0 would throw, and the
                        // exception is swallowed.
                        cameraY += ((100 << 20) / fps) >> 10;
                    } else if (upHeld) {
                        cameraY -= ((100 << 20) / fps) >> 10;
                    }
                    if (rightHeld) {
                        cameraX += ((100 << 20) / fps) >> 10;
                    } else if (leftHeld) {
                        cameraX -= ((100 << 20) / fps) >> 10;
                    }


                    cameraX = Math.min(maxOffsetX - screenWidth, cameraX);
                    cameraY = Math.min(maxOffsetY - screenHeight, cameraY);


                    cameraX = Math.max(0, cameraX);
                    cameraY = Math.max(0, cameraY);


                    if (firePressed | backCmdPressed) {
                        changeState(3);
                    }
                    break;
                case 18:
                    setCommands(cmdBack, cmdTest);


                    if (upPressed) {
                        focusedRow--;
                        holdSpeed = 0;

                        focusedRow = Math.max(0, focusedRow);
                    } else if (downPressed) {
                        focusedRow++;
                        holdSpeed = 0;

                        // Rows are 0 to 5, so garageSettings, garageMinimums and garageMaximums must have at
                        // least 6 entries.
                        focusedRow = Math.min(5, focusedRow);
                    } else {
                        // holding a direction accelerates the change
                        if (leftHeld) {
                            if (holdSpeed <= 0) {
                                holdSpeed -= holdAcceleration;
                            } else {
                                holdSpeed = -holdAcceleration;
                            }
                        } else if (rightHeld) {
                            if (holdSpeed >= 0) {
                                holdSpeed += holdAcceleration;
                            } else {
                                holdSpeed = holdAcceleration;
                            }
                        } else {
                            holdSpeed = 0;
                        }


                        garageSettings[focusedRow] += holdSpeed;

                        garageSettings[focusedRow] = Math.min(garageMaximums[focusedRow], garageSettings[focusedRow]);
                        garageSettings[focusedRow] = Math.max(garageMinimums[focusedRow], garageSettings[focusedRow]);
                    }


                    if (backCmdPressed) {
                        currentLevel = 0;
                        saveIntArray(garageSettings, "GARAGE");
                        changeState(2);
                    } else if (firePressed | testCmdPressed) {
                        // A test run plays board -1 with so many lives that it never ends by
                        // losing balls.
                        currentLevel = -1;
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
                    if (downHeld) {
                        detailsScrollY += ((100 << 20) / fps) >> 10;
                    } else if (upHeld) {
                        detailsScrollY -= ((100 << 20) / fps) >> 10;
                    }
                    if (rightHeld) {
                        detailsScrollX += ((100 << 20) / fps) >> 10;
                    } else if (leftHeld) {
                        detailsScrollX -= ((100 << 20) / fps) >> 10;
                    }


                    // This screen's clamps are in the opposite order from state 17, so an
                    // oversized upper bound leaves the position at the maximum, which can be
                    // negative. detailsScrollX is limited by contentWidth and detailsScrollY by contentHeight.
                    detailsScrollX = Math.max(0, detailsScrollX);
                    detailsScrollY = Math.max(0, detailsScrollY);


                    detailsScrollX = Math.min(contentWidth - screenWidth, detailsScrollX);
                    detailsScrollY = Math.min(contentHeight - screenHeight, detailsScrollY);


                    if (firePressed | backCmdPressed) {
                        setCommands(cmdDetails, null);
                        changeState(8);
                    }
                    break;
                case 22:
                    if (downHeld) {
                        // scoreScrollSpeed holds the current scroll speed. It grows by 1/fps in 10-bit
                        // fixed point each frame while held, is forced to one sign per direction,
                        // and drops to 0 on release.
                        scoreScrollSpeed = (int) (scoreScrollSpeed + (1 << 20) / canvas.getFps());
                        scoreScrollSpeed = Math.max(0, scoreScrollSpeed);
                    } else if (upHeld) {
                        scoreScrollSpeed = (int) (scoreScrollSpeed - (1 << 20) / canvas.getFps());
                        scoreScrollSpeed = Math.min(0, scoreScrollSpeed);
                    } else {
                        scoreScrollSpeed = 0;
                    }

                    if (rightHeld) {
                        scoreScrollX = (int) (scoreScrollX + (50 << 20) / canvas.getFps());
                    } else if (leftHeld) {
                        scoreScrollX = (int) (scoreScrollX - (50 << 20) / canvas.getFps());
                    }


                    scoreScrollX = Math.max(0, scoreScrollX);
                    // scoreScrollX is a horizontal offset in 1/1024 units, limited to overflowWidth
                    // pixels.
                    scoreScrollX = Math.min(overflowWidth << 10, scoreScrollX);


                    scoreListTop += scoreScrollSpeed;

                    visibleScoreRows = ((screenHeight - (lineHeight << 2)) / lineHeight);
                    scoreListTop = Math.max(0, scoreListTop);
                    // The list has 100 rows. visibleScoreRows rows fit below a four-line header, so the
                    // first visible row stops at 99 minus that count, in fixed point.
                    scoreListTop = Math.min((99 - visibleScoreRows) << 10, scoreListTop);


                    if (firePressed | backCmdPressed) {
                        setCommands(cmdQuit, null);
                        changeState(3);
                    }
                    break;
                case 23:
                    achievementsHeight = Math.max(screenHeight, achievementsHeight);

                    fps = (int) canvas.getFps();
                    if (downHeld) {
                        achievementsScrollY += ((100 << 20) / fps) >> 10;
                    } else if (upHeld) {
                        achievementsScrollY -= ((100 << 20) / fps) >> 10;
                    }
                    if (rightHeld) {
                        achievementsScrollX += ((100 << 20) / fps) >> 10;
                    } else if (leftHeld) {
                        achievementsScrollX -= ((100 << 20) / fps) >> 10;
                    }


                    achievementsScrollX = Math.min(achievementsWidth - screenWidth, achievementsScrollX);
                    achievementsScrollY = Math.min(achievementsHeight + lineHeight - screenHeight, achievementsScrollY);


                    achievementsScrollX = Math.max(0, achievementsScrollX);
                    achievementsScrollY = Math.max(0, achievementsScrollY);


                    if (backCmdPressed | firePressed) {
                        setCommands(cmdQuit, null);
                        changeState(3);
                    }

                    break;
                case 24:
                    updateUnlockedScreen();
                    break;
                case 25: {
                    if (idleStart == -1L) idleStart = System.currentTimeMillis();
                    long elapsed = System.currentTimeMillis() - idleStart;
                    boolean openPromo = false;
                    boolean dismiss = false;
                    if (elapsed < idleLimit) {
                        if (firePressed) openPromo = true;
                        else if (quitCmdPressed) dismiss = true;
                    } else {
                        dismiss = true;
                    }
                    if (openPromo) {
                        try {
                            canvas.openUrl("http://promo.example?ss=ABP");
                        } catch (Exception e) {
                        }
                        exitGame();

                    } else if (dismiss) {
                        exitGame();
                    }
                    break;
                }
                case 26:
                    // adScreenTime is 0 only on the first frame after entry or after a reload. The
                    // second command appears once more than 3000 has accumulated.
                    if (adScreenTime == 0L) {
                        continueShown = false;
                        setCommands(cmdNextAd, null);
                    }

                    currentAd = adListener.getCurrentAd();
                    currentAd.setFixedWidth(screenWidth - 16);
                    currentAd.setTextColor(0);
                    currentAd.setBackgroundColor(255);


                    if (adScreenTime > 3000L && !continueShown) {
                        continueShown = true;
                        setCommands(cmdNextAd, cmdContinue);
                    }


                    // One frame delay is added per frame, so adScreenTime counts in the same units as
                    // frameDelayMillis.
                    adScreenTime += frameDelayMillis;


                    adWidth = currentAd.getTotalWidth();
                    adHeight = currentAd.getTotalHeight();


                    if (firePressed) {
                        adListener.openAd(currentAd);
                    } else if (continueCmdPressed) {
                        changeState(4);
                    } else if (nextAdCmdPressed) {
                        adListener.rotateAd();
                        adScreenTime = 0L;
                    }

                    break;
                default:
                    break;
            }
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
    protected final void enterPauseScreen(boolean byPlayer) {
        if (screenState == 16) {
            suspended = true;
            return;
        }

        if (suspended) {
            return;
        }

        pausedByPlayer = byPlayer;

        savedScreenState = screenState;
        savedNextState = nextState;

        suspended = true;

        savedLeftCommand = leftCommand;
        savedBackCommand = backCommand;
        confirmingQuit = false;
        confirmingExit = false;

        if (byPlayer || savedScreenState == 5 || savedScreenState == 4 || savedScreenState == 8 || savedScreenState == 11 || savedScreenState == 21) {
            setCommands(cmdSave, cmdQuit);
        } else {
            setCommands(cmdQuit, null);
        }

        screenState = 16;
        resetInput();
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
    }


    /**
     * Undoes enterPauseScreen; it relies on savedScreenState and savedNextState having been stored there.
     */
    private void restoreScreenState() {
        suspended = false;
        screenState = savedScreenState;
        nextState = savedNextState;
        setCommands(savedLeftCommand, savedBackCommand);
        pausedByPlayer = false;
    }


    private void drawSaveScreen(Graphics graphics) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, lineHeight);

        graphics.setColor(accentColor);

        graphics.drawString("...game saved", centerX - font.stringWidth("...game saved") / 2, 0, Graphics.TOP | Graphics.LEFT);

        int panelHeight = adHeight + lineHeight * 3 + 4;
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
        currentAd.paint((Canvas) canvas, graphics, (screenWidth - adWidth) / 2, textY);
    }


    private void accumulateStats() {
        gameStats[0] += levelFrames * frameDelayMillis;
        gameStats[8] += longestBadItemStreak;
        gameStats[4] += ballsLost;
        gameStats[9] += ballBounces;
        gameStats[7] += bricksBroken;
        // Shifting by 10 and dividing by 1000 scales by 1024/1000, so a rowsClimbed of 1000 adds
        // 1024.
        gameStats[11] += (rowsClimbed << 10) / 1000;
        gameStats[10] += itemsDropped;
        gameStats[5] += volleys - 1;
        gameStats[6] += itemsCaught;
    }


    private int drawStatsPanel(Graphics graphics, int index, int startY, long result, long base, long factor,
                               int labelIndex, boolean resultAsDecimal, boolean baseAsDecimal,
                               boolean factorAsDecimal, boolean isComparison,
                               int minDigits, int scrollY) {
        if (startY + lineHeight - scrollY < 0) {
            return 0;
        }

        if (startY - scrollY > screenHeight) {
            return 0;
        }

        // At least 6 digits are used; decimal values show two fewer whole digits plus 2
        // decimals.
        int digits = Math.max(minDigits, 6);
        int secondsDigits = digits - 2;

        int margin = 2;
        int textOffset;

        if (resultAsDecimal) {
            textOffset = margin + drawSecondsMillis(graphics, margin, startY, result,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset = margin + drawNumber(graphics, margin, startY, result, digits, false, false, true);
        }

        textOffset += margin;
        textOffset += drawChars(graphics, 2, textOffset, startY, Graphics.TOP | Graphics.LEFT);
        textOffset += margin;

        if (baseAsDecimal) {
            textOffset += drawSecondsMillis(graphics, textOffset, startY, base,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset += drawNumber(graphics, textOffset, startY, base, digits, false, false, true);
        }

        textOffset += padding;
        textOffset += drawChars(graphics, 37, textOffset, startY, Graphics.TOP | Graphics.LEFT);
        textOffset += padding;

        if (factorAsDecimal) {
            textOffset += drawSecondsMillis(graphics, textOffset, startY, factor,
                    secondsDigits, 2, false, false, true);
        } else {
            textOffset += drawNumber(graphics, textOffset, startY, factor, digits, false, false, true);
        }

        textOffset += padding << 1;
        textOffset += drawChars(graphics, labelIndex, textOffset, startY, Graphics.TOP | Graphics.LEFT);

        return textOffset - margin;
    }


    private int measureCharsWidth(int messageIndex) {
        char[] chars = getString(messageIndex);
        return font.charsWidth(chars, 0, charCount);
    }


    private int drawChars(Graphics graphics, int messageIndex, int x, int y, int anchor) {
        char[] chars = getString(messageIndex);
        graphics.drawChars(chars, 0, charCount, x, y, anchor);
        return font.charsWidth(chars, 0, charCount);
    }


    private int lastLevelIndex() {
        return levelCount - 1;
    }


    private void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (allStrings != null) {
            int textY = centerY - font.getHeight() * 5 / 2;

            graphics.setColor(0x0000FF);
            graphics.drawChars(getString(9), 0, charCount, centerX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();

            graphics.setColor(0x00BB00);
            graphics.drawChars(getString(8), 0, charCount, centerX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();
            graphics.drawChars(getString(11), 0, charCount, centerX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += font.getHeight();

            graphics.setColor(0);

            int labelWidth = font.charsWidth(getString(5), 0, charCount);
            int valueWidth = labelWidth + measureNumber(loadProgress, 3, false, false, true);
            int totalWidth = valueWidth + font.charsWidth(getString(4), 0, charCount);
            int startX = centerX - totalWidth / 2;

            graphics.drawChars(getString(5), 0, charCount, startX, textY, Graphics.TOP | Graphics.LEFT);
            startX += font.charsWidth(getString(5), 0, charCount);
            loadProgress = Math.min(99, loadProgress);
            startX += drawNumber(graphics, startX, textY, loadProgress, 3,
                    false, false, true);
            graphics.drawChars(getString(4), 0, charCount, startX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }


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


    private void updateCells(boolean fullRefresh) {
        int rhythmModulo = 64;
        if (fullRefresh) {
            rhythmModulo = 1;
        }

        int currentBeat = frameCounter % rhythmModulo;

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
            // shortStepFrames; life / shortStepFrames then picks the brightness column, so with shortStepFrames 4 a
            // life of 9 draws column 2.
            if (timer == 0 || life % shortStepFrames == 0) {
                // cells of type 6 are only redrawn on their own beat
                if (value != 6 || (y * 15 + x) % rhythmModulo == currentBeat) {
                    value = drawCell(x, y, life / shortStepFrames);
                }

                if (value == 0) {
                    life = 0;
                    // clear the cell and drop it from the active list
                    cellHealth[y][x] = 0;
                    cellState[y][x] = -1;
                    int oldIndex = cellIndex[y][x];
                    if (oldIndex >= 0) {
                        int last = activeCount - 1;
                        if (last >= 0) {
                            int lastRow = activeRow[last];
                            int lastCol = activeCol[last];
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
                } else if (value == 8 && timer == 0 && cellHealth[y][x] < brickHealth[8]) {
                    cellHealth[y][x]++;
                    life = longStepFrames + 1;
                    timer = cellHealth[y][x] < brickHealth[8] ? bombDelay : -1;
                }
            }

            if (!died) {
                int clampedLife = Math.max(life, -1);
                activeTimer[i] = timer;
                activeLife[i] = clampedLife;
                if (value == 6) {
                    clampedLife = 1;
                    activeLife[i] = 1;
                }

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


    private int drawCell(int col, int row, int flashStep) {
        int px = columnX[col];
        int py = rowY[row];
        int firstBand = py / tileHeight;
        int lastBand = (py + cellHeight + shadowOffsetY + 1) / tileHeight;
        firstBand = Math.max(firstBand, 0);
        lastBand = Math.min(lastBand, stripCount - 1);

        int cellValue = cellState[row][col];

        int counter = cellHealth[row][col];
        boolean isRevealed = cellRevealed[row][col];

        if (counter >= bevelDepths.length) {
            counter = bevelDepths.length - 1;
        }

        if (cellValue == -1) {
            return cellValue;
        }

        int rightEdge = px + cellWidth;
        int bottomEdge = py + cellHeight;

        int extraStepX = 0;
        int extraStepY = 0;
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
                    saveClip(g);
                    g.setClip(px, py, 1, 1);
                    g.drawImage(ballImages[0], px, py, Graphics.TOP | Graphics.LEFT);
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
                    g.drawImage(ballImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                    restoreClip(g);

                    g.setColor(backgroundColor);
                    g.fillRect(px, py, cellWidth, cellHeight);

                    g.setColor(shadowColor);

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
                            if (cellValue == 5) {
                                sourceRow = 0;
                            }

                            // The strip image is shifted so that the clip shows only the frame at
                            // (flashStep, sourceRow); for example flashStep 2 moves it left
                            // by 2 * cellWidth.
                            int imageY = py - sourceRow * cellHeight;
                            int imageX = px - flashStep * cellWidth;
                            g.drawImage(cellImages[cellValue], imageX, imageY, Graphics.TOP | Graphics.LEFT);

                            restoreClip(g);
                        } else {
                            saveClip(g);
                            g.setClip(px, py, 1, 1);
                            g.drawImage(ballImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                            restoreClip(g);
                            g.setColor(highlightColor);
                            g.fillRect(px, py, cellWidth, cellHeight);
                            g.setColor(0);
                            g.drawLine(px, bottomEdge - 1, rightEdge - 1, bottomEdge - 1);
                            g.drawLine(rightEdge - 1, py, rightEdge - 1, bottomEdge - 1);
                        }

                        if (col < 14 && row < 29) {
                            g.setColor(shadowColor);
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
                        g.drawImage(ballImages[0], px, py, Graphics.TOP | Graphics.LEFT);
                        g.setColor(backgroundColor);
                        g.fillRect(px, py, 1, 1);
                        restoreClip(g);

                        if (flashStep == 0) {
                            g.setColor(shadowColor);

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
     * brightness level, and one row for each distinct depth group a counter can reach. gc runs
     * before and after because these images are large.
     */
    private void loadCellImages() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();

        cellImages = new Image[9];

        int currentDepth = 0;
        imageIndexMap = new int[257];

        int depthGroup = -1;

        // map each counter value to the image row of its delay group
        for (int i = 0; i < imageIndexMap.length; i++) {
            int previousDepth = currentDepth;

            if (i < bevelDepths.length) {
                currentDepth = bevelDepths[i];
            } else {
                currentDepth = bevelDepths[bevelDepths.length - 1];
            }

            if (i == 0) {
                currentDepth = -1;
            } else if (currentDepth != previousDepth) {
                depthGroup++;
            }

            imageIndexMap[i] = depthGroup;
        }

        for (int i = 1; i < cellImages.length; i++) {
            int maxHealth = brickHealth[i];
            int rowCount = imageIndexMap[maxHealth] + 1;
            int stripWidth = 5 * cellWidth;
            int stripHeight = rowCount * cellHeight;

            if (i == 5) {
                stripHeight = cellHeight;
            }

            cellImages[i] = Image.createImage(stripWidth, stripHeight);
            Graphics g = cellImages[i].getGraphics();

            int imageRow = -1;

            for (int j = 1; j <= maxHealth; j++) {
                if (i == 5) {
                    j = maxHealth;
                }

                int previousRow = imageRow;
                imageRow = imageIndexMap[j];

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


	private void drawBeveledBar(final Graphics g, final int cx, final int cy, final int cellType, int health, final boolean drawShadow,final int flashStep) {
		int lightColor;
		int darkColor;
		int blankColor;
		int bgColor;
		boolean widenShadowX = false;
		boolean widenShadowY = false;
		if ((shadowOffsetX << 1) < cellWidth) {
			widenShadowX = true;
		}
		if ((shadowOffsetY << 1) < cellHeight) {
			widenShadowY = true;
		}
		// Hit counts past the end of bevelDepths reuse the last entry, so bevelDepths must hold at
		// least one element.
		if (health >= bevelDepths.length) {
			health = bevelDepths.length - 1;
		}
		final int rightEdge = cx + cellWidth;
		final int bottomEdge = cy + cellHeight; 
		switch (cellType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
		   // full colors shaded block with depth cue
		   lightColor = cellColor(cellType, 1);
		   bgColor = cellColor(cellType, 0);
		   darkColor = cellColor(cellType, 3);
		   blankColor = cellColor(cellType, 4);
		   int foregroundColor = cellColor(cellType, 2);
		   
		   // flashStep 1 to 5 turn chosen shades white; 0 or any other value keeps the palette from
		   // cellColor.
		   if (flashStep==1) {
				  lightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
		    }
		   
		   
		   else if (flashStep==2) {
				  lightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (flashStep==3) {
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (flashStep==4) {
				  darkColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (flashStep==5) {
				  darkColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
		    }	

		   

		   g.setColor(bgColor);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   g.setColor(blankColor);
		   g.fillRect(rightEdge - shadowOffsetX, cy, shadowOffsetX, cellHeight);
		   // bevelDepths[health] is the bevel depth; bevelInsets needs at least that many entries,
		   // each the inset of one bevel line.
		   final int stripeCount = bevelDepths[health];
		   final int lastBottomY = bottomEdge - 1;
		   for (int i = 0; i < stripeCount; i++) {
		      final int inset = bevelInsets[i];
		      g.setColor(lightColor);
		      g.drawLine(cx + inset, cy + i, rightEdge - inset - 1, cy + i);
		      g.setColor(darkColor);
		      g.drawLine(cx + inset, lastBottomY - (i + 1), rightEdge - inset - 1, lastBottomY - (i + 1));
		   }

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
		   g.drawLine(cx, bottomEdge - 1, rightEdge - 1, bottomEdge - 1);
		   g.drawLine(rightEdge - 1, cy, rightEdge - 1, bottomEdge - 1);
		   if (drawShadow) {
		      g.setColor(shadowColor);
		      g.fillRect(rightEdge, bottomEdge - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(rightEdge, bottomEdge, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(rightEdge - shadowOffsetX, bottomEdge, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   return;
			case 7:
		   // horizontal stripe pattern on white background
		   g.setColor(0x00FFFFFF);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   // flashStep sets where the stripes begin: step 3 puts the first line 1 pixel into the
		   // cell, then one line every 5 pixels.
		   final int step = 5 - flashStep;
		   g.setColor(0x00000000);
		   for (int hy = cy + step - 2; hy < bottomEdge; hy += 5) {
		      if (hy > cy) {
		         g.drawLine(cx, hy, rightEdge - 1, hy);
		      }
		   }

		   g.setColor(0x00000000);
		   g.drawLine(cx, bottomEdge - 1, rightEdge - 1, bottomEdge - 1);
		   g.drawLine(rightEdge - 1, cy, rightEdge - 1, bottomEdge - 1);
		   if (drawShadow) {
		      g.setColor(shadowColor);
		      g.fillRect(rightEdge, bottomEdge - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(rightEdge, bottomEdge, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(rightEdge - shadowOffsetX, bottomEdge, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   default:
		   return;
		}
	}


	private void saveClip(final Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}


	private void restoreClip(final Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}


	private void drawPaddle(final Graphics g, int x, int y) {
		saveClip(g);
		// Clips to a paddleWidth by paddleHeight window; when stickyPaddle is set the image is
		// moved up by paddleHeight, so its lower band shows through the window.
		g.setClip(x, y, paddleWidth, paddleHeight);
		if (stickyPaddle) {
			y -= paddleHeight;
		}
		g.drawImage(paddleImage, x, y, Graphics.TOP | Graphics.LEFT);
		restoreClip(g);
		if (laserPaddle) {
			g.setColor(0x00CCCCCC);
			g.fillRect(x - shotWidth, y - shadowOffsetY, shotWidth << 1, cellHeight << 1);
			g.fillRect(x - shotWidth + paddleWidth - 1, y - shadowOffsetY, shotWidth << 1, cellHeight << 1);
		}
	}


	private void drawBall(final Graphics g, int x, int y, final boolean onPaddle, final int paddleOffset) {
		if (onPaddle) {
			final int px = paddleX + panelHalfFixed + ((panelHalfFixed * paddleOffset) >> 10);
			x = (px >> 10) - ballHalfWidthPx;
			y = (paddleY >> 10) - ballHeightPx;
		}
		// Balls with a y outside viewTop to viewBottom are skipped.
		if ((y < viewTop) || (y > viewBottom)) {
			return;
		}
		// ballDamage chooses the image; any value other than 1, 2 or 500 draws no marker.
		switch (ballDamage) {
			case 1:
		   g.drawImage(ballImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		   break;
			case 2:
		   g.drawImage(ballImages[1], x, y, Graphics.TOP | Graphics.LEFT);
		   break;
			case 500:
		   g.drawImage(ballImages[2], x, y, Graphics.TOP | Graphics.LEFT);
		   break;
			}
	}


	private void paintScene(final Graphics g) {
		int x;
		int y;
		int item;
		updateCells(false);

		g.setClip(0, 0, screenWidth, screenHeight);
		int row = firstStrip;
		// Only tile rows firstStrip to lastStrip are drawn; tileImages must reach lastStrip.
		for (; row <= lastStrip; row++) {
			g.drawImage(tileImages[row], 0, offsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
		}

		g.translate(gridOffsetX, offsetY);
		item = shotCount - 1;
		for (; item >= 0; item--) {
			x = shotX[item] >> 10; 
			y = shotY[item] >> 10; 
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, shotWidth, shotHeight);
		}

		item = itemCount - 1;
		for (; item >= 0; item--) {
			final int type = itemTypes[item];
			x = itemXPositions[item] >> 10;
			y = itemYPositions[item] >> 10;
			saveClip(g);
			g.setClip(x, y, spriteWidth, spriteHeight);
			g.drawImage(itemSprites, x - (type * spriteWidth), y - (spriteHeight * (frameCounter % 2)), Graphics.TOP | Graphics.LEFT);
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
			if (a + hw > maxA) {
				a = maxA - hw;
			} else if (a - hw < minA) {
				a = minA + hw;
			}
			final int arcRadius = cellHeight << 2;
			final int startDeg = (a >> 10) - (hw >> 10) - 1;
			final int endDeg = (2 * (hw >> 10)) + 2;
			g.setColor(0xFF0000);
			g.fillArc(((paddleX + panelHalfFixed) >> 10) - arcRadius, ((paddleY - (ballHeight / 2)) >> 10) - arcRadius, arcRadius << 1, arcRadius << 1, startDeg, endDeg);
		}

		g.setColor(0xFF0000);
		item = ballCount - 1;
		for (; item >= 0; item--) {
			drawBall(g, ballX[item] >> 10, ballY[item] >> 10, ballHeld[item], heldOffset[item]);
		}

		g.setColor(0xFFFFFF);
		if ((screenHeight - offsetY) < (y = (paddleY >> 10)) + paddleHeight) {
			g.drawRect(paddleX >> 10, screenHeight - paddleHeight - offsetY, paddleWidth, paddleHeight);
			if (y < (screenHeight - offsetY)) {
				drawPaddle(g, paddleX >> 10, paddleY >> 10);
			}
		} else {
			drawPaddle(g, paddleX >> 10, paddleY >> 10);
			if (launchCount > 0) {
				drawBall(g, (paddleX + panelHalfFixed - ballHalfWidth) >> 10, (paddleY - ballHeight) >> 10, false, 0);
			}

			if ((screenHeight - offsetY) > y + paddleHeight) {
				g.setColor(0xFF00);
				g.setColor(0xFF0000 | highlightColor);
				// Fills from under the paddle down to boardHeight across the full screen
				// width; the x of -gridOffsetX undoes the translation.
				g.fillRect(-gridOffsetX, (paddleY >> 10) + paddleHeight, screenWidth, boardHeight - ((paddleY >> 10) + paddleHeight));
			}
		}

		resetGraphics(g);

		// With a positive currentLevel the overlay is drawn at the screen origin and the offset
		// step below is skipped.
		if (currentLevel > 0) {
			g.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (offsetY >= 0) {
			g.drawImage(statusBarImage, 0, offsetY - bufferHeight, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFF00FF);
		}
	}


	private void drawArcIndicator(final Graphics g, final int arrowX, final int arrowY, final boolean isStartArc, final boolean outlineOnly) {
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

		final int arcX = arrowX - (arcWidth / 2);
		final int arcY = arrowY - (arcHeight / 2);
		if (outlineOnly) {
			g.setColor(outlineColor);
			g.drawArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
			return;
		}
		g.setColor(fillColor);
		g.fillArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
	}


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
		final int secondsPart = (int) (totalSeconds % 60);
		final int minutesPart = (int) (minutes % 60);
		final int hoursPart = (int) (hours % 24);

		minutes = x;
		minutes += drawNumber(g, (int) minutes, baseY, days, 4, false, false, false);
		minutes += drawChars(g, 87, (int) minutes, baseY, Graphics.TOP | Graphics.LEFT); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, hoursPart, 2, false, true, true);
		minutes += drawChars(g, 88, (int) minutes, baseY, Graphics.TOP | Graphics.LEFT); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, minutesPart, 2, false, true, true);
		minutes += drawChars(g, 89, (int) minutes, baseY, Graphics.TOP | Graphics.LEFT); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, secondsPart, 2, false, true, true);
		minutes += drawChars(g, 90,(int) minutes, baseY, Graphics.TOP | Graphics.LEFT); 

		return (int) (minutes - x);
	}


	private static void resetGraphics(final Graphics g) {
		g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
		g.setClip(0, 0, screenWidth, screenHeight); 
	}


    protected final void paint(Graphics g)
    {
        try
        {
            resetGraphics(g);
            switch(screenState)
            {
            // States 0 and 1 both draw the title screen.
            case 0:
                drawTitleScreen(g);
                return;

            case 1:
                drawTitleScreen(g);
                return;

            case 2:
                g.setColor(0xffffff);
                g.fillRect(0,0,screenWidth,screenHeight);
                g.setColor(0);
                return;

            case 3:
            {
                updateCells(false);
                resetGraphics(g);
                g.setColor(0xff0000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x00ff00);
                // Only the tile rows from firstStrip to lastStrip inclusive are drawn; each
                // tileImages index must exist for that whole range.
                for(int tile = this.firstStrip; tile <= this.lastStrip; ++tile)
                {
                    g.drawImage(this.tileImages[tile], 0, offsetY+tile*this.tileHeight, Graphics.TOP | Graphics.LEFT);
                }
                // Balls are drawn relative to the grid origin, so the translation must come before
                // the ball loop and be undone before the overlay.
                g.translate(gridOffsetX, offsetY);
                g.setColor(0xff0000);
                // Balls are drawn from last to first, so lower indices end up on top.
                for(int ball = this.ballCount - 1; ball >= 0; --ball)
                {
                    drawBall(g,
                            fromFixed(this.ballX[ball]),
                            fromFixed(this.ballY[ball]),
                            false, 0);
                }
                resetGraphics(g);
                if(offsetY >= 0)
                {
                    g.drawImage(this.statusBarImage, 0, offsetY - this.bufferHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                resetGraphics(g);
                int rows = menuItems.length;
                // an odd number of rows keeps the selected item in the middle
                if(rows % 2 == 0)
                    --rows;
                // Keeps at least one row when menuItems is empty or has one entry; with an empty
                // menuItems the modulo below would still divide by zero.
                rows = Math.max(rows, 1);

                int boxHeight = (this.lineHeight + this.fontHalfHeight)*rows;
                int boxWidth = this.measureCharsWidth(21) + (padding << 1);
                int boxX = centerX - boxWidth / 2;
                int boxY = centerY - boxHeight / 2;
                g.setColor(shadowColor);
                g.fillRoundRect(boxX + shadowOffsetX, boxY + shadowOffsetY,
                        boxWidth, boxHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                g.setClip(boxX + padding/2, boxY, boxWidth-padding, boxHeight);
                // The window is centred on the selected entry (menuIndex) and runs rows/2 entries
                // either side. With 5 rows and menuIndex 0 it covers -2..2.
                final int first = this.menuIndex - rows/2;
                final int last = this.menuIndex + rows / 2;
                int top = centerY - rows / 2*(this.lineHeight + this.fontHalfHeight) - this.fontHalfHeight;
                for(int i = first; i <= last; ++i)
                {
                    int item = (menuItems.length+i)%menuItems.length;
                    int x = centerX;
                    int y = top+(i - first) * (this.lineHeight + this.fontHalfHeight);
                    if(item == this.menuIndex)
                    {
                        g.setColor(accentColor);
                        drawChars(g, menuItems[item], x+1, y+1, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(highlightColor);
                        drawChars(g, menuItems[item], x, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        g.setColor(0);
                        drawChars(g, menuItems[item], x, y, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                return;
            }

            case 4:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                return;

            case 5:
                paintScene(g);
                return;

            case 8:
            {
                paintScene(g);
                resetGraphics(g);
                int panelHeight = this.lineHeight * 5+4;
                int y = centerY - panelHeight / 2;
                drawRoundedPanel(g,
                        centerX, centerY, screenWidth, panelHeight, 0xffffff,0,accentColor,3,shadowOffsetX);
                g.setColor(0);
                y += 2;
                int x = centerX;
                g.setColor(accentColor);
                drawChars(g, 62, x, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                g.setColor(0x008800);
                drawChars(g, 56, x, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                g.setColor(0);
                drawNumber(g,x-measureNumber(this.levelPoints,14,true,false,false)/2,y,this.levelPoints,14,true,false,false);
                y += this.lineHeight;

                // blinking prompt
                g.setColor(this.frameCounter/2%2*0x00ff00);
                drawChars(g, 104, centerX, y, Graphics.TOP | Graphics.HCENTER);
                y += this.lineHeight;

                g.setColor(highlightColor);
                drawChars(g, 6, x, y, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 9:
            {
                if(!this.wipeStarted)
                {
                    this.paintScene(g);
                    this.cellsDrawn = 0;
                    // Spreads the fill over time: with framesPerSecond 5 this draws 5 cells per
                    // frame, and with framesPerSecond above 20 it draws 1. framesPerSecond must not
                    // be zero.
                    this.cellsPerFrame = 20 / framesPerSecond + 1;
                    this.wipeStarted = true;
                    // wipeFilled must be at least 30 rows by 15 columns.
                    for(int column = 0; column < 15; ++column)
                    {
                        for(int row = 0; row < 30; ++row)
                        {
                            this.wipeFilled[row][column] = false;
                        }
                    }
                    this.gridWidth = 15;
                    this.firstFreeRow = screenHeight / cellHeight + 1;
                    for(int column = 0; column < this.gridWidth; ++column)
                    {
                        for(int row = this.firstFreeRow; row < 30; ++row)
                        {
                            this.wipeFilled[row][column] = true;
                        }
                    }
                    this.cursorX = -1;
                    this.cursorY = 0;
                    this.moveMode = randomIndex(2);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                resetGraphics(g);
                if(this.cellsDrawn < this.gridWidth * this.firstFreeRow)
                {
                    if(this.moveMode == 0)
                    {
                        // fill the screen row by row
                        for(int step = 0; step < this.cellsPerFrame; ++step)
                        {
                            int column = this.cellsDrawn % 15;
                            int row = this.cellsDrawn / 15;
                            drawBeveledBar(g, column * cellWidth, row * cellHeight, randomIndex(5) + 1, randomIndex(7) + 1, false, 0);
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
                            int blockedUp = 0;
                            int blockedDown = 0;
                            int blockedLeft = 0;
                            int blockedRight = 0;
                            // Each flag is 1 when that direction is blocked. Running into the
                            // edge or a filled cell counts as blocked. The negative checks
                            // short-circuit before the array is read.
                            if(column < 0 || this.cursorY <= 0 ||
                                    this.wipeFilled[row-1][column])
                            {
                                blockedUp = 1;
                            }
                            if(column < 0 || this.cursorY >= 29 ||
                                    this.wipeFilled[row + 1][column])
                            {
                                blockedDown = 1;
                            }
                            if(row < 0 || this.cursorX <= 0 ||
                                    this.wipeFilled[row][column-1])
                            {
                                blockedLeft = 1;
                            }
                            if(row < 0 || this.cursorX >= 14 ||
                                    this.wipeFilled[row][column+1])
                            {
                                blockedRight = 1;
                            }
                            if(blockedUp != 0 && blockedRight == 0)
                                column++;
                            else if(blockedRight != 0 && blockedDown == 0)
                                row++;
                            else if(blockedDown != 0 && blockedLeft == 0)
                                column--;
                            else if(blockedLeft != 0 && blockedUp == 0)
                                row--;
                            this.wipeFilled[row][column] = true;
                            drawBeveledBar(g, column * cellWidth, row * cellHeight, randomIndex(5) + 1, randomIndex(7) + 1, false, 0);
                            this.cursorX = column;
                            this.cursorY = row;
                            ++this.cellsDrawn;
                        }
                    }
                }
                final int x = centerX;
                // String 42 is shown unless currentLevel is past lastLevelIndex(), in which case
                // string 99 is shown.
                int message = 42;
                if(this.currentLevel > this.lastLevelIndex())
                {
                    message = 99;
                }
                g.setColor(0);
                g.fillRoundRect(2 +shadowOffsetX, centerY - this.lineHeight +shadowOffsetY-2,
                        screenWidth - 4, (this.lineHeight << 1)+4, 5, 5);
                g.setColor(0xffffff);
                g.fillRoundRect(2, centerY - this.lineHeight-2,
                        screenWidth - 4, (this.lineHeight << 1)+4, 5, 5);
                g.setColor(0);
                final int y = centerY - this.lineHeight;
                drawChars(g, message, x, y, Graphics.HCENTER | Graphics.TOP);
                final int timeY = y + this.lineHeight;
                g.setColor(highlightColor);
                int timeWidth = measureNumber(this.score,14,true, false, false);
                drawNumber(g, centerX-timeWidth/2, timeY, this.score,14, true, false, false);
                return;
            }

            case 11:
                try
                {
                    paintScene(g);
                    g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
                    int textHeight = this.font.getHeight();
                    int textBlock = textHeight * 3;
                    int barHeight;
                    // bannerScale is a signed fixed-point factor, and only its size sets the bar
                    // height. When it is zero nothing is drawn over the scene.
                    if(this.bannerScale > 0)
                    {
                        barHeight = fromFixed(this.bannerScale * textBlock);
                    }
                    else if(this.bannerScale < 0)
                    {
                        barHeight = fromFixed(Math.abs(this.bannerScale * textBlock));
                    }
                    else
                    {
                        return;
                    }
                    int barY = centerY - barHeight / 2;
                    g.setClip(0, barY, screenWidth, barHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, barY, screenWidth, barHeight);
                    g.setColor(0);
                    final int textY = barY + 3;

                    // Centres the label, a gap of two paddings, and the level number as one group.
                    // The same gap is added again when the number is drawn.
                    int x = centerX - ((padding << 1) + this.measureCharsWidth(0) + measureNumber(this.currentLevel, 3,false,true,true)) / 2;
                    g.setColor(0);
                    x += drawChars(g, 0, x, textY, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, x+(padding<<1), textY, this.currentLevel, 3, false, true, true);

                    final int promptY = textY + textHeight;
                    g.setColor(highlightColor);
                    g.drawChars(getString(6), 0, charCount, centerX, promptY, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0);
                    g.drawRect(0, barY, screenWidth - 1, barHeight-1);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, this.measureCharsWidth(104) + 1, this.lineHeight + 2);
                    g.setColor(highlightColor);
                    drawChars(g, 104, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(accentColor);
                    drawChars(g, 104, 1, 1, Graphics.TOP | Graphics.LEFT);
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
                final int rows = screenHeight/shadowOffsetX;
                final int columns = screenWidth/shadowOffsetX;
                g.setColor(0);
                for(int i = 0; i < rows; ++i)
                {
                    g.drawLine(0, shadowOffsetX + cellWidth * i, screenWidth, shadowOffsetX + cellWidth * i);
                }
                for(int i = 0; i < columns; ++i)
                {
                    g.drawLine(shadowOffsetX + cellWidth * i, 0, shadowOffsetX + cellWidth * i, screenHeight);
                }
                g.setColor(shadowColor);
                final int boxY = centerY - boxHeight / 2;
                g.fillRoundRect(boxX+shadowOffsetX, boxY+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                g.setColor(0);
                g.fillRoundRect(boxX-1, boxY-1, boxWidth+2, boxHeight+2, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                // confirmingQuit takes priority over confirmingExit. The two-line prompt shows only when
                // neither is set.
                if(this.confirmingQuit)
                {
                    final int y = centerY - this.fontHalfHeight;
                    g.setColor(0xff0000);
                    drawChars(g, 97, centerX, y, Graphics.HCENTER | Graphics.TOP);
                }
                else if(this.confirmingExit)
                {
                    final int y = centerY - this.fontHalfHeight;
                    g.setColor(0x008800);
                    drawChars(g, 96, centerX, y, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    g.setColor(highlightColor);
                    final int y = centerY - this.lineHeight;
                    drawChars(g, 10, centerX, y, Graphics.HCENTER | Graphics.TOP);
                    final int promptY = y + this.lineHeight;
                    g.setColor(accentColor);
                    drawChars(g, 6, centerX, promptY, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }

            case 17:
                drawHelpScreen(g);
                return;

            case 18:
            {
                int rowHeight = this.lineHeight+2;
                int rowTop = 5 + this.focusedRow * rowHeight;
                // scroll so the focused row stays on screen
                if(rowTop + this.listScrollY < 0)
                {
                    this.listScrollY += rowHeight;
                }
                else if(rowTop + this.listScrollY > screenHeight - rowHeight)
                {
                    this.listScrollY -= rowHeight;
                }
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.translate(0,this.listScrollY);
                int indent = cellWidth+2;
                // Exactly six slots. The arrays garageSettings, garageMinimums, garageMaximums and
                // slotLabelIds need at least six entries.
                for(int slotIndex = 0; slotIndex < 6; ++slotIndex)
                {
                    boolean selected = false;
                    int x;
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
                    g.setColor(shadowColor);
                    g.fillRoundRect(x+shadowOffsetX, y+shadowOffsetY, screenWidth, rowHeight, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                    int textX = x + this.fontHalfHeight;
                    // An arrow is drawn dimmed when the value already sits at its lower bound
                    // (garageMinimums) or upper bound (garageMaximums).
                    boolean canDecrease = this.garageSettings[slotIndex] > this.garageMinimums[slotIndex];
                    boolean canIncrease = this.garageSettings[slotIndex] < this.garageMaximums[slotIndex];
                    if(selected)
                    {
                        drawArcIndicator(g, textX, y+this.fontHalfHeight, true, !canDecrease);
                        textX += this.lineHeight+2;
                    }

                    g.setColor(0);
                    int end;
                    if(5 != slotIndex)
                    {
                        final char[] prefix = getString(4);
                        g.drawChars(prefix, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        int valueX = textX + this.font.charsWidth(prefix, 0, charCount);
                        valueX++;
                        int value = fromFixed(this.garageSettings[slotIndex]);
                        if(value < 0)
                        {
                            final char[] minus = getString(31);
                            g.drawChars(minus, 0, charCount, valueX, y, Graphics.TOP | Graphics.LEFT);
                            valueX += this.font.charsWidth(minus, 0, charCount);
                        }
                        end = valueX + drawNumber(g, valueX, y, Math.abs(value), 3, false, true, true);
                    }
                    else
                    {
                        g.setColor(0);
                        char[] state;
                        if(this.garageSettings[slotIndex] == 0)
                        {
                            state = getString(30);
                        }
                        else
                        {
                            state = getString(29);
                        }
                        g.drawChars(state, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        end = textX + (this.font.charsWidth(state, 0, charCount) + 2);
                    }
                    if(selected)
                    {
                        end += this.lineHeight+2;
                        drawArcIndicator(g, end, y+this.fontHalfHeight, false, !canIncrease);
                        end += 2;
                    }
                    int equalsX = end + padding;
                    g.setColor(0);
                    final char[] equalsSign = getString(2);
                    g.drawChars(equalsSign, 0, charCount, equalsX, y, Graphics.TOP | Graphics.LEFT);
                    int nameX = equalsX + (this.font.charsWidth(equalsSign, 0, charCount) + 2) + padding;
                    final char[] name = getString(this.slotLabelIds[slotIndex]);
                    g.drawChars(name, 0, charCount, nameX, y, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }

            case 19:
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // shopScrollY is the vertical scroll offset of this screen; shopScrollMin, set below, gives
                // the lowest useful value.
                g.translate(0, this.shopScrollY);
                g.setColor(shadowColor);
                g.fillRoundRect(2 + shadowOffsetX, 0 + shadowOffsetY, screenWidth - 4, this.lineHeight + 4, 5, 5);
                g.setColor(0xffffff);
                g.fillRoundRect(2, 0, screenWidth - 4, this.lineHeight + 4, 5, 5);
                int titleEnd;
                // A negative focusIndex shows the overall title and the current brickCounts.
                // Otherwise the entry's label and level are shown, with requirements taken from
                // upgradeCosts.
                if(this.focusIndex < 0)
                {
                    final char[] title = getString(32);
                    int titleX = centerX - this.font.charsWidth(title, 0, charCount)/2;
                    g.setColor(0);
                    g.drawChars(title, 0, charCount, titleX, 2, Graphics.TOP | Graphics.LEFT);
                    titleEnd = titleX + this.font.charsWidth(title, 0, charCount);
                }
                else
                {
                    final char[] title = getString(labelIds[this.focusIndex]);
                    final int level = SETUP_MINIMUMS[this.focusIndex] + this.upgradeLevels[this.focusIndex];
                    final int levelWidth = measureNumber(level,4,false, false, false);
                    final int titleX = centerX - (padding + levelWidth + this.font.charsWidth(title, 0, charCount)) / 2;
                    g.setColor(0);
                    g.drawChars(title, 0, charCount, titleX, 2, Graphics.TOP | Graphics.LEFT);
                    int levelX = titleX + this.font.charsWidth(title, 0, charCount) + padding;
                    drawNumber(g, levelX, 2, level, 4, false, false, false);
                    titleEnd = levelX + levelWidth;
                }
                int arrowOffset = titleEnd + padding + this.lineHeight - centerX;
                drawArcIndicator(g, centerX - arrowOffset,
                        2 + this.fontHalfHeight, true, false);
                drawArcIndicator(g, centerX + arrowOffset,
                        2 + this.fontHalfHeight, false, false);
                int rowY = 2 + ((this.lineHeight << 1) + 1);
                int rowHeight = Math.max(this.lineHeight, cellHeight) + 2;
                int barOffset = rowHeight/2-shadowOffsetY;
                int textOffset = rowHeight/2-this.fontHalfHeight;
                // Rows 1 to 8 are drawn with row 5 skipped, so seven rows appear. brickCounts,
                // brickHealth and each upgradeCosts row need index 8.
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
                            required = upgradeCosts[this.focusIndex][i];
                        }
                        drawBeveledBar(g, 2, rowY + barOffset, i, brickHealth[i], true, 0);
                        int x = 2 + (cellWidth << 1);
                        g.setColor(shadowColor);
                        g.fillRoundRect(x + shadowOffsetX, rowY + shadowOffsetY, screenWidth, rowHeight, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(x, rowY, screenWidth, rowHeight, 5, 5);
                        g.setColor(0);
                        x += 5;
                        if(this.focusIndex >= 0)
                        {
                            if(required <= this.brickCounts[i])
                            {
                                final char[] label = getString(37);
                                g.drawChars(label, 0, charCount, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                                int numberX = x + (this.font.charsWidth(label, 0, charCount) << 1);
                                int afterX = numberX + drawNumber(g, numberX, rowY + textOffset, (int) required, 7, true, false, false);
                                afterX += 5;
                                g.setColor(0x00aa00);
                                final char[] done = getString(39);
                                g.drawChars(done, 0, charCount, afterX, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.setColor(0xff0000);
                                int numberX = x + drawChars(g, 38, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                                int afterX = numberX + drawNumber(g, numberX, rowY + textOffset, required - this.brickCounts[i], 14, true, false, false);
                                drawChars(g, 102, afterX + padding, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else
                        {
                            final char[] label = getString(37);
                            g.drawChars(label, 0, charCount, x, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
                            drawNumber(g, x + (this.font.charsWidth(label, 0, charCount) << 1), rowY + textOffset, (int) required, 7, true, false, false);
                        }
                        rowY += rowHeight;
                    }
                }
                this.shopScrollMin = screenHeight - rowY;
                // The overlay reads focusIndex as an array index, so it must be non-negative while
                // canBuyUpgrade is set.
                if(this.canBuyUpgrade)
                {
                    resetGraphics(g);
                    g.setColor(highlightColor);
                    int bandHeight = this.lineHeight * 3;
                    g.fillRect(0, centerY - bandHeight / 2, screenWidth, bandHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, centerY - this.lineHeight, screenWidth, this.lineHeight << 1);
                    g.setColor(0);
                    final int y = centerY - this.lineHeight;
                    final int value = SETUP_MINIMUMS[this.focusIndex]+this.upgradeLevels[this.focusIndex];
                    final int textX = centerX - (measureCharsWidth(40) + padding
                            + measureNumber(value, 4,true,false,false)) / 2;
                    final int numberX = textX + drawChars(g, 40, textX, y, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, numberX+padding, y, value, 4,true,false,false);
                    g.setColor(accentColor);
                    drawChars(g, 41, centerX, y + this.lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }

            case 20:
            {
                g.drawImage(this.tileImages[0],0,0, Graphics.TOP | Graphics.LEFT);
                int rowHeight = this.lineHeight+2;
                int listTop = screenHeight-(rowHeight<<2);
                // setupRow is the selected row index on this screen, not a timer.
                int selectedTop = listTop+this.setupRow*rowHeight;
                // scroll so the selected row stays on screen
                if(selectedTop+this.listScrollY < 0)
                {
                    this.listScrollY+=rowHeight;
                }
                else if(selectedTop+this.listScrollY > screenHeight-rowHeight)
                {
                    this.listScrollY-=rowHeight;
                }
                g.translate(0, this.listScrollY);
                int indent = cellWidth+2;

                for(int row = 0; row < setupValues.length; ++row)
                {
                    boolean selected = false;
                    int x;
                    if(this.setupRow == row)
                    {
                        x = 0;
                        selected = true;
                    }
                    else
                    {
                        x = indent;
                    }
                    int y = listTop + row * rowHeight;
                    g.setColor(shadowColor);
                    g.fillRoundRect(x+shadowOffsetX, y+shadowOffsetY, screenWidth, rowHeight, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                    int textX = x + this.fontHalfHeight;
                    boolean canDecrease = setupValues[this.setupRow] > SETUP_MINIMUMS[this.setupRow];
                    boolean canIncrease = setupValues[this.setupRow] < SETUP_MINIMUMS[this.setupRow] + this.upgradeLevels[this.setupRow];
                    if(selected)
                    {
                        drawArcIndicator(g, textX, y+this.fontHalfHeight, true, !canDecrease);
                        textX += this.lineHeight+2;
                    }

                    g.setColor(0);
                    int end = textX + drawNumber(g, textX, y, Math.abs(setupValues[row]), 3, false, true, true);
                    if(selected)
                    {
                        end += this.lineHeight+2;
                        drawArcIndicator(g, end, y+this.fontHalfHeight, false, !canIncrease);
                        end += 2;
                    }
                    int equalsX = end + padding;
                    g.setColor(0);
                    final char[] equalsSign = getString(2);
                    g.drawChars(equalsSign, 0, charCount, equalsX, y, Graphics.TOP | Graphics.LEFT);
                    int nameX = equalsX + (this.font.charsWidth(equalsSign, 0, charCount) + 2) + padding;
                    final char[] name = getString(labelIds[row]);
                    g.drawChars(name, 0, charCount, nameX, y, Graphics.TOP | Graphics.LEFT);
                }

                int panelHeight = (this.lineHeight << 1) + this.fontHalfHeight;
                int panelWidth = Math.max(this.measureCharsWidth(106), this.measureCharsWidth(105)) + padding;
                drawRoundedPanel(g,centerX,this.lineHeight, panelWidth,panelHeight, 0xffffff,0, highlightColor, 3, 6);

                g.setColor(0);
                drawChars(g, 106, centerX, 0, Graphics.HCENTER | Graphics.TOP);
                int y = 0+this.lineHeight;
                drawChars(g, 105, centerX, y, Graphics.HCENTER | Graphics.TOP);
                return;
            }

            case 21:
            {
                g.setColor(backgroundColor);
                g.fillRect(0,0,screenWidth,screenHeight);
                // The translation uses detailsScrollX for x and detailsScrollY for y.
                g.translate(-this.detailsScrollX, -this.detailsScrollY);
                this.contentHeight = 0;
                int boxHeight = this.lineHeight*7;
                g.setColor(shadowColor);
                g.fillRoundRect(0+shadowOffsetX, 2+shadowOffsetY, this.contentWidth+padding, boxHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(0, 2, this.contentWidth+padding, boxHeight, 6, 6);
                g.setColor(0);
                int titleWidth = drawChars(g, 56, 2, 2, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, 2 + (titleWidth + (padding << 2)), 2, this.basePoints, 14, true, false, false);
                int y = 2 + this.lineHeight;
                g.setColor(0);
                g.drawLine(2, y, 2+titleWidth, y);
                y += this.lineHeight;
                g.setColor(0);
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        this.bricksPerBounce * 1000 / 1000, 1000L, this.bricksPerBounce, 47, false, false, true, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        this.bricksPerBall * 100 / 1000, 100L, this.bricksPerBall, 48, false, false, true, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        this.bricksPerSecond * 500 / 1000, 500L, this.bricksPerSecond, 49, false, false, true, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        this.itemsCaught * 100, 100L, this.itemsCaught, 50, false, false, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += (this.lineHeight<<1) + this.lineHeight;
                final int ratesHeight = this.lineHeight*9+2;
                g.setColor(shadowColor);
                g.fillRoundRect(0+shadowOffsetX, y+shadowOffsetY, this.contentWidth+padding, ratesHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(0, y, this.contentWidth+padding, ratesHeight, 6, 6);
                y += 2;
                g.setColor(0);
                int ratesWidth = drawChars(g, 57, 2, y, Graphics.TOP | Graphics.LEFT);
                drawSecondsMillis(g, 2 + (ratesWidth + (padding << 2)), y, this.pointsMultiplier, 2, 2, false, false, true);
                y += this.lineHeight;
                g.setColor(0);
                g.drawLine(2, y, 2+ratesWidth, y);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        50 * this.bestBrickCombo, 50, this.bestBrickCombo, 51, true, true, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        50 * this.bestPaddleCombo, 50, this.bestPaddleCombo, 52, true, true, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        50 * this.itemsCaught, 50, this.itemsCaught, 53, true, true, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        200 * this.levelStreak, 200L, this.levelStreak, 103, true, true, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        500 * this.oneVolleyStreak, 500, this.oneVolleyStreak, 54, true, true, false, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;
                // Unlike the rows above, this one divides rowsClimbed by 50. With rowsClimbed 250
                // it shows 5.
                this.contentWidth = Math.max(this.drawStatsPanel(g, 2, y,
                        this.rowsClimbed / 50, 50, this.rowsClimbed, 55, true, true, true, false, 6, this.detailsScrollY
                ), this.contentWidth);
                y += this.lineHeight;

                long total = this.basePoints;
                y += (this.lineHeight<<1);
                int flagsHeight = (this.lineHeight<<2)+4;
                if(this.cleanSweep)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.noBallLost)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.allItemsCaught)
                {
                    flagsHeight+=this.lineHeight;
                }
                if(this.perfectLevel)
                {
                    flagsHeight+=this.lineHeight;
                }
                g.setColor(shadowColor);
                g.fillRoundRect(0+shadowOffsetX, y+shadowOffsetY, this.contentWidth+padding, flagsHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(0, y, this.contentWidth+padding, flagsHeight, 6, 6);
                y += 2;
                g.setColor(0);
                int headerWidth = drawChars(g, 32, 2, y, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, 2 + (headerWidth + (padding << 2)), y, this.levelPoints, 14, true, false, false);
                y += this.lineHeight;
                g.drawLine(2, y, 2+headerWidth, y);
                y += this.lineHeight;
                // pointsMultiplier is read as parts per thousand of basePoints. With basePoints 2000
                // and pointsMultiplier 150, amount is 300.
                final long amount = total * this.pointsMultiplier / 1000L;
                this.drawStatsPanel(g, 2, y,
                        amount, total, this.pointsMultiplier, 56, false, false, true, false, 8, this.detailsScrollY
                );
                y += this.lineHeight;
                long base = amount;
                // each level bonus doubles the previous amount; a perfect level multiplies it by 5
                if(this.cleanSweep)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(g, 2, y,
                            doubled, base, 2000L, 58, false, false, true, false, 8, this.detailsScrollY
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.noBallLost)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(g, 2, y,
                            doubled, base, 2000L, 59, false, false, true, false, 8, this.detailsScrollY
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.allItemsCaught)
                {
                    long doubled = base << 1;
                    this.drawStatsPanel(g, 2, y,
                            doubled, base, 2000L, 60, false, false, true, false, 8, this.detailsScrollY
                    );
                    y += this.lineHeight;
                    base = doubled;
                }
                if(this.perfectLevel)
                {
                    this.drawStatsPanel(g, 2, y,
                            base*5L, base, 5000L, 61, false, false, true, false, 8, this.detailsScrollY
                    );
                    y += this.lineHeight;
                }
                this.contentHeight = y+this.lineHeight;
                return;
            }

            case 22:
            {
                g.setColor(backgroundColor);
                g.fillRect(0,0,screenWidth,screenHeight);
                // scoreScrollX is used here as a fixed-point horizontal scroll offset.
                g.translate(-fromFixed(this.scoreScrollX), 0);
                final int boxX = shadowOffsetX;
                final int boxY = shadowOffsetY;
                final int boxHeight = this.lineHeight*(3+this.visibleScoreRows);
                final int boxWidth = screenWidth+this.overflowWidth;

                g.setColor(shadowColor);
                g.fillRoundRect(boxX+shadowOffsetX, boxY+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX,boxY,boxWidth,boxHeight,6,6);
                final int rankX = boxX+padding;
                final int headerY = boxY+this.fontHalfHeight;
                int valueX = rankX + this.font.charsWidth(getString(63),0,charCount)+(padding<<1);
                int scoreX = valueX + this.font.charsWidth(getString(0),0,charCount)+padding;
                g.setColor(highlightColor);
                drawChars(g, 63, rankX, headerY, Graphics.TOP | Graphics.LEFT);
                drawChars(g, 0, valueX, headerY, Graphics.TOP | Graphics.LEFT);
                drawChars(g, 64, scoreX, headerY, Graphics.TOP | Graphics.LEFT);
                int rowY = headerY+this.lineHeight+this.fontHalfHeight;
                g.setColor(0);
                // Rows run from fromFixed(scoreListTop) for visibleScoreRows entries. scoreTable must
                // hold index first + visibleScoreRows - 1.
                final int first = fromFixed(this.scoreListTop);
                final int last = first+this.visibleScoreRows-1;
                int widest = 0;
                for(int i = first; i <= last; ++i)
                {
                    // The row whose index equals newScoreRank is struck through in the highlight
                    // colour.
                    if(this.newScoreRank == i)
                    {
                        g.setColor(highlightColor);
                        g.drawLine(4,rowY+this.fontHalfHeight,screenWidth+4,rowY+this.fontHalfHeight);
                    }
                    else
                    {
                        g.setColor(0);
                    }
                    drawNumber(g, rankX, rowY, i + 1, 2, false, false, false);
                    drawNumber(g, valueX, rowY, this.scoreTable[i][0], 3, false, false, false);
                    widest = Math.max(widest, drawNumber(g, scoreX, rowY, this.scoreTable[i][1], 14, true, false, false));
                    rowY += this.lineHeight;
                }

                this.overflowWidth = Math.max(this.overflowWidth, scoreX+widest-screenWidth);
                return;
            }

            case 23:
            {
                // achievementsWidth is the content width measured on the last frame. It is never allowed
                // below the screen width.
                this.achievementsWidth = Math.max(this.achievementsWidth, screenWidth);
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.translate(-this.achievementsScrollX, -this.achievementsScrollY);
                int visibleTop = this.achievementsScrollY;
                int visibleBottom = visibleTop+screenHeight;
                int headerX = shadowOffsetX;
                int headerY = shadowOffsetY;
                g.setColor(shadowColor);
                g.fillRoundRect(headerX+shadowOffsetX, headerY+shadowOffsetY, screenWidth-(headerX<<1),this.lineHeight+2, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(headerX, headerY, screenWidth-(headerX<<1), this.lineHeight+2, 6, 6);
                g.setColor(highlightColor);
                drawChars(g, 83, centerX, headerY, Graphics.HCENTER | Graphics.TOP);
                int y = headerY + this.fontHalfHeight;
                this.labelX = headerX + padding;
                this.maxColumnWidth = Math.max(this.labelX + (padding<<1), this.maxColumnWidth);
                int labelWidth = 0;
                int rowWidth = 0;
                for(int entry = 0; entry < this.achievementLabelIds.length; ++entry)
                {
                    int top = y + this.fontHalfHeight + this.lineHeight;
                    boolean done = this.achievementDone[entry];
                    // only draw entries that intersect the visible area
                    if(top < visibleBottom && top + (this.lineHeight<<2) > visibleTop)
                    {
                        int boxX = shadowOffsetX;
                        g.setColor(shadowColor);
                        int boxHeight = this.lineHeight<<2;
                        int boxWidth = this.achievementsWidth-shadowOffsetX;
                        g.fillRoundRect(boxX+shadowOffsetX, top+shadowOffsetY, boxWidth, boxHeight, 6, 6);
                        g.setColor(0xffffff);
                        g.fillRoundRect(boxX, top, boxWidth, boxHeight, 6, 6);
                        int lineY = top + this.fontHalfHeight;
                        int textX = boxX + padding;
                        if(done)
                        {
                            g.setColor(accentColor);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        labelWidth = Math.max(labelWidth, drawChars(g, this.achievementLabelIds[entry], textX, lineY, Graphics.TOP | Graphics.LEFT));

                        lineY += this.lineHeight;
                        int valueX = textX+(padding<<1);
                        int widest = Math.max(rowWidth, valueX+labelWidth);
                        long amount = this.achievementProgress[entry];
                        if(entry != 0 && entry != 11)
                        {
                            drawNumber(g, valueX, lineY, amount, 14, true, false, false);
                        }
                        else if(entry == 0)
                        {
                            drawElapsedTime(amount, valueX, lineY, g);
                        }
                        else
                        {
                            drawFixedPointTime(g, valueX, lineY, amount, 14, 1, true, false, false);
                        }
                        lineY += this.lineHeight;
                        long reward = this.achievementRewards[entry];
                        long threshold = this.achievementGoals[entry];
                        // achievementUpgrade picks which upgrade label names the reward.
                        int rewardLabel = labelIds[this.achievementUpgrade[entry]];
                        int x;
                        if(done)
                        {
                            g.setColor(highlightColor);
                            x = valueX + drawChars(g, 86, valueX, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.setColor(0);
                            int afterThreshold;
                            if(entry != 0 && entry != 11)
                            {
                                afterThreshold = valueX + drawNumber(g, valueX, lineY, threshold, 14, true, false, false);
                            }
                            else if(entry == 0)
                            {
                                afterThreshold = valueX + drawElapsedTime(threshold, valueX, lineY, g);
                            }
                            else
                            {
                                afterThreshold = valueX + drawFixedPointTime(g, valueX, lineY, threshold, 14, 1, true, false, false);
                            }
                            int suffixX = afterThreshold + (padding<<1);
                            x = suffixX + drawChars(g, 84, suffixX, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(0x008800);
                        int rewardTextX = x + (padding<<1);
                        int rewardX = rewardTextX + drawChars(g, 85, rewardTextX, lineY, Graphics.TOP | Graphics.LEFT);
                        int nameX = rewardX + drawNumber(g, rewardX, lineY, reward, 3, false, false, false) + padding;
                        rowWidth = Math.max(widest, nameX + drawChars(g, rewardLabel, nameX, lineY, Graphics.TOP | Graphics.LEFT));
                        y = lineY + this.lineHeight;
                    }
                    else
                    {
                        y = top + (this.lineHeight*3 + this.fontHalfHeight);
                    }
                }

                this.maxColumnWidth = Math.max(this.labelX + padding,this.maxColumnWidth);
                this.achievementsWidth = rowWidth;
                this.achievementsHeight = y;
                return;
            }

            case 24:
                drawUnlockedScreen(g);
                return;

            case 25:
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int panelHeight = this.lineHeight;
                // On platform 2 (MIDP 2) an extra line, string 107, is shown above the message, and
                // the panel doubles in height.
                int platform = canvas.getPlatform();
                if(platform == 2)
                {
                    panelHeight = this.lineHeight<<1;
                }
                drawRoundedPanel(g, centerX, centerY, screenWidth, panelHeight, 0xffffff,0, highlightColor, 3, 6);
                int y = centerY - panelHeight / 2;
                g.setColor(highlightColor);
                if(platform == 2)
                {
                    drawChars(g, 107, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += this.lineHeight;
                }
                g.setColor(0);
                drawChars(g, 108, centerX, y, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 26:
                this.drawSaveScreen(g);
                return;

            default:
                return;
            }
        }
        catch(Exception ignored)
        {
        }
    }


    public static void setAnyKey(boolean held) {
        anyKeyPressed = held;
    }


    public static void setUpKey(boolean held) {
        if (held) {
            upPressed = true;
        }
        upHeld = held;
    }


    public static void setDownKey(boolean held) {
        if (held) {
            downPressed = true;
        }
        downHeld = held;
    }


    public static void setLeftKey(boolean held) {
        if (held) {
            leftPressed = true;
        }
        leftHeld = held;
    }


    public static void setRightKey(boolean held) {
        if (held) {
            rightPressed = true;
        }
        rightHeld = held;
    }


    public static void setFireKey(boolean pressed) {
        if (pressed) {
            firePressed = true;
        }
    }


    private static void resetInput() {
        anyKeyPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        backCmdPressed = false;
        saveCmdPressed = false;
        quitCmdPressed = false;
        testCmdPressed = false;
        detailsCmdPressed = false;
        pauseCmdPressed = false;
        cancelCmdPressed = false;
        yesCmdPressed = false;
        soundOnCmdPressed = false;
        soundOffCmdPressed = false;
        continueCmdPressed = false;
        nextAdCmdPressed = false;
    }


    public static void handleCommand(Command command) {
        if (command == cmdBack) {
            backCmdPressed = true;
            return;
        }
        if (command == cmdSave) {
            saveCmdPressed = true;
            return;
        }
        if (command == cmdQuit) {
            quitCmdPressed = true;
            return;
        }
        if (command != retryCommand && command != powerUpCommand && command != cmdHelp) {
            if (command == cmdTest) {
                testCmdPressed = true;
                return;
            }
            if (command == cmdDetails) {
                detailsCmdPressed = true;
                return;
            }
            if (command != rewardsCommand && command != totalsCommand) {
                if (command == cmdPause) {
                    pauseCmdPressed = true;
                    return;
                }
                if (command == cmdCancel) {
                    cancelCmdPressed = true;
                    return;
                }
                if (command == cmdYes) {
                    yesCmdPressed = true;
                    return;
                }
                if (command == cmdSoundOffOk) {
                    soundOffCmdPressed = true;
                    return;
                }
                if (command == cmdSoundOnOk) {
                    soundOnCmdPressed = true;
                    return;
                }
                if (command == cmdSoundOffExit) {
                    soundOffCmdPressed = true;
                    return;
                }
                if (command == cmdSoundOnExit) {
                    soundOnCmdPressed = true;
                    return;
                }
                if (command == cmdContinue) {
                    continueCmdPressed = true;
                    return;
                }
                if (command == cmdNextAd) {
                    nextAdCmdPressed = true;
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
            digitWidths[i] = font.charWidth((char) (i + '0')) + 1;
            digitOffsets[i] = offset;
            offset += digitWidths[i];
        }
        digitOffsets[10] = offset;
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
            g.translate(digitWidths[i], 0);
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, digitWidths[10], height);
        g.setColor(0x0);
        drawChars(g, 98, 0, 0, Graphics.LEFT | Graphics.TOP);
    }


    private int drawFixedPointTime(Graphics g, int x, int y, long value, int maxDigits, int extra, boolean groupThousands, boolean showAll, boolean padZeros) {
        long frac = value % 1024;
        frac *= 10;
        frac += 512;
        long secs = value >> 10;
        long tenths = frac >> 10;
        // A fraction of 0.95 or more rounds to ten tenths, which carry into the seconds.
        secs += tenths / 10;
        tenths %= 10;
        int end1 = x + drawNumber(g, x, y, secs, 14, true, false, false);
        int end2 = end1 + drawChars(g, 1, end1, y, Graphics.LEFT | Graphics.TOP);
        end2++;
        int end3 = end2 + drawNumber(g, end2, y, tenths, 1, false, true, true);
        return end3 - x;
    }


    private int drawSecondsMillis(Graphics g, int x, int y, long value, int maxDigits, int extra, boolean groupThousands, boolean showAll, boolean padZeros) {
        long seconds = value / 1000L;
        long frac = value % 1000L;
        frac *= 100L;
        long hundredths = frac / 1000L;
        int end1 = x + drawNumber(g, x, y, seconds, maxDigits, groupThousands, false, true);
        int end2 = end1 + drawChars(g, 1, end1, y, Graphics.LEFT | Graphics.TOP);
        end2++;
        int end3 = end2 + drawNumber(g, end2, y, hundredths, 2, false, true, true);
        return end3 - x;
    }


    private static int measureNumber(long value, int maxDigits, boolean groupThousands, boolean showAll, boolean padZeros) {
        int total = 0;
        boolean leadingZero = true;
        boolean prevZero = true;
        int len = Math.min(maxDigits, 10);
        for (int i = 0; i < len; i++) {
            digitBuffer[i] = (int) (value % 10L);
            value /= 10L;
        }

        for (int i = len - 1; i > 0; i--) {
            if (digitBuffer[i] != 0) leadingZero = false;
            if (!leadingZero || showAll) {
                if (!prevZero || showAll) {
                    if (groupThousands && (i % 3 == 2) && (i < len - 1)) {
                        total += digitWidths[10];
                    }
                }
                if (showAll || !leadingZero) {
                    total += digitWidths[digitBuffer[i]];
                }
            }
            if (leadingZero && padZeros && !showAll) {
                total += digitWidths[digitBuffer[i]];
            }
            if (digitBuffer[i] != 0) prevZero = false;
        }

        total += digitWidths[digitBuffer[0]];
        return total;
    }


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


    private void resetAchievements() {
        // init achievement data
        achievementDone = new boolean[achievementRewards.length];
        achievementProgress = new long[achievementDone.length];
        gameStats = new long[achievementProgress.length];
        for (int i = 0; i < achievementDone.length; i++) {
            achievementDone[i] = false;
            achievementProgress[i] = 0;
            gameStats[i] = 0;
        }
    }


    /**
     * Adds delta to achievement i's progress and returns true only on the call where it first
     * reaches its goal. The reward is granted once per reset, even though later calls keep
     * advancing the amount.
     */
    private boolean advanceAchievement(int i, long delta, boolean onBtn) {
        boolean completed = false;
        boolean alreadyDone = achievementDone[i];

        // advance progress
        achievementProgress[i] += delta;

        if (achievementGoals[i] <= achievementProgress[i]) {
            completed = true;
            achievementDone[i] = true;
            if (!alreadyDone) {
                upgradeLevels[achievementUpgrade[i]] += achievementRewards[i];
                upgradeLevels[achievementUpgrade[i]] = Math.min(upgradeLevels[achievementUpgrade[i]], MAX_UPGRADE_LEVELS[achievementUpgrade[i]]);
                recalcUpgradeCosts(achievementUpgrade[i]);
                // the setup value is the default plus the upgrade level
                setupValues[achievementUpgrade[i]] = SETUP_DEFAULTS[achievementUpgrade[i]] + upgradeLevels[achievementUpgrade[i]];
                saveUpgrades();
            }
        }

        return !alreadyDone && completed;
    }


    private void drawHelpScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.translate(-cameraX, -cameraY);

        // draw a white rounded rectangle with a shadow as the border
        int boxX = shadowOffsetX;
        int boxY = fontHalfHeight;
        int boxW = measureCharsWidth(45) + (padding << 1);
        int boxH = lineHeight << 2;
        g.setColor(shadowColor);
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
        g.setColor(shadowColor);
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


    private void updateUnlockedScreen() {
        boolean anyUnlocked = false;
        int unlockedCount = 0;
        for (int i = 0; i < newlyUnlocked.length; i++) {
            anyUnlocked = anyUnlocked || newlyUnlocked[i];
            if (newlyUnlocked[i]) {
                unlockedCount++;
            }
        }


        int fps = (int) canvas.getFps();
        if (downHeld) {
            // Scrolls 100 pixels per second: getFps counts thousandths of a frame per second, so
            // (100 << 20) / fps is the per-frame step in 1/1024 pixels, e.g. at 20 fps (20000) it
            // is 5242 >> 10 = 5 pixels. Divides by fps, so a zero frame rate would throw.
            menuScrollY += ((100 << 20) / fps) >> 10;
        } else if (upHeld) {
            menuScrollY -= ((100 << 20) / fps) >> 10;
        }
        if (rightHeld) {
            menuScrollX += ((100 << 20) / fps) >> 10;
        } else if (leftHeld) {
            menuScrollX -= ((100 << 20) / fps) >> 10;
        }

        int maxMenuScrollX = shadowOffsetX + padding * 3 + measureCharsWidth(78);
        // Vertical scroll range grows with the number of newly unlocked achievements, one line each
        // plus three lines for the title area.
        int maxMenuScrollY = lineHeight * (unlockedCount + 3);
        menuScrollX = Math.min(maxMenuScrollX, menuScrollX);
        menuScrollY = Math.min(maxMenuScrollY, menuScrollY);
        menuScrollX = Math.max(0, menuScrollX);
        menuScrollY = Math.max(0, menuScrollY);

        // Leaves the screen when nothing was newly unlocked or fire was pressed.
        if (!anyUnlocked || firePressed) {
            if (unlockedAtStart) {
                menuScrollX = 0;
                menuScrollY = 0;
                changeState(2);
                return;
            } else {
                menuScrollX = 0;
                menuScrollY = 0;
                boolean anyAffordable = false;

                // check to see if we have any upgrades waiting
                for (int i = 0; i < upgradeLevels.length; i++) {
                    if (upgradeLevels[i] < MAX_UPGRADE_LEVELS[i]) {
                        boolean affordable = true;
                        for (int j = 0; j < upgradeCosts[i].length; j++) {
                            // every brick count requirement must be met
                            affordable = affordable && upgradeCosts[i][j] <= brickCounts[j];
                        }
                        if (affordable) {
                            anyAffordable = true;
                            focusIndex = i;
                        }
                    }
                }

                if (anyAffordable) { // focus on the last affordable upgrade
                    // reset the board and open the upgrade shop
                    resetGame();
                    setCommands(cmdBack, null);
                    changeState(19);
                } else {
                    setCommands(cmdBack, null);
                    changeState(22);
                }
            }
        }
    }



    private void drawUnlockedScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(-menuScrollX, -menuScrollY);
        boolean anyUnlocked = false;
        for (int i = 0; i < newlyUnlocked.length; i++) {
            anyUnlocked = anyUnlocked || newlyUnlocked[i];
        }
        // With nothing newly unlocked nothing is drawn beyond the background, and the translate is
        // left in place on g.
        if (!anyUnlocked) return;

        // draw a white rounded rectangle with a shadow as the border
        int boxX = shadowOffsetX;
        int boxY = shadowOffsetY;
        int boxW = screenWidth - cellWidth;
        int boxH = lineHeight << 1;
        g.setColor(shadowColor);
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
        // now display boxes for every newly unlocked achievement
        for (int i = 0; i < achievementDone.length; i++) {
            if (newlyUnlocked[i]) {
                // draw a white rounded rectangle with a shadow as the border
                boxX = shadowOffsetX;
                drawY = y + fontHalfHeight + lineHeight;
                boxH = lineHeight * 3;
                boxW = maxUpgradeWidth;
                g.setColor(shadowColor);
                g.fillRoundRect(boxX + shadowOffsetX, drawY + shadowOffsetY, boxW, boxH, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX, drawY, boxW, boxH, 6, 6);
                // and now draw the upgrade info
                drawX = boxX + padding;
                drawY += fontHalfHeight;

                // draw the achievement's name
                g.setColor(accentColor);
                drawChars(g, achievementLabelIds[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawY += lineHeight;
                int upgradeLabel = labelIds[achievementUpgrade[i]];

                g.setColor(highlightColor);
                drawX += drawChars(g, 85, drawX, drawY, Graphics.LEFT | Graphics.TOP);

                // display the reward
                drawX += drawNumber(g, drawX, drawY, achievementRewards[i], 3, false, false, false);
                drawX += padding;

                // draw the upgrade's name
                drawChars(g, upgradeLabel, drawX, drawY, Graphics.LEFT | Graphics.TOP);

                y = drawY + lineHeight;
            }
        }
    }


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


    private static void loadLongGrid(long[][] grid, String file) {
        try {
            // open the named store, and create it if it does not exist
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


    private static void loadIntArray(int[] values, String file) {
        try {
            // open the named store, and create it if it does not exist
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
            // On failure the garage values fall back to the defaults, so DEFAULT_SETTINGS must be
            // at least as long as garageSettings.
            loadIntArray(garageSettings, "GARAGE");
        } catch (Exception e) {
            for (int i = 0; i < garageSettings.length; i++) {
                garageSettings[i] = DEFAULT_SETTINGS[i];
            }
        }
        garageLoaded = true;
    }


    private void saveSetup() {
        saveIntArray(setupValues, "SETUP");
    }


    private void loadSetup() {
        try {
            loadIntArray(setupValues, "SETUP");
        } catch (Exception e) {
            for (int i = 0; i < setupValues.length; i++) {
                setupValues[i] = SETUP_DEFAULTS[i];
            }
        }
        setupLoaded = true;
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
            upgradeLevels[i] = Math.min(upgradeLevels[i], MAX_UPGRADE_LEVELS[i]);
            recalcUpgradeCosts(i);
        }
        upgradesLoaded = true;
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
                scoreTable[r][0] = 0;
                scoreTable[r][1] = 0;
            }
        }
        scoresLoaded = true;
    }


    private void saveStats() {
        writeLongRecord(achievementProgress, "STATS", achievementProgress.length);
    }


    /*
     * Restores the counters from the "STATS" record, clears negative values and
     * marks which entries have reached their threshold.
     */
    private void loadStats() {
        try {
            readLongRecord(achievementProgress, "STATS");
            for (int i = 0; i < achievementProgress.length; i++) {
                if (achievementProgress[i] < 0L) {
                    achievementProgress[i] = 0L;
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < achievementProgress.length; i++) {
                achievementProgress[i] = 0L;
            }
        }

        for (int i = 0; i < achievementProgress.length; i++) {
            achievementDone[i] = achievementProgress[i] >= achievementGoals[i];
        }
        statsLoaded = true;
    }


    /*
     * Rows 0 to 6 hold one value each, row 7 one value per duration entry;
     * row 0 defaults to -1.
     */
    private void loadGameState() {
        savedGame = new long[8][];
        savedGame[0] = new long[1];
        savedGame[1] = new long[1];
        savedGame[2] = new long[1];
        savedGame[3] = new long[1];
        savedGame[4] = new long[1];
        savedGame[5] = new long[1];
        savedGame[6] = new long[1];
        // Row 7 is sized from gameStats, so that array must already exist before the state is
        // loaded.
        savedGame[7] = new long[gameStats.length];

        for (int i = 0; i < savedGame.length; i++) {
            for (int j = 0; j < savedGame[i].length; j++) {
                savedGame[i][j] = 0L;
            }
        }

        savedGame[0][0] = -1L;
        try {
            // loadLongGrid may fill some rows and then throw, which is why the catch clears the
            // whole board rather than trusting what was read.
            loadLongGrid(savedGame, "INGAME");
        } catch (Exception e) {
            for (int i = 0; i < savedGame.length; i++) {
                for (int j = 0; j < savedGame[i].length; j++) {
                    savedGame[i][j] = 0L;
                }
            }
            savedGame[0][0] = -1L;
        }
    }


    private void saveGameState() {
        // Row order must match loadGameState: row 0 is the score, row 1 lives, row 2 the level,
        // rows 3 to 6 panel width, balls per volley and the two streaks, row 7 the game stats.
        savedGame[0][0] = score;
        savedGame[2][0] = currentLevel;
        savedGame[1][0] = lives;
        savedGame[3][0] = panelWidthFixed;
        savedGame[4][0] = ballsPerVolley;
        savedGame[5][0] = oneVolleyStreak;
        savedGame[6][0] = levelStreak;
        for (int i = 0; i < gameStats.length; i++) {
            savedGame[7][i] = gameStats[i];
        }
        saveLongGrid(savedGame, "INGAME");
    }


    private static void readLongRecord(long[] list, String tag) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(tag, true);
        byte[] record;
        try {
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
                RecordStore.deleteRecordStore(tag);
            } catch (Exception e2) {
            }
        }
        Runtime.getRuntime().gc();
    }


    private static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int fill, int shadow, int glow, int glowRadius, int shadowDepth) {
        int drawX = x - w / 2;
        int drawY = y - h / 2;
        if (shadowDepth > 0) {
            int offset = Math.max(1, shadowDepth / 2);
            g.setColor(shadow);
            g.fillRoundRect(drawX + offset, drawY + shadowDepth, w, h, 6, 6);
        }
        g.setColor(glow);
        g.fillRoundRect(drawX - 3, drawY - 3, w + 6, h + 6, 6, 6);
        g.setColor(fill);
        g.fillRoundRect(drawX, drawY, w, h, 6, 6);
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
