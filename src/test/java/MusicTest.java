/*
 * Checks that the menu track is playing once the main menu is reached, and that changing the
 * volume in Options stops that player and starts a new one for the next track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
	@Test
	public void menuTrackStartsAndAfterStopPlayerTheNextTrackStarts()
	{
		Game.toMainMenu();
		Game.waitUntil("the menu track plays", () -> GameCanvas.currentPlayer != null
				&& GameCanvas.currentPlayer.getState() == Player.STARTED);
		assertEquals(GameCanvas.PLAYER_STATE_PLAYING, GameCanvas.m_playerState);
		Player first = GameCanvas.currentPlayer;

		// Options, then a quieter volume: the menu stops the track and plays it again after a delay.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		Game.press(Game.RIGHT);
		assertEquals(2, GameCanvas.volumeIndex);
		Game.waitUntil("the next track plays", () -> GameCanvas.currentPlayer != first
				&& GameCanvas.currentPlayer.getState() == Player.STARTED);
		// The first player ends closed rather than being restarted, which is why the wait above
		// looks for a different Player instance.
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(GameCanvas.PLAYER_STATE_PLAYING, GameCanvas.m_playerState);
	}
}
