/*
 * Image view that sizes itself from its drawable's intrinsic proportions, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads four styled attributes once into
 * final fields: a mode bit mask, an ancestor view id, and width and height ratios. onMeasure first
 * narrows the available content width and height to the ancestor cap. Then, depending on the mode
 * bits, it fits the drawable inside both bounds or derives one dimension from the other, and
 * passes exact specs to ImageView's own measuring. With no drawable, no mode bits or a zero
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView is an custom ImageView
 * that maintains it's ratio compared to it's parents
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from the mode bit mask: 1 derives height from width, 2 derives width from
     * height, and 3 fits the drawable inside both bounds.
     */
    private final boolean widthFromRatio;
    private final boolean heightFromRatio;
    /**
     * Is -1 when the attribute is absent, which turns off the ancestor cap.
     */
    private final int ratioSourceId;
    /**
     * Fractions of the ancestor's width and height, each defaulting to 1.0; when both are 1.0 the
     * cap is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;


    /**
     * Delegates with defStyle 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Indices 0 to 3 of the styleable hold, in order, the mode, the source id, the width ratio
        // and the height ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);

        // Read ratio mode flags
        int ratioMode = a.getInt(0, 0);
        this.widthFromRatio = (ratioMode & 1) == 1;
        this.heightFromRatio = (ratioMode & 2) == 2;

        // Read ratioSourceId
        this.ratioSourceId = a.getResourceId(1, -1);

        // Read widthRatio
        this.widthRatio = a.getFloat(2, 1.0f);

        // Read heightRatio
        this.heightRatio = a.getFloat(3, 1.0f);

        // Every attribute is read before the recycle call, since the array must not be used
        // afterwards.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        double minWidth, maxWidth, minHeight, maxHeight;
        // Padding is taken out so the ratio math works on the content area, and it is added back
        // when the exact specs are built.
        minWidth = getPaddingLeft() + getPaddingRight();
        minHeight = getPaddingTop() + getPaddingBottom();
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - minWidth;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - minHeight;

        // Constrain if ratio and source id is defined
        if (this.ratioSourceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents and stops at the first ancestor whose id matches.
            View v = (View) getParent();
            while (v != null) {
                if (v.getId() == ratioSourceId) {
                    // Ancestor found, constrain
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width means a fixed size and is preferred; otherwise
                        // the measured width is used. Example: width 1000, ratio 0.5 and 20 px of
                        // padding give a limit of 480.
                        double rParentWidth = lp.width > 0 ?
                                (lp.width * widthRatio) - minWidth
                                : (v.getMeasuredWidth() * widthRatio) - minWidth;
                        double rParentHeight = lp.height > 0 ?
                                (lp.height * heightRatio) - minHeight
                                : (v.getMeasuredHeight() * heightRatio) - minHeight;

                        // The cap can only tighten the bounds, and a result of zero or less is
                        // ignored.
                        if (rParentHeight > 0 && maxHeight > rParentHeight) maxHeight = rParentHeight;
                        if (rParentWidth > 0 && maxWidth > rParentWidth) maxWidth = rParentWidth;
                    }
                    // The search ends at the match even when the ancestor has no layout params.
                    break;
                } else {
                    v = (View) v.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthFromRatio && heightFromRatio) {
                // Use both width and height to compute correct scale
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Math.abs keeps the scale positive even if padding exceeds the spec size.
                    // Example: bounds 300×400 and a 200×100 drawable give scales 1.5 and 4; the
                    // smaller, 1.5, yields 300×150.
                    double ratioW = Math.abs(maxWidth / w);
                    double ratioH = Math.abs(maxHeight / h);
                    double ratio = Math.min(ratioW, ratioH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    w = (int)((w * ratio) + 0.5);
                    h = (int)((h * ratio) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + (int)minWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h + (int)minHeight, MeasureSpec.EXACTLY));
                } else {
                    // Just use actual measure specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (widthFromRatio) {
                // Use width to compute height
                int w = drawable.getIntrinsicWidth();
                // The incoming width spec is kept and only the height is forced. Example: maxWidth
                // 300 and a 150×100 drawable give a ratio of 2, so the height is 200 plus vertical
                // padding.
                double ratio = maxWidth / w;
                if (w > 0) {
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((drawable.getIntrinsicHeight() * ratio) + 0.5) + (int)minHeight,
                                    MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (heightFromRatio) {
                // Use height to compute width
                int h = drawable.getIntrinsicHeight();
                // Mirrors the width case: the height spec is kept and the width is scaled from the
                // intrinsic width by maxHeight over the intrinsic height.
                double ratio = maxHeight / h;
                if (h > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((drawable.getIntrinsicWidth() * ratio) + 0.5) + (int)minWidth,
                                    MeasureSpec.EXACTLY)
                            , heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                // Just use original specs
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Just use actual measure specs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }



}
