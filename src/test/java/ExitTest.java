import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The About cheat, then the exit, which ends the MIDlet and so runs last (methods by name). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest
{
	@BeforeClass
	public static void toMainMenu()
	{
		Game.toMainMenu();
	}

	@Test
	public void aboutPageCheatUnlocksALateStageAndSavesTheCareer()
	{
		Game.press(Game.UP, 2); // About, going up from Play
		Game.press(Game.FIRE);
		Game.waitForState(12);
		int[] sequence = {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.LEFT, Game.RIGHT, Game.RIGHT};
		for (int key : sequence)
			Game.press(key);
		assertEquals(8, GameMode.cheatCounter);
		assertEquals(1, GameMode.rewardGiven);
		assertEquals("still on the About screen", 12, GameMode.pendingState);
		int stage = GameMode2.trackBadges.length - 3;
		assertEquals(stage, GameMode2.stageIndex);
		ByteArrayOutputStream career = new ByteArrayOutputStream();
		career.write(new byte[] {(byte) stage, 0, 0, 10}, 0, 4);
		career.write("Player One".getBytes(), 0, 10);
		career.write(6);
		career.write("Typhon".getBytes(), 0, 6);
		assertArrayEquals("the career is saved at once", career.toByteArray(), Main.readRecord("PT2"));

		// Play now finds the saved career and offers to continue it.
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(5);
		Game.press(Game.FIRE);
		Game.waitForState(6);
		assertEquals(stage, GameMode.savedStage);
		// The cheat's row stays empty but keeps its place: Back sits in the fourth row.
		assertEquals(OptionMenu.rowY[0] + 3 * (OptionMenu.rowSpacing + 2), OptionMenu.rowY[3]);

		// Its Back row, the last one, reached by going up from the first row, returns to the main menu.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForState(5);
	}

	@Test
	public void exitConfirmationNoReturnsYesSavesVibrationAndEndsTheMidlet()
	{
		Game.press(Game.UP); // Exit, wrapping up from Play
		Game.press(Game.FIRE);
		Game.waitForState(10);
		assertEquals("the cursor starts on No", 1, OptionMenu.selectedGroup);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertNotNull(Main.ms_Main);
		assertNull("No saves nothing", Main.readRecord("SYS"));

		// As on a phone that can vibrate (MicroEmulator reports none): Options, vibration row, off.
		GameCanvas.vibrationSupported = true;
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertFalse(GameCanvas.vibrationEnabled);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(5);

		Game.press(Game.SOFT_RIGHT); // on the main menu, asks to exit as well
		Game.waitForState(10);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the MIDlet ends", () -> Main.ms_Main == null, 5000);
		assertEquals(13, GameMode.currentState);
		assertArrayEquals("the vibration setting is saved", new byte[] {0}, Main.readRecord("SYS"));
		assertTrue("MicroEmulator's launcher took over", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
