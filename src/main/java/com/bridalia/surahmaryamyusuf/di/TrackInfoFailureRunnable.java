package com.bridalia.surahmaryamyusuf.di;

/** Ends a track info request whose tags could not be read: the info is shown without them. */
public class TrackInfoFailureRunnable extends TrackInfoRunnable {

	public TrackInfoFailureRunnable(Audio113911 activity, AudioItem item) {
		super(activity, item, TrackMetadata.empty());
	}
}
