import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObstacleRulesTest
{
	/** Stage 1's rows: a fence on the upper side of the road, then fences across the road. */
	private static final int SIDE_FENCE = 17258, FENCE = 40269, NEXT_FENCE = 47173;

	@Test
	public void fencesCostALifeUnlessJumpedHighEnoughInTheirLane()
	{
		Game.continueCareerFrom(-1);
		// A phone that can vibrate (the headless display reports none); vibration is on by default.
		GameCanvas.vibrationSupported = true;
		Game.toRacing();
		assertEquals(3, GameMode2.racerLives[0]);

		// Running past a side fence outside its lane costs a life once, without a fall.
		Game.betweenTicks(() -> GameMode2.racerY[0] = 1800);
		Game.moveTo(SIDE_FENCE - 500);
		Game.waitUntil("the horse is past the side fence", () -> GameMode2.nextObstacle > 1, 3000);
		assertEquals(2, GameMode2.racerLives[0]);
		assertTrue(GameMode2.passedOutsideLane);
		assertEquals(1, GameMode2.racerKind[0]);
		assertEquals(3, GameMode2.phase);

		// Running into a fence across the road costs a life and knocks the horse back: it falls,
		// stops, and runs on again.
		int vibrations = vibrations();
		Game.moveTo(FENCE - 700);
		Game.waitUntil("the horse hits the fence", () -> GameMode2.racerLives[0] == 1, 3000);
		assertFalse(GameMode2.passedOutsideLane);
		Game.waitUntil("the phone vibrates", () -> vibrations() == vibrations + 1, 1000);
		Game.waitUntil("the horse is knocked back", () -> GameMode2.racerKind[0] == 3, 1000);
		assertEquals("92 less that frame's running cost", 92 - 4, GameMode2.racerSpeed[0]);
		Game.waitUntil("the horse lies stopped", () -> GameMode2.racerKind[0] == 4, 2000);
		assertEquals(0, GameMode2.racerSpeed[0]);
		Game.waitUntil("the horse runs again", () -> GameMode2.racerKind[0] == 1, 3000);
		assertEquals(1, GameMode2.racerLives[0]);
		assertEquals(3, GameMode2.phase);

		// A full jump, as a fully charged release gives it, taken five frames before the next
		// fence clears it: no life lost, and the horse lands running beyond it.
		Game.betweenTicks(() -> {
			int d = NEXT_FENCE - 5 * 156 - GameMode2.racerX[0];
			GameMode2.racerX[0] += d;
			GameMode2.cameraX += d;
			GameMode2.nextCameraX += d;
			GameMode2.racerSpeed[0] = 156;
			GameMode2.racerKind[0] = GameMode2.racerNextKind[0] = 2;
			GameMode2.racerMotion[0][0] = -57;
			GameMode2.racerMotion[1][0] = 0;
		});
		Game.waitUntil("the horse lands beyond the fence", () -> GameMode2.racerKind[0] == 1, 3000);
		assertTrue(GameMode2.racerX[0] > NEXT_FENCE + 160);
		assertEquals(1, GameMode2.racerLives[0]);
		assertEquals(3, GameMode2.phase);
	}

	private static int vibrations()
	{
		return Game.out.toString().split("Vibration.start", -1).length - 1;
	}
}
