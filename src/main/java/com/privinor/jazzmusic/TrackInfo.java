/*
 * Plain mutable holder of three tag strings, each null until it is set.
 */
package com.privinor.jazzmusic;

/**
 * The tags of a track shown in the track info dialog.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
