package com.bridalia.surahmaryamyusuf.di;

/** How the audio service plays a track. */
public enum PlayerType {
	/**
	 * The only type; PodcastPreferences always returns it.
	 */
	STREAM
}
