import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A MIDlet running in MicroEmulator's default device without a window, started the way
 * org.microemu.app.Headless starts one. The emulator keeps global state: one Phone per JVM.
 * MicroEmulator loads the MIDlet with its own class loader (from the folder or jar that holds the
 * MIDlet class, and from the class path), so the test sees the MIDlet's classes only by name or
 * reflection; the javax.microedition classes are shared.
 */
public final class Phone {

	/**
	 * The emulator paints into this component; there is no window.
	 */
	private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	public final MIDlet midlet;
	/** Record stores to hold before the MIDlet starts: name, then its records in order. */
	public static final java.util.Map<String, byte[][]> stores = new java.util.HashMap<>();
	/** The URLs the MIDlet asked the platform to open. */
	public static final List<String> requests = new java.util.Vector<>();

	/**
	 * Starts a MIDlet class found on the class path, or the MIDlet of a suite jar (which then loads
	 * nothing from the class path); appClassPath entries (e.g. the Nokia stand-in's classes) go on
	 * the MIDlet's class path.
	 */
	public Phone(String midletClassOrJar, String... appClassPath) {
		// --rms memory keeps record stores in memory, so each run starts from stores alone.
		List<String> args = new ArrayList<>(List.of("--rms", "memory"));
		for (String path : appClassPath) {
			args.add("--appclasspath");
			args.add(path);
		}
		// The MIDlet class or jar goes last, after the options.
		args.add(midletClassOrJar);
		Common emulator = emulator(screen, args);
		try {
			// Records are added in array order and so get ids 1, 2 and on. This must happen before
			// initMIDlet so the MIDlet finds them on start.
			for (java.util.Map.Entry<String, byte[][]> store : stores.entrySet())
				for (byte[] record : store.getValue())
					emulator.getRecordStoreManager().openRecordStore(store.getKey(), true).addRecord(record, 0, record.length);
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new IllegalStateException(e);
		}
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// A Launcher as the current MIDlet means the emulator could not start the one asked for.
		if (midlet == null || midlet instanceof Launcher)
			throw new IllegalStateException(midletClassOrJar + " did not start, see the log");
	}

	/**
	 * The emulator, its device set up from these arguments, no MIDlet started yet; the platform
	 * requests go to Phone.requests.
	 */
	static Common emulator(NoUiDisplayComponent screen, List<String> args) {
		// Supplies the J2SE input, display and fonts as Headless does, drawing into this display
		// component.
		EmulatorContext context = new EmulatorContext() {
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public NoUiDisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) {
				// Resources come through the running MIDlet's class, and so from its class loader.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			// Returning false tells the MIDlet it need not exit for the request to be served; the
			// URL is only recorded.
			public boolean platformRequest(String url) { requests.add(url); return false; }
		};
		Common emulator = new Common(context);
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return emulator;
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return display().getCurrent();
	}

	/** The key code the device sends for a game action such as Canvas.UP. */
	public static int keyCode(int gameAction) {
		return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
	}

	public void key(int keyCode, boolean down) {
		if (down) display().keyPressed(keyCode); else display().keyReleased(keyCode);
	}

	/** Holds the key for 100 ms, a few frames. */
	public void press(int keyCode) throws InterruptedException {
		key(keyCode, true);
		Thread.sleep(100);
		key(keyCode, false);
	}

	/** Runs the command with this label among those added to the current Displayable. */
	public void command(String label) throws ReflectiveOperationException {
		Displayable d = current();
		// getCommands is read by reflection, and the first command with the label is run.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (List<?>) commands.invoke(d))
			if (((Command) c).getLabel().equals(label)) {
				// The command goes through the display, as a soft key press would deliver it.
				display().commandAction((Command) c, d);
				return;
			}
		throw new IllegalArgumentException("no command " + label);
	}

	/**
	 * The device screen as the emulator last painted it (soft key labels included); before the
	 * first repaint, the current Displayable painted here.
	 */
	public Image shot() {
		// The image is null until the emulator has painted once.
		Image image = screen.getDisplayImage();
		if (image == null) {
			image = Image.createImage(current().getWidth(), current().getHeight());
			display().paint(image.getGraphics());
		}
		return image;
	}

	/** shot() as one ARGB int per pixel, row by row. */
	public int[] screen() {
		return pixels(shot());
	}

	/** An image as one ARGB int per pixel, row by row. */
	static int[] pixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	/** Saves shot() as a PNG file, for a human to look at. */
	public void save(File png) throws java.io.IOException {
		Image shot = shot();
		// TYPE_INT_RGB drops alpha in the saved picture.
		BufferedImage image = new BufferedImage(shot.getWidth(), shot.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, shot.getWidth(), shot.getHeight(), pixels(shot), 0, shot.getWidth());
		// getAbsoluteFile comes first, so a bare file name still has a parent folder to create.
		png.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(image, "png", png);
	}

	/** Reads a field of any access: the test sees the MIDlet's classes only by reflection. */
	public static Object field(Object target, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Polls every 20 ms until the condition holds (true) or the time runs out (false). */
	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the clock, so one already true passes even with 0 ms.
		// After a false result, the clock ends the wait without checking the condition again.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}
}
