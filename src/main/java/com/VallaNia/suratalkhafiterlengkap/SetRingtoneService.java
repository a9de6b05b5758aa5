/*
 * Turns one AudioItem into the system's default ringtone, notification or alarm sound in a fixed
 * order. onHandleIntent maps the ringtone type to a shared folder and a MediaStore flag, works out
 * the file name and MIME type, and opens the source through openTrack. On Android Q and later it
 * inserts the media row first and writes through it; before Q it writes a file in the public
 * folder and then inserts a row pointing at it. The new row's URI becomes the default sound. If
 * any step throws, whatever row or file was made is removed and an error broadcast is sent instead
 * of the success one.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset, or a web file) into the shared Ringtones, Notifications or Alarms
 * folder, registers it in MediaStore.Audio and makes it the default sound of its type. Broadcasts
 * RINGTONE_SET (extras RINGTONE_TYPE and RINGTONE_URI) or, when any step fails, ERROR (extra
 * ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = "com.VallaNia.suratalkhafiterlengkap.extra.ERROR_MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// A missing type reads as 0, which matches no case. That leaves directory and flag null
		// and typeName as the bare number, which is then used in the error message.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = null;
		String flag = null;
		String typeName = String.valueOf(type);

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				typeName = getString(R.string.alarm_sound);
				break;
		}

		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri = null;
		File file = null;

		try {
			// The file's name: "audio/a.mp3" or "https://host/a.mp3?x=1" give "a.mp3".
			String path = item.isAsset() ? item.name : Uri.parse(item.name).getPath();
			// lastIndexOf gives -1 when there is no slash, so a bare name such as "a.mp3" is kept
			// whole.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			int dot = fileName.lastIndexOf('.');
			// The extension is lower-cased before the lookup, so "Tone.MP3" is looked up as "mp3".
			// A name with no dot looks up "".
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "");

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/*");
			values.put(flag, true);

			// The try-with-resources block closes the source stream on both branches, whether the
			// copy succeeds or fails.
			try (InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The row is inserted before any data is written. If the copy then fails, uri
					// is already set and the catch block deletes the row.
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);

					uri = resolver.insert(collection, values);
					// A null URI from insert reaches copy as a null stream, and copy throws "No
					// output".
					copy(in, uri != null ? resolver.openOutputStream(uri) : null);

				} else {
					File folder = Environment.getExternalStoragePublicDirectory(directory);

					if (!folder.isDirectory() && !folder.mkdirs()) {
						throw new IOException("Cannot make " + folder);
					}

					// A row left by an earlier copy of the same file goes first (with that file).
					file = new File(folder, fileName);
					// Any row left from an earlier copy to the same path is removed before the
					// file is overwritten. This keeps one row per path.
					resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
							new String[]{file.getAbsolutePath()});

					copy(in, new FileOutputStream(file));

					// Before Q, the row is inserted only after the file is complete, and its DATA
					// column names that file.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = resolver.insert(collection, values);
				}
			}

			// Only reached as null when insert itself returned null, because a failed copy throws
			// first.
			if (uri == null) {
				throw new IOException("Not added to the media store: " + fileName);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
			broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			sendBroadcast(broadcast);

		} catch (IOException | RuntimeException e) {
			// Includes a SecurityException when storage or settings may not be written.
			e.printStackTrace();

			// uri is set only once a row exists, and file is set before the copy starts. A
			// half-written file before Q is therefore deleted too.
			try {
				if (uri != null) {
					resolver.delete(uri, null, null);
				}

				if (file != null) {
					file.delete();
				}

			} catch (RuntimeException cleanupError) {
				// A cleanup failure is only logged, so the error broadcast below is still sent.
				cleanupError.printStackTrace();
			}

			Intent broadcast = new Intent(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_setting_sound, typeName));
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Opens the track: an asset under the playlist folder, or a web file.
	 *
	 * @param item   The track
	 * @param folder The playlist's asset folder, null or "" for none
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "audio" and name "a.mp3" the asset opened is "audio/a.mp3". A null or
			// empty folder opens the name as is.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.name : item.name);
		}

		HttpURLConnection connection = (HttpURLConnection)new URL(item.name).openConnection();
		// Allows 15 s to connect and 30 s for each read.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);

		int status = connection.getResponseCode();
		// Any status but 200, for example 404, closes the connection and fails the whole request.
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + ": " + item.name);
		}

		return connection.getInputStream();
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reached when the media store gave no row to write to.
		if (out == null) {
			throw new IOException("No output");
		}

		// Only out is closed here; in belongs to the caller's try-with-resources.
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int count;

			// read returns -1 at the end of the stream. Writing only count bytes keeps the last,
			// partly filled buffer exact.
			while ((count = in.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
		}
	}
}
