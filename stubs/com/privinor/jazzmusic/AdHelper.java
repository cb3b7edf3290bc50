// Stand-in for the ad service helper (not rebuilt): no ad is shown.
package com.privinor.jazzmusic;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** No ad: the slot stays empty. */
    public static void setupBanner(Activity activity, LinearLayout bannerLayout) {
    }

    public static void onActivityRestart() {
    }
}
