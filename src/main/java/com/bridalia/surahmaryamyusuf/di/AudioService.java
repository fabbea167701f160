/*
 * Holds at most one MediaPlayer at a time. play releases the old player, builds a new one and
 * prepares it asynchronously, so sound starts only in onPrepared. Start commands and the
 * MediaPlayer callbacks move the state through Stopped, Preparing, Playing and Paused, and
 * setState mirrors each change into the playlist and broadcasts it. When a track ends, the
 * playlist advances, and playCurrent then plays the new index or stops.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer: asset tracks from the playlist's asset folder,
 * other tracks from their URI. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, it
 * moves on at the end of a track as the repeat mode says, keeps the playlist's player state and
 * broadcasts its state, now-playing text, position, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String PREFIX = "com.bridalia.surahmaryamyusuf.di.";

	private Playlist playlist;
	/**
	 * Null while stopped, and between a release and the next play.
	 */
	private MediaPlayer player;
	/** The track the player holds; null when stopped. */
	private AudioItem item;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Only stored here and reported back by shouldAutoPlay.
	 */
	private boolean autoResume = false;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing.
		String action = (intent != null ? intent.getAction() : null);
		if (getPlayAction().equals(action)) {
			if (playlist != null) {
				int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
				// An index the playlist rejects falls back to 0; the validity check below then
				// fails only when 0 is invalid too.
				index = (playlist.isValidIndex(index) ? index : 0);
				// Playback resumes from the kept position only when the service is paused on the
				// same track; in any other case the chosen track restarts from its beginning.
				if (state == PlayerState.Paused && AudioItem.isSame(item, playlist.getItem(index))) {
					playlist.setCurrentIndex(index);
					player.start();
					setState(PlayerState.Playing);
				}
				else if (playlist.isValidIndex(index)) {
					play(index);
				}
			}
		}
		else if (getPauseAction().equals(action)) {
			// A pause that arrives while Preparing is ignored, so the track still starts once it
			// is prepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				playCurrent();
			}
		}
		// The system does not restart the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void notifyPlaylistChanged() {
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public boolean shouldAutoPlay() {
		return autoResume;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean hasTrack() {
		return item != null;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/** The title of the track the player holds; empty when none. */
	public String getNowPlayingText() {
		return (item != null && item.getTitle() != null ? item.getTitle() : "");
	}

	/** In milliseconds; -1 until the track is prepared. */
	public int getDuration() {
		return (isPrepared() ? player.getDuration() : -1);
	}

	/** In milliseconds; -1 until the track is prepared. */
	public int getCurrentPosition() {
		return (isPrepared() ? player.getCurrentPosition() : -1);
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
		}
		// The position is broadcast even when nothing is prepared, so listeners see the requested
		// position either way.
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
		broadcast(intent);
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF);
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist chooses the next index for TRACK_ENDED; an index it does not accept stops
		// playback.
		playlist.advance(AdvanceReason.TRACK_ENDED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play, getNowPlayingText(), "error " + what + ", " + extra));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards and the playlist does not advance.
		return true;
	}

	private boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** Plays the playlist's current track, or stops when there is none. */
	private void playCurrent() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	private void play(int index) {
		// Any earlier player is freed first, so only one player exists at a time.
		release();
		playlist.setCurrentIndex(index);
		item = playlist.getItem(index);
		// Sent after item is set, so both the now-playing text and TRACK_CHANGED describe the new
		// track.
		Intent textIntent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(textIntent);
		notifyPlaylistChanged();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The asset descriptor may be closed once setDataSource returns, because the
				// player holds its own reference.
				afd.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
			// Preparing is set before prepareAsync, so the Playing state set in onPrepared always
			// comes later.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		}
		catch (IOException exception) {
			// getNowPlayingText is evaluated before fail stops playback and clears item, so the
			// message still names the track.
			fail(getString(R.string.unable_to_play, getNowPlayingText(), exception.getMessage()));
		}
	}

	private void stop() {
		release();
		item = null;
		setState(PlayerState.Stopped);
	}

	/** Stops, then broadcasts the message (after the Stopped state, which clears the title). */
	private void fail(String message) {
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
