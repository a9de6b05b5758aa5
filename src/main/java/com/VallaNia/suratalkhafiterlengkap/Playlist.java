package com.VallaNia.suratalkhafiterlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order and modes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC, MANUAL }

	/** Why the player moves on: a user request, or the end of the current track */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String category;
	public String language;
	public String className;
	/** Asset folder that the items' names are relative to (may be null) */
	public String folder;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public long timestamp;
	public List<AudioItem> items;
	/** Play order under SHUFFLE: a permutation of the item indices, or null */
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** -1 = no current track */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Rebuilds the playlist that a store has loaded (or was created with).
	 *
	 * @param store   A store after a finished {@link PlaylistStore#load}
	 * @param context The loading component (not needed to rebuild)
	 * @throws IllegalStateException When the store holds no playlist
	 */
	public Playlist(PlaylistStore store, Context context) {
		Playlist source = store.playlist;

		if (source == null) {
			throw new IllegalStateException("No playlist loaded");
		}
		id = source.id;
		name = source.name;
		title = source.title;
		description = source.description;
		author = source.author;
		category = source.category;
		language = source.language;
		className = source.className;
		folder = source.folder;
		loadMode = source.loadMode;
		shuffleMode = source.shuffleMode;
		repeatMode = source.repeatMode;
		timestamp = source.timestamp;
		items = source.items != null ? new ArrayList<>(source.items) : new ArrayList<AudioItem>();
		shuffleOrder = source.shuffleOrder != null ? new ArrayList<>(source.shuffleOrder) : null;
		currentIndex = source.currentIndex;
	}

	/**
	 * Checks the playlist manager's loaded playlist, if any: its current index must be valid or -1 and its
	 * shuffle order null or a permutation of all indices. An invalid index is cleared and an invalid order
	 * reshuffled.
	 *
	 * @return true when it was consistent (or there is none)
	 */
	public static boolean verify() {
		Playlist p = Audio150456_PlaylistManager.getLoadedPlaylist();
		boolean consistent = true;

		if (p != null) {
			if (p.currentIndex != -1 && !p.isValidIndex(p.currentIndex)) {
				p.currentIndex = -1;
				consistent = false;
			}
			if (p.shuffleOrder != null && !isPermutation(p.shuffleOrder, p.size())) {
				p.shuffle();
				consistent = false;
			}
		}
		return consistent;
	}

	/**
	 * @return true when the file {@code <simple class name of context>_playlist.json} is in the context's
	 *      files folder
	 */
	public static boolean hasSavedPlaylist(Context context) {
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * @return The item at index, or null when the index is invalid
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return The name (path or URL) of the item at index, or "" when there is none
	 */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);

		return item != null && item.name != null ? item.name : "";
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param index New current track; an invalid index means none (-1)
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * @return true when other is the same list (same id; an expanded copy keeps only the id), whatever its contents
	 */
	public boolean isEquivalentTo(Playlist other) {
		return other != null && EqualsUtil.equal(id, other.id);
	}

	/**
	 * Makes a new random shuffle order over all tracks.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>(size());

		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the previous track in play order. At the first track ALL_TRACKS wraps to the last;
	 * otherwise the first stays current. Without a current track the first in play order becomes current.
	 *
	 * @return false when there was no previous track (or no track at all)
	 */
	public boolean moveToPrevious() {
		int pos = positionOf(currentIndex);

		if (size() == 0) {
			return false;
		}
		if (pos > 0) {
			currentIndex = trackAt(pos - 1);
		} else if (pos == -1) {
			currentIndex = trackAt(0);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the next track in play order. A completed track under ONE_TRACK stays current. Past the last
	 * track ALL_TRACKS wraps to the first; otherwise the last stays current. Without a current track the
	 * first in play order becomes current.
	 *
	 * @return false when there was no next track (or no track at all)
	 */
	public boolean advance(AdvanceReason reason) {
		int pos = positionOf(currentIndex);

		if (size() == 0) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && pos != -1) {
			return true;
		}
		if (pos == -1 || pos < size() - 1) {
			currentIndex = trackAt(pos + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * @return The shuffle order under SHUFFLE (made anew when missing or not a permutation), else null
	 */
	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (shuffleOrder == null || !isPermutation(shuffleOrder, size())) {
			shuffle();
		}
		return shuffleOrder;
	}

	private int trackAt(int position) {
		List<Integer> order = playOrder();

		return order != null ? order.get(position) : position;
	}

	/**
	 * @return Position of a track in play order, -1 for an invalid index
	 */
	private int positionOf(int index) {
		List<Integer> order = playOrder();

		if (!isValidIndex(index)) {
			return -1;
		}
		return order != null ? order.indexOf(index) : index;
	}

	private static boolean isPermutation(List<Integer> order, int size) {
		boolean[] seen = new boolean[size];

		if (order.size() != size) {
			return false;
		}
		for (Integer i : order) {
			if (i == null || i < 0 || i >= size || seen[i]) {
				return false;
			}
			seen[i] = true;
		}
		return true;
	}

	/**
	 * Collects a playlist's fields and tracks, then makes the playlist. Its build can be cancelled from
	 * another thread.
	 */
	public static final class PlaylistBuilder {

		public enum BuildState { NOT_STARTED, INITIAL, RUNNING, CANCELLED, COMPLETE }

		public String id;
		public String name;
		public String title;
		public String description;
		public String author;
		public String category;
		public String language;
		public String className;
		public String folder;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public long timestamp;
		public List<AudioItem> items;
		public volatile BuildState buildState = BuildState.NOT_STARTED;

		/**
		 * A builder for a screen's playlist: name is the screen's simple class name, className its class name.
		 */
		public PlaylistBuilder(Context context) {
			this(null, context.getClass().getSimpleName());
			className = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one item per entry of the four parallel arrays, which must all have the same length (when they
		 * do not, no item is added). Stops when cancelled; otherwise ends COMPLETE with a new timestamp.
		 *
		 * @param types ItemType names
		 * @return This builder
		 * @throws IllegalArgumentException For a type that names no ItemType
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			AudioItem.AudioItemBuilder itemBuilder;

			if (!moveTo(BuildState.RUNNING)) {
				return this;
			}
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				if (items == null) {
					items = new ArrayList<>(files.length);
				}
				for (int ind = 0; ind < files.length; ind++) {
					if (buildState == BuildState.CANCELLED) {
						return this;
					}
					itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.itemType = AudioItem.ItemType.valueOf(types[ind]);
					itemBuilder.path = files[ind];
					itemBuilder.title = titles[ind];
					itemBuilder.description = descriptions[ind];
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			moveTo(BuildState.COMPLETE);
			return this;
		}

		/**
		 * @return A playlist with this builder's fields and a copy of its items (empty when none); under
		 *      SHUFFLE it gets a new shuffle order
		 */
		public Playlist build() {
			Playlist p = new Playlist();

			p.id = id;
			p.name = name;
			p.title = title;
			p.description = description;
			p.author = author;
			p.category = category;
			p.language = language;
			p.className = className;
			p.folder = folder;
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.timestamp = timestamp;
			p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public synchronized void cancel() {
			buildState = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return buildState == BuildState.CANCELLED;
		}

		/**
		 * Changes the state unless the build was cancelled, so a cancel from another thread is never lost.
		 */
		private synchronized boolean moveTo(BuildState state) {
			if (buildState == BuildState.CANCELLED) {
				return false;
			}
			buildState = state;
			return true;
		}
	}

	/**
	 * Saves a playlist as JSON, or loads one back; a load can be cancelled from another thread by setting
	 * {@link #state} to CANCELLED.
	 */
	public static final class PlaylistStore {

		public enum StoreState { NOT_STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

		public volatile StoreState state = StoreState.NOT_STARTED;
		/** The playlist's timestamp */
		public long timestamp;

		/** The playlist to save, or the one loaded */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
			timestamp = playlist.timestamp;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Loads a playlist from a private file. A cancel leaves state CANCELLED and loads nothing.
		 *
		 * @throws FileNotFoundException When the file is absent
		 * @throws IOException           When it cannot be read or holds no valid playlist (state FAILED)
		 */
		public void load(Context context, String fileName) throws IOException {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[8192];
			int count;

			if (!moveTo(StoreState.RUNNING)) {
				return;
			}
			try (InputStream in = context.openFileInput(fileName);
					Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				while ((count = reader.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, count);
				}
				Playlist loaded = fromJson(new JSONObject(text.toString()));

				if (loaded != null && moveTo(StoreState.FINISHED)) {
					playlist = loaded;
					timestamp = loaded.timestamp;
				}
			} catch (JSONException | RuntimeException e) {
				moveTo(StoreState.FAILED);
				throw new IOException("Unreadable playlist " + fileName, e);
			} catch (IOException e) {
				moveTo(StoreState.FAILED);
				throw e;
			}
		}

		/**
		 * Writes the playlist as UTF-8 JSON: its fields, modes, current index, shuffle order, timestamp and
		 * items (not its playback state).
		 */
		public void save(DataOutputStream out) throws IOException {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();

			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			try {
				json.put("id", nullable(playlist.id));
				json.put("name", nullable(playlist.name));
				json.put("title", nullable(playlist.title));
				json.put("description", nullable(playlist.description));
				json.put("author", nullable(playlist.author));
				json.put("category", nullable(playlist.category));
				json.put("language", nullable(playlist.language));
				json.put("className", nullable(playlist.className));
				json.put("folder", nullable(playlist.folder));
				json.put("loadMode", nullable(playlist.loadMode));
				json.put("shuffleMode", nullable(playlist.shuffleMode));
				json.put("repeatMode", nullable(playlist.repeatMode));
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				json.put("shuffleOrder", playlist.shuffleOrder != null ? new JSONArray(playlist.shuffleOrder)
						: JSONObject.NULL);
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject o = new JSONObject();

					o.put("name", nullable(item.name));
					o.put("title", nullable(item.title));
					o.put("album", nullable(item.album));
					o.put("artist", nullable(item.artist));
					o.put("year", nullable(item.year));
					o.put("description", nullable(item.description));
					o.put("source", nullable(item.source));
					array.put(o);
				}
				json.put("items", array);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * @return The playlist, or null when cancelled while reading its items
		 */
		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			JSONArray array = json.getJSONArray("items");
			JSONArray order = json.optJSONArray("shuffleOrder");

			p.id = string(json, "id");
			p.name = string(json, "name");
			p.title = string(json, "title");
			p.description = string(json, "description");
			p.author = string(json, "author");
			p.category = string(json, "category");
			p.language = string(json, "language");
			p.className = string(json, "className");
			p.folder = string(json, "folder");
			p.loadMode = constant(LoadMode.class, string(json, "loadMode"));
			p.shuffleMode = constant(ShuffleMode.class, string(json, "shuffleMode"));
			p.repeatMode = constant(RepeatMode.class, string(json, "repeatMode"));
			p.timestamp = json.getLong("timestamp");
			p.items = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);

				if (isCancelled()) {
					return null;
				}
				p.items.add(new AudioItem(string(o, "name"), string(o, "title"), string(o, "album"),
						string(o, "artist"), string(o, "year"), string(o, "description"),
						constant(AudioItem.ItemType.class, string(o, "source"))));
			}
			if (order != null) {
				p.shuffleOrder = new ArrayList<>(order.length());
				for (int i = 0; i < order.length(); i++) {
					p.shuffleOrder.add(order.getInt(i));
				}
			}
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		/**
		 * Changes the state unless the load was cancelled, so a cancel from another thread is never lost.
		 */
		private synchronized boolean moveTo(StoreState next) {
			if (state == StoreState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private static Object nullable(Object value) {
			return value == null ? JSONObject.NULL : value instanceof Enum ? ((Enum<?>)value).name() : value;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private static <E extends Enum<E>> E constant(Class<E> type, String name) {
			return name == null ? null : Enum.valueOf(type, name);
		}
	}
}
