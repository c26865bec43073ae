/*
 * Measures an image view that holds a 200 by 100 drawable, always with an exact width and an
 * at-most height. Each case checks which side the driven attribute makes follow the image's 2:1
 * ratio. The view is built from a Robolectric attribute set and measured directly, with no layout
 * pass. The last case also places the view under a parent with a given id to exercise ratioParent.
 */
package com.lordatra.nokia3310nadaderingjadul;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view showing a 200 x 100 image. */
	private AspectRatioImageView view(AttributeSetBuilder attrs)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private AspectRatioImageView measure(AttributeSetBuilder attrs, int width, int height)
	{
		return measure(view(attrs), width, height);
	}

	private static AspectRatioImageView measure(AspectRatioImageView view, int width, int height)
	{
		// The width is fixed, but the height is only an upper bound, so the view may settle on a
		// smaller height.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	private static AttributeSetBuilder driven(String driven)
	{
		return Robolectric.buildAttributeSet().addAttribute(R.attr.driven, driven);
	}

	@Test
	public void heightFollowsWidth()
	{
		AspectRatioImageView view = measure(driven("width"), 400, 1000);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight()
	{
		// Height 150 is the limit, and a 2:1 image that is 150 tall is 300 wide.
		assertEquals(300, measure(driven("height"), 1000, 150).getMeasuredWidth());
	}

	@Test
	public void bothDrivenFitsInsideBothLimits()
	{
		// Width 400 would need a height of 200, which is over the 150 limit, so the height
		// decides: 150 tall gives 300 wide.
		AspectRatioImageView view = measure(driven("width|height"), 400, 150);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void ratioParentLimitsTheSize()
	{
		AttributeSetBuilder attrs = driven("width|height").addAttribute(R.attr.ratioParent, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5");
		AspectRatioImageView view = view(attrs);
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(240, 400));
		parent.addView(view);
		// The parent is 240 by 400 and both ratios are 0.5, so the limits become 120 by 200; 120
		// wide needs 60 tall, which fits.
		measure(view, 1000, 1000);
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(60, view.getMeasuredHeight());

		// An id that no ancestor has, up to the window's root, leaves the spec's limits.
		AspectRatioImageView unmatched = view(driven("width|height").addAttribute(R.attr.ratioParent, "@android:id/button1")
				.addAttribute(R.attr.widthRatio, "0.5"));
		activity.setContentView(unmatched);
		// With no matching ancestor, the exact spec width of 400 is kept.
		assertEquals(400, measure(unmatched, 400, 1000).getMeasuredWidth());
	}
}
