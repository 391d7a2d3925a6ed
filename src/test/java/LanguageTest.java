/*
 * Checks that choosing a language loads its string pack, first on the first-run language menu and
 * then again from Options, and that Load1DStringArray keeps only the string indices its table
 * names. The MIDlet is started once, on the language menu, before any test runs. shownRow looks up
 * a row's text the same way the option menu does, so the tests see what is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageTest
{
	@BeforeClass
	public static void startOnTheFirstRunLanguageMenu()
	{
		Game.start();
	}

	/** Text of row `row` of the option menu on screen, as OptionMenu.draw shows it. */
	private static String shownRow(int row)
	{
		return Main.localizedStrings[OptionMenu.optionIds[row][OptionMenu.selectedIndexes[row]]];
	}

	@Test
	public void chosenLanguagePackLoadsOnFirstRunAndAgainFromOptions()
	{
		// First run: the second row is FRANÇAIS.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(2);
		assertEquals(1, GameMode.languageIndex);
		assertEquals("FR 30", Main.localizedStrings[30]);
		assertEquals("the volume menu's title is read from the pack", "FR 108", OptionMenu.title);
		Game.press(Game.FIRE);
		Game.waitForState(5);
		assertEquals("FR 32", shownRow(0));

		// Options -> Language (the row before Back) -> DEUTSCH.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		// Language is the row before Back, which is the last of menuItemCount rows, so
		// menuItemCount - 2 presses down from row 0 reach it.
		Game.press(Game.DOWN, GameMode.menuItemCount - 2);
		Game.press(Game.FIRE);
		Game.waitForState(9);
		Game.press(Game.DOWN, 3);
		Game.press(Game.FIRE);
		Game.waitForState(8);
		assertEquals(3, GameMode.languageIndex);
		assertEquals("DE 30", Main.localizedStrings[30]);
		assertEquals("the rebuilt options menu shows the new pack's volume label, prefixed once", "DE 37DE 51",
				shownRow(0));
	}

	@Test
	public void stringPackLoadingKeepsOnlyTheRangesOfTheGivenTable()
	{
		assertNull("a missing pack", Main.Load1DStringArray("/xx.png", 0));

		String[] s = Main.Load1DStringArray("/it.png", 0);
		assertEquals(175, s.length);
		assertEquals("built-in strings are kept", "ENGLISH", s[0]);
		// Table 0 keeps 30..73, 88..90, 108..127, 142..145 and the single index 151.
		String[] expected = new String[175];
		int[][] kept = {{30, 73}, {88, 90}, {108, 127}, {142, 145}, {151, 151}};
		for (int[] range : kept)
			for (int i = range[0]; i <= range[1]; i++)
				expected[i] = "IT " + i;
		// Checking starts at 30 because the lower entries are built-in strings, and every index
		// outside the five kept ranges must stay null.
		for (int i = 30; i < 175; i++)
			assertEquals("string " + i, expected[i], s[i]);

		// Table 2 keeps other indices of the same pack.
		String[] t = Main.Load1DStringArray("/it.png", 2);
		assertEquals("IT 59", t[59]);
		assertNull(t[60]);
		assertEquals("IT 152", t[152]);
		assertNull(t[151]);
	}
}
