/*
 * Receives audio cache broadcasts for the audio screen and does nothing with them; the activity
 * field is never read here.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113911$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio113911 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
