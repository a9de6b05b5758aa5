package com.VallaNia.suratalkhafiterlengkap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as a Shoutcast server gives it on its /7.html page.
 */
public final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** 1 when the stream is online, else 0 */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** kbit/s */
	public final int bitrate;

	private final String streamTitle;

	private StreamMetadata(int[] numbers, String streamTitle) {
		currentListeners = numbers[0];
		online = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.streamTitle = streamTitle;
	}

	/**
	 * @return The one instance that stands for "no status"
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * @return The song now playing, "" when none
	 */
	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Parses a /7.html page, whose body reads "current listeners,status,peak listeners,max
	 * listeners,unique listeners,bitrate,song title" (the title may hold commas).
	 *
	 * @param html The page
	 * @return The status, or null when the page is not of that form
	 */
	static StreamMetadata parse(String html) {
		Matcher matcher = BODY.matcher(html);

		if (!matcher.find()) {
			return null;
		}

		String[] fields = matcher.group(1).split(",", 7);
		int[] numbers = new int[6];

		if (fields.length < 7) {
			return null;
		}

		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}

		} catch (NumberFormatException e) {
			return null;
		}

		return new StreamMetadata(numbers, fields[6].trim());
	}
}
