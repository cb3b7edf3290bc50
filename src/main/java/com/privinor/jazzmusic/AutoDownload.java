package com.privinor.jazzmusic;

public final class AutoDownload {
    // No automatic downloads in this build.
    public static boolean isAllowed() { return false; }
}
