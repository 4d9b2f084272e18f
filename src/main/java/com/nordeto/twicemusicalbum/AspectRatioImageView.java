package com.nordeto.twicemusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one or both sides from the drawable's intrinsic aspect ratio, optionally
 * capped by a chosen ancestor's size times widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
    
        private final boolean measureHeightFromWidth;
        private final boolean measureWidthFromHeight;
        private final int parentViewId;
        private final double widthRatio;
        private final double heightRatio;
        
        public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        
        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
            // measure is a bit field: bit 1 derives height from width, bit 2 derives width from
            // height, and 3 sets both. The default 0 keeps plain ImageView measuring.
            measureHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_measure, 0) & 1) == 1;
            measureWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_measure, 0) & 2) == 2;
            // -1 means no ancestor cap. The ratios default to 1.0, and the cap is only applied
            // when an id is set and at least one ratio differs from 1.0.
            parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
            widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
            heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
            // The fields are final, so every attribute must be read here before the array is
            // recycled.
            a.recycle();
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            // Calculate horizontal measurement padding
            final int horzPadding = getPaddingLeft() + getPaddingRight();
            final int vertPadding = getPaddingTop() + getPaddingBottom();
            
            // Calculate new horizontal and vertical measurement values
            double width = MeasureSpec.getSize(widthMeasureSpec) - horzPadding;
            // width and height are content sizes without padding. Padding is added back before the
            // exact specs are built.
            double height = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
            
            // If the parentViewId attribute is set, measurement might be adjusted
            if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
                // Walk the view hierarchy until we find the view specified by parentViewId
                View parentView = (getParent() instanceof View) ? (View)getParent() : null;
                // Walks up to the first ancestor whose id matches. If none matches, the walk ends
                // at the root, whose parent is not a View, and no cap applies.
                while (parentView != null) {
                    if (parentView.getId() == parentViewId) {
                        // Limit the size to the parent's size scaled by the ratios
                        ViewGroup.LayoutParams params = parentView.getLayoutParams();
                        if (params != null) {
                            // A positive layout size is taken as fixed, otherwise the last
                            // measured size is used. Example: params.width 400, widthRatio 0.5,
                            // horzPadding 20 gives a cap of 180.
                            double maxWidth = ((params.width > 0) ? params.width : parentView.getMeasuredWidth()) * widthRatio - horzPadding;
                            double maxHeight = ((params.height > 0) ? params.height : parentView.getMeasuredHeight()) * heightRatio - vertPadding;
                            // The cap only ever shrinks the size, and a non-positive cap is
                            // ignored.
                            if ((maxWidth > 0.0) && (width > maxWidth))
                                width = maxWidth;
                            if ((maxHeight > 0.0) && (height > maxHeight))
                                height = maxHeight;
                        }
                        // Stops at the first match even when it has no layout params.
                        break;
                    } else 
                        parentView = (parentView.getParent() instanceof View) ? (View)parentView.getParent() : null;
                }
            }

            // Get the image of the ImageView
            Drawable img = getDrawable();

            // If no image is provided, use the parent default measuring approach
            if (img == null) {
                // Without a drawable there is no aspect ratio, so the requested specs apply
                // unchanged.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            
            // Set width and height to be modified
            int measuredWidth = 0;
            int measuredHeight = 0;

            // Set measurements based on measuremen mode
            if (measureHeightFromWidth && measureWidthFromHeight) {
                // Based on type of image, take the potentially minimum value
                // set width and height proportionately to each other.
                double iW = img.getIntrinsicWidth();
                double iH = img.getIntrinsicHeight();
                // Continue only if intrinsic width and height are positive
                if ((iW <= 0.0) || (iH <= 0.0)) {
                    // Drawables without an intrinsic size report -1, so the ratio cannot be
                    // computed.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Fits the image inside both limits. Example: content 300x300 and intrinsic
                // 200x100 give scale min(1.5, 3) = 1.5, so the result is 300x150 plus padding.
                double scale = Math.min(Math.abs(width / iW), Math.abs(height / iH));
                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                measuredWidth = (int)(0.5 + iW * scale) + horzPadding;
                measuredHeight = (int)(0.5 + iH * scale) + vertPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),  
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } else if (measureHeightFromWidth) {
                double iW = img.getIntrinsicWidth();
                // Continue only if intrinsic width is positive
                if (iW <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Example: width 300 and intrinsic 200x100 give a height of 150 plus vertPadding.
                // The width spec is passed through unchanged.
                measuredHeight = (int)(0.5 + width * img.getIntrinsicHeight() / iW) + vertPadding;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } else if (measureWidthFromHeight) {
                double iH = img.getIntrinsicHeight();
                // Continue only if intrinsic height is positive
                if (iH <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Mirror of the height case. Example: height 150 and intrinsic 200x100 give a
                // width of 300 plus horzPadding.
                measuredWidth = (int)(0.5 + height * img.getIntrinsicWidth() / iH) + horzPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
