/*
 * Two ways of getting a track: stream it, or download it first.
 */
package com.privinor.jazzmusic;

/**
 * PlayerType tells whether tracks are streamed or downloaded first
 *
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
