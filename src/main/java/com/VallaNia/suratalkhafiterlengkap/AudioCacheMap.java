package com.VallaNia.suratalkhafiterlengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.VallaNia.suratalkhafiterlengkap.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The download cache: a map from a track's URI to its CacheItem, in the order the URIs came.
 * Setters create the item of an absent URI; every change of an item's state reaches the status
 * listener. It travels as a Parcelable, in the form that write stores (folder and items, not the
 * listener), to AudioCacheSaver and back from AudioCacheLoader, which store it with write and read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/** A shared empty map, never given a listener */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())), new AtomicBoolean());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final String cacheDir;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener listener;

	/**
	 * The map has no Context, so its folder is spelled out: the app's external cache folder.
	 */
	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.VallaNia.suratalkhafiterlengkap/cache/audio").getPath());
	}

	private AudioCacheMap(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/** The key's item, created when absent (a throw-away one for a null key) */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			if (key != null) {
				items.put(key, item);
			}
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return cacheDir;
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	@Override
	public synchronized void setItemStatus(String key, int progress, CacheState status) {
		obtain(key).progress = progress;
		setStatus(key, status);
	}

	/** Tells the listener when the state changes */
	@Override
	public synchronized void setStatus(String key, CacheState status) {
		CacheItem item = obtain(key);

		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public synchronized void setPath(String key, String path) {
		obtain(key).path = path != null? path : "";
	}

	@Override
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isSaved(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheState getStatus(String key) {
		return getItem(key).state;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).path;
	}

	@Override
	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * A file in the cache folder named by a hash of the URI, plus the URI's file extension if it
	 * has one.
	 */
	@Override
	public String generatePath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);

		return new File(cacheDir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
				+ (extension.length() > 0? "." + extension : "")).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			write(new DataOutputStream(bytes), new AtomicBoolean());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	/**
	 * Writes the map for AudioCacheSaver, checking cancelled before each item.
	 *
	 * @return false when cancelled stopped it
	 */
	synchronized boolean write(DataOutput out, AtomicBoolean cancelled) throws IOException {
		out.writeUTF(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (cancelled.get()) {
				return false;
			}
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
		return true;
	}

	/**
	 * Reads what write wrote, for AudioCacheLoader; stops early once cancelled is set. A download
	 * that was running when the map was written is queued again.
	 */
	static AudioCacheMap read(DataInput in, AtomicBoolean cancelled) throws IOException {
		AudioCacheMap map = new AudioCacheMap(in.readUTF());

		for (int count = in.readInt(); count > 0 && !cancelled.get(); count--) {
			CacheItem item = map.obtain(in.readUTF());
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.path = in.readUTF();
			if (item.state == CacheState.DOWNLOADING) {
				item.state = CacheState.QUEUED;
			}
		}
		return map;
	}
}
