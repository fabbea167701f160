package com.bridalia.surahmaryamyusuf.di;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by URL. */
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(TrackCallback callback) {
		super(callback);
	}

	/**
	 * Failures here are RuntimeExceptions, which MetadataTask turns into onFailure.
	 */
	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// The headers form is the one that takes a network URL.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
