package com.VallaNia.suratalkhafiterlengkap;

/**
 * Receives an audio track's tags from AssetDescriptorTask or RemoteInfoTask, on the main thread.
 */
public interface AudioTaskHandler {

	/**
	 * Called with the tags that were found; "" for each one missing, description null.
	 */
	void onMetadataLoaded(String title, String album, String artist, String year, String description);
}
