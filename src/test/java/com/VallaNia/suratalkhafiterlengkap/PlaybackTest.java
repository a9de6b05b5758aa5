/*
 * Drives the Audio150456 screen and AudioService together under Robolectric, with ServiceHost
 * delivering started intents and running the main looper. setUp makes every asset-backed
 * MediaPlayer source resolve to a key built from its file offset, and gives each source a duration
 * of 1000 ms. Idling the looper for that long therefore completes a track. Tests act either
 * through the screen's views or by sending play and previous intents straight to the service. They
 * then read the outcome from the service's state and from the playlist's current index.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Playback: the screen's controls and modes, the service's repeat and previous rules, unplayable sources. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Package prefix shared by the preferences file name and the track-index extra key.
	 */
	private static final String P = "com.VallaNia.suratalkhafiterlengkap";
	private ServiceHost host;
	private AudioService service;

	@Before
	public void setUp() {
		// Robolectric names a descriptor-backed source by this transform. Keying it as "asset@"
		// plus the start offset lets source() build the same key for a chosen asset and attach
		// errors to exactly that track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Duration 1000 ms with no preparation delay. complete() relies on this value.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		host = new ServiceHost();
		// ServiceHost already created this instance and registered its binder, so the tests
		// inspect the very service the screen binds to.
		service = host.service(AudioService.class);
	}

	@Test
	public void tappedRowPlaysThenScreenPausesAndPlaysNext() {
		Audio150456 activity = launch();
		row(activity, 0).performClick();
		assertEquals(0, playing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Low Tone", text(activity, R.id.track_title));
		activity.findViewById(R.id.pause).performClick();
		// The test waits on the service state before checking that the play button has come back.
		host.waitFor("paused", service::isPaused);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Next from a paused track starts the following row, index 1.
		activity.findViewById(R.id.next).performClick();
		assertEquals(1, playing());
		assertEquals("Middle Tone", text(activity, R.id.track_title));
	}

	@Test
	public void indicatorsStoreModesThatTheServiceHonours() {
		Audio150456 activity = launch();
		SharedPreferences prefs = activity.getSharedPreferences(P + ".AudioActivity", 0);
		// Each indicator tap writes its mode to the screen's preferences file. The two repeat taps
		// step to ONE_TRACK and then ALL_TRACKS, and the second tap shows its toast.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		// With shuffle and repeat-all on, four completions record one full shuffle pass plus the
		// first track of the next. For an order of [2, 0, 1], played must read [2, 0, 1, 2].
		activity.findViewById(R.id.play).performClick();
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			played.add(playing());
			complete();
		}
		// shuffleOrder must be a permutation of the three rows.
		List<Integer> order = service.getPlaylist().shuffleOrder;
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
		assertEquals(order, played.subList(0, 3));
		assertEquals(order.get(0), played.get(3));
	}

	@Test
	public void repeatModeDecidesWhatFollowsTheLastTrack() {
		service.setPlaylist(playlist());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, completing the last index (2 of 0..2) stops playback instead of moving
		// on.
		send(service.getPlayAction(), 2);
		assertEquals(2, playing());
		complete();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		// The result is discarded. The call only waits until the restarted track plays, so that
		// complete() has something to finish.
		playing();
		complete();
		// ONE_TRACK replays index 2 from its start, so the position reads 0.
		assertEquals(2, playing());
		assertEquals(0, service.getPosition());
		// Switching to ALL_TRACKS during play makes the next completion wrap from 2 to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		complete();
		assertEquals(0, playing());
	}

	@Test
	public void previousAtTheFirstTrack() {
		service.setPlaylist(playlist());
		send(service.getPlayAction(), 0);
		playing();
		// Previous from index 0 stays on 0 while repeat is off. Under ALL_TRACKS it wraps to the
		// last index, 2.
		send(service.getPreviousAction(), -1);
		assertEquals(0, playing());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPreviousAction(), -1);
		assertEquals(2, playing());
	}

	@Test
	public void unplayableSourceShowsTheErrorOnScreen() throws IOException {
		// Row 1's asset throws an IOException when set as a source. Row 2's asset plays and then
		// hits an error scheduled 500 ms in. Both cases must end Stopped, with the error text in
		// the title.
		DataSource bad = source("track2.wav");
		DataSource failing = source("track3.wav");
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		info.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addException(bad, new IOException("unreadable"));
		ShadowMediaPlayer.addMediaInfo(failing, info);
		Audio150456 activity = launch();
		row(activity, 1).performClick();
		host.waitFor("error shown", () -> "Unable to play Middle Tone".equals(text(activity, R.id.track_title)));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		row(activity, 2).performClick();
		// complete() idles past 500 ms, so the scheduled error fires before the track could
		// finish.
		assertEquals(2, playing());
		complete();
		host.waitFor("error shown", () -> "Unable to play High Tone".equals(text(activity, R.id.track_title)));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	/**
	 * Sets the screen up through its full lifecycle, then runs the host briefly so binding and the
	 * first playlist work finish before any row is tapped.
	 */
	private Audio150456 launch() {
		Audio150456 activity = Robolectric.buildActivity(Audio150456.class).setup().get();
		host.settle();
		return activity;
	}

	/**
	 * Children of the RecyclerView are the laid-out rows, so the index refers to rows currently on
	 * screen.
	 */
	private static View row(Audio150456 activity, int index) {
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	private static String text(Audio150456 activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Three FILE tracks, with the same filename array passed for the first three columns.
	 */
	private static Playlist playlist() {
		String[] files = {"track1.wav", "track2.wav", "track3.wav"};
		return new Playlist.PlaylistBuilder("rules", "rules").addTracks(files, files, files,
				new String[] {"FILE", "FILE", "FILE"}).build();
	}

	/**
	 * Opens the asset only to read its start offset. This yields the same "asset@offset" key that
	 * setUp's transform gives MediaPlayer, so exceptions and media info added under it hit that
	 * track.
	 */
	private DataSource source(String asset) throws IOException {
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(asset)) {
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	/**
	 * The intent is queued on the application. The service only receives it during a later
	 * host.waitFor; -1 is sent where the action needs no index.
	 */
	private void send(String action, int index) {
		host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(P + ".extra.TRACK_INDEX", index));
	}

	/** Waits until the service plays and gives the playlist's current index. */
	private int playing() {
		host.waitFor("playing", service::isPlaying);
		return service.getPlaylist().getCurrentIndex();
	}

	/** Lets the clock pass a track's duration, so the playing track completes. */
	private void complete() {
		// Advances the main looper's clock by the 1000 ms duration set in setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}
}
