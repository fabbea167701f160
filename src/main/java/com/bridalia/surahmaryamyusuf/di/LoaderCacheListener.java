package com.bridalia.surahmaryamyusuf.di;

/**
 * Relays the status changes of a freshly loaded cache map as STATUS_CHANGE broadcasts of the
 * service that the loader receiver belongs to.
 */
public class LoaderCacheListener implements CacheCallback {

	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromUri, ItemStatus itemStatus) {
		// The receiver's service sends the broadcast, so listeners get the same STATUS_CHANGE as
		// for the service's own map.
		this.receiver.service.broadcastStatusChange(fromUri, itemStatus);
	}
}
