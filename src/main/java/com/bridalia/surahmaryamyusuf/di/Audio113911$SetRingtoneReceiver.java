/*
 * Listens for the ringtone service's success and error broadcasts for the audio screen. Both are
 * received and left unhandled, so setting a ringtone gives no feedback from here.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113911$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio113911 activity;

	public Audio113911$SetRingtoneReceiver(Audio113911 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both results are received but need no handling here.
		if ("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
