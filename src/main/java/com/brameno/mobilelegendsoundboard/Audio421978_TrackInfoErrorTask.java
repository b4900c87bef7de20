/*
 * Takes down dialog 3 before showing the long unable_to_get_track_info toast. The owner's
 * currentTask and pendingItem are not touched here.
 */
package com.brameno.mobilelegendsoundboard;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio421978_TrackInfoErrorTask implements Runnable
	{
	final Audio421978 owner;

	Audio421978_TrackInfoErrorTask(Audio421978 owner)
		{
		this.owner = owner;
		}

	@Override
	public final void run()
		{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}
