package com.bridalia.surahmaryamyusuf.di;

/** Ends a track info request that has no item: the progress dialog is closed. */
public class NoItemRunnable implements Runnable {
	private final Audio113911 activity;

	public NoItemRunnable(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// removeDialog also discards the dialog, so the next showDialog builds it again.
		activity.removeDialog(Audio113911.DIALOG_PROGRESS);
	}
}
