package com.bridalia.surahmaryamyusuf.di;

/**
 * Ends a live stream's status fetch: shows the track info with the stream's metadata, or, when the
 * status page failed, remembers the stream in lastBad7Html (so it is not asked again) and shows the
 * info without it.
 */
public class StreamMetadataCallback {
	private final Audio113911 activity;
	private final AudioItem item;

	public StreamMetadataCallback(Audio113911 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onSuccess(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	void onFailure() {
		// Only the last failed stream is kept; a later failure replaces it.
		activity.lastBad7Html = item.getUri();
		activity.showTrackInfo(item, TrackMetadata.empty());
	}
}
