package com.VallaNia.suratalkhafiterlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #interval} milliseconds on the main thread while {@link #running} is set.
 * The owner starts it by posting {@link #runnable} and setting running, and stops it by removing the
 * callbacks and clearing running.
 */
public final class BlinkTimer {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public boolean running;
	public long interval = 500L;

	/**
	 * @param action Run on each tick
	 */
	public BlinkTimer(final Runnable action) {
		runnable = new Runnable() {

			@Override
			public void run() {
				action.run();

				if (running) {
					handler.postDelayed(this, interval);
				}
			}

		};
	}
}
