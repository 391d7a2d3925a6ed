import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
	@Test
	public void newCareerBriefingSummaryCountdownThenJumpSteerAndBrake()
	{
		// A new career through the menu: Play, both choices, the story pages, then "no" to the guide.
		Game.toGuidedRunQuestion();
		assertEquals("the question starts on no", 1, OptionMenu.selectedGroup);
		Game.press(Game.FIRE);

		// Stage 1, the briefing of the first career stage.
		Game.waitUntil("the briefing opens", () -> Main.currentMode instanceof GameMode2 && Main.modeStackChanged
				&& GameMode2.stage == 1);
		assertEquals(0, GameMode2.variant);
		assertEquals(0, GameMode2.stageIndex);
		// The placeholder text is short; a real briefing is long enough to be revealed by the first press.
		int text = GameMode2.strBase + 45;
		Main.localizedStrings[text] = "a briefing long enough to take a while to appear, one step per frame, "
				+ "so that the first press shows it all at once and only the second one moves on";
		Game.waitUntil("the opening bars are gone", () -> GameMode2.flashTimer == 0);
		Game.press(Game.FIRE);
		assertEquals("the first press reveals the text", 1, GameMode2.stage);
		assertTrue(GameMode2.frameTimer >= Main.localizedStrings[text].length());
		Game.press(Game.FIRE);
		assertEquals("the second press opens the summary", 2, GameMode2.stage);
		assertEquals(69033, GameMode2.trackLength);
		assertEquals(5, GameMode2.obstacleCount);

		// Stage 3: the countdown holds everyone still, then the race starts.
		Game.press(Game.FIRE);
		assertEquals(3, GameMode2.stage);
		assertEquals(2, GameMode2.phase);
		for (int i = 0; i < 8; i++)
			assertEquals(3, GameMode2.racerLives[i]);
		Game.sleep(1000);
		assertEquals("still counting down", 2, GameMode2.phase);
		assertEquals(345, GameMode2.racerX[0]);
		Game.waitUntil("the race starts", () -> GameMode2.phase == 3, 5000);
		Game.waitUntil("the horse runs", () -> GameMode2.racerKind[0] == 1 && GameMode2.racerSpeed[0] > 20, 3000);

		// Jump: holding fire charges, releasing it leaves the ground and the horse lands running.
		Game.press(Game.FIRE);
		Game.waitUntil("the horse is airborne", () -> GameMode2.racerKind[0] == 2, 1000);
		Game.waitUntil("the horse lands", () -> GameMode2.racerKind[0] == 1, 2000);
		// Key 5 jumps too.
		Game.press('5');
		Game.waitUntil("the horse is airborne on 5", () -> GameMode2.racerKind[0] == 2, 1000);
		Game.waitUntil("the horse lands again", () -> GameMode2.racerKind[0] == 1, 2000);

		// Lane change: down moves deeper on the road, 2 moves back up.
		int y = GameMode2.racerY[0];
		Game.press(Game.DOWN);
		Game.waitUntil("down moves the horse down the road", () -> GameMode2.racerY[0] > y, 1000);
		Game.waitUntil("the sideways move dies down", () -> GameMode2.racerSteer[0] == 0, 1000);
		int y2 = GameMode2.racerY[0];
		Game.press('2');
		Game.waitUntil("2 moves the horse up the road", () -> GameMode2.racerY[0] < y2, 1000);

		// Brake: holding left takes speed off.
		int speed = GameMode2.racerSpeed[0];
		GameCanvas.instance.keyPressed(Game.LEFT);
		Game.sleep(600);
		int braked = GameMode2.racerSpeed[0];
		GameCanvas.instance.keyReleased(Game.LEFT);
		assertTrue("braking slows from " + speed + " to " + braked, braked < speed - 5);
		assertEquals(3, GameMode2.phase);
		assertEquals(3, GameMode2.racerLives[0]);
	}
}
