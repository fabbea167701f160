/*
 * Tests the shuffle and repeat boxes on the main screen end to end. tap clicks a box, lets the
 * services finish and checks the toast. assertModes checks both indicator icons, the service's
 * playlist and repeat modes, and that the service's playlist has the screen's order. The test then
 * closes the screen and opens a new one against the same running services, and expects the modes
 * to come back.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The shuffle and repeat boxes, applied to the service's playlist and kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
	/**
	 * Built in a field initializer so the host exists before any activity is built in the test.
	 */
	ServiceHost host = new ServiceHost();
	Audio113911 activity;

	void tap(int id, int toast) {
		activity.findViewById(id).performClick();
		host.run();
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	int indicator(int id) {
		// Returns the drawable resource id the indicator was created from, so icons are compared
		// by resource.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void assertModes(PlaylistMode playlistMode, int shuffleIcon, RepeatMode repeatMode, int repeatIcon) {
		AudioService service = host.get(AudioService.class);
		assertEquals(shuffleIcon, indicator(R.id.indicator_shuffle));
		assertEquals(repeatIcon, indicator(R.id.indicator_repeat));
		assertEquals(playlistMode, service.getPlaylistMode());
		assertEquals(repeatMode, service.getRepeatMode());
		assertTrue(service.getPlaylist().hasSameOrder(activity.playlist));
	}

	@Test
	public void boxesSetTheModesOfTheServicesPlaylist() {
		ActivityController<Audio113911> screen = Robolectric.buildActivity(Audio113911.class).setup();
		activity = screen.get();
		host.run();
		assertModes(PlaylistMode.SEQUENTIAL, R.drawable.ic_indicator_shuffle_off,
				RepeatMode.OFF, R.drawable.ic_indicator_repeat_off);
		tap(R.id.indicator_shuffle_box, R.string.audio_shuffle_is_on);
		// A shuffle can leave the first track in place, so the box is toggled off and on until the
		// first uri changes; after that the first row must read "Surah Yusuf".
		while (activity.playlist.getUri(0).equals("surah_maryam.wav")) {
			tap(R.id.indicator_shuffle_box, R.string.audio_shuffle_is_off);
			tap(R.id.indicator_shuffle_box, R.string.audio_shuffle_is_on);
		}
		assertEquals("Surah Yusuf", ((TextView) activity.getListView().getChildAt(0)).getText().toString());
		assertModes(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on,
				RepeatMode.OFF, R.drawable.ic_indicator_repeat_off);
		tap(R.id.indicator_shuffle_box, R.string.audio_shuffle_is_off);
		// Judging by the toasts, the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		tap(R.id.indicator_repeat_box, R.string.repeating_current_song);
		assertModes(PlaylistMode.SEQUENTIAL, R.drawable.ic_indicator_shuffle_off,
				RepeatMode.ONE_TRACK, R.drawable.ic_indicator_repeat_one);
		tap(R.id.indicator_repeat_box, R.string.repeating_all_songs);
		tap(R.id.indicator_shuffle_box, R.string.audio_shuffle_is_on);
		assertModes(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on,
				RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all);

		// The host runs after the destroy so the services finish their side before a new screen is
		// built.
		screen.pause().stop().destroy();
		host.run();
		activity = Robolectric.buildActivity(Audio113911.class).setup().get();
		host.run();
		// The new screen must show the modes set before the restart, both in its icons and in the
		// service.
		assertModes(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on,
				RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all);
		tap(R.id.indicator_repeat_box, R.string.repeat_is_off);
		assertModes(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on,
				RepeatMode.OFF, R.drawable.ic_indicator_repeat_off);
	}
}
