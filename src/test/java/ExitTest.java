import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the menu's Exit shows its two-line panel; fire opens the promo link and the MIDlet ends. */
public class ExitTest {

	@Test
	public void exitOpensPromoLinkAndDestroysMidlet() throws Exception {
		Game game = new Game("ExitTest");
		game.reach(3);
		// Up from the first menu entry turns the wheel round to the last entry, Exit.
		game.key(Canvas.UP);
		game.fire();
		game.reach(25);
		Thread.sleep(1500);
		// Still showing, well within the 3 seconds: on MIDP 2 the panel spans two lines across the
		// whole width, white above and below the middle of the canvas.
		assertEquals(25, game.state());
		assertNotNull(MIDletBridge.getMIDletContext(game.phone.midlet));
		int width = game.phone.shot().getWidth();
		int[] screen = game.phone.screen();
		// This is the canvas's middle row; the rows 10 above and 10 below it must be white at
		// column 10.
		int middle = screen.length / width / 2;
		for (int y : new int[] {middle - 10, middle + 10})
			assertEquals("row " + y, 0xffffff, screen[y * width + 10] & 0xffffff);
		// No platform request may be made before fire.
		assertEquals(List.of(), Phone.requests);

		game.phone.key(Phone.keyCode(Canvas.FIRE), true);
		// A destroyed MIDlet has no context left in MIDletBridge.
		assertTrue("not destroyed", Phone.waitFor(2000, () -> MIDletBridge.getMIDletContext(game.phone.midlet) == null));
		// Exactly one request is made, and only on fire.
		assertEquals(List.of("http://promo.example?ss=ABP"), Phone.requests);
	}
}
