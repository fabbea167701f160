/*
 * Runs each request on the IntentService worker thread. It writes the map with
 * AudioCacheMap.write, the layout AudioCacheLoader reads back, and reports the outcome in a
 * broadcast that carries the file name.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of AUDIO_CACHE into the app's private file FILENAME and broadcasts SAVED,
 * or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.bridalia.surahmaryamyusuf.di.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in SAVED or ERROR, whichever result was left holding.
		Intent broadcast = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
