package com.bridalia.surahmaryamyusuf.di;

/** Kind of a track; the names are the values of R.array.Audio113911_track_types. */
public enum TrackType {
	/**
	 * Renaming a constant breaks its match with the track types array and with the "type" values
	 * saved in playlists.
	 */
	ASSET, STREAM, LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
