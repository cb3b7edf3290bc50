/*
 * Base for interstitial-ad helpers that run a caller's follow-up action at a moment the subclass
 * picks through getState. It can be before the ad is shown, after it is shown, or when the
 * activity stops or is destroyed. After most points where the action may run,
 * InterstitialCoordinator is refreshed. Static state, filled by a receiver for audio STATE_CHANGED
 * broadcasts, records the current AudioItem when playback pauses while awaitingState is set.
 */
package com.privinor.jazzmusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean awaitingState;
    static boolean resumePending;
    static AudioItem currentItem;
    /**
     * Held statically so registerReceiver registers at most one receiver and unregisterReceiver
     * can remove it.
     */
    private static AudioServiceReceiver stateReceiver;
    boolean enabled = true;
    /**
     * Set by show and cleared when run, so a later lifecycle callback finds nothing left to run.
     */
    private Runnable pendingAction;

    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.privinor.jazzmusic.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Unregistering a receiver that the context does not hold throws; that is logged
                // and the field is still cleared.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected void onActivityResumed(Activity activity) {
    }

    /**
     * Cleared before the run, so each action runs at most once and an action that the run itself
     * stores is kept.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    protected final void onActivityStopped() {
        if (getState() == PendingActionTiming.ON_STOPPED ||
                getState() == PendingActionTiming.ON_STOPPED_OR_DESTROYED) {
            runPendingAction();
        }
        InterstitialCoordinator.refresh();
    }

    protected final void onActivityDestroyed() {
        if (getState() == PendingActionTiming.ON_STOPPED_OR_DESTROYED) {
            runPendingAction();
        }
        InterstitialCoordinator.refresh();
    }

    /**
     * Returns one of the PendingActionTiming constants, which decide when the action given to show
     * runs.
     */
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * The action always runs at once when the ad is not shown; otherwise it runs before the ad for
     * BEFORE_SHOW, after it for AFTER_SHOW, or later from onActivityStopped or
     * onActivityDestroyed. Returns whether the ad was shown.
     */
    public final boolean show(Activity activity, Runnable runAfter) {
        pendingAction = runAfter;
        if (getState() == PendingActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialCoordinator.refresh();
        }
        boolean shown = showAd(activity);
        // For BEFORE_SHOW the action has already run and been cleared, so this second call does
        // nothing.
        if (!shown || getState() == PendingActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialCoordinator.refresh();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean showAd(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if ("com.privinor.jazzmusic.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateStr = intent.getStringExtra(
                        "com.privinor.jazzmusic.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingState is set records the
                        // current item; later ones leave it as is.
                        if (awaitingState) {
                            currentItem = intent.getParcelableExtra(
                                    "com.privinor.jazzmusic.extra.CURRENT_ITEM");
                            awaitingState = false;
                        }
                        break;
                }
            }
        }
    }
}
