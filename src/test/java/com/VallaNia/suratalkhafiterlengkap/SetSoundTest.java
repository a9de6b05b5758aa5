/*
 * Walks the notification-sound entry of a row's context menu, group 2, through its permission
 * checks to SetRingtoneService. ServiceHost is built first and the activity afterwards, in the
 * constructor, once external storage is marked mounted. One test runs with permission granted: the
 * track must be copied into the media store as a notification and the system setting pointed at
 * it. Another refuses a live stream with a toast. The third follows the write-settings and then
 * storage-permission chain, where a denial leaves no SetRingtoneService start queued.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** "Set as notification sound" from a track's context menu, with the permission flow before it. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
	private final ServiceHost host = new ServiceHost();
	private final Audio150456 activity;

	public SetSoundTest() {
		// Set before the activity is built, so its setup already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Audio150456.class).setup().get();
	}

	@Test
	public void notificationSoundIsTheCopiedTrack() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		notificationSound(1);
		// Completion is signalled by BROADCAST_RINGTONE_SET, searched among every broadcast the
		// app has sent.
		host.waitFor("RINGTONE_SET", () -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(sent -> SetRingtoneService.BROADCAST_RINGTONE_SET.equals(sent.getAction())));
		ContentResolver resolver = host.app.getContentResolver();
		// The notification-sound setting and RingtoneManager's default must name the same URI.
		Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		// Row 1's track is the track2.wav asset. The stored copy must match it byte for byte,
		// carry the notification flag and sit under the notifications directory.
		try (InputStream track = host.app.getAssets().open("track2.wav");
				InputStream copy = resolver.openInputStream(uri);
				Cursor row = resolver.query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
						MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
		}
	}

	@Test
	public void liveStreamIsRefusedWithItsToast() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.settle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		((PlaylistAdapter)list.getAdapter()).playlist.getItem(0).source = AudioItem.ItemType.LIVE_STREAM;
		notificationSound(0);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void writeSettingsComeFirstThenStorageWhoseDenialSetsNothing() {
		AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
		// With write-settings errored through app ops, the choice first shows a dialog. Its
		// positive button opens the system write-settings screen with request code 50.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		notificationSound(1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals(50, asked.requestCode);

		// Allowing the op and returning RESULT_OK moves on to requesting WRITE_EXTERNAL_STORAGE
		// with request code 2.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		// After the storage denial, replaying the write-settings result must not ask again: the
		// last request stays the same object and no SetRingtoneService start is queued.
		activity.onRequestPermissionsResult(2, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertNothingSet();
	}

	/**
	 * Every group-2 entry in the row's context menu is selected, not only the first.
	 */
	private void notificationSound(int row) {
		host.settle();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == 2) {
				activity.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Drains the app's queued service starts and fails if any names SetRingtoneService. The queue
	 * is left empty afterwards.
	 */
	private void assertNothingSet() {
		Intent started;
		while ((started = shadowOf(host.app).getNextStartedService()) != null) {
			assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		}
	}
}
