/*
 * Resolves colours, resource ids and derived themes from theme attributes. Every lookup obtains a
 * one-attribute TypedArray, reads index 0 and recycles it in a finally block, so the array is
 * released even when the read throws. getTheme builds a separate theme, so restyling it leaves the
 * context's own theme untouched. Both getTintColor overloads feed their theme into themeColor with
 * a different attribute and fallback.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * ThemeUtils reads colours and styles from themes
 *
 */
public final class ThemeUtils {

    /**
     * Opaque white in ARGB, used as the tint when a theme defines no primary text colour.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, 0 when it has none. */
    public static int getColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource (e.g. a style) the context's theme gives the attribute, 0 when it has none. */
    public static int getThemeResId(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A new theme: the context's theme with the style applied over it. */
    public static Resources.Theme getTheme(Context context, int resId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps all of the context's attributes. applyStyle with force set to true
        // then overrides any attribute the style also defines.
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour, white when it has none: the tint of active controls. */
    public static int getTintColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, WHITE);
    }

    /**
     * The theme's secondary text colour, the fallback when it has none: the dimmer tint of
     * indicators that are off, so that they stand apart from active ones.
     */
    public static int getTintColor(Resources.Theme theme, int fallback) {
        return themeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            // A colour-state-list attribute resolves to its default colour here.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
