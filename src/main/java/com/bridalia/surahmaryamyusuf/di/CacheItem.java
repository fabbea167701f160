package com.bridalia.surahmaryamyusuf.di;

/** One entry of the audio cache; the map reads and writes its fields. */
public class CacheItem {

	/**
	 * This item is shared by all unknown URIs, so changing its fields would change every such
	 * answer.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	ItemStatus status = ItemStatus.NONE;
	int priority;
	boolean playable;
	/** Where playback of the track was left, in milliseconds. */
	int playbackPosition;

	/** The shared item answered for URIs that are not in the cache. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
