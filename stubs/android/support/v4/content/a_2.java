// Stands in for the support library's ContextCompat under its shrunk name a_2, which the real 28.0.0 jar lacks.
package android.support.v4.content;

import android.content.Context;

/**
 * Shrunk ContextCompat: hands on to the real one.
 */
public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
