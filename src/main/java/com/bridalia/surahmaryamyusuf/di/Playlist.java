package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 when none), its repeat and playlist modes
 * and the player's state. Asset tracks are files under getFolder() in the app's assets.
 */
public class Playlist {
	private final String id;
	private final String name;
	private final String title;
	private final String description;
	private final String folder;
	private final long createdTime;
	private final List<AudioItem> items;
	private int currentIndex;
	private RepeatMode repeatMode;
	private PlaylistMode playlistMode;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name, String title, String description, String folder, long createdTime,
			List<AudioItem> items, int currentIndex, RepeatMode repeatMode, PlaylistMode playlistMode) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.folder = folder;
		this.createdTime = createdTime;
		// A copy, so shuffling does not reorder the caller's list and later changes to that list
		// do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
		// Checked after items is set, since isValidIndex reads it. Anything outside 0..size-1
		// becomes -1 (no current track).
		this.currentIndex = (isValidIndex(currentIndex) ? currentIndex : -1);
		// null modes fall back to OFF and SEQUENTIAL.
		this.repeatMode = (repeatMode != null ? repeatMode : RepeatMode.OFF);
		this.playlistMode = (playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL);
	}

	/** Rebuilds a playlist that the store has loaded. */
	public Playlist(PlaylistStore store, Context context) {
		this(store.id, store.name, store.title, store.description, store.folder, store.createdTime,
				store.items, store.currentIndex, store.repeatMode, store.playlistMode);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getFolder() {
		return folder;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem getItem(int i) {
		return (isValidIndex(i) ? items.get(i) : null);
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return (item != null ? item.getUri() : null);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing and gives -1. With duplicate URIs the first match wins.
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Not range-checked. An index outside the list makes getCurrentItem return null.
	 */
	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int i) {
		// -1 is never current, even in an empty list.
		return i >= 0 && i == currentIndex;
	}

	/** Moves back one track, staying on the first. */
	public void previous() {
		if (!items.isEmpty()) {
			// From -1 (no current track) this also lands on 0.
			currentIndex = Math.max(0, currentIndex - 1);
		}
	}

	/**
	 * Moves on one track. A manual move wraps to the first track; at the end of a track the repeat
	 * mode decides: ONE_TRACK stays, ALL_TRACKS wraps, OFF ends (-1) after the last track.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
		}
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			// With 3 tracks, index 2 wraps to 0, and -1 gives 0.
			currentIndex = (currentIndex + 1) % items.size();
		}
		else if (repeatMode == RepeatMode.OFF) {
			// With 3 tracks, 1 gives 2 and 2 gives -1. ONE_TRACK matches no branch, so the index
			// stays.
			currentIndex = (currentIndex + 1 < items.size() ? currentIndex + 1 : -1);
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// indexOf finds the first equal item, so with duplicates the index may move to another
			// copy. With no current track it stays -1.
			currentIndex = items.indexOf(current);
		}
	}

	/** True when p has the same URIs in the same order. */
	public boolean hasSameOrder(Playlist p) {
		if (p == null || p.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when p is the same playlist (same id), whatever its order or current track. */
	public boolean isSameAs(Playlist p) {
		// A playlist with a null id matches nothing, not even itself.
		return p != null && id != null && id.equals(p.id);
	}

	/** True when p is the same playlist in the same order on the same track. */
	public boolean matches(Playlist p) {
		// The player state is not compared.
		return isSameAs(p) && hasSameOrder(p) && currentIndex == p.currentIndex;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		// null becomes Stopped, so getPlayerState never returns null.
		playerState = (state != null ? state : PlayerState.Stopped);
	}

	/** True when the app ships tracks to expand the playlist from. */
	public static boolean isExpandable(Context context) {
		// An empty track file array means there is nothing to expand from.
		return context.getResources().getStringArray(R.array.Audio113911_track_files).length > 0;
	}

	/**
	 * Called before playlists are compared. Nothing to do: a playlist keeps its index and order
	 * consistent in every method that changes them.
	 */
	public static void checkState() {
	}
}
