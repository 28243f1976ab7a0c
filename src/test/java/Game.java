import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * The game started from Startup in the emulator (MIDP 2 device, record store in memory), seen
 * through its engine's fields. Put records in Phone.stores before making one.
 */
final class Game {

	final Phone phone;
	final Object engine;
	private final String name;

	/** name: the test's, for the pictures it saves. */
	Game(String name) throws Exception {
		this.name = name;
		phone = new Phone("Startup");
		// The canvas appears only once Startup has run; the wait is up to 10 s.
		assertTrue("no canvas", Phone.waitFor(10000, () -> phone.current() != null));
		// The engine's class is loaded by the MIDlet's class loader, so the engine is reached
		// through getEngine by reflection.
		engine = phone.current().getClass().getMethod("getEngine").invoke(phone.current());
	}

	/** A field of the engine (GameCanvas2), by name. */
	Object get(String field) {
		return Phone.field(engine, field);
	}

	/** Sets a field of the engine, by name. */
	void set(String field, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = engine.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(engine, value);
	}

	/** Calls a method of the engine, by name. */
	Object call(String method, Object... args) throws ReflectiveOperationException {
		// Only methods declared on the engine's own class are searched, and the first with the
		// name is used: with overloads, args must suit that one.
		for (Method m : engine.getClass().getDeclaredMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(engine, args);
			}
		throw new NoSuchMethodException(method);
	}

	/** Shows another screen: the game stands still on screen 16, its frames stop, and the test may call into it. */
	void standStill() throws Exception {
		// Hiding the canvas behind a Form is what pauses the game.
		Display.getDisplay(phone.midlet).setCurrent(new Form("x"));
		reach(16);
	}

	int state() {
		return (Integer) get("screenState");
	}

	/** Waits up to 20 s for the screen, and saves a picture of it under target/screens. */
	void reach(int screen) throws Exception {
		assertTrue("screen " + screen + " not reached, at " + state(), Phone.waitFor(20000, () -> state() == screen));
		// A short wait before the picture is taken.
		Thread.sleep(150);
		phone.save(new File("target/screens/" + name + "-" + screen + ".png"));
	}

	/** Presses the key for a game action, such as Canvas.FIRE. */
	void key(int gameAction) throws InterruptedException {
		phone.press(Phone.keyCode(gameAction));
		Thread.sleep(100);
	}

	void fire() throws InterruptedException {
		key(Canvas.FIRE);
	}

	/** Runs the soft key command with this label. */
	void soft(String label) throws Exception {
		phone.command(label);
		Thread.sleep(100);
	}

	/** From the menu, continues the saved game through its level intro into play. */
	void resume() throws Exception {
		reach(3);
		fire();
		reach(11);
		fire();
		reach(5);
	}

	/**
	 * A saved game as saveGameState writes it in INGAME: score, lives, level, paddle width (fixed
	 * point), balls per volley, range, fire, then the 17 achievement counters; zeros after head.
	 */
	static byte[] ingame(long... head) throws IOException {
		// The head is padded with zeros to 24 longs, 7 values plus 17 counters: ingame(500, 1)
		// gives 500, 1 and 22 zeros, 192 bytes.
		return longs(java.util.Arrays.copyOf(head, 24));
	}

	/** The first count longs of record 1 of a record store. */
	static long[] saved(String name, int count) throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
		// Record ids start at 1. readLong throws EOFException if the record holds fewer than count
		// longs.
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		long[] values = new long[count];
		for (int i = 0; i < count; i++) values[i] = in.readLong();
		return values;
	}

	/** A record as the game writes it: DataOutputStream ints, or longs. */
	static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values) out.writeInt(v);
		return bytes.toByteArray();
	}

	static byte[] longs(long... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (long v : values) out.writeLong(v);
		return bytes.toByteArray();
	}
}
