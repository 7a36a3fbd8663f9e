/*
 * Runs Main once as a launcher would, with two apps installed, and lets its queued work run. It
 * then prints the title, each list's header with its items, and any dialog still showing. Finally
 * it draws the window to a PNG, with Device.clear() in finally so the device is cleared even if a
 * step throws.
 */
package com.altemex.multiwindowmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, kept out of the test run: lays the stand-in device, starts Main as the launcher
 * does, lets its loading finish, prints what the screen shows and writes target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Device.lay(false);
		try {
			Device.installApp("com.example.notes", "Notes", false);
			Device.installApp("com.example.paint", "Paint", true);
			// The launch intent carries the launcher category and the new-task flag.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
			Device.runTasks();

			System.out.println("== " + main.getTitle());
			print(main, R.id.TextView03, R.id.disabled);
			print(main, R.id.TextView01, R.id.enabled);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			}

			View window = main.getWindow().getDecorView();
			// The decor view is drawn at its laid-out size, and NATIVE graphics mode lets the
			// canvas produce real pixels for the PNG.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/main.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("== window drawn to target/main.png");
		} finally {
			Device.clear();
		}
	}

	private static void print(Main main, int header, int list) {
		System.out.println("-- " + ((TextView) main.findViewById(header)).getText());
		ListView items = (ListView) main.findViewById(list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Each adapter item is cast to ItemDetails and printed as its name followed by its
			// description.
			ItemDetails item = (ItemDetails) items.getAdapter().getItem(i);
			System.out.println("   " + item.getName() + "  (" + item.getItemDescription() + ")");
		}
	}
}
