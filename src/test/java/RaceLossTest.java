import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceLossTest
{
	@Test
	public void lossesOpenTheRetryMenuWhoseRowsRetryOrQuit()
	{
		Game.continueCareerFrom(-1);
		Game.toRacing();

		// Out of lives: the last life goes at a fence across the road, the horse falls for good
		// (phase 5) and the loss screen follows.
		Game.betweenTicks(() -> GameMode2.racerLives[0] = 1);
		Game.moveTo(40269 - 700);
		Game.waitUntil("the horse is out of lives", () -> GameMode2.phase == 5, 3000);
		assertEquals(0, GameMode2.racerLives[0]);
		Game.waitUntil("the loss screen opens", () -> GameMode2.stage == 5, 8000);
		openRetryMenu();
		assertEquals("a loss saves nothing", -1, Main.readRecord("PT2")[0]);

		// Row 0 retries: a fresh race of the same stage with three lives.
		Game.press(Game.FIRE);
		assertEquals(3, GameMode2.stage);
		assertEquals(2, GameMode2.phase);
		assertEquals(0, GameMode2.stageIndex);
		assertEquals(3, GameMode2.racerLives[0]);
		assertEquals(345, GameMode2.racerX[0]);
		assertEquals(0, GameMode2.lapCount);
		Game.waitUntil("the horse runs again", () -> GameMode2.phase == 3 && GameMode2.racerKind[0] == 1, 8000);

		// Third place on the last lap is a loss too.
		Game.betweenTicks(() -> {
			GameMode2.lapCount = 1;
			GameMode2.racerX[1] = GameMode2.racerX[2] = 69033 + 2000;
		});
		Game.moveTo(69033 - 400);
		Game.waitUntil("the race is finished", () -> GameMode2.phase == 4, 3000);
		assertEquals(3, GameMode2.playerPlace);
		Game.waitUntil("the loss screen opens again", () -> GameMode2.stage == 5, 6000);
		openRetryMenu();

		// The last row quits to the main menu.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertEquals(-1, Main.readRecord("PT2")[0]);
	}

	/** On the loss screen, the first press completes it and the second opens the retry menu. */
	private static void openRetryMenu()
	{
		Game.waitUntil("the loss screen takes keys", () -> GameMode2.frameTimer > 10);
		Game.press(Game.FIRE);
		assertEquals(5, GameMode2.stage);
		Game.press(Game.FIRE);
		assertTrue(GameMode2.frameTimer >= 100000000);
		assertSame(GameMode.stateOptionIds[7], OptionMenu.optionIds);
		assertEquals(0, OptionMenu.selectedGroup);
	}
}
