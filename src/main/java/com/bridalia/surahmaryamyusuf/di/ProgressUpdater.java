package com.bridalia.surahmaryamyusuf.di;

import android.os.Handler;

/**
 * Holds the paused blink: the runnable, the handler it is posted on, whether it is posted and
 * the delay between two blinks. The activity starts and stops it.
 */
public class ProgressUpdater {
	/**
	 * Handler() binds to the constructing thread's looper, so build this on such a thread.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	boolean posted = false;
	int delay = 500;

	public ProgressUpdater(Runnable runnable) {
		this.runnable = runnable;
	}
}
