/*
 * Tests the track info dialog. A progress dialog is shown while the track's details are read and
 * is then replaced by an info dialog whose text fields are hidden when there is nothing to show.
 * Sources are asset tags fed to Robolectric's metadata retriever, a live stream's status page from
 * a local HttpServer, and stream URLs with tags, with an exception, or missing. One case checks a
 * read cancelled before its task runs. The cases also cover screen recreation during and after the
 * read, and parsing of short status lines through TrackMetadata directly.
 */
package com.bridalia.surahmaryamyusuf.di;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ServiceHost host;
	private ActivityController<Audio113911> controller;
	private Audio113911 activity;

	@Before
	public void setUp() {
		// The host is created before the activity so its binders and AsyncTask executor are in
		// place when the screen starts.
		host = new ServiceHost();
		controller = Robolectric.buildActivity(Audio113911.class).setup();
		activity = controller.get();
		host.run();
	}

	/** The text of a view in the latest dialog, or null when the view is hidden. */
	private static String text(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden view, so an assertNull on text means the field was hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Asks for the item's info as the context menu does. */
	private void info(AudioItem item) {
		// The progress dialog reads pendingItem; because the host runs AsyncTasks inline, host.run
		// finishes the read.
		activity.pendingItem = item;
		activity.showDialog(Audio113911.DIALOG_PROGRESS);
		host.run();
	}

	@Test
	public void assetTrackInfoFromContextMenu() {
		// The device's part: tags of the asset, whatever descriptor it is opened with.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Tags are keyed by the "asset" source that the transform above gives every descriptor.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2020");
		ListView list = activity.getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		// Item 0 of the context menu asks for info and shows the progress dialog first.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Turned while the tags are read: Android prepares the progress dialog again before the
		// playlist is back (Robolectric's showDialog keeps no managed dialogs, so that is done here).
		controller.recreate();
		activity = controller.get();
		activity.onPrepareDialog(Audio113911.DIALOG_PROGRESS, activity.onCreateDialog(Audio113911.DIALOG_PROGRESS));
		// Finishes the read into the recreated activity, which must then show the info dialog.
		host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Surah Maryam", text(R.id.title_text));
		assertEquals("Reciter", text(R.id.artist_text));
		assertEquals("2020", text(R.id.year_text));
		// An asset has neither album nor stream status, so both fields are hidden.
		assertNull(text(R.id.album_text));
		assertNull(text(R.id.shoutcast_text));
		assertTrue(text(R.id.description_text).startsWith("Surah Maryam, chapter 19"));

		// A second recreation while the info dialog is open must bring it back with the same
		// details.
		controller.recreate();
		host.run();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Reciter", text(R.id.artist_text));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(dialog.isShowing());
		controller.recreate();
		host.run();
		// Once dismissed, the dialog is not shown again after a recreation: the latest dialog is
		// still the old one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void liveStreamStatusOnceAPageFails() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The asserts below match 5 to listeners, 9 to peak, 100 to maximum and 128 to
			// bitrate; the text after the sixth comma is the song title, its own comma included.
			byte[] body = "<html><body>5,1,9,100,7,128,Qari - Ayah 1, 2</body></html>".getBytes("UTF-8");
			// Only paths beginning "/live/" get 200; any other path, such as the dead item's, gets
			// 404 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/live/") ? 200 : 404,
					body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			info(new AudioItem(url + "/live", "Live", "", "", "", "", TrackType.LIVE_STREAM));
			// The item title and song title are joined by a blank line.
			assertEquals("Live\n\nQari - Ayah 1, 2", text(R.id.title_text));
			assertEquals("The stream is online\nListeners: 5 of 100\nPeak listeners: 9\n"
					+ "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().cancel();

			AudioItem dead = new AudioItem(url + "/dead", "Dead", "", "", "", "", TrackType.LIVE_STREAM);
			info(dead);
			assertEquals("Dead", text(R.id.title_text));
			// A 404 status page leaves the status field hidden and the title alone.
			assertNull(text(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().cancel();
			info(dead);
			assertEquals("Dead", text(R.id.title_text));
			// Two requests in all (one for the live item, one for the first dead attempt), so
			// asking again after a page failed made no request.
			assertEquals(2, requests.get());
		}
		finally {
			// Stopped in finally so the port is released even when an assert fails.
			server.stop(0);
		}
	}

	@Test
	public void urlTagsAndFailures() {
		String url = "http://127.0.0.1:1/track.mp3";
		// Stream tags are keyed by the URL string itself.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Ayah 1");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Juz 16");
		// With an empty item title, the title and album come from the tags.
		info(new AudioItem(url, "", "", "", "", "", TrackType.STREAM));
		assertEquals("Ayah 1", text(R.id.title_text));
		assertEquals("Juz 16", text(R.id.album_text));
		ShadowDialog.getLatestDialog().cancel();

		String bad = "http://127.0.0.1:1/bad.mp3";
		// When the retriever throws, the item's own title and description are shown and the album
		// stays hidden.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
		info(new AudioItem(bad, "Bad", "", "", "", "About", TrackType.STREAM));
		assertEquals("Bad", text(R.id.title_text));
		assertEquals("About", text(R.id.description_text));
		assertNull(text(R.id.album_text));
		ShadowDialog.getLatestDialog().cancel();

		// An asset that does not exist still gives a dialog with the item's title.
		info(new AudioItem("missing.wav", "Missing", "", "", "", "", TrackType.ASSET));
		assertEquals("Missing", text(R.id.title_text));
		ShadowDialog.getLatestDialog().cancel();

		List<Runnable> tasks = new ArrayList<>();
		// Tasks are queued instead of run, so the dialog can be cancelled before the read starts.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		activity.pendingItem = new AudioItem(url, "Cancelled", "", "", "", "", TrackType.STREAM);
		activity.showDialog(Audio113911.DIALOG_PROGRESS);
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		// The queued read runs only after the cancel; the latest dialog must still be the hidden
		// progress dialog, so no info dialog follows a cancelled read.
		tasks.get(0).run();
		host.run();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shortStatusLines() {
		// Six fields and an empty title still parse: the title is "", the fourth field is the
		// maximum (32) and the sixth the bitrate (64).
		TrackMetadata metadata = TrackMetadata.parse("<html><body>0,0,0,32,0,64,</body></html>");
		assertEquals("", metadata.getSongTitle());
		assertEquals(32, metadata.getMaxListeners());
		assertEquals(64, metadata.getBitrate());
		// A line with only three fields yields null.
		assertNull(TrackMetadata.parse("<html><body>3,1,5</body></html>"));
	}
}
