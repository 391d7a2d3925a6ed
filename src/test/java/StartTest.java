import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introRunsThenTheFirstRunLanguageMenuOpens()
	{
		Game.start();
		assertTrue(Main.currentMode instanceof GameMode);
		assertEquals(1, GameMode.currentState);
		assertSame(GameMode.stateOptionIds[1], OptionMenu.optionIds);
		assertTrue("the loop keeps ticking", Main.ms_iFrame > 0);
		int frame = Main.ms_iFrame;
		Game.sleep(200);
		assertTrue(Main.ms_iFrame > frame);
	}
}
