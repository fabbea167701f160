/*
 * Applies playlist manager broadcasts to the audio screen. A finished load or expansion hands over
 * the manager's current playlist. That playlist replaces the activity's playlist, takes the repeat
 * and playlist modes from saved preferences, is given to the service and is drawn in the list. A
 * failed load starts an expansion instead. Both a finished expansion and an expansion error turn
 * off the refresh spinner.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113911$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio113911 activity;

	public Audio113911$PlaylistManagerReceiver(Audio113911 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before the playlist is swapped, so it tests the old playlist. It is
			// true when the bound service has no playlist or is playing the one being replaced,
			// and only then is the service handed the new one below.
			boolean servicePlaylistLoaded = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			// The modes come from the saved preferences, so the new playlist keeps the user's
			// choice rather than the modes it was stored with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio113911_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				// Only a load writes the playlist back here, because expandPlaylist already asks
				// the manager to save after expanding through its intent extra.
				activity.savePlaylist();
				if (servicePlaylistLoaded) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
				activity.refreshSeekBar();
				// A paused track in this playlist restarts the progress updater, as a Paused state
				// broadcast would.
				if (activity.audioService != null && activity.isPlaylistPlaying() &&
						activity.audioService.getState() == PlayerState.Paused) {
					activity.startProgressUpdater();
				}
			}
		}
		else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean servicePlaylistLoaded = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio113911_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				if (servicePlaylistLoaded) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			// This runs even when no playlist came back, so the spinner does not stay on after an
			// expansion finishes.
			activity.hideProgressAction();
		}
		else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		}
		else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING needs
				// work here, because expandPlaylist is what turned the spinner on.
				switch (PlaylistStatus.valueOf(statusName)) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					break;
				default:
					break;
				}
			}
		} //end if error
	} //end onReceive

}
