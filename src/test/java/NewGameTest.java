import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void choicesNameEditorStoryPagesAndSavedCareerThenNoStartsTheCareer()
	{
		Game.toMainMenu();
		assertNull("no career saved yet", Main.readRecord("PT2"));

		// Play without a saved career opens the new-game screen with both plain previews.
		Game.press(Game.FIRE);
		Game.waitForState(14);
		assertEquals(0, GameMode.selectedSlot);
		assertArrayEquals(new byte[] {0, 0}, GameMode.selectedChoices);
		int plainJockey = pixel(8);
		int plainHorse = pixel(7);

		// Right on slot 0 takes the next jockey: layer 8 is reloaded palette-swapped with key 3.
		Game.press(Game.RIGHT);
		assertArrayEquals(new byte[] {1, 0}, GameMode.selectedChoices);
		assertArrayEquals(new byte[] {3}, Overlay.frameKeys[8][0]);
		assertArrayEquals(new byte[] {-1}, Overlay.frameKeys[7][0]);
		assertTrue("the preview is recoloured", pixel(8) != plainJockey);
		assertEquals(plainHorse, pixel(7));

		// Down moves to slot 1 (the horse); left wraps its choice from 0 to 3, key 2 on layer 7.
		Game.press(Game.DOWN);
		assertEquals(1, GameMode.selectedSlot);
		Game.press(Game.DOWN);
		assertEquals("the cursor stops at the last slot", 1, GameMode.selectedSlot);
		Game.press(Game.LEFT);
		assertArrayEquals(new byte[] {1, 3}, GameMode.selectedChoices);
		assertArrayEquals(new byte[] {2}, Overlay.frameKeys[7][0]);
		assertArrayEquals(new byte[] {3}, Overlay.frameKeys[8][0]);
		assertTrue("the preview is recoloured", pixel(7) != plainHorse);
		assertTrue(pixel(8) != plainJockey);

		// Up back to the jockey; '#' opens the editor on his stored letters ("Johnny Raven").
		Game.press(Game.UP);
		assertEquals(0, GameMode.selectedSlot);
		Game.press(Game.POUND);
		assertTrue(GameMode.editingName);
		// Back closes the editor only; the new-game screen stays. '#' opens it again.
		Game.press(Game.SOFT_RIGHT);
		assertFalse(GameMode.editingName);
		assertEquals(14, GameMode.pendingState);
		Game.press(Game.POUND);
		assertTrue(GameMode.editingName);
		assertEquals(10, GameMode.nameLetters[0]); // 'J'
		// Down steps the letter under the cursor on to 'K'; right moves the cursor; fire stores.
		Game.hold(Game.DOWN, () -> GameMode.nameLetters[0] != 10);
		assertEquals(11, GameMode.nameLetters[0]);
		Game.press(Game.RIGHT);
		assertEquals(1, GameMode.nameCursor);
		Game.press(Game.FIRE);
		assertFalse(GameMode.editingName);
		assertEquals("Kohnny Raven", GameMode.playerNames[0]);
		assertEquals("Kohnny Raven", Main.localizedStrings[GameMode.choiceTextIds[0][1]]);
		assertEquals(11, GameMode.savedNames[0][1][0]);

		// Fire confirms the jockey, then the horse: the story pages open and the career is saved.
		Game.press(Game.FIRE);
		assertEquals(1, GameMode.selectedSlot);
		assertEquals(14, GameMode.currentState);
		Game.press(Game.FIRE);
		Game.waitForState(15);
		assertEquals("Hellfire", GameMode.playerNames[1]);
		byte[] pt2 = Main.readRecord("PT2");
		assertArrayEquals(concat(new byte[] {-1, 3, 1, 12}, "Kohnny Raven", new byte[] {8}, "Hellfire"), pt2);

		// Fire first shows a page's whole text, then turns the page; after the last page the
		// guided-run question opens with No selected.
		for (int page = 0; page < 3; page++)
		{
			Game.press(Game.FIRE);
			assertEquals("the first press only shows the text", page, GameMode.selectedIndex);
			int next = page + 1;
			pressFireUntil("page " + next, () -> GameMode.selectedIndex == next);
		}
		assertEquals(3, GameMode.selectedIndex);
		Game.press(Game.FIRE);
		Game.waitUntil("the guided-run question", () -> OptionMenu.optionIds == GameMode.stateOptionIds[10]);
		assertEquals(1, OptionMenu.selectedGroup);
		Game.settle();

		// No: the career starts directly at stage 0's briefing.
		Game.press(Game.FIRE);
		Game.waitUntil("the career starts", () -> Main.currentMode instanceof GameMode2 && Main.modeCount == 0
				&& GameMode2.stage == 1);
		assertEquals(0, GameMode2.variant);
		assertEquals(0, GameMode2.stageIndex);
		assertNotNull("career strings are loaded", Main.localizedStrings[GameMode2.strBase + 45]);
	}

	/** Presses fire until the condition holds, a few times at most. */
	private static void pressFireUntil(String what, java.util.function.BooleanSupplier condition)
	{
		for (int i = 0; i < 3 && !condition.getAsBoolean(); i++)
			Game.press(Game.FIRE);
		assertTrue(what, condition.getAsBoolean());
	}

	/** The top-left pixel of the image loaded for a resource; fails when none is loaded. */
	private static int pixel(int resource)
	{
		assertEquals(1, Overlay.loadedImages[resource].length);
		Image image = (Image) Overlay.loadedImages[resource][0];
		assertNotNull("image " + resource + " is loaded", image);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	private static byte[] concat(byte[] head, String name0, byte[] len1, String name1)
	{
		byte[] out = new byte[head.length + name0.length() + len1.length + name1.length()];
		int i = 0;
		for (byte b : head)
			out[i++] = b;
		for (char c : name0.toCharArray())
			out[i++] = (byte) c;
		for (byte b : len1)
			out[i++] = b;
		for (char c : name1.toCharArray())
			out[i++] = (byte) c;
		return out;
	}
}
