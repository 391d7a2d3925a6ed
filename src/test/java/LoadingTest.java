import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

public class LoadingTest
{
	@Test
	public void loadingScreenDrawsItsBarWhileImagesLoad()
	{
		Game.continueCareerFrom(-1);

		// Each repaint while the images load: the bar's frame and how far its green part reaches.
		List<int[]> bars = new ArrayList<>();
		DisplayComponent display = DeviceImpl.getEmulatorContext().getDisplayComponent();
		display.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image)
			{
				if (!Overlay.showProgress || Overlay.progress == 0)
					return;
				int[] row = new int[128];
				image.getRGB(row, 0, 128, 0, 67, 128, 1);
				int green = 0;
				while (green < 120 && (row[4 + green] & 0xFFFFFF) == 0x00FF1E)
					green++;
				int[] frame = new int[1];
				image.getRGB(frame, 0, 1, 2, 64, 1, 1);
				bars.add(new int[] {Overlay.progress, Overlay.savedTotal, green, frame[0] & 0xFFFFFF});
			}
		});

		// Back opens the quit dialog on its No row; its first row quits to the menu, which loads its images.
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the menu", () -> Main.currentMode instanceof GameMode);

		assertTrue("repaints while loading: " + bars.size(), bars.size() >= 2);
		for (int[] bar : bars)
		{
			assertEquals("white frame", 0xFFFFFF, bar[3]);
			assertEquals("green part for " + bar[0] + " of " + bar[1], 120 / bar[1] * bar[0], bar[2]);
		}
		int[] last = bars.get(bars.size() - 1);
		assertEquals("the last frame shows every image loaded", last[1], last[0]);
	}
}
