/*
 * Receiver used by the file form of TrackInfoLoader's deliverTags.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Receives a file's tags on the UI thread, null when the file has none.
 */
interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
