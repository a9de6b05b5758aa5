// Stands in for the support library's MenuItemCompat under its shrunk name g, which the real 28.0.0 jar lacks.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shrunk MenuItemCompat: shows or hides the refresh item's progress action view.
 */
public final class g {
	private g() {
	}

	/** Show the progress action view */
	public static void b(MenuItem item) {
		item.setActionView(com.VallaNia.suratalkhafiterlengkap.R.layout.action_progress);
	}

	/** Hide the progress action view */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
