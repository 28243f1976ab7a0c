import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 5: Pause (screen 16), by the Pause soft key or by hiding the canvas: fire resumes, Cancel
 * goes back, Save then Yes keeps the saved game in INGAME, Quit then Yes drops it; while Quit asks,
 * fire waits for the answer.
 */
public class PauseTest {

	@Test
	public void pauseResumesSavesAndQuits() throws Exception {
		// The record is kept to compare byte for byte with what Save writes.
		byte[] record = Game.ingame(700, 3, 2, 20 << 10, 1);
		Phone.stores.put("INGAME", new byte[][] {record});
		Game game = new Game("PauseTest");
		play(game);
		game.fire();
		game.reach(5);
		hide(game);
		ask(game, "Quit", "confirmingQuit", true);
		// While Quit is asking, fire leaves the game on screen 16.
		game.fire();
		assertEquals(16, game.state());
		ask(game, "Cancel", "confirmingQuit", false);
		ask(game, "Save", "confirmingExit", true);
		ask(game, "Cancel", "confirmingExit", false);
		// With nothing being asked, fire resumes play.
		game.fire();
		game.reach(5);
		game.soft("Pause");
		game.reach(16);
		ask(game, "Save", "confirmingExit", true);
		game.soft("Yes");
		game.reach(3);
		// Save then Yes writes back the 192 bytes that were loaded.
		assertArrayEquals(record, ingame());
		play(game);
		ask(game, "Quit", "confirmingQuit", true);
		game.soft("Yes");
		game.reach(3);
		assertEquals(-1, ingame()[0]); // the score's top byte: -1 marks no saved game
	}

	/** Continues the saved game from the menu into play, and pauses it. */
	private static void play(Game game) throws Exception {
		game.resume();
		game.soft("Pause");
		game.reach(16);
	}

	/** Runs the soft key and waits for the game to take it. */
	private static void ask(Game game, String label, String flag, boolean set) throws Exception {
		game.soft(label);
		// The flag is a Boolean, and set is boxed for equals.
		assertTrue(label, Phone.waitFor(2000, () -> game.get(flag).equals(set)));
	}

	/** Shows another screen (the game stands still on screen 16), then the game again. */
	private static void hide(Game game) throws Exception {
		// The canvas is taken before standStill, which makes the Form current.
		Displayable canvas = game.phone.current();
		game.standStill();
		Object frame = Phone.field(canvas, "frameIndex");
		Thread.sleep(300);
		// frameIndex staying unchanged over 300 ms shows the frames have stopped.
		assertEquals(frame, Phone.field(canvas, "frameIndex"));
		Display.getDisplay(game.phone.midlet).setCurrent(canvas);
		// setCurrent takes effect later, so the test waits for the canvas to be current.
		assertTrue(Phone.waitFor(5000, () -> game.phone.current() == canvas));
	}

	private static byte[] ingame() throws Exception {
		RecordStore store = RecordStore.openRecordStore("INGAME", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
