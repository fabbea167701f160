package com.bridalia.surahmaryamyusuf.di;

import android.text.Html;

/**
 * A live stream's SHOUTcast status from its 7.html page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class TrackMetadata {
	/**
	 * All numbers zero and the title empty; callers tell "no metadata" by comparing with this
	 * instance.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, "");

	private final int listeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	private TrackMetadata(int listeners, int status, int peakListeners, int maxListeners, int bitrate,
			String songTitle) {
		this.listeners = listeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no metadata (compared by identity). */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parses a 7.html page; the song title keeps its commas. Returns null when the page does not
	 * hold the seven fields.
	 */
	public static TrackMetadata parse(String html) {
		// fromHtml drops tags and decodes entities, and trim removes surrounding whitespace. The
		// limit of 7 leaves commas in the last field, e.g. "5,1,10,100,8,128,A, B" gives the title
		// "A, B".
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		// Fewer than seven fields, e.g. an empty or error page, gives null rather than partial
		// metadata.
		if (fields.length < 7) {
			return null;
		}
		try {
			// fields[4], the unique listener count, is skipped; bitrate comes from fields[5].
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException exception) {
			return null;
		}
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** 1 when the stream is up, 0 when it is down. */
	public int getStatus() {
		return status;
	}

	public int getListeners() {
		return listeners;
	}

	/** The number of listeners the server takes, shown beside the current listeners. */
	public int getListenerCapacity() {
		return maxListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}
}
