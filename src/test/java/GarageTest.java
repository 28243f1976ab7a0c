/*
 * Seeds GARAGE with six ints, five of them fixed point with 10 fraction bits (150 << 10 stands for
 * 150), opens the garage from the menu, and holds keys to raise the first setting and zero the
 * last. values is the engine's own array, so it keeps following the changes. After a test drive in
 * play (screen 5, level -1) and two Backs, record 1 of GARAGE must hold those ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 7: the garage (screen 18) sets six values kept in GARAGE; Test drives the sandbox, Back returns. */
public class GarageTest {

	@Test
	public void settingsChangeAreKeptAndTestDrivesSandbox() throws Exception {
		Phone.stores.put("GARAGE", new byte[][] {Game.ints(150 << 10, 100 << 10, 80 << 10, 100 << 10, 90 << 10, 1)});
		Game game = new Game("GarageTest");
		game.reach(3);
		game.key(Canvas.DOWN);
		game.fire();
		game.reach(18);
		int[] values = (int[]) game.get("garageSettings");
		assertEquals(150 << 10, values[0]);
		hold(game, Canvas.RIGHT, () -> values[0] > 150 << 10);
		for (int i = 0; i < 6; i++) game.key(Canvas.DOWN);
		assertEquals(5, game.get("focusedRow"));
		hold(game, Canvas.LEFT, () -> values[5] == 0);
		game.key(Canvas.UP);
		assertEquals(4, game.get("focusedRow"));

		game.soft("Test");
		game.reach(5);
		assertEquals(-1, game.get("currentLevel"));
		int x = (Integer) game.get("paddleX");
		hold(game, Canvas.LEFT, () -> (Integer) game.get("paddleX") < x);
		game.soft("Back");
		game.reach(18);

		game.soft("Back");
		game.reach(3);
		assertArrayEquals(Game.ints(values), RecordStore.openRecordStore("GARAGE", false).getRecord(1));
	}

	/** Holds the key (the garage and the paddle follow held keys) until the change shows. */
	private static void hold(Game game, int action, BooleanSupplier change) throws InterruptedException {
		// Waits up to 3 s with the key down, then releases it and pauses 100 ms before the next
		// step.
		game.phone.key(Phone.keyCode(action), true);
		assertTrue("key " + action + " held without effect", Phone.waitFor(3000, change));
		game.phone.key(Phone.keyCode(action), false);
		Thread.sleep(100);
	}
}
