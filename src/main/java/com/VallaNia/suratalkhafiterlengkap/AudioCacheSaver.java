package com.VallaNia.suratalkhafiterlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE) to the app's private file FILENAME and
 * broadcasts SAVED, CANCELLED (the service was destroyed while writing) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PACKAGE = "com.VallaNia.suratalkhafiterlengkap";

	/** Set by onDestroy; checked before each item */
	private final AtomicBoolean cancelled = new AtomicBoolean();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled.set(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(PACKAGE + ".extra.AUDIO_CACHE");
		boolean saved = false;

		// Written to a temporary file first, so a cancelled or failed save keeps the last good one.
		File temp = getFileStreamPath(fileName + ".tmp");
		try {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(temp.getName(), MODE_PRIVATE)))) {
				saved = map.write(out, cancelled);
			}
			saved = saved && temp.renameTo(getFileStreamPath(fileName));
		} catch (IOException | RuntimeException e) {
			saved = false;
		}
		temp.delete();

		Intent result = new Intent(PACKAGE + ".AudioCacheSaver.broadcast."
				+ (saved? "SAVED" : cancelled.get()? "CANCELLED" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra(PACKAGE + ".extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
