/*
 * Start intents wait in the IntentService queue, while CANCEL is checked on arrival in
 * onStartCommand against currentUri and sets cancelled, which the copy loop reads between reads.
 * Each download first checks overwrite, then sends the GET with an optional Accept header and
 * rejects non-200 replies and refused types. It then streams the body into the file, and a
 * cancelled or failed copy deletes the partial file. Every broadcast carries FROM_URI, TO_PATH and
 * AUTOPLAY back to the caller.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into the file TO_PATH with an HTTP GET, one request at a time, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A reply whose Content-Type is one
 * of UNACCEPTABLE_MIME_TYPES is refused before anything is written.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.bridalia.surahmaryamyusuf.di.FileDownloader.action.CANCEL";

	/** The URI being downloaded, null between downloads. */
	private volatile String currentUri;
	/**
	 * Volatile because onStartCommand sets it on the main thread while the worker thread reads it.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("com.bridalia.surahmaryamyusuf.di.FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the caller's thread, so that it reaches the download that
		// onHandleIntent is running; the worker then skips the intent.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
			// A CANCEL is matched only against the running download. A URI still waiting in the
			// queue is not marked, and the flag is reset anyway when the next download starts.
			if (fromUri != null && fromUri.equals(this.currentUri)) {
				this.cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// super.onStartCommand still queues CANCEL intents, so they reach this method and are
		// dropped here.
		if (intent == null || CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH");
		String accept = intent.getStringExtra("com.bridalia.surahmaryamyusuf.di.extra.ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra("com.bridalia.surahmaryamyusuf.di.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", false);

		File file = new File(toPath);
		if (!overwrite && file.exists()) {
			// Without overwrite, a file already at the path is kept as the download.
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}

		// Reset for each download, so a cancel meant for an earlier download does not stop this
		// one.
		this.cancelled = false;
		this.currentUri = fromUri;
		// Set only once the output file is about to be opened, so a failure before that leaves any
		// existing file at the path untouched.
		boolean writing = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", fromUri, toPath, autoplay, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			if (type != null && refused != null) {
				// For "audio/mpeg; charset=x" the parameters are cut off, giving "audio/mpeg",
				// which is then matched case-insensitively.
				String mimeType = type.split(";")[0].trim();
				for (String refusedType : refused) {
					if (refusedType.equalsIgnoreCase(mimeType)) {
						broadcast("ERROR", fromUri, toPath, autoplay, "Unacceptable MIME type " + mimeType);
						return;
					}
				}
			}

			broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
			InputStream in = connection.getInputStream();
			writing = true;
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is seen between 8 KB reads; the loop then stops without reaching
				// the end of the stream.
				while (!this.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (this.cancelled) {
				file.delete();
				broadcast("CANCELLED", fromUri, toPath, autoplay, null);
			} else {
				broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (writing) {
				file.delete();
			}
			broadcast("ERROR", fromUri, toPath, autoplay, e.toString());
		} finally {
			// Runs on every path, early returns included, so a later CANCEL cannot match a
			// finished download.
			this.currentUri = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
		Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TO_PATH", toPath);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", autoplay);
		if (errorMessage != null) {
			intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
}
