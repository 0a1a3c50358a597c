/*
 * Plays level 1's objects by keys from where the opening script leaves the player, and checks
 * positions, health, texts, effects, sounds, the screen and the saved record. Every test starts a
 * fresh MIDlet at level 1 in the Before method and ends its thread in the After method. The routes
 * come from Emulator, and textsShownWhile runs an action, then closes each dialogue box it opens,
 * keeping the texts in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 1's boxes, doors, triggers, items, switch, darts, thorns and exit, played by keys. */
public class LevelTest {

	private Emulator game;

	@Before
	public void play() {
		game = Emulator.startAtTitle();
		game.enterLevelOne();
	}

	@After
	public void stop() {
		game.stop();
	}

	private String text(int index) {
		return ((String[]) game.get("GameData.dialogueTexts"))[index];
	}

	/** The texts of the dialogue boxes that open while the player settles, in order. */
	private List<String> textsShownWhile(Runnable action) {
		List<String> texts = new ArrayList<>();
		action.run();
		// A box stays open across several polls, so a text is added only when it differs from the
		// last one kept; two boxes in a row with the same text would count once.
		game.waitFor("the texts to close", () -> {
			if (game.bool("GameCanvas.dialogActive")) {
				String text = String.join("", (String[]) game.get("GameCanvas.lines"));
				if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
					texts.add(text);
				}
				game.press(Emulator.KEY_5);
			}
			return !game.bool("GameCanvas.dialogActive") && game.integer("GameCanvas.scriptId") == -1
					&& (game.state() & -2) == 0;
		});
		return texts;
	}

	private int health() {
		return game.integer("GameCanvas.player.health");
	}

	@Test
	public void aBoxIsGrabbedPushedPulledAndLetGo() {
		game.toChainEnd();
		game.walkTo(45);
		game.press(Emulator.KEY_5);
		game.waitFor("the grab", () -> game.state() == 26);
		// 23 << 8 is 5888, which shifted by 7 as cell() does gives 46, the column beside the
		// player at 45; after the push, 24 << 8 gives 48, with the player at 47.
		assertEquals(23 << 8, game.integer("GameCanvas.actors.0.cellX"));

		game.press(Emulator.KEY_6);
		game.waitFor("the push", () -> game.state() == 24);
		assertEquals(24 << 8, game.integer("GameCanvas.actors.0.cellX"));
		assertEquals("the player follows the box", 47, game.cell());

		game.press(Emulator.KEY_4);
		game.waitFor("the pull", () -> game.state() == 26);
		assertEquals(23 << 8, game.integer("GameCanvas.actors.0.cellX"));
		assertEquals(45, game.cell());

		game.act(Emulator.KEY_5);
		assertEquals(0, game.state());
		game.act(Emulator.KEY_6);
		assertEquals("a box is climbed like a ledge", 54, game.row());
	}

	@Test
	public void doorsLeadToTheirPartnersBothWays() {
		game.toLowerRoom();
		game.walkTo(8);
		game.act(Emulator.KEY_2);
		// The pairs in the messages match the player's cells as column times two and row times two
		// plus two: (14,13) gives 28, 28 and (4,35) gives 8, 72.
		assertArrayEquals("door (4,35) leads to (14,13)", new int[] { 28, 28 }, new int[] { game.cell(), game.row() });
		game.act(Emulator.KEY_2);
		assertArrayEquals("and back", new int[] { 8, 72 }, new int[] { game.cell(), game.row() });
	}

	@Test
	public void aTutorialTriggerShowsItsTextOnce() {
		game.walkTo(17);
		// The step from 17 to 18 crosses the trigger; the same crossing below must show nothing.
		List<String> texts = textsShownWhile(() -> game.press(Emulator.KEY_6));
		assertEquals(18, game.cell());
		assertEquals(java.util.Collections.singletonList(text(2)), texts);
		game.walkTo(16);
		game.walkTo(17);
		assertEquals(new ArrayList<String>(), textsShownWhile(() -> game.press(Emulator.KEY_6)));
		assertEquals(18, game.cell());
	}

	@Test
	public void crouchingOnItemsPicksThemUpFoodHealsAndTheHeartLengthensTheBar() throws Exception {
		game.toLowerRoom();
		assertEquals(924, health());
		game.walkTo(10);
		assertEquals(java.util.Collections.singletonList(text(17)), textsShownWhile(() -> game.press(Emulator.KEY_8)));
		assertEquals(1024, health());

		// The test takes the bar's last column as 50 + max * 84 / 1024 - 1, so 1097 gives 50 + 89
		// - 1 = 138, while 1024 ends the bar at 133. Column 138 stays black until the heart
		// lengthens the bar.
		int barEnd = 50 + 1097 * 84 / 1024 - 1;
		assertEquals(0, game.pixel(barEnd, 7));
		game.walkTo(12);
		assertEquals(java.util.Collections.singletonList(text(18)), textsShownWhile(() -> game.press(Emulator.KEY_8)));
		assertEquals(1097, game.integer("GameCanvas.player.maxHealth"));
		assertEquals(1097, health());
		assertEquals(0x28b463, game.pixel(barEnd, 7));
	}

	@Test
	public void theSwitchRaisesTheGateBlockAndTheTreasureBehindItShowsTwoTexts() {
		game.toCorridor();
		game.walkTo(32);
		// A second switch two tiles on, as a level may hold, in a pool slot updated after this one's.
		assertFalse(game.bool("GameCanvas.effects.19.active"));
		// 512 units is four of the player's 128-unit cells to the right, on the player's row.
		game.set("GameCanvas.effects.19.state", (byte) 8);
		game.set("GameCanvas.effects.19.posX", game.integer("GameCanvas.player.posX") + 512);
		game.set("GameCanvas.effects.19.posY", game.integer("GameCanvas.player.posY"));
		game.set("GameCanvas.effects.19.active", true);
		// 4 turns the player left onto the switch; the added switch is then taken out before 5
		// works the real one.
		game.act(Emulator.KEY_4);
		assertTrue("facing left on the switch", game.bool("GameCanvas.player.hasShield"));
		game.set("GameCanvas.effects.19.active", false);
		// 13 << 8 is 3328; working the switch moves the gate block up to 12 << 8 while the camera
		// pans to it.
		assertEquals(13 << 8, game.integer("GameCanvas.actors.3.cellY"));
		game.press(Emulator.KEY_5);
		game.waitFor("the camera on the gate", () -> game.integer("GameCanvas.cameraX") < (13 << 8));
		game.settle();
		assertEquals(12 << 8, game.integer("GameCanvas.actors.3.cellY"));

		game.walkTo(25);
		assertEquals(java.util.Arrays.asList(text(19), text(20)), textsShownWhile(() -> game.press(Emulator.KEY_8)));
	}

	@Test
	public void aThrownDartHitsAndBreaksTheBlockInTheCorridor() {
		game.toCorridor();
		game.walkTo(39);
		game.press(Emulator.KEY_6);
		// From 39 a press of 6 leaves the player in place, because the block is in the way.
		assertEquals("the block stops the walk", 39, game.cell());
		game.walkTo(37);
		// Walking back to 37 left the player facing left, so this press only turns right again,
		// and the dart flies at the block.
		game.act(Emulator.KEY_6);
		List<Integer> states = new ArrayList<>();
		List<String> boomtile = game.soundEvents(2);
		game.press(Emulator.KEY_5);
		// Emulator.get reads one path at a time, so every pool slot is checked here by reflection,
		// collecting the states of active effects until the block's animState reaches 3.
		game.waitFor("the block to break", () -> {
			for (Object effect : (Object[]) game.get("GameCanvas.effects")) {
				java.lang.reflect.Field state = effect.getClass().getDeclaredField("state");
				java.lang.reflect.Field active = effect.getClass().getDeclaredField("active");
				if (active.getBoolean(effect) && !states.contains((int) state.getByte(effect))) {
					states.add((int) state.getByte(effect));
				}
			}
			return game.integer("GameCanvas.actors.4.animState") == 3;
		});
		assertTrue("a dart flew and hit with an impact: " + states, states.contains(0) && states.contains(13));
		assertTrue("the block's sound started: " + boomtile, boomtile.contains(PlayerListener.STARTED));
		game.walkTo(42);
		assertEquals(42, game.cell());
	}

	@Test
	public void thornsKillAndTheRetryMenuRestartsTheLevelOrQuitsToTheTitle() {
		game.toLeapPitEdge();
		// Holding 8 at the pit edge drops the player onto the thorns; the death leaves state 42
		// and opens the retry menu as subState 5.
		game.holdUntil(Emulator.KEY_8, "the thorns", () -> health() < 1024);
		game.waitFor("the retry menu", () -> game.integer("GameCanvas.subState") == 5);
		assertEquals(42, game.state() & -2);
		// Its first entry restarts level 1 at cell 16, row 56, with full health; the second,
		// reached below by 8, quits to the title.
		game.press(Emulator.KEY_5);
		assertEquals(0, game.integer("GameCanvas.subState"));
		game.settle();
		assertArrayEquals(new int[] { 16, 56, 1024 }, new int[] { game.cell(), game.row(), health() });

		game.toLeapPitEdge();
		game.holdUntil(Emulator.KEY_8, "the thorns", () -> health() < 1024);
		game.waitFor("the retry menu", () -> game.integer("GameCanvas.subState") == 5);
		game.press(Emulator.KEY_8, Emulator.KEY_5);
		game.waitFor("the title", () -> game.scene() == 2);
	}

	@Test
	public void theExitDoorEndsTheLevelSavesProgressAndShowsTheEnding() throws Exception {
		game.toCorridor();
		game.walkTo(39);
		// After walkTo(39) the player faces right, so fire throws the dart at the block.
		game.press(Emulator.KEY_5);
		game.waitFor("the block to break", () -> game.integer("GameCanvas.actors.4.animState") == 3);
		game.walkTo(42);
		game.act(Emulator.KEY_2);
		assertArrayEquals("door (21,13) leads to (3,20)", new int[] { 6, 42 }, new int[] { game.cell(), game.row() });

		game.walkTo(9);
		// Holding 2 climbs the wall to row 14; from there the door at cell 12 ends the level.
		game.holdUntil(Emulator.KEY_2, "the top of the wall", () -> game.row() == 14);
		game.settle();
		game.walkTo(12);
		game.press(Emulator.KEY_2);
		game.waitFor("mission complete", () -> game.bool("GameCanvas.dialogActive")
				&& String.join("", (String[]) game.get("GameCanvas.lines")).equals(text(21)));
		game.waitFor("the ending", () -> {
			if (game.bool("GameCanvas.dialogActive")) {
				game.press(Emulator.KEY_5);
			}
			return game.scene() == 10;
		});
		game.ticks(1);
		String[] labels = (String[]) game.get("GameData.menuLabels");
		// Joining the ending's lines matches label 15 with its bar characters removed.
		assertEquals(labels[15].replace("|", ""), String.join("", (String[]) game.get("GameCanvas.lines")));
		int top = game.integer("GameCanvas.timer");
		game.ticks(3);
		assertTrue("the ending scrolls up", game.integer("GameCanvas.timer") < top);

		RecordStore store = RecordStore.openRecordStore("TommyGame", false);
		byte[] progress = store.getRecord(1);
		store.closeRecordStore();
		// The store is opened without being created, so it must already hold the record; that
		// record is 4 + 4 + 10 = 18 bytes long.
		assertEquals(4 + 4 + 10, progress.length);
		assertEquals("level 1 stays unlocked", 1, progress[3]);
		game.waitFor("the title", () -> game.scene() == 2);
		assertEquals(1, game.integer("GameCanvas.maxLevel"));
		assertFalse(game.bool("GameCanvas.mapReady"));
	}
}
