package com.bridalia.surahmaryamyusuf.di;

/** State of the audio player; the names travel in broadcasts. */
public enum PlayerState {
	/**
	 * Renaming a constant changes the name that receivers of the broadcasts compare.
	 */
	Playing, Paused, Stopped, Preparing
}
