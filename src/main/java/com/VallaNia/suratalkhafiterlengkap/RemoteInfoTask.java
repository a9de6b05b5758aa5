/*
 * Gives the shared AudioTask a URL source: the base task reads and delivers the tags, and this
 * class only points the retriever at the web address.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a web track's tags from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask.AudioTask<String> {

	public RemoteInfoTask(AudioTaskHandler handler) {
		super(handler);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
