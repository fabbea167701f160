/*
 * Tests setting a track as ringtone, notification or alarm sound from the list's context menu,
 * with the services run by ServiceHost. One test picks each of the three types in turn. It then
 * finds the copy through the type's default URI in the media store and checks its folder, name,
 * length and type flag, and the success broadcast. The other test swaps in a playlist of
 * unreachable streams and checks the refusals, which are shown as toasts without starting a
 * service. It then checks that an attempt that does start ends in the error broadcast with no
 * alarm set.
 */
package com.bridalia.surahmaryamyusuf.di;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private ServiceHost host;
	private Audio113911 activity;

	@Before
	public void setUp() {
		// The copies go to external storage, so it starts mounted; refusalsAndError unmounts it
		// for one case.
		setExternalStorageState(MEDIA_MOUNTED);
		// The host is built before the activity so that its binders are registered before the
		// activity is set up.
		host = new ServiceHost();
		activity = Robolectric.buildActivity(Audio113911.class).setup().get();
		// Delivers whatever the activity started and idles the loopers until its start-up work is
		// done.
		host.run();
	}

	/** Chooses the context menu's item of the given group for the row. */
	private void choose(int group, int row) {
		// The item id carries the row and the group picks the type; in these tests group 2's
		// refusal names the notification sound and group 3's the alarm sound.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private String lastBroadcast() {
		List<android.content.Intent> intents = shadowOf(activity.getApplication()).getBroadcastIntents();
		return intents.get(intents.size() - 1).getAction();
	}

	@Test
	public void eachTypeFromContextMenu() throws Exception {
		// The three arrays run in parallel: index i gives the folder, media-store column and
		// ringtone type of one sound type.
		String[] folders = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
		String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		// The asset's length is what each copy must have.
		long size = activity.getAssets().openFd("Audio113911/playlist_566660_495624_113911/surah_yusuf.wav")
				.getLength();
		for (int i = 0; i < 3; i++) {
			ListView list = activity.getListView();
			list.showContextMenuForChild(list.getChildAt(1));
			// Item 0 opens the info dialog (see TrackInfoTest), so items 1 to 3 are the three
			// types in the arrays' order.
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i + 1);
			// Delivers the start intent to the service and lets the copy and the media-store
			// insert finish.
			host.run();
			Cursor row = activity.getContentResolver().query(getActualDefaultRingtoneUri(activity, types[i]),
					new String[] {DATA, flags[i]}, null, null, null);
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// The media store names the copy in the type's folder (the fake one adds a number).
			assertEquals(new File(getExternalStorageDirectory(), folders[i]), copy.getParentFile());
			assertTrue(copy.getName().startsWith("surah_yusuf"));
			assertEquals(size, copy.length());
			// The type's flag column must be 1 on the inserted row.
			assertEquals(1, row.getInt(1));
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast());
		}
	}

	@Test
	public void refusalsAndError() {
		// Row 0 is a live stream and row 1 a plain stream, both on port 1 of the loopback address.
		activity.playlist = new Playlist("p", "p", "P", "", "f", 0, Arrays.asList(
				new AudioItem("http://127.0.0.1:1/live", "Live", "", "", "", "", TrackType.LIVE_STREAM),
				new AudioItem("http://127.0.0.1:1/a.mp3", "Stream", "", "", "", "", TrackType.STREAM)),
				0, null, null);
		// A live stream is refused for the notification sound with a toast.
		choose(2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// With no phone radio, a ringtone request is refused with the wifi toast.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(1, 1);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		setExternalStorageState(MEDIA_UNMOUNTED);
		choose(3, 1);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		// None of the three refusals started a service.
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
		setExternalStorageState(MEDIA_MOUNTED);
		// With storage mounted again, the same alarm request reaches the service, and the run ends
		// in ACTION_ERROR.
		choose(3, 1);
		host.run();
		assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast());
		assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
	}
}
