package com.bridalia.surahmaryamyusuf.di;

import android.view.View;
import android.widget.TextView;

/** The paused blink: shows or hides the current time, then posts itself again while still posted. */
public class ProgressRunnable implements Runnable {
	private final Audio113911 activity;

	public ProgressRunnable(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		TextView timeView = activity.currentTimeView;
		if (timeView != null) {
			timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
		ProgressUpdater updater = activity.progressUpdater;
		// Reposting only while posted lets the activity stop the blink by clearing the flag. The
		// default delay is 500.
		if (updater.posted) {
			updater.handler.postDelayed(this, updater.delay);
		}
	}
}
