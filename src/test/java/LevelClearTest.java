import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a cleared level shows its summary and details, saves the game and goes on to the next. */
public class LevelClearTest {

	@Test
	public void clearedLevelIsSavedAndTheNextFollows() throws Exception {
		// A saved game (score, lives, level, paddle, balls per volley, ...): level 2 has four
		// bricks, which one volley of 30 balls clears.
		Phone.stores.put("INGAME", new byte[][] {Game.ingame(400, 99, 2, 40 << 10, 30)});
		Game game = new Game("LevelClearTest");
		game.resume();
		game.fire();
		game.reach(8);
		long bonus = (Long) game.get("levelPoints");
		assertTrue(bonus > 0);
		game.soft("Details");
		game.reach(21);
		game.fire();
		game.reach(8);
		game.fire();
		game.reach(26);
		long[] saved = Game.saved("INGAME", 3);
		// The score is at least the starting 400, plus 100 for each of the four bricks, plus the
		// level bonus.
		assertTrue("score " + saved[0], saved[0] >= 400 + 4 * 100 + bonus);
		assertEquals(game.get("score"), saved[0]);
		assertTrue(saved[1] > 0);
		// The saved level is already the next one.
		assertEquals(3, saved[2]);
		// Continue is added to screen 26 only after a while.
		assertTrue(Phone.waitFor(10000, () -> (Boolean) game.get("continueShown")));
		game.soft("Continue");
		game.reach(11);
		assertEquals(3, game.get("currentLevel"));
	}
}
