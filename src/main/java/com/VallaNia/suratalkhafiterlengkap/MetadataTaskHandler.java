package com.VallaNia.suratalkhafiterlengkap;

/**
 * Receives a live stream's Shoutcast status from MetadataFetchTask, on the main thread.
 */
public interface MetadataTaskHandler {

	/**
	 * @param metadata The stream's status, or StreamMetadata.empty() when it could not be read
	 */
	void postResult(StreamMetadata metadata);
}
