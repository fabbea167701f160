package com.bridalia.surahmaryamyusuf.di;

/**
 * Ends a tag read on the main thread: fills the activity's track info with the item and its tags
 * and shows the track info dialog, or shows the info without tags when the read failed.
 */
public class TrackCallback {
	private final Audio113911 activity;
	private final AudioItem item;

	public TrackCallback(Audio113911 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * title is used only when the item gave no title of its own; artist, album and year always
	 * replace the item's values, even with null.
	 */
	void onSuccess(String title, String artist, String album, String year) {
		// The read is over, so the task and pending item are dropped first.
		activity.currentTask = null;
		activity.pendingItem = null;
		// setTrackInfo clears the tag fields, so the tags go in after it.
		activity.setTrackInfo(item, TrackMetadata.empty());
		// A title the item already has wins over the tag's; a null tag title never replaces an
		// empty one.
		if ((activity.trackInfoTitle == null || activity.trackInfoTitle.length() == 0) && title != null) {
			activity.trackInfoTitle = title;
		}
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		TrackInfoRunnable.show(activity);
	}

	/**
	 * Ends the request just as onSuccess does, then shows the item's own info with empty metadata.
	 */
	void onFailure() {
		activity.currentTask = null;
		activity.pendingItem = null;
		new TrackInfoFailureRunnable(activity, item).run();
	}
}
