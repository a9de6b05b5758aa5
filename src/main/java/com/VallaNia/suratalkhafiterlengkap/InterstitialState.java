package com.VallaNia.suratalkhafiterlengkap;

/**
 * When an interstitial's pending action runs relative to the ad.
 */
final class InterstitialState {
	/** Before the ad is shown */
	static final int RUN_BEFORE_SHOW = 0;
	/** Right after the ad is shown */
	static final int RUN_AFTER_SHOW = 1;
	/** Only when the ad fails */
	static final int RUN_ON_FAILED = 2;
	/** When the ad fails or is closed */
	static final int RUN_ON_FAILED_OR_CLOSED = 3;

	private InterstitialState() {
	}
}
