package com.VallaNia.suratalkhafiterlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's server) and hands the
 * parsed StreamMetadata, or StreamMetadata.empty() on any failure, to a MetadataTaskHandler.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
	private static final int TIMEOUT_MILLISECS = 5000;

	/** The page is a line; more means the server sent something else, such as the stream */
	private static final int MAX_BYTES = 16384;

	/** Shoutcast servers answer /7.html only to browsers */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

	private final MetadataTaskHandler handler;

	public MetadataFetchTask(MetadataTaskHandler handler) {
		this.handler = handler;
	}

	@Override
	protected StreamMetadata doInBackground(String... streamUrl) {
		HttpURLConnection connection = null;
		StreamMetadata metadata = null;

		try {
			URL url = new URL(streamUrl[0]);

			connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")
					.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			connection.setRequestProperty("User-Agent", USER_AGENT);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;

				try (InputStream in = connection.getInputStream()) {
					while (page.size() < MAX_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
						page.write(buffer, 0, count);
					}
				}

				metadata = StreamMetadata.parse(page.toString("UTF-8"));
			}

		} catch (IOException | RuntimeException e) {
			// Unreachable server, bad URL or an unexpected answer: no status.
			metadata = null;

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return metadata != null ? metadata : StreamMetadata.empty();
	}

	@Override
	void deliver(StreamMetadata metadata) {
		handler.postResult(metadata);
	}
}
