// Stand-in for the interstitial ad coordinator (ad service not rebuilt): nothing to refresh.
package com.privinor.jazzmusic;

public class InterstitialCoordinator {

    public static void refresh() {
    }
}
