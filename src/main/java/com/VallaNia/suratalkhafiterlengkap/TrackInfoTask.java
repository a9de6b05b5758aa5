package com.VallaNia.suratalkhafiterlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch a track's info for the track info dialog. The result is
 * handed on on the main thread, and only when the task was not cancelled.
 *
 * @param <P> What the task reads: an asset descriptor or a URL
 * @param <R> What it hands on
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Hands the result on; runs on the main thread.
	 *
	 * @param result The task's result
	 */
	abstract void deliver(R result);

	@Override
	protected final void onPostExecute(R result) {
		if (!isCancelled()) {
			deliver(result);
		}
	}

	/**
	 * Reads an audio file's title, album, artist and year with MediaMetadataRetriever and hands
	 * them to an AudioTaskHandler ("" for each one missing, all "" on failure). The retriever has
	 * no description, so that is null.
	 */
	abstract static class AudioTask<P> extends TrackInfoTask<P, String[]> {
		private final AudioTaskHandler handler;

		AudioTask(AudioTaskHandler handler) {
			this.handler = handler;
		}

		/**
		 * Points the retriever at the source.
		 */
		abstract void setSource(MediaMetadataRetriever retriever, P source);

		@SafeVarargs
		@Override
		protected final String[] doInBackground(P... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			String[] tags = new String[4];

			try {
				setSource(retriever, sources[0]);

				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (year == null) {
					// A date such as "20080101T000000.000Z" gives its year.
					year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
					if (year != null && year.matches("\\d{4}.*")) {
						year = year.substring(0, 4);
					}
				}

				tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				tags[3] = year;

			} catch (RuntimeException e) {
				// An unreadable source: the dialog shows no tags.
				tags = new String[4];

			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					// Nothing left to free.
				}
			}

			for (int i = 0; i < tags.length; i++) {
				if (tags[i] == null) {
					tags[i] = "";
				}
			}

			return tags;
		}

		@Override
		final void deliver(String[] tags) {
			handler.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3], null);
		}
	}
}
