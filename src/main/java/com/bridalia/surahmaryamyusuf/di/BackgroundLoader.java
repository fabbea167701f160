package com.bridalia.surahmaryamyusuf.di;

import android.content.res.Resources;
import android.widget.ImageView;

/** Sets a drawable resource on an image view, decoding it off the main thread. */
public class BackgroundLoader {
	public static void load(ImageView view, Resources resources, int resId) {
		// Each call starts its own task, and nothing cancels an earlier task for the same view.
		new BackgroundTask(view, resources).execute(resId);
	}
}
