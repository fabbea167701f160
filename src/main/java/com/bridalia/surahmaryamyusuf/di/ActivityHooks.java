package com.bridalia.surahmaryamyusuf.di;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the wider app's ad and lifecycle hooks are not rebuilt here. Each hook does nothing.
 */
public class ActivityHooks {
	/**
	 * attach alone is also handed the root layout, and onRestart alone gets no activity.
	 */
	public static void attach(Activity activity, LinearLayout root) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void onRestart() {
	}
}
