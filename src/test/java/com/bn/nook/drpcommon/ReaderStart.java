/*
 * Opens one book given by system properties the way the device's library would, waits for its
 * pages and the selected page's image, and prints the title, the page count and any activity the
 * reader started. It then draws the whole window into a PNG. StartTest runs start() directly after
 * setting the same properties.
 */
package com.bn.nook.drpcommon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): opens the book given with -Dbook=PATH (optional -Dean=EAN) in the reader,
 * prints the title, the page count and any error, and saves a picture of the window to -Dpng
 * (default target/reader.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class ReaderStart {
	@Test
	public void start() throws Exception {
		ReaderHarness.registerProviders();
		// Without -Dbook, getProperty gives null and new File throws NullPointerException before
		// anything launches.
		File book = new File(System.getProperty("book"));
		DRPReaderActivity a = ReaderHarness.launch(ReaderHarness.viewIntent(book, System.getProperty("ean"))).get();
		boolean shown = ReaderHarness.waitForBook(a);
		if (shown) {
			// The image wait runs only when pages showed, and its result is ignored, so the
			// picture is taken even if the image never arrived within 20 s.
			ReaderHarness.waitFor(() -> ReaderHarness.imageShown(a));
		}
		System.out.println("title: " + ((TextView) a.findViewById(R.id.title)).getText());
		System.out.println("pages: " + (shown ? ReaderHarness.pages(a).size() : 0));
		Intent started = shadowOf(a).peekNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.getAction() + " " + started.getComponent());
			if (ReaderHarness.ERROR_ACTION.equals(started.getAction())) {
				System.out.println("error: " + started.getStringExtra("message"));
			}
		}
		View root = a.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the qualifiers give a picture of about 600 by 960
		// pixels; NATIVE graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File(System.getProperty("png", "target/reader.png"));
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}
}
