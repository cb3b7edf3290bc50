package com.privinor.jazzmusic;

public final class DownloadPreferences {
    // Downloads are allowed in this build.
    public static boolean isDownloadAllowed() { return true; }
}
