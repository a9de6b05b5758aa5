package com.VallaNia.suratalkhafiterlengkap;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * @return The stream type named by the "stream_type" setting, STREAM when unset or unknown
	 */
	static StreamType getStreamType(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", null);

		if (value != null) {
			try {
				return StreamType.valueOf(value.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				// Unknown value: fall back to streaming.
			}
		}

		return StreamType.STREAM;
	}
}
