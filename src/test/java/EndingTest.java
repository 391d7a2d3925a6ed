import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EndingTest
{
	@Test
	public void winningOrSkippingTheFinalStageShowsTheEnding()
	{
		// The career saved after stage 12 of 13: Continue opens the final stage.
		Game.continueCareerFrom(GameMode2.trackBadges.length - 2);
		assertEquals(GameMode2.trackBadges.length - 1, GameMode2.stageIndex);
		Game.toRacing();

		// First over the finish of the last lap.
		Game.betweenTicks(() -> GameMode2.lapCount = (byte) (GameMode2.lapsTotal - 1));
		Game.moveTo(GameMode2.trackLength - 400);
		Game.waitUntil("the race is finished", () -> GameMode2.phase == 4, 3000);
		Game.waitUntil("the win screen opens", () -> GameMode2.stage == 4, 6000);
		assertEquals(1, GameMode2.playerPlace);
		assertEquals("the final win saves nothing", GameMode2.trackBadges.length - 2, Main.readRecord("PT2")[0]);

		// Past the win screen comes the ending, not another briefing.
		Game.waitUntil("the win screen takes keys", () -> GameMode2.frameTimer > 10);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitUntil("the ending opens", () -> GameMode2.stage == 6, 5000);
		assertEquals(GameMode2.trackBadges.length - 1, GameMode2.stageIndex);
		assertNotNull("the ending screen plain", Overlay.loadedImages[59][0]);
		assertNotNull("and with palette 17", Overlay.loadedImages[59][1]);

		// The titles scroll up on their own (moved on to near their end here), then the menu
		// returns without a key.
		Game.betweenTicks(() -> GameMode2.frameTimer = 200);
		Game.waitForState(5);

		// The hidden skip on the final stage's briefing leads to the ending as well.
		Game.continueCareer();
		assertEquals(GameMode2.trackBadges.length - 1, GameMode2.stageIndex);
		for (int key : new int[] {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, Game.LEFT, Game.RIGHT})
			Game.press(key);
		assertEquals(6, GameMode2.stage);
		assertEquals(GameMode2.trackBadges.length - 1, GameMode2.stageIndex);
	}
}
