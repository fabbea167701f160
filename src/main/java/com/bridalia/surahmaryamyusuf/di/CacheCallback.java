package com.bridalia.surahmaryamyusuf.di;

/** Told by the cache map when an item's status changes. */
public interface CacheCallback {

	/**
	 * AudioCacheMap calls this only when the new status differs from the old one.
	 */
	void onStatusChanged(String fromUri, ItemStatus itemStatus);
}
