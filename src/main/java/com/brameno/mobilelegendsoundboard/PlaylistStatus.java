/*
 * Job states of a playlist manager: loading ends fresh, stale, not found, failed or cancelled,
 * while expanding and saving each have running, done and failed states.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * State of a playlist manager's latest job. The managers store its name() in their preferences
 * under "STATUS" and send it as EXTRA_STATUS, and read it back with valueOf, so the names are
 * kept as they are.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
