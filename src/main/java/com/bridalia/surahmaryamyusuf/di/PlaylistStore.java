/*
 * Moves a playlist's fields in and out of a JSON file: the Playlist constructor snapshots a
 * playlist, write serializes the fields to a stream, and load fills them back from a file so that
 * Playlist(PlaylistStore, Context) can rebuild it. The fields are package-private so that
 * constructor reads them directly. Only write and load set timestamp.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as a JSON file with the time it was written. The manager may set
 * state to CANCELLED from another thread while a load runs; the load keeps that state.
 */
public class PlaylistStore {
	/**
	 * Volatile so that a CANCELLED written by another thread is seen by the read loop in load.
	 */
	volatile JobState state = JobState.PENDING;
	long timestamp;
	String id;
	String name;
	String title;
	String description;
	String folder;
	long createdTime;
	/**
	 * Minus one means no current track, as in Playlist.
	 */
	int currentIndex = -1;
	RepeatMode repeatMode;
	PlaylistMode playlistMode;
	List<AudioItem> items = new ArrayList<AudioItem>();

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		id = playlist.getId();
		name = playlist.getName();
		title = playlist.getTitle();
		description = playlist.getDescription();
		folder = playlist.getFolder();
		createdTime = playlist.getCreatedTime();
		currentIndex = playlist.getCurrentIndex();
		repeatMode = playlist.getRepeatMode();
		playlistMode = playlist.getPlaylistMode();
		// The items list belongs to this store, so reordering the playlist later does not change
		// this snapshot.
		for (int i = 0; i < playlist.size(); i++) {
			items.add(playlist.getItem(i));
		}
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}

	/**
	 * Reads fileName from the app's files. A missing file throws FileNotFoundException; a file
	 * that cannot be read or parsed throws IOException. Both leave the state ERROR.
	 */
	public void load(Context context, String fileName) throws IOException {
		// If a cancel has already arrived, setState leaves the state CANCELLED rather than
		// RUNNING.
		setState(JobState.RUNNING);
		try {
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked after each read of up to 8 KB, so a cancel stops the
				// read after at most one more buffer.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled load returns without parsing or throwing: the fields stay as they were
			// and the state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// timestamp, createdTime, currentIndex, both modes, items and each item's type are
			// required, and a missing one throws JSONException; the string fields fall back to
			// null, which also restores fields that write stored as null, since put with a null
			// value drops the key.
			timestamp = json.getLong("timestamp");
			id = json.optString("id", null);
			name = json.optString("name", null);
			title = json.optString("title", null);
			description = json.optString("description", null);
			folder = json.optString("folder", null);
			createdTime = json.getLong("createdTime");
			currentIndex = json.getInt("currentIndex");
			// An unknown mode or type name makes valueOf throw IllegalArgumentException, which is
			// reported below as a bad file.
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			JSONArray array = json.getJSONArray("items");
			// Cleared so that a reload does not append to tracks left by an earlier load or by the
			// copy constructor.
			items.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
						item.optString("artist", null), item.optString("rating", null),
						item.optString("duration", null), item.optString("description", null),
						TrackType.valueOf(item.getString("type"))));
			}
			setState(JobState.DONE);
		} catch (JSONException | IllegalArgumentException e) {
			setState(JobState.ERROR);
			throw new IOException("Bad playlist file " + fileName, e);
		} catch (IOException e) {
			setState(JobState.ERROR);
			throw e;
		}
	}

	/** Writes the playlist as JSON, stamped with the current time. */
	public void write(DataOutputStream out) throws IOException {
		// The stored field is stamped before serializing so that it matches the time written to
		// the file.
		timestamp = System.currentTimeMillis();
		try {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", id);
			json.put("name", name);
			json.put("title", title);
			json.put("description", description);
			json.put("folder", folder);
			json.put("createdTime", createdTime);
			json.put("currentIndex", currentIndex);
			// A null mode here throws NullPointerException; Playlist's constructor replaces null
			// modes with OFF and SEQUENTIAL.
			json.put("repeatMode", repeatMode.name());
			json.put("playlistMode", playlistMode.name());
			JSONArray array = new JSONArray();
			for (AudioItem item : items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.getUri());
				itemJson.put("title", item.getTitle());
				itemJson.put("artist", item.getArtist());
				itemJson.put("rating", item.getRating());
				itemJson.put("duration", item.getDuration());
				itemJson.put("description", item.getDescription());
				itemJson.put("type", item.getType().name());
				array.put(itemJson);
			}
			json.put("items", array);
			// Indents one space per level and encodes as UTF-8, the charset load reads with; the
			// stream is left open for the caller to close.
			out.write(json.toString(1).getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// A cancel from another thread is kept.
	private void setState(JobState newState) {
		if (state != JobState.CANCELLED) {
			state = newState;
		}
	}
}
