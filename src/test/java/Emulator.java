import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMidlet in MicroEmulator's headless host as the README's Headless command does, with
 * file record stores under user.home, and drives it by key presses through the host's display.
 * The host loads the game's classes anew for each start, so their state is read by reflection.
 */
final class Emulator {

	static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private final MIDlet midlet;
	private final DisplayAccess display;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Starts the MIDlet; clean first removes the record stores earlier runs left. */
	static Emulator start(boolean clean) {
		if (clean) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "176", "208", "GameMidlet" });
		return new Emulator(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a clean MIDlet and waits for the title's press-a-key screen. */
	static Emulator startAtTitle() {
		Emulator emulator = start(true);
		emulator.waitFor("the title", () -> emulator.scene() == 2);
		// A scene is set up, and input dropped, in the tick that enters it.
		emulator.ticks(1);
		return emulator;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Ends the game loop as the exit entries do and waits for its thread to finish. */
	void stop() {
		call("GameCanvas", "stopGame");
		Thread thread = (Thread) get("GameMidlet.gameThread");
		waitFor("the game thread to end", () -> !thread.isAlive());
	}

	// ---- state ---------------------------------------------------------------------------------

	/** Reads a static field, then fields of its value: "GameCanvas.player.health". */
	Object get(String path) {
		String[] names = path.split("\\.");
		try {
			Object value = null;
			Class<?> type = midlet.getClass().getClassLoader().loadClass(names[0]);
			for (int i = 1; i < names.length; i++) {
				Field field = type.getDeclaredField(names[i]);
				field.setAccessible(true);
				value = field.get(value);
				type = value == null ? null : value.getClass();
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(path, e);
		}
	}

	int integer(String path) {
		return ((Number) get(path)).intValue();
	}

	boolean bool(String path) {
		return (Boolean) get(path);
	}

	/** An element of an array field: at("GameCanvas.effects", 3). */
	Object at(String path, int index) {
		return Array.get(get(path), index);
	}

	/** Writes a static field (or a field of one): "GameCanvas.player.health". */
	void set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		String owner = path.substring(0, dot);
		try {
			Object target = owner.indexOf('.') < 0 ? null : get(owner);
			Class<?> type = target == null ? midlet.getClass().getClassLoader().loadClass(owner) : target.getClass();
			Field field = type.getDeclaredField(path.substring(dot + 1));
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(path, e);
		}
	}

	Object call(String className, String method) {
		try {
			Method m = midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(method, e);
		}
	}

	int scene() {
		return integer("GameCanvas.sceneState");
	}

	int frame() {
		return integer("GameCanvas.frameCounter");
	}

	// ---- time and keys -------------------------------------------------------------------------

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** Waits until the game loop has started the given number of further ticks, or has ended. */
	void ticks(int count) {
		int until = frame() + count;
		Thread thread = (Thread) get("GameMidlet.gameThread");
		waitFor(count + " ticks", () -> frame() >= until || !thread.isAlive());
	}

	/** Presses a key, lets one whole tick see it, releases it and lets a tick pass. */
	void press(int keyCode) {
		hold(keyCode, 2);
	}

	void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	/** Holds a key down while the given number of ticks start, then releases it. */
	void hold(int keyCode, int ticks) {
		display.keyPressed(keyCode);
		ticks(ticks);
		display.keyReleased(keyCode);
		ticks(1);
	}

	// ---- screen --------------------------------------------------------------------------------

	/**
	 * The RGB colour the host's display shows at a point, or -1 before anything is painted. It is
	 * read well inside the next tick, once that tick's paint is done.
	 */
	int pixel(int x, int y) throws InterruptedException {
		ticks(1);
		Thread.sleep(40);
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
	}
}
