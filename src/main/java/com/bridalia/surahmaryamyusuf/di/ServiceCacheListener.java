package com.bridalia.surahmaryamyusuf.di;

/** Relays the status changes of the service's cache map as STATUS_CHANGE broadcasts. */
public class ServiceCacheListener implements CacheCallback {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, ItemStatus itemStatus) {
		// Same broadcast as LoaderCacheListener, so receivers need not tell the two maps apart.
		this.service.broadcastStatusChange(fromUri, itemStatus);
	}
}
