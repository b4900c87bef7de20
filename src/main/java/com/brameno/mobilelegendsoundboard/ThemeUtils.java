/*
 * Turns theme attributes into colours: getAttrResourceId finds the theme an attribute names,
 * getThemePrimaryColor reads colorPrimary through it, and getForegroundColor and getInactiveColor
 * derive the text and off-state colours from that background.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the music controls, taken from the app theme (colorPrimary) and the theme its
 * toolbar_theme attribute names.
 */
public final class ThemeUtils {
	/** Light foreground on dark backgrounds; the screens start with it. */
	private static final int LIGHT_FOREGROUND = 0xDFFFFFFF;
	private static final int DARK_FOREGROUND = 0xDE000000;

	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute points to (e.g. the style toolbar_theme names), or 0 when the
	 * theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Resolving references (true) follows an attribute that points to another until it reaches
		// the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// resourceId is 0 for an inline value such as a literal colour, so callers get 0 then as
		// well.
		return value.resourceId;
	}

	/**
	 * colorPrimary as seen through the given theme laid over the context's theme (0 when unset).
	 */
	public static int getThemePrimaryColor(Context context, int themeResId) {
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * A readable icon and text colour on the given background: light on dark, dark on light.
	 */
	public static int getForegroundColor(int color) {
		// Weighted brightness from 0 to 1, alpha ignored: e.g. 0xFF3F51B5 (63, 81, 181) gives
		// about 0.34, below 0.6, so the light foreground; white gives 1.0 and the dark one.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return (luminance < 0.6) ? LIGHT_FOREGROUND : DARK_FOREGROUND;
	}

	/**
	 * The off-state colour: the active colour taken halfway towards the background colour, so it
	 * reads dimmer on it.
	 */
	public static int getInactiveColor(int color, int activeColor) {
		// Alpha comes from the active colour only; e.g. white active on black gives 127 per
		// channel, since integer division rounds down.
		return Color.argb(Color.alpha(activeColor),
				(Color.red(activeColor) + Color.red(color)) / 2,
				(Color.green(activeColor) + Color.green(color)) / 2,
				(Color.blue(activeColor) + Color.blue(color)) / 2);
	}

	/** The colour a theme attribute gives in the context's theme, or 0 when unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// 0 is the default when the attribute holds no colour.
			return values.getColor(0, 0);
		}
		finally {
			// recycle runs even if getColor throws, so the TypedArray is always given back.
			values.recycle();
		}
	}
}
