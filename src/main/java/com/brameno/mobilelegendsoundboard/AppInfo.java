/*
 * Supplies the fallback text for shares in two steps: getSourceId picks the resource key, which is
 * always the app name, and getAppName turns any key into its string.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;

/**
 * The app name that share texts fall back on when there is nothing else to describe.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * Key of the name to fall back on: the string resource of the app's name.
	 */
	public static int getSourceId(Context context) {
		return R.string.app_name;
	}

	/**
	 * The name a key from getSourceId stands for.
	 */
	public static String getAppName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
