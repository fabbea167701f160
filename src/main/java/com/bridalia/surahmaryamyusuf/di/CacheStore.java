package com.bridalia.surahmaryamyusuf.di;

/**
 * The audio cache: one item per track URI, with the file it is downloaded to, its status,
 * priority and whether the file can be played.
 */
public interface CacheStore {

	/**
	 * In AudioCacheMap any setter adds an entry, so hasItem is true even after setPriority alone.
	 */
	boolean hasItem(String fromUri);

	/** True when the item's file has been downloaded and can be played. */
	boolean isSaved(String fromUri);

	void setPriority(String fromUri, int priority);

	/** The folder downloads are written to. */
	String getCachePath();

	/** The item's file path, "" when there is none. */
	String getPath(String fromUri);

	/** The name of the item's file, "" when there is none. */
	String getAlias(String fromUri);

	ItemStatus getStatus(String fromUri);

	CacheItem getItem(String fromUri);

	void setCallback(CacheCallback callback);

	void setPlayable(String fromUri, boolean playable);

	void setPath(String fromUri, String path);

	void setStatus(String fromUri, ItemStatus itemStatus);

	/** A file path in the cache folder for the URI. */
	String generatePath(String fromUri);

	/**
	 * Sets the priority before the status.
	 */
	void setItemStatusAt(String fromUri, int priority, ItemStatus itemStatus);
}
