import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuidedRunTest
{
	/** Finish of the guided run's track (the last row of its obstacle list), in 1/16 px. */
	private static final int FINISH = 143820;

	@Test
	public void yesRunsTheGuideRowByRowThenTheCareerStartsAtStageZero()
	{
		Game.toGuidedRunQuestion();
		// Yes, the row above No.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the guided run starts", () -> Main.currentMode instanceof GameMode2 && Main.modeCount == 0
				&& GameMode2.stage == 3);
		GameMode2 run = (GameMode2) Main.currentMode;
		assertEquals(2, GameMode2.variant);
		assertEquals(1, GameMode2.racerCount);
		assertEquals(1, GameMode2.lapsTotal);
		assertEquals(GameMode2.trackObstacles.length - 1, GameMode2.stageIndex);
		assertEquals(2, GameMode2.phase);
		assertNull("guide strings only", Main.localizedStrings[GameMode2.strBase + 45]);

		// Part 0: the first text shows at its time (2 s); each fire press then steps one row on,
		// through all nine rows, and a press on the last row moves to part 1.
		assertEquals(0, run.bonusPhase);
		Game.waitUntil("the first guide text", () -> run.bonusHold >= textHalf(run, 0));
		assertTrue(run.bonusCounter > run.bonusRects[0][0][0] * 15);
		for (int row = 1; row < 9; row++)
		{
			Game.press(Game.FIRE);
			assertEquals(0, run.bonusPhase);
			assertEquals(row, run.bonusSegment);
			assertEquals("the countdown waits for the guide", 2, GameMode2.phase);
			int shown = row;
			Game.waitUntil("guide text " + row, () -> run.bonusHold >= textHalf(run, shown));
		}
		Game.press(Game.FIRE);
		assertEquals(1, run.bonusPhase);
		assertEquals(0, run.bonusSegment);

		// During the countdown, put the runner a little before the finish (the game writes these
		// on its own thread, so set them until they hold), and shorten the countdown.
		int x = FINISH - 600;
		Game.waitUntil("the runner is placed", () -> {
			if (GameMode2.racerX[0] != x || GameMode2.nextCameraX != x - 345)
			{
				GameMode2.racerX[0] = x;
				GameMode2.nextCameraX = x - 345;
			}
			Game.sleep(100);
			return GameMode2.racerX[0] == x && GameMode2.nextCameraX == x - 345;
		});
		assertEquals(2, GameMode2.phase);
		GameMode2.phaseTimer = 40; // shortens the 45-frame countdown

		// Part 1: once racing, the guide rows passed by catch up, and the race stands still on
		// the text of row 2 until fire shows it whole and then moves on.
		Game.waitUntil("a part 1 guide text holds the race", () -> GameMode2.phase == 3 && run.bonusSegment == 2
				&& run.bonusHold > 0, 8000);
		int held = GameMode2.racerX[0];
		Game.sleep(200);
		assertEquals(held, GameMode2.racerX[0]);
		for (int i = 0; i < 3 && run.bonusSegment == 2; i++)
			Game.press(Game.FIRE);
		assertEquals(3, run.bonusSegment);

		// The runner reaches the finish, the closing text shows, and the career starts at stage 0.
		Game.waitUntil("the finish", () -> GameMode2.phase == 4 && GameMode2.phaseTimer > 0, 8000);
		assertEquals(2, GameMode2.variant);
		GameMode2.phaseTimer = 85; // shortens the 90-frame closing text
		Game.waitUntil("the career starts", () -> GameMode2.variant == 0 && GameMode2.stage == 1, 10000);
		assertEquals(0, GameMode2.stageIndex);
		assertSame(Main.currentMode, run);
		assertNotNull("career strings are loaded", Main.localizedStrings[GameMode2.strBase + 45]);
	}

	/** Half the length of a part 0 guide row's text: the hold at which fire moves on. */
	private static int textHalf(GameMode2 run, int row)
	{
		return Main.localizedStrings[run.bonusFrames[0][row][0]].length() / 2;
	}
}
