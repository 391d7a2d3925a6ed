/*
 * Checks that an image loaded through a palette key takes its colours from that entry of the pal
 * resource, by comparing the menu font's first pixel with the first colour stored for key 12.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OverlayTest
{
	@Test
	public void paletteKeyRecoloursTheImageFromPalEntry() throws IOException
	{
		Game.start();
		// The menu asks for the big font through palette key 12.
		assertEquals(12, Overlay.frameKeys[23][0][0]);
		Image font = (Image) Overlay.loadedImages[23][0];
		int[] pixel = new int[1];
		font.getRGB(pixel, 0, 1, 0, 0, 1, 1);

		DataInputStream pal = new DataInputStream(Main.class.getResourceAsStream("/pal"));
		int count = pal.readUnsignedByte();
		int[] offsets = new int[count + 1];
		for (int i = 0; i <= count; i++)
			offsets[i] = pal.readInt();
		// Offsets count from the start of the resource, so the header already read (one count byte
		// and count+1 four-byte offsets; 85 bytes when count is 20) is subtracted to land on entry
		// 12.
		pal.skipBytes(offsets[12] - (1 + 4 * (count + 1)));
		int firstColour = (pal.readUnsignedByte() << 16) | (pal.readUnsignedByte() << 8) | pal.readUnsignedByte();
		// The mask drops the pixel's alpha byte, which the palette's three colour bytes do not
		// carry.
		assertEquals(firstColour, pixel[0] & 0xFFFFFF);
	}
}
