/*
 * Shows one fixed audio playlist as a list, plays it through a bound player service, and keeps the
 * list, seek bar, time texts and play, pause, shuffle and repeat controls in step with that
 * service. The playlist comes from one of two places: onCreate builds it from four parallel
 * string-array resources, or a separate playlist manager service loads, expands and saves it and
 * reports back through broadcasts that PlaylistManagerReceiver handles. The fields playlist,
 * audioService and cacheService are shared by the lifecycle methods, the receivers and the click
 * handlers. onStart binds both services and registers the receivers; onStop saves the playlist,
 * cancels the cache sync task, unbinds and unregisters. Context menu actions can set a track as a
 * system sound after a settings and then storage permission chain, share it, manage its cached
 * download, or open a track info dialog that background tasks fill.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the track selection and context menu
 * listener that refreshAdapter hands to PlaylistAdapter, so taps in the list land in
 * onTrackSelected and onTrackContextMenu.
 */
public class Audio150456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
	private static boolean featureFlag = true;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	static private AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	private CacheSyncState cacheSyncState;

	/**
	 * At most one sync task exists at a time. startCacheSync creates one only while this field is
	 * null, and only onStop cancels it and sets it back to null, so a finished task still blocks
	 * new ones until the next stop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info layout, inflated once in onCreateDialog(2). onPrepareDialog fills it,
	 * and onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;

	/** Scroll position of the track info dialog, kept across configuration changes */
	int trackInfoScrollY;

	/**
	 * This and the next four strings hold what the track info dialog shows. showTrackInfo or the
	 * metadata callback in onPrepareDialog fills them, and they are saved and restored with the
	 * instance state. A null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is up, and the task fetching
	 * it. The item is parcelled into the saved state so the fetch can start again after
	 * recreation. Both are cleared when the result arrives, when opening the asset fails, or when
	 * the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Saved and restored under its own key. A live item whose name equals this value gets no
	 * metadata fetch, and its info dialog opens with empty metadata.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * The last toolbar colour other than -1 received in onToolbarSwatchReady; it becomes the
	 * background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * Looked up lazily with findViewById. When both exist, updatePlayButtons shows exactly one of
	 * the two.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Cached views. onStop sets seekBar and trackTitleView back to null, and playTrackAt also
	 * clears trackTitleView, so the next lookup or title refresh starts fresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * The last text passed to setTrackTitleText. It is kept even when the view is missing, so it
	 * can be saved and shown again after recreation; the receivers compare it with the no_track
	 * string.
	 */
	private String statusText;

	/**
	 * Service objects taken from each binder's reference field when the connection arrives.
	 * audioService is set to null only in onDestroy, not on disconnect or unbind.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * True from the moment the cache service connects until onStop unbinds it or the connection
	 * drops.
	 */
	private boolean cacheBound;

	/**
	 * Stays -1 until onCreate resolves it with AppIcon.getIndex; both share actions use it for the
	 * app-name fallback text.
	 */
	int appIconIndex = -1;

	/**
	 * The displayed playlist, null until one is built or loaded. It can be built from resources in
	 * onCreate, replaced by the manager's loaded playlist on a broadcast, or replaced by the
	 * service's own instance when the two are equivalent.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Sound request carried across the permission dialogs, the settings screen and the permission
	 * callback. Codes 1, 2 and 3 stand for ringtone, notification and alarm sound, and -1 in both
	 * fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;

	/**
	 * Starting values for the two control colours. applyColorTheme overwrites both, first from
	 * onCreate and again from onToolbarSwatchReady.
	 */
	private int accentColor = 0xDFFFFFFF;

	private int primaryColor = 0xDFFFFFFF;

	/**
	 * The player connection callbacks set serviceBound. bindRequested stops onStart from binding a
	 * second time while a bind started there or in playTrackAt is still pending; onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/** Whether app can send ringtone to system */
	private boolean ringtoneEnabled = true;

	/** Whether app can send notification sound to system */
	private boolean notificationEnabled = true;

	/** Whether app can send alarm sound to system */
	private boolean alarmEnabled = true;

	/** Whether user can send song name to another app */
	private boolean shareEnabled = true;

	/** Whether the share action is shown in the options menu */
	private boolean shareMenuVisible = true;

	/**
	 * Whether currently showing track info dialog (used when restoring Activity state after screen rotation, and during
	 * dialog creation)
	 */
	boolean showingTrackInfo;

	/** Whether playback of the first track should start once the playlist and service are ready */
	private boolean playFromStartPending;

	/** Whether this activity currently has a retained non-configuration instance */
	private boolean retainedInstance;

	/**
	 * True when a saved playlist exists. It decides whether onRestart reloads or re-expands the
	 * playlist and whether onStop saves it, and it survives recreation in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * savePlaybackState stores its first completely visible position, and refreshAdapter scrolls
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * The refresh item of the options menu. It is null before the menu is created or when
	 * refreshNeeded is false; in that case showRefreshAction only records progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu then
	 * starts it. The value is saved with the instance state.
	 */
	private boolean progressPending;

	/**
	 * Whether the refresh item stays in the options menu; set whenever a saved playlist exists.
	 */
	private boolean refreshNeeded;

	/**
	 * The visibility the blink runnable applies next: true shows the current time, false hides it,
	 * and each run flips the value.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the track info code posts its dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Handle callback connection to player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the seek bar and the blinking state, then
		// reconciles the playlists. If the service holds an equivalent playlist, the activity
		// adopts the service's instance. If the service has none, it is given this one. If it
		// holds a different non-empty playlist, each side keeps its own.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder;

			binder = (ServiceBinder)service;
			audioService = (AudioService)binder.reference.get();

			serviceBound = true;

			// Pulls position, duration, title and button state from the service that has just
			// connected.
			updateSeekBar();

			/** Start blinking if paused */
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				/** Check whether service has playlist loaded */
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					/** Check whether service is playing same playlist as the one displayed by this activity */
					if (playlist.isEquivalentTo(servicePlaylist)) {
						/** Replace activity playlist with playlist being used by service */
						playlist = servicePlaylist;
						// After the swap, activity and service share one Playlist object, so index
						// and mode changes made by either are seen by both. Start index and auto
						// play are reset here the same way as everywhere this activity hands the
						// service a playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						/** Update playlist on adapter */
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {
					/** Service does not have playlist, so set it there */
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// playFromStartPending is consumed only when a playlist exists; otherwise it stays set
				// for refreshAdapter.
				if (playFromStartPending) {
					/** Start playback from first track */
					playTrackAt(0);

					playFromStartPending = false;
				}
			}

			// The indicators are drawn from the stored preferences rather than from the service,
			// so they match what the toggles will read.
			updateModeButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService still points at the old service object.
			serviceBound = false;
		}

	};

	/**
	 * Handle callback connection to cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Switches the cache service to this activity's cache file. If another file is loaded,
		// this file's name is queued and the loaded file is saved. If this file is already loaded,
		// the queue is cleared. If nothing is loaded, this file is loaded at once. The sync task
		// then starts if a playlist already exists.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.reference.get();

			cacheBound = true;

			AudioCacheService cache = cacheService;

			/** Switch the cache service over to this activity's cache file */
			if ("Audio150456_cache.dat".length() > 0) {
				if (cache.loadedFileName != null && cache.loadedFileName.length() != 0) {
					if (!"Audio150456_cache.dat".equals(cache.loadedFileName)) {
						cache.queuedLoadName = "Audio150456_cache.dat";
						cache.saveCache(cache.loadedFileName);

					} else {
						cache.queuedLoadName = "";
					}

				} else {
					cache.loadCache("Audio150456_cache.dat");
				}
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the bound flag and the sync state; the cacheService reference itself is kept.
			cacheBound = false;

			cacheSyncState = null;
		}
	};

	/**
	 * Blink timer used while playback is paused. startBlinking posts its runnable after its
	 * interval and marks it running; stopBlinking removes the posted runnable, clears the running
	 * flag and makes the time visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		/**
		 * Toggle visibility of the current time between invisible and visible.
		 */
		@Override
		public void run() {
			// Example: with blinkOn false the time is hidden and blinkOn becomes true, so the next
			// run shows it again. Nothing happens until the time view has been looked up.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}

	});

	/**
	 * Copies the position from the service into the seek bar and the current time text. While the
	 * service reports playing, it posts itself again on the seek bar one second later, so the
	 * chain ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		/** Update progress bar and time indicator. */
		@Override
		public void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();

					// A position of -1 goes to the seek bar unchanged, and the time text shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					/** Keep updating while playing */
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio150456.this.progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}

	};

	/**
	 * Build the "listening to" text for an item.
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year) name" from whichever parts are present and wraps the
		// result in the listening_to string. When there is no title, only the name is used; when
		// there is neither, the string gets an empty argument.
		String descr;
		String title;
		String album;
		String artist;
		String year;
		boolean showAlbum;
		boolean showArtist;
		boolean showYear;

		descr = "";

		if (item != null) {
			title = item.title;

			if (title == null || title.length() <= 0) {
				title = item.name;

				if (title != null && title.length() > 0) {
					descr = item.name;
				}

			} else {
				album = item.album;
				artist = item.artist;
				year = item.year;

				showAlbum = album != null && album.length() > 0;
				showArtist = artist != null && artist.length() > 0;
				showYear = year != null && year.length() > 0;

				descr = title;

				// Example: title T, no album, artist B and year Y give "T (B, Y)". A year alone
				// gives "T (Y)", and with none of the three no brackets are added.
				if (showAlbum || showArtist || showYear) {
					descr += " (";

					if (showAlbum) {
						descr += album;

						if (showArtist) {
							descr += ", " + artist;
						}

						if (showYear) {
							descr += ", " + year;
						}

					} else if (showArtist) {
						descr += artist;

						if (showYear) {
							descr += ", " + year;
						}

					} else if (showYear) {
						descr += year;
					}

					descr += ")";
				}

				// The name is added after a space only when the item says it should be shown, and
				// only on the path where a title exists.
				if (item.shouldShowName()) {
					if (descr.length() > 0) {
						descr += " ";
					}

					descr += item.name;
				}
			}
		}

		descr = this.getString(R.string.listening_to, descr);

		return descr;
	}

	/**
	 * Ask for the write file system permission, or set the sound directly when it is already granted.
	 *
	 * @param requestCode Request code passed to ActivityCompat.requestPermissions (1 = ringtone, 2 = notification
	 *                    sound, 3 = alarm sound)
	 * @param trackIndex  Playlist index of the track to save
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stores the request first, because the dialog listeners and onRequestPermissionsResult
		// read the fields later. If the permission is already granted, the sound is set at once
		// and the fields are cleared. If a rationale is needed, a confirm dialog asks first: OK
		// requests the permission, and Cancel or back clears the fields. Otherwise the permission
		// is requested directly. The request code doubles as the permission request code, so
		// onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
		String message;

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				message = this.getString(R.string.file_save_permission_request);

				this.showConfirmDialog(message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										/** Cancel operation */
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter, because the
										// click arrives later; both hold the same value unless
										// another request has overwritten the field.
										ActivityCompat.requestPermissions(Audio150456.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										/** Cancel operation */
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								/** Cancel operation */
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any
			// other code does nothing but still clears the pending request.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Load saved playlist. A PLAYLIST_LOADED broadcast is sent when the playlist has been loaded, a PLAYLIST_NOT_LOADED
	 * broadcast if it has to be expanded again.
	 */
	private void loadPlaylist(long maxAge) {
		// Passes the playlist file name and the maximum accepted age to the manager's LOAD action.
		// onCreate passes one day or 0, and onRestart passes one day.
		Intent intent;

		intent = new Intent("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.LOAD", null,
				this, Audio150456_PlaylistManager.class);

		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILENAME",
				"Audio150456_playlist.json");
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Updates track info dialog with metadata for an internet radio station.
	 *
	 * @param item     PlaylistItem for a radio station
	 * @param metadata Shoutcast metadata
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the pending fetch state at once, then posts the dialog work to the main-thread
		// handler so it runs on the UI thread, whatever thread delivers the metadata.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					String lineEnd;

					// Dismisses and discards the progress dialog, so a later request creates a new
					// one.
					removeDialog(3);

					// A reference comparison with the object StreamMetadata.empty() returns; a
					// different object with the same empty content still takes this branch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						lineEnd = System.getProperty("line.separator");

						/** Add shoutcast metadata to title */
						if (metadata.getStreamTitle().length() > 0) {
							// The stream's current title goes below the station title after a
							// blank line, for example "Station", two line separators, then "Song".
							trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline depending on whether the online
						// field is non-zero, then current and unique listeners, peak listeners,
						// maximum listeners and bitrate, each formatted through its own string
						// resource.
						trackInfoShoutcast = (metadata.online != 0
								? Audio150456.this.getString(R.string.metadata_status_online)
								: Audio150456.this.getString(R.string.metadata_status_offline)) + lineEnd +
								Audio150456.this.getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) + lineEnd +
								Audio150456.this.getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineEnd +
								Audio150456.this.getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineEnd +
								Audio150456.this.getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A radio station has no artist, album or year here, so those sections of the
					// dialog are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					Audio150456.this.showingTrackInfo = true;

					// The first showDialog(2) builds the dialog in onCreateDialog. Every call then
					// runs onPrepareDialog, which copies these fields into the views.
					Audio150456.this.showDialog(2);

					isNotLastBadStatusUrl(item.name);
				}

			});
		}
	}

	/**
	 * Update shuffle indicator.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps whatever icon is already set and tints it with the accent colour.
		// SEQUENTIAL and any other value reset the shuffle icon and tint it with the primary
		// colour.
		ImageButton shuffleButton;

		shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Change play mode (shuffle or sequential).
	 *
	 * @param shuffleMode Shuffle mode (sequential or shuffle)
	 * @param message     Message to display in Toast (may be null)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to the activity's playlist first and then to the service's. The mode
		// name is then stored under PLAYLIST_MODE, which loadShuffleMode reads on the next toggle,
		// and the indicator is redrawn.
		Playlist servicePlaylist;
		boolean orderCopied;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				/** Reuse this activity's shuffle order when it fits the service playlist */
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Copying keeps activity and service on the same order. Example: an activity
					// order of 10 entries fits a service playlist with 10 items, or with no items,
					// and is copied; against 12 items the service shuffles on its own instead.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					orderCopied = true;
				} else {
					orderCopied = false;
				}

				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(shuffleMode);

		prefs = getSharedPreferences("com.VallaNia.suratalkhafiterlengkap.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update repeat indicator.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		// OFF and any other value show the plain repeat icon in the primary colour. ONE_TRACK
		// shows the repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
		ImageView repeatButton;

		repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set repeat mode for current playlist.
	 *
	 * @param repeatMode All tracks, one track, or off
	 * @param message    Message to display in Toast (may be null)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Updates the service first, then the activity's playlist object, then the icon, then the
		// REPEAT_MODE preference that loadRepeatMode and the repeat button read back.
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);

		prefs = getSharedPreferences("com.VallaNia.suratalkhafiterlengkap.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a touch outside the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Update play and pause button.  Call after changing between playing and paused states.
	 *
	 * @param fromPlayingState Flag indicating whether this was called from playing state
	 */
	private void updatePlayButtons(boolean fromPlayingState) {
		// Pause shows only when the caller came from a playing state and the service holds this
		// playlist; otherwise play shows. Example: while another screen's playlist plays, the play
		// button stays visible here.
		boolean isPlaying;

		isPlaying = fromPlayingState && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);

			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);

			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check whether the cached copy of a track exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		// Returns false without a cache service or with a null or empty uri; otherwise it checks
		// for a file at the path the cache service gives for that uri.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Null never passes; any other name passes unless it equals lastBadStatusUrl.
	 */
	private boolean isNotLastBadStatusUrl(String url) {
		return url != null && !url.equals(lastBadStatusUrl);
	}

	/**
	 * Ask the user to allow this app to change system settings.
	 *
	 * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
	 * @param trackIndex  Playlist index of the track to save
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the request, then on OK opens the system write-settings screen for this package
		// with request code 50, and onActivityResult continues from there. Cancel or back clears
		// the pending request.
		String message;

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		message = this.getString(R.string.write_settings_permission_request);

		this.showConfirmDialog(message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								/** Cancel operation */
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent setPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								setPermissionIntent.setData(
										Uri.parse("package:com.VallaNia.suratalkhafiterlengkap"));

								Audio150456.this.startActivityForResult(setPermissionIntent, 50);
								break;

							default:
								/** Cancel operation */
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						/** Cancel operation */
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * Give the player service the new playlist, keeping the current track when the service plays an equivalent one.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the track the service is on. A service
		// with no playlist simply receives the new one. If the activity's current playlist is the
		// service's object, or equal to it field by field, no matching is done. Otherwise the new
		// playlist must be equivalent to the service's, or nothing happens at all. The service's
		// current index is kept when it still points at the service's current item; otherwise the
		// item is looked up in the new list, first by equality and then by name, ignoring case.
		Playlist servicePlaylist;
		Playlist current;
		boolean same;
		int index;
		AudioItem currentItem;
		String uri;
		int count;

		if (audioService != null && newPlaylist != null) {
			servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.verify();

				current = playlist;

				if (current == servicePlaylist) {
					same = true;

				} else if (current instanceof Playlist) {
					same = EqualsUtil.equal(servicePlaylist.id, current.id)
							&& EqualsUtil.equal(servicePlaylist.className, current.className)
							&& EqualsUtil.equal(servicePlaylist.loadMode, current.loadMode)
							&& EqualsUtil.equal(servicePlaylist.folder, current.folder)
							&& EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							&& EqualsUtil.equal(servicePlaylist.timestamp, current.timestamp)
							&& EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& EqualsUtil.equal(servicePlaylist.title, current.title)
							&& EqualsUtil.equal(servicePlaylist.items, current.items)
							&& EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);

				} else {
					same = false;
				}

				if (!same) {
					if (!servicePlaylist.isEquivalentTo(newPlaylist)) {
						// Returning here skips setPlaylist, so a service playing an unrelated
						// playlist keeps it.
						return;
					}

					index = servicePlaylist.getCurrentIndex();

					/** Find the track the service is playing in the new playlist */
					found: {
						// The labelled block leaves index unchanged when the service's own index
						// still points at its current item.
						if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								foundByItem: {
									if (newPlaylist.items != null && currentItem != null) {
										count = newPlaylist.items.size();

										for (index = 0; index < count; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break foundByItem;
											}
										}
									}

									index = -1;
								}

								// Second attempt, by name. Example: a current item named "b.mp3"
								// against new items named "a.mp3" and "B.MP3" gives index 1.
								if (index == -1) {
									uri = currentItem.name;

									if (newPlaylist.items != null && uri != null) {
										count = newPlaylist.items.size();

										for (index = 0; index < count; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).name)) {
												break found;
											}
										}
									}

									index = -1;
								}

							} else {
								index = -1;
							}
						}
					}

					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Carries the service's playback state over to the new object, whether or not the
				// lists matched.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Show a message, reusing one Toast.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Apply control colors from the toolbar theme.
	 *
	 * @param color Control color, or -1 to take it from the toolbar theme
	 */
	private void applyColorTheme(int color) {
		// With -1 the accent comes from the text colour of the toolbar theme; otherwise it is the
		// given colour. Primary is the theme's inactive variant of the accent, or the accent
		// itself when there is no toolbar theme. Play, pause, prev, next, the title and both time
		// texts use the accent. Shuffle and repeat start in the primary colour and are tinted
		// again by their update methods.
		int themeResId;

		if (color == -1) {
			themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}

		} else {
			accentColor = color;
		}

		primaryColor = accentColor;

		themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			primaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Setup audio to be set as ringtone, notification or alarm sound.
	 *
	 * @param index Playlist position of track
	 * @param type  Sound type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsSound(int index, int type) {
		// Runs only with mounted external storage, a playlist and a valid index. Live streams, and
		// ringtones on a device without telephony, are refused with a toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type, and its
		// RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
		AudioItem item;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					// getSoundTypeName throws for any other sound type.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();

					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set and display total playback time in UI.
	 *
	 * @param timeText Formatted time string
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Play selected track.
	 *
	 * @param index Playlist index of track to play
	 */
	private void playTrackAt(int index) {
		// Moves the current index of the activity's playlist and reads the item through the
		// adapter's playlist. Only when both the item and the player service exist does it hand
		// the playlist to the service and send the play action with the track index. Without a
		// player service, only the index moves.
		PlaylistAdapter adapter;
		AudioItem item;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter)recyclerView.getAdapter();

		item = null;

		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar copy the new track's
			// title from the service, because updateSeekBar sets the title only while this field
			// is null.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;

				// Binds with the same play intent; onServiceConnected refreshes the UI once the
				// service arrives.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Set and display current playback time in UI.
	 *
	 * @param timeText Formatted time string
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get localized sound type name.
	 *
	 * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return Localized text for the type
	 */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types have a name; any other value throws
		// IllegalArgumentException.
		String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;

			default:
				throw(new IllegalArgumentException("Invalid type: " + type));
		}

		return name;
	}

	/**
	 * Set and display current status text in UI.
	 *
	 * @param statusText Status text
	 */
	private void setTrackTitleText(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Expand the playlist from resources through the playlist manager.
	 */
	private void expandPlaylist() {
		// Seeds the manager with a playlist built only from the id, load mode, stored modes and
		// this class name. It then passes the four array ids and the file name, asks for a save
		// after expanding, and shows the refresh spinner. PlaylistManagerReceiver hides the
		// spinner on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		Intent intent;
		Playlist.PlaylistBuilder pb;

		intent = new Intent("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio150456_PlaylistManager.class);

		pb = new Playlist.PlaylistBuilder(this);

		// The same id as the playlist onCreate builds from resources.
		pb.id = "Audio150456/playlist_616736_417767_150456";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = loadShuffleMode();
		pb.repeatMode = loadRepeatMode();
		pb.className = this.getClass().getName();

		Audio150456_PlaylistManager.setLoadedPlaylist(pb.build());

		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio150456_track_files);
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio150456_track_titles);
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio150456_track_descriptions);
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio150456_track_types);

		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILENAME",
				"Audio150456_playlist.json");
		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Attach the current playlist to the list adapter, restore the list position and start playback if a refresh is
	 * pending.
	 */
	private void refreshAdapter() {
		// The first call creates the adapter with this activity as all its listeners; later calls
		// only swap the playlist in. The list then scrolls to the position savePlaybackState
		// stored. That position lives in the activity's own preferences, not in the shared file
		// that holds the modes.
		PlaylistAdapter adapter;
		SharedPreferences prefs;
		int listIndex;
		boolean sameAsService;

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));

			} else {
				adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A paused equivalent playlist is left paused. The flag is cleared whether or not
			// playback started, and nothing happens while no service is known.
			if (playFromStartPending && playlist != null && audioService != null) {
				sameAsService = playlist.isEquivalentTo(audioService.getPlaylist());

				/** Start playing if idle or (if a different playlist) paused */
				if (audioService.isIdle() || audioService.isPaused() && !sameAsService) {
					playTrackAt(0);
				}

				playFromStartPending = false;
			}

			// Also starts the cache sync when the cache service connected before the playlist
			// existed.
			startCacheSync();
		}
	}

	/**
	 * Load repeat mode.
	 *
	 * @return Stored repeat mode, or the playlist's or service's one
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// The stored name wins whenever a preferences object is returned; the playlist, service
		// and OFF fallbacks apply only without one. A stored string that is not a RepeatMode name
		// makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode;

		repeatMode = null;
		prefs = this.getSharedPreferences("com.VallaNia.suratalkhafiterlengkap.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Load shuffle mode.
	 *
	 * @return Stored shuffle mode, or the playlist's or service's one
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Same order as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default; an
		// unknown stored name makes valueOf throw here too.
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = null;
		prefs = this.getSharedPreferences("com.VallaNia.suratalkhafiterlengkap.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Save list position, player state and current track.
	 */
	private void savePlaybackState() {
		// Writes the first fully visible list position, or 0 when no item is fully visible. With a
		// playlist, it also writes the playlist's playback state name and current index.
		// Everything goes to the activity's own preferences, and nothing is written without a
		// layout manager.
		int listIndex;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares by equivalence, not identity, and ignores the playback state: it is true whenever
	 * the service holds a playlist equivalent to this one, even while stopped or paused.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isEquivalentTo(audioService.getPlaylist());
	}

	/**
	 * Check whether setting of system settings is enabled.  Always true before API 23.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Stop blinking and show the current time.
	 */
	private void stopBlinking() {
		// Nothing is stopped until the current time view has been looked up.
		BlinkTimer timer;

		if (blinkController != null && currentTimeView != null) {
			timer = blinkController;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telMan;

		telMan = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		/** Assume phone if telephony manager is null */
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Show/animate refresh action.  If not created yet, it sets a flag so it will start when created.
	 */
	private void showRefreshAction() {
		// Replaces the refresh item's view with the progress layout.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);

			progressPending = false;

		} else {
			progressPending = true;
		}
	}

	/**
	 * Hide/stop animation of refresh action
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressPending = false;
	}

	/**
	 * Reset seek bar and current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Update seek bar and times from audio service and activates progress runnable if playing.
	 */
	private void updateSeekBar() {
		// Always finds the seek bar again and enables it only while the service holds this
		// playlist. When the player is prepared, it copies duration, position and total time, plus
		// the title if the title view is not cached. While the service is playing, it posts
		// progressRunnable to keep updating. A user drag seeks the service only for this playlist,
		// but it always updates the time text.
		int total;
		int position;

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitleText(audioService.getTitle());
					}

					position = audioService.getPosition();

					// A position of -1 from the service shows as progress 0 and 0:00; a duration
					// of -1 likewise shows 0:00 as the total.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					total = audioService.getDuration();

					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));

					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updatePlayButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Save current playlist.
	 */
	private void savePlaylist() {
		// Places the current playlist in the manager's static slot, then sends SAVE with the file
		// name.
		Intent intent;

		intent = new Intent("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.action.SAVE", null,
				this, Audio150456_PlaylistManager.class);

		intent.putExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.FILENAME",
				"Audio150456_playlist.json");

		Audio150456_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Start blinking the current time, if not already blinking.
	 */
	private void startBlinking() {
		// The first toggle happens one interval after the call; a second call while the timer is
		// running does nothing.
		BlinkTimer timer;

		if (blinkController != null) {
			timer = blinkController;

			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * Start the cache sync task once the cache service and a playlist are there.
	 */
	private void startCacheSync() {
		// Needs both the cache service and a playlist. The cache connection and refreshAdapter
		// both call it, so the call from whichever becomes ready last starts the task.
		if (cacheService != null && playlist != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Both indicators follow the stored preferences.
	 */
	private void updateModeButtons() {
		updateShuffleButton(loadShuffleMode());
		updateRepeatButton(loadRepeatMode());
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's group id selects the action, and its item id carries the track index, which
		// onContextItemSelected reads back from getItemId. The ringtone entry also needs
		// telephony, and track info appears only when the item exists.
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				/** Track info */
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio150456_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** Returning from the write settings screen */
		if (requestCode == 50) {
			// With the setting now granted, the stored request moves on to the storage permission
			// step; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}

			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		RecyclerView.Adapter adapter;
		Playlist.RepeatMode curMode;

		if (v == null) {
			return;
		}

		// Play resends the current index, or 0 without a playlist. Prev and next go to the service
		// only when it holds this playlist; otherwise they just move the displayed playlist's
		// current track and redraw the list, without starting playback. Shuffle toggles from the
		// stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {
					/** Move the current track of the displayed playlist */
					playlist.moveToPrevious();

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {
					/** Move the current track of the displayed playlist */
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				/** Toggle shuffle mode */
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				/** Cycle repeat mode */
				curMode = loadRepeatMode();

				switch (curMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled;
		int trackIndex;
		Intent intent;
		AudioItem trackItem;
		String text;
		RecyclerView.Adapter adapter;

		// Item ids carry the track index set in onTrackContextMenu; -1 goes to the default
		// handling.
		trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					/** Set as ringtone */
					if (ringtoneEnabled) {
						// Changing a system sound needs the write settings permission first and
						// the storage permission second; request codes 1 to 3 later become the
						// ringtone, notification and alarm sound types.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					/** Set as notification sound */
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					/** Set as alarm sound */
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					/** Share */
					if (shareEnabled) {
						if (playlist != null) {
							trackItem = playlist.getItem(trackIndex);

							if (trackItem != null) {
								text = describeItem(trackItem);

								// Falls back to the app name only when the formatted text comes
								// out empty.
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to,
											AppIcon.getName(this, appIconIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					/** Track info */
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							trackItem.source.isLive();
							// onPrepareDialog(3) picks up pendingItem and starts the fetch.
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					/** Download and play */
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);

						// Only downloadable, non-live items are fetched. A bound cache service is
						// called directly; otherwise a DOWNLOAD intent carrying the uri and
						// AUTOPLAY true starts the cache service.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.name, false, true);

							} else {
								intent = new Intent("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", trackItem.name);
								intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", true);

								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					/** Download without playing */
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);

						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.name, false, false);
								// This break leaves the switch, so the intent below is sent only
								// when no cache service is bound.
								break;
							}

							intent = new Intent("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", trackItem.name);
							intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
					break;

				case 13:
					/** Cancel download */
					if (playlist != null && cacheService != null) {
						trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							AudioCacheService cache = cacheService;
							String uri = trackItem.name;

							if (cache.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.CacheState state = cache.cacheMap.getStatus(uri);

								// Only a download in progress is cancelled, through
								// FileDownloader's CANCEL action sent from the cache service's
								// context.
								if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
									intent = new Intent(
											"com.VallaNia.suratalkhafiterlengkap.FileDownloader.action.CANCEL",
											null, cache.getApplicationContext(), FileDownloader.class);

									intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", uri);

									cache.startService(intent);
								}
							}
						}
					}
					break;

				case 14:
					playTrackAt(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					/** Pause selected track */
					if (audioService != null && playlist != null
							&& playlist.isEquivalentTo(audioService.getPlaylist())
							&& playlist.isCurrentTrack(trackIndex)) {
						// Pause and stop act only on the track that is current in the service's
						// equivalent playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					/** Stop selected track */
					if (audioService != null && playlist != null
							&& playlist.isEquivalentTo(audioService.getPlaylist())
							&& playlist.isCurrentTrack(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					/** Seek to beginning */
					if (audioService != null && playlist != null) {
						boolean changed;

						// On the current track, the service seeks to 0 and the cached progress is
						// reset. On any other track, only the cached progress is reset, which
						// needs the cache service. The list is redrawn when either happened.
						if (playlist.isEquivalentTo(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}

							changed = true;

						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);

							changed = true;

						} else {
							changed = false;
						}

						if (changed) {
							adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					/** Delete cached file */
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(trackItem.name);
								// Same pattern as the downloads: a direct call when the cache
								// service is bound, a DELETE intent otherwise.
								break;
							}

							intent = new Intent("com.VallaNia.suratalkhafiterlengkap.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.FROM_URI", trackItem.name);

							startService(intent);
						}
					}
					break;

				default:
					// Unknown groups return the superclass result directly, without setting
					// isHandled.
					return super.onContextItemSelected(item);
			}

			isHandled = true;

		} else {
			isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * Sets up the controls and the list and restores the dialog and refresh state. It then does
	 * one of three things: asks the manager to load a saved playlist, builds one from the resource
	 * arrays, or, while the manager is still loading, waits for its broadcast. Colours start from
	 * the theme until onToolbarSwatchReady supplies others.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean hasTrackInfoDialog;
		Playlist.PlaylistBuilder pb;
		Resources res;
		String[] filePaths;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		int count;
		int ind;
		AudioItem.ItemType itemType;
		AudioItem.AudioItemBuilder itemBuilder;
		AudioItem item;
		ViewStub musicControls;
		ImageButton button;
		Display defaultDisplay;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio150456_activity_title);

		musicControls = findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id its layout gives it.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		button = findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconIndex == -1) {
			appIconIndex = AppIcon.getIndex(this);
		}

		/** Restore track info and refresh state */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// Either a fetch still pending or a dialog still showing counts as an open track info
			// dialog.
			hasTrackInfoDialog = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			/** Deferred refresh */
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			hasTrackInfoDialog = false;
		}

		playFromStartPending = false;

		// A playlist is loaded or built here only when the manager is not already loading one.
		if (!Audio150456_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);

			if (playlistExpandable) {
				// Keeps the refresh action in the options menu.
				refreshNeeded = true;

				/** Accept a saved playlist up to a day old unless track info is being shown */
				loadPlaylist(!showingTrackInfo && !hasTrackInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {
				/** Build the playlist from resources */
				pb = new Playlist.PlaylistBuilder(this);

				pb.id = "Audio150456/playlist_616736_417767_150456";
				pb.buildState = Playlist.PlaylistBuilder.BuildState.INITIAL;

				res = this.getResources();
				filePaths = res.getStringArray(R.array.Audio150456_track_files);
				titles = res.getStringArray(R.array.Audio150456_track_titles);
				descriptions = res.getStringArray(R.array.Audio150456_track_descriptions);
				trackTypes = res.getStringArray(R.array.Audio150456_track_types);

				pb.items = null;
				pb.buildState = Playlist.PlaylistBuilder.BuildState.INITIAL;

				build: {
					// The four arrays must all be non-null and of equal length; otherwise items
					// stay null, but the build still completes with a timestamp. Example: 12
					// files, titles and descriptions with only 11 types leave the playlist without
					// items.
					if (filePaths != null && titles != null && descriptions != null && trackTypes != null &&
							filePaths.length == titles.length &&
							filePaths.length == descriptions.length &&
							filePaths.length == trackTypes.length) {
						pb.items = new ArrayList<>(filePaths.length);

						count = filePaths.length;

						for (ind = 0; ind < count; ind++) {
							/** Stop building the playlist if the operation was cancelled */
							if (pb.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
								// Leaving the block here skips the timestamp and the COMPLETE
								// state.
								break build;
							}

							// Each type string must name an AudioItem.ItemType constant, or
							// valueOf throws.
							itemType = AudioItem.ItemType.valueOf(trackTypes[ind]);

							itemBuilder = new AudioItem.AudioItemBuilder();

							itemBuilder.path = filePaths[ind];
							itemBuilder.title = titles[ind];
							itemBuilder.description = descriptions[ind];
							itemBuilder.itemType = itemType;

							item = itemBuilder.build();

							pb.items.add(item);
						}
					}

					pb.timestamp = System.currentTimeMillis();
					pb.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
				}

				pb.loadMode = Playlist.LoadMode.AUTOMATIC;
				pb.shuffleMode = loadShuffleMode();
				pb.repeatMode = loadRepeatMode();
				pb.className = this.getClass().getName();

				playlist = pb.build();

				// The service may not be bound yet; onServiceConnected reconciles the playlists
				// when it arrives.
				refreshAdapter();
			}

		} else {
			// While the manager loads, no playlist is built here. A fresh start derives the flags
			// again from the saved file, a recreation keeps the values read from the bundle, and
			// the spinner shows if the manager is busy.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}

			if (Audio150456_PlaylistManager.isBusy(this)) {
				showRefreshAction();
			}
		}

		/** Volume keys control media volume */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/** Display advertisement */
		AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

		defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		ProgressDialog progressDialog;

		// Dialog 2 is built once and filled again by onPrepareDialog; OK and cancel clear
		// showingTrackInfo so it is saved as closed. Dialog 3 is the indeterminate progress dialog
		// shown while a fetch runs. Cancelling it cancels the task, clears the pending fields and
		// removes the dialog, but only when a task is pending.
		switch (id) {
			case 2:
				/** Track info dialog */
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				}).create();
				break;

			case 3:
				/** Progress dialog while track info is fetched */
				progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);

							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}

				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		MenuItem item;

		// The share item is either pinned to the toolbar with its icon or removed, depending on
		// shareMenuVisible. The refresh item is kept and remembered only when refreshNeeded is
		// set, and a spinner requested earlier starts now.
		inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			/** Start animation if a refresh is still running */
			if (progressPending) {
				showRefreshAction();
			}

		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending track info task and drops the pending item and the service reference.
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		String text;
		String title;
		Intent intent;
		AudioItem currentItem;

		// goto_current_track only shows a toast. Refresh saves the list position before expanding
		// again, so refreshAdapter can scroll back. Share prefers the prepared service's title,
		// skipping a title equal to the no_track string, whichever playlist the service plays, and
		// adds the item name when it should be shown. Without that, it describes the playlist's
		// current item, and with no text at all it uses the app name.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				isHandled = true;
				break;

			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				isHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					isHandled = true;
					break;
				}

				isHandled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					isHandled = true;
					break;
				}

				isHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					isHandled = true;
					break;
				}

				isHandled = false;
				break;

			case R.id.share:
				text = "";

				if (audioService != null && audioService.isPrepared()) {
					/** Share title of the track being played */
					title = audioService.getTitle();

					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.shouldShowName()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.name;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					/** Share current item of the playlist */
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppIcon.getName(this, appIconIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				isHandled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				isHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				isHandled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				isHandled = true;
				break;

			default:
				isHandled = false;
				break;
		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and current track are written on every pause; refreshAdapter reads the
		// position back.
		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * For dialog 2, and only while showingTrackInfo is set, the views are filled from the
	 * trackInfo fields. Artist, album, year, stream info and description each have a heading, a
	 * line view and a text, shown together when the value is non-empty and hidden together
	 * otherwise. For dialog 3, a fetch for pendingItem starts: stream metadata for live items, an
	 * asset descriptor task for assets, and a remote info task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AudioItem item;

		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);

					} else {
						// An empty title shows the track_has_no_title string.
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted to the scroll view, so the saved position is applied after
							// the current layout pass.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}

				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			item = pendingItem;

			// With no pending item there is nothing to fetch, and the progress dialog is removed
			// after this call has finished.
			if (item != null) {
				final AudioItem requestedItem = item;

				// Live streams fetch metadata only when the name is non-null and differs from
				// lastBadStatusUrl; otherwise the info dialog opens with empty metadata.
				if (item.source.isLive()) {
					/** Fetch stream metadata */
					if (isNotLastBadStatusUrl(item.name)) {
						pendingItem = item;

						// The result reaches showTrackInfo, which posts the dialog change to the
						// handler.
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataTaskHandler() {

							public void postResult(StreamMetadata metadata) {
								showTrackInfo(requestedItem, metadata);
							}

						});

						pendingTask = metadataTask;

						metadataTask.execute(new String[]{item.name});

					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}

				} else {
					pendingItem = item;

					AudioTaskHandler callback = new AudioTaskHandler() {

						public void onMetadataLoaded(String title, String album, String artist, String year,
								String description) {
							// Clears the fetch state, drops the progress dialog and shows dialog 2
							// with the loaded tags; the stream info stays blank for non-live
							// items.
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);

							trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = description;

							trackInfoScrollY = 0;

							showingTrackInfo = true;

							showDialog(2);
						}

					};

					if (item.isAsset()) {
						AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);

						pendingTask = assetTask;

						try {
							String assetName = item.name;
							// A request restored after a rotation may come before the playlist.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and name "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3" from the asset root.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName
									: assetName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// progress dialog is removed, so no info dialog appears.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								// Posted, so the removal happens after this showDialog(3) call has
								// returned.
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
									}

								});
							}
						}

					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);

						pendingTask = remoteTask;

						remoteTask.execute(new String[]{item.name});
					}
				}

			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		int resId;
		Playlist.RepeatMode repeatMode;

		// Checks the submenu entry that matches the stored shuffle mode and the one that matches
		// the stored repeat mode; any other repeat value checks repeat off.
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				/** Show current shuffle mode as checked */
				resId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				item = subMenu.findItem(resId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				/** Show current repeat mode as checked */
				repeatMode = loadRepeatMode();

				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(resId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result counts. Codes other than 1 to 3 go to the superclass, and
		// the pending request is cleared in every case, including denial.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		LoadStatus status;

		super.onRestart();

		// Acts only for a playlist kept in a file: an EXPANDED status expands again, SAVED reloads
		// with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resume();

			status = Audio150456_PlaylistManager.readStatus(this);

			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a retained instance exists; onPause clears the flag again.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scrollView;

		// The keys written here are the ones onCreate reads back. The scroll position is taken
		// from the live dialog only while it is showing; otherwise the key is not written, and
		// onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		/** Pending "get track info" request */
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadStatusUrl);

		/** Currently showing track info dialog */
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		/** Store scroll position of track info dialog */
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		/** Track info values */
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		/** Deferred refresh */
		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		IntentFilter intentFilter;
		Intent intent;

		// Binds the player service with the START action and player type 0, and binds the cache
		// service, each unless already bound; BIND_AUTO_CREATE creates a service that is not
		// running. Receivers are registered only while their fields are null, so repeated starts
		// never register them twice; onStop unregisters them and sets the fields back to null.
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		/** Bind to the player service */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			intent = new Intent("com.VallaNia.suratalkhafiterlengkap.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.VallaNia.suratalkhafiterlengkap.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		/** Bind to the cache service */
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/** Register receivers */
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.VallaNia.suratalkhafiterlengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.VallaNia.suratalkhafiterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.VallaNia.suratalkhafiterlengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.VallaNia.suratalkhafiterlengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.VallaNia.suratalkhafiterlengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter(
					"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs before any new connection arrives, using audioService if a reference from an
		// earlier binding remains.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves the playlist file unless the manager is already saving it. It then stops the sync
		// task, unbinds both services, unregisters the three receivers, drops the cached views and
		// hides the spinner; audioService keeps its reference.
		super.onStop();

		/** Save expandable playlist unless the manager is already saving it */
		if (playlistExpandable && !Audio150456_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		/** Unbind from player service */
		if (serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;

			bindRequested = false;
		}

		/** Unbind from cache service */
		if (cacheBound) {
			unbindService(cacheConnection);

			cacheBound = false;
		}

		/** Unregister receivers */
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Update toolbar and control colors.
	 *
	 * @param toolbarColor Main toolbar color
	 * @param pageColor    Control color
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int pageColor) {
		// A toolbar colour of -1 leaves the control bar background as it is. pageColor goes to
		// applyColorTheme, where -1 again means theme colours.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			/** Set controls background color to match toolbar */
			LinearLayout mediaLayout = findViewById(R.id.music_controls);

			if (mediaLayout != null) {
				mediaLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColorTheme(pageColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if (!"com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.VallaNia.suratalkhafiterlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both install the manager's playlist with the stored modes, match it
		 * to the service and refresh the list and indicators. They then give it to the service
		 * when the service had no playlist or an equivalent one. LOADED also saves the playlist
		 * back and refreshes the seek bar and blinking; EXPANDED hides the spinner. NOT_LOADED
		 * starts an expansion, and SAVED is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean sameAsService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist pl;
			String extra;
			LoadStatus status;

			action = intent.getAction();

			if ("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist. Example: a service with no playlist gives true, and no
				// service at all gives false.
				sameAsService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isEquivalentTo(playlist));

				// The stored modes override whatever the loaded file carried.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				pl = Audio150456_PlaylistManager.getLoadedPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();

					updateModeButtons();

					savePlaylist();

					// sameAsService can only be true when audioService is non-null.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();

			} else if ("com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				sameAsService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isEquivalentTo(playlist));

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				pl = Audio150456_PlaylistManager.getLoadedPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();

					updateModeButtons();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();

			} else if (!"com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must name a LoadStatus constant; only ERROR_EXPANDING acts, by
				// hiding the spinner.
				extra = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.STATUS");

				if (extra != null) {
					status = LoadStatus.valueOf(extra);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives broadcasts from the audio service.  Only updates the UI if this activity's playlist is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * STATE_CHANGED expects a STATE extra naming a PlaybackState. Preparing shows the pause
		 * button, clears progress and loads the title. Stopped resets progress, shows play and
		 * clears the title unless it is the no_track text. Playing restarts the seek bar updates.
		 * Paused shows play and starts blinking. The list is redrawn after every state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			int progress;
			String extra;
			AudioService.PlaybackState state;
			int playerType;
			RecyclerView.Adapter adapter;

			action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.VallaNia.suratalkhafiterlengkap.broadcast.STATE_CHANGED".equals(action)) {
					extra = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.STATE");
					playerType = intent.getIntExtra("com.VallaNia.suratalkhafiterlengkap.extra.PLAYER_TYPE", 0);

					state = AudioService.PlaybackState.valueOf(extra);

					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getTitle());
							}

							// Passing true counts as a playing state, so the pause button shows
							// while the track is preparing.
							updatePlayButtons(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						case Stopped:
							resetProgress();

							updatePlayButtons(false);

							stopBlinking();

							if (statusText != null && !statusText.equals(Audio150456.this.getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;

						case Playing:
							/** Update seekbar and start progress updates */
							updateSeekBar();

							updatePlayButtons(true);

							stopBlinking();
							break;

						case Paused:
							updatePlayButtons(false);

							startBlinking();
							break;

						default:
							break;
					}

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.VallaNia.suratalkhafiterlengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						progress = intent.getIntExtra("com.VallaNia.suratalkhafiterlengkap.extra.SEEK_POSITION", 0);

						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}

				} else if ("com.VallaNia.suratalkhafiterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					extra = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string. Non-empty text is replaced by an
					// empty string when the service is stopped and the title is not already
					// no_track.
					if (extra == null || extra.length() == 0) {
						extra = Audio150456.this.getString(R.string.no_track);

					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(Audio150456.this.getString(R.string.no_track))) {
						/** Clear the title once playback has stopped */
						extra = "";
					}

					setTrackTitleText(extra);

				} else if (!"com.VallaNia.suratalkhafiterlengkap.broadcast.TRACK_CHANGED".equals(action)
						&& "com.VallaNia.suratalkhafiterlengkap.broadcast.ERROR".equals(action)) {
					// ERROR shows the ERROR_MESSAGE extra in place of the title; TRACK_CHANGED
					// falls through with no action.
					extra = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.ERROR_MESSAGE");

					if (extra != null) {
						setTrackTitleText(extra);
					}
				}
			}
		}

	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist, the services and
		 * cachedFileExists through it on the background thread.
		 */
		Audio150456 owner;

		/**
		 * Walks the playlist and stops early when cancelled. For every item, the downloaded flag
		 * is cleared when storage is unavailable or the file is gone. With a player service, three
		 * more steps apply: queued items start downloading when auto caching is on, items marked
		 * playing or streaming that are not the service's current item are set to STOPPED, and the
		 * current item is set to STREAMING, PLAYING or PAUSED from the service. Returns whether
		 * any status changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified;
			boolean storageAvailable;
			boolean autoCacheEnabled;
			boolean samePlaylist;
			boolean isCurrent;
			AudioItem currentItem;
			AudioItem playlistItem;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			String externalStorageState;
			String uri;
			int count;
			int indItem;

			modified = false;

			if (owner.playlist != null && owner.cacheService != null) {
				externalStorageState = Environment.getExternalStorageState();

				storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

				autoCacheEnabled = CacheSettings.isAutoCacheEnabled();

				if (owner.audioService != null) {
					samePlaylist = owner.playlist.isEquivalentTo(owner.audioService.getPlaylist());

					if (samePlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						// Every use of isCurrent below is paired with samePlaylist, so this empty
						// item never makes an item current.
						currentItem = AudioItem.empty();
					}

					count = owner.playlist.size();

					modified = false;

					for (indItem = 0; indItem < count && !isCancelled(); indItem++) {
						playlistItem = owner.playlist.getItem(indItem);

						if (playlistItem != null) {
							uri = playlistItem.name;

							if (currentItem != null && playlistItem.name != null && currentItem.name != null) {
								// Both names are normalised and compared ignoring case, so letter
								// case and whatever the normaliser removes do not matter.
								isCurrent = AudioItem.normalizeUri(playlistItem.name).equalsIgnoreCase(
										AudioItem.normalizeUri(currentItem.name));
							} else {
								isCurrent = false;
							}

							if (owner.cacheService.contains(uri)) {
								cacheItem = owner.cacheService.getItem(uri);

								/** Check whether downloaded file still exists */
								if (cacheItem.downloaded && !(storageAvailable && owner.cachedFileExists(uri))) {
									owner.cacheService.setDownloaded(uri, false);

									modified = true;
								}

								cacheState = cacheItem.state;

								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
										owner.cacheService.startDownload(playlistItem.name, false, false);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

									modified = true;
								}
							}

							// The current item's status is written on every run while it plays or
							// is paused, so modified is true and the list is redrawn each time.
							if (samePlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

										modified = true;

									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

										modified = true;
									}

								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									modified = true;
								}
							}
						}
					}

				} else {
					count = owner.playlist.size();

					modified = false;

					for (indItem = 0; indItem < count && !isCancelled(); indItem++) {
						playlistItem = owner.playlist.getItem(indItem);

						if (playlistItem != null) {
							uri = playlistItem.name;

							/** Check whether downloaded file still exists */
							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
									&& !(storageAvailable && owner.cachedFileExists(uri))) {
								owner.cacheService.setDownloaded(uri, false);

								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only when something changed and the
			// task was not cancelled.
			Boolean modified = (Boolean)result;

			if (!isCancelled() && modified && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
