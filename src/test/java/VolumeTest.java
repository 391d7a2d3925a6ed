import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class VolumeTest
{
	private static boolean playing()
	{
		Player p = GameCanvas.currentPlayer;
		return p != null && p.getState() == Player.STARTED;
	}

	@Test
	public void offMutesTheMenuAndTheOptionsVolumeRowSetsTheLevel()
	{
		Game.start();
		Game.press(Game.FIRE);
		Game.waitForState(2);
		// Up from the loudest row wraps to the last one, off.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertFalse(GameCanvas.musicEnabled);
		Game.waitUntil("the menu's music countdown is over", () -> GameMode.countdown == 0);
		Game.sleep(500);
		assertNull("no track was started while muted", GameCanvas.currentPlayer);

		// Options: the volume row shows off; one step left is the quiet level.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		assertEquals(3, OptionMenu.selectedIndexes[0]);
		Game.press(Game.LEFT);
		assertTrue(GameCanvas.musicEnabled);
		assertEquals(1, GameCanvas.volumeIndex);
		Game.waitUntil("the menu track starts", VolumeTest::playing);

		// And right again is off: the track stops and none starts after the preview delay.
		Player quiet = GameCanvas.currentPlayer;
		Game.press(Game.RIGHT);
		assertFalse(GameCanvas.musicEnabled);
		assertEquals(0, GameCanvas.volumeIndex);
		assertEquals(Player.CLOSED, quiet.getState());
		Game.sleep(1500);
		assertSame("no new track was started", quiet, GameCanvas.currentPlayer);
		assertEquals(GameCanvas.PLAYER_STATE_FREE, GameCanvas.m_playerState);
	}
}
