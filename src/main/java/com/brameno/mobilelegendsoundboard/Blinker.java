/*
 * Repeats a Runnable on the main looper every INTERVAL_MS while started; the first run comes one
 * interval after start. loop posts itself again after each tick. stop clears running and removes
 * the pending post. If a tick calls stop, loop still posts itself once more, but the running check
 * at its top makes that post return without ticking.
 */
package com.brameno.mobilelegendsoundboard;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second while started. Starting again while started
 * changes nothing, so the tick is never posted twice.
 */
public class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (running)
			return;
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/** Removes the pending tick. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
