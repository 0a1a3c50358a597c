/*
 * Drives the game by key presses from the title into level 1 and back out, and checks the outcome
 * through the game's static fields as Emulator reads them. Each test starts its own MIDlet, and
 * the After method ends its game thread before the next one starts. Menu entries are reached by
 * counting presses of 8 from the first entry, and 5 fires the highlighted one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

/** Into play and out of it: start game, continue, the pause menu and the cheat. */
public class GameFlowTest {

	private Emulator game;

	@After
	public void stop() {
		game.stop();
	}

	private String text(int index) {
		return ((String[]) game.get("GameData.dialogueTexts"))[index];
	}

	private String shownText() {
		return String.join("", (String[]) game.get("GameCanvas.lines"));
	}

	@Test
	public void startGameWipesToTheCutsceneThenPlaysTheOpeningScript() throws Exception {
		game = Emulator.startAtTitle();
		// The list only gets events that come after the listener is added, so it is attached
		// before the presses.
		List<String> laugh = game.soundEvents(1);
		// The first 5 leaves the press-a-key screen, and the second fires the first menu entry,
		// the new game.
		game.press(Emulator.KEY_5, Emulator.KEY_5);
		game.waitFor("the cutscene", () -> game.scene() == 11);
		assertTrue("the new game's sound started: " + laugh, laugh.contains(PlayerListener.STARTED));

		int hero = game.integer("GameData.heroPortraitSlot");
		int master = game.integer("GameData.masterPortraitSlot");
		List<Integer> portraits = new ArrayList<>();
		for (int box = 0; box < 8; box++) {
			String expected = text(22 + box);
			Emulator.Condition showing = () -> game.bool("GameCanvas.dialogActive") && shownText().equals(expected);
			game.waitFor("dialogue box " + box, showing);
			portraits.add(game.integer("GameCanvas.portraitId"));
			game.press(Emulator.KEY_5);
			// The first press only finishes writing out the line, so the same box still shows; the
			// loop below keeps pressing until it closes.
			assertTrue("a key completes a line but does not close the box", showing.holds());
			game.waitFor("the box to close", () -> {
				if (showing.holds()) {
					game.press(Emulator.KEY_5);
				}
				return !showing.holds();
			});
		}
		// The first box has no portrait (-1), and the others use the two slots read above.
		assertEquals(java.util.Arrays.asList(-1, master, hero, master, hero, master, master, hero), portraits);

		game.waitFor("play", () -> game.scene() == 8);
		game.waitFor("the opening text", () -> game.bool("GameCanvas.dialogActive"));
		assertEquals(text(0), shownText());
		game.waitFor("the camera at the exit", () -> {
			if (game.bool("GameCanvas.dialogActive")) {
				game.press(Emulator.KEY_5);
			}
			// 7 << 8 is 1792; any box the script opens on the way is closed so the pan can go on.
			return game.integer("GameCanvas.cameraY") < 7 << 8;
		});
		game.waitFor("the second text", () -> game.bool("GameCanvas.dialogActive"));
		assertEquals(text(1), shownText());
		game.settle();
		assertTrue("the camera is back on the player", game.integer("GameCanvas.cameraY") > 20 << 8);
		assertArrayEquals(new int[] { 1, 16, 56 }, new int[] { game.integer("GameCanvas.level"), game.cell(), game.row() });
	}

	@Test
	public void continueOpensLevelSelectWhereFireStartsLevelOne() {
		game = Emulator.startAtTitle();
		game.press(Emulator.KEY_5, Emulator.KEY_8, Emulator.KEY_5);
		game.waitFor("level select", () -> game.scene() == 6);
		assertEquals("the highlight is on level 1", 0, game.integer("GameCanvas.timer"));
		// The tick that enters level select drops input, so one tick passes before the fire press.
		game.ticks(1);
		game.press(Emulator.KEY_5);
		game.waitFor("level loading", () -> game.scene() == 7);
		game.waitFor("play", () -> game.scene() == 8);
		assertEquals(1, game.integer("GameCanvas.level"));
	}

	@Test
	public void thePauseMenuResumesShowsHelpAndOptionsQuitsAndOpensWhenTheScreenIsLost() {
		game = Emulator.startAtTitle();
		game.enterLevelOne();
		game.press(Emulator.LEFT_SOFT);
		assertEquals(1, game.integer("GameCanvas.subState"));
		game.press(Emulator.KEY_5);
		assertEquals("resume", 0, game.integer("GameCanvas.subState"));

		// Pause entries counted from resume: one 8 is help (2), two is options (3), three is quit
		// to title and four is exit. The two 8s after the right soft key still reach options, so
		// the highlight is back on resume.
		game.press(Emulator.LEFT_SOFT, Emulator.KEY_8, Emulator.KEY_5);
		assertEquals("help", 2, game.integer("GameCanvas.subState"));
		game.press(Emulator.RIGHT_SOFT, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		assertEquals("options", 3, game.integer("GameCanvas.subState"));
		game.press(Emulator.KEY_6, Emulator.KEY_5);
		assertEquals(1, game.integer("GameCanvas.subState"));
		assertFalse("the choice is kept", game.bool("GameCanvas.soundEnabled"));
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(0, game.integer("GameCanvas.subState"));

		// Putting another Displayable in the canvas's place must open the pause menu; the canvas
		// is then restored so keys reach the game again.
		Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) game.get("GameCanvas.midlet"));
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("another application"));
		game.waitFor("the pause menu", () -> game.integer("GameCanvas.subState") == 1);
		display.setCurrent(canvas);
		game.press(Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		game.waitFor("the title", () -> game.scene() == 2);
	}

	@Test
	public void exitInThePauseMenuEndsTheMidlet() {
		game = Emulator.startAtTitle();
		game.enterLevelOne();
		Thread thread = (Thread) game.get("GameMidlet.gameThread");
		game.press(Emulator.LEFT_SOFT, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_5);
		game.waitFor("the game thread to end", () -> !thread.isAlive());
	}

	@Test
	public void theCheatKeepsHealthFullOnTheThorns() {
		game = Emulator.startAtTitle();
		// 5 opens the menu, then comes the cheat sequence 2 2 8 8 4 6 4 6. Up twice from entry 0
		// wraps to 5, then 4, and down twice wraps back to 0, so enterLevelOne's 8 still lands on
		// Continue.
		game.press(Emulator.KEY_5, Emulator.KEY_2, Emulator.KEY_2, Emulator.KEY_8, Emulator.KEY_8, Emulator.KEY_4,
				Emulator.KEY_6, Emulator.KEY_4, Emulator.KEY_6);
		game.ticks(1);
		game.enterLevelOne();
		game.toLeapPitEdge();
		// With the cheat on, landing on the thorns at row 60 and waiting 25 ticks leaves health at
		// 1024 and the player standing.
		game.holdUntil(Emulator.KEY_8, "the thorns", () -> game.row() == 60);
		game.ticks(25);
		assertEquals(1024, game.integer("GameCanvas.player.health"));
		assertEquals(0, game.state() & -2);
	}
}
