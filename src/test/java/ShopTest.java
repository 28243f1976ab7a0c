/*
 * Walks from the menu into the shop, buys one upgrade and checks that a second one is refused,
 * then checks the stored records and the raised limit on the setup screen. The levels array
 * fetched below is read live, so later asserts see later purchases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 8: the shop (screen 19) spends banked bricks on upgrades that raise the setup limits (screen 20). */
public class ShopTest {

	@Test
	public void buyingSpendsBricksAndRaisesSetupLimit() throws Exception {
		// 5 red and 1 green: enough for the first extra life (2 red, 1 green), not the second (4, 2)
		Phone.stores.put("BRICKS", new byte[][] {Game.longs(0, 5, 1, 0, 0, 0, 0, 0, 0)});
		Game game = new Game("ShopTest");
		game.reach(3);
		game.key(Canvas.DOWN);
		game.key(Canvas.DOWN);
		game.fire();
		game.reach(19);
		game.key(Canvas.RIGHT);
		assertEquals(0, game.get("focusIndex"));
		// Buying upgrade 0 at level 0 takes 2 red and 1 green, leaving 3 red and no green.
		game.fire();
		int[] levels = (int[]) game.get("upgradeLevels");
		assertEquals(1, levels[0]);
		assertArrayEquals(new long[] {0, 3, 0, 0, 0, 0, 0, 0, 0}, (long[]) game.get("brickCounts"));
		assertArrayEquals(new int[] {0, 4, 2, 0, 0, 0, 0, 0, 0}, ((int[][]) game.get("upgradeCosts"))[0]);
		// Level 1 costs 4 red and 2 green, more than the 3 red left, so nothing changes.
		game.fire();
		assertEquals("bought without enough bricks", 1, levels[0]);
		assertArrayEquals(new long[] {0, 3, 0, 0, 0, 0, 0, 0, 0}, (long[]) game.get("brickCounts"));
		game.soft("Back");
		game.reach(3);
		// Leaving the shop has written the levels and brick counts back to their stores.
		assertArrayEquals(Game.ints(1, 0, 0, 0), RecordStore.openRecordStore("UPGRADES", false).getRecord(1));
		assertArrayEquals(Game.longs(0, 3, 0, 0, 0, 0, 0, 0, 0), RecordStore.openRecordStore("BRICKS", false).getRecord(1));

		game.key(Canvas.UP);
		game.key(Canvas.UP);
		game.fire();
		game.reach(20);
		int[] setup = (int[]) game.get("setupValues");
		game.key(Canvas.LEFT);
		assertEquals(3, setup[0]);
		game.key(Canvas.RIGHT);
		game.key(Canvas.RIGHT);
		// Two presses right from 3 stop at 4, the limit raised by the one bought level.
		assertEquals("lives not limited to 3 + 1", 4, setup[0]);
		game.fire();
		game.reach(26);
		assertEquals(4, game.get("lives"));
	}
}
