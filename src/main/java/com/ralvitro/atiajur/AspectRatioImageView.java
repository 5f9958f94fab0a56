/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads, once, a
 * set of adjust flags, an optional ancestor id and two ratios from XML attributes. onMeasure first
 * works out the space available, minus padding, and may shrink it to a fraction of the matching
 * ancestor's size. It then builds exact measure specs from the drawable's intrinsic size, based on
 * which sides may be adjusted. With no drawable, no usable intrinsic size or no adjust flag,
 * ImageView's own measuring is used.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the adjust attribute; on its own it keeps the incoming width spec and
     * derives an exact height from the width bound.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2 of the adjust attribute; on its own it keeps the incoming height spec and
     * derives an exact width from the height bound.
     */
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size can cap this view; the default of -1 turns the ancestor lookup
     * off.
     */
    private final int parentId;
    /**
     * Fraction of that ancestor's width, 1 by default; the lookup runs only when at least one of
     * the two ratios differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public AspectRatioImageView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is read as bit flags: 1 sets adjustWidth, 2 sets adjustHeight and 3 sets both,
        // since 3 & 1 == 1 and 3 & 2 == 2.
        int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjust & 1) == 1;
        adjustHeight = (adjust & 2) == 2;

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // All values are copied into final fields before the TypedArray is recycled, so it is not
        // read after this.
        a.recycle();
    }

    /**
     * Sizes the view to the drawable's aspect ratio, limited to the available space or to a
     * fraction of the ancestor view given by the parent id attribute.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the available space here and added back into the exact specs below,
        // so ratios apply to the content area alone.
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Get the max possible width given our constraints. An unspecified side with no size, as a
        // vertical list gives its rows, has no limit.
        double parentWidth = widthMode == MeasureSpec.UNSPECIFIED && widthSize == 0 ? Double.POSITIVE_INFINITY
                : MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double parentHeight = heightMode == MeasureSpec.UNSPECIFIED && heightSize == 0 ? Double.POSITIVE_INFINITY
                : MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // The walk ends at the window's root, which is not a View.
            while (parent instanceof View) {
                View v = (View) parent;
                // Only the first ancestor with a matching id is used; the loop breaks after it
                // whether or not it has layout params.
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout width is preferred, otherwise the ancestor's
                        // last measured width is used; for example lp.width 400, widthRatio 0.5
                        // and 20 px of padding give 180.
                        double tempWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double tempHeight = (lp.height > 0 ? lp.height : v
                                .getMeasuredHeight())
                                * heightRatio
                                - paddingHeight;
                        // The ancestor limit can only tighten the bound, and a zero or negative
                        // result is ignored.
                        if (tempWidth > 0 && parentWidth > tempWidth) {
                            parentWidth = tempWidth;
                        }
                        if (tempHeight > 0 && parentHeight > tempHeight) {
                            parentHeight = tempHeight;
                        }
                    }
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Get ratio we need to resize image by to fit on the screen.
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale makes both sides fit; a 200x100 drawable in 300x300 gives
                    // min(1.5, 3) = 1.5, so 300x150, and the image can be scaled up as well as
                    // down.
                    double ratio = Math.min(Math.abs(parentWidth / drawableWidth), Math.abs(parentHeight / drawableHeight));
                    // With no limit either way the drawable keeps its own size.
                    if (Double.isInfinite(ratio)) {
                        ratio = 1;
                    }

                    // Set the ImageView's size.
                    int width = (int) ((drawableWidth * ratio) + 0.5);
                    // Adding 0.5 before the int cast rounds each non-negative side to the nearest
                    // pixel, so 149.6 becomes 150.
                    int height = (int) ((drawableHeight * ratio) + 0.5);
                    // Both specs are EXACTLY, so ImageView takes this size with the padding added
                    // back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without intrinsic size, such as a color drawable, reports -1, so
                    // normal measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Height follows the width bound: a 200x100 drawable with 300 px available
                    // gives 300 * 100 / 200 = 150.
                    int height = (int) ((parentWidth * d.getIntrinsicHeight() / drawableWidth) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Width follows the height bound: a 200x100 drawable with 50 px available
                    // gives 50 * 200 / 100 = 100.
                    int width = (int) ((parentHeight * d.getIntrinsicWidth() / drawableHeight) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Without any adjust flag the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
