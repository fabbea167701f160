package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>Receives broadcasts from the cache saver and starts a queued load once saving has finished.</p>
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");

            // Replies that do not match the current save are ignored, so an old save cannot start
            // the queued load.
            if (fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";

                // A waiting load starts after the save ends, whether it was saved, cancelled or
                // failed, so a queued file is never stuck.
                if (this.service.queuedFileName != null && this.service.queuedFileName.length() > 0) {
                    this.service.loadCache(this.service.queuedFileName);
                    this.service.queuedFileName = "";
                }

            }
        } else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";

                if (this.service.queuedFileName != null && this.service.queuedFileName.length() > 0) {
                    this.service.loadCache(this.service.queuedFileName);
                    this.service.queuedFileName = "";
                }

            }
        } else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                // The queued load runs even after an error, so switching files does not depend on
                // the save succeeding.
                if (this.service.queuedFileName != null && this.service.queuedFileName.length() > 0) {
                    this.service.loadCache(this.service.queuedFileName);
                    this.service.queuedFileName = "";
                }

            }
        }
    }
}
