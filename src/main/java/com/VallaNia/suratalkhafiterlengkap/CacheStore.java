package com.VallaNia.suratalkhafiterlengkap;

/**
 * The download cache seen by track URI (the key): each track's CacheItem, its state, downloaded
 * flag, play progress and file path. Implemented by AudioCacheMap and by AudioCacheService, which
 * hands every call to its map.
 */
public interface CacheStore {
	/** The item of the key, or CacheItem.empty() when the key is absent */
	CacheItem getItem(String key);

	/** The folder that holds the downloaded files */
	String getCacheFolder();

	void setStatusListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setItemStatus(String key, int progress, CacheItem.CacheState status);

	void setStatus(String key, CacheItem.CacheState status);

	void setPath(String key, String path);

	void setDownloaded(String key, boolean downloaded);

	boolean contains(String key);

	/** Whether the key is present and downloaded */
	boolean isSaved(String key);

	CacheItem.CacheState getStatus(String key);

	String getFilePath(String key);

	String getFileName(String key);

	/** A path in the cache folder for the key's download */
	String generatePath(String key);

	/**
	 * Told of every change of an item's state.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
