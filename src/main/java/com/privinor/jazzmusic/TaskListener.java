/*
 * Callback for background tasks: in TrackInfoTask, onStart comes before the work and one of the
 * other three after it.
 */
package com.privinor.jazzmusic;

/**
 * Hears how a background task ends.
 */
public interface TaskListener<T> {

    void onStart();

    void onSuccess(T result);

    void onFailure();

    void onCancel();
}
