import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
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

	/** Reads a static field, then fields or elements of its value: "GameCanvas.actors.0.cellX". */
	Object get(String path) {
		String[] names = path.split("\\.");
		try {
			Object value = null;
			Class<?> type = midlet.getClass().getClassLoader().loadClass(names[0]);
			for (int i = 1; i < names.length; i++) {
				if (type.isArray()) {
					value = Array.get(value, Integer.parseInt(names[i]));
					type = value.getClass();
					continue;
				}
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

	/** From now on, the events of the game's player in a sound slot ("started", "endOfMedia", ...). */
	List<String> soundEvents(int slot) {
		List<String> events = new CopyOnWriteArrayList<>();
		((Player) at("GameCanvas.midiPlayers", slot)).addPlayerListener((player, event, data) -> events.add(event));
		return events;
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

	/** Presses keys together, holds them while two ticks start, then releases them. */
	void pressTogether(int... keyCodes) {
		for (int keyCode : keyCodes) {
			display.keyPressed(keyCode);
		}
		ticks(2);
		for (int keyCode : keyCodes) {
			display.keyReleased(keyCode);
		}
		ticks(1);
	}

	/** Presses and releases a key within one tick, as the first half of a double tap. */
	void tap(int keyCode) {
		display.keyPressed(keyCode);
		ticks(1);
		display.keyReleased(keyCode);
	}

	/** Holds a key down until the condition holds, then releases it. */
	void holdUntil(int keyCode, String what, Condition condition) {
		display.keyPressed(keyCode);
		waitFor(what, condition);
		display.keyReleased(keyCode);
		ticks(1);
	}

	// ---- play ----------------------------------------------------------------------------------

	/** From the title, with the first menu entry highlighted: Continue, fire on level select, then the opening script. */
	void enterLevelOne() {
		if (bool("GameCanvas.showTitle")) {
			press(KEY_5);
		}
		press(KEY_8, KEY_5);
		waitFor("level select", () -> scene() == 6);
		ticks(1);
		press(KEY_5);
		waitFor("play", () -> scene() == 8);
		settle();
	}

	/**
	 * Waits, closing dialogue boxes by key, until no script, dialogue or transition runs and the
	 * player stands.
	 */
	void settle() {
		waitFor("the player to stand", () -> {
			if (bool("GameCanvas.dialogActive")) {
				press(KEY_5);
			}
			return !bool("GameCanvas.dialogActive") && integer("GameCanvas.scriptId") == -1
					&& integer("GameCanvas.pendingDelay") == 0 && (state() & -2) == 0;
		});
	}

	int state() {
		return integer("GameCanvas.player.prevState");
	}

	/** The player's column and row of 128-unit cells; the row is the one under the feet. */
	int cell() {
		return integer("GameCanvas.player.posX") >> 7;
	}

	int row() {
		return integer("GameCanvas.player.posY") >> 7;
	}

	/** Steps cell by cell, a tap of 4 or 6 at a time, to a cell on the same floor. */
	void walkTo(int cell) {
		for (int step = 0; cell() != cell; step++) {
			if (step > 60) {
				throw new AssertionError("could not walk to cell " + cell + ", stopped at " + cell());
			}
			press(cell > cell() ? KEY_6 : KEY_4);
			settle();
		}
	}

	// Routes through level 1 (tools/lv1.txt), from the start at cell 16 on the hall floor (row 56).

	/** Right over the half step and the block, down its far side, to the edge of the leap pit. */
	void toLeapPitEdge() {
		walkTo(25);
		act(KEY_8);
		walkTo(29);
	}

	/** On from the leap pit: the leap, the chain across the second pit, the landing at cell 42. */
	void toChainEnd() {
		toLeapPitEdge();
		act(KEY_3);
		walkTo(35);
		press(KEY_2);
		waitFor("the hang from the chain", () -> (state() & -2) == 50);
		holdUntil(KEY_6, "the climb off the chain's end", () -> (state() & -2) == 14);
		settle();
	}

	/** Left to the ladder, down it, and the drop from its ledge to the lower room's floor. */
	void toLowerRoom() {
		walkTo(6);
		int health = integer("GameCanvas.player.health");
		holdUntil(KEY_8, "the drop to the lower room", () -> integer("GameCanvas.player.health") < health);
		settle();
	}

	/** Through the lower room's door to the corridor (cell 28, row 28). */
	void toCorridor() {
		toLowerRoom();
		walkTo(8);
		act(KEY_2);
	}

	/** Presses a key and waits until the player stands again. */
	void act(int keyCode) {
		press(keyCode);
		settle();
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
