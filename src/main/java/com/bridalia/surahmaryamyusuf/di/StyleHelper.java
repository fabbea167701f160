package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;

/** Looks up the app's drawables by name. */
public class StyleHelper {
	public int getDrawableId(Context context, String name) {
		// Returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
