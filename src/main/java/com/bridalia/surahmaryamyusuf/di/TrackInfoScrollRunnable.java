package com.bridalia.surahmaryamyusuf.di;

import android.widget.ScrollView;

/** Scrolls the track info back to where it was before the activity was recreated. */
public class TrackInfoScrollRunnable implements Runnable {
	private final Audio113911 activity;
	private final ScrollView scrollView;

	public TrackInfoScrollRunnable(Audio113911 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Only the vertical offset is kept; x is always 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
