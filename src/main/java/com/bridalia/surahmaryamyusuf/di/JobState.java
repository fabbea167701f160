package com.bridalia.surahmaryamyusuf.di;

/** Progress of a background job. */
public enum JobState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
