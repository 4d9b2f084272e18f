/*
 * Measures AspectRatioImageView under exact measure specs and checks the size it picks from its
 * drawable's 2:1 intrinsic ratio. view() builds the view from an attribute set holding the measure
 * flags and, optionally, a parentViewId with a widthRatio. That takes the same constructor path a
 * layout inflation would. measure() forces both dimensions EXACTLY, so any size that differs from
 * the given specs was derived by the view itself.
 */
package com.nordeto.twicemusicalbum;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view inflated from its attributes, as a layout would, with a 200x100 image unless said. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * parentViewId and widthRatio are added only together; a null id leaves out both cap
	 * attributes.
	 */
	private AspectRatioImageView view(String measure, String parentViewId, String widthRatio) {
		AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.measure, measure);
		if (parentViewId != null)
			attributes.addAttribute(R.attr.parentViewId, parentViewId).addAttribute(R.attr.widthRatio, widthRatio);
		AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
		view.setImageDrawable(image(200, 100));
		return view;
	}

	private static Drawable image(int width, int height) {
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(width);
		image.setIntrinsicHeight(height);
		return image;
	}

	private static int[] measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void heightFromWidth() {
		AspectRatioImageView view = view("heightFromWidth", null, null);
		// A width of 300 gives 300 / 2 = 150 for the 200x100 image, and the 1000 height limit is
		// ignored.
		assertArrayEquals(new int[] { 300, 150 }, measure(view, 300, 1000));
		view.setPadding(10, 10, 10, 10);
		// With 10 padding on each side, the content width is 280, which gives a content height of
		// 140; adding 20 of vertical padding makes 160.
		assertArrayEquals(new int[] { 300, 160 }, measure(view, 300, 1000));
	}

	@Test
	public void widthFromHeight() {
		assertArrayEquals(new int[] { 300, 150 }, measure(view("widthFromHeight", null, null), 1000, 150));
	}

	@Test
	public void bothFitInsideBothLimits() {
		AspectRatioImageView view = view("heightFromWidth|widthFromHeight", null, null);
		// The width-derived height of 150 fits within 300, so 300x150 is kept.
		assertArrayEquals(new int[] { 300, 150 }, measure(view, 300, 300));
		// Deriving the height from a width of 300 would give 150, more than the 100 allowed, so
		// the width comes from the height instead: 100 * 2 = 200.
		assertArrayEquals(new int[] { 200, 100 }, measure(view, 300, 100));
	}

	@Test
	public void ancestorCapAndFallbacks() {
		AspectRatioImageView capped = view("heightFromWidth|widthFromHeight", "@android:id/content", "0.5");
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent);
		parent.addView(capped);
		// The result matches the ancestor's layout width of 400 times the ratio 0.5, which caps
		// the width at 200 and makes the height 100.
		assertArrayEquals(new int[] { 200, 100 }, measure(capped, 300, 300));
		// An id that no ancestor has: the walk ends at the window's root, and no cap applies.
		AspectRatioImageView uncapped = view("heightFromWidth|widthFromHeight", "@android:id/text1", "0.5");
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		assertArrayEquals(new int[] { 300, 150 }, measure(uncapped, 300, 300));

		AspectRatioImageView noDrawable = view("heightFromWidth", null, null);
		noDrawable.setImageDrawable(null);
		// With no drawable there is no ratio, so the view keeps the exact 300x300.
		assertArrayEquals(new int[] { 300, 300 }, measure(noDrawable, 300, 300));
		AspectRatioImageView noIntrinsicSize = view("heightFromWidth|widthFromHeight", null, null);
		// A ColorDrawable reports no intrinsic size (-1), so, as with no drawable, the exact size
		// is kept.
		noIntrinsicSize.setImageDrawable(new ColorDrawable());
		assertArrayEquals(new int[] { 300, 300 }, measure(noIntrinsicSize, 300, 300));
	}
}
