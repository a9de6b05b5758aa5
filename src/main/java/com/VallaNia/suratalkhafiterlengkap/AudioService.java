package com.VallaNia.suratalkhafiterlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Background player of the audio screen. It plays the items of a {@link Playlist} on a MediaPlayer: assets from the
 * app's assets, downloaded tracks from their cache file, and other remote or live tracks from their URL. The screen
 * binds to it (action START) and starts it with the play, pause, stop, previous and next actions; every change of
 * state is broadcast.
 */
public class AudioService extends Service {
	private static final String PACKAGE = "com.VallaNia.suratalkhafiterlengkap";
	private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	private static final String CACHE_DELETED = PACKAGE + ".AudioCache.broadcast.DELETED";

	/** State of the player, also kept in the playlist's playbackState. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Index that setPlaylist plays when autoplay is set. */
	public int startIndex;

	private Playlist playlist;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;

	/** The player of the current source; null while nothing is loaded. */
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;

	/** The item last handed to the player. */
	private AudioItem item;

	/** Cached file of each downloaded track, keyed by its normalized lower-case URI. */
	private final Map<String, String> cachedFiles = new HashMap<>();

	private final PlayerListener listener = new PlayerListener();

	/**
	 * Remembers where the cache put each track, and plays a track downloaded with autoplay.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
			String path = intent.getStringExtra(PACKAGE + ".extra.TO_PATH");

			if (uri == null) {
				return;
			}

			if (CACHE_DELETED.equals(intent.getAction())) {
				cachedFiles.remove(key(uri));
				return;
			}

			if (path != null) {
				cachedFiles.put(key(uri), path);
			}

			if (intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false) && playlist != null) {
				for (int index = 0; index < playlist.size(); index++) {
					if (key(uri).equals(key(playlist.getItemUri(index)))) {
						start(index);
						break;
					}
				}
			}
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction(CACHE_DELETED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		// RECEIVER_NOT_EXPORTED exists from TIRAMISU onward and limits delivery to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (ACTION_PLAY.equals(action)) {
				play(intent.getIntExtra(PACKAGE + ".extra.TRACK_INDEX", -1));

			} else if (ACTION_PAUSE.equals(action)) {
				pause();

			} else if (ACTION_STOP.equals(action)) {
				stop();

			} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
				playlist.moveToPrevious();
				start(playlist.getCurrentIndex());

			} else if (ACTION_NEXT.equals(action) && playlist != null
					&& playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				start(playlist.getCurrentIndex());
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		setState(PlaybackState.Stopped);

		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist to the service; with autoplay set, its item at startIndex starts playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		if (autoPlay && playlist != null) {
			play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** Whether the player is stopped with nothing prepared. */
	public boolean isIdle() {
		return state == PlaybackState.Stopped && !prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Whether the loaded source is a remote or live URL rather than an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Position in milliseconds, -1 while nothing is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in milliseconds, -1 while nothing is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Title of the current item (its name when it has none), or the "no track" text. */
	public String getTitle() {
		return item != null ? label(item) : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/**
	 * Seeks the prepared track and broadcasts the new position.
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Plays the playlist item at index; an invalid index means the current item, or the first in play order. A track
	 * already loaded is resumed when paused and left alone otherwise.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			index = playlist.getCurrentIndex();
		}

		if (!playlist.isValidIndex(index)) {
			/** From no current track, advance goes to the first in play order */
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}

		if (player != null && index == playlist.getCurrentIndex()
				&& AudioItem.isSame(playlist.getItem(index), item)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					// onPrepared starts it
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}

		start(index);
	}

	/**
	 * Loads the playlist item at index into a new player and prepares it; onPrepared starts it.
	 */
	private void start(int index) {
		AudioItem next = playlist.getItem(index);
		String path;
		String folder;
		AssetFileDescriptor descriptor;
		boolean changed;

		if (next == null) {
			return;
		}

		releasePlayer();

		changed = index != playlist.getCurrentIndex() || !AudioItem.isSame(next, item);

		item = next;
		playlist.setCurrentIndex(index);

		if (changed) {
			sendBroadcast(broadcast("TRACK_CHANGED"));
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(listener);
		player.setOnCompletionListener(listener);
		player.setOnErrorListener(listener);

		try {
			path = cachedFiles.get(key(next.name));

			if (next.isAsset()) {
				folder = playlist.folder;
				descriptor = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + next.name : next.name);

				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					descriptor.close();
				}

			} else if (path != null && new File(path).exists()) {
				player.setDataSource(path);

			} else {
				player.setDataSource(next.name);
				streaming = true;
			}

			setState(PlaybackState.Preparing);
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", label(next)));

			player.prepareAsync();

		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			if (state == PlaybackState.Playing) {
				player.pause();
			}

			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Releases the player and goes Stopped.
	 */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Stops, then broadcasts the error so the screen keeps its message after the Stopped state.
	 */
	private void fail() {
		AudioItem failed = item;

		stop();

		sendBroadcast(broadcast("ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, failed != null ? label(failed) : "")));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			playlist.playbackState = newState;
		}

		sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(PACKAGE + ".extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType)
				.putExtra(PACKAGE + ".extra.CURRENT_ITEM", item));
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(PACKAGE + ".broadcast." + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	private static String label(AudioItem item) {
		return item.title != null && item.title.length() > 0 ? item.title : item.name;
	}

	private static String key(String uri) {
		return AudioItem.normalizeUri(uri).toLowerCase(Locale.US);
	}

	/**
	 * Listens to the current player; calls from a released player are ignored.
	 */
	private final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp == player) {
				prepared = true;

				if (state == PlaybackState.Preparing) {
					mp.start();
					setState(PlaybackState.Playing);
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp == player) {
				/** The playlist applies the repeat and shuffle modes */
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
					start(playlist.getCurrentIndex());
				} else {
					stop();
				}
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				fail();
			}
			return true;
		}

	}

}
