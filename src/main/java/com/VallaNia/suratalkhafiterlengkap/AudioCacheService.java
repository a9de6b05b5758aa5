/*
 * Runs an Android service that keeps the app's audio cache: a CacheStore map from source URI to
 * cached file, item state and download flag, which this class exposes by forwarding each
 * CacheStore method to the map it holds. Requests arrive as start intents or direct calls.
 * Downloads go to FileDownloader, saving the map to disk goes to AudioCacheSaver, and loading it
 * back goes to AudioCacheLoader. Their result broadcasts come back through three receivers
 * registered in onCreate, which update item state and rebroadcast AudioCache events for the UI.
 * Saves and loads share state: a load asked for while a save runs is parked in queuedLoadName and
 * started when that save ends.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.VallaNia.suratalkhafiterlengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Package-private, and replaced whole when a cache file is loaded, so a reference to it taken
	 * before a load points at a map this service no longer uses. onDestroy sets it to null, which
	 * is why the forwarding methods below check it.
	 */
	CacheStore cacheMap = new AudioCacheMap();
	private CacheStore.StatusListener statusListener;

	// Receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Set when a save intent is sent and cleared by the saver receiver or onDestroy. While it is
	 * true, loadCache parks the request instead of starting a load, so loads wait for the running
	 * save to end.
	 */
	private boolean saveInProgress;
	/**
	 * Name of the save in flight, or empty. Saver replies for any other name are ignored, and
	 * another saveCache with this same name is dropped while it runs.
	 */
	private String pendingSaveName;

	private boolean loadInProgress;
	/**
	 * Name of the load in flight, or empty. Loader replies naming any other file are dropped, and
	 * loadCache skips a second request for this name.
	 */
	private String loadingFileName;

	/**
	 * File the current map last came from. onDestroy saves back to it, and that save is skipped
	 * while this is still empty because nothing was ever loaded.
	 */
	String loadedFileName = "";
	/**
	 * Load waiting for the current save to end, or empty. Only the latest request is kept, since
	 * each parked call overwrites it.
	 */
	String queuedLoadName = "";

	private final Handler handler = new Handler();

	/**
	 * Each CacheStore method here forwards to cacheMap. Once onDestroy has set the map to null,
	 * getters return a neutral value (empty item, empty string, false or NONE) instead of
	 * throwing.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return cacheMap != null? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		return cacheMap != null? cacheMap.getCacheFolder() : "";
	}

	@Override
	public final void setStatusListener(CacheStore.StatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Setters are silently dropped while cacheMap is null.
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemStatus(String key, int progress, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, progress, status);
		}
	}

	@Override
	public final void setStatus(String key, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setPath(String key, String path) {
		if (cacheMap != null) {
			cacheMap.setPath(key, path);
		}
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	@Override
	public final boolean contains(String key) {
		return cacheMap != null && cacheMap.contains(key);
	}

	@Override
	public final boolean isSaved(String key) {
		return cacheMap != null && cacheMap.isSaved(key);
	}

	@Override
	public final CacheState getStatus(String key) {
		return cacheMap != null? cacheMap.getStatus(key) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		return cacheMap != null? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return cacheMap != null? cacheMap.getFileName(key) : "";
	}

	@Override
	public final String generatePath(String key) {
		return cacheMap != null? cacheMap.generatePath(key) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned on each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// The field initialiser already builds a map, but this check also replaces the shared
		// EMPTY instance, so the listener below is never attached to that shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}

		// Listen for cache status changes
		cacheMap.setStatusListener(new CacheStore.StatusListener() {
			@Override
			public final void onStatusChanged(String key, CacheState status) {
				// Each map status change goes out first as a STATUS_CHANGE broadcast and then to
				// the single listener set through setStatusListener, if one is set. The loader
				// receiver installs the same listener on every loaded map.
				broadcastStatusChange(key, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(key, status);
				}
			}
		});

		// Each receiver is created only while its field is null, so it is not registered twice.
		// onDestroy nulls the fields again after unregistering.
		if (downloaderReceiver == null) {
			// Setup the incoming message intent filter
			IntentFilter downloaderFilter = new IntentFilter();
			downloaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the download receiver
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			// Setup the saver intent filter
			IntentFilter saverFilter = new IntentFilter();
			saverFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the saver receiver
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The save bookkeeping is reset at the same point where the receiver that clears
				// it is registered, so no leftover name can block a new save.
				saveInProgress = false;
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			// Setup the loader intent filter
			IntentFilter loaderFilter = new IntentFilter();
			loaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the loader receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loadInProgress = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Android 13 (TIRAMISU) added the export flag for receivers registered at runtime.
		// NOT_EXPORTED limits these receivers to broadcasts from this app, and older versions use
		// the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no download, save or load result arriving from
		// now on touches the map being dropped.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveInProgress = false;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadInProgress = false;
			loadingFileName = "";
		}

		// Save the cache before destroying
		saveCache(loadedFileName);

		// Unregister the listener
		if (cacheMap != null) {
			// Detaching the listener stops later changes on the old map from being broadcast or
			// passed to statusListener.
			cacheMap.setStatusListener(null);
		}

		// Nulling the map must come after the final save of loadedFileName above, because
		// saveCache does nothing without a map. pendingSaveName was reset just before, so that
		// save is not dropped as a duplicate.
		cacheMap = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only brings the service up. The other actions are matched below, and an unknown
		// action has no effect.
		final String action = intent.getAction();

		if (!action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.START")) {
			if (action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				// A missing or empty FILENAME falls back to the same default cache file for both
				// SAVE_CACHE and LOAD_CACHE, so both act on one file unless a name is given.
				saveCache(fileName == null || fileName.length() == 0?
						"com.VallaNia.suratalkhafiterlengkap_cache.dat" : fileName);
			}
			else if (action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				loadCache(fileName == null || fileName.length() == 0?
						"com.VallaNia.suratalkhafiterlengkap_cache.dat" : fileName);
			}
			else if (action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.SET_ITEM")) {
				// Nothing to do
			}
			else if (action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");
				// OVERWRITE and AUTOPLAY default to false when the extras are absent.
				boolean overwrite = intent.getBooleanExtra("com.VallaNia.suratalkhafiterlengkap.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", false);
				startDownload(fromUri, overwrite, autoplay);
			}
			else if (action.equals("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");
				deleteItem(fromUri);
			}
		}

		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service just to deliver a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again
	 * after all had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// We want onRebind to be called, too
		return true;
	}

	/**
	 * Removes the cached file for fromUri and resets the item to not downloaded and READY. It
	 * returns true whenever the item was saved, even if its path is empty or the delete later
	 * fails. It returns false for a null map, an empty URI, an unsaved item, or when
	 * CacheSettings.isNetworkAllowed() is false.
	 */
	public final boolean deleteItem(final String fromUri) {
		/* Delete file and broadcast */
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isNetworkAllowed()) {

			if (cacheMap.isSaved(fromUri)) {
				final String filePath = cacheMap.getFilePath(fromUri);

				if (filePath != null && filePath.length() > 0) {

					// An existing file is deleted by FileDeleteTask and the item is updated only
					// in its callback. A missing file needs no delete, so the item is reset at
					// once.
					if (new File(filePath).exists()) {

						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onResult(boolean success) {
								if (success) {
									// onDestroy may have dropped the map while the delete ran
									if (cacheMap != null) {
										// Set this item to not downloaded
										cacheMap.setDownloaded(fromUri, false);
										// Return to READY state
										cacheMap.setStatus(fromUri, CacheState.READY);
									}
									// Fire a delete message
									Intent bcIntent = new Intent();
									bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.DELETED");
									bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
									bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", fromUri);
									bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH", filePath);
									sendBroadcast(bcIntent);
								}
								else {
									// A failed delete leaves the item's state unchanged and sends
									// ERROR with the message text in ERROR_MESSAGE and the URI in
									// FILE, the same shape the download error uses.
									String errorMessage = getString(R.string.unable_to_delete_file, filePath);
									Intent bcIntent = new Intent();
									bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.ERROR");
									bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
									bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.ERROR_MESSAGE", errorMessage);
									bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILE", fromUri);
									sendBroadcast(bcIntent);
								}
							}
						}).execute(new String[]{filePath});
					}
					else {
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when a cached file was reused or a download was started. It returns false for
	 * an empty URI or no map, and also when the network setting forbids downloading and no cached
	 * file was reused.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {

		// Do we have a valid file and URI?
		if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}

		// If we already have it, we're done! (if overwrite isn't specified)
		if (!overwrite && cacheMap.isSaved(fromUri)) {
			// The shortcut is taken only when the item is saved and its file still exists on disk.
			// A saved item whose file is gone falls through to a new download.
			String filePath = cacheMap.getFilePath(fromUri);
			File file = new File(filePath);

			if (file.exists()) {
				// Not downloading!
				cacheMap.setStatus(fromUri, CacheState.READY);

				// Broadcast notice
				Intent intent = new Intent();
				intent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", fromUri);
				intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH", filePath);
				intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		// The overwrite argument only decides whether the cached-file shortcut above is tried.
		if (CacheSettings.isNetworkAllowed()) {
			// Queue this request
			cacheMap.setStatus(fromUri, CacheState.QUEUED);
			// Make sure the directory exists
			new File(cacheMap.getCacheFolder()).mkdirs();
			// The path is generated and stored in the map before the downloader starts, and
			// TO_PATH is read back from the map. This way the downloader writes where the map
			// entry points.
			String filePath = cacheMap.generatePath(fromUri);
			cacheMap.setPath(fromUri, filePath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", fromUri);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH", cacheMap.getFilePath(fromUri));
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.VallaNia.suratalkhafiterlengkap.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes
			);
			startService(intent);
			return true;
		}

		return false;
	}

	/**
	 * Sends the whole map, cast to the parcelable AudioCacheMap, to AudioCacheSaver to be written
	 * under fileName. Null or empty names, a null map, and a name equal to the pending save are
	 * skipped. For example, two SAVE_CACHE intents in a row for the default file start only one
	 * save. If a save of A is pending and saveCache(B) is called, pendingSaveName becomes B and
	 * the later reply for A is ignored.
	 */
	final void saveCache(String fileName) {
		if (fileName != null
				&& fileName.length() > 0
				&& cacheMap != null
				&& !fileName.equals(pendingSaveName)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME", fileName);

			saveInProgress = true;
			pendingSaveName = fileName;

			startService(intent);
		}
	}

	/**
	 * Same duplicate rule as saveCache, keyed on loadingFileName. While a save is in progress the
	 * load is queued in queuedLoadName; starting the load that was queued clears it.
	 */
	final void loadCache(String fileName) {
		if (fileName != null
				&& fileName.length() > 0
				&& cacheMap != null
				&& !fileName.equals(loadingFileName)) {

			// For example, while a save of A is pending, loadCache(B) parks B and a later
			// loadCache(C) replaces it with C. Only C is loaded when the save of A ends.
			if (saveInProgress) {
				queuedLoadName = fileName;
				return;
			}

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME", fileName);

			loadInProgress = true;
			loadingFileName = fileName;

			startService(intent);

			if (fileName.equals(queuedLoadName)) {
				queuedLoadName = "";
			}
		}
	}

	/* File downloader service receiver */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Results for URIs the current map does not contain are ignored, for example after a
			// load replaced the map while a download ran.
			final String action = intent.getAction();

			if ("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");

				if (fromUri == null
						|| fromUri.length() == 0
						|| !cacheMap.contains(fromUri)) return;

				final String toPath = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH");

				// The downloader's DOWNLOADING notice is re-sent under the AudioCache action with
				// the same URI and path, after the item's status is updated.
				cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

				// Broadcast with item info
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.DOWNLOADING");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", fromUri);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH", toPath);
				sendBroadcast(bcIntent);
			}

			// This if is separate from the DOWNLOADING one, so a DOWNLOADING intent also reaches
			// the else below. There neither CANCELLED nor ERROR matches, and nothing more happens.
			if ("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");

				if (fromUri == null
						|| fromUri.length() == 0
						|| !cacheMap.contains(fromUri)) return;

				final String toPath = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH");

				// The downloaded flag is set before the status changes, so the item is already
				// flagged downloaded by the time it becomes DOWNLOADED.
				cacheMap.setDownloaded(fromUri, true);
				cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

				// AUTOPLAY travels from startDownload through the downloader and back here, and is
				// passed on so the receiver of DOWNLOADED has it.
				final boolean autoplay = intent.getBooleanExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", false);

				// Broadcast with item info
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.DOWNLOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", fromUri);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TO_PATH", toPath);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", autoplay);
				sendBroadcast(bcIntent);
			}
			// Cancelled or failed
			else {
				if ("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
					final String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");

					if (fromUri == null
							|| fromUri.length() == 0
							|| !cacheMap.contains(fromUri)) return;

					// Unlike ERROR, a cancelled download sends no AudioCache broadcast of its own
					// here; only the status changes.
					cacheMap.setStatus(fromUri, CacheState.CANCELLED);
				}
				else if ("com.VallaNia.suratalkhafiterlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
					final String fromUri = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI");

					if (fromUri == null
							|| fromUri.length() == 0
							|| !cacheMap.contains(fromUri)) return;

					cacheMap.setStatus(fromUri, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.ERROR_MESSAGE");

					// The error text goes in ERROR_MESSAGE and the URI in FILE. Without any text,
					// broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.ERROR");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.ERROR_MESSAGE", errorMessage);
						bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILE", fromUri);
						sendBroadcast(bcIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each saver reply counts only when it names pendingSaveName. Replies for older or
			// other saves are ignored and leave the save marked in progress.
			final String action = intent.getAction();

			if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveName)) return;

				// Broadcast that we're finished saving the cache
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.SAVED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
				// The flags are cleared before the parked load starts; otherwise loadCache would
				// still see saveInProgress and park the load again.
				saveInProgress = false;
				pendingSaveName = "";

				// Is there a loading queued up?
				if (queuedLoadName != null && queuedLoadName.length() > 0) {
					loadCache(queuedLoadName);
					// Cleared here as well because loadCache may skip the name, for example when
					// it equals loadingFileName, and the parked name would otherwise linger.
					queuedLoadName = "";
				}
			}
			else if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed save ends like a successful one: the flags are reset and
				// any parked load still starts.
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveName)) return;
				// Broadcast that saving the cache was cancelled
				broadcastCancelled(filename);
				saveInProgress = false;
				pendingSaveName = "";
				// Is there a loading queued up?
				if (queuedLoadName != null && queuedLoadName.length() > 0) {
					loadCache(queuedLoadName);
					queuedLoadName = "";
				}
			}
			else if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveName)) return;
				// Broadcast that saving the cache failed
				broadcastError();
				saveInProgress = false;
				pendingSaveName = "";
				// Is there a loading queued up?
				if (queuedLoadName != null && queuedLoadName.length() > 0) {
					loadCache(queuedLoadName);
					queuedLoadName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Like the saver receiver, each loader reply counts only when it names the load in
			// flight.
			final String action = intent.getAction();

			if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Recording the file lets onDestroy save the map back to the same file.
					loadedFileName = filename;
					// The loaded map replaces the current one outright, so items and statuses held
					// before the load are no longer used. The new instance then gets the same
					// forwarding listener that onCreate installs.
					cacheMap = intent.getParcelableExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUDIO_CACHE");
					if (filename.equals(queuedLoadName)) {
						queuedLoadName = "";
					}
					cacheMap.setStatusListener(new CacheStore.StatusListener() {
						@Override
						public final void onStatusChanged(String key, CacheState status) {
							broadcastStatusChange(key, status);
							if (statusListener != null) {
								statusListener.onStatusChanged(key, status);
							}
						}
					});

					// Broadcast that we're finished loading the cache
					Intent bcIntent = new Intent();
					bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME", filename);
					sendBroadcast(bcIntent);
					loadInProgress = false;
					loadingFileName = "";
				}
			}
			else if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Broadcast that loading the cache was cancelled
					broadcastCancelled(filename);
					loadInProgress = false;
					loadingFileName = "";
				}
			}
			else if ("com.VallaNia.suratalkhafiterlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Broadcast that loading the cache failed
					broadcastError();
					loadInProgress = false;
					loadingFileName = "";
				}
			}
		}
	}

	/* Broadcasts */
	// Sends UI an "ERROR" message
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILE", "");
		sendBroadcast(intent);
	}

	// Sends UI an "CANCELLED" message
	final void broadcastCancelled(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.CANCELLED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILENAME", filename);
		sendBroadcast(bcIntent);
	}

	final void broadcastStatusChange(String fromUri, CacheState status) {
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.VallaNia.suratalkhafiterlengkap.AudioCache.broadcast.STATUS_CHANGE");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers must compare it against CacheState
		// names rather than ordinals.
		bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.STATUS", status.name());
		bcIntent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FILE", fromUri);
		sendBroadcast(bcIntent);
	}
}
