import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceEndTest
{
	@Test
	public void twoLapsInTheTopTwoWinSaveTheStageAndOpenTheNextBriefing()
	{
		Game.continueCareerFrom(-1);
		assertEquals(0, GameMode2.stageIndex);
		Game.toRacing();

		// Lap 1: crossing the finish row wraps everyone back to the start and counts the lap.
		Game.moveTo(69033 - 400);
		Game.waitUntil("the first lap is counted", () -> GameMode2.lapCount == 1, 3000);
		assertEquals(3, GameMode2.phase);
		assertTrue("the horse is back at the start: " + GameMode2.racerX[0], GameMode2.racerX[0] < 2000);
		assertTrue(GameMode2.cameraX < 2000);
		assertEquals(-1, Main.readRecord("PT2")[0]);

		// Lap 2: the finish ends the race in second place, which still wins an ordinary stage.
		Game.betweenTicks(() -> GameMode2.racerX[1] = 69033 + 2000);
		Game.moveTo(69033 - 400);
		Game.waitUntil("the race is finished", () -> GameMode2.phase == 4, 3000);
		Game.waitUntil("the win screen opens", () -> GameMode2.stage == 4, 6000);
		assertEquals(2, GameMode2.playerPlace);
		assertEquals(Main.localizedStrings[GameMode2.strBase + 136], Main.localizedStrings[24]);
		assertArrayEquals("the won stage is saved with the career's choices and names",
				new byte[] {0, 0, 0, 1, 'A', 1, 'B'}, Main.readRecord("PT2"));

		// The first press completes the screen, the second fades to the next stage's briefing.
		Game.waitUntil("the win screen takes keys", () -> GameMode2.frameTimer > 10);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitUntil("the next briefing opens", () -> GameMode2.stage == 1, 5000);
		assertEquals(1, GameMode2.stageIndex);
	}
}
