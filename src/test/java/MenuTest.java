import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu (state 5) with no career saved. */
public class MenuTest
{
	@BeforeClass
	public static void toMainMenu()
	{
		Game.toMainMenu();
	}

	/**
	 * Chooses a row of the main menu (5 rows), whose cursor starts on row 0 each time it opens; the
	 * last rows are reached by going up, which wraps around.
	 */
	private static void choose(int row, int state)
	{
		assertEquals(0, OptionMenu.selectedGroup);
		if (row <= 2)
			Game.press(Game.DOWN, row);
		else
			Game.press(Game.UP, 5 - row);
		assertEquals(row, OptionMenu.selectedGroup);
		Game.press(Game.FIRE);
		Game.waitForState(state);
	}

	private static void back()
	{
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(5);
	}

	@Test
	public void mainMenuRowsOpenTheirScreensAndTheRightSoftKeyComesBack()
	{
		int[] screens = {14, 8, 11, 12, 10}; // Play (no career saved), Options, Help, About, Exit
		for (int row = 0; row < screens.length; row++)
		{
			choose(row, screens[row]);
			back();
		}
	}

	@Test
	public void helpAndAboutPagesTurnWithLeftAndRightAndLeavePastTheLastPage()
	{
		GameMode menu = (GameMode) Main.currentMode;
		choose(2, 11);
		Game.press(Game.LEFT);
		assertEquals("no page before the first", 0, GameMode.selectedIndex);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(2, GameMode.selectedIndex);
		Game.press(Game.LEFT);
		assertEquals(1, GameMode.selectedIndex);
		// Skips ahead to the page before the last rather than pressing through all of them.
		int last = menu.helpPageTextIds.length - 1;
		GameMode.selectedIndex = (byte) (last - 1);
		Game.press(Game.RIGHT);
		assertEquals(last, GameMode.selectedIndex);
		assertEquals(11, GameMode.pendingState);
		Game.press(Game.RIGHT);
		Game.waitForState(5);

		choose(3, 12);
		Game.press(Game.RIGHT);
		assertEquals(1, GameMode.selectedIndex);
		Game.press(Game.LEFT);
		assertEquals(0, GameMode.selectedIndex);
		GameMode.selectedIndex = (byte) (menu.rowTextIds.length - 1);
		Game.press(Game.RIGHT);
		Game.waitForState(5);
		assertEquals("paging alone is no cheat", 0, GameMode.rewardGiven);
	}

	/** Presses a game action for OptionMenu alone, as GameCanvas.keyPressed records it. */
	private static void act(int gameAction)
	{
		GameCanvas.gameActionBits[0] |= 1L << gameAction;
		OptionMenu.handleInput();
	}

	@Test
	public void optionMenuWrapsSkipsEmptyRowsAndCyclesOnlyMultiOptionRows()
	{
		// On the help screen, which draws no option menu and gives it no keys.
		choose(2, 11);
		byte[][] rows = {{0}, {1, 2, 3}, null, {4}, null};
		try
		{
			OptionMenu.initMenu(rows, "test", (short) 64, (short) 64, 0);

			act(Canvas.UP);
			assertEquals("up from the first row wraps to the last row that is there", 3, OptionMenu.selectedGroup);
			act(Canvas.DOWN);
			assertEquals(0, OptionMenu.selectedGroup);
			act(Canvas.DOWN);
			act(Canvas.DOWN);
			assertEquals("an empty row is skipped", 3, OptionMenu.selectedGroup);

			act(Canvas.LEFT);
			assertFalse("a one-option row does not change", OptionMenu.changed);
			act(Canvas.FIRE);
			assertTrue("fire chooses a one-option row", OptionMenu.atLimit);
			assertFalse(OptionMenu.changed);

			act(Canvas.UP);
			assertEquals("up skips the empty row too", 1, OptionMenu.selectedGroup);
			act(Canvas.LEFT);
			assertEquals("left wraps to the row's last option", 2, OptionMenu.selectedIndexes[1]);
			assertTrue(OptionMenu.changed);
			act(Canvas.RIGHT);
			assertEquals(0, OptionMenu.selectedIndexes[1]);
			act(Canvas.FIRE);
			assertEquals("fire cycles a multi-option row", 1, OptionMenu.selectedIndexes[1]);
			assertTrue(OptionMenu.changed);
			assertFalse(OptionMenu.atLimit);
		}
		finally
		{
			back(); // the main menu builds its own menu again
		}
	}

	@Test
	public void careerAndVibrationRecordsRoundTripThroughRms() throws Exception
	{
		assertNull(Main.readRecord("PT2"));
		assertFalse("no career saved", Main.loadGameData(0));
		try
		{
			GameMode2.stageIndex = 7;
			GameMode.selectedChoices[0] = 2;
			GameMode.selectedChoices[1] = 3;
			GameMode.playerNames[0] = "Ann";
			GameMode.playerNames[1] = "Bo";
			Main.saveGameData(0);
			assertArrayEquals(new byte[] {7, 3, 2, 3, 'A', 'n', 'n', 2, 'B', 'o'}, Main.readRecord("PT2"));

			GameMode.selectedChoices[0] = GameMode.selectedChoices[1] = 0;
			GameMode.playerNames[0] = GameMode.playerNames[1] = null;
			assertTrue(Main.loadGameData(0));
			assertEquals(7, GameMode.savedStage);
			assertArrayEquals(new byte[] {2, 3}, GameMode.selectedChoices);
			assertEquals("Ann", GameMode.playerNames[0]);
			assertEquals("Bo", GameMode.playerNames[1]);

			// Saving again replaces the record rather than adding one.
			GameMode2.stageIndex = 8;
			Main.saveGameData(0);
			RecordStore store = RecordStore.openRecordStore("PT2", false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			assertEquals(1, records);
			assertEquals(8, Main.readRecord("PT2")[0]);

			assertTrue(Main.deleteRecord("PT2"));
			assertNull(Main.readRecord("PT2"));
			assertFalse(Main.loadGameData(0));
			assertTrue("deleting a missing store still succeeds", Main.deleteRecord("PT2"));

			// SYS holds the vibration flag, which loadGameData(2) applies.
			GameCanvas.vibrationEnabled = false;
			Main.saveGameData(2);
			assertArrayEquals(new byte[] {0}, Main.readRecord("SYS"));
			GameCanvas.vibrationEnabled = true;
			assertTrue(Main.loadGameData(2));
			assertFalse(GameCanvas.vibrationEnabled);
		}
		finally
		{
			Main.deleteRecord("PT2");
			Main.deleteRecord("SYS");
			GameMode2.stageIndex = -1;
			GameCanvas.vibrationEnabled = true;
		}
	}
}
