/*
 * Gives custom views a handle on the AspectRatioImageView styleable array generated in R.
 */
package com.privinor.jazzmusic;

/**
 * Styleable arrays read by custom views. AspectRatioImageView holds ratioMode, ratioSource,
 * widthRatio, heightRatio at indexes 0 to 3.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {
        /**
         * Holds the same array reference as R's, not a copy.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
