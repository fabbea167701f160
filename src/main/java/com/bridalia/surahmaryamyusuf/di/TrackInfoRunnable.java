package com.bridalia.surahmaryamyusuf.di;

/** Fills the track info from the item and metadata, closes the progress dialog and shows the info. */
public class TrackInfoRunnable implements Runnable {
	private final Audio113911 activity;
	private final AudioItem item;
	private final TrackMetadata metadata;

	public TrackInfoRunnable(Audio113911 activity, AudioItem item, TrackMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public void run() {
		// Fills the fields first, so the dialog built by show reads the new values.
		activity.setTrackInfo(item, metadata);
		show(activity);
	}

	/** Replaces the progress dialog (3) with the track info dialog (2), scrolled to the top. */
	static void show(Audio113911 activity) {
		// The progress dialog goes first, so the two are never up together.
		activity.removeDialog(Audio113911.DIALOG_PROGRESS);
		// A new info dialog opens at the top; only recreating the activity restores an older
		// offset.
		activity.trackInfoScrollY = 0;
		// Set before showDialog so the dialog counts as showing from the moment it is created.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
