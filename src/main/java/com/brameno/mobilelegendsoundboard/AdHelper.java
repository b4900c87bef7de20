package com.brameno.mobilelegendsoundboard;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads are not part of this app. The screens keep their calls to these helpers, and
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
