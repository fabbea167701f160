/*
 * Plays the screen's tracks through AudioService with a shadowed MediaPlayer whose tracks last
 * ServiceHost.TRACK_MILLIS and take 500 ms to prepare. It checks the transport buttons, title,
 * times and seek bar, the moves each repeat mode makes, and the message shown when playback fails.
 * idle() advances the main looper clock and then runs the host, so timed player events and the
 * service work they cause both happen before each check.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

/** Playing a track and the transport, through the screen, AudioService and its receiver. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest {
	/**
	 * One second past a track's end, so a whole track, its 500 ms of preparing included, has run
	 * out.
	 */
	static final int END = ServiceHost.TRACK_MILLIS + 1000;
	ServiceHost host;
	Audio113911 activity;
	AudioService service;
	String[] titles;

	@Before
	public void open() {
		host = new ServiceHost();
		// Preparing lasts 500 ms, so that state can be seen.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(ServiceHost.TRACK_MILLIS, 500));
		activity = Robolectric.buildActivity(Audio113911.class).setup().get();
		host.run();
		service = host.get(AudioService.class);
		titles = activity.getResources().getStringArray(R.array.Audio113911_track_titles);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends a service action with a track index straight to AudioService through the host,
	 * bypassing the screen.
	 */
	void send(String action, int index) {
		host.start(new Intent(action, null, activity, AudioService.class)
				.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TRACK_INDEX", index));
		host.run();
	}

	@Test
	public void playsATrackWithTheTransport() {
		tap(R.id.play);
		assertEquals(titles[0], text(R.id.track_title));
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run();
		assertEquals(PlayerState.Preparing, service.getState());
		assertEquals(titles[0], text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// 500 ms of preparing leaves 3400 ms played, shown as 0:03; a total of 1:30 means
		// TRACK_MILLIS lies between 90000 and 90999.
		idle(3900);
		assertTrue(service.isPlaying());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(ServiceHost.TRACK_MILLIS, seekBar.getMax());
		assertEquals("1:30", text(R.id.time_total));
		assertEquals("0:03", text(R.id.time_current));

		tap(R.id.pause);
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// While paused the current time blinks: hidden after one delay of the progress updater,
		// shown again after the next.
		int delay = activity.progressUpdater.delay;
		idle(delay);
		assertFalse(shown(R.id.time_current));
		idle(delay);
		assertTrue(shown(R.id.time_current));
		idle(delay);
		tap(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
		assertTrue(service.getCurrentPosition() >= 3000);

		// A change marked as from the user seeks the service, e.g. 60000 ms shows as 1:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.run();
		assertEquals(60000, service.getCurrentPosition());
		assertEquals("1:00", text(R.id.time_current));

		// Stop goes through onOptionsItemSelected with a menu item for R.id.stop, and resets the
		// bar and time to zero.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.stop, 0, 0, "stop"));
		host.run();
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));

		tap(R.id.next);
		idle(500);
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(service.isPlaying() && activity.playlist.isCurrent(1));
		tap(R.id.prev);
		idle(500);
		assertEquals(titles[0], text(R.id.track_title));
		assertSame(activity.playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void movesOnAsTheRepeatModeSays() {
		Playlist playlist = activity.playlist;
		send(service.getPlayAction(), 1);
		// Before any repeat mode is set, playing the last track to its end stops the service and
		// clears the current index.
		idle(END);
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		// With ALL_TRACKS the end of track 1 wraps to track 0, which is playing by END plus 500
		// ms.
		idle(END + 500);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK restarts track 0 when it ends, so its position is back under one second.
		idle(ServiceHost.TRACK_MILLIS + 500);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.getCurrentPosition() < 1000);

		// Previous at the first track plays it again.
		send(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(PlayerState.Preparing, service.getState());

		// A play of an index that is no track plays the first track.
		send(service.getStopAction(), 0);
		send(service.getPlayAction(), 7);
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void showsTheErrorOfATrackThatFails() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(ServiceHost.TRACK_MILLIS, 0);
			// No preparing delay and an I/O error 1000 ms into playback; by 2000 ms the service
			// has stopped and the title shows the failure.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run();
		idle(2000);
		assertTrue(service.isStopped());
		assertTrue(text(R.id.track_title).startsWith("Unable to play " + titles[0]));
	}
}
