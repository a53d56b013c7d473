/*
 * Runs the app on the sample issue through SampleIssue.open and lets the main looper settle. It
 * then draws the window's decor view into a bitmap, writes it as a PNG under target/ and prints
 * the file's absolute path.
 */
package com.torritra.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app as Android would, on the sample issue, and writes a
 * PNG of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MazReader reader = SampleIssue.open().get();
		// Twenty rounds of a 100 ms sleep followed by an idle of the main looper run whatever
		// background work posts back before the screen is drawn.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = reader.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
	}
}
