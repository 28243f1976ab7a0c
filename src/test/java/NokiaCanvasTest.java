import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** With the FullCanvas stand-in on the MIDlet's class path the emulator is a Nokia device. */
public class NokiaCanvasTest {

	@Test
	public void nokiaDeviceShowsGameCanvas3() throws Exception {
		CanvasTest.showsMenuThatMoves(new Phone("Startup", System.getProperty("nokia.classes")), "GameCanvas3", Canvas.KEY_NUM8);
	}
}
