package com.bridalia.surahmaryamyusuf.di;

import android.widget.SeekBar;

/** Seeks the service when the user moves the seek bar, and shows the new time. */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio113911 activity;

	public SeekBarListener(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only moves by the user seek. Progress set by the refresh does not seek the service.
		if (fromUser && activity.audioService != null) {
			activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
