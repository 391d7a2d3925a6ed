import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the new-game screen's name editor; each test starts from the main menu. */
public class CareerRulesTest
{
	@BeforeClass
	public static void startGame()
	{
		Game.toMainMenu();
	}

	@Test
	public void nameEditorWrapsLettersAndKeepsTheCursorInTheRow()
	{
		newGameScreen();
		Game.press(Game.POUND);
		assertTrue(GameMode.editingName);
		// The cursor stops at the first cell and at the last (15th) cell.
		Game.press(Game.LEFT);
		assertEquals(0, GameMode.nameCursor);
		assertTrue(GameMode.editingName);
		GameMode.nameCursor = 13;
		Game.press(Game.RIGHT, 2);
		assertEquals(14, GameMode.nameCursor);
		// Letters wrap both ways between the space (0) and 'z' (52).
		assertEquals(0, GameMode.nameLetters[14]);
		Game.hold(Game.UP, () -> GameMode.nameLetters[14] != 0);
		assertEquals(52, GameMode.nameLetters[14]);
		Game.hold(Game.DOWN, () -> GameMode.nameLetters[14] != 52);
		assertEquals(0, GameMode.nameLetters[14]);
		Game.hold(Game.UP, () -> GameMode.nameLetters[14] != 0);
		Game.press(Game.FIRE);
		assertEquals("Sidney Black  z", GameMode.playerNames[0]);
		// The editor opens again on the letters just stored.
		Game.press(Game.POUND);
		assertEquals(52, GameMode.nameLetters[14]);
		Game.press(Game.POUND);
		assertFalse(GameMode.editingName);
	}

	@Test
	public void nameEditorConfirmedUnchangedKeepsEveryName()
	{
		newGameScreen();
		List<String> labels = new ArrayList<>();
		List<String> confirmed = new ArrayList<>();
		for (int slot = 0; slot < 2; slot++)
		{
			for (int choice = 0; choice < 4; choice++)
			{
				assertEquals(choice, GameMode.selectedChoices[slot]);
				labels.add(Main.localizedStrings[GameMode.choiceTextIds[slot][choice]]);
				Game.press(Game.POUND);
				Game.press(Game.FIRE);
				confirmed.add(GameMode.playerNames[slot]);
				Game.press(Game.RIGHT);
			}
			Game.press(Game.DOWN);
		}
		assertEquals(labels, confirmed);
	}

	/** Goes back to the main menu from the new-game, continue or overwrite screens. */
	private static void backToMainMenu()
	{
		for (int i = 0; i < 3 && GameMode.pendingState != 5; i++)
		{
			Game.press(Game.SOFT_RIGHT);
			Game.waitUntil("the screen changes", () -> GameMode.currentState == GameMode.pendingState);
			Game.settle();
		}
		Game.waitForState(5);
	}

	/** Opens the new-game screen through Play, with no saved career. */
	private static void newGameScreen()
	{
		backToMainMenu();
		Main.deleteRecord("PT2");
		Game.press(Game.FIRE);
		Game.waitForState(14);
	}
}
