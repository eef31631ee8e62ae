/*
 * Starts the stub servers and the launcher activity, idles the main looper, then draws the decor
 * view onto a bitmap and saves it as a PNG. If a dialog is showing, its texts are printed and it
 * is drawn centred over the screen; otherwise the activity's texts are printed. printTexts walks
 * the view tree recursively.
 */
package com.garvevio.enreaderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/**
 * Starts the app as Android would (the application from the manifest, then the launcher activity
 * created and resumed), prints what the screen shows and writes it to target/screen.png.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServers.start();
		EnReaderActivity activity = Robolectric.buildActivity(EnReaderActivity.class).setup().get();
		// Runs work the start posted, such as a first dialog, so the screen is settled before it
		// is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Math.max keeps each side at least 1, since createBitmap rejects a zero width or height
		// and a decor view that was never laid out can measure 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog has its own window, so its view is printed in place of the activity's
		// and drawn over it.
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			printTexts(dialogView);
			// Centres the dialog: a bitmap 480 wide with a dialog 400 wide shifts it by (480 -
			// 400) / 2 = 40 pixels.
			canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		} else {
			printTexts(screen);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Views that are invisible or gone are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A ListView's items are read from its adapter, which also covers rows that are not laid
		// out as children.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  item: " + list.getAdapter().getItem(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
