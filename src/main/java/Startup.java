/*
 * On first start this MIDlet picks a screen class by probing which APIs the device has, then shows
 * it. It keeps itself in midlet for later resource loading. pauseApp hands the pause to the
 * engine, and any later start only shows the same screen again and clears GameCanvas2.suspended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	static public MIDlet midlet;
	private static boolean first = true;
	private static GameCanvas screen = null;

	protected void startApp() {
		Runtime.getRuntime().gc();
		System.out.println("startApp");
		Display display = Display.getDisplay(this);
		// Only the first start builds the screen; later starts after pauseApp reuse it and let the
		// suspended engine run again.
		if (first){
			midlet = this;
			try {
				// Check if device supports the Nokia UI API
				Class c = Class.forName("com.nokia.mid.ui.FullCanvas");
				try {
					c = Class.forName("Midp2NokiaGameScreen");
					screen = (GameCanvas)c.newInstance();
					screen.start(this);
				} catch (Exception e2){
					c = Class.forName("GameCanvas3");
					screen = (GameCanvas)c.newInstance();
					screen.start(this);
				}
			} catch (Exception e4) {
				// try MIDP2
				try {
					System.out.println("try MIDP2");
					Class c = Class.forName("javax.microedition.lcdui.game.GameCanvas");
					c = Class.forName("MidletCanvas");
					screen = (GameCanvas)c.newInstance();
					screen.start(this);
					System.out.println("...MIDP2");
				} catch (Exception e6) {
					System.out.println("try MIDP1");
					screen = new MainCanvas();
					screen.start(this);
					System.out.println("...MIDP1");
				}
			}
			display.setCurrent((Displayable) screen);
			first = false;
		} else {
			display.setCurrent((Displayable) screen);
			GameCanvas2.suspended = false;
		}
	}

	protected void destroyApp(boolean force) {
	}

	public final void exit() {
		try {
			destroyApp(true);
		} catch (Exception e) {
			// ignore exceptions here
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		screen.getEngine().enterPauseScreen(false);
	}

}
