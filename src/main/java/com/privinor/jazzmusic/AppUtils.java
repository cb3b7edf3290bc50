/*
 * Reads the installed package's version name through the package manager, returning an empty
 * string when the lookup fails.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small helpers about the installed app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The versionName of this package, or "" when the package is not found.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for the basic package info only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
