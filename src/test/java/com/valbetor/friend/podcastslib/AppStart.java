/*
 * Launches the app's launcher intent on TabBrowserActivity, follows the first activity it starts
 * and sets that screen up. It prints the screen's class and title, each visible spinner's items
 * and selection, and the list rows. It then lays the decor view out at 480x800 and writes it as a
 * PNG.
 */
package com.valbetor.friend.podcastslib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric (the app's host here), and prints what
 * the first screen shows; a PNG of it goes to target/start-screen.png. Not a test: it asserts
 * nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before launch, so the app starts as if the user had already allowed storage
		// access.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(TabBrowserActivity.class, launch).setup();
		// If TabBrowserActivity starts no activity this returns null and the next line throws.
		Intent next = shadowOf(app).getNextStartedActivity();
		// asSubclass throws ClassCastException if the started component is not an Activity.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, next).setup().get();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + cls.getSimpleName() + " - " + screen.getTitle());
		for (int id : new int[] {R.id.SiteSpinnerNation, R.id.SiteSpinner}) {
			Spinner spinner = screen.findViewById(id);
			// Absent or hidden spinners are skipped.
			if (spinner == null || spinner.getVisibility() != View.VISIBLE) continue;
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < spinner.getCount(); i++) items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
			System.out.println("Spinner: [" + spinner.getSelectedItem() + "] of " + items);
		}
		// The screen must contain android.R.id.list, or the loop below throws on null.
		ListView list = screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// getView with no convertView builds a fresh row, so this works before the list is
			// laid out. Rows without textViewSiteMenuName fall back to the item's toString.
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewSiteMenuName);
			System.out.println("Row: " + (row != null ? row.getText() : list.getItemAtPosition(i)));
		}
		// The window has no real display, so the decor view is measured and laid out by hand at a
		// fixed 480x800 before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}
}
