package com.VallaNia.suratalkhafiterlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH + ".part", renamed to TO_PATH when complete, one
 * intent at a time, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. Its CANCEL
 * action is handled at once in onStartCommand on the main thread, so it stops a running download.
 */
public class FileDownloader extends IntentService {
	private static final String PACKAGE = "com.VallaNia.suratalkhafiterlengkap";
	private static final String CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

	/**
	 * Downloads asked for and not finished (URI to TO_PATH), and those of them cancelled. Static so
	 * that a CANCEL reaches the download whichever instance runs it; both guarded by pending.
	 */
	private static final Map<String, String> pending = new HashMap<>();
	private static final Set<String> cancelled = new HashSet<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");

			if (intent.getAction() == null) {
				synchronized (pending) {
					pending.put(uri, intent.getStringExtra(PACKAGE + ".extra.TO_PATH"));
				}
			}
			else if (CANCEL.equals(intent.getAction())) {
				cancel(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Marks a download asked for and not finished as cancelled, deletes its partial file and
	 * broadcasts CANCELLED, once.
	 */
	private void cancel(String uri) {
		synchronized (pending) {
			if (pending.containsKey(uri) && cancelled.add(uri)) {
				new File(pending.get(uri) + ".part").delete();
				send("CANCELLED", uri, pending.get(uri), null, false);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
		String path = intent.getStringExtra(PACKAGE + ".extra.TO_PATH");

		if (CANCEL.equals(intent.getAction())) {
			// Done by onStartCommand already, unless something handed the intent straight here.
			cancel(uri);
			return;
		}
		if (intent.getAction() != null || uri == null || path == null) {
			return;
		}

		File file = new File(path);
		File part = new File(path + ".part");
		boolean fetch = intent.getBooleanExtra(PACKAGE + ".extra.OVERWRITE", false) || !file.exists();
		String error = null;

		synchronized (pending) {
			// Cancelled while queued: CANCELLED has been broadcast already.
			if (cancelled.remove(uri)) {
				pending.remove(uri);
				return;
			}
			pending.put(uri, path);
			if (fetch) {
				send("DOWNLOADING", uri, path, null, false);
			}
		}

		if (fetch) {
			// Makes the system create the app's external folder, which holds the cache folder.
			getExternalCacheDir();
			file.getAbsoluteFile().getParentFile().mkdirs();
			error = download(uri, part, intent.getStringExtra(PACKAGE + ".extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES"));
		}

		synchronized (pending) {
			pending.remove(uri);
			if (cancelled.remove(uri)) {
				part.delete();
				return;
			}
			if (error == null && part.exists() && !part.renameTo(file)) {
				error = getString(R.string.error_download_failed, path);
			}
			part.delete();
		}
		send(error == null? "DOWNLOADED" : "ERROR", uri, path, error,
				intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false));
	}

	/**
	 * Copies the response into part until done or cancelled.
	 *
	 * @return null, or the error message
	 */
	private String download(String uri, File part, String accept, ArrayList<String> unacceptableTypes) {
		HttpURLConnection connection = null;

		try {
			URL url = new URL(uri);

			// Redirects are followed here, so that they may also go between http and https.
			for (int redirects = 0; ; redirects++) {
				connection = (HttpURLConnection)url.openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				String location = connection.getHeaderField("Location");
				if (connection.getResponseCode() / 100 != 3 || location == null || redirects == 5) {
					break;
				}
				url = new URL(url, location);
				connection.disconnect();
			}

			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				return getString(R.string.error_download_failed, code + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			type = type != null? type.split(";")[0].trim() : "";
			if (unacceptableTypes != null) {
				for (String unacceptable : unacceptableTypes) {
					if (unacceptable.equalsIgnoreCase(type)) {
						return getString(R.string.error_unacceptable_type, type);
					}
				}
			}

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int count;

				while (!isCancelled(uri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			return null;

		} catch (IOException | RuntimeException e) {
			return getString(R.string.error_download_failed, e.toString());

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(String uri) {
		synchronized (pending) {
			return cancelled.contains(uri);
		}
	}

	private void send(String event, String uri, String path, String error, boolean autoplay) {
		Intent intent = new Intent(PACKAGE + ".FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(PACKAGE + ".extra.FROM_URI", uri);
		intent.putExtra(PACKAGE + ".extra.TO_PATH", path);
		intent.putExtra(PACKAGE + ".extra.AUTOPLAY", autoplay);
		intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", error);
		sendBroadcast(intent);
	}
}
