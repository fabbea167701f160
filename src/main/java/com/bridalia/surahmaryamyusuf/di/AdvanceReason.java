package com.bridalia.surahmaryamyusuf.di;

/** Why a playlist moves to another track. */
public enum AdvanceReason {
	/**
	 * NEXT in AudioService advances with MANUAL; a track's completion advances with TRACK_ENDED.
	 */
	MANUAL, TRACK_ENDED
}
