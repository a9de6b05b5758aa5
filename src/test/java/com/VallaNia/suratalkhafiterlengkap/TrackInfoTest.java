/*
 * Opens Track info from the first row's context menu and reads the dialog it shows, for file,
 * web-file and live-stream items. Metadata for files and URLs comes from
 * ShadowMediaMetadataRetriever entries keyed by source. Live streams are served by a local
 * HttpServer whose /7.html handler answers with the page, status and delay held in volatile fields
 * set by the tests. A progress dialog covers the fetch, and the result is found as the latest
 * dialog once it contains title_text. The answer latch lets one test hold the reply until the task
 * is cancelled.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info (context-menu group 6) shows a track's metadata in dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final ServiceHost host = new ServiceHost();
	private final ActivityController<Audio150456> controller = Robolectric.buildActivity(Audio150456.class).setup();
	/**
	 * Not final because the rotation test replaces it with the recreated activity.
	 */
	private Audio150456 activity = controller.get();
	/**
	 * Releases a held reply. stopServer also counts it down, so no handler stays blocked when the
	 * server stops.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	private volatile int status = 200;
	private volatile boolean hold;
	private volatile String page;

	@After
	public void stopServer() {
		answer.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void fileTrackShowsTheRetrieversTagsAndHidesEmptySections() {
		// Every asset descriptor maps to the single key "asset", so metadata added under it
		// applies to whichever file row is chosen.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Reciter");
		// Only the year of the date tag is shown: 2008.
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_DATE, "20080101T000000.000Z");
		Dialog dialog = trackInfo(null);
		assertEquals("Dawn", text(dialog, R.id.title_text));
		assertEquals("Reciter", text(dialog, R.id.artist_text));
		assertEquals("2008", text(dialog, R.id.year_text));
		// Sections with nothing to show are hidden: no album, no stream status and no description
		// for this file.
		for (int id : new int[] {R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.description_text}) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
		assertEquals("Track info", shadowOf((AlertDialog)dialog).getTitle().toString());
		assertEquals("OK", ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void rotationDuringAFileTracksFetchBeforeTheSavedPlaylistLoadsStillShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Dawn");
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("Audio150456_playlist.json", 0))) {
			// Saves the screen's current playlist to the file the screen loads, so the recreated
			// screen loads it while the fetch is still pending.
			new Playlist.PlaylistStore(ReflectionHelpers.<Playlist>getField(activity, "playlist")).save(out);
		}
		select(null);
		activity = controller.recreate().get();
		activity.showDialog(3); // Android restores the progress dialog here; Robolectric keeps no dialogs across recreate
		assertEquals("Dawn", text(shown(), R.id.title_text));
	}

	@Test
	public void webFileShowsItsTagsAndAnUnreadableOneNoTitle() throws Exception {
		String url = serve() + "/song.mp3";
		// No title tag is given, so the dialog falls back to the no-title string and hides the
		// absent artist.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Collection");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
		Dialog dialog = trackInfo(item(url, AudioItem.ItemType.WEB_FILE));
		assertEquals("Collection", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

		close(dialog);
		// trackInfo(null) leaves the web-file item on row 0, now failing in the retriever. The
		// dialog still opens, with the no-title text and the album hidden.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		dialog = trackInfo(null);
		assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void liveStreamShowsItsShoutcastStatus() throws Exception {
		// Read against the expected text: 5 listeners, 4 unique, 9 peak, 100 max and 128 kbps.
		// Everything after the sixth comma is the song, commas included.
		page = "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>";
		Dialog dialog = trackInfo(item(serve() + "/stream", AudioItem.ItemType.LIVE_STREAM));
		// The song follows the item's title after a blank line, and the item's own description
		// shows below.
		assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		assertEquals("Talk", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void failingStatusPageShowsTheTitleAlone() throws Exception {
		AudioItem live = item(serve() + "/stream", AudioItem.ItemType.LIVE_STREAM);
		// A 404 reply, a body with too few fields and a non-numeric field must each drop the
		// status section and leave only the title.
		String[][] pages = {{"404", "<body>5,1,9,100,4,128,Song</body>"}, {"200", "<body>ICY 200 OK,1,2</body>"},
				{"200", "<body>5,1,9,x,4,128,Song</body>"}};
		for (String[] reply : pages) {
			status = Integer.parseInt(reply[0]);
			page = reply[1];
			Dialog dialog = trackInfo(live);
			assertEquals("Radio", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			close(dialog);
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		page = "<body>5,1,9,100,4,128,Song</body>";
		// hold makes the handler wait up to ten seconds on the latch, keeping the task busy while
		// its dialog is cancelled.
		hold = true;
		select(item(serve() + "/stream", AudioItem.ItemType.LIVE_STREAM));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The running task is taken from the activity before cancelling, so its state can be
		// checked afterwards.
		TrackInfoTask<?, ?> task = ReflectionHelpers.getField(activity, "pendingTask");
		progress.cancel();
		host.waitFor("progress dialog closed", () -> !progress.isShowing());
		assertTrue(task.isCancelled());
		// Releasing the reply lets the cancelled task finish. The latest dialog staying the
		// progress dialog shows that no result dialog followed.
		answer.countDown();
		host.waitFor("task ended", () -> task.getStatus() == TrackInfoTask.Status.FINISHED);
		host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	private AudioItem item(String url, AudioItem.ItemType type) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.path = url;
		builder.title = "Radio";
		builder.description = type.isLive() ? "Talk" : null;
		builder.itemType = type;
		return builder.build();
	}

	private String serve() throws Exception {
		// Port 0 picks a free port. Tests append their own path to the returned base URL, while
		// the handler answers only /7.html, the page the live-stream lookup fetches.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				// With hold off the wait times out at once, so replies are immediate.
				answer.await(hold ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Picks Track info on the first row, showing the given item there when not null. */
	private void select(AudioItem item) {
		host.settle();
		if (item != null) {
			// Item 0 of the activity's own playlist is replaced, so the first row's Track info
			// acts on it.
			ReflectionHelpers.<Playlist>getField(activity, "playlist").items.set(0, item);
		}
		ContextMenu menu = new ContextMenuBuilder(activity);
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	private Dialog trackInfo(AudioItem item) {
		select(item);
		return shown();
	}

	private Dialog shown() {
		// The latest dialog may still be the progress dialog, so the wait also requires the result
		// layout's title_text.
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private void close(Dialog dialog) {
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("dialog 2 closed", () -> !dialog.isShowing());
		activity.removeDialog(2); // Robolectric's showDialog prepares only a new dialog
	}

	/**
	 * Asserts visibility before reading, so a hidden section fails here rather than returning its
	 * leftover text.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
