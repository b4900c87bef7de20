/*
 * Writes a complete set of track-info fields into owner, taken from item with blanks elsewhere,
 * before showDialog(2), so nothing from an earlier track is displayed.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Shows the track-info dialog without fetched info. Artist, album and year are blank, and title
 * and description come from item.
 */
final class Audio421978_TrackInfoFallbackTask implements Runnable
	{
	final Audio421978 owner;
	final AudioItem item;

	Audio421978_TrackInfoFallbackTask(Audio421978 owner, AudioItem item)
		{
		this.owner = owner;
		this.item = item;
		}

	@Override
	public final void run()
		{
		owner.removeDialog( 3 );
		// Clearing currentTask and pendingItem tells the owner that no fetch is outstanding.
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
		}
	}
