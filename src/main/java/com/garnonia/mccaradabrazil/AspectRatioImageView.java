/*
 * Sizes an image view so that it follows its drawable's aspect ratio. The constructor reads the
 * mode flags, an ancestor id and two ratios from styled attributes once. onMeasure may first
 * shrink the space on offer to a scaled share of that ancestor's size. It then picks one of three
 * sizing modes and passes EXACTLY specs to ImageView's own measurement. If the drawable is
 * missing, or the intrinsic size that mode needs is not positive, the incoming specs pass through
 * unchanged.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that keeps the aspect ratio of its drawable. Bit 1 of the "constrained" flags
 * derives the height from the width, bit 2 derives the width from the height, and both together
 * fit the drawable into the available space. An optional ancestor id limits the available space
 * to the given fractions of that ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context,
			final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

	    final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute index 0 is read twice and tested bit by bit, so a value of 3 sets both flags.
		this.constrainWidth = (arr.getInt(0, 0) & 1) == 1;
		this.constrainHeight = (arr.getInt(0, 0) & 2) == 2;
		// NO_ID as the default means the ancestor lookup in onMeasure is skipped unless an id is
		// given.
		this.parentId = arr.getResourceId(2, ViewGroup.NO_ID);
		// Both ratios default to 1; when both stay 1 the ancestor cap is skipped even if an
		// ancestor id is set.
		this.widthRatio = arr.getFloat(3, 1);
		this.heightRatio = arr.getFloat(1, 1);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
		int widthMeasureSpec = _widthMeasureSpec;
		int heightMeasureSpec = _heightMeasureSpec;
		double intrinsicWidth;
		double intrinsicHeight;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingHoriz = getPaddingLeft() + getPaddingRight();
		int paddingVert = getPaddingTop() + getPaddingBottom();
		// Padding is taken off here and added back when the final specs are built, so the ratio
		// applies only to the content area.
		double availableWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz);
		double availableHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - paddingVert);
		double scaledWidth;
		double scaledHeight;
		
		if (this.parentId != ViewGroup.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;
			
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					
					if (params != null) {
						double parentWidth;
						double parentHeight;
						
						// A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the code falls back to the ancestor's last measured size,
						// which may be zero and then caps nothing.
						if (params.width > 0) {
							parentWidth = (double)params.width;
						} else {
							parentWidth = (double)parent.getMeasuredWidth();
						}
						if (params.height > 0) {
							parentHeight = (double)params.height;
						} else {
							parentHeight = (double)parent.getMeasuredHeight();
						}
						parentWidth *= this.widthRatio;
						parentHeight *= this.heightRatio;
						parentWidth -= paddingHoriz;
						parentHeight -= paddingVert;
						// The cap only ever shrinks the space. For example, an ancestor 1000 wide
						// with ratio 0.5 and padding 20 gives 480, which replaces an offered 680.
						if (parentWidth > 0 && availableWidth > parentWidth) {
							availableWidth = parentWidth;
						}
						if (parentHeight > 0 && availableHeight > parentHeight) {
							availableHeight = parentHeight;
						}
					}
					// The search stops at the first ancestor with the matching id, even when its
					// layout params are null.
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (this.constrainWidth && this.constrainHeight) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps both sides in bounds. For example, 400x300 available
					// and a 200x100 drawable give min(2, 3) = 2, so the result is 400x200.
					double scaleFactor = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					scaledWidth = scaleFactor * intrinsicWidth;
					scaledHeight = scaleFactor * intrinsicHeight;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
				}
			} else if (this.constrainWidth) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0) {
					// This value is the derived height. For example, 300 of available width and a
					// 200x100 drawable give 150.
					scaledWidth = availableWidth * intrinsicHeight / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
				}
			} else if (this.constrainHeight) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// This value is the derived width. For example, 300 of available height and a
					// 200x100 drawable give 600.
					scaledWidth = drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
				}
			} else {
				super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
			}
		} else {
			super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
		}
	}
}
