/*
 * A Runnable that removes dialog 3, clears the pending track-info task and item, and shows dialog
 * 2. Dialog 2 is filled with only the item's title and description, and artist, album, year and
 * shoutcast are left empty.
 */
package com.brameno.mobilelegendsoundboard;

final class TrackInfoFallbackTask implements Runnable {
    final Audio421979 audio;
    final AudioItem item;
    TrackInfoFallbackTask(Audio421979 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
