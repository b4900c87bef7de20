/*
 * Each instance is bound to one owner and one item at construction, so a load reports back to the
 * screen that began it. The item travels with the callback because onTrackInfoLoaded receives only
 * the metadata.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Passes resolved metadata to the owner, and on statuses -3 and -1 keeps the html.
 */
final class Audio421978_TrackInfoLoadCallback implements TrackInfoLoader.Callback
	{
	final Audio421978 owner;
	final AudioItem item;

	Audio421978_TrackInfoLoadCallback(Audio421978 owner, AudioItem item)
		{
		this.owner = owner;
		this.item = item;
		}

	@Override
	public final void onTrackInfoLoaded(StreamMetadata stream_metadata)
		{
		owner.showTrackInfo( item, stream_metadata );
		}

	public final void onStatusChanged(String html, int status)
		{
		// Only -3 and -1 set lastBadHtml. Other statuses leave it untouched.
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
