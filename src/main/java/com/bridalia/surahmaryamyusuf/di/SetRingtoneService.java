/*
 * An IntentService, so onHandleIntent runs on a worker thread, one intent at a time. The ringtone
 * type chooses the public folder; from Android 10 the media store entry is inserted first and the
 * copy written through it, before that the file is written first and then registered by its path.
 * The result is broadcast with CATEGORY_DEFAULT.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it out of the assets into
 * the public folder for that type, registered with the media store, sets that entry with
 * RingtoneManager, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and result actions carry the class name as prefix.
	 */
	static final String EXTRA_AUDIO_ITEM = "com.bridalia.surahmaryamyusuf.di.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.bridalia.surahmaryamyusuf.di.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.bridalia.surahmaryamyusuf.di.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.bridalia.surahmaryamyusuf.di.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.bridalia.surahmaryamyusuf.di.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra defaults to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory;
		// Any type other than ringtone or notification goes to the alarms folder, TYPE_ALL
		// included.
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else {
			directory = Environment.DIRECTORY_ALARMS;
		}
		String action;
		try {
			// The item's URI is relative to the playlist's asset folder: folder "audio" and URI
			// "a.mp3" give "audio/a.mp3" and the file name "a.mp3".
			String assetPath = folder + "/" + item.getUri();
			String name = new File(assetPath).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// The MIME type is guessed from the extension; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// At most one flag is true: for a type such as TYPE_ALL all three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			// Opened before either branch so the finally below closes it whatever the path.
			InputStream in = getAssets().open(assetPath);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the media store places the file in the folder itself; the
					// copy is written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri == null) {
						throw new IOException("Not added to the media store: " + name);
					}
					copy(in, resolver.openOutputStream(uri));
				}
				else {
					File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
					// The result of mkdirs is not checked; a folder that cannot be made makes
					// FileOutputStream throw FileNotFoundException, which ends in ERROR.
					directoryFile.mkdirs();
					File file = new File(directoryFile, name);
					copy(in, new FileOutputStream(file));
					// Before Android 10 the media store finds the file by this path, so the file
					// is written before the insert.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri == null) {
						throw new IOException("Not added to the media store: " + file);
					}
				}
			}
			finally {
				in.close();
			}
			// May throw SecurityException when the app may not write system settings; it is caught
			// below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = ACTION_RINGTONE_SET;
		}
		catch (IOException exception) {
			action = ACTION_ERROR;
		}
		catch (RuntimeException exception) {
			// e.g. SecurityException when the system settings may not be written.
			action = ACTION_ERROR;
		}
		Intent result = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Closes the output stream even when the copy fails; the caller closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}
