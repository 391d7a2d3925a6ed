/*
 * Draws a vertical option menu and handles its input, with all state kept in static fields so that
 * only one menu exists at a time. initMenu lays the rows out around a center point. Each tick,
 * handleInput moves between rows and cycles the selected row's options, and draw paints a
 * highlight bar that eases toward the selected row, followed by the text. setSelectedIndex presets
 * rows and must come after initMenu, which resets all selections to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
	/**
	 * Derived from Overlay.defaultMetric; for example, a metric of 9 gives centerOffset 3,
	 * cellHeight 16 and rowSpacing 12.
	 */
	public static final byte topOffset = Overlay.defaultMetric;
	public static final byte centerOffset = (byte)(topOffset / 3);
	public static final byte cellHeight = (byte)(topOffset + (centerOffset * 2) + 1);
	public static final byte rowSpacing = (byte)(topOffset + centerOffset);
	public static byte[][] optionIds;
	public static String title;
	public static short centerX;
	public static short startY;
	public static int[][] optionX;
	public static int[] selectedIndexes;
	/**
	 * Ten entries, so a menu can hold at most ten rows.
	 */
	public static short[] rowY = new short[10];
	public static int groupCount;
	public static byte selectedGroup;
	public static boolean atLimit;
	public static boolean changed;
	public static int targetY;
	public static int currentY;
	public static boolean active = false;

	/**
	 * Each row holds string indices to cycle through; a null row is not drawn and is skipped in
	 * navigation, but keeps its place in rowY.
	 */
	public static void initMenu(byte[][] options, String title_str, short x, short y, int initialGroup)
	{
		active = true;
		optionIds = options;
		centerX = x;
		startY = y;
		groupCount = options.length;
		selectedGroup = (byte)initialGroup;
		atLimit = false;
		changed = false;
		title = title_str;

		int menuHeight = 0;
		for(int i = 0; i < options.length - 1; i++)
			menuHeight += (rowSpacing + 2);

		// Shifts up by half of (rows - 1) × (rowSpacing + 2), so y is the middle: five rows at
		// spacing 12 take 56 pixels and start at 72 - 28 = 44.
		startY -= (menuHeight / 2);
		selectedIndexes = new int[options.length];
		rowY[0] = startY;
		optionX = new int[options.length][];

		for(int i = 0; i < options.length; i++)
		{
			if(i > 0)
				rowY[i] = (short)(rowY[i - 1] + (rowSpacing + 2));
			if(options[i] != null)
			{
				optionX[i] = new int[options[i].length];
				selectedIndexes[i] = 0;
				
				for(int j = 0; j < options[i].length; j++)
					optionX[i][j] = centerX - ((groupCount - 1) >> 1);
			}
		}
		// The highlight starts on the initial row, with no easing.
		targetY = currentY = rowY[initialGroup] - centerOffset - topOffset;
	}
	
	// Moves between rows and cycles the options of the selected row
	public static void handleInput()
	{
		if(active)
		{
			changed = false;
			atLimit = false;
			
			// Confirming moves a row forward through its options and wraps around; on a row with a
			// single option it sets atLimit instead.
			if(GameCanvas.consumeGameAction(Canvas.FIRE, true) || GameCanvas.consumeSoftKey(0, true) || GameCanvas.consumeKey(Canvas.KEY_NUM5, true))
			{
				if(optionIds[selectedGroup].length == 1)
					atLimit = true;
				else
				{
					selectedIndexes[selectedGroup] = (optionIds[selectedGroup].length + selectedIndexes[selectedGroup] + 1) % optionIds[selectedGroup].length;
					changed = true;
				}
			}
			else if(GameCanvas.consumeGameAction(Canvas.UP, true) || GameCanvas.consumeKey(Canvas.KEY_NUM2, true))
			{
				if(!atLimit)
					do
						selectedGroup = (byte)((groupCount + selectedGroup - 1) % groupCount);
					while(optionIds[selectedGroup] == null);
				}
			else if(GameCanvas.consumeGameAction(Canvas.DOWN, true) || GameCanvas.consumeKey(Canvas.KEY_NUM8, true))
			{
				if(!atLimit)
					do
						selectedGroup = (byte)((groupCount + selectedGroup + 1) % groupCount);
					while(optionIds[selectedGroup] == null);
			}
			else if((GameCanvas.consumeGameAction(Canvas.LEFT, true) || GameCanvas.consumeKey(Canvas.KEY_NUM4, true)) && !atLimit)
			{
				// The assignment inside the comparison sets changed only when the index actually
				// moves, so a single-option row never reports a change.
				if(selectedIndexes[selectedGroup] != (selectedIndexes[selectedGroup] = (optionIds[selectedGroup].length + selectedIndexes[selectedGroup] - 1) % optionIds[selectedGroup].length))
					changed = true;
			}
			else if((GameCanvas.consumeGameAction(Canvas.RIGHT, true) || GameCanvas.consumeKey(Canvas.KEY_NUM6, true)) && !atLimit && selectedIndexes[selectedGroup] != (selectedIndexes[selectedGroup] = (optionIds[selectedGroup].length + selectedIndexes[selectedGroup] + 1) % optionIds[selectedGroup].length))
				changed = true;
			
			if((GameCanvas.consumeGameAction(Canvas.FIRE, true) || GameCanvas.consumeSoftKey(0, true)) && !changed)
				if(optionIds[selectedGroup].length == 1)
					atLimit = true;
				else
				{
					selectedIndexes[selectedGroup] = (optionIds[selectedGroup].length + selectedIndexes[selectedGroup] + 1) % optionIds[selectedGroup].length;
					changed = true;
				}
			
			// Recomputed on every call, so draw always eases toward the current row.
			targetY = rowY[selectedGroup] - centerOffset - topOffset;
		}
	}

	public static void draw(Graphics g)
	{
		if(active)
		{
			if(Main.localizedStrings[optionIds[selectedGroup][selectedIndexes[selectedGroup]]] == null)
				return;
			
			if(Main.localizedStrings[optionIds[selectedGroup][selectedIndexes[selectedGroup]]] == "")
				return;
			
			drawHighlight(g, currentY, cellHeight);
			
			if(Math.abs(targetY - currentY) <= 1)
				currentY = targetY;

			// Precedence makes this (target + current) >> 1, which halves the gap each frame:
			// going from 40 toward 60 gives 50, then 55, and the value snaps once within 1.
			currentY = targetY + currentY >> 1;
			
			int textLen, textX;
			for(int i = 0; i < groupCount; i++)
				if(optionIds[i] != null)
				{
					textX = optionX[i][selectedIndexes[i]];
					short textY = rowY[i];
					
					if(i == selectedGroup && optionIds[i].length > 1)
					{
						textLen = Overlay.measureText(0, Main.localizedStrings[optionIds[selectedGroup][selectedIndexes[selectedGroup]]], 0) / 2;
						int offset = 1;
						
						// The arrows sit 3 pixels out for half of each targetFps-frame cycle and 1
						// pixel out otherwise, which makes them pulse.
						if(Main.ms_iFrame % Main.targetFps < Main.targetFps / 2)
							offset = 3;
						
						g.setColor(245, 255, 245);
						
						// Stacks 1-pixel columns that shrink by two each step, forming a triangle
						// on each side of the text.
						for(int i1 = 0; i1 < Overlay.defaultMetric / 2; i1++)
						{
							g.fillRect(textX - 2 - textLen - i1 - offset, textY + i1 - Overlay.defaultMetric, 1, Overlay.defaultMetric - i1 - i1);
							g.fillRect(textX + 1 + textLen + i1 + offset, textY + i1 - Overlay.defaultMetric, 1, Overlay.defaultMetric - i1 - i1);
						}
					}
					
					Overlay.drawText(g, 0, Main.localizedStrings[optionIds[i][selectedIndexes[i]]], textX, textY, 0, 9);
				}
			
			if(title != null)
				Overlay.drawText(g, 0, title, 64, rowY[0] - rowSpacing - 2 - (rowSpacing - 1), 0, 9);
		}
	}
	
	/**
	 * Draws a 128-pixel-wide bar with edge lines. scanX sweeps from -24 to about 238 over 300
	 * frames along the top edge and mirrors along the bottom.
	 */
	public static void drawHighlight(Graphics g, int y, int height)
	{
		g.setColor(31, 37, 22);
		g.fillRect(0, y, 128, height);
		g.setColor(143, 194, 104);
		g.fillRect(0, y - 1, 128, 1);
		g.fillRect(0, y + height - 1, 128, 1);
		g.setColor(0);
		g.fillRect(0, y, 128, 1);
		g.fillRect(0, y + height, 128, 1);
		
		int scanX = (176 * (Main.ms_iFrame % 300) / 200) - 24;
		
		for(int i = 0; i < 6; i++)
		{
			g.setColor(255 - (i * 20), 255 - (i * 10), 255 - (i * 30));
			g.fillRect(scanX - (4 * i), y - 1, 4, 1);
			g.fillRect(scanX + 4 + (4 * i), y - 1, 4, 1);
			g.fillRect(128 - (scanX - (4 * i)), y - 1 + height, 4, 1);
			g.fillRect(128 - (scanX + 4 + (4 * i)), y - 1 + height, 4, 1);
		}
	}
	
	/**
	 * No bounds check; callers pass a valid row and option index.
	 */
	public static void setSelectedIndex(int i, int j)
	{
		selectedIndexes[i] = j;
	}
}
