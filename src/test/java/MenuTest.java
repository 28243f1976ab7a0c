import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 1: loading reaches the main menu, whose wheel turns with up and down, and fire chooses. */
public class MenuTest {

	@Test
	public void loadingReachesMenuThatTurnsAndChooses() throws Exception {
		Game game = new Game("MenuTest");
		game.reach(3);
		assertEquals(true, game.get("running"));
		// Up from entry 0 wraps to 6, and two downs then go 6, 0, 1.
		game.key(Canvas.UP);
		assertEquals(6, game.get("menuIndex"));
		game.key(Canvas.DOWN);
		game.key(Canvas.DOWN);
		assertEquals(1, game.get("menuIndex"));
		game.fire();
		// Entry 1 opens the garage, screen 18.
		game.reach(18);
	}
}
