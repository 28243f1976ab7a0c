import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 4: game over saves the stats, the banked bricks and the high score, then shows new achievements. */
public class GameOverTest {

	@Test
	public void gameOverSavesAndShowsAchievements() throws Exception {
		// level 5 with one life left and one ball, a small paddle
		Phone.stores.put("INGAME", new byte[][] {Game.ingame(500, 1, 5, 20 << 10, 1)});
		// 44 games played: this one unlocks an achievement
		Phone.stores.put("STATS", new byte[][] {Game.longs(0, 0, 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)});
		// The 200 longs are 100 pairs, best first. The new entry at level 5 lands second, and the
		// level 4 and level 3 entries move down.
		long[] scores = new long[200]; // level, score
		scores[0] = 9; scores[1] = 90000; scores[2] = 4; scores[3] = 400; scores[4] = 3; scores[5] = 300;
		Phone.stores.put("SCORES", new byte[][] {Game.longs(scores)});
		Phone.stores.put("BRICKS", new byte[][] {Game.longs(0, 7, 6, 5, 4, 3, 2, 1, 0)});
		Game game = new Game("GameOverTest");
		game.resume();
		game.fire();
		// the paddle waits at the left wall until the ball is lost
		game.phone.key(Phone.keyCode(Canvas.LEFT), true);
		assertTrue("no game over", Phone.waitFor(60000, () -> game.state() == 9));
		// The key is held until screen 9, so the ball is missed and the only life is lost.
		game.phone.key(Phone.keyCode(Canvas.LEFT), false);
		game.reach(9);
		// These are read on screen 9, before fire saves them.
		long score = (Long) game.get("score");
		int[] hits = (int[]) game.get("levelBricks");
		game.fire();
		game.reach(24);
		assertArrayEquals(new long[] {9, 90000, 5, score, 4, 400, 3, 300, 0, 0}, Game.saved("SCORES", 10));
		long[] bricks = {0, 7, 6, 5, 4, 3, 2, 1, 0};
		// Expected bricks are the banked counts plus this game's levelBricks, index by index.
		for (int i = 0; i < bricks.length; i++) bricks[i] += hits[i];
		assertArrayEquals(bricks, Game.saved("BRICKS", 9));
		// Games played, at index 2, goes from 44 to 45.
		assertEquals(45, Game.saved("STATS", 17)[2]);
		assertEquals(-1, Game.saved("INGAME", 1)[0]);
		assertTrue(((boolean[]) game.get("newlyUnlocked"))[2]);
	}
}
