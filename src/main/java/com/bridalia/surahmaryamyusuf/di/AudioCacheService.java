/*
 * Runs an Android service that owns an in-memory audio cache, answers CacheStore queries by
 * passing them to that cache, and drives three helper services by intent: a saver, a loader and a
 * file downloader. Each helper reports back by broadcast to one of three nested receivers, which
 * update the shared fields and the cache and then re-broadcast the outcome under this service's
 * own actions. Loading a different cache file waits for the current one to be saved: requestLoad
 * queues the new name and starts the save, and the saver receiver starts the queued load on any
 * save outcome. In the file-name fields, an empty string means none.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Stored by setCallback; the inner cache is given its own listener in onCreate and after each
	 * load, not this one.
	 */
	CacheCallback callback;
	/**
	 * Name of the cache file that is currently loaded, set only when a load succeeds; onDestroy
	 * saves the cache back under this name.
	 */
	String pendingFileName = "";
	/**
	 * File waiting for the current save to end before it is loaded; requestLoad sets it and the
	 * saver receiver consumes it.
	 */
	String queuedFileName = "";
	/**
	 * The saving and loading fields track the one save and the one load in flight; helper
	 * broadcasts whose file name does not match the tracked name are ignored.
	 */
	boolean saving;
	String savingFileName;
	boolean loading;
	String loadingFileName;
	/**
	 * Replaced as a whole by the map that arrives with a LOADED broadcast, so other code should
	 * not keep references to it across loads.
	 */
	CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public void onCreate() {
		// Covers a cache left null by onDestroy or set to the shared EMPTY instance, so the
		// service always starts with a map it can write to.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		// Gives the cache a listener tied to this service; a cache installed later by the loader
		// receiver gets a LoaderCacheListener instead.
		this.cache.setCallback(new ServiceCacheListener(this));

		if (this.downloaderReceiver == null) {
			// Registering only when the field is null keeps each receiver from being registered
			// twice for the same service instance.
			IntentFilter filter = new IntentFilter("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver(this);
			if (this.downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver(this);
			if (this.saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, filter);
				// The saving and loading state is reset together with registration, so a new
				// receiver does not wait for a result that was never requested.
				this.saving = false;
				this.savingFileName = "";
			}

		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}

		}

	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 on, a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the cache is set to null, because
		// FileDownloaderReceiver reads service.cache without a null check.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}

		// Runs before the cache is nulled, because saveCache returns early on a null cache;
		// savingFileName has just been cleared, so a non-empty pending name is not rejected as a
		// duplicate. The SAVED reply will not reach this instance, since its receiver is already
		// gone.
		saveCache(this.pendingFileName);
		if (this.cache != null) {
			this.cache.setCallback(null);
		}

		this.cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent must carry an action, because equals is called on it directly; an
		// unknown action falls through and only returns.
		String action = intent.getAction();

		if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.START")) {
			// starting the service is all this action does
		} else if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name; the
			// load branch below does the same.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.bridalia.surahmaryamyusuf.di_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.bridalia.surahmaryamyusuf.di_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", false);
			// A missing FROM_URI arrives as null, which download rejects by returning false.
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.bridalia.surahmaryamyusuf.di.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own.
		return START_NOT_STICKY;
	}

	private void saveCache(String fileName) {
		// A second request for the file that is already being saved is dropped, so that file has
		// at most one save in flight.
		if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cache is sent to the saver as a Parcelable extra, so it must be an AudioCacheMap;
		// any other CacheStore causes a ClassCastException here.
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		// The flag and name are set before the saver starts, so that its SAVED, CANCELLED or ERROR
		// broadcast can be matched against savingFileName.
		this.saving = true;
		this.savingFileName = fileName;
		startService(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * The ERROR broadcast without a file carries an empty FILE extra rather than none, so
	 * receivers can read the extra without a null check.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILE", "");
		sendBroadcast(intent);

	}

	final void broadcastErrorFile(String file) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String file, ItemStatus itemStatus) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, so receivers must turn it back with
		// ItemStatus.valueOf; a null status throws here.
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.STATUS", itemStatus.name());
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", toPath);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * The CacheStore methods from here on pass through to the cache; when it is null, queries
	 * return false, an empty string, ItemStatus.NONE or CacheItem.empty(), and setters do nothing.
	 */
	@Override
	public boolean hasItem(String fromUri) {
		boolean found = false;
		if (this.cache != null) {
			found = this.cache.hasItem(fromUri);
		}
		return found;
	}

	@Override
	public boolean isSaved(String fromUri) {
		boolean saved = false;
		if (this.cache != null) {
			saved = this.cache.isSaved(fromUri);
		}
		return saved;
	}

	@Override
	public void setPriority(String fromUri, int priority) {
		if (this.cache != null) {
			this.cache.setPriority(fromUri, priority);
		}
	}

	@Override
	public String getCachePath() {
		String cachePath = "";
		if (this.cache != null) {
			cachePath = this.cache.getCachePath();
		}
		return cachePath;
	}

	@Override
	public String getPath(String fromUri) {
		String path = "";
		if (this.cache != null) {
			path = this.cache.getPath(fromUri);
		}
		return path;
	}

	@Override
	public String getAlias(String fromUri) {
		String alias = "";
		if (this.cache != null) {
			alias = this.cache.getAlias(fromUri);
		}
		return alias;
	}

	@Override
	public ItemStatus getStatus(String fromUri) {
		ItemStatus itemStatus = ItemStatus.NONE;
		if (this.cache != null) {
			itemStatus = this.cache.getStatus(fromUri);
		}
		return itemStatus;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem cacheItem;
		if (this.cache != null) {
			cacheItem = this.cache.getItem(fromUri);
		} else {
			cacheItem = CacheItem.empty();
		}
		return cacheItem;
	}

	@Override
	public void setCallback(CacheCallback callback) {
		// Only stored on the service; the inner cache keeps the listener it was given in onCreate
		// or by the loader receiver.
		this.callback = callback;
	}

	@Override
	public void setPlayable(String fromUri, boolean playable) {
		if (this.cache != null) {
			this.cache.setPlayable(fromUri, playable);
		}
	}

	@Override
	public void setPath(String fromUri, String path) {
		if (this.cache != null) {
			this.cache.setPath(fromUri, path);
		}
	}

	@Override
	public void setStatus(String fromUri, ItemStatus itemStatus) {
		if (this.cache != null) {
			this.cache.setStatus(fromUri, itemStatus);
		}
	}

	@Override
	public String generatePath(String fromUri) {
		String path = "";
		if (this.cache != null) {
			path = this.cache.generatePath(fromUri);
		}
		return path;
	}

	@Override
	public void setItemStatusAt(String fromUri, int priority, ItemStatus itemStatus) {
		if (this.cache != null) {
			this.cache.setItemStatusAt(fromUri, priority, itemStatus);
		}
	}

	/**
	 * Keeps where playback of the track was left on its cache item; a track that is not in the
	 * cache has no item to keep it on.
	 */
	public void setPlaybackPosition(String fromUri, int position) {
		// The hasItem check is needed because getItem is only called for tracked uris here, so the
		// field write never goes to an item that is not kept in the map.
		if (this.cache != null && this.cache.hasItem(fromUri)) {
			this.cache.getItem(fromUri).playbackPosition = position;
		}
	}

	public void cancelDownload(String fromUri) {
		// Only a DOWNLOADING item leads to a CANCEL intent for FileDownloader; an item in any
		// other status, including QUEUED, is left alone. The CANCELLED reply then sets the item's
		// status in FileDownloaderReceiver.
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) return;
		ItemStatus itemStatus = this.cache.getStatus(fromUri);
		if (itemStatus == ItemStatus.QUEUED) {
			// queued items are not cancelled here
		} else if (itemStatus == ItemStatus.DOWNLOADING) {
			Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);

			startService(intent);
		}

	}

	/**
	 * Returns true once the item passes the checks, even though the delete itself finishes later
	 * in DeleteFileTask.
	 */
	public boolean deleteItem(String fromUri) {
		// Only saved items are accepted. An accepted item with an empty path returns true but
		// changes nothing, and when the file is already gone the item is marked unplayable and
		// READY at once, with no task started.
		boolean accepted = false;
		if (this.cache != null && fromUri != null && fromUri.length() > 0 && this.cache.isSaved(fromUri)) {
			accepted = true;
			String path = this.cache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The file is removed on DeleteFileTask; DeleteCompletionCallback gets the uri
					// and path so the result can be applied to the right item once the task ends.
					new DeleteFileTask(new DeleteCompletionCallback(this, fromUri, path)).execute(path);
				} else {
					this.cache.setPlayable(fromUri, false);
					this.cache.setStatus(fromUri, ItemStatus.READY);
				}
			}
		}

		return accepted;
	}

	public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean handled = false;
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			String path;
			// Shortcut for a saved copy: when overwrite is false and the saved file still exists,
			// the item is set to READY and ALREADY_IN_CACHE is broadcast in place of a download. A
			// saved item whose file is gone falls through and is downloaded again.
			if (!overwrite && this.cache.isSaved(fromUri)) {
				path = this.cache.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					handled = true;
					this.cache.setStatus(fromUri, ItemStatus.READY);

					Intent intent = new Intent();
					intent.setAction("com.bridalia.surahmaryamyusuf.di.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
					intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", path);
					intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return handled;
				}
			}

			// Without connectivity nothing is queued and false is returned, so the item's status
			// stays as it was.
			if (ConnectivityChecker.isAvailable()) {
				// QUEUED marks the item until FileDownloader's DOWNLOADING broadcast moves it to
				// DOWNLOADING; cancelDownload acts only on the latter.
				this.cache.setStatus(fromUri, ItemStatus.QUEUED);
				File file = new File(this.cache.getCachePath());
				// Creates the cache directory and any missing parents before the downloader writes
				// into it.
				file.mkdirs();
				path = this.cache.generatePath(fromUri);
				// A new path is generated and stored on the item before the intent is built, and
				// TO_PATH reads it back from the cache, so the item and the downloader agree on
				// the target.
				this.cache.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", this.cache.getPath(fromUri));
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the shortcut for a saved copy above is skipped.
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.bridalia.surahmaryamyusuf.di.extra.UNACCEPTABLE_MIME_TYPES", list);

				startService(intent);
				handled = true;
			}
		}

		return handled;
	}

	final void loadCache(String fileName) {
		// Drops a request for the file that is already loading; a different file replaces
		// loadingFileName, so only the newest load's broadcasts are then matched.
		if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFileName = fileName;
			startService(intent);

			// Clears the queue when the queued file is the one now loading, so the saver receiver
			// does not start it a second time.
			if (fileName.equals(this.queuedFileName)) {
				this.queuedFileName = "";
			}

		}
	}

	/**
	 * Example: with "a.dat" loaded, requestLoad("b.dat") sets queuedFileName to "b.dat" and saves
	 * "a.dat"; the SAVED broadcast for "a.dat" then calls loadCache("b.dat"), and LOADED sets
	 * pendingFileName to "b.dat". If "a.dat" is already saving, saveCache returns early and the
	 * queued name waits for that save's broadcast.
	 */
	public void requestLoad(String fileName) {
		if (fileName == null || fileName.length() <= 0) return;

		if (this.pendingFileName == null || this.pendingFileName.length() == 0) {
			// nothing loaded yet, load directly
			loadCache(fileName);
		} else {
			if (!fileName.equals(this.pendingFileName)) {
				// save the current cache first, the queued file is loaded afterwards
				this.queuedFileName = fileName;
				saveCache(this.pendingFileName);
			} else {
				// already loaded
				this.queuedFileName = "";
			}

		}

	}

	/**
	 * <p>Receives broadcasts from the cache saver and starts a queued load once saving has finished.</p>
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// SAVED, CANCELLED and ERROR all release the queued load, so a failed or cancelled
			// save does not block the next cache file.
			if ("com.bridalia.surahmaryamyusuf.di.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");

				// A broadcast for a file other than the one being saved is stale and is ignored.
				if (fileName != null && fileName.equals(this.service.savingFileName)) {
					this.service.broadcastSaved(fileName);
					this.service.saving = false;
					this.service.savingFileName = "";

					if (this.service.queuedFileName != null && this.service.queuedFileName.length() > 0) {
						this.service.loadCache(this.service.queuedFileName);
						// Cleared even when loadCache turns the name down, for example because
						// that file is already loading, so a queued name is acted on at most once.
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
					if (this.service.queuedFileName != null && this.service.queuedFileName.length() > 0) {
						this.service.loadCache(this.service.queuedFileName);
						this.service.queuedFileName = "";
					}

				}
			}
		}
	}

	/**
	 * <p>Receives broadcasts from the cache loader and installs the loaded cache in the service.</p>
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
				// A LOADED broadcast for a file other than the one being loaded is ignored, which
				// also drops the result of a load that a newer one replaced.
				if (fileName != null && fileName.equals(this.service.loadingFileName)) {
					// The loaded file becomes the current one, which requestLoad compares against
					// and onDestroy saves back to.
					this.service.pendingFileName = fileName;

					// The whole cache is replaced by the map carried in the broadcast; items of
					// the previous cache are no longer reachable from the service.
					this.service.cache = intent.getParcelableExtra("com.bridalia.surahmaryamyusuf.di.extra.AUDIO_CACHE");

					if (fileName.equals(this.service.queuedFileName)) {
						this.service.queuedFileName = "";
					}

					// The new map has no listener of its own, so one is set before LOADED is
					// broadcast.
					this.service.cache.setCallback(new LoaderCacheListener(this));

					this.service.broadcastLoaded(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			} else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");

				// On CANCELLED or ERROR, the cache and pendingFileName are left as they were, so
				// the previously loaded cache stays in use.
				if (fileName != null && fileName.equals(this.service.loadingFileName)) {
					this.service.broadcastCancelled(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			} else if ("com.bridalia.surahmaryamyusuf.di.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FILENAME");
				if (fileName != null && fileName.equals(this.service.loadingFileName)) {
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * <p>Receives broadcasts from the file downloader, updates the item status in the cache and relays them through the service.</p>
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// DOWNLOADING is checked in its own if, while the other three actions form one chain;
			// since an intent has a single action, at most one branch runs.
			if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");

				// Each branch acts only on uris still in the cache, so a report for an item that
				// is gone, for example after another cache file was loaded, is dropped.
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
					String path = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH");
					this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
					this.service.broadcastDownloading(fromUri, path);
				}
			}

			if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
					String path = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH");

					// The item is made playable before its status becomes DOWNLOADED, so a
					// listener reacting to the status change finds it playable.
					this.service.cache.setPlayable(fromUri, true);
					this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", false);
					this.service.broadcastDownloaded(fromUri, path, autoplay);
				}
			} else if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
					// A cancelled download only updates the status; no broadcast of this service's
					// own is sent for it.
					this.service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
				}
			} else if ("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
					this.service.cache.setStatus(fromUri, ItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.ERROR_MESSAGE");
					// A non-empty message is sent in the FILE extra of the ERROR broadcast;
					// without one, the FILE extra is empty.
					if (errorMessage != null && errorMessage.length() > 0) {
						this.service.broadcastErrorFile(errorMessage);
					} else {
						this.service.broadcastError();
					}
				}
			}
		}
	}
}
