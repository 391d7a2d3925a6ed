import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipTest
{
	@Test
	public void upUpDownDownLeftRightLeftRightOnTheBriefingSkipsToTheNextStagesBriefing()
	{
		Game.continueCareerFrom(-1);
		assertEquals(0, GameMode2.stageIndex);

		// A key out of order (right after up, up) neither counts nor starts the sequence over.
		Game.press(Game.UP, 2);
		Game.press(Game.RIGHT);
		assertEquals(2, GameMode2.menuStep);
		Game.press(Game.DOWN, 2);
		Game.press(Game.LEFT);
		Game.press(Game.RIGHT);
		Game.press(Game.LEFT);
		assertEquals(1, GameMode2.stage);
		assertEquals(0, GameMode2.stageIndex);
		Game.press(Game.RIGHT);

		assertEquals(1, GameMode2.stage);
		assertEquals(1, GameMode2.stageIndex);
		assertEquals(0, GameMode2.menuStep);
		assertEquals("the skipped stage is not saved as won", -1, Main.readRecord("PT2")[0]);
		// The new briefing works as any other: fire goes on to its summary.
		Game.waitUntil("the new briefing takes keys", () -> GameMode2.flashTimer == 0, 3000);
		Game.press(Game.FIRE);
		assertEquals(2, GameMode2.stage);
		assertEquals(1, GameMode2.stageIndex);
	}
}
