package com.VallaNia.suratalkhafiterlengkap;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * @param ms Time in milliseconds
	 * @return "m:ss", or "h:mm:ss" from one hour on; "0:00" for a negative time
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;

		if (hours > 0) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
