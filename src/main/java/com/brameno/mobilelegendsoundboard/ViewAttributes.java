package com.brameno.mobilelegendsoundboard;

/**
 * The styleable attribute sets that the app's custom views read.
 */
public final class ViewAttributes
	{
	public static final class Styleable
		{
		/** aspectMode, heightRatio, constraintView, widthRatio: the indexes AspectRatioImageView reads. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		}
	}
