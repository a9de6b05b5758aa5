/*
 * Shows an interstitial and runs a caller's action around it, with the timing set by the
 * subclass's getState() value. show stores the action, then runs it before the ad, right after the
 * ad is shown, or when showing fails. Subclasses report later outcomes through handleFailed and
 * handleClosed, which may run the action then. Each path that runs it also calls
 * InterstitialCoordinator.onInterstitialFinished. Static fields hold app-wide state: one receiver
 * for the audio service's state broadcasts records the current item when a Paused state arrives
 * while awaitingCurrentItem is set.
 */
package com.VallaNia.suratalkhafiterlengkap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean playbackPending;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;

    boolean interstitialEnabled = true;

    static Context appContext;
    private static AudioServiceReceiver audioReceiver;

    /**
     * Set by show and cleared after it runs, so a later handler call finds null and does nothing.
     */
    private Runnable pendingAction;

    abstract protected int getState();

    abstract protected boolean isAvailable();

    abstract protected void load();

    abstract protected boolean isReady(Activity activity);

    abstract protected boolean showAd(Activity activity);

    protected void onAdClosed() {
    }

    /**
     * Runs the action only in the two failure-related states, but the coordinator is told in every
     * state.
     */
    protected final void handleFailed() {
        if (getState() == InterstitialState.RUN_ON_FAILED || getState() == InterstitialState.RUN_ON_FAILED_OR_CLOSED) {
            runPendingAction();
        }
        InterstitialCoordinator.onInterstitialFinished();
    }

    protected final void handleClosed() {
        if (getState() == InterstitialState.RUN_ON_FAILED_OR_CLOSED) {
            runPendingAction();
        }
        InterstitialCoordinator.onInterstitialFinished();
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerReceiver call can create a
            // fresh receiver.
            audioReceiver = null;
        }
    }

    static void registerReceiver(Context context) {
        // Prevents registering a second receiver while one is still held.
        if (audioReceiver == null) {
            /* Filter for broadcasts from audio service */
            IntentFilter filter = new IntentFilter("com.VallaNia.suratalkhafiterlengkap.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * Runs the pending action once, if there is one.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            InterstitialCoordinator.onInterstitialFinished();
        }
        boolean success = showAd(activity);
        // Under RUN_BEFORE_SHOW the action was already run and cleared, so if showing fails here
        // this branch only notifies the coordinator again.
        if (!success || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            InterstitialCoordinator.onInterstitialFinished();
        }
        return success;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.VallaNia.suratalkhafiterlengkap.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.VallaNia.suratalkhafiterlengkap.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingCurrentItem is set updates
                        // currentItem, because the flag is then cleared.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.VallaNia.suratalkhafiterlengkap.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
