import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VibrationTest
{
	@Test
	public void savedSettingLoadsAndTheOptionsRowTogglesItWhereTheDeviceCanVibrate()
	{
		Game.start();
		// MicroEmulator's device reports that it cannot vibrate; this phone can.
		GameCanvas.vibrationSupported = true;
		// A setting saved off by an earlier session, read back at the splash.
		Main.saveBuffer[0] = 0;
		Main.writeRecord("SYS", 1);
		Game.press(Game.FIRE);
		Game.waitForState(2);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertFalse(GameCanvas.vibrationEnabled);

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		assertEquals("volume, vibration, language, back", 4, GameMode.menuItemCount);
		assertEquals("the row shows off", 1, OptionMenu.selectedIndexes[1]);

		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertTrue(GameCanvas.vibrationEnabled);
		assertTrue(Game.out.toString().contains("Vibration.start: the phone vibrates, duration 1, strength 2"));
		Game.press(Game.RIGHT);
		assertFalse(GameCanvas.vibrationEnabled);
	}
}
