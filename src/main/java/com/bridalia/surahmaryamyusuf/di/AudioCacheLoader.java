package com.bridalia.surahmaryamyusuf.di;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR when the file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
		Intent broadcast;
		try {
			// A missing private file makes openFileInput throw FileNotFoundException, an
			// IOException, so a missing file is reported as ERROR.
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				broadcast = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.LOADED");
				broadcast.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUDIO_CACHE", AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.ERROR");
		}
		// Both outcomes carry FILENAME so that a receiver can tell which load the broadcast is
		// about.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
