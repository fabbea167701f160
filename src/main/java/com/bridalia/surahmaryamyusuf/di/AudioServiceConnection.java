package com.bridalia.surahmaryamyusuf.di;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The activity's binding to AudioService: once connected it hands the service the activity's playlist
 * (kept when the service plays another one), applies the repeat mode and shows the player's state.
 */
public class AudioServiceConnection implements ServiceConnection {
	private final Audio113911 activity;

	public AudioServiceConnection(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioService service = (AudioService) ((ServiceBinder) binder).getService();
		activity.audioService = service;
		activity.isBound = true;
		// The playlist is handed over before the repeat mode, because setRepeatMode does nothing
		// while the service has no playlist.
		activity.syncServicePlaylist(activity.playlist);
		// The repeat mode is applied only when this activity's playlist is the one playing, so
		// another playlist's mode is left alone.
		if (activity.isPlaylistPlaying()) {
			service.setRepeatMode(activity.getRepeatMode());
		}
		activity.updateModeIndicators();
		activity.refreshSeekBar();
		activity.updatePlayPauseButtons(service.isPlaying());
		if (activity.isPlaylistPlaying() && service.getState() == PlayerState.Paused) {
			activity.startProgressUpdater();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.isBound = false;
	}
}
