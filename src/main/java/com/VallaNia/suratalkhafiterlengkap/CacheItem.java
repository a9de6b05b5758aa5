package com.VallaNia.suratalkhafiterlengkap;

/**
 * One track's entry in the download cache.
 */
public class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	/** Whether the track's file has been downloaded to path */
	public boolean downloaded;

	public CacheState state = CacheState.NONE;

	/** Stored play position of the track */
	public int progress;

	public String path = "";

	/** The shared item in state NONE, standing for a track the cache does not hold; not to be changed */
	static CacheItem empty() {
		return EMPTY;
	}

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
}
