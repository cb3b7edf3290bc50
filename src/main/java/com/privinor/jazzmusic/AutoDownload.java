/*
 * Fixed policy that never allows automatic download: isAllowed always returns false.
 */
package com.privinor.jazzmusic;

/**
 * AutoDownload says whether queued tracks download by themselves: not in this build
 *
 */
public final class AutoDownload {
    public static boolean isAllowed() { return false; }
}
