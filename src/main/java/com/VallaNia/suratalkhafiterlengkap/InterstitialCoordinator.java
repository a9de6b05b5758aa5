package com.VallaNia.suratalkhafiterlengkap;

import android.os.SystemClock;

/**
 * Keeps track of whether an interstitial is on screen and when the last one finished.
 */
final class InterstitialCoordinator {
	static volatile boolean interstitialShowing;

	/** SystemClock.elapsedRealtime() when the last interstitial finished, 0 when none has */
	static volatile long lastFinishedTime;

	private InterstitialCoordinator() {
	}

	/** Record that no interstitial is showing any more */
	static void onInterstitialFinished() {
		interstitialShowing = false;
		lastFinishedTime = SystemClock.elapsedRealtime();
	}
}
