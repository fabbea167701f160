package com.bridalia.surahmaryamyusuf.di;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags (title, artist, album, year) with MediaMetadataRetriever in the background
 * and hands them to the callback; a source that cannot be read ends in the callback's failure.
 */
public abstract class MetadataTask<Params> extends LoadTask<Params, String[]> {
	private final TrackCallback callback;

	MetadataTask(TrackCallback callback) {
		this.callback = callback;
	}

	/** Points the retriever at the source. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

	/**
	 * Only sources[0] is read.
	 */
	@SafeVarargs
	@Override
	protected final String[] doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, sources[0]);
			// The order title, artist, album, year must match the indices in onPostExecute. A
			// missing tag is null, not a failure.
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
			};
		}
		catch (IOException exception) {
			return null;
		}
		catch (RuntimeException exception) {
			// setDataSource throws IllegalArgumentException or RuntimeException for unreadable media.
			return null;
		}
		finally {
			// Runs on every path. An IOException from release is dropped so it cannot replace the
			// tags or the null already chosen.
			try {
				retriever.release();
			}
			catch (IOException exception) {
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// null means the source could not be read.
		if (tags != null) {
			callback.onSuccess(tags[0], tags[1], tags[2], tags[3]);
		}
		else {
			callback.onFailure();
		}
	}
}
