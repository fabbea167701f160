package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>Receives broadcasts from the cache loader and installs the loaded cache in the service.</p>
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
            // Replies for any file other than the one being loaded are ignored, so a stale load
            // cannot replace the cache.
            if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.pendingFileName = fileName;

                // The loaded map replaces the service's cache outright; the old map is no longer
                // referenced here.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.bridalia.surahmaryamyusuf.di.extra.AUDIO_CACHE");

                if (fileName.equals(this.service.queuedFileName)) {
                    this.service.queuedFileName = "";
                }

                // The callback has to be set again because the newly loaded map arrives without
                // one.
                this.service.cache.setCallback(new LoaderCacheListener(this));

                this.service.broadcastLoaded(fileName);
                // The state is reset only after LOADED is broadcast, so a load for the same name
                // started during the broadcast is still dropped.
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");

            if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
