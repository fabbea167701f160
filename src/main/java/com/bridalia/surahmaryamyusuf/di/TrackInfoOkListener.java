package com.bridalia.surahmaryamyusuf.di;

import android.content.DialogInterface;

/** OK on the track info dialog closes it for good. */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio113911 activity;

	public TrackInfoOkListener(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cleared before removeDialog so nothing that checks the flag sees it still set for a
		// closed dialog.
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
