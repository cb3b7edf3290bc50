/*
 * Measures AspectRatioImageView inside FrameLayouts under exact specs, with a 200x100 drawable,
 * and compares the sizes. The first test covers the width and both-axis ratio modes, and the
 * second a ratioSource ancestor that limits the size. Attributes are built with Robolectric's
 * AttributeSetBuilder, as XML inflation would pass them.
 */
package com.privinor.jazzmusic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A 200x100 image with the given XML attributes (mode, then source id and width ratio). */
    private AspectRatioImageView image(String... attrs) {
        // The mode is always the first attribute, and the source id and width ratio are added only
        // as a pair.
        AttributeSetBuilder set = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioMode, attrs[0]);
        if (attrs.length > 1) {
            set.addAttribute(R.attr.ratioSource, attrs[1]).addAttribute(R.attr.widthRatio, attrs[2]);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, set.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Measuring the root measures the whole tree, so the child's size reflects its parents'
     * constraints.
     */
    private static String measure(ViewGroup root, int width, int height, View view) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresWidthFromRatioAndBoth() {
        FrameLayout root = new FrameLayout(app);
        AspectRatioImageView width = image("width");
        root.addView(width, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // In width mode the 300 match-parent width is kept and the height follows the 2:1 image to
        // 150, even though the root is only 120 tall.
        assertEquals("300x150", measure(root, 300, 120, width));
        root.removeAllViews();
        AspectRatioImageView both = image("width|height");
        root.addView(both, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // In both mode, 300x150 would exceed the 120 height, so the height is capped at 120 and
        // the width becomes 240 to keep 2:1.
        assertEquals("240x120", measure(root, 300, 120, both));
    }

    /** The named ancestor (two levels up) caps the width at its size times widthRatio, padding included. */
    @Test
    public void ratioSourceAncestorCapsSizeWithPadding() {
        FrameLayout root = new FrameLayout(app);
        FrameLayout source = new FrameLayout(app);
        source.setId(R.id.custom_text);
        FrameLayout inner = new FrameLayout(app);
        AspectRatioImageView view = image("width|height", "@id/custom_text", "0.5");
        view.setPadding(10, 10, 10, 10);
        inner.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        source.addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(source, new LayoutParams(400, LayoutParams.MATCH_PARENT));
        // The source is 400 wide, so the cap is 0.5 × 400 = 200 wide. Minus 10 padding on each
        // side, the content is 180x90 at 2:1, and the 20 padding brings the height to 110.
        assertEquals("200x110", measure(root, 600, 300, view));
    }
}
