import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Startup picks the canvas for the device. The emulator keeps global state, so each device has its
 * own test class (Surefire runs each in its own JVM): this one is the MIDP 2 device.
 */
public class CanvasTest {

	@Test
	public void midp2DeviceShowsMidletCanvas() throws Exception {
		// Phone.keyCode maps the game action DOWN to this device's key code.
		showsMenuThatMoves(new Phone("Startup"), "MidletCanvas", Phone.keyCode(Canvas.DOWN));
	}

	/** The canvas runs the engine to its main menu (screen 3), where the key selects the next item. */
	static void showsMenuThatMoves(Phone phone, String canvas, int keyCode) throws Exception {
		// Up to 10 s for Startup to show a screen.
		assertTrue(Phone.waitFor(10000, () -> phone.current() != null));
		assertEquals(canvas, phone.current().getClass().getName());
		Object engine = phone.current().getClass().getMethod("getEngine").invoke(phone.current());
		// Up to 20 s for the engine to reach the main menu, screenState 3.
		assertTrue("no main menu", Phone.waitFor(20000, () -> (int) Phone.field(engine, "screenState") == 3));
		phone.save(new File("target/screens/" + canvas + "-menu.png"));
		int item = (int) Phone.field(engine, "menuIndex");
		phone.press(keyCode);
		// The key must move the selection by exactly one item.
		assertTrue("the key did not select the next item", Phone.waitFor(5000, () -> (int) Phone.field(engine, "menuIndex") == item + 1));
		phone.save(new File("target/screens/" + canvas + "-key.png"));
	}
}
