/*
 * Runs the download cache end to end. A local HttpServer serves the AUDIO bytes: paths containing
 * "page" are labelled text/html, and paths containing "slow" stall after 1000 bytes until the
 * stall latch opens. Each test saves a playlist, starts Audio150456, and picks context menu groups
 * from PlaylistAdapter (11 download and play, 12 download, 13 cancel, 19 delete). It then checks
 * AudioCacheService state, the files on disk and the AudioCache broadcasts collected in sent.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.VallaNia.suratalkhafiterlengkap.CacheItem.CacheState;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache driven from the screen's row menu, tracks served by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
	private static final String P = "com.VallaNia.suratalkhafiterlengkap";
	/**
	 * Filled by the static block with the pattern i * 7, so a truncated or shifted copy fails the
	 * byte comparison.
	 */
	private static final byte[] AUDIO = new byte[40000];
	private final ServiceHost host = new ServiceHost();
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	private final List<Intent> sent = new ArrayList<>();
	/**
	 * Opened either by the cancel test or by stop, so a stalled handler thread never outlives its
	 * test.
	 */
	private final CountDownLatch stall = new CountDownLatch(1);
	private HttpServer server;
	private Audio150456 activity;

	static {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte)(i * 7);
		}
	}

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system choose a free port, which start reads back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads lets a second request be served while a "slow" request is still
		// stalled.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body of unknown length. Other paths
			// declare the full 40000 bytes.
			exchange.sendResponseHeaders(200, path.contains("slow") ? 0 : AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed before any stall, so the client can reach
				// DOWNLOADING while the rest is held back.
				out.write(AUDIO, 0, 1000);
				out.flush();
				if (path.contains("slow")) {
					stall.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so an interrupted wait is wrapped in
				// one.
				throw new IOException(e);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"DOWNLOADED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + ".AudioCache.broadcast." + event);
		}
		// An intent's categories must all appear in a matching filter, so this lets broadcasts
		// that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts are kept in arrival order, which event(i) and the size checks rely
				// on.
				sent.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stop() {
		// The latch is opened before the server stops, so a stalled handler can finish its write.
		stall.countDown();
		server.stop(0);
	}

	/** Saves a playlist of the tracks ("name:TYPE", web names at the server) and starts the screen on it. */
	private void start(String... tracks) throws IOException {
		String[] names = new String[tracks.length];
		String[] types = new String[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			String[] part = tracks[i].split(":");
			types[i] = part[1];
			names[i] = part[1].equals("FILE") ? part[0]
					: "http://127.0.0.1:" + server.getAddress().getPort() + "/" + part[0];
		}
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder("Audio150456/playlist_616736_417767_150456",
				"Audio150456");
		pb.className = Audio150456.class.getName();
		pb.addTracks(names, names, names, types);
		// The playlist is written to app storage before the activity is built.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio150456_playlist.json", 0))) {
			new Playlist.PlaylistStore(pb.build()).save(out);
		}
		activity = Robolectric.buildActivity(Audio150456.class).setup().get();
		// Waits until the cache file has loaded, every track has a row, and row 0 shows the first
		// name.
		host.waitFor("playlist and cache", () -> "Audio150456_cache.dat".equals(cache.loadedFileName)
				&& list().getChildCount() == tracks.length && names[0].equals(uri(0)));
		// Broadcasts from startup are dropped, so event(0) is the first one caused by the test.
		sent.clear();
	}

	/** The name of the i-th AudioCache broadcast received, e.g. "DOWNLOADED" */
	private String event(int i) {
		String action = sent.get(i).getAction();
		// ".../AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
		return action.substring(action.lastIndexOf('.') + 1);
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private String uri(int row) {
		Playlist playlist = ((PlaylistAdapter)list().getAdapter()).playlist;
		return playlist != null ? playlist.getItemUri(row) : "";
	}

	/** The groups of the row's context menu; the item of the given group, if any, is chosen. */
	private List<Integer> menu(int row, int group) {
		host.settle();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu reaches RowHolder.onCreateContextMenu, which fills the menu from the
		// adapter's current playlist state.
		list().getChildAt(row).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			groups.add(item.getGroupId());
			// Passing group -1 selects nothing and only lists the groups.
			if (item.getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(item));
			}
		}
		return groups;
	}

	@Test
	public void downloadPutsTheFileInTheCacheAndDeleteRemovesIt() throws IOException {
		start("a.mp3:WEB_FILE");
		String uri = uri(0);
		menu(0, 12);
		// Waits for both the cache state and a broadcast, since the two can arrive in either
		// order.
		host.waitFor("download", () -> cache.getStatus(uri) == CacheState.DOWNLOADED && !sent.isEmpty());
		File file = new File(cache.getFilePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isSaved(uri));
		assertEquals("DOWNLOADED", event(0));
		assertEquals(uri, sent.get(0).getStringExtra(P + ".extra.FROM_URI"));
		assertEquals(file.getPath(), sent.get(0).getStringExtra(P + ".extra.TO_PATH"));

		menu(0, 19);
		// After group 19 the entry goes back to READY rather than being removed.
		host.waitFor("delete", () -> cache.getStatus(uri) == CacheState.READY);
		assertFalse(file.exists());
		assertFalse(cache.isSaved(uri));
	}

	@Test
	public void cacheItemsOnlyForADownloadableTrackThatIsNotLive() throws IOException {
		start("a.mp3:WEB_FILE", "live:LIVE_STREAM", "track1.wav:FILE");
		for (int row = 0; row < 3; row++) {
			List<Integer> groups = menu(row, -1);
			for (int group : new int[] {11, 12, 13, 19}) {
				// Only row 0, a web file, may show groups 11, 12, 13 and 19. The live stream and
				// the asset row show none of them.
				assertEquals("row " + row + " group " + group, row == 0, groups.contains(group));
			}
		}
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws IOException {
		start("a.mp3:WEB_FILE");
		String path = cache.generatePath(uri(0));
		// Registers the cache path with ShadowMediaPlayer (1000 ms long, no preparation delay) so
		// the player can prepare the downloaded file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		menu(0, 11);
		AudioService player = host.service(AudioService.class);
		host.waitFor("playing", player::isPlaying);
		assertEquals(uri(0), player.getCurrentItem().name);
		// The track plays from the cached file, not as a stream.
		assertFalse(player.isStreaming());
		assertTrue(new File(path).exists());
	}

	@Test
	public void htmlResponseIsRefusedWithError() throws IOException {
		start("page.mp3:WEB_FILE");
		String uri = uri(0);
		menu(0, 12);
		host.waitFor("error", () -> cache.getStatus(uri) == CacheState.ERROR && !sent.isEmpty());
		assertEquals("ERROR", event(0));
		// The error message has to name the refused content type.
		assertTrue(sent.get(0).getStringExtra(P + ".extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(uri, sent.get(0).getStringExtra(P + ".extra.FILE"));
		assertFalse(cache.isSaved(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsAStalledDownloadAndLeavesNoFile() throws IOException {
		start("slow.mp3:WEB_FILE", "a.mp3:WEB_FILE");
		String uri = uri(0);
		menu(0, 12);
		// The slow path sends 1000 bytes and then stalls, which holds the download in DOWNLOADING
		// for the cancel.
		host.waitFor("downloading", () -> cache.getStatus(uri) == CacheState.DOWNLOADING);
		menu(0, 13);
		host.waitFor("cancelled", () -> cache.getStatus(uri) == CacheState.CANCELLED);
		// Releases the cancelled request so its server thread ends before the second download
		// starts.
		stall.countDown();
		menu(1, 12);
		host.waitFor("next download", () -> cache.getStatus(uri(1)) == CacheState.DOWNLOADED);
		assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
		assertFalse(cache.isSaved(uri));
		// The cache folder holds only track 1's file, so the cancelled download left no partial
		// file behind.
		assertArrayEquals(new String[] {cache.getFileName(uri(1))}, new File(cache.getCacheFolder()).list());
	}

	@Test
	public void cacheMapSurvivesSaveAndLoad() {
		cache.setPath("u1", "/cache/1.mp3");
		cache.setDownloaded("u1", true);
		cache.setItemStatus("u1", 1234, CacheState.DOWNLOADED);
		// u2 is saved while still DOWNLOADING, to check how an unfinished entry is restored.
		cache.setItemStatus("u2", 5, CacheState.DOWNLOADING);
		command("SAVE_CACHE");
		host.waitFor("saved", () -> sent.size() == 1);
		assertEquals("SAVED", event(0));
		// The map is replaced with an empty one, so everything checked afterwards must come from
		// the saved file.
		cache.cacheMap = new AudioCacheMap();
		command("LOAD_CACHE");
		host.waitFor("loaded", () -> sent.size() == 2);
		assertEquals("LOADED", event(1));
		CacheItem item = cache.getItem("u1");
		assertTrue(item.downloaded);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(1234, item.progress);
		assertEquals("/cache/1.mp3", item.path);
		// An entry saved as DOWNLOADING comes back QUEUED, with its progress of 5 kept.
		assertEquals(CacheState.QUEUED, cache.getStatus("u2"));
		assertEquals(5, cache.getItem("u2").progress);
	}

	private void command(String action) {
		// Each command names the same "test_cache.dat" file, so LOAD_CACHE reads back what
		// SAVE_CACHE wrote.
		host.app.startService(new Intent(P + ".AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + ".extra.FILENAME", "test_cache.dat"));
	}
}
