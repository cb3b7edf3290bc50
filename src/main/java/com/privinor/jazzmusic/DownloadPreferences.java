/*
 * Fixed policy with no stored setting: isDownloadAllowed always returns true.
 */
package com.privinor.jazzmusic;

/**
 * DownloadPreferences says whether tracks may be downloaded: they may in this build
 *
 */
public final class DownloadPreferences {
    public static boolean isDownloadAllowed() { return true; }
}
