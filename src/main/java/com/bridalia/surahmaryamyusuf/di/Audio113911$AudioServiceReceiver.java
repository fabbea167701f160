/*
 * Applies audio service broadcasts to the audio screen, but only while the service is playing this
 * screen's own playlist, so playback started from another screen never moves these controls. Each
 * action writes to the activity's package-private views and fields. State changes redraw the play
 * and pause buttons, the seek bar and the list rows. Position changes move the seek bar and the
 * elapsed time. Text and error broadcasts replace the track title.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113911$AudioServiceReceiver extends BroadcastReceiver {
	final Audio113911 activity;

	public Audio113911$AudioServiceReceiver(Audio113911 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlaylistPlaying compares the service's playlist with the activity's playlist using
		// isSameAs. It is false when either is missing, and then every broadcast is dropped.
		if (activity.isPlaylistPlaying()) {
			if ("com.bridalia.surahmaryamyusuf.di.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.STATE");
				// The state extra carries a PlayerState constant name. On Paused the progress
				// updater is scheduled; the Playing, Stopped and Preparing cases cancel it, which
				// also makes the current time visible again.
				switch (PlayerState.valueOf(state)) {
				case Playing:
					activity.refreshSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressUpdater();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressUpdater();
					// A stop clears the title unless it already reads the no-track text, so that
					// placeholder stays while a real title is wiped.
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopProgressUpdater();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startProgressUpdater();
				}
				// Every state change redraws the list, so its rows are rebuilt from the playlist's
				// new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bridalia.surahmaryamyusuf.di.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra counts as 0, so the bar jumps back to its start.
					int seekPosition = intent.getIntExtra("com.bridalia.surahmaryamyusuf.di.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.bridalia.surahmaryamyusuf.di.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. A real text is replaced by
				// an empty title when the service is already stopped and the title is not the
				// no-track text, which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("com.bridalia.surahmaryamyusuf.di.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.bridalia.surahmaryamyusuf.di.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			} //end if error
		} //end if playlist playing
	} //end onReceive

}
