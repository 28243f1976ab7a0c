import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 2: New game goes through the run setup (kept in SETUP) and the level intro to play, where a
 * launch spends a life per ball and a ball breaks a brick of the first level's row for its points.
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
		assertArrayEquals(Game.ints(4, 0, 1, 1), RecordStore.openRecordStore("SETUP", false).getRecord(1));
		assertTrue(Phone.waitFor(10000, () -> (Boolean) game.get("introShown")));
		game.soft("Continue");
		game.reach(11);
		game.fire();
		game.reach(5);
		assertEquals(4, game.get("lives"));
		assertEquals(13, bricks(game));
		game.fire(); // one ball per volley
		assertEquals(3, game.get("lives"));
		assertTrue("no points", Phone.waitFor(15000, () -> (Long) game.get("lastFrameTime") > 0));
		assertEquals(100L * (13 - bricks(game)), game.get("lastFrameTime")); // 100 a brick
	}

	/** Bricks left in the first level's only row (row 2, columns 1 to 13). */
	private static int bricks(Game game) {
		int n = 0;
		for (int c = 1; c <= 13; c++) if (((int[][]) game.get("cellState"))[2][c] > 0) n++;
		return n;
	}
}
