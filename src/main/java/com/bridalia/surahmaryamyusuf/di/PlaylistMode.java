package com.bridalia.surahmaryamyusuf.di;

/** Order in which a playlist plays. */
public enum PlaylistMode {
	/**
	 * Saved by name in the playlist file, so a rename makes older files fail to load.
	 */
	SEQUENTIAL, SHUFFLE
}
