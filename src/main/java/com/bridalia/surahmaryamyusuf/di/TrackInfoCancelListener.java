package com.bridalia.surahmaryamyusuf.di;

import android.content.DialogInterface;

/** Back on the track info dialog closes it for good. */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio113911 activity;

	public TrackInfoCancelListener(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cleared before removeDialog so nothing that checks the flag sees it still set for a
		// closed dialog.
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
