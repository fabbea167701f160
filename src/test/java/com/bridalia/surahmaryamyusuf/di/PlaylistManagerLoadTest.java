/*
 * Tests the playlist manager's LOAD action by running intents straight through its worker and
 * reading the status off the last broadcast. A LOAD with no file gives NOT_FOUND, and a file saved
 * by SAVE whose timestamp is moved two days either way gives STALE. An empty file name gives
 * ERROR_LOADING, and a CANCEL that arrives while the file is being opened gives CANCELLED_LOADING.
 * The current playlist is static, so each test sets it before the step that depends on it.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Scanner;

/** The playlist manager's LOAD branches that opening the screen falls back from. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerLoadTest {
	private static final String PREFIX = "com.bridalia.surahmaryamyusuf.di.";
	/**
	 * Actions are sent as ACTION + "action.X" and broadcasts come back as ACTION + "broadcast.X".
	 */
	private static final String ACTION = PREFIX + "Audio113911.PlaylistManager.";
	private static final String FILE = "Audio113911_playlist.json";
	private static final long DAY = AlarmManager.INTERVAL_DAY;

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs one intent through the manager's worker. */
	private static void handle(Audio113911_PlaylistManager manager, String action, String file) {
		// Calling onHandleIntent directly runs the work on the test thread, so its broadcast has
		// been sent by the time this returns.
		manager.onHandleIntent(new Intent(ACTION + "action." + action)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", file));
	}

	/** The last broadcast's action and status extra. */
	private String lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast counts, and the list must not be empty or get throws.
		Intent intent = intents.get(intents.size() - 1);
		// For example, action ACTION + "broadcast.PLAYLIST_NOT_LOADED" with status "STALE" gives
		// "PLAYLIST_NOT_LOADED STALE".
		return intent.getAction().replace(ACTION + "broadcast.", "") + " "
				+ intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
	}

	@Test
	public void missingStaleAndFutureFilesAreNotLoaded() throws Exception {
		Audio113911_PlaylistManager manager =
				Robolectric.buildService(Audio113911_PlaylistManager.class).create().get();
		// Clearing the static playlist first means the assertNull below shows what the failed load
		// left, not something an earlier test left behind.
		Audio113911_PlaylistManager.setCurrentPlaylist(null);
		handle(manager, "LOAD", FILE);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
		assertNull(Audio113911_PlaylistManager.getCurrentPlaylist());

		Audio113911_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name")
				.setFolder("folder").withCurrentTrack(1)
				.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
						new String[] {"about a", "about b"}, new String[] {"ASSET", "STREAM"})
				.build());
		// SAVE writes a real file under the app's files directory, which the loop then edits.
		handle(manager, "SAVE", FILE);
		String saved;
		try (Scanner scanner = new Scanner(new FileInputStream(app.getFileStreamPath(FILE)), "UTF-8")) {
			// The "\A" delimiter makes the whole file one token.
			saved = scanner.useDelimiter("\\A").next();
		}
		// Two days ago and two days ahead must both be refused as STALE, so a timestamp in the
		// future is rejected too.
		for (long offset : new long[] {-2 * DAY, 2 * DAY}) {
			JSONObject json = new JSONObject(saved);
			// Only the timestamp changes, so staleness is the one reason the load can fail.
			json.put("timestamp", System.currentTimeMillis() + offset);
			try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
				out.write(json.toString().getBytes("UTF-8"));
			}
			handle(manager, "LOAD", FILE);
			assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		}
	}

	@Test
	public void anEmptyFileNameIsAnError() {
		handle(Robolectric.buildService(Audio113911_PlaylistManager.class).create().get(), "LOAD", "");
		assertEquals("ERROR ERROR_LOADING", lastBroadcast());
	}

	/** Takes a CANCEL, as onStartCommand does on the caller's thread, while its load opens the file. */
	public static class CancelledManager extends Audio113911_PlaylistManager {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// The file is opened before the CANCEL arrives, so the load is already under way when
			// it is cancelled; the CANCEL comes through onStartCommand with start id 2.
			FileInputStream in = super.openFileInput(name);
			onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 2);
			return in;
		}
	}

	@Test
	public void aCancelDuringALoadStopsIt() throws Exception {
		Audio113911_PlaylistManager manager = Robolectric.buildService(CancelledManager.class).create().get();
		// SAVE needs a current playlist, and an empty one is enough to produce a file.
		Audio113911_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name").build());
		handle(manager, "SAVE", FILE);
		handle(manager, "LOAD", FILE);
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
	}
}
