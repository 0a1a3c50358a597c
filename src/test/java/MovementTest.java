/*
 * Checks the player's moves in level 1 by key presses: walking, turning, running, steps, jumps,
 * crouching, ledges, the leap, the chain, the wall and falls. Each test starts a fresh MIDlet at
 * the level's start in the Before method and ends it in the After method. States are compared with
 * bit 0 cleared by & -2, so for example 49 & -2 is 48.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Moving through level 1 by keys: the player's state machine on the level's map. */
public class MovementTest {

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

	/** Records every player state seen while the condition is awaited. */
	private Set<Integer> statesUntil(String what, Emulator.Condition condition) {
		Set<Integer> states = new HashSet<>();
		game.waitFor(what, () -> {
			// The condition may press keys itself and return true at once; then only the state
			// from before the press is kept, which is why a second call follows to catch the
			// states in the air.
			states.add(game.state() & -2);
			return condition.holds();
		});
		return states;
	}

	@Test
	public void walkTurnRunAndStepUpAndDown() {
		assertEquals(16, game.cell());
		assertEquals(56, game.row());
		// 4 only turns the player (facing 1); the first 6 turns back, and the second steps to 17.
		game.act(Emulator.KEY_4);
		assertEquals("pressing against the facing only turns", 16, game.cell());
		assertEquals(1, game.integer("GameCanvas.player.facing"));
		game.act(Emulator.KEY_6);
		game.act(Emulator.KEY_6);
		assertEquals(17, game.cell());

		game.walkTo(18);
		game.act(Emulator.KEY_4);
		game.act(Emulator.KEY_4);
		// From 18, two presses of 4 turn and step to 17; then a tap followed by a hold makes the
		// double tap that runs, ending at 14.
		game.tap(Emulator.KEY_4);
		game.holdUntil(Emulator.KEY_4, "a run", () -> (game.state() & -2) == 8);
		game.settle();
		assertEquals("a double tap steps once, then runs two cells a stride", 14, game.cell());

		game.walkTo(20);
		// Cell 20 is on the half step, one row up.
		assertEquals("up the half step", 55, game.row());
		game.walkTo(22);
		assertEquals("and down", 56, game.row());
	}

	@Test
	public void jumpCrouchAndClimbOntoALedge() {
		Set<Integer> states = statesUntil("a jump", () -> {
			game.press(Emulator.KEY_2);
			return true;
		});
		states.addAll(statesUntil("the landing", () -> (game.state() & -2) == 0 && game.row() == 56));
		assertTrue(states.toString(), states.contains(48));

		// After 8 is held for three ticks, the state is still 2 a tick after the release.
		game.hold(Emulator.KEY_8, 3);
		assertEquals(2, game.state() & -2);
		game.settle();

		game.walkTo(23);
		game.act(Emulator.KEY_6);
		assertEquals("onto the block", 54, game.row());
		assertEquals(24, game.cell());

		game.walkTo(25);
		states = statesUntil("a jump at the block's edge", () -> {
			game.pressTogether(Emulator.KEY_2, Emulator.KEY_6);
			return true;
		});
		states.addAll(statesUntil("the landing", () -> (game.state() & -2) == 0));
		assertTrue("up with the facing key jumps, as up alone does: " + states, states.contains(48));
		// Holding 2 and 6 together gives the same jump as 2 alone and leaves the player on the
		// block.
		assertArrayEquals("and does not climb down", new int[] { 25, 54 }, new int[] { game.cell(), game.row() });
	}

	@Test
	public void leapTheGapThenHangFromTheChainAcrossThePitAndFall() {
		game.toLeapPitEdge();
		game.act(Emulator.KEY_3);
		assertEquals("over the gap", 33, game.cell());
		assertEquals(56, game.row());

		game.walkTo(35);
		game.press(Emulator.KEY_2);
		game.waitFor("the hang from the chain", () -> (game.state() & -2) == 50);
		assertEquals("above the pit", 55, game.row());
		Set<Integer> states = statesUntil("the end of the chain", () -> {
			// Each poll holds 6 for one tick, moving along the chain until the state shows its
			// end.
			game.hold(Emulator.KEY_6, 1);
			return (game.state() & -2) == 14;
		});
		assertTrue(states.toString(), states.contains(52));
		states = statesUntil("the landing", () -> (game.state() & -2) == 0 && game.row() == 56);
		assertTrue("off the chain's end it falls", states.contains(46));
		game.settle();
		assertEquals(42, game.cell());
		assertEquals(56, game.row());
		assertEquals("a short fall costs nothing", 1024, game.integer("GameCanvas.player.health"));
	}

	@Test
	public void climbDownTheWallAndTheLongDropHurts() {
		game.walkTo(6);
		game.press(Emulator.KEY_8);
		game.waitFor("the climb onto the wall", () -> (game.state() & -2) == 38);
		game.holdUntil(Emulator.KEY_8, "the foot of the wall", () -> game.row() == 66);
		assertEquals(5, game.cell());
		// Listening starts here, so the sound of the drop is caught and nothing from earlier is.
		List<String> hurt = game.soundEvents(0);
		game.holdUntil(Emulator.KEY_8, "the drop from the ledge below the wall",
				() -> game.integer("GameCanvas.player.health") < 1024);
		game.settle();
		assertEquals(72, game.row());
		assertEquals(6, game.cell());
		// The drop ends at row 72 with health 1024 - 924 = 100 lower.
		assertEquals("four cells of fall cost 25 * 2 * 2", 924, game.integer("GameCanvas.player.health"));
		assertTrue("the hurt sound started: " + hurt, hurt.contains(PlayerListener.STARTED));
		game.waitFor("the hurt sound to end", () -> hurt.contains(PlayerListener.END_OF_MEDIA));
		assertEquals("ready to play again", Player.PREFETCHED, ((Player) game.at("GameCanvas.midiPlayers", 0)).getState());
	}
}
