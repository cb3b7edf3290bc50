/*
 * Looks up a screen's title by its position in the activity_000_classes string array, building the
 * resource name from the class name and falling back to the app name.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.content.res.Resources;

/**
 * ActivityTitles gives the titles of the screens listed in activity_000_classes
 *
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The string <code>&lt;class&gt;_activity_title</code> of the screen at the index; the app name
     * for -1 or a screen without a title.
     */
    public static String getTitle(Context context, int index) {
        final Resources res = context.getResources();
        final String[] names = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            // For a class name "Audio170239" this asks for the string
            // "Audio170239_activity_title"; getIdentifier returns 0 when no such string exists,
            // which leads to the fallback.
            final int id = res.getIdentifier(names[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return res.getString(R.string.app_name);
    }
}
