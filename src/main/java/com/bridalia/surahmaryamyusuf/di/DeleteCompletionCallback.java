package com.bridalia.surahmaryamyusuf.di;

/** Ends a delete of a cached file started by AudioCacheService.deleteItem. */
public class DeleteCompletionCallback {

	final AudioCacheService service;
	final String fromUri;
	final String path;

	public DeleteCompletionCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	/** Called on the main thread with whether the file still exists. */
	void onComplete(boolean exists) {
		if (exists) {
			// A file that survived the delete leaves the item's status and playability unchanged.
			this.service.broadcastErrorFile(this.path);
		} else {
			// As when the file was already gone: not playable, ready to be downloaded again.
			this.service.setPlayable(this.fromUri, false);
			this.service.setStatus(this.fromUri, ItemStatus.READY);
			this.service.broadcastDeleted(this.fromUri, this.path);
		}
	}
}
