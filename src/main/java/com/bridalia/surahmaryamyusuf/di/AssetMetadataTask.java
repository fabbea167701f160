package com.bridalia.surahmaryamyusuf.di;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its opened descriptor, which it closes afterwards. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
		// The descriptor is closed even when setDataSource throws, so the task releases every
		// descriptor it is given.
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally {
			afd.close();
		}
	}
}
