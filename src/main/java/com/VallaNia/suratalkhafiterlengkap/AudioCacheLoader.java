package com.VallaNia.suratalkhafiterlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the private file FILENAME and broadcasts
 * LOADED with FILENAME and the map (AUDIO_CACHE; a new empty map when there is no file yet),
 * CANCELLED (the service was destroyed while reading) or ERROR, with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PACKAGE = "com.VallaNia.suratalkhafiterlengkap";

	/** Set by onDestroy; checked before each item */
	private final AtomicBoolean cancelled = new AtomicBoolean();

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled.set(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
		AudioCacheMap map = null;

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			map = AudioCacheMap.read(in, cancelled);
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			map = null;
		}

		Intent result = new Intent(PACKAGE + ".AudioCacheLoader.broadcast."
				+ (cancelled.get()? "CANCELLED" : map == null? "ERROR" : "LOADED"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra(PACKAGE + ".extra.FILENAME", fileName);
		result.putExtra(PACKAGE + ".extra.AUDIO_CACHE", map);
		sendBroadcast(result);
	}
}
