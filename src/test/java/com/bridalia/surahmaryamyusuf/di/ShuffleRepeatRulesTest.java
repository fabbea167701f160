/*
 * Plain JUnit checks of the Playlist rules that shuffle and repeat rely on, on playlists built by
 * PlaylistExpander without Android. They cover shuffling, hasSameOrder, and where advance and
 * previous leave the current index under each repeat mode.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules that shuffle and repeat stand on. */
public class ShuffleRepeatRulesTest {
	/**
	 * Each file name doubles as uri, title and description, and every track is an ASSET; current
	 * sets the starting index.
	 */
	private static Playlist playlist(int current, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "ASSET");
		return new PlaylistExpander("id", "name").withCurrentTrack(current).addTracks(files, files, files, types).build();
	}

	@Test
	public void shuffleKeepsEveryTrackOnceAndTheCurrentTrack() {
		// Never shuffled, this copy keeps the original order as a reference.
		Playlist sequential = playlist(2, "a", "b", "c", "d", "e", "f");
		Playlist shuffled = playlist(2, "a", "b", "c", "d", "e", "f");
		boolean reordered = false;
		// Every shuffle must keep the same six uris and keep "c" (index 2) current; the final
		// assertTrue fails only if all 20 shuffles left the original order.
		for (int n = 0; n < 20; n++) {
			shuffled.shuffle();
			Set<String> uris = new HashSet<String>();
			for (int i = 0; i < shuffled.size(); i++) {
				uris.add(shuffled.getUri(i));
			}
			assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d", "e", "f")), uris);
			assertEquals(6, shuffled.size());
			assertEquals("c", shuffled.getCurrentItem().getUri());
			reordered |= !shuffled.hasSameOrder(sequential);
		}
		assertTrue(reordered);
	}

	@Test
	public void hasSameOrderComparesTheUrisInOrder() {
		Playlist playlist = playlist(0, "a", "b", "c");
		// The current index differs (0 against 2) yet the result is true, so only the uris and
		// their order are compared.
		assertTrue(playlist.hasSameOrder(playlist(2, "a", "b", "c")));
		assertFalse(playlist.hasSameOrder(playlist(0, "a", "c", "b")));
		// A shorter list with the same prefix does not count as the same order.
		assertFalse(playlist.hasSameOrder(playlist(0, "a", "b")));
	}

	@Test
	public void advanceFollowsTheRepeatModeAtTheEndOfATrack() {
		Playlist playlist = playlist(2, "a", "b", "c");
		// A manual advance from the last index (2) wraps to 0 in the default mode.
		playlist.advance(AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// With ONE_TRACK, a track ending keeps the same index.
		playlist.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, a track ending on index 2 wraps to 0.
		playlist.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		playlist.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(AdvanceReason.TRACK_ENDED);
		// With OFF, a track ending on the last index leaves -1 rather than wrapping.
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		playlist.previous();
		playlist.previous();
		// Two previous calls from index 1 stop at 0 and do not wrap.
		assertEquals(0, playlist.getCurrentIndex());
	}
}
