package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds playlists. new PlaylistExpander(context) builds a screen's playlist without tracks yet,
 * whose id is the screen's class name so that it stays the same across runs;
 * new PlaylistExpander(id, name) rebuilds it with the tracks from the resource arrays. The state
 * lets the playlist manager cancel an expansion from another thread.
 */
public class PlaylistExpander {
	/**
	 * volatile, so a cancel() from another thread is seen by the addTracks loop.
	 */
	private volatile JobState state = JobState.PENDING;
	private Context context;
	private String id;
	private String name;
	private String title;
	private String description;
	private String folder;
	/**
	 * Construction time unless withCreatedTime overrides it.
	 */
	private long createdTime = System.currentTimeMillis();
	/**
	 * -1 means no current track. Playlist also turns any index outside the tracks into -1.
	 */
	private int currentTrack = -1;
	private RepeatMode repeatMode;
	private PlaylistMode playlistMode;
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	public PlaylistExpander(Context context) {
		this.context = context;
	}

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander setContext(Context context) {
		this.context = context;
		return this;
	}

	public PlaylistExpander setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/** The only source, AUTOMATIC, is the resource arrays that addTracks reads: nothing to keep. */
	public PlaylistExpander setSource(PlaylistSource source) {
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	/** The id of the playlist: the class name of the screen that lists it. */
	public PlaylistExpander setClassName(String className) {
		this.id = className;
		return this;
	}

	public PlaylistExpander withTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander withCreatedTime(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}

	public PlaylistExpander withCurrentTrack(int currentTrack) {
		this.currentTrack = currentTrack;
		return this;
	}

	/** Adds one track per file: its title, description and TrackType name at the same index. */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		setState(JobState.RUNNING);
		// Stops after a cancel, keeping the tracks added so far. titles, descriptions and types
		// must be at least as long as files. An unknown type name makes valueOf throw.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			items.add(new AudioItem(files[i], titles[i], null, null, null, descriptions[i],
					TrackType.valueOf(types[i])));
		}
		return this;
	}

	public Playlist build() {
		// An explicit name wins. Without a context the name stays null.
		if (context != null && name == null) {
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		if (title == null) {
			// The title falls back to the name.
			title = name;
		}
		// A cancelled expander stays CANCELLED. build still returns a playlist with the tracks
		// added before the cancel.
		setState(JobState.DONE);
		return new Playlist(id, name, title, description, folder, createdTime, items, currentTrack,
				repeatMode, playlistMode);
	}

	public boolean isPending() {
		return state == JobState.PENDING;
	}

	public boolean isRunning() {
		return state == JobState.RUNNING;
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}

	public void cancel() {
		state = JobState.CANCELLED;
	}

	// A cancel from another thread is kept.
	private void setState(JobState newState) {
		if (state != JobState.CANCELLED) {
			state = newState;
		}
	}
}
