import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: with a game saved in INGAME the menu's first item reads Continue (text 95, not 91 New
 * game), and choosing it resumes that game at its level, with its lives and score.
 */
public class ContinueTest {

	@Test
	public void continuesSavedGame() throws Exception {
		// The saved paddle width is 40 << 10, and paddleWidth must read back as 40.
		Phone.stores.put("INGAME", new byte[][] {Game.ingame(4321, 2, 3, 40 << 10, 2, 1, 1, 0, 0, 0, 55)});
		Game game = new Game("ContinueTest");
		game.reach(3);
		assertEquals(95, ((int[]) game.get("menuItems"))[0]);
		assertEquals(0, game.get("menuIndex"));
		// From the menu, fire leads to screen 11, and a second fire reaches screen 5, where the
		// restored values are checked.
		game.fire();
		game.reach(11);
		game.fire();
		game.reach(5);
		assertEquals(3, game.get("currentLevel"));
		assertEquals(2, game.get("lives"));
		assertEquals(4321L, game.get("score"));
		assertEquals(40, game.get("paddleWidth"));
		assertEquals(55L, ((long[]) game.get("gameStats"))[3]);
	}
}
