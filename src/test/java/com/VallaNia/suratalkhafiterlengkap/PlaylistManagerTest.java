/*
 * Exercises Audio150456_PlaylistManager loading, saving, expanding and cancelling, both by direct
 * intents and through the Audio150456 screen. An instance initializer registers one receiver for
 * the manager's broadcasts and files each one in got by its action suffix, so run() can start a
 * command and wait for a named reply. Results are checked three ways: the broadcast and its
 * extras, the status readStatus returns, and the playlist file read back through
 * Playlist.PlaylistStore. Tests and expand() seed the playlist a command works on through the
 * static setLoadedPlaylist.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The saved playlist loop: save, load, expand, refresh and cancel through Audio150456_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * M prefixes the manager's actions and broadcasts, X prefixes its extra keys, and ID is the
	 * playlist id every built playlist carries.
	 */
	private static final String M = "com.VallaNia.suratalkhafiterlengkap.Audio150456.PlaylistManager.",
			X = "com.VallaNia.suratalkhafiterlengkap.PlaylistManager.extra.", FILE = "Audio150456_playlist.json",
			ID = "Audio150456/playlist_616736_417767_150456";
	/**
	 * One day in milliseconds, used as the maximum age for loads.
	 */
	private static final long DAY = 86400000L;
	private final ServiceHost host = new ServiceHost();
	private final Map<String, Intent> got = new HashMap<>();

	{
		// JUnit makes a new instance per test, so each test gets a fresh receiver feeding an empty
		// map.
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
			filter.addAction(M + "broadcast.PLAYLIST_" + a);
		}
		filter.addAction(M + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// M.length() + 10 also skips "broadcast." (10 characters), so the keys read as
				// PLAYLIST_SAVED or ERROR. A later broadcast of the same kind replaces the earlier
				// one.
				got.put(intent.getAction().substring(M.length() + 10), intent);
			}
		}, filter);
	}

	@Test
	public void restartedScreenShowsSavedPlaylistWithItsModes() {
		ActivityController<Audio150456> c = launch();
		// Choosing repeat-all and shuffle from the menu means the saved file must carry both modes
		// and the shuffle order.
		shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
		Playlist before = adapter(c).playlist;
		List<Integer> order = new ArrayList<>(before.shuffleOrder);
		// Stopping the screen triggers the save. The wait needs both the stored repeat mode and
		// the SAVED status.
		c.pause().stop();
		host.waitFor("save on stop", () -> stored() != null && stored().repeatMode == Playlist.RepeatMode.ALL_TRACKS
				&& Audio150456_PlaylistManager.readStatus(host.app) == LoadStatus.SAVED);
		c.restart().start().resume();
		// A different playlist object in the adapter marks the reload that follows the restart.
		host.waitFor("PLAYLIST_LOADED", () -> adapter(c).playlist != before);
		Playlist shown = adapter(c).playlist;
		assertEquals(order, shown.shuffleOrder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
		assertEquals(before.items, shown.items);
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio150456_track_titles)), rows(c));
	}

	@Test
	public void refreshShowsProgressUntilExpanded() {
		ActivityController<Audio150456> c = launch();
		Playlist before = adapter(c).playlist;
		MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item has no action view until clicked, then shows a ProgressBar until
		// expansion finishes.
		assertNull(refresh.getActionView());
		shadowOf(c.get()).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.waitFor("progress hidden", () -> refresh.getActionView() == null);
		assertTrue(got.containsKey("PLAYLIST_EXPANDED"));
		// After refresh the adapter holds a new playlist: the one the manager now exposes.
		assertNotSame(before, adapter(c).playlist);
		assertSame(Audio150456_PlaylistManager.getLoadedPlaylist(), adapter(c).playlist);
	}

	@Test
	public void saveAndLoadKeepEveryFieldAndItem() throws Exception {
		Playlist saved = sample(System.currentTimeMillis());
		Audio150456_PlaylistManager.setLoadedPlaylist(saved);
		// SAVE writes whichever playlist is loaded. Clearing it afterwards ensures the LOAD result
		// comes from the file.
		run(intent("SAVE", FILE), "PLAYLIST_SAVED");
		Audio150456_PlaylistManager.setLoadedPlaylist(null);
		// A playlist stamped now is within the one-day limit, so the load reports FRESH.
		assertEquals("PLAYLIST_LOADED FRESH", load(FILE, DAY));
		assertSameFields(saved, Audio150456_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
		// Stamped two days back, the saved playlist exceeds the one-day limit and loads as STALE.
		Audio150456_PlaylistManager.setLoadedPlaylist(sample(System.currentTimeMillis() - 2 * DAY));
		run(intent("SAVE", FILE), "PLAYLIST_SAVED");
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(FILE, DAY));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("absent.json", DAY));
		// A truncated document overwrites the file, so parsing fails and the load reports
		// ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(FILE, DAY));
	}

	@Test
	public void expandBuildsTracksFromResourcesAndSavesOnlyWhenAsked() throws Exception {
		// Without SAVE_AFTER_EXPANDING the manager broadcasts and records EXPANDED but writes no
		// file. settle gives the recorded status time to land.
		run(expand(false), "PLAYLIST_EXPANDED");
		host.settle();
		assertEquals(LoadStatus.EXPANDED, Audio150456_PlaylistManager.readStatus(host.app));
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
		// With saving requested, the test waits for EXPANDED first and then for PLAYLIST_SAVED.
		Intent expanded = run(expand(true), "PLAYLIST_EXPANDED");
		host.waitFor("PLAYLIST_SAVED", () -> got.containsKey("PLAYLIST_SAVED"));
		Playlist p = Audio150456_PlaylistManager.getLoadedPlaylist();
		assertEquals(ID, expanded.getStringExtra(X + "PLAYLIST_ID"));
		// The description set on the seeded playlist survives expansion, while the items come from
		// the four resource arrays.
		assertEquals("kept", p.description);
		Resources r = host.app.getResources();
		String[] files = r.getStringArray(R.array.Audio150456_track_files);
		assertEquals(files.length, p.size());
		// Each item's name, title, description and source are compared as one concatenation
		// against the matching entries of the four arrays.
		for (int i = 0; i < files.length; i++) {
			AudioItem item = p.getItem(i);
			assertEquals(files[i] + r.getStringArray(R.array.Audio150456_track_titles)[i]
					+ r.getStringArray(R.array.Audio150456_track_descriptions)[i]
					+ r.getStringArray(R.array.Audio150456_track_types)[i],
					item.name + item.title + item.description + item.source);
		}
		assertSameFields(p, stored());
		assertEquals(LoadStatus.SAVED, Audio150456_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void cancelledExpandReportsCancelledExpanding() {
		ServiceController<Audio150456_PlaylistManager> c = Robolectric.buildService(Audio150456_PlaylistManager.class)
				.create();
		Intent expand = expand(true);
		// CANCEL arrives before EXPAND, with start ids 1 and 2. The expand must still end in
		// stopSelf with id 2, but it reports CANCELLED_EXPANDING through an ERROR broadcast and
		// writes no file.
		c.get().onStartCommand(intent("CANCEL", null), 0, 1);
		c.get().onStartCommand(expand, 0, 2);
		host.waitFor("expand handled", () -> shadowOf(c.get()).getStopSelfId() == 2);
		host.settle();
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio150456_PlaylistManager.readStatus(host.app));
		assertEquals("CANCELLED_EXPANDING", got.get("ERROR").getStringExtra(X + "STATUS"));
		assertEquals(ID, got.get("ERROR").getStringExtra(X + "PLAYLIST_ID"));
		assertFalse(got.containsKey("PLAYLIST_EXPANDED"));
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
		// This instance was built outside ServiceHost, so the test destroys it itself.
		c.destroy();
	}

	/**
	 * Expands and saves first so the screen has a saved playlist to load. It then waits until the
	 * adapter exists and the status reads SAVED.
	 */
	private ActivityController<Audio150456> launch() {
		run(expand(true), "PLAYLIST_SAVED");
		ActivityController<Audio150456> c = Robolectric.buildActivity(Audio150456.class).setup();
		host.waitFor("loaded and saved", () -> adapter(c) != null
				&& Audio150456_PlaylistManager.readStatus(host.app) == LoadStatus.SAVED);
		return c;
	}

	private static PlaylistAdapter adapter(ActivityController<Audio150456> c) {
		return (PlaylistAdapter)((RecyclerView)c.get().findViewById(R.id.recycler)).getAdapter();
	}

	private List<String> rows(ActivityController<Audio150456> c) {
		RecyclerView list = c.get().findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		host.settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Every manager intent carries FILENAME. It is null for commands such as CANCEL.
	 */
	private Intent intent(String action, String file) {
		return new Intent(M + "action." + action, null, host.app, Audio150456_PlaylistManager.class)
				.putExtra(X + "FILENAME", file);
	}

	/**
	 * Seeds the loaded playlist with only the id and the "kept" description. It then asks the
	 * manager to fill it from the four resource arrays, saving afterwards only when asked.
	 */
	private Intent expand(boolean save) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ID, "Audio150456");
		b.description = "kept";
		Audio150456_PlaylistManager.setLoadedPlaylist(b.build());
		return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio150456_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio150456_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio150456_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio150456_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", save);
	}

	/** Starts the manager and waits for the given broadcast (any, for null). */
	private Intent run(Intent intent, String end) {
		// Clearing got first means a broadcast left over from an earlier command cannot satisfy
		// this wait.
		got.clear();
		host.app.startService(intent);
		host.waitFor(String.valueOf(end), () -> end == null ? !got.isEmpty() : got.containsKey(end));
		return end == null ? got.values().iterator().next() : got.get(end);
	}

	/** Loads through the manager; gives the broadcast and the status it reported. */
	private String load(String file, long maxAge) {
		Intent result = run(intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge), null);
		// Only some result broadcasts carry STATUS. Where present, it must equal the recorded
		// status.
		String status = Audio150456_PlaylistManager.readStatus(host.app).name();
		if (result.hasExtra(X + "STATUS")) {
			assertEquals(status, result.getStringExtra(X + "STATUS"));
		}
		// Example result: "PLAYLIST_NOT_LOADED STALE".
		return result.getAction().substring(M.length() + 10) + " " + status;
	}

	/**
	 * Reads the file back through PlaylistStore. An IOException yields null, which the waitFor
	 * predicates treat as not saved yet.
	 */
	private Playlist stored() {
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		try {
			store.load(host.app, FILE);
			return new Playlist(store, host.app);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Fills the builder's fields, including one FILE and one LIVE_STREAM item and a current index
	 * of 1, so a round trip that drops any of them fails assertSameFields.
	 */
	private static Playlist sample(long timestamp) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ID, "Audio150456");
		b.title = "Surat";
		b.description = "Ayat \u0627\u0644\u0643\u0647\u0641";
		b.author = "A";
		b.category = "C";
		b.language = "id";
		b.className = Audio150456.class.getName();
		b.loadMode = Playlist.LoadMode.MANUAL;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		b.timestamp = timestamp;
		b.items = Arrays.asList(new AudioItem("a/track1.wav", "One", "Al", "Ar", "1999", "d", AudioItem.ItemType.FILE),
				new AudioItem("https://radio.invalid/live", "Live", "", "", null, "", AudioItem.ItemType.LIVE_STREAM));
		Playlist p = b.build();
		p.setCurrentIndex(1);
		return p;
	}

	/**
	 * Compares every public field of Playlist by reflection, naming the field on failure, plus the
	 * current index, which is read through its getter.
	 */
	private static void assertSameFields(Playlist expected, Playlist actual) throws Exception {
		for (Field f : Playlist.class.getFields()) {
			assertEquals(f.getName(), f.get(expected), f.get(actual));
		}
		assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
	}
}
