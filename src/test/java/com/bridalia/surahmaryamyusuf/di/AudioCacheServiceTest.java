/*
 * Tests AudioCacheService against a local HTTP server: a download that lands in the cache,
 * downloads refused by content type or status, one cancelled while its body is held open, the
 * saver and loader handshake when a load is asked during a save, and an AudioCacheMap round trip
 * through a Parcel. Requests go in as started service intents whose action and extra names are
 * built on the prefix P, and results are read back from the application's broadcasts, which sent()
 * clears on each read.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String P = "com.bridalia.surahmaryamyusuf.di.";
	static final byte[] AUDIO = "ID3 not really an mp3".getBytes();
	HttpServer server;
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	volatile String accept;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", x -> {
			accept = x.getRequestHeaders().getFirst("Accept");
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, AUDIO.length);
			x.getResponseBody().write(AUDIO);
			x.close();
		});
		server.createContext("/page.mp3", x -> {
			// The test expects this text/html reply, though served with status 200, to end the
			// download in ERROR.
			x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			x.sendResponseHeaders(200, 6);
			x.getResponseBody().write("<html>".getBytes());
			x.close();
		});
		server.createContext("/slow.mp3", x -> {
			// A length of 0 makes the server send the body chunked; the first 1000 bytes are
			// flushed and the rest waits on the release latch, keeping the download open until the
			// test lets it go.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(new byte[1000]);
			x.getResponseBody().flush();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(new byte[1000]);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Counting the latch down first frees a slow handler that is still waiting, however the
		// test ended.
		release.countDown();
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void ask(ServiceHost host, String action, String extra, String value) {
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
		host.run();
	}

	/** The cache service's broadcasts (but STATUS_CHANGE) since the last call. */
	Intent[] sent(ServiceHost host) {
		List<Intent> all = new ArrayList<>(shadowOf(host.app).getBroadcastIntents());
		// Keeps only actions starting with the AudioCache prefix and drops STATUS_CHANGE, so index
		// 0 is the first result broadcast.
		all.removeIf(i -> !i.getAction().startsWith(P + "AudioCache.") || i.getAction().endsWith("STATUS_CHANGE"));
		Intent[] intents = all.toArray(new Intent[0]);
		shadowOf(host.app).clearBroadcastIntents();
		return intents;
	}

	static String name(Intent intent) {
		// The part after the last dot, e.g. an action ending in .DOWNLOADED gives DOWNLOADED.
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void downloadsDeletesSavesAndLoads() throws Exception {
		ServiceHost host = new ServiceHost();
		AudioCacheService cache = host.get(AudioCacheService.class);
		String uri = url("a.mp3");
		ask(host, "DOWNLOAD", "FROM_URI", uri);
		String path = cache.getPath(uri);
		assertTrue(path.startsWith(cache.getCachePath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		Intent[] sent = sent(host);
		assertEquals("DOWNLOADING", name(sent[0]));
		assertEquals("DOWNLOADED", name(sent[1]));
		assertEquals(path, sent[1].getStringExtra(P + "extra.TO_PATH"));
		assertTrue(cache.isSaved(uri));

		ask(host, "DOWNLOAD", "FROM_URI", uri);
		assertEquals("ALREADY_IN_CACHE", name(sent(host)[0]));
		cache.setPlaybackPosition(uri, 5000);
		ask(host, "SAVE_CACHE", "FILENAME", "");
		assertEquals("SAVED", name(sent(host)[0]));

		// A second host stands for a later run: loading the saved cache there must bring back the
		// path, the saved flag and the 5000 ms playback position.
		ServiceHost other = new ServiceHost();
		ask(other, "LOAD_CACHE", "FILENAME", "");
		cache = other.get(AudioCacheService.class);
		assertEquals("LOADED", name(sent(other)[0]));
		assertTrue(cache.isSaved(uri));
		assertEquals(path, cache.getPath(uri));
		assertEquals(5000, cache.getItem(uri).playbackPosition);

		ask(other, "DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(cache.isSaved(uri));
		assertEquals("DELETED", name(sent(other)[0]));
	}

	@Test
	public void refusedAndCancelledDownloadsKeepNoFile() throws Exception {
		ServiceHost host = new ServiceHost();
		AudioCacheService cache = host.get(AudioCacheService.class);
		for (String uri : new String[] {url("page.mp3"), url("missing.mp3")}) {
			// page.mp3 answers with HTML and missing.mp3 has no handler, so the server answers
			// 404; both must end in ERROR with no file left.
			ask(host, "DOWNLOAD", "FROM_URI", uri);
			assertEquals(ItemStatus.ERROR, cache.getStatus(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertEquals("ERROR", name(sent(host)[0]));
		}

		String uri = url("slow.mp3");
		host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri));
		// Intents are handed to the host one at a time rather than through run(), so the test
		// keeps control while the slow body is held open.
		host.start(shadowOf(host.app).getNextStartedService());
		host.start(shadowOf(host.app).getNextStartedService());
		File file = new File(cache.getPath(uri));
		// Polls up to 500 times 10 ms, idling the main looper each time, until the item is
		// DOWNLOADING and its first bytes are on disk.
		for (int i = 0; i < 500 && (cache.getStatus(uri) != ItemStatus.DOWNLOADING || file.length() == 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(file.exists());
		cache.cancelDownload(uri);
		host.start(shadowOf(host.app).getNextStartedService());
		// The body is released only after the cancel, so the download must end as CANCELLED and
		// its partial file must be gone.
		release.countDown();
		host.run();
		assertEquals(ItemStatus.CANCELLED, cache.getStatus(uri));
		assertFalse(file.exists());
	}

	/**
	 * Sends a result broadcast as the named helper would, carrying a file name and a map, then
	 * idles the main looper so the service's receiver handles it.
	 */
	void reply(String helper, String result, String file, AudioCacheMap map) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(P + helper + ".broadcast." + result)
				.putExtra(P + "extra.FILENAME", file).putExtra(P + "extra.AUDIO_CACHE", map));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Names the next started service by the last part of its class name and its FILENAME extra,
	 * e.g. AudioCacheLoader f0, or gives null when none is waiting.
	 */
	String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return intent == null ? null
				: intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
						+ intent.getStringExtra(P + "extra.FILENAME");
	}

	@Test
	public void loadAskedDuringSaveWaitsAndStaleRepliesAreIgnored() {
		ServiceHost host = new ServiceHost();
		AudioCacheService cache = host.get(AudioCacheService.class);
		cache.pendingFileName = "a";
		String[] saver = {"SAVED", "CANCELLED", "ERROR"};
		String[] loader = {"LOADED", "CANCELLED", "ERROR"};
		for (int i = 0; i < 3; i++) {
			String current = cache.pendingFileName;
			String next = "f" + i;
			AudioCacheMap map = new AudioCacheMap();
			cache.requestLoad(next);
			assertEquals("AudioCacheSaver " + current, started());
			assertNull(started());
			// A reply naming another file is ignored: no loader starts and, for the loader,
			// nothing is broadcast.
			reply("AudioCacheSaver", saver[i], "stale", null);
			assertNull(started());
			reply("AudioCacheSaver", saver[i], current, null);
			assertEquals(saver[i], name(sent(host)[0]));
			assertEquals("AudioCacheLoader " + next, started());
			reply("AudioCacheLoader", loader[i], "stale", map);
			assertEquals(0, sent(host).length);
			reply("AudioCacheLoader", loader[i], next, map);
			assertEquals(loader[i], name(sent(host)[0]));
			// Only a LOADED reply takes the map and moves the pending name to the loaded one: i=0
			// a then f0 LOADED leaves f0; i=1 f0 then f1 CANCELLED keeps f0; i=2 f0 then f2 ERROR
			// keeps f0.
			assertEquals(i == 0, cache.cache == map);
			assertEquals(i == 0 ? "f0" : current, cache.pendingFileName);
			assertEquals("", cache.loadingFileName);
		}
	}

	@Test
	public void mapSurvivesParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItemStatusAt("http://x/1.mp3", 3, ItemStatus.DOWNLOADED);
		map.setPath("http://x/1.mp3", map.generatePath("http://x/1.mp3"));
		map.setPlayable("http://x/1.mp3", true);
		map.setStatus("http://x/2.mp3", ItemStatus.QUEUED);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinding to 0 is needed to read back what was just written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
		for (String uri : new String[] {"http://x/1.mp3", "http://x/2.mp3"}) {
			assertEquals(map.getPath(uri), copy.getPath(uri));
			assertEquals(map.getStatus(uri), copy.getStatus(uri));
			assertEquals(map.isSaved(uri), copy.isSaved(uri));
			assertEquals(map.getItem(uri).priority, copy.getItem(uri).priority);
		}
		assertTrue(copy.isSaved("http://x/1.mp3"));
	}
}
