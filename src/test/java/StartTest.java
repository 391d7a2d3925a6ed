import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introRunsThenTheFirstRunLanguageMenuOpens()
	{
		Game.launch();
		// The intro's third logo is loaded with the other two, as its size is read when it comes up.
		Game.waitUntil("the third logo", () -> GameMode.introFrame == 2);
		assertNotNull(Overlay.loadedImages[GameMode.imageIds[2]]);
		Game.waitUntil("the language menu opens", () -> GameMode.currentState == 1);
		Game.settle();
		assertTrue(Main.currentMode instanceof GameMode);
		assertEquals(1, GameMode.currentState);
		assertSame(GameMode.stateOptionIds[1], OptionMenu.optionIds);
		assertTrue("the loop keeps ticking", Main.ms_iFrame > 0);
		int frame = Main.ms_iFrame;
		Game.sleep(200);
		assertTrue(Main.ms_iFrame > frame);
	}
}
