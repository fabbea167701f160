package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>Receives broadcasts from the file downloader, updates the item status in the cache and relays them through the service.</p>
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");

            // Broadcasts for URIs missing from the current cache are ignored, such as those from
            // before a different cache was loaded.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String path = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, path);
            }
        }

        // This is a separate if, not else-if; the actions exclude each other, so only one branch
        // runs.
        if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String path = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH");

                // The item is marked playable before DOWNLOADED is broadcast, so listeners acting
                // on it see it ready.
                this.service.cache.setPlayable(fromUri, true);
                this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, path, autoplay);
            }
        } else if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                // Cancellation only updates the status; nothing is broadcast to listeners.
                this.service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
            }
        } else if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                this.service.cache.setStatus(fromUri, ItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // The error message is passed where the file name usually goes, so listeners
                    // receive it in the FILE extra.
                    this.service.broadcastErrorFile(errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }
    }
}
