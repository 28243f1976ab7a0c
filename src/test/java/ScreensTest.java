import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Job 9: high scores, achievements and help show their texts, scroll, and Back returns to the menu;
 * an achievement's time in tenths rounds up into the next second.
 */
public class ScreensTest {

	private Game game;

	/** Holds the key for a game action until the field the screen scrolls by reaches expected (0: back at 0). */
	private void hold(int gameAction, String field, int expected) throws Exception {
		int[] before = game.phone.screen();
		game.phone.key(Phone.keyCode(gameAction), true);
		boolean reached = Phone.waitFor(5000, () -> expected > 0 ? (Integer) game.get(field) >= expected : (Integer) game.get(field) == 0);
		game.phone.key(Phone.keyCode(gameAction), false);
		// Lets the key release take effect and the screen settle before the screen is compared.
		Thread.sleep(200);
		assertTrue(field + " is " + game.get(field), reached);
		assertFalse("the screen did not move", Arrays.equals(before, game.phone.screen()));
	}

	/** Back on the screen returns to the menu, whose next item down is then chosen. */
	private void next(int screen) throws Exception {
		game.soft("Back");
		game.reach(3);
		game.key(Canvas.DOWN);
		game.fire();
		game.reach(screen);
	}

	@Test
	public void screensShowScrollAndGoBack() throws Exception {
		// Each entry is a pair whose second value falls by 1000: entry 0 holds 100000, entry 1
		// holds 99000 and entry 99 holds 1000.
		long[] scores = new long[200];
		for (int i = 0; i < 100; i++) {
			scores[2 * i] = 10 - i / 10;
			scores[2 * i + 1] = 100000 - 1000 * i;
		}
		long[] stats = new long[17];
		stats[0] = 3600000;
		stats[1] = 10;
		Phone.stores.put("SCORES", new byte[][] {Game.longs(scores)});
		Phone.stores.put("STATS", new byte[][] {Game.longs(stats)});
		game = new Game("ScreensTest");
		game.reach(3);
		// Three Downs from the first menu item pick the high-score screen, 22.
		for (int i = 0; i < 3; i++) game.key(Canvas.DOWN);
		game.fire();
		game.reach(22);
		assertEquals(99000L, ((long[][]) game.get("scoreTable"))[1][1]);
		int rows = (Integer) game.get("visibleScoreRows");
		// The list top is fixed point, 1024 per row, e.g. with 8 visible rows the last top is row
		// 91, 91 << 10 = 93184.
		hold(Canvas.DOWN, "scoreListTop", (99 - rows) << 10);
		hold(Canvas.UP, "scoreListTop", 0);

		next(23);
		assertEquals(true, ((boolean[]) game.get("achievementDone"))[1]);
		hold(Canvas.DOWN, "achievementsScrollY", 60);
		hold(Canvas.RIGHT, "achievementsScrollX", 1);
		hold(Canvas.UP, "achievementsScrollY", 0);

		next(17);
		// The camera's rightmost stop shows the last screenWidth pixels of maxOffsetX.
		hold(Canvas.RIGHT, "cameraX", (Integer) game.get("maxOffsetX") - (Integer) game.get("screenWidth"));
		game.soft("Back");
		game.reach(3);

		game.standStill();
		// Times are seconds scaled by 1024; 5.0 and 6.0 must draw differently for the next check
		// to prove anything.
		assertFalse(Arrays.equals(time(5 << 10), time(6 << 10)));
		// (5 << 10) + 1000 = 6120, and 6120 / 1024 = 5.977, whose tenths round up.
		assertArrayEquals(time(6 << 10), time((5 << 10) + 1000)); // 5.977 s shows as 6.0
	}

	/** The pixels of a fixed-point time as achievements draw it. */
	private int[] time(long value) throws Exception {
		Image image = Image.createImage(80, 20);
		game.call("drawFixedPointTime", image.getGraphics(), 0, 0, value, 14, 1, true, false, false);
		return Phone.pixels(image);
	}
}
