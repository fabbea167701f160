/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through broadcasts. A LOAD reads a stored playlist and
 * puts it in the static current playlist. EXPAND adds tracks to that playlist from string-array
 * resources and can then save it, while SAVE writes it to a private file. Each step records its
 * PlaylistStatus in shared preferences, so the static query methods can read progress without
 * holding the service. A CANCEL intent is caught in onStartCommand on the main thread, before
 * queuing, so it can stop a job that is already running.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio113911_PlaylistManager extends IntentService {
    /**
     * Shared by all three jobs: LOAD and EXPAND replace it and SAVE reads it, so an EXPAND or SAVE
     * only works after an earlier job has set it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these jobs while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND handled later by this
     * service instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    public Audio113911_PlaylistManager() {
        super("Audio113911_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
            return currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, in
     * error or too old; the status it records tells these cases apart. A maxAgeMsecs of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        long now;
        Playlist playlist;
        
        playlist = null;
        // Kept in the field rather than a local so a CANCEL or onDestroy can reach the running
        // load.
        store = new PlaylistStore();
        if (store != null) {
    	    try {
    	    	// Time is taken before loading, so a slow read does not add to the measured age.
    	    	now = System.currentTimeMillis();
	            store.load(this, filename);
				// A cancelled load records no status here, leaving LOADING in place for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (!store.isCancelled() && store.state != JobState.ERROR) {
					// A negative age means the stored timestamp is in the future, and that is also
					// treated as stale. For example, with the default one-day limit of 86,400,000
					// ms, a timestamp 90,000,000 ms old gives STALE and a null result.
					long age = now - store.timestamp;
					if (maxAgeMsecs > 0
					 && (age < 0 || age > maxAgeMsecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist =
						  new Playlist(store,this);
						updateStatus(PlaylistStatus.FRESH);
				    }
			    } else if (store.state == JobState.ERROR) {
			        updateStatus(PlaylistStatus.ERROR_LOADING);
			    }
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to be reported as NOT_FOUND rather than ERROR_LOADING.
	        	updateStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return playlist;
	}

    /**
     * Reads the status that updateStatus persisted and falls back to UNKNOWN when none is stored.
     * The stored string must be a PlaylistStatus name, because valueOf throws on any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
          context.getSharedPreferences(
            "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
              prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
            currentPlaylist = pl;
    }

    /**
     * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or any IOException ends in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	Intent savedBroadcastIntent;

    	if (pl != null && filename != null && !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
			//
			// Save the contents of the playlist to the file specified
            //
			store = new PlaylistStore(pl);
			try {
				if (store != null) {
				    // The store state moves from RUNNING to DONE or ERROR, and onDestroy uses this
				    // state to decide what to cancel.
				    store.state = JobState.RUNNING;
				    DataOutputStream dos = null;
				    try {
				        dos = new DataOutputStream(
				          new BufferedOutputStream(
	                        openFileOutput(filename, MODE_PRIVATE)));
					    store.write(dos);
	                    store.state = JobState.DONE;
	                } catch (IOException e) {
	                    store.state = JobState.ERROR;
	                    // Rethrown so the outer catch skips the SAVED path and falls through to
	                    // ERROR_SAVING.
	                    throw e;
	                } finally {
	                    // Close file
	                    if (dos != null) {
	                        try {
	                            // Flushing before close pushes buffered bytes to the file. A
	                            // failure here also counts as a save error, and the file is closed.
	                            try {
	                                // Close sits in the inner finally, so the stream is closed
	                                // even when the flush throws.
	                                dos.flush();
	                            } finally {
	                                dos.close();
	                            }
	                        } catch (IOException e) {
	                            throw e;
	                        }
	                    }
	                }
					updateStatus(PlaylistStatus.SAVED);

					// Broadcast completion to registered receivers
	                savedBroadcastIntent = new Intent();
	                savedBroadcastIntent.setAction("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                savedBroadcastIntent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME", filename);
	                sendBroadcast(savedBroadcastIntent);
				}
				// The early return on success keeps the error status and broadcast below for
				// failed saves only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    
    /**
     * Persisted with commit(), which writes synchronously, so the static readers see the new
     * status as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
    	SharedPreferences prefs;
    	
    	// Keep the status in memory and persist it right away
    	this.status = status;
        prefs =
          getSharedPreferences( "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so updateStatus must be called before this to
     * report the right failure. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.STATUS",
          status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME",
              filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.PLAYLIST_ID",
              playlistId);
        }
        sendBroadcast(errorBroadcastIntent);
    }
    
    /**
     * These checks read the persisted status, so they work from any ContextWrapper of the app
     * without a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return
          status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return
          status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Cancel a pending or running load, but not a save
        if (status != PlaylistStatus.SAVING && store != null && (store.state == JobState.PENDING || store.state == JobState.RUNNING)) {
        	store.state = JobState.CANCELLED;
        }
        // Stop a pending or running expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Resources res;
        Intent loadedBroadcastIntent, notLoadedBroadcastIntent, expandedBroadcastIntent;
        String filename = null, action;

        if (intent != null) {
            action = intent.getAction();
            // A LOAD without a max-age extra uses one day, the AlarmManager daily interval in
            // milliseconds.
            if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.LOAD".equals(action)) {
                // Set status indicator in case we are cancelled
                updateStatus(PlaylistStatus.LOADING);
                // Load the parameters
                filename = intent.getStringExtra(
                  "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME");
                long maxAgeMsecs =
                  intent.getLongExtra(
                    "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    AlarmManager.INTERVAL_DAY);

                // A missing or empty filename fails at once, before any store is created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    // Attempt to load playlist from the filename passed
                    playlist = loadPlaylist(filename,maxAgeMsecs);
                    // Stop processing if cancelled
                    if (cancelled
                      || store != null && store.isCancelled()
                      || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (playlist != null) {
                            // Broadcast that Playlist was successfully loaded
                            if (playlist != null) {
                                loadedBroadcastIntent = new Intent();
                                loadedBroadcastIntent.setAction(
                                  "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                loadedBroadcastIntent.putExtra(
                                  "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedBroadcastIntent);
                            }
                        } else {
                            // Broadcast that Playlist was not loaded
                            notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(
                              "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcastIntent.putExtra(
                              "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.STATUS",status.name());
                            notLoadedBroadcastIntent.putExtra(
                              "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                }
            } else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.EXPAND".equals(action)) {
                // Set status indicator in case we are cancelled
                updateStatus(PlaylistStatus.EXPANDING);
                // The current playlist to expand is from shared memory
                // and not passed explicitly
                playlist = currentPlaylist;
                String originalPlaylistId;
                if (playlist != null) {
                    // The id is captured before expanding, so error broadcasts name the playlist
                    // that was given as input.
                    originalPlaylistId = playlist.getId();
                    // Each resource id extra defaults to 0 when absent.
                    int filesResId = intent.getIntExtra(
                      "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                      "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                      "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                      "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                      "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING. An empty filename turns saving off.
                    boolean savePlaylistAfterExpanding =
                      !"".equals(filename) &&
                        intent.getBooleanExtra(
                          "com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Stop path if cancelled
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
                        // Expand Playlist
                        res = this.getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand can cancel the expansion
                            // while build is running.
                            expander =
                              new PlaylistExpander(playlist.getId(),
                                playlist.getName());
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // The builder copies title, description, created time, current
                                // track and folder from the old playlist, then appends the four
                                // parallel resource arrays as tracks.
                                playlist = expander
                                  .withTitle(playlist.getTitle())
                                  .withDescription(playlist.getDescription())
                                  .withCreatedTime(playlist.getCreatedTime())
                                  .withCurrentTrack(playlist.getCurrentIndex())
                                  .setFolder(playlist.getFolder())
                                  .addTracks(filesArray, titlesArray, descriptionsArray,
                                    trackTypesArray)
                                  .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Stop processing if cancelled while expanding; a cancel before that is
                    // reported above
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that Playlist was expanded
                        if (playlist != null) {
                            expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Insert the expanded playlist into shared memory
                            setCurrentPlaylist(playlist);
                            expandedBroadcastIntent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedBroadcastIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist,filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.SAVE".equals(action)) {
            	// Set status indicator in case we are cancelled
            	updateStatus(PlaylistStatus.SAVING);
            	// The current expanded playlist to save is from shared memory
                // and not passed explicitly
                savePlaylist(currentPlaylist,intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME"));
            } else if ("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.CANCEL".equals(action)) {
            	// Don't do anything here. All handling is done centrally in
            	// onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as the intent arrives, while the worker thread may still be
    	// busy with an earlier job. That is why the cancel is handled here and not in
    	// onHandleIntent.
    	if (intent != null && "com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    	// Mark queued intents as cancelled and stop the current
	        // load and expand jobs
	        cancelled = true;
	        if (store != null) {
	        	store.state = JobState.CANCELLED;
	        }
	        if (expander != null) {
	        	expander.cancel();
	        }
            // The CANCEL intent is still handed to super and queued, and onHandleIntent then
            // ignores it.
            stopSelf();
	    }
        return super.onStartCommand(intent, flags, startId);
    }
}
