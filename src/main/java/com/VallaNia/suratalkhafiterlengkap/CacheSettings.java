package com.VallaNia.suratalkhafiterlengkap;

/**
 * Settings of the download cache. The fields hold the defaults (network use allowed, no
 * auto-caching) and may be changed, e.g. by tests.
 */
final class CacheSettings {
	static volatile boolean networkAllowed = true;
	static volatile boolean autoCacheEnabled = false;

	private CacheSettings() {
	}

	/** Whether the cache may download (and delete) files */
	static boolean isNetworkAllowed() {
		return networkAllowed;
	}

	/** Whether queued tracks are downloaded by themselves */
	static boolean isAutoCacheEnabled() {
		return autoCacheEnabled;
	}
}
