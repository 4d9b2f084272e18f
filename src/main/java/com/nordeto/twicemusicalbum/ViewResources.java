package com.nordeto.twicemusicalbum;

/**
 * Attribute arrays of the app's views.
 */
final class ViewResources {
	static final class Styleable {
		/** measure, heightRatio, parentViewId and widthRatio, at indexes 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
