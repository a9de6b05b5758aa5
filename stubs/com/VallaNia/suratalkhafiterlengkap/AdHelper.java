// Stands in for the ad network's helper, which loads a banner into the screen's ad area; this one shows no ad.
package com.VallaNia.suratalkhafiterlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad helper that shows no ad.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Leave the ad area empty and hidden */
	static void loadInto(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resume() {
		// No ad is loaded, so there is nothing to resume.
	}
}
