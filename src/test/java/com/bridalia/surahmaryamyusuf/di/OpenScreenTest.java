/*
 * Opens the screen on a display small enough to show one row and checks the rows and the playlist
 * manager's broadcasts: a first start expands the built-in list and saves it to
 * Audio113911_playlist.json, a later start loads that file, and a rotation keeps the scroll
 * position.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening the screen. A screen this small shows one row at a time, so the two tracks scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w200dp-h230dp")
public class OpenScreenTest {
	private static final String BROADCAST = "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.";
	private static final List<String> ROWS = Arrays.asList("Surah Maryam", "Surah Yusuf");

	private final Application app = RuntimeEnvironment.getApplication();

	private static List<String> rows(Audio113911 activity) {
		ListView list = activity.getListView();
		List<String> rows = new ArrayList<String>();
		// Rows come from the adapter's getView, not from the list's children, because only one row
		// is laid out at this size.
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	/** The playlist manager's broadcasts since the last call. */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(BROADCAST)) {
				// Keeps only actions under BROADCAST, stripped of that prefix, and clears them so
				// the next call sees only newer ones.
				actions.add(intent.getAction().substring(BROADCAST.length()));
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	@Test
	public void firstStartExpandsAndSavesALaterStartLoadsAndRotationKeepsThePosition() throws Exception {
		ServiceHost host = new ServiceHost();
		ActivityController<Audio113911> first = Robolectric.buildActivity(Audio113911.class).setup();
		host.run();
		assertEquals(ROWS, rows(first.get()));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		JSONObject saved = new JSONObject(new String(
				Files.readAllBytes(app.getFileStreamPath("Audio113911_playlist.json").toPath()), "UTF-8"));
		// The saved JSON keeps the items in list order, so the second is the Yusuf asset.
		assertEquals("surah_yusuf.wav", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
		first.pause().stop().destroy();
		host.run();
		// Drains the broadcasts sent during shutdown so the later start's list holds only its own.
		broadcasts();

		ActivityController<Audio113911> later = Robolectric.buildActivity(Audio113911.class).setup();
		host.run();
		assertEquals(ROWS, rows(later.get()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals("Audio113911/playlist_566660_495624_113911", later.get().playlist.getFolder());

		// Puts the second row at the top, then rotates to landscape and recreates the activity,
		// which must come back with row 1 first visible.
		later.get().getListView().setSelectionFromTop(1, 0);
		RuntimeEnvironment.setQualifiers("+land");
		later.recreate();
		host.run();
		assertEquals(1, later.get().getListView().getFirstVisiblePosition());
	}
}
