package com.VallaNia.suratalkhafiterlengkap;

/**
 * Steps of loading, expanding and saving a playlist, as the playlist manager stores them by name.
 */
public enum LoadStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
