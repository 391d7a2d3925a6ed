import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void overwriteQuestionThenContinueStartsTheStageAfterTheSavedOne()
	{
		Game.toMainMenu();
		// A career saved after stage 4 (names of the longest kind, 15 letters each), then the
		// statics cleared as on a fresh start.
		GameMode2.stageIndex = 4;
		GameMode.selectedChoices[0] = 3;
		GameMode.selectedChoices[1] = 2;
		GameMode.playerNames[0] = "Frankie England";
		GameMode.playerNames[1] = "Midnight Sprint";
		Main.saveGameData(0);
		byte[] saved = Main.readRecord("PT2");
		assertEquals("stage, two choices, two lengths and 30 letters", 5 + 15 + 15, saved.length);
		GameMode2.stageIndex = -1;
		GameMode.selectedChoices[0] = GameMode.selectedChoices[1] = 0;
		GameMode.playerNames[0] = GameMode.playerNames[1] = null;

		// Play with a saved career opens the continue menu and loads the career.
		Game.press(Game.FIRE);
		Game.waitForState(6);
		assertEquals(4, GameMode.savedStage);
		assertArrayEquals(new byte[] {3, 2}, GameMode.selectedChoices);
		assertEquals("Frankie England", GameMode.playerNames[0]);
		assertEquals("Midnight Sprint", GameMode.playerNames[1]);

		// New game asks before overwriting: No returns to the continue menu.
		Game.press(Game.FIRE);
		Game.waitForState(7);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(6);

		// Yes opens the new-game screen afresh; the saved career is kept until the story starts.
		Game.press(Game.FIRE);
		Game.waitForState(7);
		Game.press(Game.FIRE);
		Game.waitForState(14);
		assertArrayEquals(new byte[] {0, 0}, GameMode.selectedChoices);
		assertEquals(-1, GameMode.savedStage);
		assertArrayEquals(saved, Main.readRecord("PT2"));

		// Back to the main menu, Play again, then Continue (row 1).
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(5);
		Game.press(Game.FIRE);
		Game.waitForState(6);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitUntil("the career goes on", () -> Main.currentMode instanceof GameMode2 && Main.modeCount == 0
				&& GameMode2.stage == 1);
		assertEquals(0, GameMode2.variant);
		assertEquals("the stage after the saved one", 5, GameMode2.stageIndex);
		assertArrayEquals(new byte[] {3, 2}, GameMode.selectedChoices);
		assertNotNull("its briefing text is loaded", Main.localizedStrings[GameMode2.strBase + 45 + 5]);
	}
}
