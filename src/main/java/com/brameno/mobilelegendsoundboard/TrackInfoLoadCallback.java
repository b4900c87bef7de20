/*
 * Passes loaded stream metadata for the item to showTrackInfo. On error, only status codes -3 and
 * -1 keep the message in lastHtml; other codes are ignored.
 */
package com.brameno.mobilelegendsoundboard;

final class TrackInfoLoadCallback implements TrackInfoLoader.Callback {
    final Audio421979 audio;
    final AudioItem item;
    TrackInfoLoadCallback(Audio421979 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }
    public final void onError(String message, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastHtml = message;
                break;
        }
    }
}
