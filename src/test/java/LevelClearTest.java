import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 3: a cleared level shows its summary and details, saves the game and goes on to the next. */
public class LevelClearTest {

	@Test
	public void clearedLevelIsSavedAndTheNextFollows() throws Exception {
		// A saved game (score, lives, level, paddle, balls per volley, ...): level 2 has four
		// bricks, which one volley of 30 balls clears.
		Phone.stores.put("INGAME", new byte[][] {Game.longs(400, 99, 2, 40 << 10, 30, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)});
		Game game = new Game("LevelClearTest");
		game.reach(3);
		game.fire();
		game.reach(11);
		game.fire();
		game.reach(5);
		game.fire();
		game.reach(8);
		long bonus = (Long) game.get("elapsedTicks");
		assertTrue(bonus > 0);
		game.soft("Details");
		game.reach(21);
		game.fire();
		game.reach(8);
		game.fire();
		game.reach(26);
		RecordStore store = RecordStore.openRecordStore("INGAME", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		long score = saved.readLong();
		assertTrue("score " + score, score >= 400 + 4 * 100 + bonus);
		assertEquals(game.get("lastFrameTime"), score);
		assertTrue(saved.readLong() > 0);
		assertEquals(3, saved.readLong());
		assertTrue(Phone.waitFor(10000, () -> (Boolean) game.get("introShown")));
		game.soft("Continue");
		game.reach(11);
		assertEquals(3, game.get("balance"));
	}
}
