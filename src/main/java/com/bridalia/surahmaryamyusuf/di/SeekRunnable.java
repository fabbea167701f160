package com.bridalia.surahmaryamyusuf.di;

/** Refreshes the seek bar; refreshSeekBar posts it again after a second while the service plays. */
public class SeekRunnable implements Runnable {
	private final Audio113911 activity;

	public SeekRunnable(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Drops other pending copies so that one refresh runs each second, however often it was posted.
		if (activity.seekBar != null) {
			activity.seekBar.removeCallbacks(this);
		}
		// Removal comes first, so the copy that refreshSeekBar posts again is not removed.
		activity.refreshSeekBar();
	}
}
