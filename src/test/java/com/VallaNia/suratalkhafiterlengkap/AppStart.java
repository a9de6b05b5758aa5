/*
 * Starts the app under Robolectric in the same order Android would. It resolves the launcher
 * activity from the package manager, builds it through setup with a ServiceHost standing in for
 * the system, and lets the host settle. It then prints the toolbar title, the visible playlist
 * rows and the shown player controls. Finally it draws the window's decor view into a PNG.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric: launches the manifest's launcher activity as Android would (ServiceHost
 * does the system's part), prints what the screen shows and writes a screenshot to target/screen.png. Run by the
 * README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The activity class is found from the launch intent's component, so whatever activity the
		// manifest marks as the launcher is the one started.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		host.settle();
		System.out.println("Toolbar: " + activity.getActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows the RecyclerView has laid out as children are printed, not every track of
			// a long playlist.
			System.out.println("Row " + (i + 1) + ": " + ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		int[] controls = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
				R.id.seekbar, R.id.time_current, R.id.track_title, R.id.time_total};
		for (int id : controls) {
			View view = activity.findViewById(id);
			// Absent or hidden controls are skipped. TextViews print their text, and other views
			// print their content description.
			if (view != null && view.isShown()) {
				CharSequence text = view instanceof TextView ? ((TextView)view).getText() : view.getContentDescription();
				System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": " + text);
			}
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size at the "w360dp-h640dp" configuration.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
