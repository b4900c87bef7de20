/*
 * Hands out PendingIntent request codes from one process-wide atomic counter.
 */
package com.brameno.mobilelegendsoundboard;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system shares PendingIntents whose intents are equal and
 * whose codes match, keeping the old extras, so each one gets a fresh code. The sequence is seeded
 * with the time in seconds, so a new process does not start again at the codes of an earlier one
 * whose PendingIntents may still be alive.
 */
public class RequestCodes {

	/**
	 * The cast to int and getAndIncrement both wrap without error, so past Integer.MAX_VALUE the
	 * codes go on as negative numbers.
	 */
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	/** A new code on every call, from any thread. */
	public static int next() {
		// Returns the current value and adds one atomically, so two threads never get the same
		// code.
		return next.getAndIncrement();
	}
}
