/*
 * Cancelling clears the activity's currentTask and pendingItem; cancel(true) may interrupt the
 * task's thread, and pendingItem is cleared even when no task runs.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.DialogInterface;

/** Cancelling the progress dialog cancels the running track info task. */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio113911 activity;

	public ProgressCancelListener(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.currentTask != null) {
			activity.currentTask.cancel(true);
			activity.currentTask = null;
		}
		activity.pendingItem = null;
	}
}
