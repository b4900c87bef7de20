/*
 * Ties one track-info load to its owner and item. A finished load goes to owner.showTrackInfo
 * together with the item it was started for, while status reports can only record html on the
 * owner in lastBadHtml.
 */
package com.brameno.mobilelegendsoundboard;

final class Audio421976_TrackInfoLoadCallback implements TrackInfoLoader.Callback
	{
	final Audio421976 owner;
	final AudioItem item;

	Audio421976_TrackInfoLoadCallback(Audio421976 owner, AudioItem item)
		{
		this.owner = owner;
		this.item = item;
		}

	/**
	 * Passes the resolved metadata to the owner together with this item.
	 */
	@Override
	public final void onTrackInfoLoaded(StreamMetadata stream_metadata)
		{
		owner.showTrackInfo( item, stream_metadata );
		}

	public final void onStatusChanged(String html, int status)
		{
		// Only statuses -3 and -1 keep the html on the owner. All other statuses are ignored.
		switch ( status )
			{
			case -3:
			case -1:
				{
				owner.lastBadHtml = html;
				break;
				}
			}
		}
	}
