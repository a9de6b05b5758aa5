package com.VallaNia.suratalkhafiterlengkap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the app's launcher entry and its name.
 */
final class AppIcon {
	private AppIcon() {
	}

	/** The app's MAIN/LAUNCHER entries */
	private static List<ResolveInfo> launcherEntries(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());

		return context.getPackageManager().queryIntentActivities(intent, 0);
	}

	/**
	 * @return Index of the context's activity (or an alias of it) among the launcher entries, 0 when not found
	 */
	static int getIndex(Context context) {
		List<ResolveInfo> entries = launcherEntries(context);
		String name = context.getClass().getName();

		for (int ind = 0; ind < entries.size(); ind++) {
			ActivityInfo info = entries.get(ind).activityInfo;

			if (info != null && (name.equals(info.name) || name.equals(info.targetActivity))) {
				return ind;
			}
		}

		return 0;
	}

	/**
	 * @return Label of the launcher entry at index, or the application's label when index is invalid
	 */
	static String getName(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> entries = launcherEntries(context);

		if (index >= 0 && index < entries.size()) {
			return entries.get(index).loadLabel(pm).toString();
		}

		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
