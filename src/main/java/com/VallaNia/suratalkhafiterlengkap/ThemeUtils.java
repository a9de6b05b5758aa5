package com.VallaNia.suratalkhafiterlengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return The theme's colour for attr, or 0 when unset
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});

		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return The resource the theme names for attr, or 0 when unset
	 */
	static int getAttrResId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});

		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return The default colour of the theme's primary text, black when unset
	 */
	static int getTextColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});

		try {
			ColorStateList colors = values.getColorStateList(0);

			return colors != null ? colors.getDefaultColor() : Color.BLACK;
		} finally {
			values.recycle();
		}
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return color with its alpha scaled by the theme's disabledAlpha (0.5 when unset)
	 */
	static int getInactiveColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha;

		try {
			alpha = values.getFloat(0, 0.5f);
		} finally {
			values.recycle();
		}

		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
