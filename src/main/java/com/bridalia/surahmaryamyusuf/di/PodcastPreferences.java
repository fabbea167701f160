package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;

/** The player settings; STREAM is the only player type. */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		// context is not read; every caller gets STREAM.
		return PlayerType.STREAM;
	}
}
