import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void hiddenCanvasAndRightSoftKeyOpenThePauseMenuWhoseRowsResumeOrQuit()
	{
		Game.continueCareerFrom(-1);
		Game.toRacing();

		// The canvas hidden (a call, another application): the race stops under the pause menu,
		// and showing the canvas again leaves the menu open.
		GameCanvas.instance.hideNotify();
		assertTrue(GameMode2.subState > 0);
		assertSame(GameMode2.menuIcons[0], OptionMenu.optionIds[0]);
		assertSame(GameMode2.menuIcons[4], OptionMenu.optionIds[OptionMenu.optionIds.length - 1]);
		assertEquals(0, OptionMenu.selectedGroup);
		GameCanvas.instance.showNotify();
		Game.waitUntil("the menu is shown alone", () -> GameMode2.subState == 3, 1000);
		int x = GameMode2.racerX[0];
		int frame = Main.ms_iFrame;
		Game.sleep(300);
		assertTrue("the loop runs", Main.ms_iFrame > frame);
		assertEquals("the race stands still", x, GameMode2.racerX[0]);

		// Resume, the first row: the race goes on.
		Game.press(Game.FIRE);
		assertEquals(0, GameMode2.subState);
		Game.waitUntil("the horse moves on", () -> GameMode2.racerX[0] > x, 1000);
		assertEquals(3, GameMode2.phase);

		// The right soft key opens the menu again; up wraps to the last row, which quits.
		Game.press(Game.SOFT_RIGHT);
		assertTrue(GameMode2.subState > 0);
		Game.press(Game.UP);
		assertEquals(OptionMenu.optionIds.length - 1, OptionMenu.selectedGroup);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertEquals("quitting saves nothing", -1, Main.readRecord("PT2")[0]);
	}
}
