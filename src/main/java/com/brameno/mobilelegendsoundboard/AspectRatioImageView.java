/*
 * Sizes an ImageView so its height or width follows the drawable's proportions during measurement.
 * The constructor reads the XML attributes once; they choose which side is derived and can name an
 * ancestor view whose size, times a ratio, caps the available space. onMeasure first shrinks the
 * available content size to that cap. It then rewrites one or both measure specs as EXACTLY and
 * passes them to ImageView's own measuring.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
	{
	/**
	 * Bit 1 of aspectMode. When it is set alone, the measured width is kept and the height is
	 * derived from the drawable's proportions; bit 2 does the reverse, and value 3 sets both so
	 * the drawable is fitted inside both bounds.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor to constrain against, or -1 for none. The ratios default to 1, and when
	 * both are 1 the ancestor lookup is skipped.
	 */
	private final int constraintViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
		{
		this(context, attrs, 0);
		}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
		{
		super(context, attrs, defStyle);

		// Every value is read before recycle(), because the typed array can't be used after it is
		// recycled.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) &1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) &2) == 2;
		constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_constraintView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
		}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double calculatedWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double calculatedHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Example: the matching ancestor is 400 px wide, widthRatio is 0.5 and horizontal padding
		// is 20, so constraintWidth is 180 and any larger available width is cut to 180. A
		// constraint of zero or less leaves the size alone.
		if (constraintViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
			{
			View parent = (View)getParent();
			// The first ancestor whose id matches ends the search, even if it has no layout
			// params.
			while (parent != null)
				{
				if (parent.getId() == constraintViewId)
					{
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
						{
						// A positive layout size is a fixed size and is used directly.
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured size is used instead.
						double constraintWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
						double constraintHeight = params.height > 0 ? params.height * heightRatio - paddingHeight : parent.getMeasuredHeight() * heightRatio - paddingHeight;
						if (constraintWidth > 0)
							{
							if (calculatedWidth > constraintWidth)
								calculatedWidth = constraintWidth;
							}
						if (constraintHeight > 0)
							{
							if (calculatedHeight > constraintHeight)
								calculatedHeight = constraintHeight;
							}
						}

					break;
					}

				parent = (View)parent.getParent();
				}
			}

		Drawable drawable = getDrawable();
		if (drawable != null)
			{
			if (adjustWidth && adjustHeight)
				{
				double diw = drawable.getIntrinsicWidth();
				double dih = drawable.getIntrinsicHeight();
				// A drawable with no positive intrinsic size can't give a ratio, so measuring
				// falls back to the unchanged specs.
				if (diw > 0 && dih > 0)
					{
					// The drawable is scaled by the smaller of the two fit factors so it fits both
					// bounds. Example: 300x200 available and a 100x50 drawable give factors 3 and
					// 4, so 3 is used and the view becomes 300x150 plus padding; the + 0.5 rounds
					// to the nearest pixel.
					double ratio = Math.min(Math.abs(calculatedWidth / diw), Math.abs(calculatedHeight / dih));
					int w = (int)(ratio * diw + 0.5) + paddingWidth;
					int h = (int)(ratio * dih + 0.5) + paddingHeight;
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			else if (adjustWidth)
				{
				double diw = drawable.getIntrinsicWidth();
				if (diw > 0)
					{
					// Only the height spec is replaced; the width spec passes through as given.
					// Example: 300 px of width and a 100x50 drawable give a height of 150 plus
					// vertical padding.
					int h = (int)(0.5 + (calculatedWidth * drawable.getIntrinsicHeight() / diw)) + paddingHeight;
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			else if (adjustHeight)
				{
				double dih = drawable.getIntrinsicHeight();
				if (dih > 0)
					{
					// Mirror of the width case: with 200 px of height and a 100x50 drawable, the
					// width becomes 400 plus horizontal padding.
					int w = (int)(0.5 + (calculatedHeight * drawable.getIntrinsicWidth() / dih)) + paddingWidth;
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
