package com.bridalia.surahmaryamyusuf.di;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (the stream URL + "/7.html") and hands the parsed
 * metadata to the callback; a failed request or an unreadable page ends in the callback's failure.
 */
public class MetadataFetchTask extends LoadTask<String, TrackMetadata> {
	private final StreamMetadataCallback callback;

	public MetadataFetchTask(StreamMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUrls) {
		try {
			// Only the first URL is used. The status page is that URL with /7.html appended.
			HttpURLConnection connection
					= (HttpURLConnection) new URL(streamUrls[0] + "/7.html").openConnection();
			try {
				// SHOUTcast servers answer 7.html only to browsers; others get the stream itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status other than 200 gives null, which onPostExecute turns into onFailure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				return TrackMetadata.parse(out.toString("UTF-8"));
			}
			finally {
				// Runs on every path, including the early return on a non-200 status.
				connection.disconnect();
			}
		}
		catch (IOException exception) {
			// Network errors also end in null and so in onFailure.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null) {
			callback.onSuccess(metadata);
		}
		else {
			callback.onFailure();
		}
	}
}
