package com.bridalia.surahmaryamyusuf.di;

/** Formats a time in milliseconds as "m:ss". */
public class TimeFormatter {
	/**
	 * Truncates to whole seconds and never wraps into hours, e.g. 90000 → "1:30", 3999 → "0:03",
	 * 3600000 → "60:00".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
