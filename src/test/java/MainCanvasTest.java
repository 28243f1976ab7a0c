/*
 * Builds a MIDlet suite jar next to the compiled classes folder, with a manifest naming Startup as
 * its one MIDlet and every top-level class file except MidletCanvas.class. It then starts the jar
 * and expects the MainCanvas menu to move with the DOWN key code.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Startup falls back to MainCanvas (MIDP 1) when the MIDP 2 canvas cannot load: here, a suite jar
 * without MidletCanvas. MainCanvas runs the same engine.
 */
public class MainCanvasTest {

	@Test
	public void suiteWithoutMidletCanvasFallsBackToMainCanvas() throws Exception {
		// The folder that holds Startup.class; listFiles below copies only its plain files, not
		// subfolders.
		File classes = new File(Phone.class.getResource("/Startup.class").toURI()).getParentFile();
		File jar = new File(classes.getParentFile(), "midp1.jar");
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("MIDlet-Name", "Game");
		main.putValue("MIDlet-Version", "1.0");
		main.putValue("MIDlet-Vendor", "Game");
		// Name, an empty icon, and the MIDlet class, in the MIDlet-n manifest form.
		main.putValue("MIDlet-1", "Game, , Startup");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (File file : classes.listFiles())
				if (file.isFile() && !file.getName().equals("MidletCanvas.class")) {
					out.putNextEntry(new JarEntry(file.getName()));
					Files.copy(file.toPath(), out);
				}
		}
		CanvasTest.showsMenuThatMoves(new Phone(jar.getPath()), "MainCanvas", Phone.keyCode(Canvas.DOWN));
	}
}
