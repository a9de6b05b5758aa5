package com.VallaNia.suratalkhafiterlengkap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track; the constant names are the values of the track type arrays.
	 */
	public enum ItemType {
		FILE, WEB_FILE, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Builds an item from a track's entries in the playlist resource arrays.
	 */
	public static final class AudioItemBuilder {
		public String path;
		public String title;
		public String description;
		public ItemType itemType;

		/**
		 * @return A new item; album, artist and year are empty
		 */
		public AudioItem build() {
			return new AudioItem(path, title, "", "", "", description, itemType);
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}

	};

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", ItemType.FILE);

	/** Asset path relative to the playlist folder, or URL */
	public String name;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public ItemType source;

	AudioItem(String name, String title, String album, String artist, String year, String description,
			ItemType source) {
		this.name = name;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(Parcel in) {
		String type;

		name = in.readString();
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		description = in.readString();
		type = in.readString();
		source = type != null ? ItemType.valueOf(type) : null;
	}

	/**
	 * @return The shared item with every text empty
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * @return true for the same instance, or two items whose names are equal once normalized, ignoring case
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && normalizeUri(a.name).equalsIgnoreCase(normalizeUri(b.name)));
	}

	/**
	 * @return The trimmed URI with its scheme in lower case; "" for null
	 */
	public static String normalizeUri(String uri) {
		return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/**
	 * @return true for live streams, whose URL is worth showing and sharing
	 */
	public boolean shouldShowName() {
		return source != null && source.isLive();
	}

	/**
	 * @return true when the name is an http or https URL
	 */
	public boolean isDownloadable() {
		String lower = name != null ? name.trim().toLowerCase(Locale.ROOT) : "";

		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * @return true for a file item whose name is a path in the app's assets rather than a URL
	 */
	public boolean isAsset() {
		return source == ItemType.FILE && name != null && !name.contains("://");
	}

	@Override
	public boolean equals(Object o) {
		AudioItem other;

		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		other = (AudioItem)o;
		return EqualsUtil.equal(name, other.name) && EqualsUtil.equal(title, other.title)
				&& EqualsUtil.equal(album, other.album) && EqualsUtil.equal(artist, other.artist)
				&& EqualsUtil.equal(year, other.year) && EqualsUtil.equal(description, other.description)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, title, album, artist, year, description, source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(source != null ? source.name() : null);
	}
}
