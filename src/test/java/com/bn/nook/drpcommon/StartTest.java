/*
 * Builds a two-page magazine whose first page links no article, points ReaderStart at it through
 * the book and png system properties, and captures what it prints. It then checks the title and
 * page count lines and that the saved window picture shows page 0's colour.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

/** The README's start on a hand-made two-page magazine: title, page count and a picture of page one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class StartTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void startPrintsTheMagazineAndPicturesItsFirstPage() throws Exception {
		File book = ReaderHarness.zip(dir.newFile("monthly.epub"), ReaderHarness.magazine("Hand Made Monthly",
				new int[][] { {}, { 0 } }, new String[] { "Story" }, null, null));
		File png = new File(dir.getRoot(), "window.png");
		// ReaderStart reads these properties, just as it would read -Dbook and -Dpng.
		System.setProperty("book", book.getPath());
		System.setProperty("png", png.getPath());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush sends each println into the buffer, and the finally block restores the console
		// even when start() throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new ReaderStart().start();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// The title line must be followed directly by the page count, 2.
		assertTrue(text, text.contains("title: Hand Made Monthly\npages: 2\n"));
		BufferedImage picture = ImageIO.read(png);
		for (int y : new int[] { 200, 480, 850 }) {
			// Page 0 is filled with 0x203040, and x = 300 lies at the middle of the 600-pixel
			// window. The three heights run from top to bottom, and the mask drops the alpha byte
			// that getRGB adds.
			assertEquals(0x203040, picture.getRGB(300, y) & 0xffffff);
		}
	}
}
