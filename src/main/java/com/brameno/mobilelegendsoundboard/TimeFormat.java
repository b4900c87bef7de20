/*
 * Holds a single static formatter; the private constructor stops instances.
 */
package com.brameno.mobilelegendsoundboard;

import java.util.Locale;

/**
 * Formats a position or duration for the music controls.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as minutes and seconds, m:ss (e.g. 75000 gives "1:15"). */
	public static String format(int millis) {
		// Truncates, so 59999 gives 0:59; minutes are not capped, so 3600000 gives 60:00.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
