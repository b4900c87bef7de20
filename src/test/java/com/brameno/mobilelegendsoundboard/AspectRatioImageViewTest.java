/*
 * Checks that an AspectRatioImageView with both adjust flags keeps a drawable's aspect ratio when
 * measured under an upper bound.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
	{
	@Test
	public void takesTheDrawablesAspectRatioWithinItsSpace()
		{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The two flags are combined as a layout file would set them.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "adjustWidth|adjustHeight")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);

		// AT_MOST 300 on both sides lets either dimension shrink to fit the ratio.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

		// A 100x50 drawable has ratio 2:1, so the width fills its 300 limit and the height follows
		// as 300 * 50 / 100 = 150, inside its own 300 limit.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		}
	}
