/*
 * Starts MicroEmulator's headless host and checks the screens and jobs reached from the title, by
 * key presses, by the colours at points of the 176 by 208 display, and by the game's fields.
 * Main-menu entries run from 0 to 5; 2 and 8 wrap at both ends, and 5 fires the highlighted entry.
 * Each test starts its own MIDlet, and the After method stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs reached from the title: start, the menu, help, options, about, exit, the title music
 * and the cheat.
 */
public class TitleTest {

	private Emulator game;

	@After
	public void stop() {
		// game stays null if starting fails, and then there is no thread to stop.
		if (game != null) {
			game.stop();
		}
	}

	private int titleMusicState() {
		return ((Player) game.at("GameCanvas.midiPlayers", 0)).getState();
	}

	private int menuEntryTop(int entry) {
		// 104 - 72 + 12 is 44, with each entry 24 lower, so entry 0 is at 44 and entry 5 at 164;
		// the tests sample 7 below that.
		return 208 / 2 - 72 + 12 + entry * 24;
	}

	@Test
	public void startShowsTheLogosTheLoadingBarAndTheBlinkingTitleThenAnyKeyOpensTheMenu() throws Exception {
		game = Emulator.start(true);
		// (88, 104) is the centre of the display; pixel returns -1 until something is painted, so
		// these conditions fail until the first frame.
		game.waitFor("the first logo", () -> game.scene() == 0 && game.pixel(88, 104) == 0xc0392b);
		game.waitFor("the second logo", () -> game.pixel(88, 104) == 0x1e8449);
		game.waitFor("the third logo", () -> game.pixel(88, 104) == 0x1f618d);
		game.waitFor("the loading bar", () -> game.scene() == 1 && game.pixel(40, 106) != 0);
		game.waitFor("the title", () -> game.scene() == 2);
		assertTrue(game.bool("GameCanvas.showTitle"));
		// The prompt is sampled 6 below a point one line spacing above the bottom edge.
		int promptY = 208 - game.integer("GameCanvas.lineSpacing") + 6;
		game.waitFor("the prompt", () -> game.pixel(88, promptY) == 0xf0e68c);
		game.waitFor("the prompt to blink off", () -> game.pixel(88, promptY) == 0);

		// Any key leaves the blinking title; 3 opens the menu without moving the highlight.
		game.press(Emulator.KEY_3);
		assertFalse(game.bool("GameCanvas.showTitle"));
		assertEquals("the press that opens the menu does not move it", 0, game.integer("GameCanvas.timer"));
		game.ticks(1);
		assertEquals(0xf1c40f, game.pixel(88, menuEntryTop(0) + 7));
	}

	@Test
	public void upAndDownMoveTheHighlightAndWrapAtBothEnds() throws Exception {
		game = Emulator.startAtTitle();
		game.press(Emulator.KEY_5);
		// Up from entry 0 wraps to 5, and down from 5 wraps back to 0.
		game.press(Emulator.KEY_2);
		assertEquals(5, game.integer("GameCanvas.timer"));
		game.ticks(1);
		assertEquals(0xf1c40f, game.pixel(88, menuEntryTop(5) + 7));
		assertEquals(0x7f8c8d, game.pixel(88, menuEntryTop(0) + 7));
		game.press(Emulator.KEY_8);
		assertEquals(0, game.integer("GameCanvas.timer"));
		game.press(Emulator.KEY_8);
		assertEquals(1, game.integer("GameCanvas.timer"));
	}

	@Test
	public void helpScrollsATextLongerThanTheScreenAndTheRightSoftKeyGoesBack() {
		game = Emulator.startAtTitle();
		String[] labels = (String[]) game.get("GameData.menuLabels");
		// get returns the game's own array, so changing this element gives help twelve lines, more
		// than fit, before help opens.
		labels[6] = "1|2|3|4|5|6|7|8|9|10|11|12";
		game.press(Emulator.KEY_5, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		assertEquals(3, game.scene());
		assertEquals(12, ((String[]) game.get("GameCanvas.lines")).length);

		game.press(Emulator.KEY_2);
		assertEquals("nothing above the first line", 0, game.integer("GameCanvas.cursor"));
		for (int i = 0; i < 12; i++) {
			game.press(Emulator.KEY_8);
		}
		int last = game.integer("GameCanvas.cursor");
		int spacing = game.integer("GameCanvas.lineSpacing");
		assertTrue("scrolled down", last > 0);
		assertTrue("stops with the last line shown", 60 + spacing * (11 - last) <= 208 - 30);
		assertTrue("not before", 60 + spacing * (12 - last) > 208 - 30);
		game.press(Emulator.KEY_2);
		assertEquals(last - 1, game.integer("GameCanvas.cursor"));

		game.press(Emulator.RIGHT_SOFT);
		assertEquals(2, game.scene());
	}

	@Test
	public void optionsToggleSoundKeepTheChoiceAcrossARestartAndTheRightSoftKeyLeavesIt() {
		game = Emulator.startAtTitle();
		game.press(Emulator.KEY_5, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		assertEquals(4, game.scene());
		assertEquals(Player.STARTED, titleMusicState());
		// 4 turns soundOn off and 6 toggles it, so the third press leaves it off, and 5 keeps that
		// choice in soundEnabled.
		game.press(Emulator.KEY_4);
		assertFalse(game.bool("GameCanvas.soundOn"));
		game.press(Emulator.KEY_6);
		assertTrue(game.bool("GameCanvas.soundOn"));
		game.press(Emulator.KEY_6);
		game.press(Emulator.KEY_5);
		assertEquals(2, game.scene());
		assertFalse(game.bool("GameCanvas.soundEnabled"));
		assertNotEquals("turning sound off stops the title music", Player.STARTED, titleMusicState());

		game.press(Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5, Emulator.KEY_6);
		assertTrue(game.bool("GameCanvas.soundOn"));
		// The right soft key leaves without copying soundOn into soundEnabled.
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(2, game.scene());
		assertFalse(game.bool("GameCanvas.soundEnabled"));

		game.stop();
		// Starting without cleaning keeps the record stores, so the choice survives and the title
		// music stays stopped.
		game = Emulator.start(false);
		game.waitFor("the title", () -> game.scene() == 2);
		assertFalse(game.bool("GameCanvas.soundEnabled"));
		assertNotEquals(Player.STARTED, titleMusicState());
	}

	@Test
	public void titleMusicPlaysWhileSoundIsOn() {
		game = Emulator.startAtTitle();
		assertTrue(game.bool("GameCanvas.soundEnabled"));
		Player music = (Player) game.at("GameCanvas.midiPlayers", 0);
		assertEquals("audio/midi", music.getContentType());
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void aboutShowsItsTextAndTheRightSoftKeyGoesBack() {
		game = Emulator.startAtTitle();
		game.press(Emulator.KEY_5, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		assertEquals(5, game.scene());
		String[] labels = (String[]) game.get("GameData.menuLabels");
		String[] lines = (String[]) game.get("GameCanvas.lines");
		// The about lines joined by "|" equal labels 8 and 7, in that order.
		assertEquals(labels[8] + labels[7], String.join("|", lines));
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(2, game.scene());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		game = Emulator.startAtTitle();
		Thread thread = (Thread) game.get("GameMidlet.gameThread");
		// Up from the first entry wraps to the last one, exit.
		game.press(Emulator.KEY_5, Emulator.KEY_2, Emulator.KEY_5);
		game.waitFor("the game thread to end", () -> !thread.isAlive());
		// The MIDlet class's destroyed field is read by reflection to check that the MIDlet ended.
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(game.get("GameCanvas.midlet")));
	}

	@Test
	public void theCheatNeedsItsWholeSequenceWithNoOtherKeyBetween() {
		game = Emulator.startAtTitle();
		game.press(Emulator.KEY_5);
		// A 1 inside the sequence breaks it, so the cheat stays off; the whole sequence after it
		// turns the cheat on, with the index back at 0 and the menu still in scene 2.
		game.press(Emulator.KEY_2, Emulator.KEY_2, Emulator.KEY_1, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_4,
				Emulator.KEY_6, Emulator.KEY_4, Emulator.KEY_6);
		assertFalse(game.bool("GameCanvas.cheatEnabled"));
		game.press(Emulator.KEY_2, Emulator.KEY_2, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_4, Emulator.KEY_6,
				Emulator.KEY_4, Emulator.KEY_6);
		assertTrue(game.bool("GameCanvas.cheatEnabled"));
		assertArrayEquals(new int[] { 0, 2 }, new int[] { game.integer("GameCanvas.comboIndex"), game.scene() });
	}
}
