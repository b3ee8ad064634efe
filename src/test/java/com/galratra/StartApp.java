/*
 * Starts the app as the system would: it reports the network up, starts the service, then launches
 * the contact list. The screen is drawn into a 480×800 bitmap, written as a PNG under target, and
 * its path is printed.
 */
package com.galratra;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric: the host's part (AppHost), then the
 * launcher's start of ChooseContactActivity; saves what the screen shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.reportNetwork(true);
		AppHost.startService();
		final Activity activity = AppHost.launch().get();

		final View screen = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		draw(screen, canvas, 480, View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is drawn on top, shifted 20 right and 250 down, 440 wide and at most
		// 300 tall.
		if (dialog != null && dialog.isShowing()) {
			canvas.translate(20, 250);
			draw(dialog.getWindow().getDecorView(), canvas, 440, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		}
		final File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	/**
	 * Measures with an exact width and the given height spec, lays out at the origin at the
	 * measured height, then draws at the canvas's current translation.
	 */
	private static void draw(View view, Canvas canvas, int width, int heightSpec) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
		view.layout(0, 0, width, view.getMeasuredHeight());
		view.draw(canvas);
	}
}
