package com.bridalia.surahmaryamyusuf.di;

import android.app.Activity;

/**
 * Stand-in: the wider app's launch hook is not rebuilt here. It does nothing.
 */
public class LaunchHelper {
	public static void onLaunch(Activity activity) {
	}
}
