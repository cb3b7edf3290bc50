/*
 * Status values for three jobs (loading, expanding, saving), each with its running, failure and
 * end states.
 */
package com.privinor.jazzmusic;

/**
 * Status of the playlist manager's load, expand and save jobs; kept in preferences by name.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
