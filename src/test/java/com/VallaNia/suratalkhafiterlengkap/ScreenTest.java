/*
 * Opens the player screen once per test and checks its rows, action bar title and options menu,
 * then the text it shares. Sharing is traced twice, each time through the ACTION_SEND intent the
 * activity starts. The first is the second row's context menu, which names that track with its
 * album and year. The second is the options menu, which names no track.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player screen opens with its tracks, and shares what is listened to. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final ServiceHost host = new ServiceHost();
	/**
	 * Field initializers run in order, so the host registers the service binders before the
	 * activity is set up.
	 */
	private final Audio150456 activity = Robolectric.buildActivity(Audio150456.class).setup().get();

	@Test
	public void startShowsOneRowPerResourceTrack() {
		// Lets binding and the playlist load finish so the rows are laid out.
		host.settle();
		String[] titles = activity.getResources().getStringArray(R.array.Audio150456_track_titles);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals("Audio", activity.getActionBar().getTitle().toString());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
	}

	@Test
	public void shareSendsTheListeningToText() {
		host.settle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Album and year are set directly on the shown item. The share text then puts them in
		// parentheses after the title.
		AudioItem item = ((PlaylistAdapter)list.getAdapter()).playlist.getItem(1);
		item.album = "Album";
		item.year = "2001";
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(1).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			// Group 4 holds the share entry in the row's context menu.
			if (menu.getItem(i).getGroupId() == 4) {
				share = menu.getItem(i);
			}
		}
		activity.onContextItemSelected(share);
		assertEquals("Listening to Middle Tone (Album, 2001)", sentText());

		// The options-menu share is not tied to a row, so its text names no track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio Player", sentText());
	}

	private String sentText() {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
