/*
 * Keeps the screens' ad calls compiling while doing no work. Both static methods return at once,
 * and the private constructor stops anyone making an instance.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not part of this app. The screens keep their calls, and
 * nothing is loaded into their contentAdLayout, which stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a banner into the layout. Loads nothing. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would reset the ad state after a restart. Does nothing. */
	public static void reset() {
	}
}
