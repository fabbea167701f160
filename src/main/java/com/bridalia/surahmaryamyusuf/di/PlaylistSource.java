package com.bridalia.surahmaryamyusuf.di;

/** Where a playlist's tracks come from. */
public enum PlaylistSource {
	/**
	 * The only source; PlaylistExpander.setSource ignores its argument.
	 */
	AUTOMATIC
}
