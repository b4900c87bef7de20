/*
 * Handles the tag result for one item on Audio421978. It fills every track-info field of the
 * owner, then replaces dialog 3 with dialog 2, which reads those fields.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Fills the owner's track-info fields for item, then swaps dialog 3 for dialog 2.
 */
final class Audio421978_TrackInfoReadyCallback implements TrackMetadataListener
	{
	final Audio421978 owner;
	final AudioItem item;

	Audio421978_TrackInfoReadyCallback(Audio421978 owner, AudioItem item)
		{
		this.owner = owner;
		this.item = item;
		}

	@Override
	public final void onTrackMetadata(TrackMetadata track_info)
		{
		// Dialog 3 is removed first, then currentTask and pendingItem are cleared so the owner
		// holds no finished load.
		owner.removeDialog( 3 );
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so values from an earlier track don't remain.
		// Title and description always come from item.
		if ( track_info != null )
			{
			owner.trackInfoArtist = track_info.artist;
			owner.trackInfoAlbum = track_info.album;
			owner.trackInfoYear = track_info.year;
			}
		else
			{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			}
		// The shoutcast text is always blanked and the scroll reset to the top, whatever the tags
		// hold.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
		}
	}
