/*
 * Sizes an ImageView during measurement so that it follows its drawable's intrinsic aspect ratio.
 * The constructor reads the match mode, an ancestor id and two ratios from XML attributes once and
 * stores them in final fields. onMeasure first removes padding from the space on offer. It can
 * then shrink that space to a fraction of a chosen ancestor's size. Finally it turns the
 * drawable's proportions into EXACTLY measure specs for ImageView's own measurement.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

		/**
		 * Both flags come from the same aspectMatch bit set and only choose the branch taken in
		 * onMeasure.
		 */
		private final boolean matchWidth, matchHeight;
		private final int     targetViewId;
		private final double  widthRatio, heightRatio;
	
		public AspectRatioImageView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
			// aspectMatch is a bit set: 0x1 matches the width and 0x2 matches the height. With
			// both bits set the image fits inside the available area; with neither it measures
			// like a plain ImageView.
			matchWidth   = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1;
			matchHeight  = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;
			// A value of -1 means no ancestor is searched for.
			targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
			// Both ratios default to 1.0, and when both stay at 1.0 the ancestor search is skipped
			// even if targetViewId is set.
			widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.00f);
			heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.00f);
			a.recycle();
		}

		@Override
		protected void onMeasure(int measureSpecWidth, int measuredSpecHeight) {
			final int horizontalPaddingAndPad = getPaddingLeft() + getPaddingRight();
			final int verticalPaddingAndPad   = getPaddingTop() + getPaddingBottom();
			// Only the size of each spec is used, whatever its mode, and padding is removed so the
			// later scale math works on the content area alone.
			double    availableWidth          = MeasureSpec.getSize(measureSpecWidth) - horizontalPaddingAndPad;
			double    availableHeight         = MeasureSpec.getSize(measuredSpecHeight) - verticalPaddingAndPad;
	
			// resize the width/height of this view if it is relative to an ancestor view
			if (targetViewId != -1 && (widthRatio != 1.00 || heightRatio != 1.00)) {
				// Walks up through the parents until the view whose id equals targetViewId is
				// found or the chain runs out.
				View parentView = (View)getParent();
				while (parentView != null) {
					if (parentView.getId() == targetViewId) {
						// found the target view, limit the width/height to a proportion of its width/height
						ViewGroup.LayoutParams params = parentView.getLayoutParams();
						if (params != null) {
							final double adjustedWidth, adjustedHeight;
							
							// A positive layout width is used directly, because MATCH_PARENT and
							// WRAP_CONTENT are negative constants. Otherwise the ancestor's last
							// measured width is used: for example 400 * 0.5 - 20 padding = 180.
							if (params.width > 0) adjustedWidth = params.width * widthRatio - horizontalPaddingAndPad;
							else adjustedWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPaddingAndPad;
	
							if (params.height > 0) adjustedHeight = params.height * heightRatio - verticalPaddingAndPad;
							else adjustedHeight = parentView.getMeasuredHeight() * heightRatio - verticalPaddingAndPad;
						
							// The limit only ever shrinks the space, and a non-positive result is
							// ignored, so an ancestor that is too small or not yet measured leaves
							// the size unchanged.
							if (adjustedWidth > 0.00 && availableWidth > adjustedWidth) availableWidth = adjustedWidth;
							if (adjustedHeight > 0.00 && availableHeight > adjustedHeight) availableHeight = adjustedHeight;
						}
						// The search stops at the first ancestor with a matching id, whether or
						// not it had layout params.
						break;
					}
					parentView = (View)parentView.getParent();
				}
			}
			
			// apply the drawable's aspect ratio to one or both dimensions
			Drawable drawable = getDrawable();
			if (drawable != null) {
				if (matchWidth && matchHeight) {
					// fit image inside the available area
					double drawableWidth  = drawable.getIntrinsicWidth();
					double drawableHeight = drawable.getIntrinsicHeight();
					if (drawableWidth > 0 && drawableHeight > 0) {
						// Both scale factors are computed and the smaller one is kept, so the
						// image fits in both directions. For example, a 300x200 area with a
						// 100x100 drawable gives 3 and 2, so the scale is 2 and the content is
						// 200x200.
						double horizontalAspectRatio = Math.abs(availableWidth / drawableWidth);
						double verticalAspectRatio   = Math.abs(availableHeight / drawableHeight);
						double aspectRatio           = Math.min(horizontalAspectRatio, verticalAspectRatio);
						// Adding 0.5 before the int cast rounds to the nearest pixel, and padding
						// is added back because the specs cover the whole view.
						int    newWidth              = (int)(drawableWidth*aspectRatio+0.5) + horizontalPaddingAndPad;
						int    newHeight             = (int)(drawableHeight*aspectRatio+0.5) + verticalPaddingAndPad;
						super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					}
					else super.onMeasure(measureSpecWidth, measuredSpecHeight);
				}
				else if (matchWidth) {
					// Make the height relative to the width
					double drawableWidth  = drawable.getIntrinsicWidth();
					double drawableHeight = drawable.getIntrinsicHeight();
					// The width spec is passed through unchanged and only the height is forced.
					// For example, an available width of 300 with a 200x100 drawable gives
					// 300*100/200 = 150, plus vertical padding.
					if (drawableWidth > 0) super.onMeasure(measureSpecWidth, MeasureSpec.makeMeasureSpec((int)(availableWidth * drawableHeight / drawableWidth + 0.5) + verticalPaddingAndPad, MeasureSpec.EXACTLY));
					else super.onMeasure(measureSpecWidth, measuredSpecHeight);
				}
				else if (matchHeight) {
					// Make the width relative to the height
					double drawableWidth  = drawable.getIntrinsicWidth();
					double drawableHeight = drawable.getIntrinsicHeight();
					// This mirrors the width-matching case: the height spec is kept and the width
					// becomes availableHeight * drawableWidth / drawableHeight, rounded, plus
					// horizontal padding.
					if (drawableHeight > 0) super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableHeight * drawableWidth / drawableHeight + 0.5) + horizontalPaddingAndPad, MeasureSpec.EXACTLY), measuredSpecHeight);
					else super.onMeasure(measureSpecWidth, measuredSpecHeight);
				}
				else super.onMeasure(measureSpecWidth, measuredSpecHeight);
			}
	
			else super.onMeasure(measureSpecWidth, measuredSpecHeight);
		}
	}
