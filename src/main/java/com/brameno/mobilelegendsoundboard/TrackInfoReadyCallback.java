/*
 * On receiving track metadata, removes dialog 3, clears the pending task and item, and fills the
 * track-info fields before showing dialog 2.
 */
package com.brameno.mobilelegendsoundboard;

final class TrackInfoReadyCallback implements TrackMetadataListener {
    final Audio421979 audio;
    final AudioItem item;
    TrackInfoReadyCallback(Audio421979 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackMetadata(TrackMetadata meta) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null metadata gives empty strings rather than null fields, the same as the fallback
        // task.
        if (meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
