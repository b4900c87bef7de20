/*
 * Reads the player type from the app's private preferences file, under a fixed file name and key.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Audio preferences the screens read in onStart.
 */
public class PodcastPreferences {

	private static final String PREFERENCES_NAME = "com.brameno.mobilelegendsoundboard.PodcastPreferences";
	private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

	/** The stored player type, STREAM when none is set. */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored string is not a PlayerType name,
		// so only strings written by PlayerType.name() may be stored under this key.
		return PlayerType.valueOf(preferences.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
