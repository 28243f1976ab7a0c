import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 2: New game goes through the run setup (kept in SETUP) and the level intro to play, where a
 * launch spends a life per ball and a ball breaks a brick of the first level's row for its points.
 * Then, on the game standing still, two rules of a ball's frame.
 */
public class PlayTest {

	@Test
	public void setupIntroThenLaunchSpendsLifeAndBreaksBrick() throws Exception {
		Phone.stores.put("UPGRADES", new byte[][] {Game.ints(1, 0, 0, 0)}); // one more life allowed
		Game game = new Game("PlayTest");
		game.reach(3);
		game.fire(); // New game
		game.reach(20);
		game.key(Canvas.RIGHT); // lives 3 -> 4
		game.fire();
		game.reach(26);
		// SETUP holds four ints, lives first: 4 after the one step right.
		assertArrayEquals(Game.ints(4, 0, 1, 1), RecordStore.openRecordStore("SETUP", false).getRecord(1));
		assertTrue(Phone.waitFor(10000, () -> (Boolean) game.get("continueShown")));
		game.soft("Continue");
		game.reach(11);
		game.fire();
		game.reach(5);
		assertEquals(4, game.get("lives"));
		assertEquals(13, bricks(game));
		game.fire(); // one ball per volley
		// The launch takes the life at once, before any brick is hit.
		assertEquals(3, game.get("lives"));
		assertTrue("no points", Phone.waitFor(15000, () -> (Long) game.get("score") > 0));
		// At 100 a brick, the score follows from the number of bricks gone.
		assertEquals(100L * (13 - bricks(game)), game.get("score")); // 100 a brick

		// With frames stopped, updateBalls runs only when it is called here.
		game.standStill();
		stuckBallIsTheOneLost(game);
		paddleBounceTakesTheRestOfTheFrame(game);
	}

	/**
	 * Ball 1 rattles between two bricks that never break, more than six times in the frame, and is
	 * lost; ball 0, rising alone, stays.
	 */
	private static void stuckBallIsTheOneLost(Game game) throws Exception {
		int[] cells = ((int[][]) game.get("cellState"))[10];
		// Row 10 is all 5 except cell 6. Ball 1 sits in that gap, moving 200 px a frame, so it
		// bounces between cells 5 and 7 far more than six times.
		Arrays.fill(cells, 5);
		cells[6] = 0;
		int[] x = (int[]) game.get("cellEdgeX");
		int[] y = (int[]) game.get("cellEdgeY");
		// Ball 0 is in column 3, row 20, rising 1 px (1024) a frame, away from row 10.
		ball(game, 0, x[3], y[20], 0, -1024);
		ball(game, 1, x[6] + 2048, y[10] + 2048, 200 << 10, 0);
		game.set("ballCount", 2);
		game.call("updateBalls", false);
		// Ball 1 is removed; ball 0 stays at index 0 with its velocity.
		assertEquals(1, game.get("ballCount"));
		assertEquals(-1024, ((int[]) game.get("ballVelY"))[0]);
	}

	/** A ball falling 8 px a frame meets the still paddle 4 px down and climbs the other 4 px. */
	private static void paddleBounceTakesTheRestOfTheFrame(Game game) throws Exception {
		int paddle = (Integer) game.get("paddleY");
		int height = (Integer) game.get("ballHeight");
		// Centres the ball on the paddle: left edge plus half the panel, minus half the ball.
		int x = (Integer) game.get("paddleX") + (Integer) game.get("panelHalfFixed") - (Integer) game.get("ballHalfWidth");
		// The ball's bottom starts 4 px above the paddle and falls 8 px: 4 down to the paddle,
		// then 4 back up.
		ball(game, 0, x, paddle - height - (4 << 10), 0, 8 << 10);
		game.set("ballCount", 1);
		game.set("paddleVelX", 0);
		// With no paddle motion and no catch, the bounce is a plain one.
		game.set("stickyPaddle", false);
		game.call("updateBalls", true);
		// The ball ends 4 px above contact plus one more unit up, within 1024, one pixel.
		assertEquals(paddle - height - 1 - (4 << 10), ((int[]) game.get("ballY"))[0], 1024);
	}

	/** Puts ball i at x, y (fixed point, as the velocity) with no spin, moving this frame. */
	private static void ball(Game game, int i, int x, int y, int vx, int vy) {
		((int[]) game.get("ballX"))[i] = x;
		((int[]) game.get("ballY"))[i] = y;
		((int[]) game.get("ballVelX"))[i] = ((int[]) game.get("ballStepX"))[i] = vx;
		((int[]) game.get("ballVelY"))[i] = ((int[]) game.get("ballStepY"))[i] = vy;
		((int[]) game.get("spinRemaining"))[i] = 0;
		((int[]) game.get("ballIdleFrames"))[i] = 0;
		((boolean[]) game.get("ballHeld"))[i] = false;
	}

	/** Bricks left in the first level's only row (row 2, columns 1 to 13). */
	private static int bricks(Game game) {
		int n = 0;
		// Row 2, columns 1 to 13, holds 13 bricks at the start.
		for (int c = 1; c <= 13; c++) if (((int[][]) game.get("cellState"))[2][c] > 0) n++;
		return n;
	}
}
