package com.bridalia.surahmaryamyusuf.di;

/** Status of a track in the audio cache. */
public enum ItemStatus {
	/**
	 * Names are stored in the cache file, so renaming a constant stops saved caches from being
	 * read.
	 */
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
